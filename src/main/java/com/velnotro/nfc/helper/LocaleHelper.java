/*
 * Applies a stored language to a Context. onAttach reads the language, and setLocale stores it and
 * makes it the JVM default locale. setLocale then updates the given resources and returns a new
 * context configured with it, with layout direction following the language, so Arabic lays out
 * right to left.
 */
package com.velnotro.nfc.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The app's language, "en" or "ar", kept in its own preferences; "en" until one is chosen.
 */
public class LocaleHelper {

    private static final String PREFS = "locale";
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Context context) {
        return setLocale(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        return prefs(context).getString(SELECTED_LANGUAGE, "en");
    }

    public static Context setLocale(Context context, String language) {
        // commit writes synchronously, and onAttach rewrites the same value every time it runs.
        prefs(context).edit().putString(SELECTED_LANGUAGE, language).commit();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        // The returned context carries the configuration; attachBaseContext callers pass it on as
        // their base.
        return context.createConfigurationContext(configuration);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
