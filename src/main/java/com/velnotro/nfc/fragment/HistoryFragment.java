/*
 * Shows the user's bookings in a list and lets the user filter them by booking code, phone number,
 * ID card or passenger name. Two segments choose which set is requested. Each segment change and
 * each search tap posts one Volley request whose parameters come from the stored user name, the
 * spinner's server key and the typed text. The shared flag field ties these steps together: it
 * picks the parameter names when the request body is built and the JSON array that is read when
 * the answer arrives. Each answer refills the backing list, and the adapter is notified so the
 * RecyclerView redraws.
 */
package com.velnotro.nfc.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.velnotro.nfc.R;
import com.velnotro.nfc.adapter.BookHistoryAdapter;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.model.BookHistory;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.volley.AppController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own segment group for checked changes and to the search icon for clicks, so both
 * entry points end in makeJsonBookHistory.
 */
public class HistoryFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener  {
    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    private static String TAG = HistoryFragment.class.getSimpleName();

    RecyclerView mRecyclerView;
    RecyclerView.LayoutManager mLayoutManager;
    RecyclerView.Adapter mAdapter;

    private SQLiteDatabaseHandler db;
    private SessionManager session;

    private ProgressDialog pDialog;

    // alert dialog manager
    AlertDialogManager alert = new AlertDialogManager();

    // Connection detector
    ConnectionDetector cd;

    SegmentedGroup segmented;
    RadioButton upcoming_segment, history_segment;
    /**
     * Stays 0 until a segment is chosen, then holds 1 for the upcoming segment and 2 for the
     * history segment. getParams and onResponse read it when they run, not when the request is
     * queued.
     */
    int flag;

    EditText enter_value;
    ImageView search_image;

    String spi_option;
    private Spinner spinner_option;
    ArrayAdapter<String> optionArrayAdapter;
    /**
     * The server key sent as the search type. It starts at the key of the first spinner entry, so
     * a search made before any selection still sends a matching type.
     */
    String select_option = "BookingCode";

    /**
     * The backing list is handed to BookHistoryAdapter once. It is cleared and refilled in place
     * and never replaced, so the adapter always sees the same instance.
     */
    ArrayList<BookHistory> bookHistoryArrayList = new ArrayList<>();

    /**
     * Every request is queued under this one tag, so cancelAll in makeJsonBookHistory and in
     * onDestroy reaches all of them.
     */
    String tag_book_history = "req_book_history";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        // SQLite database handler
        db = new SQLiteDatabaseHandler(getActivity());

        // session manager
        session = new SessionManager(getActivity());

        // Connection detector class
        cd = new ConnectionDetector(getActivity());

        // Progress dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);

        segmented = (SegmentedGroup) rootView.findViewById(R.id.segmented);
        upcoming_segment = (RadioButton) rootView.findViewById(R.id.upcoming_segment);
        history_segment = (RadioButton) rootView.findViewById(R.id.history_segment);

        spinner_option = (Spinner) rootView.findViewById(R.id.spinner_option);
        enter_value = (EditText) rootView.findViewById(R.id.enter_value);
        search_image = (ImageView) rootView.findViewById(R.id.search_image);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_by_book_history);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new BookHistoryAdapter(getActivity(), bookHistoryArrayList);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);

        // For Arabic, the search field's text is aligned to the end edge and centred vertically.
        if(LocaleHelper.getLanguage(getActivity()).equals("ar")){
            enter_value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        }

        addSpinnerOption();

        if (segmented != null) {
            segmented.setOnCheckedChangeListener(this);
        }

        // A load runs at creation only if the upcoming segment starts checked. If the history
        // segment starts checked, nothing loads until the user changes segment or searches.
        int selectedId = segmented.getCheckedRadioButtonId();
        if (selectedId == upcoming_segment.getId()){
            // flag is set before the call because getParams and onResponse read it.
            flag = 1;
            makeJsonBookHistory();
        }

        search_image.setOnClickListener(this);

        return rootView;
    }

    /**
     * Labels come from string resources, so they follow the app language. The order of the array
     * fixes each label's position in the spinner.
     */
    private void addSpinnerOption(){
        String option [] = {
                getString(R.string.booking_number),
                getString(R.string.gsm),
                getString(R.string.card_passport_no),
                getString(R.string.passenger_name)

        };
        optionArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item2, option);
        optionArrayAdapter.setDropDownViewResource(R.layout.spinner_item2);
        spinner_option.setAdapter(optionArrayAdapter);

        // Spinner click listener
        spinner_option.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen label is compared with the same resources that built the list, which
                // turns a translated label into the fixed key the server expects. For example, the
                // gsm label gives "GSM". A label that matches none of them leaves the previous key
                // in place.
                spi_option = parent.getItemAtPosition(position).toString();

                if(spi_option.equals(getString(R.string.booking_number))){
                    select_option = "BookingCode";
                } else if(spi_option.equals(getString(R.string.gsm))){
                    select_option = "GSM";
                } else if(spi_option.equals(getString(R.string.card_passport_no))){
                    select_option = "IDCard";
                } else if(spi_option.equals(getString(R.string.passenger_name))){
                    select_option = "PassengerName";
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * With no connection, the alert is shown and the method returns before flag changes. flag then
     * keeps the earlier segment's value even though the other segment now looks checked.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Check Internet connection
        if (!cd.isConnectingToInternet()) {
            // Internet Connection is not present
            alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                    getString(R.string.connection_error_msg), false);

            return;
        }

        // Any other id is ignored and sends no request.
        switch (checkedId) {
            case R.id.upcoming_segment:
                flag = 1;
                makeJsonBookHistory();
                break;
            case R.id.history_segment:
                flag = 2;
                makeJsonBookHistory();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v){
        // A search reuses the current flag, so it filters whichever set the checked segment last
        // loaded. If flag is still 0, the request carries only the user name and no array is read
        // from the answer.
        switch (v.getId()) {
            case R.id.search_image:
                // Check Internet connection
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);

                    return;
                }

                makeJsonBookHistory();
                // Clearing the field here doesn't affect the request, because the text was already
                // copied into enterValue.
                enter_value.getText().clear();
                break;
            default:
                break;
        }
    }

    /**
     * The guard stops show from being called on a dialog that is already up, as when a new search
     * starts while one is still loading.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The guard makes repeated hides harmless, since the response, error and destroy paths can
     * each call this method.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void makeJsonBookHistory(){
        // Option and value are copied now, because getParams runs later on the queue and the field
        // is cleared right after this call. flag is not copied and is read when params are built
        // and when the answer is parsed, so the request still out from an earlier search or
        // segment is cancelled first: neither its parameters nor its answer mix with this one's.
        AppController.getInstance().getRequestQueue().cancelAll(tag_book_history);
        // The user name is read from the locally stored user details under "userName" and is sent
        // as UserName.
        final String clientUserName = db.getUserDetails().get("userName");
        final String selectOption = select_option;
        final String enterValue = enter_value.getText().toString();

        // The dialog can't be cancelled, so it stays up until onResponse or onErrorResponse hides
        // it.
        showpDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/Webservice/WebServiceIos/BookingHistory", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The dialog is hidden first, so it goes away whatever happens during parsing.
                hidepDialog();

                try {
                    JSONObject jObj = new JSONObject(response);

                    if (response != null && response.length() > 0) {
                        // Cleared before refilling so results from earlier searches do not pile
                        // up; the adapter is told at once, so the rows go even when no array
                        // refills the list.
                        bookHistoryArrayList.clear();
                        mAdapter.notifyDataSetChanged();

                        // flag 1 reads the "BookingHistory" array and flag 2 reads
                        // "UpcomingBooking"; a missing or null array leaves the list empty.
                        if (flag == 1) {
                            if (jObj.has("BookingHistory") && !jObj.isNull("BookingHistory")) {
                                JSONArray array = jObj.getJSONArray("BookingHistory");

                                // Each array element becomes one BookHistory. Any field that is
                                // missing or null in the JSON is left unset on it.
                                for (int i=0;i<array.length();i++) {
                                    JSONObject object = array.getJSONObject(i);

                                    BookHistory bookHistory = new BookHistory();

                                    if (object.has("BookingCode") && !object.isNull("BookingCode"))
                                        bookHistory.setBook_number(object.getString("BookingCode"));

                                    // Only the first ten characters of BookingDate are kept.
                                    if (object.has("BookingDate") && !object.isNull("BookingDate"))
                                        bookHistory.setBook_date(object.getString("BookingDate").substring(0,10));

                                    if (object.has("TripType") && !object.isNull("TripType"))
                                        bookHistory.setBook_trip_type(object.getString("TripType"));

                                    if (object.has("ServiceClassName") && !object.isNull("ServiceClassName"))
                                        bookHistory.setBook_class(object.getString("ServiceClassName"));

                                    if (object.has("Adults") && !object.isNull("Adults"))
                                        bookHistory.setBook_adults_no(object.getString("Adults"));

                                    if (object.has("Children") && !object.isNull("Children"))
                                        bookHistory.setBook_children_no(object.getString("Children"));

                                    if (object.has("Infants") && !object.isNull("Infants"))
                                        bookHistory.setBook_infants_no(object.getString("Infants"));

                                    // NetAmount arrives as text and is parsed to a float; for
                                    // example, "125.50" becomes 125.5.
                                    if (object.has("NetAmount") && !object.isNull("NetAmount"))
                                        bookHistory.setBook_net_amount(Float.parseFloat(object.getString("NetAmount")));

                                    bookHistoryArrayList.add(bookHistory);
                                }
                                // The adapter is notified again after filling, because the earlier
                                // notify only reported the cleared list.
                                mAdapter.notifyDataSetChanged();
                            }
                        } else if (flag == 2) {
                            // Applies the same field mapping as the branch above, this time to the
                            // UpcomingBooking array.
                            if (jObj.has("UpcomingBooking") && !jObj.isNull("UpcomingBooking")) {
                                JSONArray array = jObj.getJSONArray("UpcomingBooking");

                                for (int i=0;i<array.length();i++) {
                                    JSONObject object = array.getJSONObject(i);

                                    BookHistory bookHistory = new BookHistory();

                                    if (object.has("BookingCode") && !object.isNull("BookingCode"))
                                        bookHistory.setBook_number(object.getString("BookingCode"));

                                    if (object.has("BookingDate") && !object.isNull("BookingDate"))
                                        bookHistory.setBook_date(object.getString("BookingDate").substring(0,10));

                                    if (object.has("TripType") && !object.isNull("TripType"))
                                        bookHistory.setBook_trip_type(object.getString("TripType"));

                                    if (object.has("ServiceClassName") && !object.isNull("ServiceClassName"))
                                        bookHistory.setBook_class(object.getString("ServiceClassName"));

                                    if (object.has("Adults") && !object.isNull("Adults"))
                                        bookHistory.setBook_adults_no(object.getString("Adults"));

                                    if (object.has("Children") && !object.isNull("Children"))
                                        bookHistory.setBook_children_no(object.getString("Children"));

                                    if (object.has("Infants") && !object.isNull("Infants"))
                                        bookHistory.setBook_infants_no(object.getString("Infants"));

                                    if (object.has("NetAmount") && !object.isNull("NetAmount"))
                                        bookHistory.setBook_net_amount(Float.parseFloat(object.getString("NetAmount")));

                                    bookHistoryArrayList.add(bookHistory);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else {
                        hidepDialog();
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    hidepDialog();
                    // Parsing stops at the first JSON error. Rows added before it stay in the
                    // list, and the exception message is shown as a toast.
                    Toast.makeText(getActivity(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                // Volley failures are turned into user messages by type in handleVolleyError.
                handleVolleyError(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting params to book history url
                Map<String, String> params = new HashMap<String, String>();
                // UserName is always sent. The type and value go under Type and Value for flag 1
                // and under Type2 and Value2 for flag 2, and are left out for any other flag.
                params.put("UserName", clientUserName);
                if (flag == 1) {
                    params.put("Type", selectOption);
                    params.put("Value", enterValue);
                } else if (flag == 2) {
                    params.put("Type2", selectOption);
                    params.put("Value2", enterValue);
                }

                return params;
            }

        };

        // The timeout is 500000 ms, about 8 minutes 20 seconds, with 0 retries, so a slow server
        // gets one long attempt and the backoff multiplier is never used.
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_book_history);
    }

    /**
     * A request still out when the screen is destroyed would answer into a fragment with no
     * activity: it is cancelled, and the progress dialog closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppController.getInstance().getRequestQueue().cancelAll(tag_book_history);
        hidepDialog();
    }

    private void handleVolleyError(VolleyError error) {
        // The checks run in this order and the first match wins. In Volley, NoConnectionError is a
        // subclass of NetworkError, so a missing connection gets the timeout message rather than
        // the network one.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_timeout),
                    Toast.LENGTH_SHORT).show();

            hidepDialog();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_auth_failure),
                    Toast.LENGTH_SHORT).show();

            hidepDialog();
        } else if (error instanceof ServerError) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_server),
                    Toast.LENGTH_SHORT).show();

            hidepDialog();
        } else if (error instanceof NetworkError) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_network),
                    Toast.LENGTH_SHORT).show();

            hidepDialog();
        } else if (error instanceof ParseError) {
            Toast.makeText(getActivity(),
                    getString(R.string.error_parser),
                    Toast.LENGTH_SHORT).show();

            hidepDialog();
        }
        else {
            // Any other error type is logged and its raw message is shown as a toast.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getActivity(),
                    error.getMessage(),
                    Toast.LENGTH_SHORT).show();

            hidepDialog();
        }
    }
}
