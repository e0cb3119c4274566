/*
 * Robolectric tests for the booking history screen and the service call behind it. Bookings are
 * written straight into the service's bookings table by booking(), and open() hosts
 * HistoryFragment in a bare AppCompatActivity. Its RecyclerView is then read through list(),
 * shown() and assertRows(), which waits until the rows match. The UI tests cover the upcoming and
 * past segments, search by booking number or GSM, and opening a row's ticket. The last test calls
 * HistoryApi.BookingHistory directly with each filter field.
 */
package com.velnotro.nfc.history;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnotro.nfc.R;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.activity.WebViewTicket;
import com.velnotro.nfc.fragment.HistoryFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import service.HistoryApi;
import service.Store;

import static host.AppHost.await;
import static host.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HistoryFragmentTest extends ServiceTest {

    /**
     * Dates are relative to today, so one booking is always upcoming and the other past, whatever
     * day the tests run.
     */
    private static final String UPCOMING = LocalDate.now().plusDays(10).toString();
    private static final String PAST = LocalDate.now().minusDays(10).toString();

    /**
     * Set by open(); list(), shown() and search() read the fragment's view, so open() must come
     * first.
     */
    private Activity host;
    private Fragment fragment;

    /** A booking of the user as the booking helper records it. */
    private static Map<String, Object> booking(String no, String userName, String tripDate, String gsm, String... names) {
        // Each booking is Paid, on trip 1, one-way, Tourist Class, for 12.500, with one adult per
        // name. Every passenger gets an ID number of ID- plus the name, such as ID-Salim, which
        // the IDCard filter searches.
        Map<String, Object> booking = new LinkedHashMap<>();
        booking.put("BookingNo", no);
        booking.put("ReceiptNo", "R" + no);
        booking.put("UserName", userName);
        booking.put("Status", "Paid");
        booking.put("TripID", "1");
        booking.put("ReturnTripID", "");
        booking.put("TripDate", tripDate);
        booking.put("TripType", "Oneway");
        booking.put("ServiceClassName", "Tourist Class");
        booking.put("Adults", String.valueOf(names.length));
        booking.put("Children", "0");
        booking.put("Infants", "0");
        booking.put("Amount", "12.500");
        booking.put("GSM", gsm);
        booking.put("Email", userName);
        List<Map<String, Object>> passengers = new ArrayList<>();
        for (String name : names) {
            Map<String, Object> passenger = new LinkedHashMap<>();
            passenger.put("Name", name);
            passenger.put("IDCardType", "Passport");
            passenger.put("IDCardNo", "ID-" + name);
            passengers.add(passenger);
        }
        booking.put("Passengers", passengers);
        Store.table("bookings").add(booking);
        return booking;
    }

    private void open() {
        // The fragment is committed with commitNow, so its view exists as soon as open() returns.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = HistoryFragment.newInstance();
        ((AppCompatActivity) host).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
    }

    private RecyclerView list() {
        return (RecyclerView) fragment.getView().findViewById(R.id.recyclerView_by_book_history);
    }

    /** The booking numbers the list shows. */
    private List<String> shown() {
        List<String> numbers = new ArrayList<>();
        // Only the rows laid out as children of the list are read, not every item in the adapter.
        for (int i = 0; i < list().getChildCount(); i++) {
            numbers.add(((TextView) list().getChildAt(i).findViewById(R.id.book_number)).getText().toString());
        }
        return numbers;
    }

    /**
     * Waits for the list to show just these bookings. A new answer can hold as many rows as the
     * old one, so the numbers are waited for, not the count.
     */
    private void assertRows(String... numbers) {
        List<String> expected = Arrays.asList(numbers);
        // If the await gives up, the assertion in finally still runs, and its failure, showing
        // both lists, replaces the timeout.
        try {
            await(() -> list().getAdapter().getItemCount() == numbers.length && expected.equals(shown()));
        } finally {
            assertEquals(expected, shown());
        }
    }

    /** Touch events at the middle of the view, given to the list as a finger gives them. */
    private void touch(View view, int... actions) {
        // The view's centre is turned into the list's coordinates. For example, with the view at
        // (40, 300) and the list at (0, 100) in the window, and a view 80 by 60, the event lands
        // at (80, 230).
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        list().getLocationInWindow(origin);
        for (int action : actions) {
            list().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] - origin[0] + view.getWidth() / 2f,
                    at[1] - origin[1] + view.getHeight() / 2f, 0));
        }
    }

    private void search(String value) {
        ((EditText) fragment.getView().findViewById(R.id.enter_value)).setText(value);
        // The search runs only on the click of the search icon, using the field type chosen in
        // spinner_option.
        fragment.getView().findViewById(R.id.search_image).performClick();
    }

    @Test
    public void segmentsListTheBookingsTheirTripDatesBelongTo() {
        signIn("salim@example.com", "");
        // BK3 belongs to another user and BK2 is in the past, so only BK1 shows at first.
        booking("BK1", "salim@example.com", UPCOMING, "91234567", "Salim");
        booking("BK2", "salim@example.com", PAST, "91234567", "Salim");
        booking("BK3", "other@example.com", UPCOMING, "97654321", "Omar");
        open();

        assertRows("BK1");
        TextView amount = (TextView) list().getChildAt(0).findViewById(R.id.book_net_amount);
        // The amount is shown with the OMR prefix.
        assertEquals("OMR 12.500", amount.getText().toString());

        // The history segment switches the list to the past booking.
        fragment.getView().findViewById(R.id.history_segment).performClick();
        assertRows("BK2");
    }

    @Test
    public void searchListsTheBookingsWithTheValueInTheChosenField() {
        signIn("salim@example.com", "");
        booking("BK1", "salim@example.com", UPCOMING, "91234567", "Salim");
        booking("BK2", "salim@example.com", UPCOMING, "99887766", "Aisha");
        open();
        assertRows("BK1", "BK2");

        // The booking number matches regardless of case, and a number with no booking empties the
        // list.
        search("bk2");
        assertRows("BK2");
        search("BK9");
        assertRows();

        ((Spinner) fragment.getView().findViewById(R.id.spinner_option)).setSelection(1);
        search("91234567");
        assertRows("BK1");
    }

    @Test
    public void printAreaOpensTheTicketOfItsRow() {
        signIn("salim@example.com", "");
        booking("BK1", "salim@example.com", UPCOMING, "91234567", "Salim");
        booking("BK2", "salim@example.com", UPCOMING, "99887766", "Aisha");
        open();
        assertRows("BK1", "BK2");

        // a scroll that starts on the first print area cancels its touch; the second one is tapped
        touch(list().getChildAt(0).findViewById(R.id.relative_print), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL);
        touch(list().getChildAt(1).findViewById(R.id.relative_print), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);

        // Tapping the second print area opens the ticket for BK2, with the BookPrint marker and a
        // ticket link at the nfc.server address.
        Activity ticket = follow(host);
        assertTrue(ticket instanceof WebViewTicket);
        assertEquals("BookPrint", ticket.getIntent().getStringExtra("BookPrint"));
        String link = ticket.getIntent().getStringExtra("BookingTicket");
        assertTrue(link, link.startsWith(System.getProperty("nfc.server") + "/") && link.contains("BK2"));
    }

    @Test
    public void filtersFindBookingsByEachFieldAndKeepTheirSegment() {
        // No sign-in or screen is needed here, because the filters go straight to
        // HistoryApi.BookingHistory; BK3 is dated today.
        booking("BK1", "salim@example.com", UPCOMING, "91234567", "Salim Harthy", "Aisha");
        booking("BK2", "salim@example.com", PAST, "91234567", "Omar");
        booking("BK3", "salim@example.com", LocalDate.now().toString(), "99887766", "Aisha Salim");

        // The Type/Value pair answers in BookingHistory only BK1 and BK3, dated today or later,
        // and not the past BK2 even for its GSM. The Type2/Value2 pair answers in UpcomingBooking
        // the past BK2 only.
        assertEquals(Arrays.asList("BK1"), numbers("Type", "BookingCode", "BK1", "BookingHistory"));
        assertEquals(Arrays.asList("BK1"), numbers("Type", "GSM", "91234567", "BookingHistory"));
        // Passenger names match regardless of case, so aisha finds both Aisha and Aisha Salim,
        // while the IDCard value id-aisha salim finds BK3 only.
        assertEquals(Arrays.asList("BK1", "BK3"), numbers("Type", "PassengerName", "aisha", "BookingHistory"));
        assertEquals(Arrays.asList("BK3"), numbers("Type", "IDCard", "id-aisha salim", "BookingHistory"));
        assertEquals(Arrays.asList("BK2"), numbers("Type2", "GSM", "91234567", "UpcomingBooking"));
        assertEquals(Arrays.asList(), numbers("Type2", "BookingCode", "BK1", "UpcomingBooking"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> numbers(String typeField, String type, String value, String array) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("UserName", "salim@example.com");
        fields.put(typeField, type);
        fields.put(typeField.replace("Type", "Value"), value);
        List<String> numbers = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) ((Map<String, Object>) HistoryApi.BookingHistory(fields)).get(array)) {
            numbers.add(String.valueOf(row.get("BookingCode")));
        }
        return numbers;
    }
}
