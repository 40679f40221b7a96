/*
 * Converts server error codes to SDK codes 1 to 5, and SDK codes to messages. MESSAGES is indexed
 * by the SDK code, so slot 0 is a null placeholder that is never returned.
 */
package com.belrazo.sdk.common.impl;

/** Maps the core's server error codes to the SDK's own codes and messages. */
public final class ErrorCodeUtils {
    private static final int UNKNOWN = 1;
    private static final int NETWORK = 2;
    private static final int NOT_AUTHORIZED = 3;
    private static final int NOT_ALLOWED = 4;
    private static final int NOT_FOUND = 5;

    /**
     * Order must match the constants above, since a code's value is its index here.
     */
    private static final String[] MESSAGES = {null, "Unknown error", "The server cannot be reached",
            "Not authorized", "Not allowed", "Not found"};

    private ErrorCodeUtils() {
    }

    public static int convertToSDKErrorCode(int serverCode) {
        // For example, 2070 gives 4 ("Not allowed"), 3000 gives 2, and any unlisted code such as
        // 500 gives 1.
        switch (serverCode) {
            case 3000:
                return NETWORK;
            case 401:
                return NOT_AUTHORIZED;
            case 403:
            case 2070:
                return NOT_ALLOWED;
            case 404:
                return NOT_FOUND;
            default:
                return UNKNOWN;
        }
    }

    public static String convertToSDKErrorMessage(int sdkCode) {
        // Codes outside 1 to 5, such as 0, negative values or 6, give "Unknown error", so the null
        // slot 0 is never returned.
        return sdkCode > 0 && sdkCode < MESSAGES.length ? MESSAGES[sdkCode] : MESSAGES[UNKNOWN];
    }
}
