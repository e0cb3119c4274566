/*
 * Sets up a booking that starts from PassengerListActivity. userWithMembers signs in a user with
 * an adult, a child and an infant, whose ages are counted back from DEPARTURE. It also adds a
 * surcharge that covers the departure day alone and stores the dropdowns in DataStore, where the
 * passenger list reads its meals. passengerList builds the intent that the search screen would
 * send and asks TripApi.SearchFairies for the surcharge on that date. The other helpers find and
 * tick rows, step to contact details and payment, and stand in for a WebView: loading a page over
 * HTTP and calling onPageFinished.
 */
package com.velnotro.nfc.booking;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velnotro.nfc.R;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.activity.ContactDetails;
import com.velnotro.nfc.activity.PassengerListActivity;
import com.velnotro.nfc.activity.PaymentActivity;
import com.velnotro.nfc.database_handler.DataStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import service.Json;
import service.Store;
import service.TripApi;

import static host.AppHost.await;
import static host.AppHost.follow;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A signed-in user with three members (an adult, a child, an infant) and trip 101 of the schedule
 * (Tourist Class, 12.000 / 6.000 / 0.000 with 5 % VAT, a surcharge of 10 % on the departure day
 * alone), booked from the passenger list on.
 */
abstract class BookingTestBase extends ServiceTest {

    static final String USER = "sara@example.com";
    /**
     * Fixed once when the class loads, ten days ahead, so every date built from it lies in the
     * future.
     */
    static final LocalDate DEPARTURE = LocalDate.now().plusDays(10);

    /**
     * An empty cardNumber means a user without a card; signIn then stores "null" on the device.
     */
    void userWithMembers(String cardNumber) {
        signIn(USER, cardNumber);
        member("M1", "Omar Said", 30, "Adult", "P100");
        member("M2", "Lina Said", 6, "Children", "P200");
        member("M3", "Sami Said", 1, "Infant", "P300");
        // FirstDate and LastDate are both DEPARTURE, so only that day carries the 10 % surcharge;
        // the day after has none.
        Map<String, Object> surcharge = new LinkedHashMap<>();
        surcharge.put("ID", "1");
        surcharge.put("FirstDate", DEPARTURE.toString());
        surcharge.put("LastDate", DEPARTURE.toString());
        surcharge.put("Percent", "10");
        // Clearing first keeps this the only surcharge the service can match.
        Store.table("surcharges").clear();
        Store.table("surcharges").add(surcharge);
        // BookingFragment keeps the dropdown lists that the passenger list reads its meals from
        new DataStore(RuntimeEnvironment.getApplication())
                .setDropResponse(Json.write(TripApi.GetDropdowns(new HashMap<String, String>())));
    }

    private static void member(String code, String name, int age, String ageType, String idCardNo) {
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("UserName", USER);
        member.put("MemberCode", code);
        member.put("MemberName", name);
        // Birth dates are whole years before DEPARTURE, so on the departure day the members are
        // exactly 30, 6 and 1.
        member.put("BirthDate", DEPARTURE.minusYears(age).toString());
        member.put("Gender", "Male");
        member.put("AgeType", ageType);
        member.put("NationalityID", "1");
        member.put("IDCardType", "Passport");
        member.put("IDCardNo", idCardNo);
        Store.table("members").add(member);
    }

    /**
     * The extras SearchFerriesActivity gives for a one-way trip 101, changed by the pairs given, with
     * the surcharge of the service's answer for the departure date.
     */
    static Intent passengerList(String... changes) {
        // Read as key, value pairs. The fields without "1" describe the outward trip 101, and the
        // "1" fields of a return leg stay empty or zero. The VAT amounts are 5 % of each price:
        // 0.600 of 12.000 and 0.300 of 6.000.
        String[] extras = {"shipAdultsPrice", "12.000", "shipChildrenPrice", "6.000", "shipInfantPrice", "0.000",
                "shipTripCodeManual", "101", "shipVehicleCharge", "0.000", "ship_seats", "120",
                "shipAdultsPrice1", "", "shipChildrenPrice1", "", "shipInfantPrice1", "", "shipTripCodeManual1", "",
                "shipVehicleCharge1", "0", "ship_seats1", "0", "chooseRadioPTrip", "Oneway", "fromCity_id", "1",
                "toCity_id", "2", "departureDate", DEPARTURE.toString(), "returnDate", "", "classNameType", "Tourist Class",
                "classType", "1", "priceType", "1", "chooseRadioVVehicle", "NoVehicle", "vehicleType", "",
                "citizenType", "", "vehicleTrip", "", "checkIbhar", "None", "fromCityBus", "", "toCityBus", "",
                "adultsVatPer", "5", "adultsVatAmount", "0.600", "childVatPer", "5", "childVatAmount", "0.300",
                "infantVatPer", "5", "infantVatAmount", "0.000", "adultsVatPer1", "0", "adultsVatAmount1", "0",
                "childVatPer1", "0", "childVatAmount1", "0", "infantVatPer1", "0", "infantVatAmount1", "0",
                "vehicleVatPer", "5", "vehicleVatAmount", "0.000", "vehicleVatPer1", "0", "vehicleVatAmount1", "0"};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassengerListActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Changes are put after the defaults, so a repeated key replaces its default; they must
        // come as pairs.
        for (int i = 0; i < changes.length; i += 2) {
            intent.putExtra(changes[i], changes[i + 1]);
        }
        // The search uses the intent's departureDate, a changed one included, so the surcharge
        // extras match the date booked.
        Map<String, String> search = new HashMap<>();
        search.put("FromCityId", "1");
        search.put("ToCityId", "2");
        search.put("ServiceClassId", "1");
        search.put("DepartingDate", intent.getStringExtra("departureDate"));
        Map<?, ?> answer = (Map<?, ?>) TripApi.SearchFairies(search);
        // String.valueOf turns a missing value in the answer into the text "null".
        intent.putExtra("surchargeId", String.valueOf(answer.get("SurchargeId")));
        intent.putExtra("surchargePercent", String.valueOf(answer.get("SurchargePercent")));
        intent.putExtra("surchargeTrip", String.valueOf(answer.get("SurchargeTrip")));
        return intent;
    }

    /** The passenger list, once it shows the count of rows expected. */
    static PassengerListActivity openPassengerList(int rows, String... changes) {
        PassengerListActivity list = Robolectric.buildActivity(PassengerListActivity.class, passengerList(changes)).setup().get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recyclerView_by_passenger_list);
        // Waits for the laid-out rows as well as the adapter count, because row and names only
        // look at children already laid out.
        await(() -> recycler.getAdapter().getItemCount() == rows && recycler.getChildCount() == rows);
        return list;
    }

    /** The row that shows the passenger named. */
    static View row(Activity list, String name) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recyclerView_by_passenger_list);
        // Only rows that are laid out are searched; a name not found ends the test with an
        // AssertionError.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.pass_userName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * performClick toggles the box, so naming a ticked passenger again unticks it.
     */
    static void tick(Activity list, String... names) {
        for (String name : names) {
            ((CheckBox) row(list, name).findViewById(R.id.select_checkBox)).performClick();
        }
    }

    static void fill(Activity activity, int id, String text) {
        fill(activity.getWindow().getDecorView(), id, text);
    }

    static void fill(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /** From the passenger list with Omar and Lina ticked to the contact details. */
    static ContactDetails contactDetails() {
        // Opens the list with three rows and ticks the adult and the child before pressing Next.
        PassengerListActivity list = openPassengerList(3);
        tick(list, "Omar Said", "Lina Said");
        list.findViewById(R.id.btn_next).performClick();
        return (ContactDetails) follow(list);
    }

    /** Next on the contact details: PaymentActivity, which sends the booking. */
    static PaymentActivity pay(ContactDetails contact) {
        contact.findViewById(R.id.btn_next).performClick();
        Activity next = follow(contact);
        assertTrue(next instanceof PaymentActivity);
        return (PaymentActivity) next;
    }

    static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    /** Loads a page as a WebView would: its redirect, if any, else its text. */
    static String load(String link) throws IOException {
        // Redirects are not followed, so a Location header comes back resolved against the link,
        // as the page a WebView would go to next.
        URI uri = URI.create(link);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        // Reading the header sends the request; with no Location, the body is read as UTF-8 text.
        String location = connection.getHeaderField("Location");
        String answer = location != null ? uri.resolve(location).toString()
                : new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        connection.disconnect();
        return answer;
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        // Expects a dialog with a message view; with none shown, this throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The page finished loading in the activity's WebView. */
    static void finished(Activity activity, String url) {
        WebView webView = webView(activity);
        // Calls the activity's WebViewClient directly with the URL, as if that page had finished
        // loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }
}
