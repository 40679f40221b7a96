package com.belrazo.sdk.meet.model;

/** A meet as the public API sees it. */
public interface Meet {
    /** The binder the meet belongs to. */
    String getBinderId();
}
