/*
 * Shows and edits the user's Ibhar card details: an Ibhar card number, an ID card number, an ID
 * card type and an ID card expiry date. When the fragment is created and the device is online, it
 * posts the stored card number and user name to GetIbharData. It fills the fields from the first
 * object of the returned array and locks the ID number, type and date that the server already
 * holds. It then fetches the dropdown lists to fill the type spinner. Submitting posts the values
 * with the user name to UpdateIbharDetail and, on success, stores the returned card number locally
 * and opens MainActivity. The progress dialog and spi_idcard_type are shared by these asynchronous
 * callbacks.
 */
package com.velnotro.nfc.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.method.Method;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.validation.Validation;
import com.velnotro.nfc.volley.AppController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class IbharCardFragment extends Fragment implements View.OnClickListener {

    private static String TAG = IbharCardFragment.class.getSimpleName();

    AlertDialogManager alert = new AlertDialogManager();

    private SQLiteDatabaseHandler db;
    private SessionManager session;
    private ProgressDialog pDialog;
    ConnectionDetector cd;

    /**
     * Selected ID card type. It is set from the server record and then by the spinner's listener.
     * It stays null until one of those happens, and checkValidation rejects null.
     */
    String spi_idcard_type;

    EditText card_exp_date;
    EditText ibhar_card_no, idcard_no;
    LinearLayout linear_first;
    AppCompatButton submit_button;
    private Spinner spinner_idcard_type;
    /**
     * Sorted type names shown by the spinner, copied from str3. Both are rebuilt on each dropdown
     * response.
     */
    List<String> list3;
    String[] str3;

    DatePickerDialog datePicker;
    Calendar calendar;

    /**
     * Display pattern for card_exp_date: weekday, two-digit day, short month name and two-digit
     * year. It is always formatted with Locale.ENGLISH, so day and month names do not follow the
     * device language.
     */
    String myFormat = "EEE, dd MMM yy";
    /**
     * Becomes true once the server supplies an expiry date. From then on, tapping the date field
     * no longer opens the picker, so a stored date cannot be changed on this screen.
     */
    boolean showDate = false;

    public IbharCardFragment() {
    }

    public static IbharCardFragment newInstance() {
        IbharCardFragment fragment = new IbharCardFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ibhar_card, container, false);

        db = new SQLiteDatabaseHandler(getActivity());
        session = new SessionManager(getActivity());
        cd = new ConnectionDetector(getActivity());
        calendar = Calendar.getInstance();

        // The dialog is not cancelable, so the back key cannot dismiss it while a request is out;
        // only hidepDialog closes it.
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);

        ibhar_card_no = (EditText) rootView.findViewById(R.id.ibhar_card_no);
        idcard_no = (EditText) rootView.findViewById(R.id.idcard_no);
        card_exp_date = (EditText) rootView.findViewById(R.id.card_exp_date);
        spinner_idcard_type = (Spinner) rootView.findViewById(R.id.spinner_idcard_type);
        submit_button = (AppCompatButton) rootView.findViewById(R.id.submit_button);
        linear_first = (LinearLayout) rootView.findViewById(R.id.linear_first);

        card_exp_date.setOnClickListener(this);
        submit_button.setOnClickListener(this);

        // Both fields start enabled, and the server load disables them when it returns existing
        // values. When offline, the form stays hidden and no request is made.
        idcard_no.setEnabled(true);
        spinner_idcard_type.setEnabled(true);
        linear_first.setVisibility(View.GONE);

        if (!cd.isConnectingToInternet()) {
            alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                    getString(R.string.connection_error_msg), false);
        }else{
            linear_first.setVisibility(View.VISIBLE);
            makeJsonGetIbharData();
        }

        return rootView;
    }

    /**
     * The isShowing checks make showing and hiding idempotent. This matters because error paths
     * call hidepDialog twice: once in onErrorResponse and again in handleVolleyError.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.card_exp_date:
                if (!showDate) {
                    showDatePicker();
                }
                break;
            case R.id.submit_button:
                if (!cd.isConnectingToInternet()) {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                }else{
                    // The three text fields are checked, and that the spinner has given an ID
                    // card type (it has none when its list did not load).
                    if (checkValidation()) {
                        makeJsonSendIbharData();
                    }
                }
                break;
        }
    }

    /**
     * Every condition is evaluated rather than stopping at the first failure. Only the missing
     * type gets a toast from this method.
     */
    private boolean checkValidation() {
        boolean ret = true;
        if (!Validation.hasText(ibhar_card_no)) ret = false;
        if (!Validation.hasText(idcard_no)) ret = false;
        if (!Validation.hasText(card_exp_date)) ret = false;
        if (spi_idcard_type == null) {
            ret = false;
            Toast.makeText(getActivity(), getString(R.string.idcard_type) + ": " + getString(R.string.field_required), Toast.LENGTH_SHORT).show();
        }
        return ret;
    }

    private void makeJsonSendIbharData() {
        Log.d("A1 IbharCardNo", ibhar_card_no.getText().toString());
        Log.d("A1 IDCardNo", idcard_no.getText().toString());
        Log.d("A1 ExpDate", Method.ChangeDateFormat(card_exp_date.getText().toString()));
        Log.d("A1 CardType", spi_idcard_type);

        // Values are captured into finals before the request is queued. getParams runs later, when
        // Volley sends the request, and the anonymous classes can reach only final locals. The
        // expiry date is converted from the display pattern by Method.ChangeDateFormat.
        final String sendIbharCardNo = ibhar_card_no.getText().toString();
        final String sendIdCardNo = idcard_no.getText().toString();
        final String sendExpDate = Method.ChangeDateFormat(card_exp_date.getText().toString());
        final String sendCardType = spi_idcard_type;

        // The logged-in user's local row supplies the user name sent to the server. It also
        // supplies the name, GSM and email, which are written back unchanged after a successful
        // update.
        HashMap<String, String> user = db.getUserDetails();
        final String clientUserName = user.get("userName");
        final String clientName = user.get("name");
        final String clientGsm = user.get("gsm");
        final String clientEmail = user.get("email");

        String url = "https://www.card-portal.example/NFCWebservice/NFCWebServiceIos/UpdateIbharDetail";
        showpDialog();

        // Posted as form fields from getParams. The reply is read as a JSON object with Status and
        // Msg, plus CardNumber on success.
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidepDialog();

                        try {
                            // The body is parsed before the emptiness check. An empty body
                            // therefore raises JSONException here and ends in the catch toast, not
                            // in the else branch.
                            JSONObject jsonObject = new JSONObject(response);
                            if (response != null && response.length() > 0) {

                                int status = jsonObject.getInt("Status");
                                String msg = jsonObject.getString("Msg");

                                // Status 1 replaces the locally stored card number with the
                                // server's and opens MainActivity. Status 0 shows the server's
                                // message. Any other value does nothing beyond the dialog already
                                // being closed.
                                if (status == 1){
                                    String cardNumber = jsonObject.getString("CardNumber");
                                    db.updateUser(clientUserName, clientName, clientGsm, clientEmail, cardNumber);
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                }else if(status == 0){
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }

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
                Map<String, String> params = new HashMap<String, String>();
                params.put("CardNumber", sendIbharCardNo);
                params.put("IDCardNo", sendIdCardNo);
                params.put("IDCardExpiryDate", sendExpDate);
                params.put("IDCardType", sendCardType);
                params.put("UserName", clientUserName);
                return params;
            }

        };
        // DefaultRetryPolicy takes a timeout in ms, a retry count and a backoff multiplier. Here
        // 50 * 10000 = 500000 ms, a 500-second timeout, and 0 retries, so the POST is not resent.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                50 * 10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_send_data");
    }

    /**
     * The picker opens on the date held in calendar. That is the current date at first, and
     * afterwards the last picked date, because onDateSet writes into the same Calendar.
     */
    private void showDatePicker() {

        datePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int y, int m, int d) {
                // DatePicker months are zero-based like Calendar.MONTH, so m is stored without
                // adjustment.
                calendar.set(Calendar.YEAR, y);
                calendar.set(Calendar.MONTH, m);
                calendar.set(Calendar.DAY_OF_MONTH, d);
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                card_exp_date.setText(sdf.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        try {
            // The earliest selectable day is the current moment, so an expiry in the past cannot
            // be picked. If the picker throws IllegalArgumentException, it is logged and the
            // dialog still opens without that limit.
            datePicker.getDatePicker().setMinDate(new Date().getTime());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        datePicker.show();
    }

    /**
     * Loads the saved details for the stored card number and user name. The no-type path and the
     * JSON-error path end in makeJsonAllList, and so does the with-type path. The type spinner is
     * therefore filled whether or not the user already has a record.
     */
    private void makeJsonGetIbharData() {

        HashMap<String, String> user = db.getUserDetails();
        final String clientCardNumber = user.get("cardNumber");
        final String clientUserName = user.get("userName");

        String url = "https://www.card-portal.example/NFCWebservice/NFCWebServiceIos/GetIbharData";
        showpDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hidepDialog();

                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            if (response != null && response.length() > 0) {

                                // Only the first element is read. An empty array makes
                                // getJSONObject(0) throw, and the catch turns that into a plain
                                // list load.
                                JSONObject object = jsonArray.getJSONObject(0);

                                // Each field is applied only when its key is present and not JSON
                                // null, so absent values leave the inputs blank and editable.
                                if (object.has("CardNumber") && !object.isNull("CardNumber")) {
                                    ibhar_card_no.setText(object.getString("CardNumber"));
                                }
                                if (object.has("IDCardType") && !object.isNull("IDCardType")) {
                                    // A type from the server locks the spinner. addSpinnerIDType
                                    // later selects that type if the loaded list contains it.
                                    spi_idcard_type = object.getString("IDCardType");
                                    if (spi_idcard_type != null) {
                                        spinner_idcard_type.setEnabled(false);
                                        makeJsonAllList();
                                    }
                                } else {
                                    // Without a type the list is fetched all the same, so the
                                    // user can choose one.
                                    makeJsonAllList();
                                }
                                if (object.has("IDCardNo") && !object.isNull("IDCardNo")) {
                                    idcard_no.setText(object.getString("IDCardNo"));
                                    idcard_no.setEnabled(false);
                                }
                                if (object.has("IDCardExpiryDate") && !object.isNull("IDCardExpiryDate")) {
                                    // Method.ChangeDate2Format converts the server's date for
                                    // display. showDate then stops the picker from reopening.
                                    card_exp_date.setText(Method.ChangeDate2Format(object.getString("IDCardExpiryDate")));
                                    showDate = true;
                                }

                            } else {
                                hidepDialog();
                                Toast.makeText(getActivity(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not a JSON array still leads to the dropdown load, so
                            // the user can pick a type.
                            makeJsonAllList();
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("CardNumber", clientCardNumber);
                params.put("UserName", clientUserName);
                return params;
            }

        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                50 * 10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_get_data");

    }

    /**
     * GETs the dropdown lists and uses only IDCardList to fill the spinner. No progress dialog is
     * opened for this request; its hidepDialog calls only close one still showing.
     */
    private void makeJsonAllList() {
        String url = "https://www.card-portal.example/NFCWebservice/NFCWebServiceIos/GetDropdowns";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // When IDCardList is missing, the spinner gets no adapter. spi_idcard_type
                        // then keeps whatever the server record gave, possibly null.
                        if (response != null && response.length() > 0) {
                            Log.d(TAG, response.toString());
                            hidepDialog();
                            try {
                                if (response.has("IDCardList") && !response.isNull("IDCardList")) {
                                    JSONArray jsonCardList = response.getJSONArray("IDCardList");

                                    // Key every list entry by its own text, then read the values back.
                                    // An empty list gives no object, so it stands for an empty one.
                                    String addCitizen = (jsonCardList.length() == 0 ? new JSONObject() : jsonCardList.toJSONObject(jsonCardList)).toString();
                                    JSONObject jsonObject = new JSONObject(addCitizen);

                                    // Repeated entries collapse into one key, so the array is sized
                                    // by the object's entries.
                                    str3 = new String[jsonObject.length()];

                                    for (int i = 0; i < str3.length; i++) {
                                        str3[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                                    }
                                    list3 = new ArrayList<>();
                                    for (int i = 0; i < str3.length; i++) {
                                        list3.add(str3[i]);
                                    }
                                    // Sorted in natural String order. For example, entries B, A, B
                                    // are first collapsed to two keys and then listed as A, B.
                                    Collections.sort(list3);
                                    addSpinnerIDType();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                hidepDialog();
                                Toast.makeText(getActivity(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            hidepDialog();
                            Toast.makeText(getActivity(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                handleVolleyError(error);
            }
        });
        // Same policy as the two POSTs: a 500000 ms timeout and no retries.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                50 * 10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        // Its own tag, so that onDestroy cancels this list alone and not the other screens' lists.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "req_idcard_list");
    }

    /**
     * A request still out when the screen is destroyed would answer into a fragment with no
     * activity: each is cancelled, and the progress dialog closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        for (String tag : new String[]{"req_send_data", "req_get_data", "req_idcard_list"}) {
            AppController.getInstance().getRequestQueue().cancelAll(tag);
        }
        hidepDialog();
    }

    /**
     * In Volley, NoConnectionError is a subclass of NetworkError. It must be tested before the
     * NetworkError branch, or it would get the network message instead of the timeout one.
     */
    private void handleVolleyError(VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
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
            // Errors that match no branch are logged through VolleyLog and their raw message is
            // shown in a toast.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    /**
     * Builds the adapter over list3. When the server's type is among the entries, it is selected
     * by its position; otherwise no position is set here.
     */
    private void addSpinnerIDType(){
        if (list3.contains(spi_idcard_type)) {
            ArrayAdapter<String> idCardTypeArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list3);
            idCardTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_idcard_type.setAdapter(idCardTypeArrayAdapter);
            int spinnerPosition = idCardTypeArrayAdapter.getPosition(spi_idcard_type);
            spinner_idcard_type.setSelection(spinnerPosition);
        }
        else{
            ArrayAdapter<String> idCardTypeArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, list3);
            idCardTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_idcard_type.setAdapter(idCardTypeArrayAdapter);
        }

        // The listener keeps spi_idcard_type equal to the spinner's chosen item, so any selection
        // the spinner reports overwrites the server value.
        spinner_idcard_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spi_idcard_type = parent.getItemAtPosition(position).toString();
            }
            // When nothing is selected, the previous type is kept.
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
}
