/*
 * Starts MainActivity under Robolectric after signing in and checks three things. Each bottom tab
 * must bring up its own fragment and title, a language-change extra must open the settings tab,
 * and Back must finish the activity only when pressed twice within two seconds. shown() reduces
 * the screen to one string, so a whole sequence of tabs is compared in a single assertion.
 */
package com.velnotro.nfc.search;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.ServiceTest;
import com.velnotro.nfc.fragment.BookingFragment;
import com.velnotro.nfc.fragment.HistoryFragment;
import com.velnotro.nfc.fragment.IbharCardFragment;
import com.velnotro.nfc.fragment.SettingsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The five tabs and Back on the main screen. */
public class MainActivityTest extends ServiceTest {

    /**
     * Gives the action-bar title and the fragment in R.id.container; for BookingFragment only, it
     * also adds the checkBooking argument. Tab 0, for instance, yields "Booking: BookingFragment
     * ferries".
     */
    private static String shown(MainActivity main) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        String mode = fragment instanceof BookingFragment ? " " + fragment.getArguments().getString("checkBooking") : "";
        return main.getSupportActionBar().getTitle() + ": " + fragment.getClass().getSimpleName() + mode;
    }

    @Test
    public void theTabsSwitchAndShowTheirTitles() {
        signIn("ali@example.com", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationBar bar = (BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar);
        StringBuilder tabs = new StringBuilder(shown(main));
        // Tab 0 is recorded first, then tabs 1 to 4, then 0 again, to check that going back to the
        // first tab brings back the ferry booking.
        for (int tab : new int[]{1, 2, 3, 4, 0}) {
            bar.selectTab(tab);
            tabs.append(" | ").append(shown(main));
        }
        assertEquals("Booking: BookingFragment ferries | Booking: BookingFragment bus | History: " + HistoryFragment.class.getSimpleName()
                + " | Card: " + IbharCardFragment.class.getSimpleName() + " | Settings: " + SettingsFragment.class.getSimpleName()
                + " | Booking: BookingFragment ferries", tabs.toString());
    }

    @Test
    public void aLanguageChangeOpensTheSettingsTab() {
        signIn("ali@example.com", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("changeLanguage", "changeLanguage");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("Settings: " + SettingsFragment.class.getSimpleName(), shown(main));
    }

    @Test
    public void backExitsOnlyOnASecondPressWithinTwoSeconds() {
        signIn("ali@example.com", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Moves the main looper clock 2.1 seconds on, past the two-second window, so the next
        // press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press comes 1.5 seconds after the previous one, inside the window, so it finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
