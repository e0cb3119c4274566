/*
 * Drives RegisterActivity and LoginActivity under Robolectric against the local booking service
 * that ServiceTest starts. It types into the views, clicks, and waits with AppHost.await, because
 * the service's answers come back asynchronously on the main looper. A successful sign-up or
 * sign-in is judged by assertMainWithUser: MainActivity started, the session marked as logged in,
 * and the device's SQLite user row holding the name and card number. A refusal is judged by the
 * latest toast and by finding no user in Store. registerScreen returns only once GetDropdowns has
 * given both spinners an adapter, and every form step waits for that.
 */
package com.velnotro.nfc.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.RegisterActivity;
import com.velnotro.nfc.login_register.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import host.AppHost;
import service.AccountApi;
import service.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up through RegisterActivity (with and without a card) and sign-in through LoginActivity. */
public class SignUpSignInTest extends ServiceTest {

    @Test
    public void signUpWithACardLandsOnMainAndLinksTheCard() {
        // The first seeded card; its stored fields supply both what is typed and what the search
        // should fill in.
        Map<String, Object> card = Store.table("cards").get(0);
        Activity register = registerScreen();
        // This text overload, with a value, sets the field; the two-argument one from ServiceTest
        // reads it.
        text(register, R.id.ibhar_card_no, card.get("CardNumber"));
        text(register, R.id.idcard_no, card.get("IDCardNo"));
        // The expiry date has to be typed the way the app's date fields show it ("EEE, dd MMM
        // yy"), so shown converts it from the stored yyyy-MM-dd.
        text(register, R.id.card_exp_date, shown(card.get("IDCardExpiryDate")));
        select((Spinner) register.findViewById(R.id.spinner_idcard_type), card.get("IDCardType"));
        register.findViewById(R.id.search_btn).performClick();
        // The search answer fills the name field, so a non-empty name means the card search has
        // returned.
        AppHost.await(() -> ((EditText) register.findViewById(R.id.name)).length() > 0);
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_first_form).getVisibility());
        assertEquals(shown(card.get("BirthDate")), text(register, R.id.dob));
        assertEquals(card.get("EmailAddress"), text(register, R.id.email_ID));
        text(register, R.id.password, "secret1");
        // The search also filled the email field, which becomes the user name, so only the
        // password is typed before registering.
        register.findViewById(R.id.client_register).performClick();

        assertMainWithUser((String) card.get("EmailAddress"), card.get("CardNumber"));
        Map<String, Object> user = Store.find("users", "UserName", card.get("EmailAddress"));
        assertEquals(card.get("NationalityID"), user.get("NationalityID"));
        // The card row read at the start now carries the new user's email as its UserName, which
        // shows the card got linked.
        assertEquals(card.get("EmailAddress"), card.get("UserName"));
    }

    @Test
    public void signUpWithoutACardLandsOnMain() {
        registerWithoutACard(registerScreen());

        // With no card, the device keeps the text "null" as the card number, as ServiceTest.signIn
        // also sets it up.
        assertMainWithUser("mona@example.com", "null");
        Map<String, Object> user = Store.find("users", "UserName", "mona@example.com");
        // a birth date shown as "41" is read in the hundred years before today
        assertEquals("1941-04-09", user.get("BirthDate"));
        // The service, by contrast, stores an empty string for no card.
        assertEquals("", user.get("CardNumber"));
    }

    @Test
    public void repeatedIdCardTypesShowOnceAndAnEmptyListAsksForAChoice() {
        // A second Passport row does not add a second entry: the ID card type spinner still counts
        // 3.
        Store.table("idcardtypes").add(new HashMap<>(Map.of("IDCardType", "Passport")));
        // With no nationalities to choose from, registering without a card stops at the toast
        // asking for a nationality.
        Store.table("nationalities").clear();
        Activity register = registerScreen();
        assertEquals(3, ((Spinner) register.findViewById(R.id.spinner_idcard_type)).getCount());
        registerWithoutACard(register);
        assertAsked(register, R.string.nationality);

        // With no ID card types, no type gets selected, and the card search is refused with a
        // toast naming the ID card type list.
        Store.table("idcardtypes").clear();
        register = registerScreen();
        text(register, R.id.ibhar_card_no, "1000000001");
        text(register, R.id.idcard_no, "12345678");
        text(register, R.id.card_exp_date, shown("2030-05-31"));
        register.findViewById(R.id.search_btn).performClick();
        assertAsked(register, R.string.idcard_type);
    }

    /** The list's name with "Required" is shown, and no user is registered. */
    private static void assertAsked(Activity register, int list) {
        // The expected toast is the list's label, then ": ", then the "required" text.
        String asked = register.getString(list) + ": " + register.getString(R.string.field_required);
        AppHost.await(() -> asked.equals(ShadowToast.getTextOfLatestToast()));
        // Both uses expect the form to have stopped before the service added the user.
        assertNull(Store.find("users", "UserName", "mona@example.com"));
    }

    /** Fills the form without a card and registers. */
    private static void registerWithoutACard(Activity register) {
        // Choosing no card switches to the long form and hides the search button, which the check
        // below confirms.
        register.findViewById(R.id.radio_no_ibhar_card).performClick();
        // the shown form lays out, and the nationality spinner reports its choice
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, register.findViewById(R.id.search_btn).getVisibility());
        text(register, R.id.name, "Mona Said");
        // The shown format has a two-digit year, so 1941 goes in as "41"; the check at the end of
        // the caller's test shows how the app reads it back.
        text(register, R.id.dob, shown("1941-04-09"));
        text(register, R.id.email_ID, "mona@example.com");
        text(register, R.id.mobile_no, "95556666");
        text(register, R.id.password, "secret1");
        text(register, R.id.idcard_no, "55667788");
        text(register, R.id.card_exp_date, shown("2031-06-30"));
        register.findViewById(R.id.client_register).performClick();
    }

    @Test
    public void signInWithThePasswordLandsOnMain() {
        // The account is made straight through AccountApi, without a card, so the device should
        // end up holding the card number "null".
        AccountApi.Register(user("sara@example.com", "secret1"));
        Activity login = submitSignIn("sara@example.com", "secret1");
        assertMainWithUser("sara@example.com", "null");
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServiceMessageAndStays() {
        AccountApi.Register(user("sara@example.com", "secret1"));
        Activity login = submitSignIn("sara@example.com", "secret2");
        // Waits for any toast, then compares it with the message the service gives when asked
        // directly for the same wrong password.
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        Map<?, ?> answer = (Map<?, ?>) AccountApi.Login(Map.of("UserName", "sara@example.com", "Password", "secret2"));
        assertEquals(answer.get("Msg"), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A refused sign-in leaves the session logged out and starts no activity.
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void signUpOnTheSignInScreenOpensRegister() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_up_btn).performClick();
        // AppHost.follow gives the activity that the sign-in screen started next.
        assertTrue(AppHost.follow(login) instanceof RegisterActivity);
    }

    /**
     * Register fields for a user with no card (RegStatus "None", empty CardNumber2); callers
     * change the user name or password. AccountRulesTest uses it as well, so it is
     * package-private.
     */
    static Map<String, String> user(String userName, String password) {
        Map<String, String> fields = new HashMap<>();
        fields.put("Name", "Sara Nasser");
        fields.put("Gender", "Female");
        fields.put("BirthDate", "1995-01-20");
        fields.put("NationalityID", "1");
        fields.put("UserName", userName);
        fields.put("Password", password);
        fields.put("MobileNo", "97778888");
        fields.put("IDCardType", "Passport");
        fields.put("IDCardNo", "P7654321");
        fields.put("IDCardExpiryDate", "2030-02-28");
        fields.put("RegStatus", "None");
        fields.put("CardNumber2", "");
        return fields;
    }

    /**
     * Only clicks sign-in and returns; the caller waits for the service's answer.
     */
    private static Activity submitSignIn(String userName, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(login, R.id.email_ID, userName);
        text(login, R.id.password, password);
        login.findViewById(R.id.client_login).performClick();
        return login;
    }

    /** RegisterActivity once GetDropdowns has filled both spinners. */
    private static Activity registerScreen() {
        // setup() takes the activity through create, start and resume, which is where the dropdown
        // request goes out.
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        AppHost.await(() -> ((Spinner) register.findViewById(R.id.spinner_idcard_type)).getAdapter() != null
                && ((Spinner) register.findViewById(R.id.spinner_nationality)).getAdapter() != null);
        return register;
    }

    private static void assertMainWithUser(String userName, Object cardNumber) {
        // getNextStartedActivity removes the intent it returns, so the one that ended the wait is
        // kept in this one-slot array instead of being asked for again.
        Intent[] next = new Intent[1];
        AppHost.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        Map<String, String> stored = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication()).getUserDetails();
        assertEquals(userName, stored.get("userName"));
        // String.valueOf lets a store value or the text "null" be compared as device text.
        assertEquals(String.valueOf(cardNumber), stored.get("cardNumber"));
    }

    /**
     * String.valueOf lets values from Store rows, which need not be strings, be typed into a
     * field.
     */
    private static void text(Activity activity, int id, Object value) {
        ((EditText) activity.findViewById(id)).setText(String.valueOf(value));
    }

}
