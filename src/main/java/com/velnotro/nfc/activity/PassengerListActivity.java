package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.DataStore;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.model.PassUserDetail;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.volley.AppController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener; onClick dispatches on the view id. State moves one way: Intent
 * extras into fields in onCreate, network rows into SQLite, SQLite rows into passUserDetailList,
 * and ticked rows back out as extras of the next screen.
 */
public class PassengerListActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Used only by VolleyLog in the last branch of handleVolleyError.
     */
    private static String TAG = PassengerListActivity.class.getSimpleName();
    Toolbar mToolbar;
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    private ProgressDialog pDialog;
    private SessionManager session;
    ConnectionDetector cd;
    //Alert Dialog Manager
    AlertDialogManager alert = new AlertDialogManager();
    /**
     * Opened in onCreate and used by both fetches, by allMemberList and by every adapter write;
     * the adapter rewrites a passenger row on each bind, each visa keystroke and each meal choice.
     */
    private SQLiteDatabaseHandler db;
    /**
     * This same ArrayList object is handed to the adapter as passengerItems, so it is only filled
     * with addAll and emptied with clear; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private ArrayList<PassUserDetail> passUserDetailList = new ArrayList<>();
    private TextView all_total, surcharge, vat, net_total;
    private AppCompatButton btn_next;
    /**
     * Values taken from the launching Intent in onCreate. Most are only forwarded to the next
     * screen; the prices, vehicle charges, surcharge and VAT amounts also feed the totals in the
     * checkbox listener, where the names ending in 1 make up the return leg. All stay strings and
     * are parsed again on every tick.
     */
    String citizenType, classType, vehicleTrip, chooseRadioVVehicle, vehicleType, checkIbhar, fromCityBus, toCityBus,
            classNameType, chooseRadioPTrip, fromCity_id, toCity_id, departureDate, returnDate, priceType,
            shipAdultsPrice, shipChildrenPrice, shipInfantPrice, shipTripCodeManual, shipVehicleCharge, ship_seats,
            shipAdultsPrice1, shipChildrenPrice1, shipInfantPrice1, shipTripCodeManual1, shipVehicleCharge1, ship_seats1,
            surchargeId, surchargePercent, surchargeTrip, adultsVatPer, adultsVatAmount, childVatPer, childVatAmount,
            infantVatPer, infantVatAmount, adultsVatPer1, adultsVatAmount1, childVatPer1, childVatAmount1, infantVatPer1,
            infantVatAmount1, vehicleVatPer, vehicleVatAmount, vehicleVatPer1, vehicleVatAmount1;
    /**
     * Largest number of adults plus children the trip allows, or -1 when no limit applies; it
     * stays 0 if chooseRadioPTrip is neither Oneway nor Return.
     */
    int checkSeats;
    /**
     * Codes of passengers already in the local table, read once in onCreate and not refreshed as
     * the fetches add rows; the fetches skip any row whose code is in it.
     */
    ArrayList<String> passengerCodeList;
    /**
     * Both member fetches are queued under this tag, so onDestroy can cancel whichever one is in
     * flight with one call.
     */
    String tag_passenger_list = "req_passenger_list";
    /**
     * Counts of ticked adults, children and infants. The checkbox listener moves one of them by
     * one per tick and recomputes all totals from them; onActivityResult sets them back to 0
     * together with the totals.
     */
    int aa = 0, cc = 0, ii = 0;

    /**
     * Replaces the base context with the one LocaleHelper.onAttach returns, before any resource
     * lookup in this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.onAttach(this);

        setContentView(R.layout.passenger_list_activity);

        // The handler must exist before getPassCode below and before either fetch reads the user
        // details.
        db = new SQLiteDatabaseHandler(getApplicationContext());
        passengerCodeList = db.getPassCode();

        // session manager
        session = new SessionManager(getApplicationContext());
        // Connection detector class
        cd = new ConnectionDetector(this);

        // Progress dialog
        pDialog = new ProgressDialog(PassengerListActivity.this);
        // Not cancelable, so the back key does not dismiss it while a fetch runs; only hidepDialog
        // closes it.
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);

        // An extra missing from the Intent comes back as null. The seat and trip fields are parsed
        // right below; the price, surcharge and VAT fields are parsed only when a checkbox
        // changes.
        shipAdultsPrice = getIntent().getStringExtra("shipAdultsPrice");
        shipChildrenPrice = getIntent().getStringExtra("shipChildrenPrice");
        shipInfantPrice = getIntent().getStringExtra("shipInfantPrice");
        shipTripCodeManual = getIntent().getStringExtra("shipTripCodeManual");
        shipVehicleCharge = getIntent().getStringExtra("shipVehicleCharge");
        ship_seats = getIntent().getStringExtra("ship_seats");
        shipAdultsPrice1 = getIntent().getStringExtra("shipAdultsPrice1");
        shipChildrenPrice1 = getIntent().getStringExtra("shipChildrenPrice1");
        shipInfantPrice1 = getIntent().getStringExtra("shipInfantPrice1");
        shipTripCodeManual1 = getIntent().getStringExtra("shipTripCodeManual1");
        shipVehicleCharge1 = getIntent().getStringExtra("shipVehicleCharge1");
        ship_seats1 = getIntent().getStringExtra("ship_seats1");

        chooseRadioPTrip = getIntent().getStringExtra("chooseRadioPTrip");
        fromCity_id = getIntent().getStringExtra("fromCity_id");
        toCity_id = getIntent().getStringExtra("toCity_id");
        departureDate = getIntent().getStringExtra("departureDate");
        returnDate = getIntent().getStringExtra("returnDate");
        classNameType = getIntent().getStringExtra("classNameType");
        classType = getIntent().getStringExtra("classType");
        priceType = getIntent().getStringExtra("priceType");
        chooseRadioVVehicle = getIntent().getStringExtra("chooseRadioVVehicle");
        vehicleType = getIntent().getStringExtra("vehicleType");
        citizenType = getIntent().getStringExtra("citizenType");
        vehicleTrip = getIntent().getStringExtra("vehicleTrip");
        checkIbhar = getIntent().getStringExtra("checkIbhar");
        fromCityBus = getIntent().getStringExtra("fromCityBus");
        toCityBus = getIntent().getStringExtra("toCityBus");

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

        // A negative seat count on one leg means that leg sets no limit, so the other leg's count
        // is used; with both negative the limit becomes -1 and the seat check in onClick is
        // skipped. Otherwise the smaller count wins. Example: a return trip with ship_seats 5 and
        // ship_seats1 3 gives checkSeats 3, while 5 and -1 give 5.
        if (chooseRadioPTrip.equals("Oneway")) {
            checkSeats = Integer.parseInt(ship_seats);
        } else if (chooseRadioPTrip.equals("Return")) {
            if (Integer.parseInt(ship_seats) < 0 && Integer.parseInt(ship_seats1) < 0) {
                checkSeats = -1;
            } else if (Integer.parseInt(ship_seats) < 0) {
                checkSeats = Integer.parseInt(ship_seats1);
            } else if (Integer.parseInt(ship_seats1) < 0) {
                checkSeats = Integer.parseInt(ship_seats);
            } else if (Integer.parseInt(ship_seats) < Integer.parseInt(ship_seats1)) {
                checkSeats = Integer.parseInt(ship_seats);
            } else {
                checkSeats = Integer.parseInt(ship_seats1);
            }
        }

        Log.d("checkSeats", String.valueOf(checkSeats));


        // Toolbar
        mToolbar = findViewById(R.id.toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected as a back press.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.member_details));

        // view "Ibhar" passengers or the user's own members
        if (checkIbhar.equals("Ibhar")) {
            // Either fetch only queues a request; rows appear once the response has been stored
            // and allMemberList runs, and allMemberList relies on mAdapter, which is assigned
            // further down in this method.
            makeJsonPassengerIbharList();
        } else {
            makeJsonPassengerList();
        }


        //recyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_by_passenger_list);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(PassengerListActivity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new PassengerListAdapter(PassengerListActivity.this, passUserDetailList);

        mRecyclerView.setNestedScrollingEnabled(false);
        // The adapter shares passUserDetailList, which is still empty at this point and fills when
        // a fetch completes.
        mRecyclerView.setAdapter(mAdapter);

        all_total = findViewById(R.id.all_total);
        surcharge = findViewById(R.id.surcharge);
        vat = findViewById(R.id.vat);
        net_total = findViewById(R.id.net_total);

        btn_next = findViewById(R.id.btn_next);
        // For the language code "ar" the button shows ic_left_white at its start; other languages
        // keep the drawable from the layout.
        if (LocaleHelper.getLanguage(this).equals("ar")){
            btn_next.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_left_white, 0, 0, 0);
        }
        btn_next.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // btn_next is the only id handled; a click on any other view falls through the switch and
        // does nothing.
        switch (v.getId()) {
            case R.id.btn_next:
                // Without a connection nothing is checked or sent; only the alert shows.
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                    alert.showAlertDialog(PassengerListActivity.this, getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                } else {
                    // ss counts the ticked adults and children, the passengers held against the
                    // seat limit; infants add nothing to it. nextFlag becomes 1 as soon as any
                    // passenger is ticked.
                    int ss = 0;
                    int nextFlag = 0;

                    // Holds each ticked passenger as one JSON object string.
                    ArrayList<String> passengerDetailsArrayList = new ArrayList<>();
                    for (PassUserDetail model : passUserDetailList) {
                        // Rows are read in list order, so the array sent on keeps the order shown
                        // on screen.
                        if (model.isSelected()) {
                            nextFlag = 1;
                            JSONObject jsonObjectBK = new JSONObject();
                            try {
                                // Pass types are matched against the same translated strings the
                                // adapter writes and mapped to fixed English age groups. A type
                                // that matches none leaves ageGroup null, and JSONObject.put with
                                // a null value leaves the AgeGroup key out.
                                String ageGroup = null;
                                // A ticked passenger with no pass type throws NullPointerException
                                // on this equals; the catch below leaves that passenger out of the
                                // array, but nextFlag is already 1.
                                if (model.getPass_userPassType().equals(getString(R.string.infant))){
                                    ageGroup = "Infant";
                                } else if (model.getPass_userPassType().equals(getString(R.string.children))){
                                    ageGroup = "Children";
                                    ss += 1;
                                } else if (model.getPass_userPassType().equals(getString(R.string.adult))){
                                    ageGroup = "Adult";
                                    ss += 1;
                                }

                                jsonObjectBK.put("AgeGroup", ageGroup);
                                // These fields go in as the getters return them, so a null result
                                // likewise leaves its key out.
                                jsonObjectBK.put("PassengerName", model.getPass_userName());
                                jsonObjectBK.put("BirthDate", model.getPass_userDob());
                                // a member without a nationality ID is sent with none
                                jsonObjectBK.put("NationalityID", model.getPass_userNationality_ID() == null ? JSONObject.NULL : Integer.parseInt(model.getPass_userNationality_ID()));
                                jsonObjectBK.put("Gender", model.getPass_userGender());
                                jsonObjectBK.put("IDCard", model.getPass_userIDcardNo());
                                jsonObjectBK.put("IDCardType", model.getPass_userIDType());

                                jsonObjectBK.put("MealType", model.getPass_userMeal());
                                // VisaNumber goes out as "0" whatever was typed in the row's visa
                                // field.
                                jsonObjectBK.put("VisaNumber", "0");
                                // Stored as text so the list can later be joined into one array
                                // string.
                                passengerDetailsArrayList.add(jsonObjectBK.toString());
                            }catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Log.d("mealType", passengerDetailsArrayList.toString());
                    if (nextFlag == 1) {
                        Log.d("checkSeats", String.valueOf(checkSeats));
                        Log.d("checkSeats1", String.valueOf(ss));
                        // Only adults and children are held against the seat limit. Example:
                        // checkSeats 3 with two adults, one child and one infant ticked gives ss 3
                        // and passes; a third adult makes ss 4 and shows the no-seats dialog. A
                        // limit of -1 skips this test.
                        if (checkSeats != -1 && checkSeats < ss) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(PassengerListActivity.this);
                            alertDialog.setMessage(R.string.no_seats_available);
                            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            alertDialog.show();
                        } else {
                            // ss of 0 here means the ticked passengers are all infants or have no
                            // adult or child type; that selection gets the no_go_infant dialog and
                            // nothing is started.
                            if (ss != 0) {
                                // The NoVehicle path goes straight to ContactDetails with the same
                                // values VehicleDetails gets below, plus five vehicle fields.
                                if (chooseRadioVVehicle.equals("NoVehicle")) {
                                    Intent in = new Intent(PassengerListActivity.this, ContactDetails.class);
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
                                    // ArrayList.toString joins the object strings as "[a, b]",
                                    // which is valid JSON array text; two passengers give "[{...},
                                    // {...}]". If every ticked row was dropped by the catch above,
                                    // it is "[]".
                                    in.putExtra("jsonObjectBK", passengerDetailsArrayList.toString());
                                    // The five vehicle fields go out as empty strings on this
                                    // path.
                                    in.putExtra("vehicle_number", "");
                                    in.putExtra("registration", "");
                                    in.putExtra("expiry_date", "");
                                    in.putExtra("mark_amp_model", "");
                                    in.putExtra("owner_name", "");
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

                                    // Started without a request code, so this screen stays on the
                                    // back stack and gets nothing back.
                                    startActivity(in);
                                } else {
                                    // Every chooseRadioVVehicle value other than NoVehicle leads
                                    // here, with the same extras as above minus the five vehicle
                                    // fields.
                                    Intent in = new Intent(PassengerListActivity.this, VehicleDetails.class);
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
                                    in.putExtra("jsonObjectBK", passengerDetailsArrayList.toString());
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

                                    startActivity(in);
                                }
                            } else {
                                // Shown when the selection holds no adult or child.
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PassengerListActivity.this);
                                alertDialog.setMessage(R.string.no_go_infant);
                                alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            }

                        }
                    } else {
                        // Reached when no row is ticked, including when the list is empty.
                        Toast.makeText(PassengerListActivity.this, getString(R.string.please_select_member), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * The guard keeps repeated calls from showing the dialog twice.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Does nothing when the dialog is not showing, so the response, error and onDestroy paths can
     * each call it.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /** A member request still out when the screen goes, and its dialog, go with it. */
    @Override
    protected void onDestroy() {
        // Both fetches share tag_passenger_list, so this one call covers either.
        AppController.getInstance().getRequestQueue().cancelAll(tag_passenger_list);
        // The dialog is dismissed before the window goes, so it is not left attached to a
        // destroyed activity.
        hidepDialog();
        super.onDestroy();
    }

    /**
     * Fetches the "Ibhar" passengers for the user's card number and stores new ones in the local database
     */
    private void makeJsonPassengerIbharList() {

        // Fetching user details from sqlite
        HashMap<String, String> clientInfo = db.getUserDetails();
        // Card number from the local user table; it is the only POST parameter of this request.
        final String clientCardNumber = clientInfo.get("cardNumber");
        Log.d("clientCardNumber", clientCardNumber);

        // Stays up until onResponse or onErrorResponse hides it.
        showpDialog();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.ferryline.example/Webservice/WebServiceIos/IbharMemberList", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                hidepDialog();

                try {
                    // This endpoint answers with a bare JSON array. An empty or non-array body
                    // throws here and ends in the JSONException toast, so the length check below
                    // only sees bodies that parsed.
                    JSONArray jsonArray = new JSONArray(response);

                    if (response != null && response.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            PassUserDetail passUserDetail = new PassUserDetail();

                            // The key is the ID card number followed by the passenger name, the
                            // same string stored as the pass code below. getString throws if
                            // either field is missing, which stops the whole loop in the catch and
                            // skips allMemberList.
                            if (!passengerCodeList.contains(object.getString("IDCardNo") + object.getString("PassengerName"))) {
                                // && binds tighter than ||, so the code is set when either
                                // MemberCode or PassengerName is present and not null; it is built
                                // from IDCardNo and PassengerName either way.
                                if (object.has("MemberCode") && !object.isNull("MemberCode") ||
                                        object.has("PassengerName") && !object.isNull("PassengerName")) {
                                    passUserDetail.setPass_userCode(object.getString("IDCardNo") + object.getString("PassengerName"));
                                }
                                if (object.has("IDCardNo") && !object.isNull("IDCardNo")) {
                                    passUserDetail.setPass_userIDcardNo(object.getString("IDCardNo"));
                                }
                                if (object.has("PassengerName") && !object.isNull("PassengerName")) {
                                    passUserDetail.setPass_userName(object.getString("PassengerName"));
                                }
                                if (object.has("BirthDate") && !object.isNull("BirthDate")) {
                                    passUserDetail.setPass_userDob(object.getString("BirthDate"));

                                    Log.d("departureDate", departureDate);
                                    Log.d("departureDate1", object.getString("BirthDate"));
                                    // Now first parse your dates
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    Date date1 = null, date2 = null;
                                    try {
                                        date1 = sdf.parse(departureDate);
                                        date2 = sdf.parse(object.getString("BirthDate"));
                                    } catch (ParseException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    // Calculate difference in milliseconds; a birth date not
                                    // yyyy-MM-dd counts as -1 day, which sets no pass type.
                                    long different = date1 == null || date2 == null ? -24 * 60 * 60 * 1000 : date1.getTime() - date2.getTime();
                                    // Division truncates toward zero, so a gap short of a full day
                                    // by any amount counts as the lower day; the -1 day fallback
                                    // divides to exactly -1.
                                    long diffDays = different / (24 * 60 * 60 * 1000);
                                    Log.d("diffDays", String.valueOf(diffDays));

                                    // Age group by whole days between birth and departure: 0 to
                                    // 1095 is infant, 1096 to 4380 children, above 4380 adult, and
                                    // a negative count sets no type. Example: 1000 days gives
                                    // infant, 2000 children, 5000 adult.
                                    if (diffDays >= 0 && diffDays <= 1095/*3* 365*/) {
                                        passUserDetail.setPass_userPassType(getString(R.string.infant));
                                    } else if (diffDays > 1095/*3* 365*/ && diffDays <= 4380/*12* 365*/) {
                                        passUserDetail.setPass_userPassType(getString(R.string.children));
                                    } else if (diffDays > 4380/*12* 365*/) {
                                        passUserDetail.setPass_userPassType(getString(R.string.adult));
                                    }


                                }
                                if (object.has("Nationality") && !object.isNull("Nationality")) {
                                    passUserDetail.setPass_userNationality(object.getString("Nationality"));
                                }
                                if (object.has("NationalityID") && !object.isNull("NationalityID")) {
                                    passUserDetail.setPass_userNationality_ID(object.getString("NationalityID"));
                                }
                                if (object.has("IDCardType") && !object.isNull("IDCardType")) {
                                    passUserDetail.setPass_userIDType(object.getString("IDCardType"));
                                }
                                if (object.has("Gender") && !object.isNull("Gender")) {
                                    passUserDetail.setPass_userGender(object.getString("Gender"));
                                }
                                if (object.has("MealType") && !object.isNull("MealType")) {
                                    passUserDetail.setPass_userMeal(object.getString("MealType"));
                                }
                                // Marks the row as an Ibhar passenger; the adapter hides the edit
                                // control for exactly this value.
                                passUserDetail.setPass_IsDelete("Ibhar");

                                // Only rows whose code was not in passengerCodeList are inserted;
                                // known ones stay as stored.
                                db.addPassengerUsersItem(passUserDetail);
                            }
                        }

                        // Reloads every row getAllPassengerUsers returns, not only the ones just
                        // added.
                        allMemberList();
                    } else {
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Hides the dialog before handing off; handleVolleyError hides it again, which
                // hidepDialog ignores.
                hidepDialog();
                handleVolleyError(volleyError);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to member list url
                Map<String, String> params = new HashMap<String, String>();
                params.put("CardNumber", clientCardNumber);
                return params;
            }
        };

        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // 500000 ms per attempt, about 8 minutes 20 seconds, with 0 retries, so the backoff
        // multiplier never applies and a slow server is waited on once.
        AppController.getInstance().addToRequestQueue(stringRequest, tag_passenger_list);

    }

    /**
     * Fetches the user's members and stores new ones in the local database
     */
    private void makeJsonPassengerList() {

        // Fetching user details from sqlite
        HashMap<String, String> clientInfo = db.getUserDetails();
        // User name from the local user table; it is the only POST parameter of this request.
        final String clientUserName = clientInfo.get("userName");

        showpDialog();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.ferryline.example/Webservice/WebServiceIos/ViewMember", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                hidepDialog();

                try {
                    // This endpoint answers with an object holding MemberList. A body without
                    // MemberList only hides the dialog: no rows are stored, allMemberList is not
                    // called and the list stays empty.
                    JSONObject jsonObject = new JSONObject(response);

                    if (response != null && response.length() > 0) {
                        if (jsonObject.has("MemberList") && !jsonObject.isNull("MemberList")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("MemberList");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                PassUserDetail passUserDetail = new PassUserDetail();
                                // Dedup here uses the server's MemberCode, which is also stored as
                                // the pass code; a missing MemberCode throws and ends the loop in
                                // the catch below.
                                if (!passengerCodeList.contains(object.getString("MemberCode"))) {
                                    if (object.has("MemberCode") && !object.isNull("MemberCode")) {
                                        passUserDetail.setPass_userCode(object.getString("MemberCode"));
                                    }
                                    if (object.has("IDCardNo") && !object.isNull("IDCardNo")) {
                                        passUserDetail.setPass_userIDcardNo(object.getString("IDCardNo"));
                                    }
                                    if (object.has("MemberName") && !object.isNull("MemberName")) {
                                        passUserDetail.setPass_userName(object.getString("MemberName"));
                                    }
                                    if (object.has("Birthdate") && !object.isNull("Birthdate")) {
                                        passUserDetail.setPass_userDob(object.getString("Birthdate"));

                                        Log.d("departureDate", departureDate);
                                        Log.d("departureDate1", object.getString("Birthdate"));
                                        // Now first parse your dates
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                        Date date1 = null, date2 = null;
                                        try {
                                            date1 = sdf.parse(departureDate);
                                            date2 = sdf.parse(object.getString("Birthdate"));
                                        } catch (ParseException | NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                        // Calculate difference in milliseconds; a birth date not
                                        // yyyy-MM-dd counts as -1 day, which sets no pass type.
                                        long different = date1 == null || date2 == null ? -24 * 60 * 60 * 1000 : date1.getTime() - date2.getTime();
                                        long diffDays = different / (24 * 60 * 60 * 1000);
                                        Log.d("diffDays", String.valueOf(diffDays));

                                        // The same day bands as in the Ibhar fetch and in the
                                        // adapter bind.
                                        if (diffDays >= 0 && diffDays <= 1095/*3* 365*/) {
                                            passUserDetail.setPass_userPassType(getString(R.string.infant));
                                        } else if (diffDays > 1095/*3* 365*/ && diffDays <= 4380/*12* 365*/) {
                                            passUserDetail.setPass_userPassType(getString(R.string.children));
                                        } else if (diffDays > 4380/*12* 365*/) {
                                            passUserDetail.setPass_userPassType(getString(R.string.adult));
                                        }

                                    }
                                    if (object.has("Nationality") && !object.isNull("Nationality")) {
                                        passUserDetail.setPass_userNationality(object.getString("Nationality"));
                                    }
                                    if (object.has("NationalityID") && !object.isNull("NationalityID")) {
                                        passUserDetail.setPass_userNationality_ID(object.getString("NationalityID"));
                                    }
                                    if (object.has("IDCardType") && !object.isNull("IDCardType")) {
                                        passUserDetail.setPass_userIDType(object.getString("IDCardType"));
                                    }
                                    if (object.has("Gender") && !object.isNull("Gender")) {
                                        passUserDetail.setPass_userGender(object.getString("Gender"));
                                    }

                                    // A new member's default meal is the MealTypeName of the first
                                    // MealList entry in the stored dropdown response. An empty
                                    // MealList makes getJSONObject(0) throw, caught just below, so
                                    // the meal stays unset until the row's spinner reports a
                                    // choice.
                                    if (new DataStore(getApplicationContext()).getDropResponse() != null &&
                                            new DataStore(getApplicationContext()).getDropResponse().length() > 0) {
                                        try {
                                            JSONObject jsonObject1 = new JSONObject(new DataStore(getApplicationContext()).getDropResponse());
                                            if (jsonObject1.has("MealList") && !jsonObject1.isNull("MealList")) {
                                                JSONArray jsonMealType = jsonObject1.getJSONArray("MealList");

                                                passUserDetail.setPass_userMeal(jsonMealType.getJSONObject(0).getString("MealTypeName"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // IsDelete is stored as sent; the adapter hides the edit
                                    // control only when it equals Ibhar.
                                    if (object.has("IsDelete") && !object.isNull("IsDelete")) {
                                        passUserDetail.setPass_IsDelete(object.getString("IsDelete"));
                                    }

                                    db.addPassengerUsersItem(passUserDetail);
                                }
                            }

                            // Runs only when MemberList was present.
                            allMemberList();

                        }

                    } else {
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hidepDialog();
                handleVolleyError(volleyError);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters to member list url
                Map<String, String> params = new HashMap<String, String>();
                params.put("UserName", clientUserName);
                return params;
            }
        };

        // Adding request to request queue
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Same timeout, retry count and tag as the Ibhar fetch.
        AppController.getInstance().addToRequestQueue(stringRequest, tag_passenger_list);
    }

    /**
     * Appends rather than replaces, so a caller that reloads must clear passUserDetailList first,
     * as onActivityResult does; after a fetch the list starts empty. notifyDataSetChanged rebinds
     * the visible rows, and each bind writes its passenger back to the database.
     */
    private void allMemberList() {
        passUserDetailList.addAll(db.getAllPassengerUsers());
        mAdapter.notifyDataSetChanged();
        // The hint to add a member shows only when the database returned no rows.
        if (passUserDetailList.isEmpty()) {
            Toast.makeText(PassengerListActivity.this, getString(R.string.no_member_add_member), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Picks the message by error type. In Volley NoConnectionError extends NetworkError, so it has
     * to be tested in the first branch to get the timeout text instead of the network one.
     */
    private void handleVolleyError(VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ServerError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof NetworkError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ParseError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else {
            // Any other VolleyError is logged and its own message shown.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 102 is the request code the row edit control starts NewTempUserDetailActivity with.
        if (requestCode == 102) {
            try {
                // When the editor returns without an Intent, data is null and the
                // NullPointerException is caught, leaving the list as it was; only a non-null
                // addEditMember triggers the reload.
                String addEditMember = data.getStringExtra("addEditMember");
                if (addEditMember != null) {
                    // Counters go back to 0 and the four totals show OMR 0.000, the same text
                    // format the checkbox listener writes, before the list is rebuilt from the
                    // database.
                    aa = 0;
                    cc = 0;
                    ii = 0;
                    all_total.setText("OMR " + "0.000");
                    surcharge.setText("OMR " + "0.000");
                    vat.setText("OMR " + "0.000");
                    net_total.setText("OMR " + "0.000");
                    // clear, not a new list, because the adapter holds this same object.
                    passUserDetailList.clear();
                    allMemberList();
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts as a back press.
            case android.R.id.home:
                super.onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Adapter over the activity's passUserDetailList. Besides showing rows it writes each
     * passenger back to the database on bind, on visa edits and on meal choices, and its checkbox
     * listener drives the activity's counters and total views.
     */
    private class PassengerListAdapter extends RecyclerView.Adapter<PassengerListAdapter.ViewHolder> {

        Context context;
        /**
         * Meal names and ids from the stored dropdown data, rebuilt on every bind; list feeds the
         * meal spinner and list_id is filled in step with it.
         */
        List<String> list;
        List<String> list_id;
        ArrayList<PassUserDetail> passengerItems;
        private DataStore dataStorePref;
        /**
         * Meal ids and names of the last service class that matched classNameType and had
         * Mealdata; they are fields, so they carry over from one bind to the next.
         */
        String[] str1 = {}, str2 = {};
        int flag;
        String tag_all_list = "req_all_list";

        // Provide a suitable constructor (depends on the kind of dataset)
        public PassengerListAdapter(Context context, ArrayList<PassUserDetail> passengerItems) {
            this.context = context;
            this.passengerItems = passengerItems;
            // Gives access to the stored dropdown response that makeJsonAllList parses.
            dataStorePref = new DataStore(context);

        }

        // Create new views (invoked by the layout manager)
        @Override
        public PassengerListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
            // Rows are inflated without attaching; the RecyclerView attaches them itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.passenger_row_list, parent, false);
            PassengerListAdapter.ViewHolder vh = new PassengerListAdapter.ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final PassengerListAdapter.ViewHolder holder, final int position) {

            // Each bind recomputes the pass type from the birth date against departureDate and
            // writes the passenger back to the database. The stored type therefore always follows
            // the current trip's date, when departureDate and the birth date both parse as
            // yyyy-MM-dd.
            final PassUserDetail passUserDetail = passengerItems.get(position);

            holder.pass_userIDcardNo.setText(getString(R.string.idcard_no) + " : " + passUserDetail.getPass_userIDcardNo());
            holder.pass_userName.setText(passUserDetail.getPass_userName());
            holder.pass_userIDType.setText(passUserDetail.getPass_userIDType());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date date1 = null, date2 = null;
            try {
                date1 = sdf.parse(departureDate);
                date2 = sdf.parse(passUserDetail.getPass_userDob());
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
            // Calculate difference in milliseconds. A birth date missing or not yyyy-MM-dd counts
            // as -1 day, which sets no pass type and keeps the stored one.
            long different = date1 == null || date2 == null ? -24 * 60 * 60 * 1000 : date1.getTime() - date2.getTime();
            long diffDays = different / (24 * 60 * 60 * 1000);
            Log.d("diffDays", String.valueOf(diffDays));

            // Only the pass type below gets a new value; these set calls pass back what their own
            // getters return.
            passUserDetail.setPass_userCode(passUserDetail.getPass_userCode());
            passUserDetail.setPass_userIDcardNo(passUserDetail.getPass_userIDcardNo());
            passUserDetail.setPass_userName(passUserDetail.getPass_userName());
            passUserDetail.setPass_userDob(passUserDetail.getPass_userDob());
            passUserDetail.setPass_userNationality(passUserDetail.getPass_userNationality());
            passUserDetail.setPass_userNationality_ID(passUserDetail.getPass_userNationality_ID());
            passUserDetail.setPass_userIDType(passUserDetail.getPass_userIDType());
            passUserDetail.setPass_userGender(passUserDetail.getPass_userGender());

            // The bands are closed at the top: 1095 days is still infant and 4380 still children.
            if (diffDays >= 0 && diffDays <= 1095/*3* 365*/) {
                passUserDetail.setPass_userPassType(getString(R.string.infant));
            } else if (diffDays > 1095/*3* 365*/ && diffDays <= 4380/*12* 365*/) {
                passUserDetail.setPass_userPassType(getString(R.string.children));
            } else if (diffDays > 4380/*12* 365*/) {
                passUserDetail.setPass_userPassType(getString(R.string.adult));
            }


            passUserDetail.setPass_IsDelete(passUserDetail.getPass_IsDelete());
            passUserDetail.setPass_userVisaNo(passUserDetail.getPass_userVisaNo());
            passUserDetail.setPass_userMeal(passUserDetail.getPass_userMeal());

            // Written on every bind, including each rebind after notifyDataSetChanged or
            // scrolling.
            db.upDatePassengerUsersItem(passUserDetail);


            holder.pass_userPassType.setText(passUserDetail.getPass_userPassType());
            // the watcher of this holder's last bind holds an older copy of a passenger
            holder.pass_userVisaNo.removeTextChangedListener(holder.visaWatcher);
            // The text is set while no watcher is attached, so showing a stored visa number writes
            // nothing back.
            if (passUserDetail.getPass_userVisaNo() != null) {
                holder.pass_userVisaNo.setText(String.valueOf(passUserDetail.getPass_userVisaNo()));
            } else {
                holder.pass_userVisaNo.setText("");
            }

            // Ibhar rows hide the edit control; every other row shows it and gets a new touch
            // listener on each bind.
            if (passUserDetail.getPass_IsDelete().equals("Ibhar")) {
                holder.relative_edit.setVisibility(View.GONE);
            } else {
                holder.relative_edit.setVisibility(View.VISIBLE);
                holder.relative_edit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only a finger lifted opens the editor, once a tap; a scroll gives the
                        // row ACTION_CANCEL instead.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            Intent intent = new Intent(context, NewTempUserDetailActivity.class);
                            // position is the one captured at this bind; the passenger is passed
                            // whole as the editMember extra, and the result comes back to
                            // onActivityResult as request 102.
                            intent.putExtra("editMember", passengerItems.get(position));
                            startActivityForResult(intent, 102);
                        }
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling still runs.
                        return false;
                    }
                });
            }

            // Fills the meal spinner for this row from the stored dropdown data on every bind.
            makeJsonAllList(holder, position);

            // Kept in holder.visaWatcher so the next bind of this holder can take it off before
            // setting text.
            holder.pass_userVisaNo.addTextChangedListener(holder.visaWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    passUserDetail.setPass_userCode(passUserDetail.getPass_userCode());
                    passUserDetail.setPass_userIDcardNo(passUserDetail.getPass_userIDcardNo());
                    passUserDetail.setPass_userName(passUserDetail.getPass_userName());
                    passUserDetail.setPass_userDob(passUserDetail.getPass_userDob());
                    passUserDetail.setPass_userNationality(passUserDetail.getPass_userNationality());
                    passUserDetail.setPass_userNationality_ID(passUserDetail.getPass_userNationality_ID());
                    passUserDetail.setPass_userIDType(passUserDetail.getPass_userIDType());
                    passUserDetail.setPass_userGender(passUserDetail.getPass_userGender());
                    passUserDetail.setPass_userPassType(passUserDetail.getPass_userPassType());
                    passUserDetail.setPass_IsDelete(passUserDetail.getPass_IsDelete());
                    // Each change, down to a single character, stores the whole field as the visa
                    // number and writes the row.
                    passUserDetail.setPass_userVisaNo(holder.pass_userVisaNo.getText().toString());

                    // With no meal stored yet, spi_meal is used: the meal last chosen in any row's
                    // spinner, or null if no spinner has reported yet.
                    if (passUserDetail.getPass_userMeal() != null) {
                        passUserDetail.setPass_userMeal(passUserDetail.getPass_userMeal());
                    } else {
                        passUserDetail.setPass_userMeal(spi_meal);
                    }

                    db.upDatePassengerUsersItem(passUserDetail);

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // The checkbox label is the pass type, so a passenger without one shows an empty
            // label.
            holder.select_checkBox.setText(passUserDetail.getPass_userPassType());
            // The listener is cleared before setChecked so that restoring a recycled holder's tick
            // does not fire the previous row's listener and move the counters.
            holder.select_checkBox.setOnCheckedChangeListener(null);
            holder.select_checkBox.setChecked(passengerItems.get(position).isSelected());
            holder.select_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The tick is stored through holder.getAdapterPosition() while the reads below
                    // use the bound position; both name the same row unless items moved since the
                    // bind.
                    passengerItems.get(holder.getAdapterPosition()).setSelected(b);
                    // Which counter moves depends on the pass type set at bind; a passenger with
                    // none moves no counter but still recomputes the totals.
                    if (getString(R.string.adult).equals(passUserDetail.getPass_userPassType())) {
                        if (passengerItems.get(position).isSelected()) {
                            aa += 1;
                        } else {
                            aa -= 1;
                        }
                    } else if (getString(R.string.children).equals(passUserDetail.getPass_userPassType())) {
                        if (passengerItems.get(position).isSelected()) {
                            cc += 1;
                        } else {
                            cc -= 1;
                        }
                    } else if (getString(R.string.infant).equals(passUserDetail.getPass_userPassType())) {
                        if (passengerItems.get(position).isSelected()) {
                            ii += 1;
                        } else {
                            ii -= 1;
                        }
                    }

                    int adult = aa;
                    int children = cc;
                    int infant = ii;

                    // Outbound amount is each count times its price plus the vehicle charge.
                    // Example: adult price 10, child 5, infant 0 and vehicle 0 with two adults and
                    // one child ticked give 25.000. A price string that is not a number throws
                    // NumberFormatException before the sum is assigned, so the whole leg stays 0.
                    float originAmount = 0;
                    try {
                        float OriginAdult_Amount = adult * Float.parseFloat(shipAdultsPrice);
                        float OriginChild_Amount = children * Float.parseFloat(shipChildrenPrice);
                        float OriginInfant_Amount = infant * Float.parseFloat(shipInfantPrice);

                        originAmount = OriginAdult_Amount + OriginChild_Amount + OriginInfant_Amount +
                                Float.parseFloat(shipVehicleCharge);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // The return leg is built the same way from the values ending in 1; with the
                    // example prices repeated it adds another 25.000, so all_total reads OMR
                    // 50.000.
                    float returnAmount = 0;
                    try {
                        float ReturnAdult_Amount = adult * Float.parseFloat(shipAdultsPrice1);
                        float ReturnChild_Amount = children * Float.parseFloat(shipChildrenPrice1);
                        float ReturnInfant_Amount = infant * Float.parseFloat(shipInfantPrice1);

                        returnAmount = ReturnAdult_Amount + ReturnChild_Amount + ReturnInfant_Amount +
                                Float.parseFloat(shipVehicleCharge1);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    float total_amount = originAmount + returnAmount;
                    // Three decimals in English digits whatever the app language.
                    all_total.setText("OMR " + String.format(Locale.ENGLISH,"%.3f", total_amount));

                    // The surcharge applies only when surchargeId parses above 0, and only to the
                    // outbound amount. Example: surchargePercent 5 on 25.000 gives 1.250.
                    float surcharge_amount = 0;
                    if (Integer.parseInt(surchargeId) > 0) {
                        surcharge_amount = (float) (Float.parseFloat(surchargePercent) * originAmount) / 100f;
                    }
                    surcharge.setText("OMR " + String.format(Locale.ENGLISH,"%.3f", surcharge_amount));

                    // VAT is the sum of the VAT amounts passed in and stays the same whichever
                    // passengers are ticked; only the fare totals above depend on the counters.
                    float Origin_VAT_Amount = Float.parseFloat(adultsVatAmount) + Float.parseFloat(childVatAmount) +
                            Float.parseFloat(infantVatAmount) + Float.parseFloat(vehicleVatAmount);

                    float Return_VAT_Amount = Float.parseFloat(adultsVatAmount1) + Float.parseFloat(childVatAmount1) +
                            Float.parseFloat(infantVatAmount1) + Float.parseFloat(vehicleVatAmount1);

                    float VATAmount = Origin_VAT_Amount + Return_VAT_Amount;
                    vat.setText("OMR " + String.format(Locale.ENGLISH,"%.3f", VATAmount));

                    // Net is total plus surcharge plus VAT; with the examples above and a VAT of
                    // 2.500 it shows OMR 53.750.
                    float net_amount = total_amount + surcharge_amount + VATAmount;
                    net_total.setText("OMR " + String.format(Locale.ENGLISH,"%.3f", net_amount));
                }
            });
        }

        /**
         * Last meal picked in any row, shared by all rows; the visa watcher falls back to it for a
         * passenger with no meal.
         */
        private String spi_meal;

        /**
         * Parses the stored dropdown response on every bind. With no stored response or no
         * ServiceClassList nothing happens, and the spinner keeps whatever adapter the recycled
         * holder already had.
         */
        private void makeJsonAllList(final PassengerListAdapter.ViewHolder holder, final int position) {

            String dropdown_resp = dataStorePref.getDropResponse();
            if (dropdown_resp != null && dropdown_resp.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(dropdown_resp);
                    if (jsonObject.has("ServiceClassList") && !jsonObject.isNull("ServiceClassList")) {
                        JSONArray jsonClassType = jsonObject.getJSONArray("ServiceClassList");
                        for (int i = 0; i < jsonClassType.length(); i++) {
                            JSONObject jsonObject1 = jsonClassType.getJSONObject(i);

                            // Meals come from the service class whose name equals classNameType.
                            // str1 and str2 are reassigned only when that class has Mealdata;
                            // otherwise they keep the values from an earlier bind, or stay empty.
                            if (jsonObject1.getString("name").equals(classNameType)) {
                                if (jsonObject1.has("Mealdata") && !jsonObject1.isNull("Mealdata")) {
                                    JSONArray jsonMealType = jsonObject1.getJSONArray("Mealdata");
                                    str1 = new String[jsonMealType.length()];
                                    str2 = new String[jsonMealType.length()];
                                    for (int j = 0; j < jsonMealType.length(); j++) {
                                        JSONObject jsonObject2 = jsonMealType.getJSONObject(j);
                                        str1[j] = jsonObject2.getString("MealId");
                                        str2[j] = jsonObject2.getString("Mealname");

                                    }
                                }
                            }

                        }

                        // list and list_id are rebuilt for this bind, paired by index up to the
                        // shorter of the two arrays.
                        list = new ArrayList<>();
                        list_id = new ArrayList<>();
                        for (int size = 0; size < str2.length && size < str1.length; size++) {
                            list.add(str2[size]);
                            list_id.add(str1[size]);
                        }

                        // Runs even when no class matched, in which case the spinner gets the
                        // meals of an earlier match or none at all.
                        addSpinnerMealType(holder, position);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Sets up the meal spinner and the listener that stores a choice. The stored meal is
         * preselected only when it is in list; otherwise the spinner starts at its first item.
         */
        private void addSpinnerMealType(ViewHolder holder, final int position) {

            final PassUserDetail passUserDetail = passengerItems.get(position);

            if (passUserDetail.getPass_userMeal() != null) {
                if (list.contains(passUserDetail.getPass_userMeal())) {
                    ArrayAdapter<String> nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, list);
                    nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                    holder.spinner_pass_userMeal.setAdapter(nationalityArrayAdapter);
                    // getPosition finds the first entry equal to the stored meal name.
                    int spinnerPosition = nationalityArrayAdapter.getPosition(passUserDetail.getPass_userMeal());
                    holder.spinner_pass_userMeal.setSelection(spinnerPosition);
                } else {
                    ArrayAdapter<String> nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, list);
                    nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                    holder.spinner_pass_userMeal.setAdapter(nationalityArrayAdapter);
                }
            } else {
                ArrayAdapter<String> nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, list);
                nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                holder.spinner_pass_userMeal.setAdapter(nationalityArrayAdapter);
            }

            // A Spinner reports its first selection to this listener once laid out, so a passenger
            // with no meal, or one not in list, gets the first meal saved without any user action;
            // an empty list reports nothing.
            holder.spinner_pass_userMeal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // spi_meal is set before the row is written, so the visa watcher of any row
                    // can later fall back to this choice.
                    spi_meal = adapterView.getItemAtPosition(i).toString();

                    try {
                        passUserDetail.setPass_userCode(passUserDetail.getPass_userCode());
                        passUserDetail.setPass_userIDcardNo(passUserDetail.getPass_userIDcardNo());
                        passUserDetail.setPass_userName(passUserDetail.getPass_userName());
                        passUserDetail.setPass_userDob(passUserDetail.getPass_userDob());
                        passUserDetail.setPass_userNationality(passUserDetail.getPass_userNationality());
                        passUserDetail.setPass_userNationality_ID(passUserDetail.getPass_userNationality_ID());
                        passUserDetail.setPass_userIDType(passUserDetail.getPass_userIDType());
                        passUserDetail.setPass_userGender(passUserDetail.getPass_userGender());
                        passUserDetail.setPass_userPassType(passUserDetail.getPass_userPassType());
                        passUserDetail.setPass_IsDelete(passUserDetail.getPass_IsDelete());
                        passUserDetail.setPass_userMeal(spi_meal);
                        // A missing visa number is stored as an empty string.
                        if (passUserDetail.getPass_userVisaNo() != null) {
                            passUserDetail.setPass_userVisaNo(passUserDetail.getPass_userVisaNo());
                        } else {
                            passUserDetail.setPass_userVisaNo("");
                        }

                        db.upDatePassengerUsersItem(passUserDetail);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Size of the activity's list itself, so it follows each addAll and clear made there.
            return passengerItems.size();
        }

        /**
         * Holds the row's views plus the TextWatcher added at its last bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView pass_userIDcardNo, pass_userName, pass_userIDType, pass_userPassType;
            EditText pass_userVisaNo;
            /**
             * Set in onBindViewHolder and taken off there on the next bind of this holder.
             */
            TextWatcher visaWatcher;
            Spinner spinner_pass_userMeal;
            CheckBox select_checkBox;
            RelativeLayout relative_edit;

            public ViewHolder(View itemView) {
                super(itemView);
                pass_userIDcardNo = (TextView) itemView.findViewById(R.id.pass_userIDcardNo);
                pass_userName = (TextView) itemView.findViewById(R.id.pass_userName);
                pass_userIDType = (TextView) itemView.findViewById(R.id.pass_userIDType);
                pass_userPassType = (TextView) itemView.findViewById(R.id.pass_userPassType);
                pass_userVisaNo = (EditText) itemView.findViewById(R.id.pass_userVisaNo);
                spinner_pass_userMeal = itemView.findViewById(R.id.spinner_pass_userMeal);
                select_checkBox = (CheckBox) itemView.findViewById(R.id.select_checkBox);
                relative_edit = (RelativeLayout) itemView.findViewById(R.id.relative_edit);

            }
        }
    }

}
