/*
 * Exposes a UserBinder as a Meet; the binder id is the binder's object id, read on each call.
 */
package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.meet.model.Meet;

/** The meet of a user's binder. */
public class MeetImpl implements Meet {
    private final UserBinder binder;

    public MeetImpl(UserBinder binder) {
        this.binder = binder;
    }

    @Override
    public String getBinderId() {
        return binder.getObjectId();
    }
}
