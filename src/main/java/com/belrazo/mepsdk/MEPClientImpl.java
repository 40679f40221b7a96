package com.belrazo.mepsdk;

import android.content.Context;

import com.belrazo.mepwl.meet.MeetProvider;
import com.belrazo.sdk.common.EventListener;

import java.util.ArrayList;
import java.util.List;

/** The SDK client of the app (MEPSdk.getClient): the app's listeners and providers. */
public class MEPClientImpl {
    private final List<MEPEvents.AppListener> listeners = new ArrayList<>();
    private EventListener<Context> timeoutListener;
    private MeetProvider meetProvider;

    public void addListener(MEPEvents.AppListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The app's own session-timeout handling: it hears the screen the app comes back to the
     * foreground on; null for none (then the SDK shows the session-expired dialogs).
     */
    public void setTimeoutListener(EventListener<Context> listener) {
        timeoutListener = listener;
    }

    public EventListener<Context> getTimeoutListener() {
        return timeoutListener;
    }

    public void setMeetProvider(MeetProvider provider) {
        meetProvider = provider;
    }

    void notifyUserLoggedOut() {
        for (MEPEvents.AppListener listener : new ArrayList<>(listeners)) {
            listener.onUserLoggedOut();
        }
    }
}
