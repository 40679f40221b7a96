/*
 * Serves the MyProfile getters by asking the wrapped User on every call, so the values follow the
 * User's current state.
 */
package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.User;
import com.belrazo.sdk.common.model.MyProfile;

/** A MyProfile over the signed-in User; values are read live. */
public class MyProfileImpl implements MyProfile {
    private final User user;

    public MyProfileImpl(User user) {
        // Not null-checked; a null user fails only at the first getter call.
        this.user = user;
    }

    @Override
    public String getName() {
        return user.getFullName();
    }

    @Override
    public String getUniqueId() {
        return user.getUniqueId();
    }
}
