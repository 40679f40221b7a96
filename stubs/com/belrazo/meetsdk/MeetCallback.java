// Stand-in for the meeting media engine's callback type (com.belrazo.meetsdk.MeetCallback).
package com.belrazo.meetsdk;

/** Outcome of a media engine operation. */
public interface MeetCallback<T> {
    void onCompleted(T result);

    void onFailed(MeetError error);
}
