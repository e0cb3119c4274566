/*
 * Lets the user edit their profile. The caller passes the current profile as a JSON string extra,
 * onCreate fills the form from it, and a request to the dropdown service fills the nationality and
 * ID-type spinners and preselects the profile's values. Dates come from the server as yyyy-MM-dd,
 * are shown and picked as "EEE, dd MMM yy" text, and are turned back into yyyy-MM-dd when saving.
 * Saving from the menu checks connectivity and the fields, then posts the form to the
 * change-profile service. Both requests share one progress dialog and one error handler.
 */
package com.velnotro.nfc.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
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
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.method.Method;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.validation.Validation;
import com.velnotro.nfc.volley.AppController;

import java.text.ParseException;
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

/**
 * Implements View.OnClickListener so the two date fields share one onClick that dispatches on the
 * view id.
 */
public class EditAccountDetailActivity extends ActionBarActivity implements View.OnClickListener {
    private static String TAG = EditAccountDetailActivity.class.getSimpleName();
    Toolbar mToolbar;
    private ProgressDialog pDialog;
    EditText name, email, mobile_no, dob, idcard_no, card_exp_date;
    Spinner spinner_nationality, spinner_id_type;
    RadioGroup radio_gender;
    RadioButton radio_male, radio_female;
    private SQLiteDatabaseHandler db;
    /**
     * list and list_id are filled together from NationalityList, so index i in the spinner's names
     * is the same entry as index i in the IDs. list3 holds the sorted ID-type names.
     */
    List<String> list, list_id, list3;// Id_type
    /**
     * Set on save to the yyyy-MM-dd forms of the birth date and card expiry text.
     */
    String user_dob, user_doe;
    ArrayAdapter<String> idTypeArrayAdapter;
    ArrayAdapter<String> nationalityArrayAdapter;
    /**
     * gender starts as the profile's Gender value and later takes the checked button's label.
     * spi_nationality and spi_idType start as the profile's names, used for preselection.
     * spi_nationalityID is set only by the nationality spinner's listener.
     */
    String gender, spi_nationalityID, spi_nationality, spi_idType;
    DatePickerDialog datePicker;
    /**
     * One Calendar shared by both date pickers: each picker opens at its current day and writes
     * the chosen day back into it, so one picker opens where the other was last set.
     */
    Calendar calendar;
    /**
     * str1 holds nationality IDs and str2 their names, index for index. str3 holds the ID-type
     * names.
     */
    String[] str1, str2, str3;
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    /**
     * Display pattern for both date fields. The save path parses this same pattern with English
     * day and month names, so the two must stay equal.
     */
    String myFormat = "EEE, dd MMM yy";
    /*
      Custom Tag to cancel the particular request
     */
    String tag_all_list = "req_all_list";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Hands the activity the context returned by LocaleHelper.onAttach in place of the plain
        // base context, so resources are looked up through that returned context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after this locale step. The
        // returned context is not kept.
        LocaleHelper.onAttach(this);
        setContentView(R.layout.edit_account_detail_activity);
        cd = new ConnectionDetector(this);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        // Not cancelable, so the dialog stays until hidepDialog dismisses it on a response or an
        // error.
        pDialog.setCancelable(false);
        calendar = Calendar.getInstance();
        db = new SQLiteDatabaseHandler(getApplicationContext());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The home arrow this shows is handled in onOptionsItemSelected as a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_account_details));

        name = (EditText) findViewById(R.id.name);
        email = (EditText) findViewById(R.id.email_ID);
        mobile_no = (EditText) findViewById(R.id.mobile_no);
        dob = (EditText) findViewById(R.id.dob);
        idcard_no = (EditText) findViewById(R.id.idcard_no);
        card_exp_date = (EditText) findViewById(R.id.card_exp_date);
        radio_gender = (RadioGroup) findViewById(R.id.radio_gender);
        radio_male = (RadioButton) findViewById(R.id.radio_male);
        radio_female = (RadioButton) findViewById(R.id.radio_female);
        spinner_nationality = (Spinner) findViewById(R.id.spinner_nationality);
        spinner_id_type = (Spinner) findViewById(R.id.spinner_id_type);

        // Without extras the form stays empty and no dropdown request is made.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String profileData = b.getString("profileData");
            try {
                // If the string is not valid JSON, the constructor throws and the whole fill is
                // skipped.
                JSONObject object = new JSONObject(profileData);
                if (object.has("Name")) {
                    // Both checks are needed: org.json's getString returns the text "null" for a
                    // JSON null, which would otherwise be shown in the field.
                    if (!object.isNull("Name")) {
                        name.setText(object.getString("Name"));
                    }
                }
                if (object.has("Gender")) {
                    if (!object.isNull("Gender")) {
                        gender = object.getString("Gender");
                        // Only the exact text "Male" checks the male button; any other non-null
                        // value checks the female one. gender keeps the raw JSON value here
                        // because the group's listener is attached later.
                        if (gender.equals("Male")) {
                            radio_male.setChecked(true);
                        } else {
                            radio_female.setChecked(true);
                        }
                    }
                }
                if (object.has("BirthDate")) {
                    if (!object.isNull("BirthDate")) {
                        // Locale.ENGLISH keeps parsing and display independent of the device
                        // language.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date d = null;
                        try {
                            d = sdf.parse(object.getString("BirthDate"));
                        } catch (ParseException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        // The same formatter is reused for output: the month 05 is shown as May,
                        // and only the last two digits of the year are kept.
                        sdf.applyPattern("EEE, dd MMM yy");
                        // A date in another form leaves the field empty, to be picked again.
                        if (d != null)
                            dob.setText(sdf.format(d));
                    }
                }
                if (object.has("Nationality")) {
                    if (!object.isNull("Nationality")) {
                        // Kept only as text for now; addSpinnerNationality uses it to pick the
                        // matching entry once the list arrives.
                        spi_nationality = object.getString("Nationality");
                    }
                }
                if (object.has("EmailAddress")) {
                    if (!object.isNull("EmailAddress")) {
                        email.setText(object.getString("EmailAddress"));
                    }
                }
                if (object.has("MobileNo")) {
                    if (!object.isNull("MobileNo")) {
                        mobile_no.setText(object.getString("MobileNo"));
                    }
                }
                if (object.has("IDCardType")) {
                    if (!object.isNull("IDCardType")) {
                        spi_idType = object.getString("IDCardType");
                    }
                }
                if (object.has("IDCardNo")) {
                    if (!object.isNull("IDCardNo")) {
                        idcard_no.setText(object.getString("IDCardNo"));
                    }
                }
                // Converted the same way as the birth date, with the same empty-field outcome when
                // parsing fails.
                if (object.has("IDCardExpiryDate")) {
                    if (!object.isNull("IDCardExpiryDate")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        Date d = null;
                        try {
                            d = sdf.parse(object.getString("IDCardExpiryDate"));
                        } catch (ParseException | NullPointerException e) {
                            e.printStackTrace();
                        }
                        sdf.applyPattern("EEE, dd MMM yy");
                        if (d != null)
                            card_exp_date.setText(sdf.format(d));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("ProfileData", profileData);
            // Both names must be present. Otherwise the spinners get no adapters and
            // spi_nationalityID stays null.
            if (spi_nationality != null && spi_idType != null) {
                makeJsonAllList();
            }
        }

        // Attached after the prefill above, so the programmatic setChecked calls do not replace
        // the JSON gender value with a button label.
        radio_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.radio_female) {
                    // gender takes the button's shown label, not a fixed code.
                    gender = radio_female.getText().toString();
                } else if (checkedId == R.id.radio_male) {
                    gender = radio_male.getText().toString();
                }

            }
        });
        // Both date fields open a picker through onClick instead of being typed into.
        dob.setOnClickListener(this);
        card_exp_date.setOnClickListener(this);

    }

    /**
     * Fetches the nationality and ID-type lists and builds both spinners. The dialog shown here is
     * hidden on every outcome, whether a response, a parse error or a network error.
     */
    private void makeJsonAllList() {
        showpDialog();
        // With only a URL and two listeners, JsonObjectRequest sends a GET with no body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://mobile-api.example/NFCWebservice/NFCWebServiceIos/GetDropdowns",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // An empty object counts the same as no data and only shows a toast.
                        if (response != null && response.length() > 0) {
                            Log.d(TAG, response.toString());
                            // The dialog is hidden before parsing. The later hide in the catch is
                            // harmless because hidepDialog checks isShowing first.
                            hidepDialog();
                            try {
                                if (response.has("NationalityList")) {
                                    if (!response.isNull("NationalityList")) {
                                        JSONArray jsonNationality = response.getJSONArray("NationalityList");
                                        // Sized from the same array, so both have one slot per
                                        // entry. getString throws if an entry lacks ID or
                                        // Nationality1, and the catch below shows the message.
                                        str1 = new String[jsonNationality.length()];//ID
                                        str2 = new String[jsonNationality.length()];//Nationality1
                                        for (int i = 0; i < jsonNationality.length(); i++) {
                                            JSONObject object = jsonNationality.getJSONObject(i);
                                            str1[i] = object.getString("ID");
                                            str2[i] = object.getString("Nationality1");
                                        }
                                        list = new ArrayList<String>();
                                        list_id = new ArrayList<String>();
                                        // Copies each pair into the lists in the same order, so
                                        // spinner position i maps to list_id position i.
                                        for (int i = 0; i < str2.length && i < str1.length; i++) {
                                            list.add(str2[i]);
                                            list_id.add(str1[i]);
                                        }
                                        // Runs only when the list was present, so
                                        // addSpinnerNationality never sees a null list from this
                                        // path.
                                        addSpinnerNationality();
                                    }
                                }
                                if (response.has("IDCardList")) {
                                    if (!response.isNull("IDCardList")) {
                                        JSONArray jsonCardList = response.getJSONArray("IDCardList");
                                        // Passing the array as its own names gives an object whose
                                        // keys and values are the same entries, e.g.
                                        // ["Passport","ID"] becomes
                                        // {"Passport":"Passport","ID":"ID"}. Duplicate entries
                                        // collapse into one key, so str3 is sized by the object;
                                        // an empty array (toJSONObject gives null) gives none.
                                        JSONObject jObject = jsonCardList.length() == 0 ? new JSONObject() : jsonCardList.toJSONObject(jsonCardList);
                                        // Writing the object to text and parsing it again gives a
                                        // separate JSONObject with the same keys and values.
                                        String addCitizen = jObject.toString();
                                        JSONObject jsonObject = new JSONObject(addCitizen);
                                        str3 = new String[jsonObject.length()];
                                        for (int i = 0; i < str3.length; i++) {
                                            // names() gives no fixed key order, so each value is
                                            // fetched by its name, and the order is fixed by the
                                            // sort below.
                                            str3[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                                        }
                                        list3 = new ArrayList<String>();
                                        for (int i = 0; i < str3.length; i++) {
                                            list3.add(str3[i]);
                                        }
                                        // Sorting makes the spinner order independent of key
                                        // order: Passport and ID always show as ID, then Passport,
                                        // since "I" sorts before "P".
                                        Collections.sort(list3);
                                        addSpinnerIDType();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hidepDialog();
                                Toast.makeText(getApplicationContext(),
                                        "Error:" + e.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hidepDialog();
                            // Also reached when the response is null.
                            Toast.makeText(getApplicationContext(), "Oops! No Data Found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // handleVolleyError hides the dialog again, which the isShowing guard makes
                // harmless.
                hidepDialog();
                handleVolleyError(volleyError);
            }
        });
        //Adding request to volley request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued through AppController under tag_all_list. The policy set just before waits up to
        // 500000 ms (over eight minutes) with 0 retries, so a failure is reported once.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_all_list);
    }

    /**
     * Maps a Volley failure to a toast and always hides the dialog. The order of the tests matters
     * because some Volley error types extend others.
     */
    private void handleVolleyError(VolleyError error) {
        // NoConnectionError extends NetworkError in Volley, so it is tested first to get the
        // timeout message rather than the network one.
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
            // Any other error type shows its raw message.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }


    /**
     * Puts list into the nationality spinner and keeps spi_nationalityID in step with the
     * selection.
     */
    private void addSpinnerNationality() {
        // Preselects only when the profile's name is among the entries. Otherwise the spinner
        // starts at its first entry.
        if (list.contains(spi_nationality)) {
            nationalityArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner_item, list);
            nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_nationality.setAdapter(nationalityArrayAdapter);
            int spinnerPosition = nationalityArrayAdapter.getPosition(spi_nationality);
            spinner_nationality.setSelection(spinnerPosition);
        } else {
            nationalityArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner_item, list);
            nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_nationality.setAdapter(nationalityArrayAdapter);
        }

        spinner_nationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the ID at the same index in list_id. Spinner also reports its first
                // selection through this listener, so the ID is set even if the user never opens
                // the list.
                spi_nationalityID = String.valueOf(list_id.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Puts list3 into the ID-type spinner. Preselection works the same way as for nationality.
     */
    private void addSpinnerIDType() {
        if (list3.contains(spi_idType)) {
            idTypeArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner_item, list3);
            idTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_id_type.setAdapter(idTypeArrayAdapter);
            int spinnerPosition = idTypeArrayAdapter.getPosition(spi_idType);
            spinner_id_type.setSelection(spinnerPosition);
        } else {
            idTypeArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner_item, list3);
            idTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_id_type.setAdapter(idTypeArrayAdapter);
        }

        spinner_id_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Stores the chosen name itself; the save sends this name as IDCardType, whereas
                // nationality is sent as an ID.
                spi_idType = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    /**
     * The guard keeps repeated calls from showing the dialog twice.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The guard lets the response and error paths both call this safely.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the action_save item handled below.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handled as a back press; no result code is set.
        if (id == android.R.id.home) {
            super.onBackPressed();
        } else if (id == R.id.action_save) {
            // check for Internet status
            if (!cd.isConnectingToInternet()) {
                // Internet Connection is not present
                alert.showAlertDialog(EditAccountDetailActivity.this, getString(R.string.connection_error),
                        getString(R.string.connection_error_msg), false);
            } else {
                // Dates are converted only after validation, so both date fields hold picker text
                // when they are parsed.
                if (checkValidation()) {
                    user_dob = dob.getText().toString();
                    // Reverses the display format before sending. A birth date is never in the
                    // future, so its two-digit year is read within the hundred years before today:
                    // "90" is read as 1990 and "40" as 1940.
                    SimpleDateFormat sdf = Method.BirthDateFormat("EEE, dd MMM yy");
                    Date d = null;
                    try {
                        d = sdf.parse(user_dob);
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    sdf.applyPattern("yyyy-MM-dd");
                    user_dob = sdf.format(d);

                    // The expiry uses a plain English SimpleDateFormat, whose two-digit year is
                    // placed within 80 years before to 20 years after the formatter's creation, so
                    // near-future expiries read correctly.
                    user_doe = card_exp_date.getText().toString();
                    SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, dd MMM yy", Locale.ENGLISH);
                    Date d2 = null;
                    try {
                        d2 = sdf2.parse(user_doe);
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }
                    sdf2.applyPattern("yyyy-MM-dd");
                    user_doe = sdf2.format(d2);
                    // makeJsonAddEditProfile reads and converts the fields again itself, rather
                    // than using user_dob and user_doe.
                    makeJsonAddEditProfile();
                }
            }
        } else {
            // Only home and save are handled here and return true; other items go to the
            // superclass.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reads the form, converts both dates to yyyy-MM-dd and posts the profile change. The locals
     * are final so the listener and getParams, which run later, can use them.
     */
    private void makeJsonAddEditProfile() {
        final String user_name = name.getText().toString();
        final String user_dob = dob.getText().toString();
        final String user_email_ID = email.getText().toString();
        final String user_mobile_no = mobile_no.getText().toString();
        final String user_idcard_no = idcard_no.getText().toString();
        final String user_card_exp_date = card_exp_date.getText().toString();
        // Nationality is sent as the ID picked through list_id; the ID type is sent as its name.
        final String userNationality = spi_nationalityID;
        final String userIdType = spi_idType;

        Log.d("Register", user_name);
        Log.d("Register", user_dob);
        Log.d("Register", user_email_ID);
        Log.d("Register", user_mobile_no);
        Log.d("Register", user_idcard_no);
        Log.d("Register", user_card_exp_date);
        Log.d("Register", String.valueOf(userIdType));
        Log.d("Register", String.valueOf(userNationality));
        Log.d("Register", String.valueOf(gender));
        // Read before the request and before any delete. On success the row is rebuilt from this
        // map and the new values.
        HashMap<String, String> user = db.getUserDetails();
        final String clientUserName = user.get("userName");
        // Same conversion as in onOptionsItemSelected, done again from the field text.
        SimpleDateFormat sdf = Method.BirthDateFormat("EEE, dd MMM yy");
        Date d10 = null;
        try {
            d10 = sdf.parse(user_dob);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        sdf.applyPattern("yyyy-MM-dd");
        final String user_formatdob = sdf.format(d10);

        SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, dd MMM yy", Locale.ENGLISH);
        Date d21 = null;
        try {
            d21 = sdf2.parse(user_card_exp_date);
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }
        sdf2.applyPattern("yyyy-MM-dd");
        final String user_formateob = sdf2.format(d21);
        showpDialog();
        // A POST whose form body comes from getParams below.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://mobile-api.example/NFCWebservice/NFCWebServiceIos/ChangeProfile", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hidepDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt and getString throw if Status or Msg is missing, which ends in the
                    // catch toast.
                    int status = jsonObject.getInt("Status");
                    String msg = jsonObject.getString("Msg");
                    // Status 1 means the profile was saved. The device's user row takes the new
                    // user name and details, keeping its card number, the caller receives result
                    // code 101 and this screen closes; any other status shows the server message
                    // and leaves the form open.
                    if (status == 1) {
                        db.deleteUsers();
                        // The card number comes from the map read before deleteUsers, so it
                        // survives the delete. The email is passed both as the user name and as
                        // the email.
                        db.addUser(user_email_ID, user_name, user_mobile_no, user_email_ID, user.get("cardNumber"));
                        Toast.makeText(EditAccountDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        Intent i = new Intent();
                        // Set result code for the calling activity
                        setResult(101, i);
                        // Close the activity
                        finish();
                    } else {
                        Toast.makeText(EditAccountDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // The dialog was already hidden at the top of onResponse.
                    Toast.makeText(getApplicationContext(),
                            "Error:" + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hidepDialog();
                handleVolleyError(volleyError);
            }
        }) {

            // Volley calls getParams when it builds the body. gender is a field, not a captured
            // local, so its value at that moment is the one sent.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting params to the change profile url
                Map<String, String> params = new HashMap<String, String>();
                params.put("Name", user_name);
                params.put("Gender", gender);
                params.put("BirthDate", user_formatdob);
                params.put("NationalityID", userNationality);
                params.put("UserName", user_email_ID);
                params.put("MobileNo", user_mobile_no);
                params.put("IDCardType", userIdType);
                params.put("IDCardNo", user_idcard_no);
                params.put("IDCardExpiryDate", user_formateob);
                // OldUserName is the user name stored on the device, while UserName carries the
                // new email.
                params.put("OldUserName", clientUserName);
                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the same retry policy as the dropdown request, queued under its own tag.
        AppController.getInstance().addToRequestQueue(strReq, "Edit Profile");
    }

    /**
     * Runs every check even after one fails, because each check only sets ret instead of returning
     * early. Gender and the two spinners are not checked here.
     */
    private boolean checkValidation() {

        boolean ret = true;

        if (!Validation.hasText(name)) ret = false;
        if (!Validation.hasText(dob)) ret = false;
        if (!Validation.isEmailAddress(email, true)) ret = false;
        if (!Validation.hasMobile(mobile_no)) ret = false;
        if (!Validation.hasText(idcard_no)) ret = false;
        if (!Validation.hasText(card_exp_date)) ret = false;

        return ret;

    }

    @Override
    public void onClick(View v) {
        // Only the two date fields are registered for clicks, so other ids fall through.
        switch (v.getId()) {

            case R.id.dob:
                showDatePicker();
                break;

            case R.id.card_exp_date:
                showDatePicker1();
                break;

        }

    }

    /**
     * Birth-date picker, opening at the shared calendar's day.
     */
    private void showDatePicker() {
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                dob.setText(sdf.format(calendar.getTime()));

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        try {
            // Caps the picker at the current moment, so no future birth date can be chosen.
            datePicker.getDatePicker().setMaxDate(new Date().getTime());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        datePicker.show();
    }

    /**
     * Expiry picker: it has no maximum date, so future expiry dates can be chosen.
     */
    private void showDatePicker1() {
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                card_exp_date.setText(sdf.format(calendar.getTime()));

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }
}
