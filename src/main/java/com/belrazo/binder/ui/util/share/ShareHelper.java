/*
 * Holds one process-wide piece of shared text with a length limit. prepare resets the text and
 * sets the limit, and setText then stores the text cut to that limit.
 */
package com.belrazo.binder.ui.util.share;

import android.content.Context;
import android.os.Bundle;

/** The text being shared into the app, from the share intent to the chat it goes to. */
public class ShareHelper {
    private static final ShareHelper INSTANCE = new ShareHelper();

    /**
     * There is no limit until prepare sets one.
     */
    private int maxLength = Integer.MAX_VALUE;
    private String text = "";

    public static ShareHelper getInstance(Context context) {
        return INSTANCE;
    }

    /** Starts a new share: the last one's text is dropped, and text beyond maxLength is cut. */
    public void prepare(Context context, int maxLength, Bundle options) {
        this.maxLength = maxLength;
        this.text = "";
    }

    public void setText(String text) {
        // The cut is by UTF-16 char count: with maxLength 5, "hello world" becomes "hello". Null
        // becomes "".
        this.text = text == null ? "" : text.substring(0, Math.min(text.length(), maxLength));
    }

    public String getText() {
        return text;
    }
}
