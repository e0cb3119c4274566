/*
 * Shows the ferry trips found for a route and dates passed in the starting Intent, then forwards
 * the chosen trip or pair of trips, with prices and VAT figures, to PassengerListActivity.
 * onCreate reads the search extras and hides every result panel. It then sets up the header for
 * "Oneway" or "Return", either attaching a tap handler to the first list or leaving selection to
 * the Next button, and posts the search through makeJsonArrivalList. The search response fills
 * arrivalDestList and arrivalDestList1, which back the two adapters, and decides which panels
 * become visible. Before moving on, a second request asks the server whether the chosen trip or
 * trips are still open, and only a Status of 1 continues. The selected trip's values are held in
 * the activity's String fields between the user's choice and the Intent that carries them.
 */
package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.velnotro.nfc.adapter.ArrivalDestAdapter;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.model.ArrivalDest;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.recycleview.RecyclerItemClickListener;
import com.velnotro.nfc.volley.AppController;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that onClick receives presses of btn_next, the only view
 * registered with this listener in onCreate.
 */
public class SearchFerriesActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Used as the log tag for the search parameters and for unclassified Volley errors in
     * handleVolleyError.
     */
    private static String TAG = SearchFerriesActivity.class.getSimpleName();

    /**
     * Fields without a trailing 1 hold the trip picked from the first (outbound) list, and those
     * ending in 1 hold the trip from the second (return) list. The search criteria are copied from
     * the Intent extras and passed on unchanged. The surcharge fields come from the top level of
     * the search response, not from a trip row.
     */
    String vehicleTrip, chooseRadioVVehicle, citizenType, chooseRadioPTrip, fromCity, toCity, classNameType, classType, priceType,
            vehicleType, fromCityBus, toCityBus, checkIbhar, fromCity_id, toCity_id, departureDate, returnDate, sendDepartureDate, sendReturnDate,
            ship_time, ship_time1, ship_date, ship_date1, shipAdultsPrice, shipAdultsPrice1, shipChildrenPrice, shipChildrenPrice1, shipInfantPrice,
            shipInfantPrice1, shipTripCodeManual, shipTripCodeManual1, shipVehicleCharge, shipVehicleCharge1, ship_seats, ship_seats1, surchargeId,
            surchargePercent, surchargeTrip, adultsVatPer, adultsVatPer1, adultsVatAmount, adultsVatAmount1, infantVatPer, infantVatPer1, infantVatAmount,
            infantVatAmount1, childVatPer, childVatPer1, childVatAmount, childVatAmount1, vehicleVatPer, vehicleVatPer1, vehicleVatAmount, vehicleVatAmount1;
    /**
     * flag is 0 for a one-way search and 1 for a return search, and it is set once in onCreate.
     * arrivalFlag and destinationFlag start at 0 and are set to 1 in onClick when a selected row
     * is found in the first or second list. Both must be 1 before the return-trip check is sent.
     */
    int flag, arrivalFlag, destinationFlag;

    TextView txt_date_passenger, txt_from_city, txt_to_city,
            txt_arrival, txt_arrival_time, txt_destination, txt_destination_time;

    /**
     * Checked before every tap or Next press. With no connection, the connection-error dialog from
     * alert is shown instead of any request.
     */
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    private SessionManager session;
    private SQLiteDatabaseHandler db;
    /**
     * A non-cancelable progress dialog shared by the search request and both trip-close checks.
     * Because back does not dismiss it, every response and error path calls hidepDialog.
     */
    private ProgressDialog pDialog;

    /**
     * The two outer containers and two header rows of the result screen. The response handler
     * switches them together with the lists and the Next button.
     */
    LinearLayout linear_arrival_main, linear_destination_main,
            linear_arrival, linear_destination;

    /**
     * The first list shows arrivalDestList, the outbound trips from FirstTripList.
     */
    RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;

    /**
     * The second list shows arrivalDestList1, the return trips from SecondTripList. It is made
     * visible only in return mode.
     */
    RecyclerView nRecyclerView;
    RecyclerView.Adapter nAdapter;
    RecyclerView.LayoutManager nLayoutManager;

    /**
     * Each adapter is built over one of these same list objects, so rows appended in the response
     * handler appear after notifyDataSetChanged without a new adapter. The lists are only appended
     * to here and are never cleared.
     */
    ArrayList<ArrivalDest> arrivalDestList = new ArrayList<>();
    ArrayList<ArrivalDest> arrivalDestList1 = new ArrayList<>();

    ImageView from_to_image;
    private AppCompatButton btn_next;

    /**
     * Tag under which the search request is added to the AppController queue. Both trip-close
     * checks use their own literal tag instead.
     */
    String tag_all_list = "req_all_list";
    private Toolbar mToolbar;

    /**
     * Wraps the base context through LocaleHelper before anything else runs, so resources and
     * getString calls in this activity resolve in the language the helper selects.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied again to the activity itself after super.onCreate, so the layout inflated on the
        // next line follows the same language.
        LocaleHelper.onAttach(this);
        setContentView(R.layout.search_ferries_activity);

        // Database handler, session and connection detector are created from the application
        // context, except the detector, which is given the activity.
        db = new SQLiteDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(this);

        // The dialog is built once and reused, so showpDialog and hidepDialog can check isShowing
        // rather than tracking a separate flag.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);

        // Every search criterion arrives as a String extra, and a missing extra leaves its field
        // null. chooseRadioPTrip and vehicleTrip are later compared with equals, so those two must
        // be present for the screen to start.
        chooseRadioPTrip = getIntent().getStringExtra("chooseRadioPTrip");
        fromCity = getIntent().getStringExtra("fromCity");
        toCity = getIntent().getStringExtra("toCity");
        sendDepartureDate = getIntent().getStringExtra("sendDepartureDate");
        sendReturnDate = getIntent().getStringExtra("sendReturnDate");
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

        // The toolbar becomes the action bar with an up arrow. Pressing it is handled in
        // onOptionsItemSelected as a back press.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        txt_from_city = (TextView) findViewById(R.id.from_city);
        txt_to_city = (TextView) findViewById(R.id.to_city);
        txt_date_passenger = (TextView) findViewById(R.id.date_passenger);
        from_to_image = (ImageView) findViewById(R.id.from_to_image);

        // The route header shows the city names as given, while the matching IDs are kept
        // separately for the requests.
        txt_from_city.setText(fromCity);
        txt_to_city.setText(toCity);

        linear_arrival_main = (LinearLayout) findViewById(R.id.linear_arrival_main);
        linear_destination_main = (LinearLayout) findViewById(R.id.linear_destination_main);
        linear_arrival = (LinearLayout) findViewById(R.id.linear_arrival);
        linear_destination = (LinearLayout) findViewById(R.id.linear_destination);

        txt_arrival = (TextView) findViewById(R.id.txt_arrival);
        txt_arrival_time = (TextView) findViewById(R.id.txt_arrival_time);
        txt_destination = (TextView) findViewById(R.id.txt_destination);
        txt_destination_time = (TextView) findViewById(R.id.txt_destination_time);

        // The first list has fixed size and a vertical LinearLayoutManager. Nested scrolling is
        // turned off on it.
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_by_arrival);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(SearchFerriesActivity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter receives arrivalDestList itself, which is why the response handler only
        // needs to add rows and notify.
        mAdapter = new ArrivalDestAdapter(SearchFerriesActivity.this, arrivalDestList);

        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);

        // The second list is set up the same way but is backed by arrivalDestList1.
        nRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_by_destination);
        nRecyclerView.setHasFixedSize(true);

        nLayoutManager = new LinearLayoutManager(SearchFerriesActivity.this);
        nRecyclerView.setLayoutManager(nLayoutManager);
        nAdapter = new ArrivalDestAdapter(SearchFerriesActivity.this, arrivalDestList1);
        nRecyclerView.setNestedScrollingEnabled(false);
        nRecyclerView.setAdapter(nAdapter);

        // For Arabic, the Next button's arrow drawable is placed in the left slot of
        // setCompoundDrawablesWithIntrinsicBounds, using the left-pointing icon so the arrow faces
        // the reading direction.
        btn_next = (AppCompatButton) findViewById(R.id.btn_next);
        if (LocaleHelper.getLanguage(this).equals("ar")){
            int imgResource = R.drawable.ic_left_white;
            btn_next.setCompoundDrawablesWithIntrinsicBounds(imgResource, 0, 0, 0);
        }
        btn_next.setOnClickListener(this);

        // Everything on the result screen starts hidden. Only the search response turns parts of
        // it back on, so a failed or empty search leaves just the header visible.
        linear_arrival_main.setVisibility(View.GONE);
        linear_destination_main.setVisibility(View.GONE);
        linear_arrival.setVisibility(View.GONE);
        linear_destination.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        nRecyclerView.setVisibility(View.GONE);
        btn_next.setVisibility(View.GONE);

        // The incoming display dates use the pattern of a short weekday, two-digit day, short
        // month and two-digit year, parsed with English names so the text does not depend on the
        // device language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yy", Locale.ENGLISH);

        // One-way mode: flag 0, a single arrow icon, and a tap on an outbound row selects that
        // trip directly. No Next button is involved.
        if (chooseRadioPTrip.equals("Oneway")) {

            flag = 0;
            int default_person = R.drawable.right_arrow_icon_white;
            Picasso.with(getApplicationContext()).load(default_person).into(from_to_image);

            // d stays null if the departure date text is missing or does not match the pattern,
            // since both exceptions are caught and only printed.
            Date d = null;

            try {
                d = sdf.parse(sendDepartureDate);
            } catch (ParseException | NullPointerException e1) {
                e1.printStackTrace();
            }

            // The same formatter is switched to day and short month for output, so the header
            // shows only the day and month of the departure.
            sdf.applyPattern("dd MMM");
            txt_date_passenger.setText(sdf.format(d));

            // The tap handler reads the trip's values from the tapped row's TextViews rather than
            // from the ArrivalDest model, so those views must carry the raw values set by the
            // adapter.
            mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(SearchFerriesActivity.this, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Both the connectivity check and flag are tested before any value is read
                    // from the row.
                    if (cd.isConnectingToInternet()) {
                        if (flag == 0) {
                            shipAdultsPrice = ((TextView) view.findViewById(R.id.ship_adult_price)).getText().toString();
                            shipChildrenPrice = ((TextView) view.findViewById(R.id.ship_children_price)).getText().toString();
                            shipInfantPrice = ((TextView) view.findViewById(R.id.ship_infant_price)).getText().toString();
                            shipTripCodeManual = ((TextView) view.findViewById(R.id.ship_trip_code_manual)).getText().toString();
                            shipVehicleCharge = ((TextView) view.findViewById(R.id.ship_vehicle_charge)).getText().toString();
                            // The seat text is built in the search handler as the count followed
                            // by " seats " and a bullet, so splitting on whitespace keeps only the
                            // count; for example "12 seats …" gives "12".
                            ship_seats = ((TextView) view.findViewById(R.id.ship_seats)).getText().toString().split("\\s")[0];
                            ship_time = ((TextView) view.findViewById(R.id.ship_time)).getText().toString();
                            ship_date = ((TextView) view.findViewById(R.id.ship_date)).getText().toString();

                            adultsVatPer = ((TextView) view.findViewById(R.id.adultsVatPer)).getText().toString();
                            adultsVatAmount = ((TextView) view.findViewById(R.id.adultsVatAmount)).getText().toString();
                            childVatPer = ((TextView) view.findViewById(R.id.childVatPer)).getText().toString();
                            childVatAmount = ((TextView) view.findViewById(R.id.childVatAmount)).getText().toString();
                            infantVatPer = ((TextView) view.findViewById(R.id.infantVatPer)).getText().toString();
                            infantVatAmount = ((TextView) view.findViewById(R.id.infantVatAmount)).getText().toString();
                            vehicleVatPer = ((TextView) view.findViewById(R.id.vehicleVatPer)).getText().toString();
                            vehicleVatAmount = ((TextView) view.findViewById(R.id.vehicleVatAmount)).getText().toString();

                            // The chosen values are stored in fields first, because the server
                            // check and goToNext read those fields after the asynchronous
                            // response.
                            checkTripCloseOrNot(view);

                        } else {
                            Toast.makeText(SearchFerriesActivity.this, getString(R.string.select_place), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        alert.showAlertDialog(SearchFerriesActivity.this, getString(R.string.connection_error), getString(R.string.connection_error_msg), false);
                    }
                }

                // Asks the server whether the tapped trip is still open for booking. The request
                // values are copied into final locals when the method runs, so getParams sends
                // these values even if the fields change later.
                private void checkTripCloseOrNot(final View view) {
                    final String TripType = chooseRadioPTrip;
                    final String FromCityId = fromCity_id;
                    final String ToCityId = toCity_id;
                    final String TripCodeManual = shipTripCodeManual;
                    final String Time = ship_time;
                    // Keeps only the text before the first "T" of the trip date, dropping any time
                    // part that follows it.
                    final String Date = ship_date.split("T")[0];

                    // The dialog stays up until the response or error listener hides it.
                    showpDialog();

                    // Request a string response from the provided URL.
                    StringRequest strReq = new StringRequest(Request.Method.POST,
                            "https://www.ferry-booking.example/Webservice/WebServiceIos/CheckTripClose_Before_Hour", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Hiding happens before parsing, so the dialog closes even if the JSON
                            // is malformed.
                            hidepDialog();
                            try {
                                // JSON Object
                                JSONObject jsonObject = new JSONObject(response);

                                // getInt and getString throw JSONException when Status or Message
                                // is missing, which lands in the catch below and shows the error
                                // toast.
                                int status = jsonObject.getInt("Status");

                                String msg = jsonObject.getString("Message");

                                // Status 1 passes the trip on to the local seat and vehicle
                                // checks. Any other value shows the server's Message and stays on
                                // this screen.
                                if (status == 1 ) {
                                    checkTripSeatsAndVehicleLimit(view);
                                } else {
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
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
                            // Network failures are mapped to a localized toast by
                            // handleVolleyError.
                            handleVolleyError(volleyError);
                        }
                    }) {
                        /**
                         * Request parameters
                         */
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            //Creating parameters
                            Map<String, String> params = new HashMap<>();

                            //Adding parameters
                            params.put("TripType", TripType);
                            // These keys use "ID" in capitals, unlike the "Id" keys of the search
                            // request, and must match what this endpoint reads.
                            params.put("FromCityID", FromCityId);
                            params.put("ToCityID", ToCityId);
                            params.put("OriginTripCodeMannual", TripCodeManual);
                            params.put("DepartureTime", Time);
                            params.put("DepartureDate", Date);
                            // For a one-way check, the return trip code and time are sent empty
                            // and ReturnDate repeats the departure date.
                            params.put("ReturnTripCodeMannual", "");
                            params.put("ReturnTime", "");
                            params.put("ReturnDate", Date);

                            //returning parameters
                            return params;
                        }
                    };

                    // Long timeout, no retries
                    strReq.setRetryPolicy(new DefaultRetryPolicy(
                            500000,
                            0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                    // Adding request to request queue
                    AppController.getInstance().addToRequestQueue(strReq, "req_checkTripCloseOrNot");
                }

                // Runs only after the server reports the trip as open. It blocks the booking when
                // there are no seats, or when a vehicle type was chosen and the vehicle limit is
                // 0.
                private void checkTripSeatsAndVehicleLimit(View view) {
                    // ship_seats already holds just the count, so the second split leaves it
                    // unchanged. For example "0" gives 0 and the no-seats toast is shown.
                    int seats = Integer.parseInt(ship_seats.split("\\s")[0]);
                    if (seats == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_seats_available), Toast.LENGTH_SHORT).show();
                    } else {
                        // The vehicle limit text is built in the search handler as the limit, the
                        // word "limit" and vehicleType, so its first token is the count. For
                        // example "3 limit 2" gives 3.
                        int vehicle_limit = Integer.parseInt(((TextView) view.findViewById(R.id.ship_vehicle_limit)).getText().toString().split("\\s")[0]);
                        // third word of the vehicle limit text is the vehicle type; "00" when missing
                        String d = "";
                        try {
                            d = ((TextView) view.findViewById(R.id.ship_vehicle_limit)).getText().toString().split("\\s")[2];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            d = "00";
                        }
                        // flagg is false when the vehicle type token is "00", or when it is
                        // absent. With an empty vehicleType the text is "3 limit ", which splits
                        // into two tokens, so index 2 throws and d becomes "00". In that case the
                        // vehicle limit is not checked at all.
                        boolean flagg = !d.equals("00");
                        if (!flagg) {
                            goToNext();
                        } else {
                            // With a vehicle type present, a limit of 0 blocks the booking; for
                            // example "0 limit 2" shows the no-vehicle toast.
                            if (vehicle_limit == 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.no_vehicle_available), Toast.LENGTH_SHORT).show();
                            } else {
                                goToNext();
                            }
                        }
                    }
                }

                // Builds the one-way Intent for PassengerListActivity. It uses the same extra keys
                // as goToNext1, with the return-trip keys filled with "" or "0", so the next
                // screen finds every key in both modes.
                private void goToNext() {
                    Intent in = new Intent(SearchFerriesActivity.this, PassengerListActivity.class);
                    in.putExtra("shipAdultsPrice", shipAdultsPrice);
                    in.putExtra("shipChildrenPrice", shipChildrenPrice);
                    in.putExtra("shipInfantPrice", shipInfantPrice);
                    in.putExtra("shipTripCodeManual", shipTripCodeManual);
                    in.putExtra("shipVehicleCharge", shipVehicleCharge);
                    in.putExtra("ship_seats", ship_seats);

                    in.putExtra("shipAdultsPrice1", "");
                    in.putExtra("shipChildrenPrice1", "");
                    in.putExtra("shipInfantPrice1", "");
                    in.putExtra("shipTripCodeManual1", "");
                    // The return vehicle charge and seat count are sent as "0" rather than empty.
                    in.putExtra("shipVehicleCharge1", "0");
                    in.putExtra("ship_seats1", "0");

                    in.putExtra("chooseRadioPTrip", chooseRadioPTrip);
                    in.putExtra("fromCity_id", fromCity_id);
                    in.putExtra("toCity_id", toCity_id);
                    in.putExtra("departureDate", departureDate);
                    in.putExtra("returnDate", returnDate);
                    in.putExtra("classNameType", classNameType);
                    in.putExtra("classType", classType);
                    in.putExtra("priceType", priceType);
                    in.putExtra("chooseRadioVVehicle", chooseRadioVVehicle);
                    in.putExtra("vehicleType", vehicleType);
                    in.putExtra("citizenType", citizenType);
                    in.putExtra("vehicleTrip", vehicleTrip);
                    in.putExtra("checkIbhar", checkIbhar);
                    in.putExtra("fromCityBus", fromCityBus);
                    in.putExtra("toCityBus", toCityBus);

                    // The surcharge values come from the search response and may still be null if
                    // the response did not include them.
                    in.putExtra("surchargeId", surchargeId);
                    in.putExtra("surchargePercent", surchargePercent);
                    in.putExtra("surchargeTrip", surchargeTrip);
                    in.putExtra("adultsVatPer", adultsVatPer);
                    in.putExtra("adultsVatAmount", adultsVatAmount);
                    in.putExtra("childVatPer", childVatPer);
                    in.putExtra("childVatAmount", childVatAmount);
                    in.putExtra("infantVatPer", infantVatPer);
                    in.putExtra("infantVatAmount", infantVatAmount);
                    in.putExtra("adultsVatPer1", "0");
                    in.putExtra("adultsVatAmount1", "0");
                    in.putExtra("childVatPer1", "0");
                    in.putExtra("childVatAmount1", "0");
                    in.putExtra("infantVatPer1", "0");
                    in.putExtra("infantVatAmount1", "0");
                    // Vehicle VAT is taken from the tapped row, and its return-trip counterparts
                    // are "0".
                    in.putExtra("vehicleVatPer", vehicleVatPer);
                    in.putExtra("vehicleVatAmount", vehicleVatAmount);
                    in.putExtra("vehicleVatPer1", "0");
                    in.putExtra("vehicleVatAmount1", "0");

                    // This activity is not finished here, so going back from the passenger screen
                    // returns to these results.
                    startActivity(in);
                }
            }));
        } else if (chooseRadioPTrip.equals("Return")) {
            flag = 1;
            int couple_arrow_icon = R.drawable.couple_arrow_icon_white;
            Picasso.with(getApplicationContext()).load(couple_arrow_icon).into(from_to_image);

            // Either date left null by a parse failure is later passed to format.
            Date d1 = null, d2 = null;

            try {
                d1 = sdf.parse(sendDepartureDate);
                d2 = sdf.parse(sendReturnDate);
            } catch (ParseException | NullPointerException e1) {
                e1.printStackTrace();
            }

            // The header shows both days as "day month - day month" using the output pattern.
            sdf.applyPattern("dd MMM");
            txt_date_passenger.setText(sdf.format(d1) + " - " + sdf.format(d2));

            // The first header names the outbound direction with the departure date text. The
            // second reverses the cities and shows the return date text.
            txt_arrival.setText(fromCity + " - " + toCity);
            txt_arrival_time.setText(sendDepartureDate);

            txt_destination.setText(toCity + " - " + fromCity);
            txt_destination_time.setText(sendReturnDate);
        }

        // The search is started last, after every view, list and adapter exists, because its
        // response handler uses all of them.
        makeJsonArrivalList();
    }

    /*
    * To Show and Hide Dialog
    * */
    private void showpDialog() {
        // Guarded so that calling it while a request is already in progress does not show the
        // dialog twice.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Guarded so that the several hide calls on one error path, in the listener and again in
     * handleVolleyError, do no harm.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Posts the search criteria, then on success parses both trip tables into ArrivalDest rows,
     * fills the two lists and shows the panels that fit the trip type and the server messages.
     */
    private void makeJsonArrivalList() {
        final String TripType = chooseRadioPTrip;
        final String FromCityId = fromCity_id;
        final String ToCityId = toCity_id;
        final String DepartingDate = departureDate;
        final String ReturnDate = returnDate;
        final String ServiceClassId = classType;
        final String PriceTypeId = priceType;
        final String VehicleType = chooseRadioVVehicle;
        final String VehicleTypeId = vehicleType;
        final String Citizen = citizenType;
        final String VehicleSubType;
        // A vehicleTrip of "Both" is sent as an empty VehicleSubType. Any other value is sent
        // unchanged.
        if (vehicleTrip.equals("Both")) {
            VehicleSubType = "";
        } else {
            VehicleSubType = vehicleTrip;
        }

        // The progress dialog covers the whole search and is hidden first thing in both listeners.
        showpDialog();

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/Webservice/WebServiceIos/SearchFairies", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hidepDialog();
                try {
                    // The raw response is written to the debug log before parsing.
                    Log.d("response", response);
                    // JSON Object
                    JSONObject jsonObject = new JSONObject(response);

                    if (response != null && response.length() > 0) {
                        // One-way: an empty message1 means trips were found, so only the outbound
                        // panel and list are shown. Next stays hidden because a tap on a row
                        // drives selection.
                        if (chooseRadioPTrip.equals("Oneway")) {
                            if (jsonObject.getString("message1").equals("")) {
                                linear_arrival_main.setVisibility(View.VISIBLE);
                                linear_destination_main.setVisibility(View.GONE);
                                linear_arrival.setVisibility(View.GONE);
                                linear_destination.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                nRecyclerView.setVisibility(View.GONE);
                                btn_next.setVisibility(View.GONE);
                            } else {
                                linear_arrival_main.setVisibility(View.GONE);
                                linear_destination_main.setVisibility(View.GONE);
                                linear_arrival.setVisibility(View.GONE);
                                linear_destination.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.GONE);
                                nRecyclerView.setVisibility(View.GONE);
                                btn_next.setVisibility(View.GONE);
                                Toast.makeText(SearchFerriesActivity.this, jsonObject.getString("message1"), Toast.LENGTH_SHORT).show();
                            }
                        } else if (chooseRadioPTrip.equals("Return")) {
                            // Both legs must come back with empty messages before the two lists
                            // and the Next button are shown. In the other case, the toast shows
                            // the message of the leg that failed, the outbound one first.
                            if ((jsonObject.getString("message1").equals("") ) && (jsonObject.getString("message2").equals(""))) {
                                linear_arrival_main.setVisibility(View.VISIBLE);
                                linear_destination_main.setVisibility(View.VISIBLE);
                                linear_arrival.setVisibility(View.VISIBLE);
                                linear_destination.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.VISIBLE);
                                nRecyclerView.setVisibility(View.VISIBLE);
                                btn_next.setVisibility(View.VISIBLE);
                            } else {
                                linear_arrival_main.setVisibility(View.GONE);
                                linear_destination_main.setVisibility(View.GONE);
                                linear_arrival.setVisibility(View.GONE);
                                linear_destination.setVisibility(View.GONE);
                                mRecyclerView.setVisibility(View.GONE);
                                nRecyclerView.setVisibility(View.GONE);
                                btn_next.setVisibility(View.GONE);
                                Toast.makeText(SearchFerriesActivity.this, jsonObject.getString("message1").equals("") ? jsonObject.getString("message2") : jsonObject.getString("message1"), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The surcharge values are read once per response at the top level, and
                        // each is kept only when present and not JSON null. Otherwise the field
                        // keeps its earlier value, which is null on first load.
                        if (jsonObject.has("SurchargeId") && !jsonObject.isNull("SurchargeId")
                                ) {
                            surchargeId = jsonObject.getString("SurchargeId");
                        }

                        if (jsonObject.has("SurchargePercent") && !jsonObject.isNull("SurchargePercent")
                                ) {
                            surchargePercent = jsonObject.getString("SurchargePercent");
                        }

                        if (jsonObject.has("SurchargeTrip") && !jsonObject.isNull("SurchargeTrip")
                                ) {
                            surchargeTrip = jsonObject.getString("SurchargeTrip");
                        }

                        // FirstTripList.Table holds the outbound trips, which go into
                        // arrivalDestList and the first list.
                        if (jsonObject.has("FirstTripList") && !jsonObject.isNull("FirstTripList")
                                ) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("FirstTripList");
                            if (jsonObject1.has("Table") && !jsonObject1.isNull("Table")
                                    ) {
                                JSONArray jsonArray = jsonObject1.getJSONArray("Table");

                                // Parse the JSON response array by iterating over it
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    ArrivalDest arici = new ArrivalDest();

                                    if (object.has("TripCode") && !object.isNull("TripCode")
                                            ) {
                                        // TripCode, Code and TripCodeManual are copied as text.
                                        // TripCodeManual is the code later sent to the trip-close
                                        // check.
                                        arici.setShip_trip_code(object.getString("TripCode"));
                                    }

                                    if (object.has("Code") && !object.isNull("Code")
                                            ) {
                                        arici.setShip_code(object.getString("Code"));
                                    }

                                    if (object.has("TripCodeManual") && !object.isNull("TripCodeManual")
                                            ) {
                                        arici.setShip_trip_code_manual(object.getString("TripCodeManual"));
                                    }

                                    if (object.has("VehicleCharge") && !object.isNull("VehicleCharge")
                                            ) {
                                        arici.setShip_vehicle_charge(object.getString("VehicleCharge"));
                                    }

                                    if (object.has("PassengerLimit") && !object.isNull("PassengerLimit")
                                            ) {
                                        // The seat text starts with the count and a space,
                                        // followed by the bullets string rendered from HTML. Both
                                        // the tap handler and onClick depend on the count being
                                        // the first whitespace-separated token.
                                        arici.setShip_seats(object.getString("PassengerLimit")
                                                + " seats " + Html.fromHtml(getString(R.string.bullets)) + " "
                                        );
                                    }

                                    if (object.has("VehicleLimit") && !object.isNull("VehicleLimit")
                                            ) {
                                        // The vehicle limit text ends with this screen's
                                        // vehicleType. Its third token is what
                                        // checkTripSeatsAndVehicleLimit compares with "00".
                                        arici.setShip_vehicle_limit(object.getString("VehicleLimit")
                                                + " limit " + vehicleType);
                                    }

                                    if (object.has("DepartureTime") && !object.isNull("DepartureTime")
                                            ) {
                                        // DepartureTime is stored raw, and that same text is sent
                                        // back as DepartureTime in the trip-close check.
                                        arici.setShip_time(object.getString("DepartureTime"));
                                    }

                                    if (object.has("TripDate") && !object.isNull("TripDate")
                                            ) {
                                        // TripDate is stored raw. The date sent to the trip-close
                                        // check keeps only the part before "T".
                                        arici.setShip_date(object.getString("TripDate"));
                                    }

                                    // The time span is built only when both times are present,
                                    // since it needs the two parsed values together.
                                    if ((object.has("ArrivalTime") && !object.isNull("ArrivalTime"))
                                            && (object.has("DepartureTime") && !object.isNull("DepartureTime"))
                                            ) {
                                        // Times are read as 24-hour "HH:mm:ss" and rewritten as
                                        // "h:mm a", for example "14:05:00" becomes "2:05 PM". The
                                        // displayed range shows departure first, then arrival.
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

                                        Date arrivalTime = null, departureTime = null;

                                        try {
                                            arrivalTime = sdf.parse(object.getString("ArrivalTime"));
                                            departureTime = sdf.parse(object.getString("DepartureTime"));
                                        } catch (ParseException | NullPointerException e) {
                                            e.printStackTrace();
                                        }

                                        sdf.applyPattern("h:mm a");
                                        arici.setShip_start_end_time(sdf.format(departureTime) + " - " + sdf.format(arrivalTime));


                                        // The times carry no date, so the difference is within one
                                        // day's clock, and an arrival before the departure is on
                                        // the next day. For example, departure 08:30:00 and arrival
                                        // 11:15:00 give 9,900,000 ms. That is 9,900,000 /
                                        // 3,600,000 = 2 hours, and 9,900,000 / 60,000 = 165
                                        // minutes, which is 45 after the modulo, so the text is
                                        // "2h 45m".
                                        long difference = arrivalTime.getTime() - departureTime.getTime();
                                        // An overnight trip, departure 23:00:00 and arrival
                                        // 01:30:00, gives -77,400,000 ms. Adding 86,400,000 makes
                                        // 9,000,000 ms, which is shown as "2h 30m".
                                        if (difference < 0) difference += 24 * 60 * 60 * 1000;

                                        long seconds = (difference / 1000) % 60;
                                        long minutes = (difference / (1000 * 60)) % 60;
                                        // After the wrap the difference is less than one day, so %
                                        // 24 leaves the hours as they are. Only hours and minutes
                                        // go into the displayed duration.
                                        long hours1 = (difference / (1000 * 60 * 60)) % 24;
                                        long days1 = (difference / (1000 * 60 * 60 * 24));

                                        arici.setShip_total_time(String.valueOf(hours1) + "h " + String.valueOf(minutes) + "m");
                                    }


                                    // The summary is built when at least one price is present, but
                                    // it reads all three with getString. A missing price key then
                                    // throws JSONException, and the outer catch stops the parse
                                    // with an error toast.
                                    if ((object.has("AdultsPrice") && !object.isNull("AdultsPrice"))
                                            || (object.has("ChildrenPrice") && !object.isNull("ChildrenPrice"))
                                            || (object.has("InfantsPrice") && !object.isNull("InfantsPrice"))
                                            ) {
                                        // The summary reads like "adults (OMR 5.000) • children
                                        // (OMR 2.500) • infants (OMR 0.000)", with the bullets
                                        // resource between the parts.
                                        String adults = "adults (OMR " + object.getString("AdultsPrice") + ") "
                                                + Html.fromHtml(getString(R.string.bullets)) + " ";
                                        String children = "children (OMR " + object.getString("ChildrenPrice") + ") "
                                                + Html.fromHtml(getString(R.string.bullets)) + " ";
                                        String infants = "infants (OMR " + object.getString("InfantsPrice") + ")";
                                        arici.setShip_passenger(adults + children + infants);
                                    }

                                    // The plain prices are stored separately from the summary. The
                                    // one-way tap handler reads them back through the row's views,
                                    // and onClick reads them through the model's getters.
                                    if (object.has("AdultsPrice") && !object.isNull("AdultsPrice")
                                            ) {
                                        arici.setShip_adult_price(object.getString("AdultsPrice"));
                                    }

                                    if (object.has("ChildrenPrice") && !object.isNull("ChildrenPrice")
                                            ) {
                                        arici.setShip_children_price(object.getString("ChildrenPrice"));
                                    }

                                    if (object.has("InfantsPrice") && !object.isNull("InfantsPrice")
                                            ) {
                                        arici.setShip_infant_price(object.getString("InfantsPrice"));
                                    }

                                    // The VAT percentage and amount are stored per passenger
                                    // category, and for the vehicle, as text. They are forwarded
                                    // to the next screen unchanged.
                                    if (object.has("AdultsVATPer") && !object.isNull("AdultsVATPer")
                                            ) {
                                        arici.setAdultsVatPer(object.getString("AdultsVATPer"));
                                    }

                                    if (object.has("AdultsVATAmt") && !object.isNull("AdultsVATAmt")
                                            ) {
                                        arici.setAdultsVatAmount(object.getString("AdultsVATAmt"));
                                    }

                                    if (object.has("ChildrenVATPer") && !object.isNull("ChildrenVATPer")
                                            ) {
                                        arici.setChildVatPer(object.getString("ChildrenVATPer"));
                                    }

                                    if (object.has("ChildrenVATAmt") && !object.isNull("ChildrenVATAmt")
                                            ) {
                                        arici.setChildVatAmount(object.getString("ChildrenVATAmt"));
                                    }

                                    if (object.has("InfantsVATPer") && !object.isNull("InfantsVATPer")
                                            ) {
                                        arici.setInfantVatPer(object.getString("InfantsVATPer"));
                                    }

                                    if (object.has("InfantsVATAmt") && !object.isNull("InfantsVATAmt")
                                            ) {
                                        arici.setInfantVatAmount(object.getString("InfantsVATAmt"));
                                    }

                                    if (object.has("VehicleVATPer") && !object.isNull("VehicleVATPer")
                                            ) {
                                        arici.setVehicleVatPer(object.getString("VehicleVATPer"));
                                    }

                                    if (object.has("VehicleVATAmt") && !object.isNull("VehicleVATAmt")
                                            ) {
                                        arici.setVehicleVatAmount(object.getString("VehicleVATAmt"));
                                    }

                                    // adding trip to the outbound list
                                    arrivalDestList.add(arici);
                                }
                                // The adapter is notified once after the whole table, not once per
                                // row.
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        // SecondTripList.Table holds the return trips. It is parsed key for key
                        // like the first table but goes into arrivalDestList1 and the second list,
                        // so a change to one loop needs the same change in the other to keep rows
                        // alike.
                        if (jsonObject.has("SecondTripList") && !jsonObject.isNull("SecondTripList")
                                ) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("SecondTripList");
                            if (jsonObject1.has("Table") && !jsonObject1.isNull("Table")
                                    ) {
                                JSONArray jsonArray = jsonObject1.getJSONArray("Table");

                                // Parse the JSON response array by iterating over it
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // Each return row is a separate ArrivalDest, so selecting it
                                    // does not touch the outbound list's models.
                                    ArrivalDest arici = new ArrivalDest();

                                    if (object.has("TripCode") && !object.isNull("TripCode")
                                            ) {
                                        arici.setShip_trip_code(object.getString("TripCode"));
                                    }

                                    if (object.has("Code") && !object.isNull("Code")
                                            ) {
                                        arici.setShip_code(object.getString("Code"));
                                    }

                                    if (object.has("TripCodeManual") && !object.isNull("TripCodeManual")
                                            ) {
                                        arici.setShip_trip_code_manual(object.getString("TripCodeManual"));
                                    }

                                    if (object.has("VehicleCharge") && !object.isNull("VehicleCharge")
                                            ) {
                                        arici.setShip_vehicle_charge(object.getString("VehicleCharge"));
                                    }

                                    if (object.has("PassengerLimit") && !object.isNull("PassengerLimit")
                                            ) {
                                        // Same seat text as the outbound rows. onClick takes its
                                        // first token as ship_seats1.
                                        arici.setShip_seats(object.getString("PassengerLimit")
                                                + " seats " + Html.fromHtml(getString(R.string.bullets)) + " "
                                        );
                                    }

                                    if (object.has("VehicleLimit") && !object.isNull("VehicleLimit")
                                            ) {
                                        // Same vehicle limit text as the outbound rows. In return
                                        // mode it is not read back, and only the server check runs
                                        // before moving on.
                                        arici.setShip_vehicle_limit(object.getString("VehicleLimit")
                                                + " limit " + vehicleType);
                                    }

                                    if (object.has("DepartureTime") && !object.isNull("DepartureTime")
                                            ) {
                                        // The raw departure time of the return trip is sent as
                                        // ReturnTime in the return-mode check.
                                        arici.setShip_time(object.getString("DepartureTime"));
                                    }

                                    if (object.has("TripDate") && !object.isNull("TripDate")
                                            ) {
                                        arici.setShip_date(object.getString("TripDate"));
                                    }

                                    if ((object.has("ArrivalTime") && !object.isNull("ArrivalTime"))
                                            && (object.has("DepartureTime") && !object.isNull("DepartureTime"))
                                            ) {
                                        // Same parse and reformat as for outbound rows, from
                                        // "HH:mm:ss" to "h:mm a".
                                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

                                        Date arrivalTime = null, departureTime = null;

                                        try {
                                            arrivalTime = sdf.parse(object.getString("ArrivalTime"));
                                            departureTime = sdf.parse(object.getString("DepartureTime"));
                                        } catch (ParseException | NullPointerException e) {
                                            e.printStackTrace();
                                        }

                                        sdf.applyPattern("h:mm a");
                                        arici.setShip_start_end_time(sdf.format(departureTime) + " - " + sdf.format(arrivalTime));


                                        long difference = arrivalTime.getTime() - departureTime.getTime();
                                        // Same overnight wrap as above: a negative span has one
                                        // day added before being split into hours and minutes.
                                        if (difference < 0) difference += 24 * 60 * 60 * 1000;

                                        long seconds = (difference / 1000) % 60;
                                        long minutes = (difference / (1000 * 60)) % 60;
                                        long hours1 = (difference / (1000 * 60 * 60)) % 24;
                                        long days1 = (difference / (1000 * 60 * 60 * 24));

                                        arici.setShip_total_time(String.valueOf(hours1) + "h " + String.valueOf(minutes) + "m");
                                    }

                                    // Same three-price summary, and the same JSONException when
                                    // one of the three keys is absent.
                                    if ((object.has("AdultsPrice") && !object.isNull("AdultsPrice"))
                                            || (object.has("ChildrenPrice") && !object.isNull("ChildrenPrice"))
                                            || (object.has("InfantsPrice") && !object.isNull("InfantsPrice"))
                                            ) {
                                        String adults = "adults (OMR " + object.getString("AdultsPrice") + ") "
                                                + Html.fromHtml(getString(R.string.bullets)) + " ";
                                        String children = "children (OMR " + object.getString("ChildrenPrice") + ") "
                                                + Html.fromHtml(getString(R.string.bullets)) + " ";
                                        String infants = "infants (OMR " + object.getString("InfantsPrice") + ")";
                                        arici.setShip_passenger(adults + children + infants);
                                    }

                                    // Raw prices for the return row. In return mode they reach the
                                    // Intent through the model getters in onClick.
                                    if (object.has("AdultsPrice") && !object.isNull("AdultsPrice")
                                            ) {
                                        arici.setShip_adult_price(object.getString("AdultsPrice"));
                                    }

                                    if (object.has("ChildrenPrice") && !object.isNull("ChildrenPrice")
                                            ) {
                                        arici.setShip_children_price(object.getString("ChildrenPrice"));
                                    }

                                    if (object.has("InfantsPrice") && !object.isNull("InfantsPrice")
                                            ) {
                                        arici.setShip_infant_price(object.getString("InfantsPrice"));
                                    }

                                    // Return-row VAT fields become the values with the trailing 1
                                    // when this row is selected.
                                    if (object.has("AdultsVATPer") && !object.isNull("AdultsVATPer")
                                            ) {
                                        arici.setAdultsVatPer(object.getString("AdultsVATPer"));
                                    }

                                    if (object.has("AdultsVATAmt") && !object.isNull("AdultsVATAmt")
                                            ) {
                                        arici.setAdultsVatAmount(object.getString("AdultsVATAmt"));
                                    }

                                    if (object.has("ChildrenVATPer") && !object.isNull("ChildrenVATPer")
                                            ) {
                                        arici.setChildVatPer(object.getString("ChildrenVATPer"));
                                    }

                                    if (object.has("ChildrenVATAmt") && !object.isNull("ChildrenVATAmt")
                                            ) {
                                        arici.setChildVatAmount(object.getString("ChildrenVATAmt"));
                                    }

                                    if (object.has("InfantsVATPer") && !object.isNull("InfantsVATPer")
                                            ) {
                                        arici.setInfantVatPer(object.getString("InfantsVATPer"));
                                    }

                                    if (object.has("InfantsVATAmt") && !object.isNull("InfantsVATAmt")
                                            ) {
                                        arici.setInfantVatAmount(object.getString("InfantsVATAmt"));
                                    }

                                    if (object.has("VehicleVATPer") && !object.isNull("VehicleVATPer")
                                            ) {
                                        arici.setVehicleVatPer(object.getString("VehicleVATPer"));
                                    }

                                    if (object.has("VehicleVATAmt") && !object.isNull("VehicleVATAmt")
                                            ) {
                                        arici.setVehicleVatAmount(object.getString("VehicleVATAmt"));
                                    }

                                    // adding trip to the return list
                                    arrivalDestList1.add(arici);
                                }
                                // Refreshes the second list after its table is fully added.
                                nAdapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        // Reached for an empty response. The dialog was already hidden at the top
                        // of onResponse, and the guard in hidepDialog makes this call harmless.
                        hidepDialog();
                    }
                } catch (JSONException e) {
                    // A JSON error leaves any rows already added in their list and shows the
                    // exception message. The panels keep the visibility set before the failure.
                    e.printStackTrace();
                    hidepDialog();
                    Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Volley failures of the search go through the same mapping as the trip-close
                // checks.
                hidepDialog();
                handleVolleyError(volleyError);
            }
        }) {
            /**
             * Request parameters
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("TripType", TripType);
                // Search keys use "Id" spelling, and the values are the finals captured when
                // makeJsonArrivalList started.
                params.put("FromCityId", FromCityId);
                params.put("ToCityId", ToCityId);
                params.put("DepartingDate", DepartingDate);
                params.put("ReturnDate", ReturnDate);
                params.put("ServiceClassId", ServiceClassId);
                params.put("PriceTypeId", PriceTypeId);
                params.put("VehicleType", VehicleType);
                params.put("VehicleTypeId", VehicleTypeId);
                params.put("Citizen", Citizen);
                // VehicleSubType is empty for "Both" and otherwise the incoming vehicleTrip text.
                params.put("VehicleSubType", VehicleSubType);

                // The full parameter map is logged under TAG each time Volley asks for the body.
                Log.d(TAG, params.toString());

                //returning parameters
                return params;
            }
        };

        // Long timeout, no retries
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_all_list);
    }

    /**
     * Method to handle Volley errors
     */
    private void handleVolleyError(VolleyError error) {
        // In Volley NoConnectionError is a subclass of NetworkError, so it is tested first
        // together with TimeoutError and gets the timeout message, not the network one.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ServerError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof NetworkError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ParseError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else {
            // Any other VolleyError is logged and its own message is toasted; when that message is
            // null, the toast text is empty or null, depending on the platform.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(),
                    error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    /*
    * Tool Bar Back Button
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        // The toolbar's up arrow behaves exactly like the back key, and returning true marks the
        // item as handled.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            status = true;
        } else {
            status = super.onOptionsItemSelected(item);
        }
        return status;
    }

    @Override
    public void onClick(View v) {
        // Only btn_next is registered with this listener, so the default branch does nothing.
        switch (v.getId()) {
            case R.id.btn_next:
                // check for Internet status
                if (cd.isConnectingToInternet()) {
                    // The rows are scanned only in return mode. In one-way mode the button stays
                    // hidden and selection happens through the tap handler.
                    if (flag == 1) {
                        // Every outbound row is checked. If several report being selected, the
                        // values of the last one win, because each match overwrites the fields.
                        for (ArrivalDest model : arrivalDestList) {
                            if (model.isSelected()) {
                                arrivalFlag = 1;
                                // Selected
                                shipAdultsPrice = model.getShip_adult_price();
                                shipChildrenPrice = model.getShip_children_price();
                                shipInfantPrice = model.getShip_infant_price();
                                shipTripCodeManual = model.getShip_trip_code_manual();
                                shipVehicleCharge = model.getShip_vehicle_charge();
                                // Only the count is kept from the seat text, for example "8" from
                                // "8 seats …".
                                ship_seats = model.getShip_seats().split("\\s")[0];
                                ship_time = model.getShip_time();
                                ship_date = model.getShip_date();

                                adultsVatPer = model.getAdultsVatPer();
                                adultsVatAmount = model.getAdultsVatAmount();
                                childVatPer = model.getChildVatPer();
                                childVatAmount = model.getChildVatAmount();
                                infantVatPer = model.getInfantVatPer();
                                infantVatAmount = model.getInfantVatAmount();
                                vehicleVatPer = model.getVehicleVatPer();
                                vehicleVatAmount = model.getVehicleVatAmount();
                            }
                        }

                        // Same scan for the return list, filling the fields that end in 1 and
                        // setting destinationFlag.
                        for (ArrivalDest model : arrivalDestList1) {
                            if (model.isSelected()) {
                                destinationFlag = 1;
                                // Selected
                                shipAdultsPrice1 = model.getShip_adult_price();
                                shipChildrenPrice1 = model.getShip_children_price();
                                shipInfantPrice1 = model.getShip_infant_price();
                                shipTripCodeManual1 = model.getShip_trip_code_manual();
                                shipVehicleCharge1 = model.getShip_vehicle_charge();
                                ship_seats1 = model.getShip_seats().split("\\s")[0];
                                ship_time1 = model.getShip_time();
                                ship_date1 = model.getShip_date();

                                adultsVatPer1 = model.getAdultsVatPer();
                                adultsVatAmount1 = model.getAdultsVatAmount();
                                childVatPer1 = model.getChildVatPer();
                                childVatAmount1 = model.getChildVatAmount();
                                infantVatPer1 = model.getInfantVatPer();
                                infantVatAmount1 = model.getInfantVatAmount();
                                vehicleVatPer1 = model.getVehicleVatPer();
                                vehicleVatAmount1 = model.getVehicleVatAmount();
                            }
                        }
                    }

                    // Both directions need a selected row. Otherwise a toast asks the user to
                    // choose.
                    if (arrivalFlag == 1 && destinationFlag == 1) {
                        checkTripCloseOrNot();
                    }
                    else {
                        Toast.makeText(SearchFerriesActivity.this, getString(R.string.select_place), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    alert.showAlertDialog(SearchFerriesActivity.this, getString(R.string.connection_error), getString(R.string.connection_error_msg), false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Return-mode check: sends both trip codes, both times and both dates in one request, so the
     * server judges the pair together.
     */
    private void checkTripCloseOrNot() {
        final String TripType = chooseRadioPTrip;
        final String FromCityId = fromCity_id;
        final String ToCityId = toCity_id;
        final String TripCodeManual = shipTripCodeManual;
        final String Time = ship_time;
        final String Date = ship_date.split("T")[0];
        final String TripCodeManual1 = shipTripCodeManual1;
        final String Time1 = ship_time1;
        // Each date keeps only the text before its first "T", the same as in the one-way check.
        final String Date1 = ship_date1.split("T")[0];

        showpDialog();

        // Request a string response from the provided URL.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/Webservice/WebServiceIos/CheckTripClose_Before_Hour", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is hidden before parsing, so a malformed reply still closes it.
                hidepDialog();
                try {
                    // JSON Object
                    JSONObject jsonObject = new JSONObject(response);

                    int status = jsonObject.getInt("Status");

                    String msg = jsonObject.getString("Message");

                    // Status 1 opens the passenger screen with both trips. Any other value shows
                    // the server's Message. No local seat or vehicle check is made in this mode.
                    if (status == 1 ) {
                        goToNext1();
                    } else {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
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
                // Request failures show the same localized messages as the search.
                handleVolleyError(volleyError);
            }
        }) {
            /**
             * Request parameters
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String, String> params = new HashMap<>();

                //Adding parameters
                params.put("TripType", TripType);
                params.put("FromCityID", FromCityId);
                params.put("ToCityID", ToCityId);
                params.put("OriginTripCodeMannual", TripCodeManual);
                params.put("DepartureTime", Time);
                params.put("DepartureDate", Date);
                // Unlike the one-way check, the return code, time and date come from the row
                // selected in the second list.
                params.put("ReturnTripCodeMannual", TripCodeManual1);
                params.put("ReturnTime", Time1);
                params.put("ReturnDate", Date1);

                //returning parameters
                return params;
            }
        };

        // Long timeout, no retries
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_checkTripCloseOrNot");
    }

    /**
     * Builds the return-mode Intent with the same keys as goToNext, filled with the values of both
     * selected rows instead of empty or zero return values.
     */
    private void goToNext1() {
        Intent in = new Intent(SearchFerriesActivity.this, PassengerListActivity.class);

        in.putExtra("shipAdultsPrice", shipAdultsPrice);
        in.putExtra("shipChildrenPrice", shipChildrenPrice);
        in.putExtra("shipInfantPrice", shipInfantPrice);
        in.putExtra("shipTripCodeManual", shipTripCodeManual);
        in.putExtra("shipVehicleCharge", shipVehicleCharge);
        in.putExtra("ship_seats", ship_seats);
        // The values ending in 1 were filled by onClick from the selected return row.
        in.putExtra("shipAdultsPrice1", shipAdultsPrice1);
        in.putExtra("shipChildrenPrice1", shipChildrenPrice1);
        in.putExtra("shipInfantPrice1", shipInfantPrice1);
        in.putExtra("shipTripCodeManual1", shipTripCodeManual1);
        in.putExtra("shipVehicleCharge1", shipVehicleCharge1);
        in.putExtra("ship_seats1", ship_seats1);
        // The search criteria are passed through as received from the starting Intent.
        in.putExtra("chooseRadioPTrip", chooseRadioPTrip);
        in.putExtra("fromCity_id", fromCity_id);
        in.putExtra("toCity_id", toCity_id);
        in.putExtra("departureDate", departureDate);
        in.putExtra("returnDate", returnDate);
        in.putExtra("classNameType", classNameType);
        in.putExtra("classType", classType);
        in.putExtra("priceType", priceType);
        in.putExtra("chooseRadioVVehicle", chooseRadioVVehicle);
        in.putExtra("vehicleType", vehicleType);
        in.putExtra("citizenType", citizenType);
        in.putExtra("vehicleTrip", vehicleTrip);
        in.putExtra("checkIbhar", checkIbhar);
        in.putExtra("fromCityBus", fromCityBus);
        in.putExtra("toCityBus", toCityBus);

        // The surcharge values are the ones read from the last search response.
        in.putExtra("surchargeId", surchargeId);
        in.putExtra("surchargePercent", surchargePercent);
        in.putExtra("surchargeTrip", surchargeTrip);
        in.putExtra("adultsVatPer", adultsVatPer);
        in.putExtra("adultsVatAmount", adultsVatAmount);
        in.putExtra("childVatPer", childVatPer);
        in.putExtra("childVatAmount", childVatAmount);
        in.putExtra("infantVatPer", infantVatPer);
        in.putExtra("infantVatAmount", infantVatAmount);
        // Return-trip VAT values come from the selected return row's model.
        in.putExtra("adultsVatPer1", adultsVatPer1);
        in.putExtra("adultsVatAmount1", adultsVatAmount1);
        in.putExtra("childVatPer1", childVatPer1);
        in.putExtra("childVatAmount1", childVatAmount1);
        in.putExtra("infantVatPer1", infantVatPer1);
        in.putExtra("infantVatAmount1", infantVatAmount1);
        // The vehicle VAT fields for both directions are sent last, completing the same key set as
        // the one-way Intent.
        in.putExtra("vehicleVatPer", vehicleVatPer);
        in.putExtra("vehicleVatAmount", vehicleVatAmount);
        in.putExtra("vehicleVatPer1", vehicleVatPer1);
        in.putExtra("vehicleVatAmount1", vehicleVatAmount1);

        // This activity stays on the back stack under the passenger screen.
        startActivity(in);
    }
}
