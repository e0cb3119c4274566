/*
 * Runs a sign-up screen in two modes chosen by a yes/no radio group. With a card number, the user
 * first posts a search that prefills the personal fields and then registers; without one, the user
 * fills the whole form and registers directly. On creation it loads nationality and ID card type
 * lists into two spinners, whose selection listeners keep the chosen values in shared fields that
 * the validation checks and the request bodies read. Each network call shows one shared progress
 * dialog, hides it in both its success and error listeners, and sends failures through a common
 * error handler. A register response with status 1 marks the session logged in, stores the
 * returned user through db.addUser, opens MainActivity and closes this screen.
 */
package com.velnotro.nfc.login_register;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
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
 * Handles clicks itself for the search and register buttons and the two date fields, while the
 * radio groups and spinners use their own anonymous listeners that write into the fields below.
 */
public class RegisterActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Used as the tag for the debug log of the dropdown response and for Volley errors that match
     * no specific type.
     */
    private static String TAG = RegisterActivity.class.getSimpleName();
    /**
     * One dialog is shared by all three requests. showpDialog and hidepDialog both check
     * isShowing, so overlapping requests never show it twice, but the first response to arrive
     * hides it for all of them.
     */
    private ProgressDialog pDialog;
    ConnectionDetector cd;
    EditText name,dob,email_ID,mobile_no,password,idcard_no,card_exp_date,ibhar_card_no;
    LinearLayout register_first_form,register_second_form;
    TextView choose_radio_main;
    RadioButton radio_ibhar_card,radio_no_ibhar_card,radio_male,radio_female;
    TextInputLayout ibhar_card_no_title;
    AlertDialogManager alert = new AlertDialogManager();
    RadioGroup radio_main,radio_gender;
    Button  search_btn;
    AppCompatButton client_register;
    private Spinner spinner_idcard_type,spinner_nationality;
    List<String> list,list_id,idCardList;
    ArrayAdapter<String> nationalityArrayAdapter,idCardTypeArrayAdapter;
    String[] nationalityNames,nationalityIds,idCardTypes;
    /**
     * RegStatus is "Ibhar" or "None", as set by changeLayout, and is posted unchanged.
     * spi_idcard_type holds the selected type's text. spi_nationality holds an id from the
     * spinner, or the name returned by a search until the spinner reports a selection. gender
     * holds the label text of the checked gender button.
     */
    String RegStatus,spi_idcard_type,spi_nationality,gender;
    private SQLiteDatabaseHandler db;
    private SessionManager session;
    Toolbar toolbar;
    DatePickerDialog datePicker;
    Calendar calendar;
    /**
     * Display pattern for both date fields, always formatted with Locale.ENGLISH: abbreviated
     * weekday, two-digit day, abbreviated month and two-digit year. doRegister parses the birth
     * date back from this same text, so the two must stay in step.
     */
    String myFormat = "EEE, dd MMM yy";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called again on the activity itself once creation starts; setContentView follows, so the
        // layout inflates after both calls.
        LocaleHelper.onAttach(this);
        setContentView(R.layout.register_activity);

        // SQLite database handler
        db = new SQLiteDatabaseHandler(getApplicationContext());
        // Session manager
        session = new SessionManager(getApplicationContext());
        // connection detector
        cd = new ConnectionDetector(RegisterActivity.this);
        // calendar
        calendar = Calendar.getInstance();

        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        // Not cancelable, so the user can't dismiss it while a request is in flight; only
        // hidepDialog removes it.
        pDialog.setCancelable(false);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The Up button this enables is handled in onOptionsItemSelected, which treats it as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sign_up));


        register_first_form = (LinearLayout) findViewById(R.id.register_first_form);
        register_second_form = (LinearLayout) findViewById(R.id.register_second_form);

        ibhar_card_no_title = (TextInputLayout) findViewById(R.id.ibhar_card_no_title);

        radio_main = (RadioGroup) findViewById(R.id.radio_main);
        radio_ibhar_card = (RadioButton) findViewById(R.id.radio_ibhar_card);
        radio_no_ibhar_card = (RadioButton) findViewById(R.id.radio_no_ibhar_card);
        choose_radio_main = (TextView) findViewById(R.id.choose_radio_main);
        // The selected mode lives in this label's text, not in the radio group. Starting it at the
        // yes string means the first changeLayout call below opens the card-number mode.
        choose_radio_main.setText(getString(R.string.yes));

        search_btn = (Button)findViewById(R.id.search_btn);

        spinner_idcard_type = (Spinner)findViewById(R.id.spinner_idcard_type);
        spinner_nationality = (Spinner)findViewById(R.id.spinner_nationality);

        name = (EditText)findViewById(R.id.name);
        dob = (EditText)findViewById(R.id.dob);
        email_ID = (EditText)findViewById(R.id.email_ID);
        mobile_no = (EditText)findViewById(R.id.mobile_no);
        password = (EditText)findViewById(R.id.password);
        idcard_no = (EditText)findViewById(R.id.idcard_no);
        card_exp_date = (EditText)findViewById(R.id.card_exp_date);
        ibhar_card_no = (EditText)findViewById(R.id.ibhar_card_no);

        radio_gender = (RadioGroup) findViewById(R.id.radio_gender);
        radio_male = (RadioButton) findViewById(R.id.radio_male);
        radio_female = (RadioButton) findViewById(R.id.radio_female);

        client_register = (AppCompatButton)findViewById(R.id.client_register);



        // Runs before the radio listeners are attached, so the initial layout is set without any
        // radio event.
        changeLayout();

        radio_main.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only these two ids switch modes. changeLayout clears every text field on each
                // switch, so typed data does not carry across modes.
                if(checkedId == R.id.radio_ibhar_card){
                    choose_radio_main.setText(getString(R.string.yes));
                    changeLayout();
                }else if (checkedId == R.id.radio_no_ibhar_card){
                    choose_radio_main.setText(getString(R.string.no));
                    changeLayout();
                }
            }
        });

        // male is the default gender
        gender = radio_male.getText().toString();

        radio_gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radio_female){
                    // A search response checks one of these buttons programmatically, which also
                    // passes through this listener and updates gender.
                    gender = radio_female.getText().toString();
                }else if (checkedId == R.id.radio_male){
                    gender = radio_male.getText().toString();
                }
            }
        });

        // All four views share onClick, which dispatches on the view id.
        search_btn.setOnClickListener(this);

        client_register.setOnClickListener(this);

        dob.setOnClickListener(this);

        card_exp_date.setOnClickListener(this);

        // Started last. Until its response arrives, both spinners have no adapter and
        // spi_idcard_type and spi_nationality stay null, which both validation methods reject.
        makeJsonAllList();
    }

    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    // load nationality and ID card type lists
    private void makeJsonAllList() {
        // The dialog opens before the request is queued and is hidden by whichever listener runs.
        showpDialog();
        // Built with only a URL and two listeners, this JsonObjectRequest is sent as a GET with no
        // body.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest("https://www.service-portal.example/NFCWebservice/NFCWebServiceIos/GetDropdowns",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A null or empty object hides the dialog and shows the not-found message.
                        // On a non-empty response the dialog is hidden before parsing, so the
                        // catch's second hidepDialog call does nothing because of the isShowing
                        // check.
                        if (response != null && response.length() > 0) {
                            Log.d(TAG, response.toString());
                            hidepDialog();

                            // Parsing json
                            try {
                                // A missing or null NationalityList leaves list and list_id unset
                                // and the nationality spinner without an adapter.
                                if (response.has("NationalityList") && !response.isNull("NationalityList")) {
                                    JSONArray nationalityList = response.getJSONArray("NationalityList");

                                    // IDs and names are filled at the same index, so
                                    // nationalityIds[i] and nationalityNames[i] always describe
                                    // one entry. A missing ID or Nationality1 key throws
                                    // JSONException, which jumps to the catch, so IDCardList is
                                    // not parsed either.
                                    nationalityIds = new String[nationalityList.length()];
                                    nationalityNames = new String[nationalityList.length()];
                                    for (int i = 0; i < nationalityList.length(); i++) {
                                        JSONObject nationality = nationalityList.getJSONObject(i);
                                        nationalityIds[i] = nationality.getString("ID");
                                        nationalityNames[i] = nationality.getString("Nationality1");
                                    }
                                    // list feeds the spinner and list_id is read by position in
                                    // the spinner's listener. Both are built in the same order, so
                                    // spinner position p maps to list_id.get(p).
                                    list = new ArrayList<>();
                                    list_id = new ArrayList<>();
                                    // Both arrays were sized from the same JSON array, so the two
                                    // bounds are equal and every entry is copied.
                                    for (int i = 0; i < nationalityNames.length && i < nationalityIds.length; i++) {
                                        list.add(nationalityNames[i]);
                                        list_id.add(nationalityIds[i]);
                                    }
                                    addSpinnerNationality();
                                }

                                // Reached only after the nationality block finishes without
                                // throwing. If this key is missing, spi_idcard_type stays null and
                                // both validations fail with the ID card type message.
                                if (response.has("IDCardList") && !response.isNull("IDCardList")) {
                                    JSONArray cardList = response.getJSONArray("IDCardList");
                                    // Pairing the array with itself as names gives an object whose
                                    // keys and values are both the array entries. Reading the
                                    // values back by key yields the card type strings, but in key
                                    // order rather than array order, which is why the list is
                                    // sorted below. An empty array gives no object, so it stands
                                    // for an empty one; repeated entries collapse into one key, so
                                    // the array is sized by the object's entries.
                                    String addCitizen = (cardList.length() == 0 ? new JSONObject() : cardList.toJSONObject(cardList)).toString();
                                    JSONObject jsonObject = new JSONObject(addCitizen);
                                    idCardTypes = new String[jsonObject.length()];
                                    int i;
                                    for (i = 0; i < idCardTypes.length; i++) {
                                        idCardTypes[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                                    }

                                    idCardList = new ArrayList<>();
                                    for (i = 0; i < idCardTypes.length; i++) {
                                        idCardList.add(idCardTypes[i]);
                                    }
                                    Collections.sort(idCardList);
                                    // The adapter is built from the sorted list, so types appear
                                    // in String natural order, where uppercase letters come before
                                    // lowercase; for example, "Zeta" sorts ahead of "alpha".
                                    addSpinnerIDType();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hidepDialog();
                                // Shows the raw exception message prefixed with "Error:".
                                Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hidepDialog();
                            Toast.makeText(getApplicationContext(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hidepDialog();
                        // handleVolleyError hides the dialog again; the repeated call is a no-op.
                        handleVolleyError(error);
                    }
                });

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // With the 500000 ms timeout and zero retries set above, the request is sent once and can
        // wait more than eight minutes before the error listener runs, with the dialog up the
        // whole time.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "req_all_list");
    }

    private void handleVolleyError(VolleyError error) {
        // Order matters: Volley's NoConnectionError is a subclass of NetworkError, so it must be
        // tested before the NetworkError branch or it would get the network message instead of the
        // timeout one.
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
            // The fallback for any other VolleyError subtype logs the message and shows it as is.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    /**
     * Reads the mode from choose_radio_main's text rather than from the checked button. Text
     * matching neither the yes nor the no string leaves the layout, RegStatus and the fields
     * untouched.
     */
    private void changeLayout(){
        if(choose_radio_main.getText().toString().equals(getString(R.string.yes))){
            clearData();
            // Card-number mode shows only the second form, the card number field and the search
            // button; the register button stays hidden until a search succeeds.
            RegStatus = "Ibhar";
            register_first_form.setVisibility(View.GONE);
            register_second_form.setVisibility(View.VISIBLE);
            ibhar_card_no_title.setVisibility(View.VISIBLE);
            search_btn.setVisibility(View.VISIBLE);
            client_register.setVisibility(View.GONE);
        }else if (choose_radio_main.getText().toString().equals(getString(R.string.no))){
            clearData();
            // Direct mode shows both forms and the register button, and hides the card number
            // field and the search button.
            RegStatus = "None";
            register_first_form.setVisibility(View.VISIBLE);
            register_second_form.setVisibility(View.VISIBLE);
            ibhar_card_no_title.setVisibility(View.GONE);
            search_btn.setVisibility(View.GONE);
            client_register.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears all eight text fields but not the spinners, the gender or the spi_* values, so an
     * earlier spinner choice survives a mode switch.
     */
    private void clearData(){
        name.getText().clear();
        dob.getText().clear();
        email_ID.getText().clear();
        mobile_no.getText().clear();
        password.getText().clear();
        idcard_no.getText().clear();
        card_exp_date.getText().clear();
        ibhar_card_no.getText().clear();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.search_btn:
                // Connectivity is checked before validation, so an offline user sees only the
                // connection alert and no field errors.
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                    alert.showAlertDialog(RegisterActivity.this, getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                    // stop executing code by return
                    return;
                }
                // The request is queued only when every search field passes.
                if (searchValidation()) {
                    doSearchButton();
                }
                break;

            case R.id.client_register:
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                    alert.showAlertDialog(RegisterActivity.this, getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                    // stop executing code by return
                    return;
                }
                // Registration is sent only when checkValidation returns true; a false result
                // leaves the form as it is for correction.
                if (checkValidation()) {
                    doRegister();
                }
                break;

            case R.id.dob:
                // Birth date picker, limited to dates up to today.
                showDatePicker();
                break;

            case R.id.card_exp_date:
                // Expiry date picker, with no date limit.
                showDatePicker1();
                break;
        }
    }

    // search
    private void doSearchButton() {
        // getting value from form
        final String user_ibhar_card_no = ibhar_card_no.getText().toString();
        // These values are read once here and captured as finals, so later edits don't change what
        // is posted. spi_idcard_type is read from the field only when Volley calls getParams.
        final String user_idcard_no = idcard_no.getText().toString();
        // The picker's display text is converted by Method.ChangeDateFormat; doRegister applies
        // the same conversion to this field.
        final String user_card_exp_date = com.velnotro.nfc.method.Method.ChangeDateFormat(card_exp_date.getText().toString());

        Log.d("SearchButton", user_ibhar_card_no);
        Log.d("SearchButton", user_idcard_no);
        Log.d("SearchButton", user_card_exp_date);
        Log.d("SearchButton", spi_idcard_type);

        showpDialog();
        // A POST whose body is the form-encoded map from getParams below.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.service-portal.example/NFCWebservice/NFCWebServiceIos/IbharSearch", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The dialog is hidden before the body is parsed, so a parse failure still leaves
                // it closed.
                hidepDialog();

                try {
                    // The layout switches before parsing, so any successful HTTP response shows
                    // the personal form and the register button. RegStatus stays "Ibhar", and the
                    // now hidden second form keeps its ID card values, which doRegister later
                    // posts.
                    register_first_form.setVisibility(View.VISIBLE);
                    register_second_form.setVisibility(View.GONE);
                    ibhar_card_no_title.setVisibility(View.GONE);
                    search_btn.setVisibility(View.GONE);
                    client_register.setVisibility(View.VISIBLE);

                    // Each key is optional; only keys that are present and non-null overwrite a
                    // field.
                    JSONObject json = new JSONObject(response);
                    if(json.has("Name") && !json.isNull("Name")){
                        name.setText(json.getString("Name"));
                    }
                    if (json.has("Gender") && !json.isNull("Gender")) {
                        String checkGender = json.getString("Gender");
                        // Compared with the displayed female string. Any other value, including
                        // the same word spelled or cased differently, checks male.
                        if(checkGender.equals(getString(R.string.female))){
                            radio_female.setChecked(true);
                        }else {
                            radio_male.setChecked(true);
                        }
                    }
                    if(json.has("BirthDate") && !json.isNull("BirthDate")){
                        // Converted here for display. doRegister converts the field back, as a
                        // birth date, before posting.
                        dob.setText(com.velnotro.nfc.method.Method.ChangeDate1Format(json.getString("BirthDate")));
                    }
                    if(json.has("Nationality") && !json.isNull("Nationality")){
                        // The search returns a nationality name. addSpinnerNationality selects it
                        // by matching text in list, and the spinner listener then stores the id at
                        // that position in its place.
                        spi_nationality = json.getString("Nationality");
                        if (spi_nationality != null) {
                            addSpinnerNationality();
                        }
                    }
                    if(json.has("UserName") && !json.isNull("UserName") ){
                        // UserName fills the email field, which doRegister posts back under the
                        // same UserName key.
                        email_ID.setText(json.getString("UserName"));
                    }
                    if(json.has("MobileNo") && !json.isNull("MobileNo") ){
                        mobile_no.setText(json.getString("MobileNo"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body only shows this toast; fields set before the failing key
                    // keep their new values.
                    Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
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
                // Posting params to search url
                Map<String, String> params = new HashMap<String, String>();
                params.put("CardNumber", user_ibhar_card_no);
                params.put("IDCardNo", user_idcard_no);
                params.put("IDCardExpiryDate", user_card_exp_date);
                params.put("IDCardType", spi_idcard_type);
                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Shares the "req_registration" tag with the register request and uses the same 500000 ms,
        // no-retry policy.
        AppController.getInstance().addToRequestQueue(strReq, "req_registration");
    }

    // registration
    private void doRegister() {
        // getting value from form
        final String user_name = name.getText().toString();
        // A birth date is never in the future, so its two-digit year is read in the hundred years
        // before today: the converter's window, which reaches into the future, would put 1940 in 2040.
        SimpleDateFormat dobFormat = com.velnotro.nfc.method.Method.BirthDateFormat(myFormat);
        // Stays empty if the dob text can't be parsed with the display pattern. The exception is
        // only printed, so the request still goes out with an empty BirthDate.
        String birthDate = "";
        try {
            // Reformats the parsed date with a four-digit year as yyyy-MM-dd in English, the form
            // that is posted.
            birthDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(dobFormat.parse(dob.getText().toString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final String user_dob = birthDate;
        final String user_email_ID = email_ID.getText().toString();
        final String user_mobile_no = mobile_no.getText().toString();
        final String user_password = password.getText().toString();
        final String user_idcard_no = idcard_no.getText().toString();
        // Converted with the same helper doSearchButton uses for this field.
        final String user_card_exp_date = com.velnotro.nfc.method.Method.ChangeDateFormat(card_exp_date.getText().toString());

        String user_ibhar_card_no;
        // The card number is posted only in card-number mode; in "None" mode an empty string is
        // sent.
        if (RegStatus.equals("Ibhar")) {
            user_ibhar_card_no = ibhar_card_no.getText().toString();
        } else {
            user_ibhar_card_no = "";
        }

        Log.d("Register", user_name);
        Log.d("Register", user_dob);
        Log.d("Register", user_email_ID);
        Log.d("Register", user_mobile_no);
        Log.d("Register", user_idcard_no);
        Log.d("Register", user_card_exp_date);
        Log.d("Register", spi_idcard_type);
        Log.d("Register", spi_nationality);
        Log.d("Register", gender);
        Log.d("Register", RegStatus);
        Log.d("Register", user_ibhar_card_no);

        showpDialog();

        // Copied into a final local so the anonymous getParams can capture it.
        final String finalIbharCardNo = user_ibhar_card_no;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.service-portal.example/NFCWebservice/NFCWebServiceIos/Register", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hidepDialog();

                try {
                    JSONObject json = new JSONObject(response);
                    // Status and Msg are required, and a missing one throws and shows the error
                    // toast. Status 1 logs the user in, 0 shows Msg, and any other value does
                    // nothing beyond hiding the dialog.
                    int errorStatus = json.getInt("Status");
                    String errorMsg = json.getString("Msg");
                    if (errorStatus == 1) {
                        // The login flag is set before the user fields are read; each of the five
                        // getString calls below throws if its key is missing.
                        session.setLogin(true);

                        String username = json.getString("UserName");
                        String name = json.getString("Name");
                        String gsmno = json.getString("GSM");
                        String email = json.getString("Email");
                        String cardNumber = json.getString("CardNumber");
                        // Stores the returned account, as the server echoes it rather than as the
                        // form held it, before leaving this screen.
                        db.addUser(username, name, gsmno, email, cardNumber);
                        // Launch main activity
                        Intent intent = new Intent(RegisterActivity.this,
                                MainActivity.class);
                        startActivity(intent);
                        // finish runs before the toast, which uses the application context so it
                        // can still show after this activity closes.
                        finish();
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_SHORT).show();
                    } else if (errorStatus == 0) {
                        Toast.makeText(RegisterActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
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
                // Posting params to register url
                Map<String, String> params = new HashMap<String, String>();
                params.put("Name", user_name);
                params.put("Gender", gender);
                params.put("BirthDate", user_dob);
                params.put("NationalityID", spi_nationality);
                params.put("UserName", user_email_ID);
                params.put("Password", user_password);
                params.put("MobileNo", user_mobile_no);
                params.put("IDCardType", spi_idcard_type);
                params.put("IDCardNo", user_idcard_no);
                params.put("IDCardExpiryDate", user_card_exp_date);
                params.put("RegStatus", RegStatus);
                // Gets the card number in card-number mode and an empty string otherwise.
                params.put("CardNumber2", finalIbharCardNo);
                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued with the same tag and timeout policy as the search request.
        AppController.getInstance().addToRequestQueue(strReq, "req_registration");
    }

    /**
     * Opens on the shared calendar's date, which starts at today and afterwards holds the last
     * date picked in either picker.
     */
    private void showDatePicker() {

        datePicker = new DatePickerDialog(RegisterActivity.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Writes the pick into the shared calendar, so the next picker of either kind
                // opens on this date.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Formatted with myFormat in English, the same pattern doRegister parses to build
                // the yyyy-MM-dd birth date.
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                dob.setText(sdf.format(calendar.getTime()));

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Caps the picker at the current time, so a birth date in the future can't be chosen.
        datePicker.getDatePicker().setMaxDate(new Date().getTime());
        datePicker.show();
    }

    private void showDatePicker1() {

        datePicker = new DatePickerDialog(RegisterActivity.this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                card_exp_date.setText(sdf.format(calendar.getTime()));

            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Unlike the birth date picker, no minimum or maximum is set, so any expiry date can be
        // picked.
        datePicker.show();
    }

    private boolean checkValidation() {
        boolean ret = true;

        // Every check runs instead of stopping at the first failure, so all invalid fields are
        // reported at once. Gender is not checked here; a spinner whose list did not load has
        // given no choice, and is asked for.
        if (!Validation.hasText(name)) ret = false;
        if (!Validation.hasText(dob)) ret = false;
        if (!Validation.isEmailAddress(email_ID, true)) ret = false;
        if (!Validation.hasMobile(mobile_no)) ret = false;
        if (!Validation.hasText(password)) ret = false;
        if (!Validation.hasText(idcard_no)) ret = false;
        if (!Validation.hasText(card_exp_date)) ret = false;
        // When both are null, only the ID card type message is shown, because the conditional
        // tests it first; once a type is chosen, a second attempt reports the nationality.
        if (spi_idcard_type == null || spi_nationality == null) {
            ret = false;
            Toast.makeText(getApplicationContext(), getString(spi_idcard_type == null ? R.string.idcard_type : R.string.nationality)
                    + ": " + getString(R.string.field_required), Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    private boolean searchValidation() {
        boolean ret = true;

        // Search needs only the card number, ID card number, expiry date and the ID card type
        // from the spinner, which has none when its list did not load.
        if (!Validation.hasText(ibhar_card_no)) ret = false;
        if (!Validation.hasText(idcard_no)) ret = false;
        if (!Validation.hasText(card_exp_date)) ret = false;
        // A single toast names the missing type, since the spinner shows no inline error the way
        // the text fields can.
        if (spi_idcard_type == null) {
            ret = false;
            Toast.makeText(getApplicationContext(), getString(R.string.idcard_type) + ": " + getString(R.string.field_required), Toast.LENGTH_SHORT).show();
        }

        return ret;
    }

    /**
     * Replaces the adapter each time it runs. The listener stores the selected text itself, not a
     * position or id, so spi_idcard_type is posted as the card type string.
     */
    private void addSpinnerIDType(){
        idCardTypeArrayAdapter = new ArrayAdapter<>(getApplicationContext(),R.layout.spinner_item,idCardList);
        idCardTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner_idcard_type.setAdapter(idCardTypeArrayAdapter);

        spinner_idcard_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spi_idcard_type = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Called after the dropdown load with spi_nationality still null, and after a search with the
     * returned name. Both branches install the same new adapter; only when list contains
     * spi_nationality is that entry selected, matched by text.
     */
    private void addSpinnerNationality(){
        if(list.contains(spi_nationality)){
            nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(),R.layout.spinner_item,list);
            nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_nationality.setAdapter(nationalityArrayAdapter);
            // getPosition returns the index of the first entry equal to the name, so duplicate
            // names resolve to the earliest one.
            int spinnerPosition = nationalityArrayAdapter.getPosition(spi_nationality);
            spinner_nationality.setSelection(spinnerPosition);
        }else {
            nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(),R.layout.spinner_item,list);
            nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_nationality.setAdapter(nationalityArrayAdapter);
        }
        spinner_nationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Overwrites spi_nationality with the id at the same index, which relies on list
                // and list_id having been built in parallel.
                spi_nationality = String.valueOf(list_id.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /*back click*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button behaves exactly like Back and returns true to mark the item as handled;
        // other items go to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
