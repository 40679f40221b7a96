/*
 * A public static field with no checks: it is null until assigned, and any code may change it.
 */
package com.belrazo.binder.ui.util;

/** Settings of the app the SDK runs in; set at SDK initialization. */
public final class AppConfig {
    public static String packageName;

    private AppConfig() {
    }
}
