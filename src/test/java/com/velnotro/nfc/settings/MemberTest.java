/*
 * Drives the member list, the newer member editor and the older one through Robolectric against
 * the in-process service's members table, checking what is stored, what each row shows and when
 * deletion is offered. The list and its RecyclerView sit in fields set by openList, which the row,
 * add and olderEditor helpers then read, so openList runs before them in every test. Adding goes
 * from the list button, through follow to the editor, to filling and saving. The test then replays
 * the editor's result into the list to make it reload. Age types follow the birth date, and a
 * member named among a booking's passengers keeps no delete option.
 */
package com.velnotro.nfc.settings;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.lazydatepicker.LazyDatePicker;
import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.MemberListActivity;
import com.velnotro.nfc.activity.NewUserDetailActivity;
import com.velnotro.nfc.activity.UserDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import service.MemberApi;
import service.Store;

import static host.AppHost.await;
import static host.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The member list and its editor, against the service's members. */
public class MemberTest extends SettingsTestBase {

    /**
     * Set by openList and read by the helpers after it; null until a test opens the list.
     */
    private MemberListActivity list;
    private RecyclerView rows;

    private void openList(int count) {
        list = Robolectric.buildActivity(MemberListActivity.class).setup().get();
        rows = (RecyclerView) list.findViewById(R.id.recyclerView_by_member_list);
        // Waits on both the adapter count and the laid-out children, since row reads views with
        // getChildAt; openList(0) waits for an empty list.
        await(() -> rows.getAdapter().getItemCount() == count && rows.getChildCount() == count);
    }

    private View row(int position) {
        // Returns a laid-out child, so it works only after openList has waited for the children.
        return rows.getChildAt(position);
    }

    /** Waits for the editor's lists, fills in the name and saves; the list then gets the result. */
    private NewUserDetailActivity save(NewUserDetailActivity editor, String name, Calendar birth) {
        Spinner idTypes = (Spinner) editor.findViewById(R.id.spinner_id_type);
        await(() -> idTypes.getAdapter() != null);
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        // A null birth leaves whatever date the editor loaded, which the edit test uses to check
        // the stored birth date survives a save.
        if (birth != null) {
            ((LazyDatePicker) editor.findViewById(R.id.lazyDatePicker)).setDate(birth.getTime());
        }
        shadowOf(editor).clickMenuItem(R.id.action_save);
        await(editor::isFinishing);
        // 101 is the result code later handed to the list through receiveResult.
        assertEquals(101, shadowOf(editor).getResultCode());
        return editor;
    }

    private NewUserDetailActivity add(String name, String idCardNo, Calendar birth) {
        list.findViewById(R.id.addMember).performClick();
        // The add button starts the editor from the list; follow returns that started activity so
        // its fields can be filled.
        NewUserDetailActivity editor = (NewUserDetailActivity) follow(list);
        ((EditText) editor.findViewById(R.id.idcard_no)).setText(idCardNo);
        ((RadioButton) editor.findViewById(R.id.radio_female)).setChecked(true);
        return save(editor, name, birth);
    }

    /** The older member editor, opened on the first row's member as the list passes it on. */
    private UserDetailActivity olderEditor() {
        openList(1);
        tap(row(0).findViewById(R.id.relative_edit));
        // Takes the intent the list started for the newer editor and retargets it at
        // UserDetailActivity, so the older editor gets the same extras the list passes on.
        Intent edit = nextStarted().setClass(list, UserDetailActivity.class);
        return Robolectric.buildActivity(UserDetailActivity.class, edit).setup().get();
    }

    private static Calendar daysAgo(int days) {
        // Counts back from the current time; e.g. daysAgo(6 * 365) is 2190 days before now, and
        // formatting it with %tF gives the yyyy-MM-dd date as the store keeps it.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, -days);
        return date;
    }

    @Test
    public void anAddedMemberShowsInTheListWithItsAgeType() {
        signIn(USER, "");
        openList(0);
        // Six years of days puts the member in the Children age type checked on the row below.
        NewUserDetailActivity editor = add("Aisha", "B7654321", daysAgo(6 * 365));

        Map<String, Object> member = Store.find("members", "IDCardNo", "B7654321");
        assertEquals(USER, member.get("UserName"));
        assertEquals("Female", member.get("Gender"));
        // Gender comes from the female radio button and the birth date is stored as yyyy-MM-dd;
        // nationality and ID card type get filled though the test never touches those spinners.
        assertEquals(String.format("%tF", daysAgo(6 * 365)), member.get("BirthDate"));
        assertEquals(String.valueOf(nationality().get("ID")), member.get("NationalityID"));
        assertNotNull(member.get("IDCardType"));

        shadowOf(list).receiveResult(editor.getIntent(), 101, shadowOf(editor).getResultIntent());
        // Only the end of the row's ID text is compared against the card number.
        await(() -> rows.getChildCount() == 1 && text(row(0), R.id.pass_userName).equals("Aisha"));
        assertEquals("Children", text(row(0), R.id.pass_userPassType));
        assertTrue(text(row(0), R.id.pass_userIDcardNo).endsWith("B7654321"));
    }

    @Test
    public void theAgeTypeFollowsTheBirthDate() {
        signIn(USER, "");
        openList(0);
        // Pairs on each side of two boundaries: 1095 days old stays Infant and 1096 becomes
        // Children; 4380 stays Children and 4381 becomes Adult.
        int[] days = {3 * 365, 3 * 365 + 1, 12 * 365, 12 * 365 + 1};
        for (int i = 0; i < days.length; i++) {
            // Each member gets card number C0 to C3 so its stored row can be found again below.
            add("Member " + i, "C" + i, daysAgo(days[i]));
        }
        List<Object> types = new ArrayList<>();
        for (int i = 0; i < days.length; i++) {
            types.add(Store.find("members", "IDCardNo", "C" + i).get("AgeType"));
        }
        assertEquals(List.of("Infant", "Children", "Children", "Adult"), types);
    }

    @Test
    public void anEditOfAChildChangesTheMember() {
        signIn(USER, "");
        Map<String, Object> member = member(1, "Hamad", "A1111111");
        String birth = String.format("%tF", daysAgo(9 * 365));
        member.put("BirthDate", birth);
        // Seeds a nine-year-old member already typed as Children, whose radio button the editor
        // must restore.
        member.put("AgeType", "Children");
        openList(1);

        // A move ending in cancel is not a tap, so the edit area must start nothing.
        touch(row(0).findViewById(R.id.relative_edit), MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL);
        assertNull(nextStarted());
        tap(row(0).findViewById(R.id.relative_edit));
        NewUserDetailActivity editor = (NewUserDetailActivity) follow(list);
        // Follow took the one editor the tap started; nothing else may be queued.
        assertNull(nextStarted());
        assertEquals("Hamad", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        assertTrue(((RadioButton) editor.findViewById(R.id.radio_children)).isChecked());
        save(editor, "Hamad Al Said", null);
        assertEquals("Hamad Al Said", member.get("MemberName"));
        assertEquals(birth, member.get("BirthDate"));
        assertEquals("Children", member.get("AgeType"));
        assertEquals(String.valueOf(nationality().get("ID")), member.get("NationalityID"));
        // The edit keeps birth date and age type and changes the existing member rather than
        // adding a second one.
        assertEquals(1, Store.table("members").size());

        shadowOf(list).receiveResult(editor.getIntent(), 101, shadowOf(editor).getResultIntent());
        await(() -> rows.getChildCount() == 1 && text(row(0), R.id.pass_userName).equals("Hamad Al Said"));
    }

    @Test
    public void aReloadThatFailsLeavesNoRowOfTheOldList() {
        signIn(USER, "");
        member(1, "Hamad", "A1111111");
        openList(1);
        list.findViewById(R.id.addMember).performClick();
        Intent add = nextStarted();
        // Points the service address at port 1 on the local host before the result arrives, so the
        // reload the result triggers cannot fetch the members; the list must end up with no rows
        // rather than keep Hamad's.
        System.setProperty("nfc.server", "http://127.0.0.1:1");
        shadowOf(list).receiveResult(add, 101, new Intent().putExtra("addEditMember", "addEditMember"));
        await(() -> rows.getChildCount() == 0);
    }

    @Test
    public void theOlderEditorSavesABirthYearOfLongAgoWithARepeatedIdTypeListed() {
        signIn(USER, "");
        Map<String, Object> member = member(1, "Hamad", "A1111111");
        member.put("BirthDate", "1940-03-10");
        Store.table("idcardtypes").add(Map.of("IDCardType", idType()));
        UserDetailActivity editor = olderEditor();
        Spinner idTypes = (Spinner) editor.findViewById(R.id.spinner_id_type);
        await(() -> idTypes.getAdapter() != null);
        // The repeated idType() row is listed once, so the count is one below the table size.
        assertEquals(Store.table("idcardtypes").size() - 1, idTypes.getCount());
        shadowOf(editor).clickMenuItem(R.id.action_save);
        await(editor::isFinishing);
        assertEquals("1940-03-10", member.get("BirthDate"));
        // A 1940 birth gives the Adult type, and the year is kept rather than rebuilt from its
        // two-digit display.
        assertEquals("Adult", member.get("AgeType"));
    }

    @Test
    public void theOlderEditorOpensOnNoBirthDateAndNoIdTypesAndAsksForTheDate() {
        signIn(USER, "");
        member(1, "Hamad", "A1111111").remove("BirthDate");
        Store.table("idcardtypes").clear();
        UserDetailActivity editor = olderEditor();
        Spinner nationalities = (Spinner) editor.findViewById(R.id.spinner_nationality);
        // With the id types cleared that spinner stays empty, so the wait uses the nationality
        // spinner to know the form has loaded.
        await(() -> nationalities.getAdapter() != null);
        assertEquals("", text(editor, R.id.dob));
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Without a birth date the save does not go through and the editor stays open.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void aDeletionRemovesTheMemberAfterTheConfirmation() {
        signIn(USER, "");
        member(1, "Hamad", "A1111111");
        openList(1);

        // The delete area asks first; the negative button leaves the members table untouched.
        tap(row(0).findViewById(R.id.relative_delete));
        AlertDialog confirm = latestAlert();
        assertEquals(list.getString(R.string.delete_message_des),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        click(confirm, NEGATIVE);
        assertEquals(1, Store.table("members").size());

        tap(row(0).findViewById(R.id.relative_delete));
        click(latestAlert(), POSITIVE);
        // Only the positive button deletes, after which the list reloads to no items and the store
        // is empty.
        await(() -> rows.getAdapter().getItemCount() == 0);
        assertTrue(Store.table("members").isEmpty());
    }

    @Test
    public void onlyAMemberOnNoBookingCanBeDeleted() {
        signIn(USER, "");
        member(1, "Hamad", "A1111111");
        // Nasser also appears with the same ID card number among this booking's passengers, which
        // makes him booked.
        Map<String, Object> booked = member(2, "Nasser", "A2222222");
        Map<String, Object> passenger = new LinkedHashMap<>();
        passenger.put("Name", "Nasser");
        passenger.put("IDCardNo", "A2222222");
        Map<String, Object> booking = new LinkedHashMap<>();
        booking.put("BookingNo", "B1");
        booking.put("UserName", USER);
        booking.put("Passengers", Collections.singletonList(passenger));
        Store.table("bookings").add(booking);
        openList(2);

        assertEquals(View.VISIBLE, row(0).findViewById(R.id.relative_delete).getVisibility());
        // Hamad's row keeps the delete area and the booked Nasser's has it hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.relative_delete).getVisibility());
        Map<String, String> delete = Collections.singletonMap("MemberCode", "M2");
        // The service refuses a direct call with M2, the code the test takes as the booked
        // member's: Status 0 comes back and the row stays in the store.
        assertEquals(0, ((Map<?, ?>) MemberApi.DeleteMember(delete)).get("Status"));
        assertTrue(Store.table("members").contains(booked));
    }
}
