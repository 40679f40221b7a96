package com.belrazo.binder.ui.util;

/** An ActivityTask handed to ActivityTracker.addCallback. */
public abstract class ActivityCallback extends ActivityTask {
}
