/*
 * Copies a User's object id and full name at construction and carries them across processes as a
 * Parcelable.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.User;

/** A user as the public API sees it: a snapshot of the entity's id and name. */
public class UserImpl implements Parcelable {
    private final String objectId;
    private final String name;

    public UserImpl(User user) {
        // Values are copied here, so later changes to the User are not seen.
        this(user.getObjectId(), user.getFullName());
    }

    private UserImpl(String objectId, String name) {
        this.objectId = objectId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        // 0 because nothing written holds file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, objectId then name, must match the read order in createFromParcel.
        dest.writeString(objectId);
        dest.writeString(name);
    }

    public static final Creator<UserImpl> CREATOR = new Creator<UserImpl>() {
        @Override
        public UserImpl createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the first string read becomes objectId,
            // matching writeToParcel.
            return new UserImpl(in.readString(), in.readString());
        }

        @Override
        public UserImpl[] newArray(int size) {
            return new UserImpl[size];
        }
    };
}
