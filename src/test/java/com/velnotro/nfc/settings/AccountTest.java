/*
 * Drives the account screen and its editor through Robolectric against the in-process service's
 * user record, checking both what the screen shows and what a save writes back. Each test signs in
 * with a profile and builds AccountDetailActivity. It then opens the editor from the edit menu
 * item with follow, and asserts on the returned user map, which saves change in place. Screens
 * show dates as weekday, day, month and two-digit year, while the store keeps yyyy-MM-dd, so the
 * tests check both sides of that conversion.
 */
package com.velnotro.nfc.settings;

import android.widget.EditText;
import android.widget.Spinner;

import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.AccountDetailActivity;
import com.velnotro.nfc.activity.ChangePassword;
import com.velnotro.nfc.activity.EditAccountDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import service.Store;

import static host.AppHost.await;
import static host.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The account screen and its editor, against the service's users. */
public class AccountTest extends SettingsTestBase {

    @Test
    public void accountShowsTheUserAndAnEditedNameAndAddressShowAfterSaving() {
        Map<String, Object> user = signedInWithProfile();
        AccountDetailActivity account = Robolectric.buildActivity(AccountDetailActivity.class).setup().get();
        // The profile loads after setup, so the test waits for the name before reading the rest;
        // the stored 1990-05-14 birth date shows as Mon, 14 May 90 and the 2030-01-31 expiry as
        // Thu, 31 Jan 30.
        await(() -> text(account, R.id.fullname).equals("Test User"));
        assertEquals(USER, text(account, R.id.email_ID));
        assertEquals("Mon, 14 May 90", text(account, R.id.dob));
        assertEquals(nationality().get("Nationality1"), text(account, R.id.nationality));
        assertEquals("91234567", text(account, R.id.mobile_no));
        assertEquals("A1234567", text(account, R.id.idcard_no));
        assertEquals("Thu, 31 Jan 30", text(account, R.id.card_exp_date));

        shadowOf(account).clickMenuItem(R.id.action_edit);
        EditAccountDetailActivity edit = (EditAccountDetailActivity) follow(account);
        assertEquals("Test User", text(edit, R.id.name));
        Spinner idTypes = (Spinner) edit.findViewById(R.id.spinner_id_type);
        // The editor fills its spinners after opening; waiting for the id-type adapter makes the
        // save run on a fully loaded form.
        await(() -> idTypes.getAdapter() != null);
        ((EditText) edit.findViewById(R.id.name)).setText("Salim Al Harthy");
        ((EditText) edit.findViewById(R.id.email_ID)).setText("salim.h@example.com");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        await(edit::isFinishing);
        // A finished save sets result code 101; only the name and email were typed, so the dates
        // and nationality must come back in store form, e.g. the shown Mon, 14 May 90 is written
        // as 1990-05-14.
        assertEquals(101, shadowOf(edit).getResultCode());
        assertEquals("Salim Al Harthy", user.get("Name"));
        assertEquals("1990-05-14", user.get("BirthDate"));
        assertEquals(String.valueOf(nationality().get("ID")), user.get("NationalityID"));
        assertEquals("2030-01-31", user.get("IDCardExpiryDate"));

        // Hands the editor's result to the still-open account screen, which must then reload and
        // show the new name and email.
        shadowOf(account).receiveResult(edit.getIntent(), 101, shadowOf(edit).getResultIntent());
        await(() -> text(account, R.id.fullname).equals("Salim Al Harthy"));
        assertEquals("salim.h@example.com", text(account, R.id.email_ID));

        // the device now goes by the new user name: the account again, and the password change
        AccountDetailActivity again = Robolectric.buildActivity(AccountDetailActivity.class).setup().get();
        // A fresh screen has no result to replay, so seeing the new name here shows the saved
        // details are what loads.
        await(() -> text(again, R.id.fullname).equals("Salim Al Harthy"));
        assertEquals("salim.h@example.com", text(again, R.id.email_ID));
        ChangePassword password = Robolectric.buildActivity(ChangePassword.class).setup().get();
        ((EditText) password.findViewById(R.id.old_password)).setText("secret1");
        ((EditText) password.findViewById(R.id.new_password)).setText("newpass1");
        password.findViewById(R.id.update_button).performClick();
        // The change is checked in the store: the old secret1 still matches after the rename and
        // newpass1 replaces it.
        await(() -> "newpass1".equals(user.get("Password")));
    }

    @Test
    public void datesInAnotherFormLeaveTheirFieldsEmpty() {
        Map<String, Object> user = signedInWithProfile();
        user.put("BirthDate", "14/05/1990");
        user.put("IDCardExpiryDate", "31/01/2030");
        AccountDetailActivity account = Robolectric.buildActivity(AccountDetailActivity.class).setup().get();
        // The dates sit in dd/MM/yyyy, which the screen does not read; since those fields stay
        // empty either way, the wait keys on the ID card number to know the profile has loaded.
        await(() -> text(account, R.id.idcard_no).equals("A1234567"));
        assertEquals("", text(account, R.id.dob));
        assertEquals("", text(account, R.id.card_exp_date));

        shadowOf(account).clickMenuItem(R.id.action_edit);
        EditAccountDetailActivity edit = (EditAccountDetailActivity) follow(account);
        // The editor leaves its date fields empty as well rather than showing the raw strings.
        assertEquals("", text(edit, R.id.dob));
        assertEquals("", text(edit, R.id.card_exp_date));
    }

    @Test
    public void aBirthYearOfLongAgoSavesAsItIsWithARepeatedIdTypeListed() {
        Map<String, Object> user = signedInWithProfile();
        user.put("BirthDate", "1940-03-10");
        // Adds a second row holding idType(), so the table has one entry more than the distinct
        // types; e.g. with three types stored it holds four and the spinner must list three.
        Store.table("idcardtypes").add(Map.of("IDCardType", idType()));
        AccountDetailActivity account = Robolectric.buildActivity(AccountDetailActivity.class).setup().get();
        // A 1940 birth date shows with the two-digit year 40.
        await(() -> text(account, R.id.dob).equals("Sun, 10 Mar 40"));

        shadowOf(account).clickMenuItem(R.id.action_edit);
        EditAccountDetailActivity edit = (EditAccountDetailActivity) follow(account);
        Spinner idTypes = (Spinner) edit.findViewById(R.id.spinner_id_type);
        await(() -> idTypes.getAdapter() != null);
        assertEquals(Store.table("idcardtypes").size() - 1, idTypes.getCount());
        shadowOf(edit).clickMenuItem(R.id.action_save);
        await(edit::isFinishing);
        // Saving without touching the date must keep the century, writing 1940-03-10 back rather
        // than a date rebuilt from the two-digit display.
        assertEquals("1940-03-10", user.get("BirthDate"));
    }
}
