/*
 * Tests the trip rules apart from the form. trips() builds the intent the booking form would send
 * and launches SearchFerriesActivity on it directly. book() taps trip 101 and waits for the
 * service's verdict, which is then read off toasts and started intents. The hour-before-departure
 * rule is also checked by calling TripApi directly with maps from close(). The city picker's
 * filter is driven through its toolbar search view. The seat test edits the trips table in place
 * between launches.
 */
package com.velnotro.nfc.search;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velnotro.nfc.R;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.activity.ChooseCityA;
import com.velnotro.nfc.activity.ChooseCityB;
import com.velnotro.nfc.activity.SearchFerriesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.LinkedHashMap;
import java.util.Map;

import service.Json;
import service.Store;
import service.TripApi;

import static com.velnotro.nfc.search.SearchFlowTest.row;
import static com.velnotro.nfc.search.SearchFlowTest.selected;
import static com.velnotro.nfc.search.SearchFlowTest.tap;
import static host.AppHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the trip search rests on: trip closing, seat and vehicle checks, the city filter. */
public class SearchRulesTest extends ServiceTest {

    /** The trip lists for Muscat to Khasab next Monday (and back on Tuesday), as the form sends them. */
    private static SearchFerriesActivity trips(String tripType, String vehicle, String vehicleType) {
        // TemporalAdjusters.next gives a Monday strictly after today.
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        // Only a Return trip fills the return date extras; otherwise they are sent empty.
        boolean back = tripType.equals("Return");
        // Each date is sent twice: in display form for the screen and as ISO yyyy-MM-dd for the
        // service. vehicleTrip is Origin only when a vehicle type is given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchFerriesActivity.class)
                .putExtra("chooseRadioPTrip", tripType).putExtra("fromCity", "Muscat").putExtra("toCity", "Khasab")
                .putExtra("sendDepartureDate", shown(monday)).putExtra("sendReturnDate", back ? shown(monday.plusDays(1)) : "")
                .putExtra("fromCity_id", "1").putExtra("toCity_id", "2").putExtra("departureDate", monday.toString())
                .putExtra("returnDate", back ? monday.plusDays(1).toString() : "").putExtra("classNameType", "Tourist Class")
                .putExtra("classType", "1").putExtra("priceType", "8").putExtra("chooseRadioVVehicle", vehicle)
                .putExtra("vehicleType", vehicleType).putExtra("citizenType", "").putExtra("vehicleTrip", vehicleType.isEmpty() ? "" : "Origin")
                .putExtra("checkIbhar", "None").putExtra("fromCityBus", "").putExtra("toCityBus", "");
        return Robolectric.buildActivity(SearchFerriesActivity.class, intent).setup().get();
    }

    private static RecyclerView list(SearchFerriesActivity trips, int id) {
        RecyclerView list = (RecyclerView) trips.findViewById(id);
        // Waits until the list has laid out a row, so callers can read its children at once.
        await(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps the trip and waits for the service's answer on whether it is open. */
    private static void book(SearchFerriesActivity trips) {
        // Counting from the toasts already shown lets a later book() in the same test wait for its
        // own two toasts.
        int toasts = ShadowToast.shownToastCount();
        RecyclerView list = list(trips, R.id.recyclerView_by_arrival);
        tap(list, row(list, R.id.ship_trip_code_manual, "101"));
        // the row's own selection check answers at once, the open trip's check after the service
        await(() -> ShadowToast.shownToastCount() == toasts + 2);
    }

    @Test
    public void aTripWithNoSeatsOrNoVehiclePlacesLeftIsRefused() {
        // Trip 101 is edited in the store before each launch, so the screen built next reads the
        // changed seat and vehicle counts.
        Store.find("trips", "TripID", "101").put("Seats", "0");
        SearchFerriesActivity trips = trips("Oneway", "NoVehicle", "");
        book(trips);
        assertEquals("No seats available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(trips).getNextStartedActivity());

        Store.find("trips", "TripID", "101").put("Seats", "5");
        Store.find("trips", "TripID", "101").put("Vehicles", "0");
        // Seats go back to 5, so only the vehicle check can fail now.
        trips = trips("Oneway", "Oneway", "1");
        book(trips);
        assertEquals("No vehicle places available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(trips).getNextStartedActivity());

        // a full trip cannot be selected for a return booking either
        trips = trips("Return", "Oneway", "1");
        RecyclerView out = list(trips, R.id.recyclerView_by_arrival);
        RecyclerView back = list(trips, R.id.recyclerView_by_destination);
        // The outbound trip has no vehicle places left, so its click leaves it unselected while
        // the return row becomes selected.
        out.getChildAt(0).findViewById(R.id.relative_click).performClick();
        back.getChildAt(0).findViewById(R.id.relative_click).performClick();
        // Waiting for the return row shows that both clicks were handled before the outbound row
        // is checked.
        await(() -> selected(back.getChildAt(0)));
        assertFalse(selected(out.getChildAt(0)));
        trips.findViewById(R.id.btn_next).performClick();
        // Next is refused while one list has no selected trip.
        assertEquals("Please select a trip on each list", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the close-check request. For a one-way trip the return date repeats the departure
     * date and the return time is empty; for example, a departure tomorrow at 09:00 gives
     * ReturnDate tomorrow and an empty ReturnTime.
     */
    private static Map<String, String> close(LocalDateTime departure, LocalDateTime comeBack) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("TripType", comeBack == null ? "Oneway" : "Return");
        fields.put("DepartureDate", departure.toLocalDate().toString());
        fields.put("DepartureTime", departure.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        LocalDateTime back = comeBack == null ? departure : comeBack;
        fields.put("ReturnDate", back.toLocalDate().toString());
        fields.put("ReturnTime", comeBack == null ? "" : back.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        return fields;
    }

    @Test
    public void aTripClosesFromOneHourBeforeItsDeparture() {
        LocalDateTime now = LocalDateTime.now();
        // 62 and 58 minutes sit two minutes either side of the hour, leaving room for the time the
        // test itself takes to run.
        assertEquals(1, ((Map<?, ?>) TripApi.CheckTripClose_Before_Hour(close(now.plusMinutes(62), null))).get("Status"));
        assertEquals(0, ((Map<?, ?>) TripApi.CheckTripClose_Before_Hour(close(now.plusMinutes(58), null))).get("Status"));
        // A departure already in the past is closed too.
        assertEquals(0, ((Map<?, ?>) TripApi.CheckTripClose_Before_Hour(close(now.minusHours(3), null))).get("Status"));
        // An outbound leg tomorrow is open, but a return leg 30 minutes away closes the booking,
        // and the message names the return time.
        Map<?, ?> answer = (Map<?, ?>) TripApi.CheckTripClose_Before_Hour(close(now.plusDays(1), now.plusMinutes(30)));
        assertEquals(0, answer.get("Status"));
        assertEquals("Booking for the return trip at " + now.plusMinutes(30).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                + " closed one hour before its departure", answer.get("Message"));
    }

    @Test
    public void theCityListFiltersByNameAndListsNothingWithoutAnEntry() {
        // The picker gets its cities as JSON, written from the dropdown call made here with an
        // empty request.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseCityA.class)
                .putExtra("cityJsonPass", Json.write(TripApi.GetDropdowns(new LinkedHashMap<>()))).putExtra("checkBooking", "ferries");
        ChooseCityA picker = Robolectric.buildActivity(ChooseCityA.class, intent).setup().get();
        RecyclerView cities = (RecyclerView) picker.findViewById(R.id.linear_choose_city);
        // All four cities are listed before any search.
        await(() -> cities.getChildCount() == 4);
        MenuItem search = ((Toolbar) picker.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("AS", false);
        // The query AS keeps two rows, Khasab and Masirah, so matching ignores case and may fall
        // anywhere in the name. row() fails the test if either one is missing.
        await(() -> cities.getChildCount() == 2);
        row(cities, R.id.city, "Khasab");
        row(cities, R.id.city, "Masirah");
        search.collapseActionView();
        // Collapsing the search view clears the filter and brings back the full list.
        await(() -> cities.getChildCount() == 4);

        // an entry without a name is listed, and a search passes it by
        intent.putExtra("cityJsonPass", "{\"City\":[{\"id\":\"1\",\"name\":\"Muscat\"},{\"id\":\"9\"}]}");
        // The same intent now carries a hand-written list whose second city has no name.
        ChooseCityA unnamed = Robolectric.buildActivity(ChooseCityA.class, intent).setup().get();
        RecyclerView some = (RecyclerView) unnamed.findViewById(R.id.linear_choose_city);
        await(() -> some.getChildCount() == 2);
        ((SearchView) ((Toolbar) unnamed.findViewById(R.id.app_bar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("mus", false);
        // The filter passes over the nameless entry without failing, leaving only Muscat.
        await(() -> some.getChildCount() == 1);

        // Started with no extras, the arrival picker lists nothing.
        ChooseCityB arrival = Robolectric.buildActivity(ChooseCityB.class).setup().get();
        assertEquals(0, ((RecyclerView) arrival.findViewById(R.id.linear_choose_city)).getAdapter().getItemCount());
    }
}
