/*
 * Member of a group, addressed as item groupUserId inside object groupId on the configured core;
 * each getter reads one property live, from contact details and names to status flags.
 */
package com.belrazo.binder.model.entity;

/** A member of a group: objectId is the group, the id the group user. */
public class GroupUser extends EntityBase {

    public GroupUser(String groupId, String groupUserId) {
        // A null sdk selects the SdkHolder core as it is at construction time.
        super(null, groupId, groupUserId);
    }

    public String getEmail() {
        return getStringProperty("email");
    }

    public String getPhoneNumber() {
        return getStringProperty("phone_number");
    }

    public String getFirstName() {
        return getStringProperty("first_name");
    }

    public String getLastName() {
        return getStringProperty("last_name");
    }

    /**
     * The job title is stored under the property key "title".
     */
    public String getJobTitle() {
        return getStringProperty("title");
    }

    public boolean isNameLocked() {
        return getBooleanProperty("is_name_locked");
    }

    public boolean isNormalUser() {
        return getBooleanProperty("is_normal_user");
    }

    public boolean needsVerification() {
        return getBooleanProperty("needs_verification");
    }

    public boolean isBlocked() {
        return getBooleanProperty("is_blocked");
    }

    public boolean isDisabled() {
        return getBooleanProperty("is_disabled");
    }
}
