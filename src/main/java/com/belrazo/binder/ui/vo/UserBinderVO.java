/*
 * Parceler-serializable copy of a UserBinder that carries only its object id. from and
 * toUserBinder convert each way, and toUserBinder rebuilds the binder from that id alone.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import org.parceler.Parcel;

/** A UserBinder for bundles and intents (wrapped with Parcels). */
@Parcel
public class UserBinderVO {
    /**
     * Not private, so Parceler's generated code can read and set it directly.
     */
    String binderId;

    public static UserBinderVO from(UserBinder binder) {
        UserBinderVO vo = new UserBinderVO();
        vo.binderId = binder.getObjectId();
        return vo;
    }

    public UserBinder toUserBinder() {
        return new UserBinder(binderId);
    }
}
