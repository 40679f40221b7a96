/*
 * Binder entity whose flags and user name are read live from the core on each call, through
 * EntityBase's property getters on its object and item ids.
 */
package com.belrazo.binder.model.entity;

public class Binder extends EntityBase {

    public boolean isEnabled() {
        return getBooleanProperty("is_enabled");
    }

    public String getUserName() {
        return getStringProperty("user_name");
    }

    public boolean isAdmin() {
        return getBooleanProperty("is_admin");
    }

    public boolean isGuest() {
        return getBooleanProperty("is_guest");
    }

    public boolean isInvalid() {
        return getBooleanProperty("is_invalid");
    }
}
