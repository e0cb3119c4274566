/*
 * Checks the rules behind sign-up and sign-in from two sides. On the app side, the Validation
 * helpers run against a bare EditText. On the service side, AccountApi's handlers are called
 * directly, with no HTTP in between, on the Store data that ServiceTest resets before each test.
 * Each test reads an answer map and checks its Status, plus Msg or Message where they apply.
 * Version answers carry a Boolean Status, while Login and Register answers carry an integer 1 or
 * 0, so the expected values must keep those types for assertEquals to match.
 */
package com.velnotro.nfc.account;

import android.widget.EditText;

import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.validation.Validation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import service.AccountApi;
import service.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules sign-up and sign-in rest on: the form checks and the service's version, password and name checks. */
public class AccountRulesTest extends ServiceTest {

    @Test
    public void validationChecksTextMobileAndEmailAndMarksTheField() {
        // The field belongs to no activity; getError still reports what a Validation call set on
        // it.
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        // A text of blanks alone counts as no text and leaves an error on the field, and the next
        // passing check clears that error again.
        assertFalse(check(field, "   ", Validation::hasText));
        assertNotNull(field.getError());
        assertTrue(check(field, "Ali", Validation::hasText));
        assertNull(field.getError());

        // An eight-digit and an eleven-digit number pass, while seven digits, or eight with a
        // letter among them, fail.
        assertTrue(check(field, "91234567", Validation::hasMobile));
        assertTrue(check(field, "96891234567", Validation::hasMobile));
        assertFalse(check(field, "9123456", Validation::hasMobile));
        assertFalse(check(field, "9123456a", Validation::hasMobile));
        assertNotNull(field.getError());

        // With true the address is required, so an empty field fails; with false (below) the same
        // empty field passes.
        assertTrue(check(field, "ali@example.com", f -> Validation.isEmailAddress(f, true)));
        assertFalse(check(field, "ali@", f -> Validation.isEmailAddress(f, true)));
        assertFalse(check(field, "", f -> Validation.isEmailAddress(f, true)));
        assertNotNull(field.getError());
        assertTrue(check(field, "", f -> Validation.isEmailAddress(f, false)));
    }

    @Test
    public void versionCheckAcceptsOnlyTheCurrentVersionOfTheDeviceType() {
        assertEquals(true, version("1.13", "Android").get("Status"));
        Map<?, ?> old = version("1.12", "Android");
        assertEquals(false, old.get("Status"));
        assertNotNull(old.get("Message"));
        assertNotNull(old.get("MessageArabic"));
        assertEquals(false, version("1.13", "Windows").get("Status"));

        // Store.find hands back the live row, so this put changes the version that CheckVersion
        // compares with, and 1.13 becomes old.
        Store.find("versions", "DeviceType", "Android").put("VersionNumber", "1.14");
        assertEquals(false, version("1.13", "Android").get("Status"));
        assertEquals(true, version("1.14", "Android").get("Status"));
    }

    @Test
    public void signInChecksThePassword() {
        // SignUpSignInTest.user sends MobileNo 97778888 and an empty CardNumber2; the login answer
        // returns them as GSM and a null CardNumber.
        AccountApi.Register(SignUpSignInTest.user("sara@example.com", "secret1"));
        Map<?, ?> good = login("sara@example.com", "secret1");
        assertEquals(1, good.get("Status"));
        assertEquals("97778888", good.get("GSM"));
        assertNull(good.get("CardNumber"));
        // The service compares passwords with case kept, so "Secret1" is refused.
        assertEquals(0, login("sara@example.com", "Secret1").get("Status"));
        assertEquals(0, login("sara@example.com", "").get("Status"));
        Map<?, ?> unknown = login("nobody@example.com", "secret1");
        assertEquals(0, unknown.get("Status"));
        assertNotNull(unknown.get("Msg"));
    }

    @Test
    public void aTakenUserNameIsRefused() {
        assertEquals(1, ((Map<?, ?>) AccountApi.Register(SignUpSignInTest.user("sara@example.com", "secret1"))).get("Status"));
        Map<?, ?> again = (Map<?, ?>) AccountApi.Register(SignUpSignInTest.user("sara@example.com", "other12"));
        assertEquals(0, again.get("Status"));
        assertNotNull(again.get("Msg"));
        // Exactly one stored row under that name shows the second Register added nothing, and the
        // next login shows the first password still holds.
        assertEquals(1, Store.where("users", "UserName", "sara@example.com").size());
        assertEquals(1, login("sara@example.com", "secret1").get("Status"));
    }

    @Test
    public void aCardIsFoundOnlyWithItsIdCardAndOnlyWhileNoUserHoldsIt() {
        // Every search field goes in as text through String.valueOf, whatever type the stored card
        // row holds.
        Map<String, Object> card = Store.table("cards").get(0);
        Map<String, String> search = new HashMap<>();
        for (String field : new String[]{"CardNumber", "IDCardNo", "IDCardExpiryDate", "IDCardType"}) {
            search.put(field, String.valueOf(card.get(field)));
        }
        assertEquals(card.get("Name"), search(search).get("Name"));
        Map<String, String> otherId = new HashMap<>(search);
        // Only the ID card number differs from the matching search, and that alone makes the
        // search find no name.
        otherId.put("IDCardNo", "00000000");
        assertNull(search(otherId).get("Name"));

        Map<String, String> signUp = SignUpSignInTest.user("first@example.com", "secret1");
        signUp.putAll(search);
        // Registering with a card sends its number as CardNumber2 under RegStatus "Ibhar", not as
        // CardNumber; the answer carries the linked card number.
        signUp.remove("CardNumber");
        signUp.put("RegStatus", "Ibhar");
        signUp.put("CardNumber2", search.get("CardNumber"));
        assertEquals(card.get("CardNumber"), ((Map<?, ?>) AccountApi.Register(signUp)).get("CardNumber"));

        // Once the card is linked, a search for it gives Status 0, and a second user who registers
        // with it is refused and not stored.
        assertEquals(0, search(search).get("Status"));
        signUp.put("UserName", "second@example.com");
        assertEquals(0, ((Map<?, ?>) AccountApi.Register(signUp)).get("Status"));
        assertNull(Store.find("users", "UserName", "second@example.com"));
    }

    /**
     * Sets the text first, so the rule reads the new text, and any error the rule sets stays on
     * the field for the caller to inspect.
     */
    private static boolean check(EditText field, String text, java.util.function.Predicate<EditText> rule) {
        field.setText(text);
        return rule.test(field);
    }

    private static Map<?, ?> version(String number, String device) {
        return (Map<?, ?>) AccountApi.CheckVersion(Map.of("VersionNumber", number, "DeviceType", device));
    }

    private static Map<?, ?> login(String userName, String password) {
        return (Map<?, ?>) AccountApi.Login(Map.of("UserName", userName, "Password", password));
    }

    private static Map<?, ?> search(Map<String, String> fields) {
        return (Map<?, ?>) AccountApi.IbharSearch(fields);
    }
}
