/*
 * Singleton that applies a language change by logging the language and attaching the given context
 * to AppHelper. The language string goes only to the log, so the change takes effect solely
 * through that context.
 */
package com.belrazo.binder.common.locale;

import android.content.Context;

import com.belrazo.binder.ui.app.AppHelper;
import com.belrazo.util.Log;

/** The language the SDK shows its strings in. */
public class LanguageManager {
    private static final String TAG = "LanguageManager";
    private static final LanguageManager INSTANCE = new LanguageManager();

    public static LanguageManager getInstance() {
        return INSTANCE;
    }

    /** context is already updated to the language (LocaleHelper.updateLocale); AppHelper's strings come from it. */
    public void setLanguage(String language, Context context) {
        Log.i(TAG, "setLanguage: {}", language);
        AppHelper.getInstance().attachContext(context);
    }
}
