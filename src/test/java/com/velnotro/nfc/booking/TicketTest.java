/*
 * Robolectric tests for the pages that show a booking's ticket and receipt. The first test books
 * through the flow and asks the service's GetLink for each page's URL. It then checks that
 * WebViewTicket and WebViewReceipt load exactly that URL under their titles, and that the served
 * pages name the booking. The second test checks where leaving either page goes, depending on
 * whether the page is the task root.
 */
package com.velnotro.nfc.booking;

import android.content.Intent;

import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.WebViewReceipt;
import com.velnotro.nfc.activity.WebViewTicket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;

import service.Json;
import service.Store;

import static host.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TicketTest extends BookingTestBase {

    /** The link GetLink answers at the service the app is pointed at. */
    private static Object link(String code, String type) throws IOException {
        // Returns whatever the answer's Link member holds; the last assertions below show it is
        // null for an unknown booking code and for an empty receipt code.
        String answer = load(System.getProperty("nfc.server") + "/NFCWebservice/NFCWebServiceIos/GetLink?Code=" + code + "&Type=" + type);
        return ((Map<?, ?>) Json.read(answer)).get("Link");
    }

    @Test
    public void ticketAndReceiptShowTheBookingsPages() throws IOException {
        userWithMembers("");
        // Opening the payment page records the pending booking BK1001. A receipt number is then
        // set on it directly, so that a receipt link can be asked for.
        follow(pay(contactDetails()));
        Map<String, Object> booking = Store.find("bookings", "UserName", USER);
        booking.put("ReceiptNo", "RC7001");

        String ticketLink = (String) link("BK1001", "Booking");
        assertTrue(ticketLink, ticketLink.startsWith(System.getProperty("nfc.server") + "/"));
        // The ticket page gets its link in the BookingTicket extra, together with the BookPrint
        // marker.
        WebViewTicket ticket = Robolectric.buildActivity(WebViewTicket.class,
                new Intent().putExtra("BookingTicket", ticketLink).putExtra("BookPrint", "BookPrint")).setup().get();
        assertEquals(ticketLink, shadowOf(webView(ticket)).getLastLoadedUrl());
        assertEquals(ticket.getString(R.string.ticket), ticket.getSupportActionBar().getTitle());
        // The served ticket lists the booking number, both passengers' names, Khasab and the still
        // pending status.
        String page = load(ticketLink);
        assertTrue(page, page.contains("BK1001") && page.contains("Omar Said") && page.contains("Lina Said")
                && page.contains("Khasab") && page.contains("Pending"));

        String receiptLink = (String) link("RC7001", "Receipt");
        assertTrue(receiptLink, receiptLink.startsWith(System.getProperty("nfc.server") + "/"));
        WebViewReceipt receipt = Robolectric.buildActivity(WebViewReceipt.class,
                new Intent().putExtra("BookingReceipt", receiptLink)).setup().get();
        assertEquals(receiptLink, shadowOf(webView(receipt)).getLastLoadedUrl());
        assertEquals(receipt.getString(R.string.receipt), receipt.getSupportActionBar().getTitle());
        page = load(receiptLink);
        // The receipt shows its own number, the booking it pays for and the amount 20.700.
        assertTrue(page, page.contains("RC7001") && page.contains("BK1001") && page.contains("20.700"));

        assertNull(link("BK9999", "Booking"));
        assertNull(link("", "Receipt"));
    }

    @Test
    public void leavingReturnsBelowOrToTheMainScreen() {
        WebViewTicket below = Robolectric.buildActivity(WebViewTicket.class,
                new Intent().putExtra("BookingTicket", "https://www.ferry-booking.example/x")).setup().get();
        // When the page is not the task root, pressing back only finishes it and starts no other
        // activity.
        shadowOf(below).setIsTaskRoot(false);
        below.onBackPressed();
        assertTrue(below.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        WebViewReceipt alone = Robolectric.buildActivity(WebViewReceipt.class,
                new Intent().putExtra("BookingReceipt", "https://www.ferry-booking.example/x")).setup().get();
        // When the page is the task root, the home button both finishes the receipt page and opens
        // MainActivity.
        shadowOf(alone).setIsTaskRoot(true);
        shadowOf(alone).clickMenuItem(android.R.id.home);
        assertTrue(alone.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
