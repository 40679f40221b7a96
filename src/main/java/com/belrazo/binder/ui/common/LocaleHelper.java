/*
 * Builds locale-specific contexts by copying the given context's configuration and setting the
 * chosen locale on the copy, so the original context's resources are left as they were.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    /**
     * A context whose resources are in that language (and country, which may be null); an empty
     * language means the system's locale. The locale also becomes the default.
     */
    public static Context updateLocale(Context context, String language, String country) {
        Locale locale = TextUtils.isEmpty(language) ? Resources.getSystem().getConfiguration().locale
                : new Locale(language, country == null ? "" : country);
        // Changes the JVM-wide default, so locale-aware formatting everywhere else follows it as
        // well.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
