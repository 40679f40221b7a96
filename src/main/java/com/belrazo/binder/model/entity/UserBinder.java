/*
 * A binder addressed by its id alone on the configured core, with its meet properties and a lookup
 * of the other member.
 */
package com.belrazo.binder.model.entity;

import java.util.List;

/** A binder as the signed-in user sees it: objectId is the binder. */
public class UserBinder extends EntityBase {

    public UserBinder(String binderId) {
        super(null, binderId, null);
    }

    /** Whether the binder's meet is a one-to-one call. */
    public boolean isUCMeet() {
        return getBooleanProperty("is_uc_meet");
    }

    public String getMeetId() {
        return getStringProperty("meet_id");
    }

    /** The first member who is not the signed-in user; its object id is null when there is none. */
    public User getPeer() {
        // A fresh User on each call, with no object id until a peer is found.
        User peer = new User();
        List<String> users = getStringListProperty("users");
        if (users != null) {
            for (String id : users) {
                // Compared with the core's current user at each call; e.g. users [me, u2, u3] give
                // u2, while [me] or a missing list give a User with a null object id.
                if (!id.equals(sdkClient.getUserObjectId())) {
                    peer.setObjectId(id);
                    break;
                }
            }
        }
        return peer;
    }
}
