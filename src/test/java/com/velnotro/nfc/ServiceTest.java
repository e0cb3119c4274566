package com.velnotro.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.volley.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import service.BookingService;
import service.Store;

import static host.AppHost.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the replacement booking service: one service on a
 * free port, its data reset before each test, AppController pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest {

    private static HttpServer server;

    @Before
    public void startService() throws IOException {
        if (server == null) {
            server = BookingService.start(0);
        }
        System.setProperty("nfc.server", "http://127.0.0.1:" + server.getAddress().getPort());
        Store.reset();
    }

    /**
     * Drops the requests still out when a test ends: their answers would reach the next test's main
     * looper and the screens of this one.
     */
    @After
    public void dropOpenRequests() {
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.cancelAll(request -> true);
        queue.stop();
    }

    /**
     * A user the service knows, signed in on the device as sign-in leaves one: a user without a card
     * ("" at the service) has the card number null, read as text.
     */
    protected static Map<String, Object> signIn(String userName, String cardNumber) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("UserName", userName);
        user.put("Password", "secret1");
        user.put("Name", "Test User");
        user.put("MobileNo", "91234567");
        user.put("CardNumber", cardNumber);
        Store.table("users").add(user);
        Context context = RuntimeEnvironment.getApplication();
        new SessionManager(context).setLogin(true);
        new SQLiteDatabaseHandler(context).addUser(userName, "Test User", "91234567", userName,
                cardNumber.isEmpty() ? "null" : cardNumber);
        return user;
    }

    /** The text of the view with that id. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Picks the item in the spinner, and waits until the app has it selected. */
    protected static void select(Spinner spinner, Object item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                await(() -> item.equals(spinner.getSelectedItem()));
                return;
            }
        }
        throw new AssertionError("no " + item + " in the list");
    }

    /** The next activity the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A yyyy-MM-dd date as the app's date fields show it. */
    protected static String shown(Object date) {
        return LocalDate.parse(String.valueOf(date)).format(DateTimeFormatter.ofPattern("EEE, dd MMM yy", Locale.ENGLISH));
    }
}
