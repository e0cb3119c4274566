/*
 * Stores one boolean sign-in flag in a private preferences file named session; it reads false
 * until setLogin writes it.
 */
package com.velnotro.nfc.login_register;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether a user is signed in, kept in its own preferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "session";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        // commit writes synchronously, so the flag is on disk before the next screen starts.
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
