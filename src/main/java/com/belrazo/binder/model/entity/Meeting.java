/*
 * Binder subtype that adds the auto_recording flag, read as a boolean property.
 */
package com.belrazo.binder.model.entity;

public class Meeting extends Binder {
    public Meeting() {
    }

    public boolean isAutoRecordingEnabled() {
        return getBooleanProperty("auto_recording");
    }

}
