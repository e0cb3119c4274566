/*
 * Checks the change-password screen and the language picker through Robolectric, using the
 * signed-in user's record from the in-process service. The change helper builds a fresh
 * ChangePassword screen, types both passwords and presses update, so each call is an independent
 * attempt. Its outcome is then read from the toast, the input layouts' errors, the session or the
 * stored password. The language test checks that ticking a language box alone restarts
 * MainActivity once and that the sign-out label then appears in that language.
 */
package com.velnotro.nfc.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.ChangeLanguageActivity;
import com.velnotro.nfc.activity.ChangePassword;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static host.AppHost.await;
import static host.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changing the password, and the language. */
public class PasswordLanguageTest extends SettingsTestBase {

    private static ChangePassword change(String oldPassword, String newPassword) {
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        ((EditText) screen.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.new_password)).setText(newPassword);
        screen.findViewById(R.id.update_button).performClick();
        return screen;
    }

    /**
     * Reads the error the TextInputLayout shows; null when the field passed.
     */
    private static CharSequence error(Activity screen, int layout) {
        return ((TextInputLayout) screen.findViewById(layout)).getError();
    }

    @Test
    public void aWrongOldPasswordIsRefused() {
        Map<String, Object> user = signIn(USER, "");
        ChangePassword screen = change("wrong1", "newpass1");
        // The refusal arrives as a toast after the service answers, so the test waits for one
        // before comparing its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", user.get("Password"));
        assertTrue(new SessionManager(screen).isLoggedIn());
        // A refused change keeps the stored password, the session and the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theRightOldPasswordSignsOutAndTheNewOneSignsIn() {
        Map<String, Object> user = signIn(USER, "");
        ChangePassword screen = change("secret1", "newpass1");
        // A successful change ends the session and moves to the login screen, finishing itself, so
        // the user must sign in again.
        Activity login = follow(screen);
        assertTrue(login instanceof LoginActivity);
        assertTrue(screen.isFinishing());
        assertEquals("newpass1", user.get("Password"));
        assertFalse(new SessionManager(screen).isLoggedIn());

        ((EditText) login.findViewById(R.id.email_ID)).setText(USER);
        ((EditText) login.findViewById(R.id.password)).setText("newpass1");
        login.findViewById(R.id.client_login).performClick();
        // Signing in with newpass1 shows the store now holds the new password for this user.
        await(() -> new SessionManager(login).isLoggedIn());
    }

    @Test
    public void passwordsNeedSixToTwentyCharacters() {
        Map<String, Object> user = signIn(USER, "");
        // Cases run in order: empty old, empty new, a five-character old and a
        // twenty-one-character new, each paired below with the layout and message it must show.
        String[][] refused = {{"", "newpass1"}, {"secret1", ""}, {"short", "newpass1"}, {"secret1", "012345678901234567890"}};
        int[] field = {R.id.inputLayoutOldPass, R.id.inputLayoutNewPass, R.id.inputLayoutOldPass, R.id.inputLayoutNewPass};
        int[] message = {R.string.enter_old_password, R.string.enter_new_password,
                R.string.password_beetween_digit, R.string.password_beetween_digit};
        for (int i = 0; i < refused.length; i++) {
            ChangePassword screen = change(refused[i][0], refused[i][1]);
            // A fresh screen per case means each error comes from that attempt alone.
            assertEquals(screen.getString(message[i]), String.valueOf(error(screen, field[i])));
        }
        // Twenty characters is accepted: neither layout shows an error and the store takes the new
        // password.
        ChangePassword screen = change("secret1", "01234567890123456789");
        assertNull(error(screen, R.id.inputLayoutOldPass));
        assertNull(error(screen, R.id.inputLayoutNewPass));
        await(() -> "01234567890123456789".equals(user.get("Password")));
    }

    @Test
    public void aLanguageChangeRestartsTheAppOnceOnTheSettingsTab() {
        signIn(USER, "");
        // Arabic runs first so the English pass also shows switching back; the second entry of
        // each pair is the expected sign-out label.
        String[][] languages = {{"ar", "تسجيل الخروج"}, {"en", "Sign out"}};
        for (String[] language : languages) {
            ChangeLanguageActivity screen = Robolectric.buildActivity(ChangeLanguageActivity.class).setup().get();
            ((CheckBox) screen.findViewById(language[0].equals("ar") ? R.id.cbArabic : R.id.cbEnglish)).setChecked(true);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A second started activity here would mean more than one restart.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(language[0], LocaleHelper.getLanguage(screen));

            // Rebuilds MainActivity from the started intent, which must open where the sign-out
            // button is shown.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            await(() -> main.findViewById(R.id.btn_signOut) != null);
            assertEquals(language[1], ((Button) main.findViewById(R.id.btn_signOut)).getText().toString());
        }
    }
}
