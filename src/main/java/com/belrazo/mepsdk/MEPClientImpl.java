/*
 * Holds the app listeners that hear logouts, and the meet provider. MEPSdk creates one instance
 * and calls notifyUserLoggedOut on it.
 */
package com.belrazo.mepsdk;

import android.content.Context;

import com.belrazo.mepwl.meet.MeetProvider;
import com.belrazo.sdk.common.EventListener;

import java.util.ArrayList;
import java.util.List;

/** The SDK client of the app (MEPSdk.getClient): the app's listeners and providers. */
public class MEPClientImpl {
    /**
     * Registration order is kept, so listeners are called in the order they were added.
     */
    private final List<MEPEvents.AppListener> listeners = new ArrayList<>();
    private MeetProvider meetProvider;

    public void addListener(MEPEvents.AppListener listener) {
        // Adding the same listener twice keeps one entry, so it hears each logout once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The app's own session-timeout handling. The app sets none, so this is null and the SDK
     * shows the session-expired dialogs.
     */
    public EventListener<Context> getTimeoutListener() {
        return null;
    }

    public void setMeetProvider(MeetProvider provider) {
        meetProvider = provider;
    }

    void notifyUserLoggedOut() {
        // Loops over a copy, so a listener may add listeners during the call without a
        // ConcurrentModificationException; listeners added then are not called for this logout.
        for (MEPEvents.AppListener listener : new ArrayList<>(listeners)) {
            listener.onUserLoggedOut();
        }
    }
}
