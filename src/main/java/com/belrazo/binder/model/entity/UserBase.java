/*
 * Abstract user entity: subclasses supply names, org, pictures and ids, plus picture uploads that
 * report through EntityBase.Callback; only getState is implemented here.
 */
package com.belrazo.binder.model.entity;

/** A user entity; User reads each value from its properties. */
public abstract class UserBase extends EntityBase {

    public abstract String getFullName();

    public abstract String getInitials();

    public abstract String getTitle();

    public abstract int getMemberType();

    public abstract String getUserId();

    public abstract boolean isDisabled();

    public abstract boolean isMyself();

    public abstract String getOrgName();

    public abstract String getOrgId();

    public abstract String getPicture2x();

    public abstract String getPicture4x();

    public abstract String getUniqueId();

    /**
     * The outcome reaches the callback as a file path or as an error code and message.
     */
    public abstract void uploadPicture2x(EntityBase.Callback callback);

    public abstract void uploadPicture4x(EntityBase.Callback callback);

    /** The account state the server gives the user (e.g. 200 and 300 call for the landing page). */
    public int getState() {
        // Read live from the core, so it reflects the latest state on every call.
        return getIntProperty("state");
    }
}
