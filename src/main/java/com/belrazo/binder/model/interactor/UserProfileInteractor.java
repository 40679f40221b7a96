/*
 * Holds a value type that reads a user's out-of-office message from its JSON text; the interface
 * declares no methods of its own.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public interface UserProfileInteractor {

    /** A user's out-of-office message, from the "out_of_office_message" property JSON. */
    final class OutOfOfficeMessage {
        private final String message;

        private OutOfOfficeMessage(String message) {
            this.message = message;
        }

        /** Null for an empty or malformed value. */
        public static OutOfOfficeMessage parse(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            try {
                // optString gives an empty string, not null, when the object has no "message"; for
                // example "{}" yields a message of "".
                return new OutOfOfficeMessage(new JSONObject(json).optString("message"));
            } catch (JSONException e) {
                return null;
            }
        }

        public String getMessage() {
            return message;
        }
    }
}
