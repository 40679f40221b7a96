/*
 * Keeps a process-wide on/off flag set through setEnabled; it starts off.
 */
package com.belrazo.mepsdk;

/** Whether the SDK's own features (chats, meets, links) are on for the app. */
public final class MEPFeatures {
    private static boolean enabled;

    private MEPFeatures() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
