/*
 * Hosts the app's five main screens: a bottom navigation bar drives a FragNavController that keeps
 * one fragment stack per tab, and the chosen tab also sets the action bar title. Tab indices stay
 * aligned across three places: the fragment list built in onCreate, the bar items added in
 * refresh, and the switch in setScrollableText. lastSelectedPosition carries the selected tab
 * between onTabSelected and refresh. Back presses pop the current tab's stack first, and the app
 * closes only on a second press within two seconds. A user without a login session is sent to the
 * login screen after local user and passenger data are wiped.
 */
package com.velnotro.nfc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.fragment.BookingFragment;
import com.velnotro.nfc.fragment.HistoryFragment;
import com.velnotro.nfc.fragment.IbharCardFragment;
import com.velnotro.nfc.fragment.SettingsFragment;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.ncapdevi.fragnav.FragNavController;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements BottomNavigationBar.OnTabSelectedListener {
    private static String TAG = MainActivity.class.getSimpleName();
    BottomNavigationBar bottomNavigationBar;
    /**
     * Tab indices; each must equal the fragment's position in the list given to FragNavController
     * and the item's position on the bar.
     */
    private final int TAB_FIRST = 0;
    private final int TAB_SECOND = 1;
    private final int TAB_THIRD = 2;
    private final int TAB_FOUR = 3;
    private final int TAB_FIVE = 4;
    ConnectionDetector cd;

    // alert dialog manager
    AlertDialogManager alert = new AlertDialogManager();
    private SessionManager session;
    private SQLiteDatabaseHandler db;
    private FragNavController fragNavController;
    /**
     * Written by onTabSelected and read by refresh, so a rebuilt bar starts on the last tab
     * chosen; it is 0 for a fresh activity.
     */
    int lastSelectedPosition = 0;
    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; only a back press
     * while it is true closes the app.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleHelper.onAttach before the activity attaches it, so
        // string lookups in this activity use the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.activity_main);
        db = new SQLiteDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(this);

        if (!session.isLoggedIn()) {
            logoutUser();
        }

        // List order fixes the tab indices: 0 ferry booking, 1 bus booking, 2 history, 3 card, 4
        // settings.
        List<Fragment> fragments = new ArrayList<>(5);
        fragments.add(BookingFragment.newInstance("ferries"));
        fragments.add(BookingFragment.newInstance("bus"));
        fragments.add(HistoryFragment.newInstance());
        fragments.add(IbharCardFragment.newInstance());
        fragments.add(SettingsFragment.newInstance());

        // Each fragment becomes the root of its own stack, shown inside R.id.container.
        fragNavController = new FragNavController(getSupportFragmentManager(), R.id.container, fragments);

        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        // Tab selections reach onTabSelected through this listener, which both switches the
        // fragment and records the position.
        bottomNavigationBar.setTabSelectedListener(this);

        // Any non-null "changeLanguage" extra, whatever its value, opens the settings tab instead
        // of the remembered one.
        String changeLanguage = getIntent().getStringExtra("changeLanguage");
        if (changeLanguage != null) {
            bottomNavigationBar.selectTab(TAB_FIVE);
        } else {
            bottomNavigationBar.selectTab(lastSelectedPosition);
        }

        // The bar is built after selection, so setFirstSelectedPosition uses whatever
        // lastSelectedPosition holds at this point.
        refresh();
    }

    private void refresh() {
        // Existing items are removed first so a repeated call does not add a second set of five.
        bottomNavigationBar.clearAll();
        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);

        // Labels come from getString, so they follow the context set up in attachBaseContext.
        BottomNavigationItem bottomNavigationItem1 = new BottomNavigationItem(R.drawable.booking_icon, getString(R.string.ferries_booking))
                .setActiveColorResource(R.color.primaryColorDark);

        BottomNavigationItem bottomNavigationItem2 = new BottomNavigationItem(R.drawable.bus_icon, getString(R.string.bus_booking))
                .setActiveColorResource(R.color.primaryColorDark);

        BottomNavigationItem bottomNavigationItem3 = new BottomNavigationItem(R.drawable.history_icon, getString(R.string.history))
                .setActiveColorResource(R.color.primaryColorDark);

        BottomNavigationItem bottomNavigationItem4 = new BottomNavigationItem(R.drawable.ibhar_card_icon, getString(R.string.ibhar_card))
                .setActiveColorResource(R.color.primaryColorDark);

        BottomNavigationItem bottomNavigationItem5 = new BottomNavigationItem(R.drawable.settings_icon, getString(R.string.settings))
                .setActiveColorResource(R.color.primaryColorDark);

        bottomNavigationBar
                .addItem(bottomNavigationItem1)
                .addItem(bottomNavigationItem2)
                .addItem(bottomNavigationItem3)
                .addItem(bottomNavigationItem4)
                .addItem(bottomNavigationItem5)
                .setFirstSelectedPosition(lastSelectedPosition)
                .initialise();
    }


    @Override
    public void onTabSelected(int position) {
        // Stored before switching so a later refresh reselects this tab.
        lastSelectedPosition = position;
        setScrollableText(position);
    }

    @Override
    public void onTabUnselected(int position) {
    }

    @Override
    public void onTabReselected(int position) {
        // Only reselecting the first tab clears its stack back to the root; reselecting any other
        // tab does nothing.
        if (position == 0) {
            fragNavController.clearStack();
        }
    }

    /**
     * Positions 0 and 1 share the booking title; any position outside 0 to 4 falls back to tab 0
     * with the home title.
     */
    private void setScrollableText(int position) {
        switch (position) {
            case TAB_FIRST:
                fragNavController.switchTab(TAB_FIRST);
                getSupportActionBar().setTitle(getString(R.string.booking));
                break;
            case TAB_SECOND:
                fragNavController.switchTab(TAB_SECOND);
                getSupportActionBar().setTitle(getString(R.string.booking));
                break;
            case TAB_THIRD:
                fragNavController.switchTab(TAB_THIRD);
                getSupportActionBar().setTitle(getString(R.string.history));
                break;
            case TAB_FOUR:
                fragNavController.switchTab(TAB_FOUR);
                getSupportActionBar().setTitle(getString(R.string.ibhar_card));
                break;
            case TAB_FIVE:
                fragNavController.switchTab(TAB_FIVE);
                getSupportActionBar().setTitle(getString(R.string.settings));
                break;
            default:
                fragNavController.switchTab(TAB_FIRST);
                getSupportActionBar().setTitle(getString(R.string.home));
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {
        // A fragment pushed inside the current tab is popped, and that press does not count
        // towards exiting.
        if (fragNavController.getCurrentStack().size() > 1) {
            fragNavController.pop();
            return;
        } else if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            finishAffinity();
            return;
        }
        // Example: a press at 0 s shows the toast, a press at 1.5 s exits, while a press at 2.5 s
        // only shows the toast again because the flag was reset.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.touch_again_to_exit), Toast.LENGTH_SHORT).show();

        // The Handler is tied to this thread's looper, so the reset runs on the UI thread that set
        // the flag.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    /**
     * Logging out the user. Clears the login flag and the stored user and
     * passenger data, then opens the login screen.
     */
    private void logoutUser() {
        session.setLogin(false);

        db.deleteUsers();

        db.deleteAllPassenger();

        // Launching the login activity
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        // finishAffinity also closes activities below this one in the task, so back from the login
        // screen cannot return here.
        finishAffinity();
    }
}
