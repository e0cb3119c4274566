/*
 * Robolectric tests that drive the booking flow from the passenger list, through the vehicle and
 * contact details, into PaymentActivity and the WebViewPayment page, against a service whose
 * tables are read and changed through Store. Each test creates the user with userWithMembers and
 * walks the screens with follow and nextStarted. It then checks the toasts and dialogs the app
 * shows, the trip's Seats and Vehicles counts, and the booking rows the service keeps. A pending
 * booking holds its places until its payment page reaches an unpaid outcome. The last test checks,
 * on WebViewPayment alone, which finished URLs end the page as a failure.
 */
package com.velnotro.nfc.booking;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.ContactDetails;
import com.velnotro.nfc.activity.PassengerListActivity;
import com.velnotro.nfc.activity.PaymentActivity;
import com.velnotro.nfc.activity.VehicleDetails;
import com.velnotro.nfc.activity.WebViewPayment;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import service.HistoryApi;
import service.Store;

import static host.AppHost.await;
import static host.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends BookingTestBase {

    /**
     * Trip 101's row in the service's trips table. Tests change its Seats and Vehicles through
     * this map and read them back from it, to make the service refuse or accept a booking.
     */
    private static Map<String, Object> trip() {
        return Store.find("trips", "TripID", "101");
    }

    @Test
    public void vehicleBookingNeedsTheVehicleAndHoldsItsPlaceUntilItsPaymentFails() throws IOException {
        userWithMembers("");
        // The extras make this a one-way vehicle booking with a vehicle charge of 10.000 and VAT
        // of 0.500; both figures reappear in the amount checked below.
        PassengerListActivity list = openPassengerList(3, "chooseRadioVVehicle", "Oneway", "vehicleType", "1",
                "vehicleTrip", "Origin", "shipVehicleCharge", "10.000", "vehicleVatAmount", "0.500");
        tick(list, "Omar Said");
        list.findViewById(R.id.btn_next).performClick();
        VehicleDetails vehicle = (VehicleDetails) follow(list);

        // Pressing next with every field empty leaves an error on the owner name and starts no
        // activity.
        vehicle.findViewById(R.id.btn_next).performClick();
        assertNotNull(((EditText) vehicle.findViewById(R.id.owner_name)).getError());
        assertNull(nextStarted());

        fill(vehicle, R.id.vehicle_number, "12345 AB");
        fill(vehicle, R.id.registration, "M-778");
        fill(vehicle, R.id.mark_amp_model, "Toyota Hilux");
        fill(vehicle, R.id.owner_name, "Omar Said");
        vehicle.findViewById(R.id.expiry_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field is read only after the main looper has run everything the dialog's button
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        // The field shows the date as weekday, day, month and two-digit year, while the contact
        // screen receives it in the expiry_date extra as an ISO date.
        assertEquals("Tue, 15 Jan 30", text(vehicle, R.id.expiry_date));
        vehicle.findViewById(R.id.btn_next).performClick();
        ContactDetails contact = (ContactDetails) follow(vehicle);
        assertEquals("2030-01-15", contact.getIntent().getStringExtra("expiry_date"));

        // the last vehicle place went meanwhile: the service refuses
        trip().put("Vehicles", "0");
        PaymentActivity payment = pay(contact);
        // The refusal closes the payment screen with the service's message and records no booking.
        await(payment::isFinishing);
        assertEquals("No place left for a vehicle on this trip", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.table("bookings").isEmpty());

        trip().put("Vehicles", "1");
        // A new PaymentActivity built from the same intent resubmits the same booking now that one
        // vehicle place is free.
        payment = Robolectric.buildActivity(PaymentActivity.class, payment.getIntent()).setup().get();
        WebViewPayment page = (WebViewPayment) follow(payment);
        // The pending booking holds its places: Vehicles goes from 1 to 0 and Seats from 120 to
        // 119.
        assertEquals("0", trip().get("Vehicles"));
        assertEquals("119", trip().get("Seats"));
        Map<String, Object> booking = Store.find("bookings", "UserName", USER);
        assertEquals("12345 AB", booking.get("VehicleNumber"));
        // 12.000 + 10.000 for the vehicle, the service's 10 % surcharge, the trip's VAT 0.600 + 0.300 + 0.500
        assertEquals("25.600", booking.get("Amount"));

        // Loading the page's URL answers with the outcome URL, and loading that outcome marks the
        // booking unpaid, which gives back both the vehicle place and the seat.
        load(load(shadowOf(webView(page)).getLastLoadedUrl()));
        assertEquals("1", trip().get("Vehicles"));
        assertEquals("120", trip().get("Seats"));
    }

    @Test
    public void seatsGoneMeanwhileAreRefused() {
        userWithMembers("");
        ContactDetails contact = contactDetails();
        // Fewer seats are left than the booking needs, so the service refuses it and the count
        // stays unchanged.
        trip().put("Seats", "1");

        PaymentActivity payment = pay(contact);
        await(payment::isFinishing);
        assertEquals("Not enough seats left on this trip", ShadowToast.getTextOfLatestToast());
        assertEquals("1", trip().get("Seats"));
        assertTrue(Store.table("bookings").isEmpty());
    }

    @Test
    public void aTripWithoutAnInfantFareIsNotSentToPaymentAtTheVatAlone() {
        userWithMembers("");
        // With an empty infant price on the trip, the contact step stops with the parser error
        // toast instead of starting payment.
        PassengerListActivity list = openPassengerList(3, "shipInfantPrice", "");
        tick(list, "Omar Said");
        list.findViewById(R.id.btn_next).performClick();
        ContactDetails contact = (ContactDetails) follow(list);
        contact.findViewById(R.id.btn_next).performClick();
        assertNull(nextStarted());
        assertEquals(contact.getString(R.string.error_parser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badEmailIsStoppedAndAnUnpaidPaymentIsToldAndReleasesItsSeats() throws IOException {
        userWithMembers("");
        ContactDetails contact = contactDetails();
        assertEquals(USER, text(contact, R.id.email_ID));
        // This address is refused with an error on the field, and no activity is started.
        fill(contact, R.id.email_ID, "sara@example");
        contact.findViewById(R.id.btn_next).performClick();
        assertNotNull(((EditText) contact.findViewById(R.id.email_ID)).getError());
        assertNull(nextStarted());

        fill(contact, R.id.email_ID, USER);
        PaymentActivity payment = pay(contact);
        WebViewPayment page = (WebViewPayment) follow(payment);
        Map<String, Object> booking = Store.find("bookings", "UserName", USER);
        assertEquals("Pending", booking.get("Status"));
        // Two seats are held for the pending booking, so Seats goes from 120 to 118, and the
        // amount includes the origin surcharge of 1.8.
        assertEquals("20.700", booking.get("Amount"));
        assertEquals("1.8", booking.get("OriginSurchargeAmount"));
        assertEquals("118", trip().get("Seats"));

        // the billing stand-in, at the service the app is pointed at, answers unpaid
        String link = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(link, link.startsWith(System.getProperty("nfc.server") + "/"));
        // Loading the payment link answers with the BookingDoneError URL for this booking number;
        // loading that URL then sets the status to Not paid and frees both seats.
        String outcome = load(link);
        assertTrue(outcome, outcome.contains("/NFCWebservice/NFCWebServiceIos/BookingDoneError?BookingNo=" + booking.get("BookingNo")));
        load(outcome);
        assertEquals("Not paid", booking.get("Status"));
        assertEquals("120", trip().get("Seats"));
        // A finished load of the outcome URL ends the page with its failure result, which the test
        // hands to the payment screen itself through receiveResult.
        finished(page, outcome);
        assertTrue(page.isFinishing());
        shadowOf(payment).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // PaymentActivity answers that result with the payment_failed dialog. Confirming it closes
        // the screen, and the three saved passengers stay in the local database.
        assertEquals(payment.getString(R.string.payment_failed), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(payment::isFinishing);
        assertEquals(3, new SQLiteDatabaseHandler(payment).getAllPassengerUsers().size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPaidBookingShowsItsNumbersAndTheServiceListsIt() {
        userWithMembers("");
        PaymentActivity payment = pay(contactDetails());
        WebViewPayment page = (WebViewPayment) follow(payment);

        // the gateway's side of the service: only a test sets a payment paid
        Map<String, Object> booking = Store.find("bookings", "UserName", USER);
        booking.put("Status", "Paid");
        booking.put("ReceiptNo", "RC7001");
        // The relative BookingDone URL is resolved against the page's last URL, so it keeps the
        // same server and path as the payment page.
        String paid = URI.create(shadowOf(webView(page)).getLastLoadedUrl())
                .resolve("BookingDone?Status=1&BookingNo=" + booking.get("BookingNo") + "&ReceiptNo=RC7001").toString();
        finished(page, paid);

        // The success dialog names the booking and receipt numbers, and the saved passengers are
        // already cleared from the local database. Confirming the dialog returns to MainActivity.
        assertTrue(dialogMessage().contains("Booking No. : BK1001\nReceipt No. : RC7001"));
        assertTrue(new SQLiteDatabaseHandler(page).getAllPassengerUsers().isEmpty());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(page::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The service's BookingHistory call, asked for this user, lists the new booking with its
        // code and service class.
        Map<String, String> fields = new HashMap<>();
        fields.put("UserName", USER);
        List<Map<String, Object>> upcoming = (List<Map<String, Object>>) ((Map<String, Object>) HistoryApi.BookingHistory(fields)).get("BookingHistory");
        assertEquals(1, upcoming.size());
        assertEquals("BK1001", upcoming.get(0).get("BookingCode"));
        assertEquals("Tourist Class", upcoming.get(0).get("ServiceClassName"));
    }

    @Test
    public void thePaymentPagesOutcomeUrlsDecide() {
        // Each of the three failure URLs ends a fresh page with result code 222 and the
        // paymentFailed extra: a BookingDoneError answer, the service's default page and a
        // cancelled gateway page.
        String link = "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/Payment?BookingNo=BK1001";
        String[] failures = {"https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/BookingDoneError?BookingNo=BK1001",
                "https://www.ferry-booking.example/NFCWebservice/Default.aspx", "https://secureacceptance.cybersource.com/canceled?x=1"};
        for (String failure : failures) {
            ActivityController<WebViewPayment> controller = Robolectric.buildActivity(WebViewPayment.class,
                    new Intent().putExtra("dataURL", link)).setup();
            WebViewPayment page = controller.get();
            // The dialog shown while the page loads, kept so the test can check that destroying
            // the page dismisses it.
            Dialog loading = ShadowDialog.getLatestDialog();
            finished(page, failure);
            assertTrue(failure, page.isFinishing());
            assertEquals(222, shadowOf(page).getResultCode());
            assertEquals("paymentFailed", shadowOf(page).getResultIntent().getStringExtra("paymentFailed"));
            // closed within the five seconds of its loading dialog, the page takes the dialog along
            controller.pause().stop().destroy();
            assertFalse(loading.isShowing());
        }
        // A finished load of the payment link itself leaves the page open.
        WebViewPayment page = Robolectric.buildActivity(WebViewPayment.class, new Intent().putExtra("dataURL", link)).setup().get();
        finished(page, link);
        assertFalse(page.isFinishing());
    }
}
