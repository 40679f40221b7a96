package com.belrazo.binder.model.entity;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A Binder that additionally exposes the auto_recording flag from its properties.
 */
public class Meeting extends Binder {
    public Meeting() {
        new AtomicReference<>();
    }

    public boolean isAutoRecordingEnabled() {
        return getBooleanProperty("auto_recording");
    }

}
