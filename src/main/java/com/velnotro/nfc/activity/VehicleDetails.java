/*
 * Collects a vehicle's number, registration, expiry date, make and model, and owner name for a
 * booking, then opens ContactDetails with these values and every booking extra this screen
 * received. onCreate copies the incoming string extras into fields and registers this activity as
 * the click listener for the Next button and the expiry field. Tapping the expiry field opens a
 * date picker that writes the chosen date in the display pattern held in myFormat. Pressing Next
 * checks connectivity first, then requires text in all five fields, then reformats the displayed
 * expiry date to yyyy-MM-dd before starting the next screen. The shared calendar field remembers
 * the last picked date, so the picker reopens on it.
 */
package com.velnotro.nfc.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.validation.Validation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One onClick handles both registered views by switching on the view id.
 */
public class VehicleDetails extends ActionBarActivity implements View.OnClickListener {

    private static String TAG = VehicleDetails.class.getSimpleName();
    private SessionManager session;
    /**
     * These booking values arrive as string extras in onCreate and are only passed on unchanged in
     * onClick; no other code here reads them. Each field ending in 1 is read and forwarded under a
     * key with the same suffix, beside its plain counterpart.
     */
    String shipAdultsPrice, shipChildrenPrice, shipInfantPrice, shipTripCodeManual, shipVehicleCharge;
    String shipAdultsPrice1, shipChildrenPrice1, shipInfantPrice1, shipTripCodeManual1, shipVehicleCharge1;
    String chooseRadioPTrip;
    String fromCity_id, toCity_id, departureDate, returnDate, classType, priceType, chooseRadioVVehicle, vehicleType, citizenType, vehicleTrip, checkIbhar, fromCityBus, toCityBus, jsonObjectBK;
    String surchargeId, surchargePercent, surchargeTrip;
    String adultsVatPer, adultsVatAmount, childVatPer, childVatAmount, infantVatPer, infantVatAmount;
    String adultsVatPer1, adultsVatAmount1, childVatPer1, childVatAmount1, infantVatPer1, infantVatAmount1;
    String vehicleVatPer, vehicleVatAmount, vehicleVatPer1, vehicleVatAmount1;
    Toolbar mToolbar;
    EditText vehicle_number, registration, expiry_date, mark_amp_model, owner_name;
    AppCompatButton btn_next;
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    private SQLiteDatabaseHandler db;
    DatePickerDialog datePicker;
    /**
     * Shared by showDatePicker and its listener: the dialog opens on this calendar's date, and
     * each pick is written back into it.
     */
    Calendar calendar;
    /**
     * Abbreviated English weekday, two-digit day, abbreviated month and two-digit year. The picker
     * formats with this pattern and onClick parses the field with it, so both uses must stay
     * identical or parsing the expiry date fails.
     */
    String myFormat = "EEE, dd MMM yy";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super is called, so resources for this activity
        // resolve in the language LocaleHelper returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.onAttach(this);

        setContentView(R.layout.vehicle_details);

        db = new SQLiteDatabaseHandler(getApplicationContext());

        session = new SessionManager(getApplicationContext());

        cd = new ConnectionDetector(this);

        // Starts at the current time, so the first picker opens on today.
        calendar = Calendar.getInstance();

        // An extra that is absent comes back as null and is forwarded as null under the same key.
        shipAdultsPrice = getIntent().getStringExtra("shipAdultsPrice");
        shipChildrenPrice = getIntent().getStringExtra("shipChildrenPrice");
        shipInfantPrice = getIntent().getStringExtra("shipInfantPrice");
        shipTripCodeManual = getIntent().getStringExtra("shipTripCodeManual");
        shipVehicleCharge = getIntent().getStringExtra("shipVehicleCharge");
        shipAdultsPrice1 = getIntent().getStringExtra("shipAdultsPrice1");
        shipChildrenPrice1 = getIntent().getStringExtra("shipChildrenPrice1");
        shipInfantPrice1 = getIntent().getStringExtra("shipInfantPrice1");
        shipTripCodeManual1 = getIntent().getStringExtra("shipTripCodeManual1");
        shipVehicleCharge1 = getIntent().getStringExtra("shipVehicleCharge1");

        chooseRadioPTrip = getIntent().getStringExtra("chooseRadioPTrip");

        fromCity_id = getIntent().getStringExtra("fromCity_id");
        toCity_id = getIntent().getStringExtra("toCity_id");
        departureDate = getIntent().getStringExtra("departureDate");
        returnDate = getIntent().getStringExtra("returnDate");
        classType = getIntent().getStringExtra("classType");
        priceType = getIntent().getStringExtra("priceType");

        chooseRadioVVehicle = getIntent().getStringExtra("chooseRadioVVehicle");

        vehicleType = getIntent().getStringExtra("vehicleType");
        citizenType = getIntent().getStringExtra("citizenType");
        vehicleTrip = getIntent().getStringExtra("vehicleTrip");
        checkIbhar = getIntent().getStringExtra("checkIbhar");

        fromCityBus = getIntent().getStringExtra("fromCityBus");
        toCityBus = getIntent().getStringExtra("toCityBus");

        jsonObjectBK = getIntent().getStringExtra("jsonObjectBK");

        surchargeId = getIntent().getStringExtra("surchargeId");
        surchargePercent = getIntent().getStringExtra("surchargePercent");
        surchargeTrip = getIntent().getStringExtra("surchargeTrip");

        adultsVatPer = getIntent().getStringExtra("adultsVatPer");
        adultsVatAmount = getIntent().getStringExtra("adultsVatAmount");
        childVatPer = getIntent().getStringExtra("childVatPer");
        childVatAmount = getIntent().getStringExtra("childVatAmount");
        infantVatPer = getIntent().getStringExtra("infantVatPer");
        infantVatAmount = getIntent().getStringExtra("infantVatAmount");

        adultsVatPer1 = getIntent().getStringExtra("adultsVatPer1");
        adultsVatAmount1 = getIntent().getStringExtra("adultsVatAmount1");
        childVatPer1 = getIntent().getStringExtra("childVatPer1");
        childVatAmount1 = getIntent().getStringExtra("childVatAmount1");
        infantVatPer1 = getIntent().getStringExtra("infantVatPer1");
        infantVatAmount1 = getIntent().getStringExtra("infantVatAmount1");

        vehicleVatPer = getIntent().getStringExtra("vehicleVatPer");
        vehicleVatAmount = getIntent().getStringExtra("vehicleVatAmount");
        vehicleVatPer1 = getIntent().getStringExtra("vehicleVatPer1");
        vehicleVatAmount1 = getIntent().getStringExtra("vehicleVatAmount1");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must run first, so the getSupportActionBar calls below receive the
        // toolbar-backed bar rather than null.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.vehicle_details));

        vehicle_number = (EditText) findViewById(R.id.vehicle_number);
        registration = (EditText) findViewById(R.id.registration);
        expiry_date = (EditText) findViewById(R.id.expiry_date);
        mark_amp_model = (EditText) findViewById(R.id.mark_amp_model);
        owner_name = (EditText) findViewById(R.id.owner_name);
        btn_next = (AppCompatButton) findViewById(R.id.btn_next);

        // Only when the stored language is "ar" does the Next button get the ic_left_white
        // drawable on its left side; other languages keep whatever the layout defines.
        if (LocaleHelper.getLanguage(this).equals("ar")) {
            btn_next.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_left_white, 0, 0, 0);
        }

        btn_next.setOnClickListener(this);
        // The expiry date is chosen through the dialog rather than typed, which keeps its text in
        // the pattern that onClick parses.
        expiry_date.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // Connectivity is checked before validation, so while offline only the connection
                // dialog appears and the fields are not checked.
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                    alert.showAlertDialog(this, getString(R.string.connection_error), getString(R.string.connection_error_msg), false);
                } else {
                    // The next screen opens only when all five fields contain text.
                    if (checkValidation()) {

                        String expiryDate = expiry_date.getText().toString();
                        // Locale.ENGLISH matches the formatter in showDatePicker, so weekday and
                        // month names parse the same whatever the device language.
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                        Date d = null;
                        try {
                            d = sdf.parse(expiryDate);
                        } catch (ParseException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        // The same formatter is reused with a new pattern. Because the text was
                        // parsed with two-digit yy, SimpleDateFormat has already placed the year
                        // within 80 years before and 20 years after the current time, and the
                        // output shows the full four-digit year.
                        sdf.applyPattern("yyyy-MM-dd");
                        expiryDate = sdf.format(d);

                        // Every extra received in onCreate is sent under its original key, and the
                        // five vehicle values are added under their own keys.
                        Intent in = new Intent(VehicleDetails.this, ContactDetails.class);
                        in.putExtra("shipAdultsPrice", shipAdultsPrice);
                        in.putExtra("shipChildrenPrice", shipChildrenPrice);
                        in.putExtra("shipInfantPrice", shipInfantPrice);
                        in.putExtra("shipTripCodeManual", shipTripCodeManual);
                        in.putExtra("shipVehicleCharge", shipVehicleCharge);
                        in.putExtra("shipAdultsPrice1", shipAdultsPrice1);
                        in.putExtra("shipChildrenPrice1", shipChildrenPrice1);
                        in.putExtra("shipInfantPrice1", shipInfantPrice1);
                        in.putExtra("shipTripCodeManual1", shipTripCodeManual1);
                        in.putExtra("shipVehicleCharge1", shipVehicleCharge1);

                        in.putExtra("chooseRadioPTrip", chooseRadioPTrip);

                        in.putExtra("fromCity_id", fromCity_id);
                        in.putExtra("toCity_id", toCity_id);
                        in.putExtra("departureDate", departureDate);
                        in.putExtra("returnDate", returnDate);
                        in.putExtra("classType", classType);
                        in.putExtra("priceType", priceType);

                        in.putExtra("chooseRadioVVehicle", chooseRadioVVehicle);

                        in.putExtra("vehicleType", vehicleType);
                        in.putExtra("citizenType", citizenType);
                        in.putExtra("vehicleTrip", vehicleTrip);
                        in.putExtra("checkIbhar", checkIbhar);

                        in.putExtra("fromCityBus", fromCityBus);
                        in.putExtra("toCityBus", toCityBus);

                        in.putExtra("jsonObjectBK", jsonObjectBK);

                        // These four values are sent as typed. The expiry date is sent in its
                        // reformatted yyyy-MM-dd form, not as the text displayed in the field.
                        in.putExtra("vehicle_number", vehicle_number.getText().toString());
                        in.putExtra("registration", registration.getText().toString());
                        in.putExtra("expiry_date", expiryDate);
                        in.putExtra("mark_amp_model", mark_amp_model.getText().toString());
                        in.putExtra("owner_name", owner_name.getText().toString());

                        in.putExtra("surchargeId", surchargeId);
                        in.putExtra("surchargePercent", surchargePercent);
                        in.putExtra("surchargeTrip", surchargeTrip);

                        in.putExtra("adultsVatPer", adultsVatPer);
                        in.putExtra("adultsVatAmount", adultsVatAmount);
                        in.putExtra("childVatPer", childVatPer);
                        in.putExtra("childVatAmount", childVatAmount);
                        in.putExtra("infantVatPer", infantVatPer);
                        in.putExtra("infantVatAmount", infantVatAmount);

                        in.putExtra("adultsVatPer1", adultsVatPer1);
                        in.putExtra("adultsVatAmount1", adultsVatAmount1);
                        in.putExtra("childVatPer1", childVatPer1);
                        in.putExtra("childVatAmount1", childVatAmount1);
                        in.putExtra("infantVatPer1", infantVatPer1);
                        in.putExtra("infantVatAmount1", infantVatAmount1);

                        in.putExtra("vehicleVatPer", vehicleVatPer);
                        in.putExtra("vehicleVatAmount", vehicleVatAmount);
                        in.putExtra("vehicleVatPer1", vehicleVatPer1);
                        in.putExtra("vehicleVatAmount1", vehicleVatAmount1);
                        // This activity is not finished here, so going back returns to it with the
                        // entered values still in place.
                        startActivity(in);

                    }
                }
                break;

            case R.id.expiry_date:
                showDatePicker();
                break;
        }
    }

    /**
     * A new dialog is built on each call, with its start date taken from the shared calendar, so
     * it reopens on the last picked date.
     */
    private void showDatePicker() {
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker reports a zero-based month, as Calendar.MONTH expects, so the value
                // is stored without adjustment.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                // The field shows the date in the display pattern, which is the exact form that
                // onClick later parses.
                expiry_date.setText(sdf.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    /**
     * Each check runs on its own rather than returning early, so all five fields go through
     * Validation.hasText even after one fails. The result is true only if every field passes.
     */
    private boolean checkValidation() {
        boolean ret = true;

        if (!Validation.hasText(vehicle_number)) ret = false;
        if (!Validation.hasText(registration)) ret = false;
        if (!Validation.hasText(expiry_date)) ret = false;
        if (!Validation.hasText(mark_amp_model)) ret = false;
        if (!Validation.hasText(owner_name)) ret = false;

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The toolbar's up arrow behaves like the back button and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            ret = true;
        }else{
            // Any other menu item is left to the superclass handling.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
