package com.belrazo.binder.model.entity;

import com.belrazo.isdk.protocol.JsonObject;

/** A role of an org's users, read from its JSON. */
public class UserRole {
    private final String name;
    private final boolean internal;

    private UserRole(String name, boolean internal) {
        this.name = name;
        this.internal = internal;
    }

    /** internal: whether the role is for the org's internal users (false for the guest role). */
    public static UserRole fromJson(JsonObject json, boolean internal) {
        return new UserRole(json.getString("name"), internal);
    }

    public String getName() {
        return name;
    }

    public boolean isInternal() {
        return internal;
    }
}
