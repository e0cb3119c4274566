/*
 * Drives PassengerListActivity with the members from BookingTestBase and checks four things: the
 * totals of the ticked passengers, a card booking, edits made through the two member editors, and
 * the checks run on Next. The booking it sends on is read back from the "jsonObjectBK" extra of
 * the next activity and reduced by fields to each passenger's name and one field. editor opens
 * NewTempUserDetailActivity through real touches on a row and builds it from a parcelled copy of
 * the started intent; returned hands the editor's result back to the list. stored and otherEditor
 * work from the passengers in the device's database.
 */
package com.velnotro.nfc.booking;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.ContactDetails;
import com.velnotro.nfc.activity.NewTempUserDetailActivity;
import com.velnotro.nfc.activity.PassengerListActivity;
import com.velnotro.nfc.activity.TempUserDetailActivity;
import com.velnotro.nfc.database_handler.DataStore;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.model.PassUserDetail;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import service.Store;

import static host.AppHost.await;
import static host.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PassengerListTest extends BookingTestBase {

    @Test
    public void listsTheMembersAndTotalsTheTickedPassengers() {
        userWithMembers("");
        PassengerListActivity list = openPassengerList(3);

        assertEquals("Children", text(row(list, "Lina Said"), R.id.pass_userPassType));
        tick(list, "Omar Said", "Lina Said");

        // 12.000 + 6.000, the service's 10 % surcharge on it, the trip's VAT 0.600 + 0.300
        assertEquals("OMR 18.000", text(list, R.id.all_total));
        // The surcharge is 10 % of the fare: 10 % of 18.000 is 1.800.
        assertEquals("OMR 1.800", text(list, R.id.surcharge));
        assertEquals("OMR 0.900", text(list, R.id.vat));
        // 18.000 + 1.800 surcharge + 0.900 VAT gives 20.700.
        assertEquals("OMR 20.700", text(list, R.id.net_total));

        // Ticking Lina again unticks her, which leaves only Omar's 12.000.
        tick(list, "Lina Said");
        assertEquals("OMR 12.000", text(list, R.id.all_total));
        assertEquals("OMR 14.100", text(list, R.id.net_total));

        // the day after the surcharge's dates
        PassengerListActivity later = openPassengerList(3, "departureDate", DEPARTURE.plusDays(1).toString());
        tick(later, "Omar Said");
        assertEquals("OMR 0.000", text(later, R.id.surcharge));
        assertEquals("OMR 12.900", text(later, R.id.net_total));
    }

    @Test
    public void readingThePassengersClosesTheDatabase() {
        SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
        // SQLiteOpenHelper hands back its cached database, so this is the same object that reading
        // the passengers must close.
        SQLiteDatabase open = db.getReadableDatabase();
        db.getAllPassengerUsers();
        assertFalse(open.isOpen());
    }

    @Test
    public void cardBookingListsTheCardsPassengersWithoutEditing() {
        userWithMembers("1000000002");
        // Marking the card as held by the user brings in its passenger, giving one row more than
        // the three members.
        Store.find("cards", "CardNumber", "1000000002").put("UserName", USER);
        PassengerListActivity list = openPassengerList(4, "checkIbhar", "Ibhar");

        View holder = row(list, "Aisha Al Balushi");
        assertEquals("Passport", text(holder, R.id.pass_userIDType));
        // Passengers from the card and the user's own members both lose the edit area in a card
        // booking.
        assertEquals(View.GONE, holder.findViewById(R.id.relative_edit).getVisibility());
        assertEquals(View.GONE, row(list, "Sami Said").findViewById(R.id.relative_edit).getVisibility());
    }

    @Test
    public void editingAPassengerKeepsTheNewNameAndBooksTheNewNationality() {
        userWithMembers("");
        // a class that serves no meals: no meal spinner saves the passenger again after a bind
        DataStore dropdowns = new DataStore(RuntimeEnvironment.getApplication());
        // The regex swaps the Mealdata array in the stored dropdown JSON for an empty one.
        dropdowns.setDropResponse(dropdowns.getDropResponse().replaceAll("\"Mealdata\":\\[[^\\]]*\\]", "\"Mealdata\":[]"));
        PassengerListActivity list = openPassengerList(3);

        edit(list, "Sami Said", "Sami K. Said", "Omani");
        // Waits until the renamed row is shown before the next row is edited.
        await(() -> names(list).contains("Sami K. Said"));
        // Typed straight into Omar's row; the database below shows V-123 reached it, while the
        // edited passengers keep a null visa.
        fill(row(list, "Omar Said"), R.id.pass_userVisaNo, "V-123");
        edit(list, "Lina Said", "Lina K. Said", "Indian");
        await(() -> names(list).contains("Lina K. Said"));

        // The renamed rows stay in the members' order.
        assertEquals("[Omar Said, Lina K. Said, Sami K. Said]", names(list).toString());
        Map<String, String> visas = new java.util.TreeMap<>();
        for (PassUserDetail passenger : new SQLiteDatabaseHandler(list).getAllPassengerUsers()) {
            visas.put(passenger.getPass_userName(), passenger.getPass_userVisaNo());
        }
        assertEquals("{Lina K. Said=null, Omar Said=V-123, Sami K. Said=null}", visas.toString());

        tick(list, "Omar Said", "Lina K. Said");
        list.findViewById(R.id.btn_next).performClick();
        String booked = follow(list).getIntent().getStringExtra("jsonObjectBK");
        // Omar keeps NationalityID 1 from his member row, and Lina is booked with 2, the value the
        // choice "Indian" gave.
        assertEquals("{Lina K. Said=2, Omar Said=1}", fields(booked, "NationalityID").toString());
    }

    /** Renames the passenger and picks the nationality in the editor that the row's edit area opens. */
    private static void edit(PassengerListActivity list, String name, String newName, String nationality) {
        NewTempUserDetailActivity editor = editor(list, name);
        fill(editor, R.id.name, newName);
        Spinner nationalities = (Spinner) editor.findViewById(R.id.spinner_nationality);
        // Waits for the dropdown answer to fill the spinner before a nationality is picked.
        await(() -> nationalities.getAdapter() != null);
        select(nationalities, nationality);
        // Saving through the menu makes the editor set its result and finish; returned then
        // delivers that result.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        returned(list, editor);
    }

    /** The editor that a tap (down and up) on the row's edit area, scrolled into sight, opens. */
    private static NewTempUserDetailActivity editor(PassengerListActivity list, String name) {
        View edit = row(list, name).findViewById(R.id.relative_edit);
        // Scrolls the edit area into sight, so its window position can be hit by a touch.
        edit.requestRectangleOnScreen(new Rect(0, 0, edit.getWidth(), edit.getHeight()), true);
        int[] at = new int[2];
        edit.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up one pixel inside the area's top-left corner make up a tap on it.
            list.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 1, at[1] + 1, 0));
        }
        Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
        // The same start is queued on the application too; removing it keeps later reads of the
        // next started activity from seeing this editor.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the system hands the passenger over as a copy
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Rewinding to the start lets the copy be read back from what was just written.
        parcel.setDataPosition(0);
        NewTempUserDetailActivity editor = Robolectric.buildActivity(NewTempUserDetailActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        parcel.recycle();
        return editor;
    }

    /** The list given the result of the editor that saved and closed. */
    private static void returned(PassengerListActivity list, Activity editor) {
        assertTrue(editor.isFinishing());
        // The editor's own intent stands for the request; its result code and data reach the list
        // as the answer to it.
        shadowOf(list).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** The passenger as the device's database holds it. */
    private static PassUserDetail stored(String name) {
        // Reads every passenger stored on the device and returns the first one with that name.
        for (PassUserDetail passenger : new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication()).getAllPassengerUsers()) {
            if (name.equals(passenger.getPass_userName())) {
                return passenger;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void aMemberSentWithoutBirthDateOrNationalityIsListedGetsOneAndIsBooked() {
        userWithMembers("");
        Map<String, Object> sami = Store.find("members", "MemberCode", "M3");
        sami.put("BirthDate", "");
        // A member with an empty birth date and a null nationality.
        sami.put("NationalityID", null);
        // saved while the app spoke Arabic
        sami.put("Gender", "أنثى");
        // a class that the dropdowns give no meals
        DataStore dropdowns = new DataStore(RuntimeEnvironment.getApplication());
        // Here Mealdata becomes null instead of an empty array.
        dropdowns.setDropResponse(dropdowns.getDropResponse().replaceAll("\"Mealdata\":\\[[^\\]]*\\]", "\"Mealdata\":null"));
        PassengerListActivity list = openPassengerList(3);
        // Without a birth date, no age type is shown for the row.
        assertEquals("", text(row(list, "Sami Said"), R.id.pass_userPassType));
        tick(list, "Sami Said");

        NewTempUserDetailActivity editor = editor(list, "Sami Said");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Saving without a birth date is refused, and the editor stays open.
        assertFalse(editor.isFinishing());
        LocalDate born = LocalDate.now().minusYears(30);
        ((EditText) ((ViewGroup) editor.findViewById(R.id.lazyDatePicker)).getChildAt(0))
                .setText(born.format(DateTimeFormatter.ofPattern("ddMMyyyy")));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        PassUserDetail saved = stored("Sami Said");
        // The new birth date sets the type to Adult, while the Arabic gender is kept as stored.
        assertEquals(born + " Adult أنثى", saved.getPass_userDob() + " " + saved.getPass_userPassType() + " " + saved.getPass_userGender());
        returned(list, editor);
        await(() -> "Adult".equals(text(row(list, "Sami Said"), R.id.pass_userPassType)));

        tick(list, "Omar Said", "Sami Said");
        list.findViewById(R.id.btn_next).performClick();
        // Sami goes on with no nationality, which reads as null in the booking.
        assertEquals("{Omar Said=1, Sami Said=null}", fields(follow(list).getIntent().getStringExtra("jsonObjectBK"), "NationalityID").toString());
    }

    @Test
    public void theEditorsListEachIdCardTypeOnceAndNoneWhenTheServiceHasNone() {
        userWithMembers("");
        // Adds a second Passport row, yet both editors below list each type once.
        Store.table("idcardtypes").add(Collections.<String, Object>singletonMap("IDCardType", "Passport"));
        PassengerListActivity list = openPassengerList(3);
        assertEquals("[Civil ID, Passport, Resident Card]", idTypes(editor(list, "Omar Said")));
        assertEquals("[Civil ID, Passport, Resident Card]", idTypes(otherEditor("Omar Said")));
        Store.table("idcardtypes").clear();
        // Store was cleared after the list opened, and this editor lists no types, so the editor
        // asks the service for the dropdowns itself.
        assertEquals("[]", idTypes(editor(list, "Omar Said")));
    }

    @Test
    public void theOtherEditorNeedsABirthDateAndReadsItsTwoDigitYearAsPast() {
        userWithMembers("");
        Store.find("members", "MemberCode", "M2").put("BirthDate", "");
        // Opening the list stores the members as passengers on the device, which otherEditor
        // reads.
        openPassengerList(3);
        TempUserDetailActivity editor = otherEditor("Lina Said");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Lina's birth date was cleared, so the first save is refused and the editor stays open.
        assertFalse(editor.isFinishing());

        LocalDate born = LocalDate.now().minusYears(90);
        // shown writes the year as two digits; the saved date equals born, 90 years back, so that
        // year is read in the past hundred years.
        fill(editor, R.id.dob, shown(born));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        PassUserDetail saved = stored("Lina Said");
        assertEquals(born + " Adult", saved.getPass_userDob() + " " + saved.getPass_userPassType());
    }

    /** The other member editor, opened on the stored passenger. */
    private static TempUserDetailActivity otherEditor(String name) {
        // Passes the stored passenger as the "editMember" extra, the way the editor receives it.
        return Robolectric.buildActivity(TempUserDetailActivity.class, new Intent().putExtra("editMember", stored(name))).setup().get();
    }

    /** The ID card types that the editor offers once the dropdowns came. */
    private static String idTypes(Activity editor) {
        Spinner nationalities = (Spinner) editor.findViewById(R.id.spinner_nationality);
        // A filled nationality spinner shows the dropdowns have come, so the types spinner is read
        // after it.
        await(() -> nationalities.getAdapter() != null);
        Spinner types = (Spinner) editor.findViewById(R.id.spinner_id_type);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < types.getCount(); i++) {
            items.add(types.getItemAtPosition(i));
        }
        return items.toString();
    }

    private static List<String> names(PassengerListActivity list) {
        List<String> names = new ArrayList<>();
        // Only rows that are laid out are counted, in their order on screen.
        android.support.v7.widget.RecyclerView recycler = list.findViewById(R.id.recyclerView_by_passenger_list);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(text(recycler.getChildAt(i), R.id.pass_userName));
        }
        return names;
    }

    @Test
    public void nextNeedsAPassengerSeatsAndAnAdultOrChild() {
        userWithMembers("");
        // The trip has a single seat.
        PassengerListActivity list = openPassengerList(3, "ship_seats", "1");

        list.findViewById(R.id.btn_next).performClick();
        // With nobody ticked, Next shows a toast and goes nowhere.
        assertEquals(list.getString(R.string.please_select_member), ShadowToast.getTextOfLatestToast());

        tick(list, "Sami Said");
        list.findViewById(R.id.btn_next).performClick();
        // An infant alone is refused with a dialog.
        assertEquals(list.getString(R.string.no_go_infant), dialogMessage());

        tick(list, "Omar Said", "Lina Said");
        list.findViewById(R.id.btn_next).performClick();
        // Omar and Lina need two seats, but there is one, so a dialog is shown and nothing starts.
        assertEquals(list.getString(R.string.no_seats_available), dialogMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // an infant takes no seat
        tick(list, "Lina Said");
        list.findViewById(R.id.btn_next).performClick();
        Activity contact = follow(list);
        assertTrue(contact instanceof ContactDetails);
        Map<String, String> passengers = fields(contact.getIntent().getStringExtra("jsonObjectBK"), "AgeGroup");
        assertEquals("{Omar Said=Adult, Sami Said=Infant}", passengers.toString());
    }

    /** Each passenger's name with its field given. */
    private static Map<String, String> fields(String passengers, String field) {
        // A TreeMap orders the entries by name, so toString gives a fixed order to compare.
        Map<String, String> groups = new java.util.TreeMap<>();
        try {
            JSONArray array = new JSONArray(passengers);
            for (int i = 0; i < array.length(); i++) {
                groups.put(array.getJSONObject(i).getString("PassengerName"), array.getJSONObject(i).getString(field));
            }
        } catch (org.json.JSONException e) {
            // Booking text that is not a JSON array of passengers fails the test.
            throw new AssertionError(e);
        }
        return groups;
    }
}
