/*
 * Static helper around org.json; its one method builds an empty JSONObject.
 */
package com.belrazo.binder.core.util;

import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    /** A new, empty object each call, so no caller can change another's. */
    public static JSONObject emptyObject() {
        return new JSONObject();
    }
}
