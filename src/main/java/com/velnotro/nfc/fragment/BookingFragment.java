/*
 * Collects a ferry or bus search (trip type, cities, dates, traveller counts, vehicle and price
 * options) and starts SearchFerriesActivity with the choices as extras. Creating the view sends
 * requests that refresh the stored card number, fetch the card's price type and fetch the dropdown
 * lists, and the spinners are filled when the responses arrive. Radio groups and a segmented
 * control change visibility through tripLayout and vehicleLayout, which decide from the label text
 * held in TextViews, not from checked ids. City fields open chooser activities in a chain (from,
 * then to), and onActivityResult writes the picked names and ids into shared fields that the
 * search button later reads. The "checkBooking" argument, compared with "bus" and "ferries", sets
 * which fields show, where price types come from and whether class limits apply.
 */
package com.velnotro.nfc.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.ChooseCityA;
import com.velnotro.nfc.activity.ChooseCityB;
import com.velnotro.nfc.activity.ChooseCityC;
import com.velnotro.nfc.activity.ChooseCityD;
import com.velnotro.nfc.activity.SearchFerriesActivity;
import com.velnotro.nfc.database_handler.DataStore;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.validation.Validation;
import com.velnotro.nfc.volley.AppController;
import com.wunderlist.slidinglayer.SlidingLayer;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both the segmented control (onCheckedChanged) and every clickable field
 * (onClick), and tells the sources apart by view id.
 */
public class BookingFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Traveller count groups inside the sliding layer; their checked buttons' text is read and
     * parsed when "done" is tapped.
     */
    RadioGroup radioP_adults, radioP_children, radioP_infants, radioP_class;
    RadioButton radioAdults, radioChildren, radioInfants, radioClass;
    /**
     * Parsed from radio button labels in the text_done branch; only used to build the travellers
     * summary and check infants against adults.
     */
    int adults, children, infants;

    /**
     * Used as the log tag for the dropdown response and for unclassified Volley errors.
     */
    private static String TAG = BookingFragment.class.getSimpleName();
    private SQLiteDatabaseHandler db;
    /**
     * Holds the raw dropdown JSON: cleared in onCreateView, then set again when GetDropdowns
     * succeeds.
     */
    private DataStore dataStorePref;
    private SessionManager session;
    /**
     * One dialog shared by all three requests; showpDialog and hidepDialog check isShowing, so
     * overlapping requests neither stack nor dismiss twice.
     */
    private ProgressDialog pDialog;
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    /**
     * Display format for the date fields: weekday abbreviation, two-digit day, month abbreviation,
     * two-digit year. The search button parses the fields back with the same pattern, so the two
     * must stay identical; Locale.ENGLISH keeps day and month names parseable whatever the device
     * language.
     */
    String myFormat = "EEE, dd MMM yy";
    Calendar calendar;
    DatePickerDialog datePicker;
    String currentDate;
    /**
     * Queue tag for the GetDropdowns request.
     */
    String tag_all_list = "req_all_list";
    /**
     * cityJsonPass is the whole dropdown response; cityJsonPass1 comes back from the first ferry
     * chooser and feeds the second; cityJsonPass2 does the same for the bus choosers.
     */
    String cityJsonPass, cityJsonPass1, cityJsonPass2;                // Json Array Cities Response
    /**
     * Filled only in onActivityResult; linearCityA_Id and linearCityB_Id are the ids sent to the
     * search, the bus names are taken from the text fields instead.
     */
    String linearCityA, linearCityA_Id, linearCityB, linearCityB_Id, linearCityC, linearCityD; // from_city, to_city, from_city_bus, to_city_bus name and id
    /**
     * Set by onClick before showDatePicker: 0 targets the departure field, 1 the return field; the
     * picker reads it both for its minimum date and in its callback.
     */
    int flag;

    //    all list
    String[] priceTypeIds;
    /**
     * Names and ids from each JSON list are kept in parallel arrays, index i of one belonging with
     * index i of the other.
     */
    String[] priceTypeNames;
    String[] vehicleTypeIds;
    String[] vehicleTypeNames;
    String[] classIds;
    String[] classNames;
    String[] citizenValues;
    /**
     * list/list_id, vehicleTypeList/vehicleTypeIdList and classList/classIdList are index-aligned
     * pairs that spinner listeners read by position; citizenTypeList has no id list because the
     * chosen text itself is sent.
     */
    List<String> list, citizenTypeList, vehicleTypeList, classList;
    List<String> list_id, vehicleTypeIdList, classIdList;
    //    all list
    private Spinner spinner_price_type, spinner_vehicle_type, spinner_citizen_type, spinner_class;

    /**
     * Rebuilt each time its spinner is refilled; the adapters wrap the list objects current at
     * that moment.
     */
    ArrayAdapter<String> priceTypeArrayAdapter;
    ArrayAdapter<String> vehicleTypeArrayAdapter;
    ArrayAdapter<String> citizenTypeArrayAdapter;
    ArrayAdapter<String> classArrayAdapter;

    // check
    String spi_price_type, spi_vehicle_type, spi_citizen_type, spi_class, spi_className;

    // get param
    String mParam1;

    /**
     * Panel holding the traveller count groups; opened by tapping the travellers field and closed
     * by a valid "done".
     */
    private SlidingLayer mSlidingLayer;
    /**
     * Passenger/vehicle switch; hidden in bus mode.
     */
    SegmentedGroup segmented;
    RadioButton passenger_segment, vehicle_segment;
    LinearLayout layout_passenger, layout_vehicle;
    LinearLayout linear_first, linear_second, linear_third;
    RadioGroup radioP_trip;
    RadioButton radioP_one_way, radioP_round_trip;
    TextView choose_radioP_trip;
    EditText from_city, to_city;
    ImageView one_way_icon, round_trip_icon;
    EditText departure_date, return_date;
    TextInputLayout departure_date_title, return_date_title;
    EditText travellers;
    TextView text_error, text_done;

    /**
     * Read only when a one-way vehicle is chosen on a round trip, to choose "Origin" or "Return".
     */
    RadioGroup radioV_vehicle_trip;
    RadioButton radioVehicleTrip;
    RadioGroup radioV_vehicle;
    RadioButton radioV_no_vehicle, radioV_return, radioV_one_way;
    TextView choose_radioV_vehicle;

    LinearLayout linear_bus;
    CheckBox checkbox_ibhar;
    EditText from_city_bus, to_city_bus;
    AppCompatButton search_ferries_button;

    /**
     * Stores param under "checkBooking". onCreateView and later handlers call mParam1.equals with
     * no null check, so the fragment depends on being created here with a non-null value such as
     * "bus" or "ferries".
     */
    public static BookingFragment newInstance(String param) {
        BookingFragment fragment = new BookingFragment();
        Bundle args = new Bundle();
        args.putString("checkBooking", param);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments arrive through the Bundle set in newInstance.
     */
    public BookingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_booking, container, false);

        // Local user store: supplies user name, card number and contact details for the requests
        // and holds the passenger table that is cleared here.
        db = new SQLiteDatabaseHandler(getActivity());
        session = new SessionManager(getActivity());
        cd = new ConnectionDetector(getActivity());
        calendar = Calendar.getInstance();
        dataStorePref = new DataStore(getActivity());
        // Drops any dropdown JSON kept from an earlier visit before a fresh copy is requested.
        dataStorePref.removeDropResponse();
        // Progress dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait_loading));
        // Not cancelable, so the user waits until a response or error callback dismisses it.
        pDialog.setCancelable(false);

//      Param
        if (getArguments() != null) {
            // Logging the value before it is compared also shows when the argument was missing.
            mParam1 = getArguments().getString("checkBooking");
            Log.d("mParam1", mParam1);
        }

//        RadioButton

        segmented = (SegmentedGroup) rootView.findViewById(R.id.segmented);
        passenger_segment = (RadioButton) rootView.findViewById(R.id.passenger_segment);
        vehicle_segment = (RadioButton) rootView.findViewById(R.id.vehicle_segment);
        radioP_trip = (RadioGroup) rootView.findViewById(R.id.radioP_trip);
        radioP_one_way = (RadioButton) rootView.findViewById(R.id.radioP_one_way);
        radioP_round_trip = (RadioButton) rootView.findViewById(R.id.radioP_round_trip);
        choose_radioP_trip = (TextView) rootView.findViewById(R.id.choose_radioP_trip);
        // tripLayout and the search compare this label against R.string.one_way and
        // R.string.round_trip, so the label has to be set before tripLayout first runs.
        choose_radioP_trip.setText(getString(R.string.one_way));
        from_city = (EditText) rootView.findViewById(R.id.from_city);
        to_city = (EditText) rootView.findViewById(R.id.to_city);
        departure_date = (EditText) rootView.findViewById(R.id.departure_date);
        return_date = (EditText) rootView.findViewById(R.id.return_date);
        travellers = (EditText) rootView.findViewById(R.id.travellers);
        one_way_icon = (ImageView) rootView.findViewById(R.id.one_way_icon);
        round_trip_icon = (ImageView) rootView.findViewById(R.id.round_trip_icon);
        departure_date_title = (TextInputLayout) rootView.findViewById(R.id.departure_date_title);
        return_date_title = (TextInputLayout) rootView.findViewById(R.id.return_date_title);
        radioP_adults = (RadioGroup) rootView.findViewById(R.id.radioP_adults);
        radioP_children = (RadioGroup) rootView.findViewById(R.id.radioP_children);
        radioP_infants = (RadioGroup) rootView.findViewById(R.id.radioP_infants);
        radioP_class = (RadioGroup) rootView.findViewById(R.id.radioP_class);

        radioV_vehicle_trip = (RadioGroup) rootView.findViewById(R.id.radioV_vehicle_trip);
        text_error = (TextView) rootView.findViewById(R.id.text_error);
        text_done = (TextView) rootView.findViewById(R.id.text_done);

        // SlidingLayer
        mSlidingLayer = (SlidingLayer) rootView.findViewById(R.id.mSlidingLayer);

        // The params are read and set back unchanged; only the layer's behaviour settings below
        // differ.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayer
                .getLayoutParams();

        mSlidingLayer.setStickTo(-4);

        mSlidingLayer.setLayoutParams(rlp);
        // Zero shadow and offsets leave no preview strip, so the layer stays fully hidden until
        // openLayer.
        mSlidingLayer.setShadowSize(0);
        mSlidingLayer.setShadowDrawable(null);
        mSlidingLayer.setOffsetDistance(0);
        mSlidingLayer.setPreviewOffsetDistance(0);
        // Makes sure each new view starts with the traveller panel closed.
        if (mSlidingLayer.isOpened()) {
            mSlidingLayer.closeLayer(true);
        }


//        Spinner
        spinner_price_type = (Spinner) rootView.findViewById(R.id.spinner_price_type);
        spinner_vehicle_type = (Spinner) rootView.findViewById(R.id.spinner_vehicle_type);
        spinner_citizen_type = (Spinner) rootView.findViewById(R.id.spinner_citizen_type);
        spinner_class = (Spinner) rootView.findViewById(R.id.spinner_class);

//      RadioGroup
        radioV_vehicle = (RadioGroup) rootView.findViewById(R.id.radioV_vehicle);
        radioV_no_vehicle = (RadioButton) rootView.findViewById(R.id.radioV_no_vehicle);
        radioV_return = (RadioButton) rootView.findViewById(R.id.radioV_return);
        radioV_one_way = (RadioButton) rootView.findViewById(R.id.radioV_one_way);
        choose_radioV_vehicle = (TextView) rootView.findViewById(R.id.choose_radioV_vehicle);
        // vehicleLayout and the search decide from this label text, which is why it is set before
        // vehicleLayout first runs.
        choose_radioV_vehicle.setText(getString(R.string.no_vehicle));

//        Linear_bus
        linear_bus = (LinearLayout) rootView.findViewById(R.id.linear_bus);
        linear_first = (LinearLayout) rootView.findViewById(R.id.linear_first);
        linear_second = (LinearLayout) rootView.findViewById(R.id.linear_second);
        linear_third = (LinearLayout) rootView.findViewById(R.id.linear_third);
        layout_passenger = (LinearLayout) rootView.findViewById(R.id.layout_passenger);
        layout_vehicle = (LinearLayout) rootView.findViewById(R.id.layout_vehicle);
        checkbox_ibhar = (CheckBox) rootView.findViewById(R.id.checkbox_ibhar);
        from_city_bus = (EditText) rootView.findViewById(R.id.from_city_bus);
        to_city_bus = (EditText) rootView.findViewById(R.id.to_city_bus);
        search_ferries_button = (AppCompatButton) rootView.findViewById(R.id.search_ferries_button);
//        Call Json
        makeJsonUpdateIbhar();   // Update Card Number
        // Its response fills the vehicle, class and citizen spinners, and in bus mode the price
        // type spinner as well.
        makeJsonAllList();       // Load All List Json

        if (segmented != null) {
            segmented.setOnCheckedChangeListener(this);
        }

        // The initial selection comes from the layout; only the passenger case is handled here,
        // otherwise the panels keep the visibility the layout gives them.
        int selectedId = segmented.getCheckedRadioButtonId();

      /* passenger_segment.getId() or vehicle_segment.getId() */
        if (selectedId == passenger_segment.getId()) {
            layout_passenger.setVisibility(View.VISIBLE);
            layout_vehicle.setVisibility(View.GONE);
        }

        // Bus mode hides the passenger/vehicle switch and shows the bus city fields; any other
        // value shows the switch and hides them.
        if (mParam1.equals("bus")) {
            segmented.setVisibility(View.GONE);
            linear_bus.setVisibility(View.VISIBLE);
        } else {
            segmented.setVisibility(View.VISIBLE);
            linear_bus.setVisibility(View.GONE);
        }


// Listener Fields
        from_city.setOnClickListener(this);
        to_city.setOnClickListener(this);
        round_trip_icon.setOnClickListener(this);
        departure_date.setOnClickListener(this);
        return_date.setOnClickListener(this);
        travellers.setOnClickListener(this);
        text_done.setOnClickListener(this);
        from_city_bus.setOnClickListener(this);
        to_city_bus.setOnClickListener(this);
        // trip Visible


        tripLayout();
        // The label is updated first because tripLayout reads the label, not the checked id.
        radioP_trip.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioP_one_way) {
                    choose_radioP_trip.setText(getString(R.string.one_way));
                    tripLayout();
                } else if (checkedId == R.id.radioP_round_trip) {
                    choose_radioP_trip.setText(getString(R.string.round_trip));
                    tripLayout();
                }
            }
        });

        // Sets the vehicle rows for the default "no vehicle" label before changes are listened
        // for.
        vehicleLayout();
        // Same pattern as the trip group: set the label, then let vehicleLayout redraw from it.
        radioV_vehicle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioV_no_vehicle) {
                    choose_radioV_vehicle.setText(getString(R.string.no_vehicle));
                    vehicleLayout();
                } else if (checkedId == R.id.radioV_return) {
                    choose_radioV_vehicle.setText(getString(R.string.return_vehicle));
                    vehicleLayout();
                } else if (checkedId == R.id.radioV_one_way) {
                    choose_radioV_vehicle.setText(getString(R.string.one_way));
                    vehicleLayout();
                }
            }
        });

        // Formats today's date in the same display pattern used for the date fields.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
        currentDate = sdf.format(calendar.getTime());
//      Booking page First remove passenger detail table
        db.deleteAllPassenger();
//        check Ibhar
        HashMap<String, String> user = db.getUserDetails();
        Log.d("CardNumber", user.get("cardNumber"));
        // Compares with the text "null"; in that case, and in bus mode, the checkbox stays hidden.
        // Otherwise it is shown and checkBoxWithIbhar asks for the card's price type at once.
        if (user.get("cardNumber").equals("null")) {
            checkbox_ibhar.setVisibility(rootView.GONE);
        } else {
            if (mParam1.equals("bus")) {
                checkbox_ibhar.setVisibility(rootView.GONE);
            } else {
                checkbox_ibhar.setVisibility(rootView.VISIBLE);
                checkBoxWithIbhar();
            }
        }

        // Added after the visibility choice; a hidden checkbox stays unchecked, which makes the
        // search send "None".
        checkbox_ibhar.setOnClickListener(this);
        search_ferries_button.setOnClickListener(this);

        return rootView;
    }

    /**
     * Shows the return date and the return-vehicle option only for round trips, and resets the
     * vehicle choice every time the trip type is redrawn.
     */
    private void tripLayout() {

        // Resetting to "no vehicle" keeps radioV_return from staying checked after the one-way
        // branch hides it; when the check moves, the vehicle listener redraws the rows.
        radioV_no_vehicle.setChecked(true);
        // Decides from the label text, so a label that matches neither string leaves every view as
        // it was.
        if (choose_radioP_trip.getText().toString().equals(getString(R.string.one_way))) {
            one_way_icon.setVisibility(View.VISIBLE);
            round_trip_icon.setVisibility(View.GONE);
            departure_date_title.setVisibility(View.VISIBLE);
            return_date_title.setVisibility(View.GONE);
            radioV_return.setVisibility(View.GONE);
        } else if (choose_radioP_trip.getText().toString().equals(getString(R.string.round_trip))) {
            one_way_icon.setVisibility(View.GONE);
            round_trip_icon.setVisibility(View.VISIBLE);
            departure_date_title.setVisibility(View.VISIBLE);
            return_date_title.setVisibility(View.VISIBLE);
            radioV_return.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows vehicle rows by the vehicle label: none hides all three, return shows the first two,
     * one-way shows the first two plus the third on round trips.
     */
    private void vehicleLayout() {
        // R.string.one_way is shared with the trip label, so the vehicle label one-way case
        // matches the same string.
        if (choose_radioV_vehicle.getText().toString().equals(getString(R.string.no_vehicle))) {
            linear_first.setVisibility(View.GONE);
            linear_second.setVisibility(View.GONE);
            linear_third.setVisibility(View.GONE);

        } else if (choose_radioV_vehicle.getText().toString().equals(getString(R.string.return_vehicle))) {
            linear_first.setVisibility(View.VISIBLE);
            linear_second.setVisibility(View.VISIBLE);
            linear_third.setVisibility(View.GONE);

        } else if (choose_radioV_vehicle.getText().toString().equals(getString(R.string.one_way))) {
            linear_first.setVisibility(View.VISIBLE);
            linear_second.setVisibility(View.VISIBLE);
            // The third row shows in the same case where the search reads radioV_vehicle_trip: a
            // one-way vehicle on a round trip.
            if (choose_radioP_trip.getText().toString().equals(getString(R.string.one_way))) {
                linear_third.setVisibility(View.GONE);
            } else if (choose_radioP_trip.getText().toString().equals(getString(R.string.round_trip))) {
                linear_third.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches between the passenger and vehicle panels; both cases call vehicleLayout so the
     * vehicle rows match the current labels when the panel changes.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.passenger_segment:
                layout_passenger.setVisibility(View.VISIBLE);
                layout_vehicle.setVisibility(View.GONE);
                vehicleLayout();

                break;
            case R.id.vehicle_segment:
                layout_passenger.setVisibility(View.GONE);
                layout_vehicle.setVisibility(View.VISIBLE);
                vehicleLayout();

                break;
        }
    }

    /**
     * Dispatches every click registered in onCreateView by view id; ids not listed fall to the
     * default branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // flag must be set before showDatePicker, which uses it for the minimum date and for
            // choosing the field to write.
            case R.id.departure_date:
                flag = 0;
                showDatePicker();
                break;
            case R.id.return_date:
                flag = 1;
                showDatePicker();
                break;
            // Starts a rotation on the icon whose repeat count is infinite; no branch here stops
            // it.
            case R.id.round_trip_icon:
                Animation animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_image);
                animRotate.setRepeatCount(Animation.INFINITE);
                round_trip_icon.startAnimation(animRotate);
                break;
            // Opens the traveller panel; it closes only through a valid "done".
            case R.id.travellers:
                mSlidingLayer.openLayer(true);
                break;
            // Each toggle clears the stored passengers and asks for the card's price type again;
            // addSpinnerPriceType then swaps in the "General" entry in ferries mode when the box
            // is unchecked.
            case R.id.checkbox_ibhar:
                db.deleteAllPassenger();
                checkBoxWithIbhar();
                break;
            // Needs cityJsonPass from the dropdown response. Before that response arrives the
            // field is null, replaceAll throws NullPointerException, the catch logs it and no
            // chooser opens.
            case R.id.from_city:
                if (cd.isConnectingToInternet()) {
                    try {
                        Intent intentA = new Intent(getActivity(), ChooseCityA.class);
                        // The regex "\\\\" matches one backslash, so every backslash is stripped
                        // from the JSON before it is handed over; request code 101 is matched in
                        // onActivityResult.
                        intentA.putExtra("cityJsonPass", cityJsonPass.replaceAll("\\\\", ""));
                        intentA.putExtra("checkBooking", mParam1);
                        startActivityForResult(intentA, 101);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                }
                break;
            // Opened directly, this sends the cityJsonPass1 that the from-city chooser returned;
            // it stays null until a from city has been picked.
            case R.id.to_city:
                if (cd.isConnectingToInternet()) {
                    try {
                        Intent intentB = new Intent(getActivity(), ChooseCityB.class);
                        intentB.putExtra("cityJsonPass1", cityJsonPass1);
                        startActivityForResult(intentB, 102);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                }
                break;
            // Bus version of the from-city chooser: same stripped JSON, no "checkBooking" extra,
            // request code 103.
            case R.id.from_city_bus:
                if (cd.isConnectingToInternet()) {
                    try {
                        Intent intentA = new Intent(getActivity(), ChooseCityC.class);
                        intentA.putExtra("cityJsonPass", cityJsonPass.replaceAll("\\\\", ""));
                        startActivityForResult(intentA, 103);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                }
                break;
            // Bus to-city chooser, fed the cityJsonPass2 returned by ChooseCityC; request code
            // 104.
            case R.id.to_city_bus:
                if (cd.isConnectingToInternet()) {
                    try {
                        Intent intentB = new Intent(getActivity(), ChooseCityD.class);
                        intentB.putExtra("cityJsonPass2", cityJsonPass2);
                        startActivityForResult(intentB, 104);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                } else {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                }
                break;
            // Reads the checked button of each of the four groups and turns the labels into a
            // summary such as "2 Adults, 1 Child | <class> Class".
            case R.id.text_done:
                int selectedAdultsId = radioP_adults.getCheckedRadioButtonId();
                int selectedChildrenId = radioP_children.getCheckedRadioButtonId();
                int selectedInfantsId = radioP_infants.getCheckedRadioButtonId();
                int selectedClassId = radioP_class.getCheckedRadioButtonId();
                // Buttons are looked up through the activity's view tree by their checked id.
                radioAdults = (RadioButton) getActivity().findViewById(selectedAdultsId);
                radioChildren = (RadioButton) getActivity().findViewById(selectedChildrenId);
                radioInfants = (RadioButton) getActivity().findViewById(selectedInfantsId);
                radioClass = (RadioButton) getActivity().findViewById(selectedClassId);

                String adultsValue = radioAdults.getText().toString();
                String childrenValue = radioChildren.getText().toString();
                String infantsValue = radioInfants.getText().toString();
                String classValue = radioClass.getText().toString();

                // The adult, child and infant button labels must be plain integers, or parseInt
                // throws NumberFormatException.
                adults = Integer.parseInt(adultsValue);
                children = Integer.parseInt(childrenValue);
                infants = Integer.parseInt(infantsValue);

                // Each infant needs an adult: 2 adults with 2 infants passes, 1 adult with 2
                // infants shows text_error and leaves the panel open.
                if (infants <= adults) {
                    mSlidingLayer.closeLayer(true);
                    text_error.setVisibility(View.GONE);
                    String text1, text2, text3;
                    // Pluralisation: exactly 1 gives the singular word, and a zero count for
                    // children or infants leaves that part out, e.g. 1 adult, 0 children, 2
                    // infants gives "1 Adult, 2 Infants".
                    if (adults == 1) {
                        text1 = adultsValue + " Adult";
                    } else {
                        text1 = adultsValue + " Adults";
                    }
                    if (children == 1) {
                        text2 = ", " + childrenValue + " Child";
                    } else if (children == 0) {
                        text2 = "";
                    } else {
                        text2 = ", " + childrenValue + " Children";
                    }

                    if (infants == 1) {
                        text3 = ", " + infantsValue + " Infant";
                    } else if (infants == 0) {
                        text3 = "";
                    } else {
                        text3 = ", " + infantsValue + " Infants";
                    }
                    travellers.setText(text1 + text2 + text3 + " | " + classValue + " Class");
                } else if (infants >= adults) {
                    text_error.setVisibility(View.VISIBLE);
                }

                break;
            // The connection is checked before validation; with no connection only the alert shows
            // and no fields are read.
            case R.id.search_ferries_button:
                if (cd.isConnectingToInternet()) {
                    // On failure nothing happens here; any feedback comes from Validation.hasText.
                    if (checkValidation()) {
                        // Each value the search needs is gathered into a local, because the extras
                        // below are built from locals, not from views.
                        String sendDepartureDate = null, sendReturnDate = null, departureDate = null, returnDate = null, vehicleType = null, citizenType = null, vehicleTrip = null;
                        String chooseRadioPTrip = choose_radioP_trip.getText().toString();
                        String fromCity = from_city.getText().toString();
                        String toCity = to_city.getText().toString();
                        String fromCity_id = linearCityA_Id;
                        String toCity_id = linearCityB_Id;
                        String classNameType = spi_className;
                        String classType = spi_class;
                        String priceType = spi_price_type;

                        // One formatter parses the display text and is then switched to yyyy-MM-dd
                        // to format, so each date leaves the field in its display form and is sent
                        // to the server in year-month-day form.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yy", Locale.ENGLISH);
                        // Trip Type
                        if (chooseRadioPTrip.equals(getString(R.string.one_way))) {
                            // The server-facing trip codes are "Oneway" and "Return", separate
                            // from the localized labels.
                            chooseRadioPTrip = "Oneway";
                            sendDepartureDate = departure_date.getText().toString();
                            sendReturnDate = "";

                            departureDate = departure_date.getText().toString();
                            returnDate = "";
//                            Parsing Date
                            Date d = null;
                            try {
                                d = sdf.parse(departureDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                            // applyPattern changes the same instance, so the parse has to happen
                            // before this line.
                            sdf.applyPattern("yyyy-MM-dd");
                            departureDate = sdf.format(d);
//                            Parsing Date
                        } else if (chooseRadioPTrip.equals(getString(R.string.round_trip))) {
                            // Round trips also need a return date; without one the break ends the
                            // click before any activity starts.
                            if (checkReturnDate()) {
                                chooseRadioPTrip = "Return";
                                sendDepartureDate = departure_date.getText().toString();
                                sendReturnDate = return_date.getText().toString();

                                departureDate = departure_date.getText().toString();
                                returnDate = return_date.getText().toString();

//                            Parsing Date
                                Date d = null, d1 = null;
                                // Both dates are parsed before the pattern changes at the next
                                // step; moving a parse after applyPattern would make it expect the
                                // yyyy-MM-dd form.
                                try {
                                    d = sdf.parse(departureDate);
                                    d1 = sdf.parse(returnDate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                // From here the formatter writes yyyy-MM-dd for both parsed dates.
                                sdf.applyPattern("yyyy-MM-dd");
                                departureDate = sdf.format(d);
                                returnDate = sdf.format(d1);
//                            Parsing Date
                            } else {
                                // Leaves the whole switch case, so no intent is built when the
                                // return date is empty.
                                break;
                            }

                        }

                        // Vehicle Type
                        String chooseRadioVVehicle = choose_radioV_vehicle.getText().toString();
                        // With no vehicle the spinner choices are ignored and empty strings are
                        // sent.
                        if (chooseRadioVVehicle.equals(getString(R.string.no_vehicle))) {
                            chooseRadioVVehicle = "NoVehicle";

                            vehicleType = "";
                            citizenType = "";
                            vehicleTrip = "";

                        } else if (chooseRadioVVehicle.equals(getString(R.string.return_vehicle))) {
                            chooseRadioVVehicle = "Return";

                            vehicleType = spi_vehicle_type;
                            citizenType = spi_citizen_type;
                            // A return vehicle goes both ways, so the sub-type is fixed as "Both".
                            vehicleTrip = "Both";

                        } else if (chooseRadioVVehicle.equals(getString(R.string.one_way))) {
                            chooseRadioVVehicle = "Oneway";

                            vehicleType = spi_vehicle_type;
                            citizenType = spi_citizen_type;

                            // On a one-way trip the vehicle can only travel outbound, so no radio
                            // button is read.
                            if (choose_radioP_trip.getText().toString().equals(getString(R.string.one_way))) {
                                vehicleTrip = "Origin";
                            } else if (choose_radioP_trip.getText().toString().equals(getString(R.string.round_trip))) {
//                                Get Selected Radio Buttons Value
                                int selectedVehicleTrip = radioV_vehicle_trip.getCheckedRadioButtonId();
                                // Round trip: the checked button of radioV_vehicle_trip is found
                                // through the activity's view tree.
                                radioVehicleTrip = (RadioButton) getActivity().findViewById(selectedVehicleTrip);
                                // Only the origin label counts as "Origin"; any other checked
                                // button's text gives "Return".
                                if (radioVehicleTrip.getText().toString().equals(getString(R.string.origin_vehicle))) {
                                    vehicleTrip = "Origin";
                                } else {
                                    vehicleTrip = "Return";
                                }
                                //                                Get Selected Radio Buttons Value
                            }
                        }
                        // Card pricing flag: "Ibhar" when the checkbox is ticked, "None"
                        // otherwise, including when it is hidden.
                        String checkIbhar, fromCityBus, toCityBus;
                        if (checkbox_ibhar.isChecked()) {
                            checkIbhar = "Ibhar";
                        } else {
                            checkIbhar = "None";
                        }
                        // Bus city names come from the text fields only in bus mode; otherwise
                        // they are sent empty.
                        if (mParam1.equals("bus")) {
                            fromCityBus = from_city_bus.getText().toString();
                            toCityBus = to_city_bus.getText().toString();
                        } else {
                            fromCityBus = "";
                            toCityBus = "";
                        }

                        Log.d("A1 TripType", chooseRadioPTrip);
                        Log.d("A1 FromCity", fromCity);
                        Log.d("A1 ToCity", toCity);
                        Log.d("A1 sendDepartureDate", sendDepartureDate);
                        Log.d("A1 sendReturnDate", sendReturnDate);
                        Log.d("A1 FromCityId", fromCity_id);
                        Log.d("A1 ToCityId", toCity_id);
                        Log.d("A1 DepartingDate", departureDate);
                        Log.d("A1 ReturnDate", returnDate);
                        Log.d("A1 ServiceClassName", classNameType);
                        Log.d("A1 ServiceClassId", classType);
                        Log.d("A1 PriceTypeId", priceType);

                        Log.d("A1 VehicleType", chooseRadioVVehicle);
                        Log.d("A1 VehicleTypeId", vehicleType);
                        Log.d("A1 Citizen", citizenType);
                        Log.d("A1 VehicleSubType", vehicleTrip);
                        Log.d("A1 checkIbhar", checkIbhar);

                        Log.d("A1 FromCityBus", fromCityBus);
                        Log.d("A1 ToCityBus", toCityBus);
                        // Each value goes out under its own key, with the dates twice: the send*
                        // pair in display format and departureDate/returnDate as yyyy-MM-dd.
                        Intent intent = new Intent(getActivity(), SearchFerriesActivity.class);
                        intent.putExtra("chooseRadioPTrip", chooseRadioPTrip);
                        intent.putExtra("fromCity", fromCity);
                        intent.putExtra("toCity", toCity);
                        intent.putExtra("sendDepartureDate", sendDepartureDate);
                        intent.putExtra("sendReturnDate", sendReturnDate);
                        intent.putExtra("fromCity_id", fromCity_id);
                        intent.putExtra("toCity_id", toCity_id);
                        intent.putExtra("departureDate", departureDate);
                        intent.putExtra("returnDate", returnDate);
                        intent.putExtra("classNameType", classNameType);
                        intent.putExtra("classType", classType);
                        intent.putExtra("priceType", priceType);
                        intent.putExtra("chooseRadioVVehicle", chooseRadioVVehicle);
                        intent.putExtra("vehicleType", vehicleType);
                        intent.putExtra("citizenType", citizenType);
                        intent.putExtra("vehicleTrip", vehicleTrip);
                        intent.putExtra("checkIbhar", checkIbhar);
                        intent.putExtra("fromCityBus", fromCityBus);
                        intent.putExtra("toCityBus", toCityBus);
                        startActivity(intent);

                    }
                } else {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                }

                break;
            default:
                break;
        }

    }

    /**
     * Every check runs; a failure sets ret to false but does not stop the later calls, so hasText
     * is called for every required field.
     */
    private boolean checkValidation() {
        boolean ret = true;

        // From city, to city and departure date are required in every mode; the return date is
        // checked separately in checkReturnDate and only for round trips.
        if (!Validation.hasText(from_city)) ret = false;
        if (!Validation.hasText(to_city)) ret = false;
        if (!Validation.hasText(departure_date)) ret = false;

        // Bus mode requires the ferry cities and both bus cities.
        if (mParam1.equals("bus")) {
            if (!Validation.hasText(from_city_bus)) ret = false;
            if (!Validation.hasText(to_city_bus)) ret = false;
        }

        return ret;
    }

    /**
     * Used only on the round-trip path of the search.
     */
    private boolean checkReturnDate() {
        boolean ret = true;

        if (!Validation.hasText(return_date)) ret = false;

        return ret;
    }

    /**
     * Posts the stored card number and user name and rebuilds the price type lists from the reply,
     * which holds at most one entry.
     */
    private void checkBoxWithIbhar() {

        HashMap<String, String> user = db.getUserDetails();

        // Read here and captured by getParams, which runs when the queue sends the request.
        final String clientCardNumber = user.get("cardNumber");
        final String clientUserName = user.get("userName");

//      Tag used to place the JSON request
        String tag_json_obj = "req_check_with_ibhar";

//      Progress dialog
        showpDialog();

        // POST with form parameters from getParams below; the reply is read as a plain string and
        // parsed into JSON.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/CheckBoxWithIbhar",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hidepDialog();

                try {
                    // A reply that is not a JSON object throws JSONException here, which the catch
                    // shows as a toast.
                    JSONObject jsonObject = new JSONObject(response);

                    list = new ArrayList<String>();
                    list_id = new ArrayList<String>();

                    // If either Id or PriceType is present both are read; a missing one throws
                    // JSONException, caught below. With neither, the lists stay empty.
                    if ((jsonObject.has("Id") && !jsonObject.isNull("Id")) || (jsonObject.has("PriceType") && !jsonObject.isNull("PriceType"))) {
                        list.add(jsonObject.getString("PriceType"));
                        list_id.add(jsonObject.getString("Id"));
                    }

                    // Even an empty list reaches the spinner; in ferries mode with the box
                    // unchecked it is swapped for "General".
                    addSpinnerPriceType();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                handleVolleyError(error);
            }
        }) {

            // Volley calls this for POST bodies, turning the map into form fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();

                params.put("CardNumber", clientCardNumber);
                params.put("UserName", clientUserName);

                return params;
            }
        };

//      Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5 * 100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is handed to the queue along with the request.
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /**
     * The isShowing guard lets several requests call this without stacking the dialog.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Guarded so error paths that hide the dialog more than once are harmless.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Asks the Home service for the user's card number and writes it into the local user row,
     * keeping the other fields as they are stored.
     */
    private void makeJsonUpdateIbhar() {

        // Getting user details from SQLite
        HashMap<String, String> user = db.getUserDetails();

        // Name, phone and email are captured so updateUser can rewrite the row with only the card
        // number changed.
        final String clientUserName = user.get("userName");
        final String clientName = user.get("name");
        final String clientGsm = user.get("gsm");
        final String clientEmail = user.get("email");

//      Tag used to place the JSON request
        String tag_json_obj = "req_update_ibhar";

//      Progress dialog
        showpDialog();

        // POST with just the user name; the reply is a JSON object holding CardNumber.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/Home",
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hidepDialog();
//              Parsing json
                try {
                    // Parsing comes before the length check, so an empty or malformed reply goes
                    // to the JSONException catch.
                    JSONObject jsonObject = new JSONObject(response);

                    if (response != null && response.length() > 0) {
                        // A reply without CardNumber throws JSONException and the stored row is
                        // not updated.
                        String cardNumber = jsonObject.getString("CardNumber");
                        db.updateUser(clientUserName, clientName, clientGsm, clientEmail, cardNumber);
                    } else {
                        hidepDialog();
                        Toast.makeText(getActivity(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                handleVolleyError(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();

                // Only the user name is posted; the server works out the card from it.
                params.put("UserName", clientUserName);


                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5 * 100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_json_obj);
    }

    /**
     * Loads every dropdown list in one request, fills the spinners and keeps the full JSON for the
     * city choosers.
     */
    private void makeJsonAllList() {
//      Tag used to place the JSON request
        String tag_json_obj = tag_all_list;

//      Progress dialog
        showpDialog();

        // JsonObjectRequest parses the body itself, so a body that is not JSON comes back through
        // the error listener as a ParseError.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/GetDropdowns",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // An empty object gets the not-found toast instead of parsing.
                        if (response != null && response.length() > 0) {
                            Log.d(TAG, response.toString());
                            hidepDialog();

//                            Parsing json
                            try { // ALL Array Save
                                // Saved before any section is parsed, so it is stored even if a
                                // later section fails.
                                dataStorePref.setDropResponse(response.toString());
                                // City Array
                                cityJsonPass = response.toString();

//                                PRICE TYPE
                                if (mParam1.equals("bus")) {
                                    // Price types come from this response only in bus mode; in
                                    // ferries mode they come from checkBoxWithIbhar or the
                                    // "General" fallback.
                                    if (response.has("BusPriceTypeList") && !response.isNull("BusPriceTypeList")) {
                                        JSONArray jsonPriceType = response.getJSONArray("BusPriceTypeList");
                                        // Arrays are sized from the JSON array, and a missing ID
                                        // or PriceType1 in any item throws JSONException and stops
                                        // the rest of parsing.
                                        priceTypeIds = new String[jsonPriceType.length()];
                                        priceTypeNames = new String[jsonPriceType.length()];

                                        for (int i = 0; i < jsonPriceType.length(); i++) {
                                            JSONObject jsonObject = jsonPriceType.getJSONObject(i);
                                            priceTypeIds[i] = jsonObject.getString("ID");
                                            priceTypeNames[i] = jsonObject.getString("PriceType1");
                                        }

                                        list = new ArrayList<String>();
                                        list_id = new ArrayList<String>();

                                        // The lists are built from the arrays so spinner position
                                        // i maps to priceTypeIds[i].
                                        for (int i = 0; i < priceTypeNames.length && i < priceTypeIds.length; i++) {
                                            list.add(priceTypeNames[i]);
                                            list_id.add(priceTypeIds[i]);
                                        }
                                    }
                                }

                                // Called in every mode; in ferries mode addSpinnerPriceType may
                                // replace the lists, and if neither source has filled them yet,
                                // list is still null.
                                addSpinnerPriceType();
//                                PRICE TYPE

//                                VEHICLE TYPE
                                if (response.has("VehicleTypeList") && !response.isNull("VehicleTypeList")) {
                                    // Each item must carry Id and VehicleTypeName; a missing key
                                    // stops parsing at this section.
                                    JSONArray jsonVehicleType = response.getJSONArray("VehicleTypeList");
                                    vehicleTypeIds = new String[jsonVehicleType.length()];
                                    vehicleTypeNames = new String[jsonVehicleType.length()];

                                    for (int i = 0; i < jsonVehicleType.length(); i++) {
                                        JSONObject jsonObject = jsonVehicleType.getJSONObject(i);
                                        vehicleTypeIds[i] = jsonObject.getString("Id");
                                        vehicleTypeNames[i] = jsonObject.getString("VehicleTypeName");
                                    }

                                    vehicleTypeList = new ArrayList<String>();
                                    vehicleTypeIdList = new ArrayList<String>();

                                    for (int i = 0; i < vehicleTypeNames.length && i < vehicleTypeIds.length; i++) {
                                        vehicleTypeList.add(vehicleTypeNames[i]);
                                        vehicleTypeIdList.add(vehicleTypeIds[i]);
                                    }

                                    // Names and ids are sorted separately but into the same order.
                                    // For ids [7, 3] with names [Van, Car], names become [Car,
                                    // Van] and the comparator orders ids by their names (3 to Car,
                                    // 7 to Van), giving [3, 7].
                                    Collections.sort(vehicleTypeList);
                                    // Each id goes with its name into the sorted order.
                                    final List<String> ids = Arrays.asList(vehicleTypeIds);
                                    // indexOf finds the first match in the original id array, so
                                    // ids must be unique for each to keep its own name.
                                    Collections.sort(vehicleTypeIdList, (a, b) -> vehicleTypeNames[ids.indexOf(a)].compareTo(vehicleTypeNames[ids.indexOf(b)]));

                                    addSpinnerVehicleType();
                                }
//                                VEHICLE TYPE

//                                CLASS TYPE
                                if (response.has("ServiceClassList") && !response.isNull("ServiceClassList")) {
                                    // Class names and ids keep the server's order; unlike vehicle
                                    // types they are not sorted.
                                    JSONArray jsonClass = response.getJSONArray("ServiceClassList");
                                    classIds = new String[jsonClass.length()];
                                    classNames = new String[jsonClass.length()];

                                    for (int i = 0; i < jsonClass.length(); i++) {
                                        JSONObject jsonObject = jsonClass.getJSONObject(i);
                                        classIds[i] = jsonObject.getString("id");
                                        classNames[i] = jsonObject.getString("name");
                                    }

                                    classList = new ArrayList<String>();
                                    classIdList = new ArrayList<String>();

                                    // Bounded by both lengths, which are equal here since both
                                    // arrays come from the same JSON length.
                                    for (int i = 0; i < classNames.length && i < classIds.length; i++) {
                                        classList.add(classNames[i]);
                                        classIdList.add(classIds[i]);
                                    }

                                    // On this first call the city fields are normally empty, so
                                    // the unrestricted branch of addSpinnerClass runs.
                                    addSpinnerClass();
                                }
//                                CLASS TYPE

//                                 CITIZEN TYPE
                                if (response.has("CitizenList") && !response.isNull("CitizenList")) {
                                    // CitizenList is treated as an array of plain values with no
                                    // ids.
                                    JSONArray jsonCitizen = response.getJSONArray("CitizenList");
                                    citizenValues = new String[jsonCitizen.length()];

                                    // toJSONObject pairs each entry of the array used as names
                                    // with the same entry as value, giving an object where every
                                    // value maps to itself; equal entries merge into one key.
                                    String addCitizen = jsonCitizen.toJSONObject(jsonCitizen).toString();
                                    JSONObject jsonObject = new JSONObject(addCitizen);

                                    // Fills citizenValues from the object's keys; when entries
                                    // merged there are fewer keys than slots, and the leftover
                                    // slots stay null.
                                    for(int i = 0; i < jsonObject.names().length(); i++)
                                    {
                                        citizenValues[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                                    }

                                    // Copies every slot into the list, sorted below so the spinner
                                    // shows the citizen types in alphabetical order.
                                    citizenTypeList = new ArrayList<String>();

                                    for (int i = 0; i < citizenValues.length; i++) {
                                        citizenTypeList.add(citizenValues[i]);
                                    }

                                    // Sorting is safe here because citizen types are sent as text;
                                    // no id list has to follow the order.
                                    Collections.sort(citizenTypeList);

                                    addSpinnerCitizenType();
                                }
//                                CITIZEN TYPE

                            } catch (JSONException e) {
                                // Parsing stops at the first failing section; spinners filled by
                                // earlier sections keep their data.
                                e.printStackTrace();
                                hidepDialog();

                                Toast.makeText(getActivity(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // Reached for an empty response object.
                            hidepDialog();
                            Toast.makeText(getActivity(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The dialog is dismissed before the error is sorted into a message.
                hidepDialog();
                handleVolleyError(error);
            }
        });

//       Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5 * 100000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }

    /**
     * Turns a Volley failure into a toast and hides the progress dialog.
     */
    private void handleVolleyError(VolleyError error) {
        // The order matters: NoConnectionError is a subclass of NetworkError, so it has to be
        // tested before the NetworkError branch to get the timeout message.
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            Toast.makeText(getActivity(), getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(getActivity(), getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ServerError) {
            Toast.makeText(getActivity(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof NetworkError) {
            Toast.makeText(getActivity(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ParseError) {
            Toast.makeText(getActivity(), getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else {
            // Any other error type has no message resource, so its own message is logged and
            // shown.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    // price type Spinner Click Listener
    private void addSpinnerPriceType() {
        //    GENERAL PRICE TYPE
        if(mParam1.equals("ferries")) {
            // In ferries mode with the box unchecked the lists are replaced by one "General"
            // entry, whatever the server sent; with the box checked, or in bus mode, the lists
            // from the last response are used.
            if (!checkbox_ibhar.isChecked()) {
                list = new ArrayList<String>();
                list_id = new ArrayList<String>();
                list.add("General");
                // This id is sent as PriceTypeId when "General" is chosen.
                list_id.add("8");
            }
        }
        Log.d("list", (list.toString() + "    " + list_id.toString()));
        // The adapter wraps the current list object; replacing list later does not change what
        // this spinner shows until this method runs again.
        priceTypeArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item1, list);
        priceTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item1);
        spinner_price_type.setAdapter(priceTypeArrayAdapter);
        spinner_price_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reads the list_id field at selection time, so positions must match the list that
                // the adapter shows.
                spi_price_type = String.valueOf(list_id.get(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    // Vehicle Type
    private void addSpinnerVehicleType() {

        // Wraps the name list that was sorted together with vehicleTypeIdList.
        vehicleTypeArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item1, vehicleTypeList);
        vehicleTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item1);
        spinner_vehicle_type.setAdapter(vehicleTypeArrayAdapter);
        spinner_vehicle_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps to an id only because both lists were sorted into the same order.
                spi_vehicle_type = String.valueOf(vehicleTypeIdList.get(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    // Class Type
    private void addSpinnerClass() {

        // On the Shannah–Masirah route, in either direction, the class is locked to "Tourist
        // Class" when the list offers it; other routes get a freely selectable spinner.
        if (from_city.getText().toString().equals("Shannah") &&
                to_city.getText().toString().equals("Masirah")) {
            // Without "Tourist Class" in the list nothing changes, and the spinner keeps its
            // earlier adapter and enabled state.
            if (classList.contains("Tourist Class")) {
                // Disabled so the user cannot move away from the forced class.
                spinner_class.setEnabled(false);
                classArrayAdapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item1, classList);
                classArrayAdapter.setDropDownViewResource(R.layout.spinner_item1);
                spinner_class.setAdapter(classArrayAdapter);
                int spinnerPosition = classArrayAdapter.getPosition("Tourist Class");
                spinner_class.setSelection(spinnerPosition);
            }

        } else if (from_city.getText().toString().equals("Masirah") &&
                to_city.getText().toString().equals("Shannah")) {
            if (classList.contains("Tourist Class")) {
                spinner_class.setEnabled(false);
                classArrayAdapter = new ArrayAdapter<String>(getActivity(),
                        R.layout.spinner_item1, classList);
                classArrayAdapter.setDropDownViewResource(R.layout.spinner_item1);
                spinner_class.setAdapter(classArrayAdapter);
                int spinnerPosition = classArrayAdapter.getPosition("Tourist Class");
                spinner_class.setSelection(spinnerPosition);
            }

        } else {
            // Every other route turns the spinner back on, since a restricted route may have
            // disabled it earlier.
            spinner_class.setEnabled(true);
            classArrayAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_item1, classList);
            classArrayAdapter.setDropDownViewResource(R.layout.spinner_item1);
            spinner_class.setAdapter(classArrayAdapter);
            // Only this branch sets a selection listener; a listener set by an earlier call stays
            // on the spinner in the locked branches and keeps updating spi_class from the forced
            // selection.
            spinner_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Name and id are taken from the same position in the parallel lists built
                    // from ServiceClassList.
                    spi_className = String.valueOf(classList.get(position));
                    spi_class = String.valueOf(classIdList.get(position));
                }

                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    // Citizen Type
    private void addSpinnerCitizenType() {

        // Shows the sorted citizen names; no id list is involved.
        citizenTypeArrayAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item1, citizenTypeList);
        citizenTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item1);
        spinner_citizen_type.setAdapter(citizenTypeArrayAdapter);
        spinner_citizen_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The visible text itself becomes the citizen type sent to the search.
                spi_citizen_type = parent.getItemAtPosition(position).toString();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    // Departure and Return Date
    private void showDatePicker() {

        // The dialog opens on the shared calendar's date, which holds the last date picked for
        // either field, or today on first use.
        datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int y, int m, int d) {
                // The shared calendar is updated so the next picker opens on this date.
                calendar.set(Calendar.YEAR, y);
                calendar.set(Calendar.MONTH, m);
                calendar.set(Calendar.DAY_OF_MONTH, d);

                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);

                // Writes into the field chosen by flag; other flag values write nothing.
                if (flag == 0) {
                    departure_date.setText(sdf.format(calendar.getTime()));


                } else if (flag == 1) {

                    return_date.setText(sdf.format(calendar.getTime()));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Departure can't be earlier than the current moment; the return date can't be earlier
        // than the parsed departure date.
        if (flag == 0) {
            try {
                datePicker.getDatePicker().setMinDate(new Date().getTime());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        } else if (flag == 1) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                // With an empty or unreadable departure field parse throws ParseException, the
                // catch logs it and the return picker has no minimum.
                datePicker.getDatePicker().setMinDate(sdf.parse(departure_date.getText().toString()).getTime());
            } catch (ParseException e) {
                e.printStackTrace();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }

        // The picker is shown after its minimum date is set.
        datePicker.show();
    }

    // From City and To City
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are told apart by request code and by whether the extras are non-null;
        // resultCode is not checked.
        super.onActivityResult(requestCode, resultCode, data);
        // If data is null, as when a chooser returns without a result, the first getStringExtra
        // throws NullPointerException, which the catch at the end absorbs, leaving the fields
        // unchanged.
        try {
            // A picked from city clears the old to city and opens ChooseCityB straight away with
            // the JSON that ChooseCityA returned.
            if (requestCode == 101) {

                linearCityA = data.getStringExtra("linearCityA");
                linearCityA_Id = data.getStringExtra("linearCityA_Id");
                // Kept so a later tap on to_city can also open ChooseCityB with this JSON.
                cityJsonPass1 = data.getStringExtra("cityJsonPass1");

                if (linearCityA != null) {
                    from_city.setText(linearCityA);
                    // The previous destination may not fit the new origin, so it is cleared before
                    // the next choice.
                    to_city.getText().clear();
                    Intent intentB = new Intent(getActivity(), ChooseCityB.class);
                    intentB.putExtra("cityJsonPass1", cityJsonPass1);
                    startActivityForResult(intentB, 102);
                }

            } else if (requestCode == 102) {

                // The id picked here is sent as toCity_id by the search.
                linearCityB = data.getStringExtra("linearCityB");
                linearCityB_Id = data.getStringExtra("linearCityB_Id");


                if (linearCityB != null) {
                    to_city.setText(linearCityB);

                }
            } else if (requestCode == 103) {

                // Bus version of the chain: ChooseCityC returns the JSON that feeds ChooseCityD.
                linearCityC = data.getStringExtra("linearCityC");
                cityJsonPass2 = data.getStringExtra("cityJsonPass2");

                if (linearCityC != null) {
                    from_city_bus.setText(linearCityC);
                    to_city_bus.getText().clear();
                    Intent intentB = new Intent(getActivity(), ChooseCityD.class);
                    intentB.putExtra("cityJsonPass2", cityJsonPass2);
                    // Request code 104 brings the bus destination back into the branch below.
                    startActivityForResult(intentB, 104);
                }

            } else if (requestCode == 104) {

                linearCityD = data.getStringExtra("linearCityD");


                if (linearCityD != null) {
                    to_city_bus.setText(linearCityD);

                }
            }

            // The class lock depends on both city names, so ferries mode re-checks it after every
            // chooser result; a null classList (dropdowns not yet loaded) ends in the catch below.
            if (mParam1.equals("ferries")) {
                addSpinnerClass();
            }

        } catch (NullPointerException e) {
            // Also covers addSpinnerClass running before the class lists exist.
            e.printStackTrace();
        }


    }
}
