/*
 * Lets a caller read the linked user's name and unique id.
 */
package com.belrazo.sdk.common.model;

/** The linked user's own profile. */
public interface MyProfile {
    String getName();

    String getUniqueId();
}
