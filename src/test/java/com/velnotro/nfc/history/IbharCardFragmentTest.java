/*
 * Tests the card tab and the HistoryApi card calls against rows seeded in the Store tables. Each
 * test seeds a signed-in user and card rows, then calls open(), which records the fragment's root
 * view in the shared view field. field() and types() read that field, so they always refer to the
 * fragment opened last. The screen's data arrives after open() returns, so assertions first wait
 * through await until the ID type spinner has an adapter or a selection. The last test calls
 * HistoryApi directly, with request maps built by fields() and update().
 */
package com.velnotro.nfc.history;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.fragment.IbharCardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import service.HistoryApi;
import service.Store;

import static host.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IbharCardFragmentTest extends ServiceTest {

    /**
     * Root view of the fragment attached by the latest open(); each call replaces it.
     */
    private View view;

    /**
     * Adds a card row with a fixed passport type, ID number A1234567 and expiry 2031-03-05 to the
     * cards table. It returns that same map so a caller can still edit it, as the empty-type test
     * does.
     */
    private static Map<String, Object> card(String number, String userName) {
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("CardNumber", number);
        card.put("IDCardType", "Passport");
        card.put("IDCardNo", "A1234567");
        card.put("IDCardExpiryDate", "2031-03-05");
        card.put("UserName", userName);
        Store.table("cards").add(card);
        return card;
    }

    /**
     * Hosts a new fragment in a plain AppCompatActivity rather than MainActivity. commitNow
     * attaches it at once, which is why getView already returns its view on the next line.
     */
    private Fragment open() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = IbharCardFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        view = fragment.getView();
        return fragment;
    }

    private EditText field(int id) {
        return (EditText) view.findViewById(id);
    }

    private Spinner types() {
        return (Spinner) view.findViewById(R.id.spinner_idcard_type);
    }

    @Test
    public void cardTabShowsTheStoredCardLocked() {
        signIn("salim@example.com", "1000000007");
        card("1000000007", "salim@example.com");
        open();

        // The card data arrives after open() returns, so a selected type is the sign that the
        // screen has filled in.
        await(() -> types().getSelectedItem() != null);
        assertEquals("1000000007", field(R.id.ibhar_card_no).getText().toString());
        assertEquals("Passport", types().getSelectedItem());
        assertFalse(types().isEnabled());
        assertEquals("A1234567", field(R.id.idcard_no).getText().toString());
        assertFalse(field(R.id.idcard_no).isEnabled());
        // The stored ISO date 2031-03-05 is shown as weekday, two-digit day, short month and
        // two-digit year.
        assertEquals("Wed, 05 Mar 31", field(R.id.card_exp_date).getText().toString());
        field(R.id.card_exp_date).performClick();
        // With a card on file, tapping the expiry field no longer opens a date picker.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void aCardWithoutATypeStillListsTheTypes() {
        signIn("salim@example.com", "1000000007");
        card("1000000007", "salim@example.com").put("IDCardType", "");
        open();
        // An empty stored type must not leave the spinner empty or locked: it still offers its
        // three entries.
        await(() -> types().getCount() == 3);
        assertTrue(types().isEnabled());
    }

    @Test
    public void repeatedTypesShowOnceAndWithNoTypesSubmitAsksForOne() {
        signIn("salim@example.com", "");
        // Map.of is immutable, so it is copied into a LinkedHashMap like the other rows. Passport
        // is already among the spinner's types, and a count still at 3 shows the repeat is listed
        // once.
        Store.table("idcardtypes").add(new LinkedHashMap<>(Map.of("IDCardType", "Passport")));
        open();
        await(() -> types().getAdapter() != null);
        assertEquals(3, types().getCount());

        // With no types left the spinner cannot supply one, so submitting the filled form must be
        // refused.
        Store.table("idcardtypes").clear();
        open();
        await(() -> types().getAdapter() != null);
        field(R.id.ibhar_card_no).setText("42");
        field(R.id.idcard_no).setText("B7654321");
        field(R.id.card_exp_date).setText(shown("2030-01-15"));
        view.findViewById(R.id.submit_button).performClick();
        // The expected toast joins the field label and the required message from string resources,
        // so it follows the active language.
        String asked = view.getContext().getString(R.string.idcard_type) + ": " + view.getContext().getString(R.string.field_required);
        await(() -> asked.equals(ShadowToast.getTextOfLatestToast()));
        // The cards table keeps the size it had, so no card was stored.
        assertEquals(3, Store.table("cards").size());
    }

    @Test
    public void leavingBeforeTheAnswersComeIsSafe() {
        signIn("salim@example.com", "1000000007");
        card("1000000007", "salim@example.com");
        Fragment left = open();
        // Removes the fragment while its requests are still pending; the test passes as long as
        // their late answers do not break the next screen.
        left.getFragmentManager().beginTransaction().remove(left).commitNow();
        // the screen opened next asks the same twice, after the one that was left
        open();
        await(() -> types().getSelectedItem() != null);
    }

    @Test
    public void submittingWithoutACardStoresTheNewCardNumber() {
        signIn("salim@example.com", "");
        card("1000000007", "");
        open();
        await(() -> types().getAdapter() != null);

        // The typed number 42 is not what gets saved: the assertions below expect 1000000008
        // instead.
        field(R.id.ibhar_card_no).setText("42");
        select(types(), "Passport");
        field(R.id.idcard_no).setText("B7654321");
        field(R.id.card_exp_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 0 is January. The pick is stored as 2030-01-15 and
        // shown as Tue, 15 Jan 30.
        picker.updateDate(2030, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        await(() -> field(R.id.card_exp_date).length() > 0);
        view.findViewById(R.id.submit_button).performClick();

        // A one-element array lets the lambda hand back the intent, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The new number also reaches the user details kept in the local SQLite database.
        assertEquals("1000000008", new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication()).getUserDetails().get("cardNumber"));
        Map<String, Object> card = Store.find("cards", "CardNumber", "1000000008");
        // The four stored values are joined with | so that, on a failure, one assertion reports
        // all of them.
        assertEquals("salim@example.com|Passport|B7654321|2030-01-15", card.get("UserName") + "|" + card.get("IDCardType")
                + "|" + card.get("IDCardNo") + "|" + card.get("IDCardExpiryDate"));

        // Reopening shows the new card locked, in the same way as a stored one.
        open();
        await(() -> types().getSelectedItem() != null);
        assertEquals("1000000008", field(R.id.ibhar_card_no).getText().toString());
        assertFalse(field(R.id.idcard_no).isEnabled());
        assertEquals("Tue, 15 Jan 30", field(R.id.card_exp_date).getText().toString());
    }

    @Test
    public void updateKeepsEachCardToItsHolder() {
        signIn("salim@example.com", "1000000007");
        card("1000000007", "salim@example.com");
        card("1000000009", "omar@example.com");

        // A card held by another user, and a user who does not hold the card, both get Status 0.
        assertEquals(0, update("1000000009", "salim@example.com").get("Status"));
        assertEquals(0, update("1000000007", "nobody@example.com").get("Status"));
        Map<String, Object> answer = update("1000000007", "salim@example.com");
        assertEquals(1, answer.get("Status"));
        assertEquals("1000000007", answer.get("CardNumber"));
        // Only the matching card changes and the other card keeps its seeded ID number. The
        // holder's user row takes the new number as well.
        assertEquals("C1", Store.find("cards", "CardNumber", "1000000007").get("IDCardNo"));
        assertEquals("A1234567", Store.find("cards", "CardNumber", "1000000009").get("IDCardNo"));
        assertEquals("C1", Store.find("users", "UserName", "salim@example.com").get("IDCardNo"));
        // Reading a card under a user who does not hold it yields an empty list.
        assertEquals(0, ((java.util.List<?>) HistoryApi.GetIbharData(fields("1000000009", "salim@example.com"))).size());
    }

    private static Map<String, String> fields(String cardNumber, String userName) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("CardNumber", cardNumber);
        fields.put("UserName", userName);
        return fields;
    }

    /**
     * Sends an update for the given card and user with a fixed type, ID number C1 and expiry
     * 2032-01-01. It returns the service's answer map, which holds Status and CardNumber.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> update(String cardNumber, String userName) {
        Map<String, String> fields = fields(cardNumber, userName);
        fields.put("IDCardType", "Passport");
        fields.put("IDCardNo", "C1");
        fields.put("IDCardExpiryDate", "2032-01-01");
        return (Map<String, Object>) HistoryApi.UpdateIbharDetail(fields);
    }
}
