/*
 * Runs the booking search end to end under Robolectric. MainActivity's form is filled in, city
 * pickers started from it are answered through pick(), and the search button's intent is used to
 * build SearchFerriesActivity. Its trip lists are then tapped to reach PassengerListActivity.
 * Robolectric only records started activities and does not run them, so each hop takes the
 * recorded intent and builds the next activity from it by hand. The form under test lives in the
 * main field set by open(), which view(), spinner() and text() read. row(), tap(), selected() and
 * next() are static so that SearchRulesTest can reuse them.
 */
package com.velnotro.nfc.search;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.activity.PassengerListActivity;
import com.velnotro.nfc.activity.SearchFerriesActivity;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.wunderlist.slidinglayer.SlidingLayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import service.Store;

import static host.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The booking form, the city pickers and the trip lists, driven as a signed-in user would. */
public class SearchFlowTest extends ServiceTest {

    /**
     * The MainActivity built by the latest open(); every view lookup goes through it.
     */
    private MainActivity main;

    /** MainActivity on the tab given, once its dropdowns have loaded. */
    private void open(int tab) {
        // setup() takes the activity through create, start and resume, so the form is laid out.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 0 is the one shown after launch, so only the other tabs need selecting.
        if (tab != 0) {
            ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(tab);
        }
        // Both spinners fill from service data after launch, so a test that touched the form
        // earlier could find them empty.
        await(() -> spinner(R.id.spinner_class).getSelectedItem() != null && spinner(R.id.spinner_price_type).getSelectedItem() != null);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    private Spinner spinner(int id) {
        return (Spinner) view(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the form field given and picks the city named in the picker it opens. */
    private Activity choose(int field, String city) {
        view(field).performClick();
        return pick(main, city);
    }

    /** Picks the city in the picker that the activity started, and hands the result back. */
    static Activity pick(Activity from, String city) {
        // The picker was started for a result; its recorded intent names the picker class and
        // carries its input extras.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The same launch is also taken off the plain started-activity queue, so that search()
        // later reads the search launch rather than this one.
        shadowOf(from).getNextStartedActivity();
        // Builds whichever picker class the intent names, so this one helper serves the from, to
        // and bus city pickers.
        Activity picker = Robolectric.buildActivity(activity(started.intent), started.intent).setup().get();
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.linear_choose_city);
        tap(list, row(list, R.id.city, city));
        // Hands the picker's result code and intent to the caller's onActivityResult, as happens
        // when a real picker finishes.
        shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity(Intent intent) {
        try {
            // A class name that cannot be loaded fails the test with an assertion error instead of
            // a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The list's row whose view of the id given shows the text. */
    static View row(RecyclerView list, int id, String text) {
        // Rows bind after layout, so the scan first waits for at least one row.
        await(() -> list.getChildCount() > 0);
        // Only rows currently attached as children are searched, not every adapter item. The first
        // row whose text matches exactly is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(id)).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A finger's tap on the row. */
    static void tap(RecyclerView list, View row) {
        // Finds the row's centre in the list's own coordinates, since getLeft and getTop are
        // relative to the parent. A row at top 100 with height 120 gives y 160.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same point, 50 ms apart, go through the list's
        // dispatchTouchEvent, so touch-based item handlers see them as a finger's tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Whether the trip row shows as selected. */
    static boolean selected(View row) {
        // Any background colour other than white counts as selected; a background that is not a
        // ColorDrawable makes the cast fail.
        return ((ColorDrawable) row.findViewById(R.id.relative_click).getBackground()).getColor() != Color.WHITE;
    }

    /** The next weekday given after today, as the date picker writes it. */
    static String next(DayOfWeek day) {
        // TemporalAdjusters.next moves strictly forward, so on a Monday next(MONDAY) is seven days
        // later and never today.
        return shown(LocalDate.now().with(TemporalAdjusters.next(day)));
    }

    /** Searches with the form as it is and opens the trip lists. */
    private SearchFerriesActivity search() {
        // The started intent carries the form's values as extras, and the trip activity is built
        // from it directly.
        view(R.id.search_ferries_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SearchFerriesActivity.class, intent).setup().get();
    }

    @Test
    public void oneWayFerrySearchReachesThePassengersWithTheTripsFares() {
        signIn("ali@example.com", "");
        open(0);

        choose(R.id.from_city, "Muscat");
        assertEquals("Muscat", text(R.id.from_city));
        // No tap on the to field comes before this: the test expects choosing the from city to
        // start the to-city picker by itself.
        pick(main, "Khasab");
        assertEquals("Khasab", text(R.id.to_city));
        ((EditText) view(R.id.departure_date)).setText(next(DayOfWeek.MONDAY));
        SearchFerriesActivity trips = search();

        RecyclerView list = (RecyclerView) trips.findViewById(R.id.recyclerView_by_arrival);
        // One trip matches this route and day.
        await(() -> list.getChildCount() == 1);
        assertEquals("8:00 AM - 1:00 PM", ((TextView) list.getChildAt(0).findViewById(R.id.ship_start_end_time)).getText().toString());
        // On a one-way search, a tap on the trip row goes straight on to the passenger list.
        tap(list, list.getChildAt(0));
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(trips).getNextStartedActivity()) != null);
        assertEquals(PassengerListActivity.class.getName(), next[0].getComponent().getClassName());
        // The expected extras, in order, are the adult fare, child fare, trip code, seats, trip
        // type and the two city ids.
        assertEquals("12.000|6.000|101|120|Oneway|1|2", next[0].getStringExtra("shipAdultsPrice") + "|" + next[0].getStringExtra("shipChildrenPrice")
                + "|" + next[0].getStringExtra("shipTripCodeManual") + "|" + next[0].getStringExtra("ship_seats")
                + "|" + next[0].getStringExtra("chooseRadioPTrip") + "|" + next[0].getStringExtra("fromCity_id") + "|" + next[0].getStringExtra("toCity_id"));
    }

    @Test
    public void theDatesComeFromTheCalendarAndTheReturnDateOnlyOnARoundTrip() {
        signIn("ali@example.com", "");
        open(0);
        // The return-date block stays hidden until the round-trip option is picked.
        assertEquals(View.GONE, view(R.id.return_date_title).getVisibility());
        view(R.id.radioP_round_trip).performClick();
        assertEquals(View.VISIBLE, view(R.id.return_date_title).getVisibility());

        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        view(R.id.departure_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The minimum date must be no earlier than one minute ago, so past days cannot be picked.
        assertTrue(picker.getDatePicker().getMinDate() > System.currentTimeMillis() - 60000);
        // getMonthValue counts from 1 but the picker's month counts from 0, hence the minus one.
        picker.updateDate(monday.getYear(), monday.getMonthValue() - 1, monday.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        await(() -> text(R.id.departure_date).equals(shown(monday)));
        view(R.id.return_date).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The return picker may not go before the chosen departure day. Its minimum is the start
        // of that day in the device's zone, in epoch milliseconds.
        assertEquals(monday.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), picker.getDatePicker().getMinDate());
    }

    @Test
    public void theTravellersPanelSumsUpTheTravellers() {
        signIn("ali@example.com", "");
        open(0);
        SlidingLayer panel = (SlidingLayer) view(R.id.mSlidingLayer);
        assertEquals(View.GONE, panel.getVisibility());
        view(R.id.travellers).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Sets only the infant count; Done must refuse this selection, show the error and keep the
        // panel open.
        view(R.id.infants_2).performClick();
        view(R.id.text_done).performClick();
        assertEquals(View.VISIBLE, view(R.id.text_error).getVisibility());
        assertTrue(panel.isOpened());

        // With two adults and one child added, the summary uses the singular for one child and
        // adds the class. Done also hides the panel.
        view(R.id.adults_2).performClick();
        view(R.id.children_1).performClick();
        view(R.id.class_business).performClick();
        view(R.id.text_done).performClick();
        assertEquals("2 Adults, 1 Child, 2 Infants | Business Class", text(R.id.travellers));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void returnSearchListsBothLegsAndCarriesBothToThePassengers() {
        signIn("ali@example.com", "");
        open(0);
        choose(R.id.from_city, "Muscat");
        pick(main, "Khasab");
        view(R.id.radioP_round_trip).performClick();
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        ((EditText) view(R.id.departure_date)).setText(shown(monday));
        ((EditText) view(R.id.return_date)).setText(shown(monday.plusDays(1)));
        SearchFerriesActivity trips = search();

        RecyclerView out = (RecyclerView) trips.findViewById(R.id.recyclerView_by_arrival);
        RecyclerView back = (RecyclerView) trips.findViewById(R.id.recyclerView_by_destination);
        // A round trip fills two lists, one per leg, and here each holds one trip.
        await(() -> out.getChildCount() == 1 && back.getChildCount() == 1);
        // The return list's header names the route in reverse.
        assertEquals("Khasab - Muscat", ((TextView) trips.findViewById(R.id.txt_destination)).getText().toString());
        // On a return search, rows are selected by clicking the row's inner view rather than by a
        // tap, and a click only marks the row. Next then carries both legs.
        out.getChildAt(0).findViewById(R.id.relative_click).performClick();
        back.getChildAt(0).findViewById(R.id.relative_click).performClick();
        await(() -> selected(out.getChildAt(0)) && selected(back.getChildAt(0)));
        trips.findViewById(R.id.btn_next).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(trips).getNextStartedActivity()) != null);
        // Extras without a suffix belong to the outbound leg (trip 101 at 12.000), and those
        // ending in 1 to the return leg (trip 103 at 11.000).
        assertEquals("Return|101|12.000|103|11.000", next[0].getStringExtra("chooseRadioPTrip") + "|" + next[0].getStringExtra("shipTripCodeManual")
                + "|" + next[0].getStringExtra("shipAdultsPrice") + "|" + next[0].getStringExtra("shipTripCodeManual1")
                + "|" + next[0].getStringExtra("shipAdultsPrice1"));
    }

    @Test
    public void aTripDepartingWithinTheHourIsRefusedWithTheServicesMessage() {
        signIn("ali@example.com", "");
        open(0);
        choose(R.id.from_city, "Shannah");
        pick(main, "Masirah");
        // this route has the tourist class only
        assertEquals("Tourist Class", spinner(R.id.spinner_class).getSelectedItem());
        assertEquals(false, spinner(R.id.spinner_class).isEnabled());
        // The next whole hour is at most an hour away; for example, 14:37 gives 15:00. Near
        // midnight it falls on the next day, which toLocalDate below follows.
        LocalDateTime departure = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS).plusHours(1);
        ((EditText) view(R.id.departure_date)).setText(shown(departure.toLocalDate()));
        SearchFerriesActivity trips = search();

        RecyclerView list = (RecyclerView) trips.findViewById(R.id.recyclerView_by_arrival);
        // Locale.ROOT keeps the hour in ASCII digits, matching the listed time, for example
        // 15:00:00.
        String time = String.format(Locale.ROOT, "%02d:00:00", departure.getHour());
        tap(list, row(list, R.id.ship_time, time));
        // The refusal arrives as a toast after the service answers, so the test waits for one.
        await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Booking for the trip at " + time + " closed one hour before its departure", ShadowToast.getTextOfLatestToast());
        // No passenger screen is started for a closed trip.
        assertNull(shadowOf(trips).getNextStartedActivity());
    }

    @Test
    public void aSearchWithoutFromCityIsStoppedOnTheForm() {
        signIn("ali@example.com", "");
        open(0);
        ((EditText) view(R.id.departure_date)).setText(next(DayOfWeek.MONDAY));
        view(R.id.search_ferries_button).performClick();
        // The missing from city is marked on its field, and the search never launches.
        assertNotNull(((EditText) view(R.id.from_city)).getError());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void busTabSearchesWithTheBusCitiesAtThePriceTypesFare() {
        signIn("ali@example.com", "");
        open(1);
        // This tab fills the from and to city fields as well as its own bus city fields. The
        // extras checked below carry the city ids and the bus city names.
        choose(R.id.from_city, "Muscat");
        pick(main, "Sur");
        choose(R.id.from_city_bus, "Muscat");
        assertEquals("Muscat", text(R.id.from_city_bus));
        pick(main, "Nizwa");
        assertEquals("Nizwa", text(R.id.to_city_bus));
        ((EditText) view(R.id.departure_date)).setText(next(DayOfWeek.MONDAY));
        SearchFerriesActivity trips = search();

        Intent intent = trips.getIntent();
        // The expected extras are the from and to city ids, the two bus city names and price type
        // 8.
        assertEquals("1|5|Muscat|Nizwa|8", intent.getStringExtra("fromCity_id") + "|" + intent.getStringExtra("toCity_id") + "|"
                + intent.getStringExtra("fromCityBus") + "|" + intent.getStringExtra("toCityBus") + "|" + intent.getStringExtra("priceType"));
        RecyclerView list = (RecyclerView) trips.findViewById(R.id.recyclerView_by_arrival);
        // Trip 301 is found by its code rather than by its position in the list.
        View general = row(list, R.id.ship_trip_code_manual, "301");
        assertEquals("7:00 AM - 11:00 AM", ((TextView) general.findViewById(R.id.ship_start_end_time)).getText().toString());
        assertEquals("5.000", ((TextView) general.findViewById(R.id.ship_adult_price)).getText().toString());

        // the same trip at the student's share of the fare
        select(spinner(R.id.spinner_price_type), "Student");
        // search() launches again from the same form, now with the student price type.
        RecyclerView students = (RecyclerView) search().findViewById(R.id.recyclerView_by_arrival);
        View student = row(students, R.id.ship_trip_code_manual, "301");
        // The student fare is half the general one: 5.000 becomes 2.500.
        assertEquals("2.500", ((TextView) student.findViewById(R.id.ship_adult_price)).getText().toString());
    }

    @Test
    public void aVehicleSearchSendsTheChosenTypeAndCitizenAndGetsTheirCharges() {
        signIn("ali@example.com", "");
        open(0);
        choose(R.id.from_city, "Muscat");
        pick(main, "Khasab");
        ((EditText) view(R.id.departure_date)).setText(next(DayOfWeek.MONDAY));
        // Switches the form to a one-way vehicle booking, so the vehicle type and citizen spinners
        // apply.
        view(R.id.vehicle_segment).performClick();
        view(R.id.radioV_one_way).performClick();
        select(spinner(R.id.spinner_vehicle_type), "Saloon car");
        select(spinner(R.id.spinner_citizen_type), "Expatriate");
        SearchFerriesActivity trips = search();

        // The expected extras are the vehicle trip type Oneway, vehicle type 1 for the saloon car,
        // and the Origin vehicle trip.
        assertEquals("Oneway|1|Origin", trips.getIntent().getStringExtra("chooseRadioVVehicle") + "|"
                + trips.getIntent().getStringExtra("vehicleType") + "|" + trips.getIntent().getStringExtra("vehicleTrip"));
        RecyclerView list = (RecyclerView) trips.findViewById(R.id.recyclerView_by_arrival);
        tap(list, row(list, R.id.ship_trip_code_manual, "101"));
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(trips).getNextStartedActivity()) != null);
        // The passenger screen gets the vehicle charge and the adult fare for this vehicle and
        // citizen type.
        assertEquals("10.000|14.400", next[0].getStringExtra("shipVehicleCharge") + "|" + next[0].getStringExtra("shipAdultsPrice"));
    }

    @Test
    public void aCardHolderBooksAtTheCardsPriceType() {
        signIn("salim@example.com", "1000000007");
        // Makes the signed-in user the holder of this card in the cards table.
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("CardNumber", "1000000007");
        card.put("UserName", "salim@example.com");
        Store.table("cards").add(card);
        open(0);
        // Before the card box is ticked, the form books at the General price type.
        assertEquals("General", spinner(R.id.spinner_price_type).getSelectedItem());

        view(R.id.checkbox_ibhar).performClick();
        // Ticking the box changes the price type only after a service answer, hence the wait.
        await(() -> "Ibhar".equals(spinner(R.id.spinner_price_type).getSelectedItem()));
        choose(R.id.from_city, "Muscat");
        pick(main, "Khasab");
        ((EditText) view(R.id.departure_date)).setText(next(DayOfWeek.MONDAY));
        Intent intent = search().getIntent();
        // The card's price type is sent as 5, with a flag naming the card.
        assertEquals("5|Ibhar", intent.getStringExtra("priceType") + "|" + intent.getStringExtra("checkIbhar"));
    }

    @Test
    public void homeRefreshesTheStoredCardNumber() {
        // Gives the row returned by signIn a card number; opening the home tab must copy it into
        // the local SQLite user details.
        signIn("ali@example.com", "").put("CardNumber", "1000000002");
        open(0);
        SQLiteDatabaseHandler db = new SQLiteDatabaseHandler(RuntimeEnvironment.getApplication());
        await(() -> "1000000002".equals(db.getUserDetails().get("cardNumber")));
    }
}
