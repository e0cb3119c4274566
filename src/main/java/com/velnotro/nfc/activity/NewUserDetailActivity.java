/*
 * Shows a form for adding a new member or editing an existing one, and sends it to a web service.
 * onCreate picks the mode from the launching intent. In edit mode it prefills the fields from a
 * PassUserDetail, and in both modes it can call makeJsonAllList to fetch the nationality and
 * ID-card dropdowns. Choosing save checks the connection and the fields, works out the age type
 * from the birth date, then has makeJsonAddEditMember post to the add or update endpoint. The
 * spi_nationality and spi_idType fields carry the spinner choices between the dropdown callbacks
 * and the save request. When the service reports success, the activity returns result code 101 and
 * closes.
 */
package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.example.lazydatepicker.LazyDatePicker;
import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.model.PassUserDetail;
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

public class NewUserDetailActivity extends ActionBarActivity {

    /**
     * Log tag for the activity's own log lines, taken from the class's simple name.
     */
    private static String TAG = NewUserDetailActivity.class.getSimpleName();
    Calendar calendar;
    Toolbar mToolbar;
    TextInputLayout defaultDatePicker;
    LazyDatePicker lazyDatePicker;
    RadioGroup radio_member_type,radio_gender;
    RadioButton radio_adults,radio_children,radio_infants,radio_male,radio_female;
    RadioButton radioMemberType,radioGender;
    EditText idcard_no,name;
    Spinner spinner_nationality,spinner_id_type;
    List<String> list,list_id,idTypeList;
    ArrayAdapter<String> nationalityArrayAdapter,idTypeArrayAdapter;
    String[] nationalityIds, nationalityNames,idTypeNames;
    private ProgressDialog pDialog;
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    private SessionManager session;
    private SQLiteDatabaseHandler db;
    /**
     * user_dob holds the birth date as yyyy-MM-dd. spi_nationality holds either a stored
     * nationality name or an ID from list_id, and whichever it holds is sent as NationalityID.
     * spi_idType is sent as the ID-card type text itself. member_code is set only in edit mode.
     */
    String user_dob,spi_nationality,spi_idType,checkAgeType,member_code;
    /**
     * Used only to log the date picked in add mode; the saved birth date uses yyyy-MM-dd instead.
     */
    String myFormat = "dd MMM yyyy";
    /**
     * Queue tags that label the dropdown request and the save request in AppController's queue.
     */
    String tag_all_list = "req_all_list";
    String tag_add_member = "req_add_member";
    /**
     * Set once in onCreate. It chooses between UpdateMember and AddMember, decides how the
     * spinners are filled and decides whether MemberCode is sent.
     */
    boolean isEditable = false;
    /**
     * Starts as an empty detail and is replaced by the "editMember" extra in edit mode.
     */
    PassUserDetail passUserDetail = new PassUserDetail();


    @Override
    protected void attachBaseContext(Context newBase) {

        // The base context is swapped for the one LocaleHelper returns, so resources the activity
        // resolves, such as the adult or male strings compared in onCreate, come from that
        // context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.activity_user_detail);

        db = new SQLiteDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(this);

        calendar = Calendar.getInstance();

        // One non-cancelable dialog serves both network requests. showpDialog and hidepDialog
        // check isShowing first, so calling them twice does no harm.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);

        Bundle extras = getIntent().getExtras();
        // Any extras bundle switches the activity to edit mode, not only one that carries
        // "editMember".
        if (extras != null) {
            isEditable = true;
            passUserDetail = (PassUserDetail) extras.getSerializable("editMember");
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        defaultDatePicker = (TextInputLayout) findViewById(R.id.defaultDatePicker);
        idcard_no = (EditText) findViewById(R.id.idcard_no);
        name = (EditText) findViewById(R.id.name);
        lazyDatePicker = (LazyDatePicker) findViewById(R.id.lazyDatePicker);
        radio_member_type = (RadioGroup) findViewById(R.id.radio_member_type);
        radio_gender = (RadioGroup) findViewById(R.id.radio_gender);
        radio_adults = (RadioButton) findViewById(R.id.radio_adults);
        radio_children = (RadioButton) findViewById(R.id.radio_children);
        radio_infants = (RadioButton) findViewById(R.id.radio_infants);
        radio_male = (RadioButton) findViewById(R.id.radio_male);
        radio_female = (RadioButton) findViewById(R.id.radio_female);
        spinner_nationality = (Spinner) findViewById(R.id.spinner_nationality);
        spinner_id_type = (Spinner) findViewById(R.id.spinner_id_type);

        // The plain date field stays hidden; the birth date comes only from lazyDatePicker.
        defaultDatePicker.setVisibility(View.GONE);

        if (isEditable) {
            getSupportActionBar().setTitle("Edit Member");
            member_code = passUserDetail.getPass_userCode();
            idcard_no.setText(passUserDetail.getPass_userIDcardNo());
            name.setText(passUserDetail.getPass_userName());
            spi_nationality = passUserDetail.getPass_userNationality();
            spi_idType = passUserDetail.getPass_userIDType();

            // In edit mode the dropdowns are fetched only when both stored values exist. Otherwise
            // neither spinner gets an adapter, and the null values are sent on save.
            if ((spi_nationality!=null)&&(spi_idType!=null)) {
                makeJsonAllList();
            }

            // The stored pass type is compared with the localized adult, children and infant
            // strings. A null pass type lands in the catch, so no member-type button is checked.
            try {
                String idType = passUserDetail.getPass_userPassType();
                if (idType.equals(getString(R.string.adult))) {
                    radio_adults.setChecked(true);
                } else if (idType.equals(getString(R.string.children))) {
                    radio_children.setChecked(true);
                } else if (idType.equals(getString(R.string.infant))) {
                    radio_infants.setChecked(true);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            String genderType = passUserDetail.getPass_userGender();
            if (genderType.equals(getString(R.string.male))) {
                radio_male.setChecked(true);
            } else if (genderType.equals(getString(R.string.female))) {
                radio_female.setChecked(true);
            }

            // The stored birth date is read as yyyy-MM-dd. If it is null or malformed, d stays
            // null and that null is handed to the picker.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            Date d = null;
            try {
                d = sdf.parse(passUserDetail.getPass_userDob());
            } catch (ParseException | NullPointerException e1) {
                e1.printStackTrace();
            }
            sdf.applyPattern("dd MMM yyyy");
            // A birth date picked in edit mode is capped at today as well.
            lazyDatePicker.setMaxDate(calendar.getTime());
            lazyDatePicker.setDate(d);

        }
        else{
            getSupportActionBar().setTitle("Add Member");
            makeJsonAllList();

            // In add mode the picker shows day-month-year and caps the date at today, so a future
            // birth date can't be picked. Its listener only logs the chosen date.
            lazyDatePicker.setDateFormat(LazyDatePicker.DateFormat.DD_MM_YYYY);
            lazyDatePicker.setMaxDate(calendar.getTime());
            lazyDatePicker.setOnDatePickListener(new LazyDatePicker.OnDatePickListener() {
                @Override
                public void onDatePick(Date dateSelected) {
                    Log.d(TAG, LazyDatePicker.dateToString(dateSelected, myFormat));
                }
            });
        }
    }

    /**
     * Shows the shared dialog unless it is already up, so overlapping requests don't stack
     * dialogs.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses the shared dialog only when it is showing, because both the success and the error
     * paths call this.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Fetches both dropdown lists with one GET request (a JsonObjectRequest with no body). It
     * fills the nationality data first and the ID-card data second, then hands each to its spinner
     * builder.
     */
    private void makeJsonAllList() {

        showpDialog();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                "https://www.transit-portal.example/NFCWebservice/NFCWebServiceIos/GetDropdowns", new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // A null or key-less response counts as no data and shows a toast instead of
                // filling the spinners.
                if ((response != null) && (response.length() > 0)) {
                    Log.d(TAG, response.toString());

                    // The dialog is hidden before parsing starts, so a parse failure also leaves
                    // it closed.
                    hidepDialog();
                    try {
                        // Nationalities
                        if (response.has("NationalityList") && !response.isNull("NationalityList")) {

                            JSONArray jsonNationality = response.getJSONArray("NationalityList");
                            // IDs and names are kept in parallel arrays with the same index. That
                            // is what lets a spinner position in list be turned back into the ID
                            // at the same position in list_id.
                            nationalityIds = new String[jsonNationality.length()];
                            nationalityNames = new String[jsonNationality.length()];

                            for (int i = 0; i < jsonNationality.length(); i++) {
                                JSONObject object = jsonNationality.getJSONObject(i);

                                nationalityIds[i] = object.getString("ID");
                                nationalityNames[i] = object.getString("Nationality1");
                            }

                            list = new ArrayList<>();
                            list_id = new ArrayList<>();
                            for (int i = 0; i < nationalityNames.length && i < nationalityIds.length; i++) {
                                list.add(nationalityNames[i]);
                                list_id.add(nationalityIds[i]);
                            }

                            // Runs only after list and list_id are complete, because the adapter
                            // and its listener read both.
                            addSpinnerNationality();
                        }

                        // ID card types
                        if (response.has("IDCardList") && !response.isNull("IDCardList")) {

                            JSONArray jsonCardList = response.getJSONArray("IDCardList");

                            // toJSONObject with the array as its own names builds an object keyed
                            // by each entry's string, with that entry as the value. The loop below
                            // reads those values back through names(). Repeated entries collapse
                            // into one key, so idTypeNames is sized by the object; an empty array
                            // (toJSONObject gives null) gives none.
                            String addCitizen = (jsonCardList.length() == 0 ? new JSONObject() : jsonCardList.toJSONObject(jsonCardList)).toString();
                            JSONObject jsonObject = new JSONObject(addCitizen);
                            idTypeNames = new String[jsonObject.length()];

                            for (int i = 0; i < idTypeNames.length; i++) {
                                idTypeNames[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                            }

                            idTypeList = new ArrayList<>();
                            for (int i = 0; i < idTypeNames.length; i++) {
                                idTypeList.add(idTypeNames[i]);
                            }

                            // Sorting alphabetically makes the spinner order independent of the
                            // key order the object returns.
                            Collections.sort(idTypeList);

                            addSpinnerIDType();
                        }


                    } catch (JSONException e) {
                        // The nationality block runs first, so a JSON failure in the ID-card part
                        // still leaves the nationality spinner filled.
                        e.printStackTrace();
                        hidepDialog();
                        Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hidepDialog();
                    Toast.makeText(getApplicationContext(), "Oops! No Data Found", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                handleVolleyError(error);
            }
        });

        // 500000 ms is a 500-second timeout, and 0 retries means one attempt only.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_all_list);
    }

    /**
     * Maps each Volley error type to a short toast. Server errors get the server-error message.
     */
    private void handleVolleyError(VolleyError error) {
        // The order of these checks matters. In Volley, NoConnectionError is a subclass of
        // NetworkError, so it must be matched here first to get the timeout message rather than
        // the network one.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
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

            // Any other error shows its raw message to the user.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(),error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    private void addSpinnerNationality() {

        // In add mode the full list is attached with no preselection. In edit mode the adapter is
        // attached only when the stored name is found.
        if (isEditable) {
            // In edit mode the adapter is attached only when the stored nationality is among the
            // fetched names. Otherwise the spinner stays empty and spi_nationality takes the
            // member's stored nationality ID, which the save sends.
            if (list.contains(spi_nationality)) {
                nationalityArrayAdapter =  new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, list);
                nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner_nationality.setAdapter(nationalityArrayAdapter);
                int spinnerPosition = nationalityArrayAdapter.getPosition(spi_nationality);
                spinner_nationality.setSelection(spinnerPosition);
            } else {
                spi_nationality = passUserDetail.getPass_userNationality_ID();
            }
        }
        else {
            nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, list);

            nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_nationality.setAdapter(nationalityArrayAdapter);
        }
        // The listener is set in both modes, but it fires only when the spinner has an adapter.
        // Each time it fires, it replaces spi_nationality with the ID at the same index in
        // list_id, turning a stored name into an ID.
        spinner_nationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                spi_nationality = String.valueOf(list_id.get(position));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void addSpinnerIDType() {

        // Mirrors the nationality logic. If the stored type isn't among the fetched ones, the
        // spinner stays empty and spi_idType keeps the stored value for the save.
        if (isEditable) {
            if (idTypeList.contains(spi_idType)) {
                idTypeArrayAdapter =  new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, idTypeList);
                idTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner_id_type.setAdapter(idTypeArrayAdapter);
                int spinnerPosition = idTypeArrayAdapter.getPosition(spi_idType);
                spinner_id_type.setSelection(spinnerPosition);
            }
        }
        else {
            idTypeArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, idTypeList);

            idTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_id_type.setAdapter(idTypeArrayAdapter);
        }
        spinner_id_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The type is saved as the displayed text, because idTypeList holds no separate
                // IDs.
                spi_idType = parent.getItemAtPosition(position).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the save action that triggers validation and submission.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key, leaving without a result.
            super.onBackPressed();
            return true;
        }
        else if (id == R.id.action_save) {

            // Without a connection no validation or request runs; only an alert dialog is shown.
            if (cd.isConnectingToInternet()) {

                if (checkValidation()) {

                    // Hides the soft keyboard from whichever view has focus before the request
                    // starts.
                    View view = this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // get selected radio button from radioGroup
                    int selectedId_member_type = radio_member_type.getCheckedRadioButtonId();
                    int selectedId_gender = radio_gender.getCheckedRadioButtonId();
                    // find the radiobutton by returned id
                    radioMemberType = (RadioButton) findViewById(selectedId_member_type);
                    radioGender = (RadioButton) findViewById(selectedId_gender);

                    try {
                        // Converts the picker's date again here, because checkValidation may have
                        // left user_dob unchanged.
                        user_dob = LazyDatePicker.dateToString(lazyDatePicker.getDate(), "yyyy-MM-dd");
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    // Today's date is formatted and then parsed back, which drops the time of day.
                    // Both dates then fall at midnight, so the division below yields whole days;
                    // for example, a birth date two days ago gives diffDays 2.
                    String d2 = sdf.format(Calendar.getInstance().getTime());

                    Date date2 = null;
                    Date date1 = null;
                    try {
                        date2 = sdf.parse(d2);
                        date1 = sdf.parse(user_dob);
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    // Age in days decides the member type: up to 3 years infant, up to 12 years child
                    long diffDays = (date2.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000);
                    Log.d("diffDays", String.valueOf(diffDays));
                    // Thresholds use 365-day years, so 365*3 = 1095 and 365*12 = 4380 days. An age
                    // of 1095 days is Infant, 1096 is Children and 4381 is Adult. A future date,
                    // which the picker's cap keeps out, would match no branch.
                    if ((diffDays >= 0) && (diffDays <= 365*3)) {
                        checkAgeType = "Infant";
                    }
                    else if ((diffDays > 365*3) && (diffDays <= 365*12)) {
                        checkAgeType = "Children";
                    }
                    else if (diffDays > 365*12) {
                        checkAgeType = "Adult";
                    }

                    // Reached only after validation passes and checkAgeType has been derived from
                    // the birth date.
                    makeJsonAddEditMember();
                }

            }
            else {
                alert.showAlertDialog(NewUserDetailActivity.this, "Internet Connection Error",
                        "Please connect to working Internet connection", false);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean checkValidation() {
        // Every check runs even after an earlier one fails, so all the problems are evaluated in a
        // single pass.
        boolean ret = true;

        if (!Validation.hasText(idcard_no)) ret = false;
        if (!Validation.hasText(name)) ret = false;

        try {
            // A missing date shows up as the NullPointerException caught below, which shows a
            // toast and fails validation.
            user_dob = LazyDatePicker.dateToString(lazyDatePicker.getDate(), "yyyy-MM-dd");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),"Please Select Birth Date", Toast.LENGTH_SHORT).show();
            ret = false;
        }
        return ret;
    }

    /**
     * Posts the member as form parameters to the add or update endpoint. The field values are
     * copied into final locals here, so getParams sends the values as they were when save was
     * pressed.
     */
    private void makeJsonAddEditMember() {

        final String userIdCardNo = idcard_no.getText().toString();
        final String userMemberName = name.getText().toString();
        final String userDob = user_dob;
        final String userGender = radioGender.getText().toString();
        final String userType = checkAgeType;
        final String userNationality = spi_nationality;
        final String userIdType = spi_idType;
        // The UserName parameter comes from the user record kept in the local database, not from
        // the form.
        HashMap<String, String> user = db.getUserDetails();
        final String clientUserName = user.get("userName");

        String url;
        // The endpoint follows the mode: edit mode posts to UpdateMember and add mode posts to
        // AddMember.
        if (isEditable) {
            url = "https://www.transit-portal.example/NFCWebservice/NFCWebServiceIos/UpdateMember";
        }
        else {
            url = "https://www.transit-portal.example/NFCWebservice/NFCWebServiceIos/AddMember";
        }

        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                hidepDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("Status");
                    String msg = jsonObject.getString("Msg");

                    // Status 1 shows the message, returns result code 101 with the "addEditMember"
                    // extra, and closes the form. Status 0 shows the message and keeps the form
                    // open for correction. Any other status does nothing visible.
                    if (status == 1) {

                        Toast.makeText(NewUserDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        Intent i= new Intent();
                        i.putExtra("addEditMember","addEditMember");
                        setResult(101,i);
                        finish();
                    }
                    else if (status == 0) {
                        Toast.makeText(NewUserDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Shown when the reply isn't JSON or lacks Status or Msg; the form stays open.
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

            // Volley calls this when the POST is built, and the returned map is sent as the
            // form-encoded request body.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();

                params.put("IDCardNo", userIdCardNo);
                params.put("MemberName", userMemberName);
                params.put("BirthDate", userDob);
                params.put("Gender", userGender);
                params.put("AgeType", userType);
                params.put("NationalityID", userNationality);
                params.put("IDCardType", userIdType);
                params.put("UserName", clientUserName);
                // MemberCode is sent only in edit mode, and it identifies the member being
                // updated.
                if (isEditable) {
                    params.put("MemberCode", member_code);
                }

                Log.d("MemberParams",params.toString());
                return params;
            }

        };
        // Uses the same 500-second, single-attempt policy as the dropdown request.
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_add_member);
    }
}
