/*
 * Role of an org's users, built only through fromJson, which keeps just the JSON's name field.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.protocol.JsonObject;

/** A role of an org's users, read from its JSON. */
public class UserRole {
    private final String name;

    private UserRole(String name) {
        this.name = name;
    }

    /** internal: whether the role is for the org's internal users (false for the guest role); not kept. */
    public static UserRole fromJson(JsonObject json, boolean internal) {
        return new UserRole(json.getString("name"));
    }

    public String getName() {
        return name;
    }
}
