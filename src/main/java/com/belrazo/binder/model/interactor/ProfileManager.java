/*
 * Gives one shared ProfileManager whose users are made fresh on each call from the core's current
 * session user id.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.SdkHolder;
import com.belrazo.binder.model.entity.User;

/** The signed-in user of the current core. */
public class ProfileManager {
    private static final ProfileManager INSTANCE = new ProfileManager();

    public static ProfileManager getInstance() {
        return INSTANCE;
    }

    /** A User bound to the core's session user; its object id is "" when nobody is signed in. */
    public User getCurrentUser() {
        // A new object on each call, so two calls never return the same User instance.
        User user = new User();
        user.setObjectId(SdkHolder.getSdk().getUserObjectId());
        return user;
    }

    public User getUser() {
        return getCurrentUser();
    }
}
