/*
 * Collects the traveller's contact details for a trip booking and turns the fare data passed in
 * the launching Intent into a booking payload for payment. onCreate copies every extra into
 * fields, prefills name, GSM and email from the locally stored user, and counts adults, children
 * and infants in the passenger JSON array. When the next button is pressed with a connection and
 * valid input, onClick prices the outbound and return legs and adds surcharge and VAT. It then
 * packs booking, vehicle and contact JSON objects, which PaymentActivity receives along with the
 * unchanged passenger array. onCreate must run first, because the counters and prices it fills are
 * what the fare is computed from.
 */
package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.validation.Validation;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own next button, and onClick is the only path that moves forward from this
 * screen.
 */
public class ContactDetails extends ActionBarActivity implements View.OnClickListener {

    private static String TAG = ContactDetails.class.getSimpleName();
    private ProgressDialog pDialog;
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    private SQLiteDatabaseHandler db;
    private SessionManager session;
    /**
     * The unsuffixed prices, trip code and vehicle charge describe the outbound leg.
     */
    String shipAdultsPrice, shipChildrenPrice, shipInfantPrice, shipTripCodeManual, shipVehicleCharge;
    /**
     * The 1-suffixed values feed the return amount and every Return* key sent to payment.
     */
    String shipAdultsPrice1, shipChildrenPrice1, shipInfantPrice1, shipTripCodeManual1, shipVehicleCharge1;
    String fromCity_id, toCity_id, departureDate, returnDate, chooseRadioPTrip;
    String chooseRadioVVehicle, vehicleTrip, vehicleType, citizenType;
    String classType, priceType;
    String checkIbhar, fromCityBus, toCityBus;
    String vehicle_number, registration, expiry_date, mark_amp_model, owner_name;
    String clientCardNumber, jsonObjectBK;
    /**
     * Passenger counts per age group, filled once in onCreate from jsonObjectBK and used as
     * multipliers for each per-passenger price.
     */
    int aa = 0, cc = 0, ii = 0;
    String surchargeId, surchargePercent, surchargeTrip;
    /**
     * The amounts here are summed into Origin_VAT_Amount, and the 1-suffixed ones into
     * Return_VAT_Amount.
     */
    String adultsVatPer, adultsVatAmount, childVatPer, childVatAmount, infantVatPer, infantVatAmount;
    String adultsVatPer1, adultsVatAmount1, childVatPer1, childVatAmount1, infantVatPer1, infantVatAmount1;
    String vehicleVatPer, vehicleVatAmount, vehicleVatPer1, vehicleVatAmount1;

    AppCompatButton btn_next;

    EditText name, gsm, email_ID, remarks;
    Toolbar mToolbar;

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleHelper.onAttach before it is attached, so
        // resources are looked up through the returned context.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.contact_details);

        db = new SQLiteDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(this);
        // The dialog is set up as non-cancelable, so if shown it could not be dismissed by the
        // back key.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);

        // All values arrive as strings, and prices are parsed only when the button is pressed, so
        // a non-numeric value is not noticed here.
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

        // ship
        chooseRadioPTrip = getIntent().getStringExtra("chooseRadioPTrip");
        fromCity_id = getIntent().getStringExtra("fromCity_id");
        toCity_id = getIntent().getStringExtra("toCity_id");
        departureDate = getIntent().getStringExtra("departureDate");
        returnDate = getIntent().getStringExtra("returnDate");
        classType = getIntent().getStringExtra("classType");
        priceType = getIntent().getStringExtra("priceType");

        //car getting
        chooseRadioVVehicle = getIntent().getStringExtra("chooseRadioVVehicle");

        // vehicle
        vehicleType = getIntent().getStringExtra("vehicleType");
        citizenType = getIntent().getStringExtra("citizenType");
        vehicleTrip = getIntent().getStringExtra("vehicleTrip");

        //car detail
        checkIbhar = getIntent().getStringExtra("checkIbhar");
        fromCityBus = getIntent().getStringExtra("fromCityBus");
        toCityBus = getIntent().getStringExtra("toCityBus");
        // jsonObjectBK is parsed below only to count passengers, and it is forwarded unchanged to
        // PaymentActivity.
        jsonObjectBK = getIntent().getStringExtra("jsonObjectBK");
        vehicle_number = getIntent().getStringExtra("vehicle_number");
        registration = getIntent().getStringExtra("registration");
        expiry_date = getIntent().getStringExtra("expiry_date");
        mark_amp_model = getIntent().getStringExtra("mark_amp_model");
        owner_name = getIntent().getStringExtra("owner_name");

        // surcharge
        surchargeId = getIntent().getStringExtra("surchargeId");
        surchargePercent = getIntent().getStringExtra("surchargePercent");
        surchargeTrip = getIntent().getStringExtra("surchargeTrip");

        //Ship VAT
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

        //Vehicle VAT
        vehicleVatPer = getIntent().getStringExtra("vehicleVatPer");
        vehicleVatAmount = getIntent().getStringExtra("vehicleVatAmount");
        vehicleVatPer1 = getIntent().getStringExtra("vehicleVatPer1");
        vehicleVatAmount1 = getIntent().getStringExtra("vehicleVatAmount1");

        //action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The up arrow enabled here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.contact_details));

        name = (EditText) findViewById(R.id.name);
        gsm = (EditText) findViewById(R.id.gsm);
        email_ID = (EditText) findViewById(R.id.email_ID);
        remarks = (EditText) findViewById(R.id.remarks);

        btn_next = (AppCompatButton) findViewById(R.id.btn_next);
        final String language = LocaleHelper.getLanguage(this);
        // For Arabic the arrow drawable is placed on the left edge of the button; other languages
        // keep the layout's default.
        if (language.equals("ar")) {
            int imgResource = R.drawable.ic_left_white;
            btn_next.setCompoundDrawablesWithIntrinsicBounds(imgResource, 0, 0, 0);
        }

        btn_next.setOnClickListener(this);

        //setValues
        HashMap<String, String> user = db.getUserDetails();
        String clientName = user.get("name");
        String clientGSM = user.get("gsm");
        String clientEmail = user.get("email");
        clientCardNumber = user.get("cardNumber");

        name.setText(clientName);
        gsm.setText(clientGSM + "");
        email_ID.setText(clientEmail);

        // Counts passengers by AgeGroup; for example, entries Adult, Adult and Infant give aa=2,
        // cc=0, ii=1. Entries with no AgeGroup, a null one or any other value are not counted, and
        // if the string does not parse, the error is only printed and the counts stay at zero.
        try {
            JSONArray jsonArray = new JSONArray(jsonObjectBK);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                if (jsonObject.has("AgeGroup") && !jsonObject.isNull("AgeGroup")) {
                    if (jsonObject.getString("AgeGroup").equals("Adult")) {
                        aa++;
                    } else if (jsonObject.getString("AgeGroup").equals("Children")) {
                        cc++;
                    } else if (jsonObject.getString("AgeGroup").equals("Infant")) {
                        ii++;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                // Without a connection only an alert is shown and nothing is priced.
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                    alert.showAlertDialog(this, getString(R.string.connection_error), getString(R.string.connection_error_msg), false);
                } else {
                    // Invalid contact fields end the click here; any message to the user is left
                    // to Validation.
                    if (checkValidation()) {
                        // The zero starting values matter. return_amount stays 0 when the return
                        // prices fail to parse, and return_surcharge_amount is never changed, so
                        // the return leg never carries a surcharge.
                        float origin_amount = 0, origin_surcharge_amount = 0, return_amount = 0, return_surcharge_amount = 0, net_amount = 0;

                        try {
                            // The outbound fare is the passenger counts times the unit prices plus
                            // one vehicle charge. For example, 2 adults at 10, 1 child at 5, no
                            // infants and a vehicle at 20 give 45. If any of these values is not a
                            // number, the fare cannot be priced: the user is told and the booking
                            // does not go ahead.
                            origin_amount = (((aa * Float.parseFloat(shipAdultsPrice)) + (cc * Float.parseFloat(shipChildrenPrice)) + (ii * Float.parseFloat(shipInfantPrice)) + Float.parseFloat(shipVehicleCharge)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            Toast.makeText(this, getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // Unlike the outbound leg, a parse failure here does not stop the
                            // booking. The exception is thrown before the assignment, so
                            // return_amount keeps 0, for example when the return prices of a
                            // one-way trip are not numbers.
                            return_amount = (((aa * Float.parseFloat(shipAdultsPrice1)) + (cc * Float.parseFloat(shipChildrenPrice1)) + (ii * Float.parseFloat(shipInfantPrice1)) + Float.parseFloat(shipVehicleCharge1)));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // A surcharge applies only when surchargeId is a positive integer, and
                        // only to the outbound amount; for example, 5 percent of 45 gives 2.25.
                        if (Integer.parseInt(surchargeId) > 0) {
                            origin_surcharge_amount = (Float.parseFloat(surchargePercent) * origin_amount / 100);
                        }

                        // Example: outbound 45, return 30 and surcharge 2.25 give a net amount of
                        // 77.25.
                        net_amount = origin_amount + return_amount + origin_surcharge_amount + return_surcharge_amount;

                        //VAT
                        float Origin_VAT_Amount = Float.parseFloat(adultsVatAmount) + Float.parseFloat(childVatAmount) + Float.parseFloat(infantVatAmount) + Float.parseFloat(vehicleVatAmount);
                        // Each leg's VAT is the sum of the adult, child, infant and vehicle VAT
                        // amounts as received. Unlike the prices, these are not multiplied by the
                        // passenger counts.
                        float Return_VAT_Amount = Float.parseFloat(adultsVatAmount1) + Float.parseFloat(childVatAmount1) + Float.parseFloat(infantVatAmount1) + Float.parseFloat(vehicleVatAmount1);
                        float VATAmount = Origin_VAT_Amount + Return_VAT_Amount;

                        // Example: a net amount of 77.25 plus VAT of 4 gives a final amount of
                        // 81.25.
                        float finalAmount = net_amount + VATAmount;

                        // BD holds the booking and its amounts, BH the vehicle and BT the contact;
                        // each is turned into a string so it can travel as an Intent extra.
                        JSONObject jsonObjectBD = new JSONObject();
                        JSONObject jsonObjectBH = new JSONObject();
                        JSONObject jsonObjectBT = new JSONObject();

                        try {
                            // The price type, class and city IDs must be integer strings. They go
                            // in as JSON numbers, while the counts and amounts go in as text.
                            jsonObjectBD.put("PriceTypeID", Integer.parseInt(priceType));// ---Price Type ID
                            jsonObjectBD.put("Adults", String.valueOf(aa));
                            jsonObjectBD.put("Children", String.valueOf(cc));
                            jsonObjectBD.put("Infants", String.valueOf(ii));
                            jsonObjectBD.put("ServiceClassID", Integer.parseInt(classType));
                            jsonObjectBD.put("TripType", chooseRadioPTrip);
                            jsonObjectBD.put("OriginVehicleCharges", shipVehicleCharge);
                            jsonObjectBD.put("OriginAmount", String.valueOf(origin_amount));
                            jsonObjectBD.put("ReturnVehicleCharges", shipVehicleCharge1);
                            jsonObjectBD.put("ReturnAmount", String.valueOf(return_amount));
                            jsonObjectBD.put("OriginTripCodeManual", shipTripCodeManual);// ---Price Trip Code
                            jsonObjectBD.put("OriginTripDate", departureDate);
                            jsonObjectBD.put("ReturnTripCodeManual", shipTripCodeManual1);// ---Price Trip Code
                            jsonObjectBD.put("ReturnTripDate", returnDate);
                            jsonObjectBD.put("FromCityID", Integer.parseInt(fromCity_id));
                            jsonObjectBD.put("ToCityID", Integer.parseInt(toCity_id));

                            // The stored card number is sent only when checkIbhar is exactly
                            // "Ibhar"; otherwise the key is sent with an empty string.
                            if (checkIbhar.equals("Ibhar")) {
                                jsonObjectBD.put("IBHARCardNumber", clientCardNumber);
                            } else {
                                jsonObjectBD.put("IBHARCardNumber", "");
                            }

                            jsonObjectBD.put("SurchargeID", surchargeId);
                            jsonObjectBD.put("SurchargeTrip", surchargeTrip);
                            // IsOriginSurcharge uses the same surchargeId > 0 test as the amount,
                            // so the flag and OriginSurchargeAmount agree. The return side is
                            // always "False" with 0.0.
                            if (Integer.parseInt(surchargeId) > 0) {
                                jsonObjectBD.put("IsOriginSurcharge", "True");
                            } else {
                                jsonObjectBD.put("IsOriginSurcharge", "False");
                            }
                            jsonObjectBD.put("OriginSurchargeAmount", String.valueOf(origin_surcharge_amount));

                            jsonObjectBD.put("IsReturnSurcharge", "False");
                            jsonObjectBD.put("ReturnSurchargeAmount", String.valueOf(return_surcharge_amount));

                            // Amount is the final total including VAT, as text from
                            // String.valueOf, for example "81.25". The three VAT keys below go in
                            // as JSON numbers.
                            jsonObjectBD.put("Amount", String.valueOf(finalAmount));
                            jsonObjectBD.put("DeviceType", "Android");

                            jsonObjectBD.put("VATAmount", VATAmount);
                            jsonObjectBD.put("Origin_VAT_Amount", Origin_VAT_Amount);
                            jsonObjectBD.put("Return_VAT_Amount", Return_VAT_Amount);

                            //vehicle
                            if (vehicleType.equals("")) {
                                // An empty vehicle type is sent as the string "0"; otherwise the
                                // parsed numeric ID is sent.
                                jsonObjectBH.put("VehicleTypeID", "0");
                            } else {
                                jsonObjectBH.put("VehicleTypeID", Integer.parseInt(vehicleType));// ---Vehicle Type ID
                            }

                            jsonObjectBH.put("Citizen", citizenType);
                            jsonObjectBH.put("TravellingTrip", vehicleTrip);
                            jsonObjectBH.put("VehicleNumber", vehicle_number);
                            jsonObjectBH.put("Mulkiya", registration);
                            jsonObjectBH.put("ExpiryDate", expiry_date);
                            jsonObjectBH.put("MakeModel", mark_amp_model);
                            jsonObjectBH.put("OwnerName", owner_name);

                            jsonObjectBH.put("Origin_VAT_Per", vehicleVatPer);
                            jsonObjectBH.put("Origin_VAT_Amt", vehicleVatAmount);

                            // Empty return vehicle VAT values are sent as "0", while the outbound
                            // ones above are passed as received.
                            jsonObjectBH.put("Return_VAT_Per", vehicleVatPer1.equals("") ? "0" : vehicleVatPer1);

                            jsonObjectBH.put("Return_VAT_Amt", vehicleVatAmount1.equals("") ? "0" : vehicleVatAmount1);

                            //contact
                            jsonObjectBT.put("Name", name.getText().toString());
                            // Contact values are read from the fields at click time, so any edits
                            // the user made to the prefilled data are what gets sent.
                            jsonObjectBT.put("GSM", gsm.getText().toString());
                            jsonObjectBT.put("EmailAddress", email_ID.getText().toString());
                            jsonObjectBT.put("Remarks", remarks.getText().toString());

                            // The payment screen receives the three built objects, the original
                            // passenger array and the bus city extras. No finish() is called, so
                            // this screen stays below it on the back stack.
                            Intent in = new Intent(this, PaymentActivity.class);
                            in.putExtra("jsonObjectBD", jsonObjectBD.toString());
                            in.putExtra("jsonObjectBH", jsonObjectBH.toString());
                            in.putExtra("jsonObjectBK", jsonObjectBK);
                            in.putExtra("jsonObjectBT", jsonObjectBT.toString());

                            in.putExtra("fromCityBus", fromCityBus);
                            in.putExtra("toCityBus", toCityBus);

                            startActivity(in);

                        } catch (JSONException e) {
                            // A JSONException skips startActivity, leaving the user on this screen
                            // with only a printed stack trace.
                            e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Every check runs even after an earlier one fails, rather than stopping at the first, so all
     * three validators are called on each press.
     */
    private boolean checkValidation() {
        boolean ret = true;

        if (!Validation.hasText(name)) ret = false;
        if (!Validation.hasMobile(gsm)) ret = false;
        if (!Validation.isEmailAddress(email_ID, true)) ret = false;

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
