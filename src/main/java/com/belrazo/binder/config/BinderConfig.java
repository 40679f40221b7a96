/*
 * Singleton holding the chat-level switch for adding web files; the flag starts false until
 * setAddWebFileEnabled changes it.
 */
package com.belrazo.binder.config;

/** Settings of the chats (binders) that the app turns on or off at start. */
public class BinderConfig {
    private static final BinderConfig INSTANCE = new BinderConfig();

    private boolean addWebFileEnabled;

    public static BinderConfig getInstance() {
        return INSTANCE;
    }

    /** Whether a web file (a link) may be added to a chat. */
    public void setAddWebFileEnabled(boolean enabled) {
        addWebFileEnabled = enabled;
    }
}
