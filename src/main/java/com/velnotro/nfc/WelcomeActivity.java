/*
 * Routes the launch by the stored sign-in flag. SessionManager's isLoggedIn picks MainActivity or
 * LoginActivity, and this screen closes at once, so it never stays on the back stack.
 */
package com.velnotro.nfc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.SessionManager;

/**
 * Opened by SplashNFC after a good version check. A signed-in user goes on to MainActivity, anyone
 * else to LoginActivity.
 */
public class WelcomeActivity extends ActionBarActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the stored language so that resources load in it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);

        SessionManager session = new SessionManager(getApplicationContext());
        if (session.isLoggedIn()) {
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
        } else {
            startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
        }
        // Without finish, Back from the next screen would return to this blank screen.
        finish();
    }
}
