/*
 * Hosts SettingsFragment alone in a plain FragmentActivity and checks what each row does: the
 * screen it starts, the dialogs it shows and what sign-out clears. The open helper commits the
 * fragment with commitNow so its view exists on return, and keeps the host in a field for dialogs,
 * services and strings. Started activities are read one at a time after each click, so a null read
 * shows a click started nothing.
 */
package com.velnotro.nfc.settings;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.AccountDetailActivity;
import com.velnotro.nfc.activity.ChangeLanguageActivity;
import com.velnotro.nfc.activity.ChangePassword;
import com.velnotro.nfc.activity.MemberListActivity;
import com.velnotro.nfc.activity.SupporstActivity;
import com.velnotro.nfc.activity.TermsConditionActivity;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.fragment.SettingsFragment;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.model.PassUserDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab on its own, in a plain support activity. */
public class SettingsFragmentTest extends SettingsTestBase {

    private FragmentActivity host;

    private View open() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SettingsFragment fragment = SettingsFragment.newInstance();
        // commitNow runs the transaction before returning, so getView below gives the created view
        // rather than null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    @Test
    public void eachRowOpensItsScreenAndSupportAndTermsShowTheirTexts() {
        signIn(USER, "");
        View settings = open();
        Object[][] rows = {
                {R.id.relative_account, AccountDetailActivity.class},
                {R.id.relative_member, MemberListActivity.class},
                {R.id.relative_password, ChangePassword.class},
                {R.id.relative_language, ChangeLanguageActivity.class},
                {R.id.relative_support, SupporstActivity.class},
                {R.id.relative_termsofsersevice, TermsConditionActivity.class}};
        // Each click's started screen is read right after it, so one row's start cannot be taken
        // for another's.
        for (Object[] row : rows) {
            settings.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), nextStarted().getComponent().getClassName());
        }

        // About only shows a toast reading About and starts no screen.
        settings.findViewById(R.id.relative_about).performClick();
        assertEquals("About", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        int[][] pages = {{R.string.support, R.string.support_text}, {R.string.terms_of_service, R.string.terms_text}};
        Class<?>[] screens = {SupporstActivity.class, TermsConditionActivity.class};
        // Support and terms are built directly to check their action bar titles and body texts
        // against the matching strings.
        for (int i = 0; i < 2; i++) {
            // asSubclass turns the Class<?> entry into a Class of an Activity subtype, which
            // buildActivity needs.
            AppCompatActivity page = (AppCompatActivity) Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            assertEquals(page.getString(pages[i][0]), page.getSupportActionBar().getTitle());
            assertEquals(page.getString(pages[i][1]), ((TextView) page.findViewById(R.id.text)).getText().toString());
        }
    }

    @Test
    public void accountAndMembersWaitForAConnection() {
        signIn(USER, "");
        View settings = open();
        ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Account and members do not open without a connection, showing the connection error
        // instead of starting a screen.
        for (int row : new int[]{R.id.relative_account, R.id.relative_member}) {
            settings.findViewById(row).performClick();
            AlertDialog alert = latestAlert();
            assertEquals(host.getString(R.string.connection_error_msg),
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // The dialog is closed before the next row is clicked.
            alert.dismiss();
            assertNull(nextStarted());
        }
        // The password row needs no connection and still opens its screen.
        settings.findViewById(R.id.relative_password).performClick();
        assertEquals(ChangePassword.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signOutAsksFirstThenClearsTheLocalDataAndOpensSignIn() {
        signIn(USER, "");
        SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
        PassUserDetail passenger = new PassUserDetail();
        passenger.setPass_userCode("M1");
        passenger.setPass_userName("Aisha");
        // Seeds a passenger row in the local database so sign-out can be shown to clear it.
        db.addPassengerUsersItem(passenger);
        View settings = open();

        settings.findViewById(R.id.btn_signOut).performClick();
        AlertDialog ask = latestAlert();
        assertEquals(host.getString(R.string.sign_out_msg),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Declining keeps the session and starts nothing.
        click(ask, NEGATIVE);
        assertNull(nextStarted());
        assertTrue(new SessionManager(host).isLoggedIn());

        settings.findViewById(R.id.btn_signOut).performClick();
        // Confirming opens sign-in, ends the session, empties both the user details and the
        // passengers in the local database, and finishes the host.
        click(latestAlert(), POSITIVE);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(new SessionManager(host).isLoggedIn());
        assertTrue(db.getUserDetails().isEmpty());
        assertTrue(db.getAllPassengerUsers().isEmpty());
        assertTrue(host.isFinishing());
    }
}
