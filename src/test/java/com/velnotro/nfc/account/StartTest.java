/*
 * Follows the app's start from SplashNFC, whose version check decides whether it goes on to
 * WelcomeActivity. WelcomeActivity then opens sign-in, or MainActivity when the session is already
 * logged in. AppHost.follow yields each next activity, and Store's versions row, changed before
 * the splash is built, picks the path.
 */
package com.velnotro.nfc.account;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.SplashNFC;
import com.velnotro.nfc.WelcomeActivity;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import host.AppHost;
import service.AccountApi;
import service.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: SplashNFC's version check, then WelcomeActivity's choice of screen. */
public class StartTest extends ServiceTest {

    @Test
    public void currentVersionReachesSignInThroughWelcome() {
        // The seeded Android version is 1.13 (AccountRulesTest checks it), so the splash's check
        // passes.
        Activity splash = Robolectric.buildActivity(SplashNFC.class).setup().get();
        Activity welcome = AppHost.follow(splash);
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(splash.isFinishing());
        assertTrue(AppHost.follow(welcome) instanceof LoginActivity);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void oldVersionShowsTheServiceMessageAndGoesNoFurther() {
        // Raising the service's Android version makes the version the app sends old.
        Store.find("versions", "DeviceType", "Android").put("VersionNumber", "1.14");
        Activity splash = Robolectric.buildActivity(SplashNFC.class).setup().get();
        // The refusal comes back asynchronously, so this waits for the dialog before reading it.
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must show the Message that the service answers for version 1.13 on Android.
        Map<?, ?> answer = (Map<?, ?>) AccountApi.CheckVersion(Map.of("VersionNumber", "1.13", "DeviceType", "Android"));
        assertEquals(answer.get("Message"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The splash starts nothing and stays open.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void welcomeSendsASignedInUserToMain() {
        // Only the session flag is set; no user row or Store user is needed for WelcomeActivity to
        // choose MainActivity.
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
