/*
 * Ties a private preferences file to the user it was written for by storing that user's object id
 * under the "owner" key. Callers check shouldResetForLoggedIn or shouldResetForLoggedOut and then
 * call the matching reset. A login reset clears everything and writes the new owner in one edit; a
 * logout reset just clears.
 */
package com.belrazo.mepwl.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.belrazo.binder.core.SdkHolder;

/**
 * State the app keeps for one session (preferences "session_state"), marked with the user it
 * belongs to: it is cleared when another user, or nobody, is signed in.
 */
public final class SessionState {
    private static final String OWNER = "owner";

    private SessionState() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("session_state", Context.MODE_PRIVATE);
    }

    public static boolean shouldResetForLoggedIn(Context context) {
        // A missing owner reads as "", so a fresh file with a signed-in user whose id is non-empty
        // reports true. TextUtils.equals also compares null ids without throwing.
        return !TextUtils.equals(get(context).getString(OWNER, ""), SdkHolder.getSdk().getUserObjectId());
    }

    /** Clears the state and gives it to the signed-in user. */
    public static void resetForLoggedIn(Context context) {
        get(context).edit().clear().putString(OWNER, SdkHolder.getSdk().getUserObjectId()).apply();
    }

    /**
     * Any entry at all, including the owner mark left by resetForLoggedIn, means there is state to
     * clear. An empty file reports false.
     */
    public static boolean shouldResetForLoggedOut(Context context) {
        return get(context).getAll().size() > 0;
    }

    public static void resetForLoggedOut(Context context) {
        get(context).edit().clear().apply();
    }
}
