/*
 * Edits a stored passenger member: when the launching intent carries a PassUserDetail under
 * "editMember", the form is filled from it, the nationality and ID-type dropdown lists are fetched
 * with Volley, and saving writes the edited record to the local SQLite handler. The spi_* fields
 * are shared state: they start from the stored record and are overwritten by the spinner
 * listeners, which only get attached after the dropdown response is parsed. On save, the form is
 * validated, an age type is derived from the birth date, and everything is copied into
 * passUserDetail. Only in edit mode is that record persisted, with result 102 sent back to the
 * caller.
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
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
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
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTempUserDetailActivity extends ActionBarActivity {
    /**
     * Local SQLite handler; it is written only by the edit-mode save in makeJsonAddEditMember.
     */
    private SQLiteDatabaseHandler db;
    private SessionManager session;
    AlertDialogManager alert = new AlertDialogManager();
    ConnectionDetector cd;

    EditText idcard_no, name;
    RadioGroup radio_member_type,radio_gender;
    RadioButton radioMemberType,radioGender,radio_adults,radio_children,radio_infants,radio_male,radio_female;
    ArrayAdapter<String> nationalityArrayAdapter,idTypeArrayAdapter;

    Spinner spinner_nationality,spinner_id_type;
    TextInputLayout defaultDatePicker;
    LazyDatePicker lazyDatePicker;

    private ProgressDialog pDialog;
    List<String> list, list3, list_id;
    String[] nationalityIds, nationalityNames;
    String[] idTypeValues;

    /**
     * The current selections and the identity fields of the member being edited. They are seeded
     * in onCreate, replaced by the spinner listeners, and read back when saving.
     */
    String spi_nationality, spi_nationality_id, spi_idType, member_code, is_delete;

    Toolbar mToolbar;

    String myFormat = "dd MMM yyyy";
    Calendar calendar;

    private static String TAG = NewTempUserDetailActivity.class.getSimpleName();
    /**
     * The same tag is used to queue the dropdown request and to cancel it in onDestroy.
     */
    String tag_all_list = "req_all_list";
    /**
     * True only when the launching intent has extras; it gates the dropdown fetch, spinner setup
     * and persistence on save.
     */
    boolean isEditable = false;
    String user_dob;
    /**
     * The age type computed at the last save tap, as localized text. It stays unchanged when the
     * day count is negative.
     */
    String checkAgeType;
    /**
     * In edit mode this is replaced by the deserialized record, so saving updates that object
     * rather than a fresh one.
     */
    PassUserDetail passUserDetail = new PassUserDetail();

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is routed through LocaleHelper.onAttach, so the getString lookups below
        // resolve through it; the stored member type and gender are compared against those
        // strings.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.activity_user_detail);

        db = new SQLiteDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(NewTempUserDetailActivity.this);
        calendar = Calendar.getInstance();

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        // Any extras at all switch the screen into edit mode, and the member is then read from the
        // "editMember" key.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isEditable = true;
            passUserDetail = (PassUserDetail) bundle.getSerializable("editMember");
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

        // Only the LazyDatePicker is used for the birth date; the TextInputLayout is hidden.
        defaultDatePicker.setVisibility(View.GONE);

        if (isEditable) {
            getSupportActionBar().setTitle("Edit Member");

            // Code and delete flag are only held here and copied back unchanged on save.
            member_code = passUserDetail.getPass_userCode();
            is_delete = passUserDetail.getPass_IsDelete();
            idcard_no.setText(passUserDetail.getPass_userIDcardNo());
            name.setText(passUserDetail.getPass_userName());

            spi_nationality = passUserDetail.getPass_userNationality();
            spi_nationality_id = passUserDetail.getPass_userNationality_ID();
            spi_idType = passUserDetail.getPass_userIDType();

            // Without both stored values the dropdowns are never fetched. The spinners then keep
            // no adapter and no listener, so the stored nationality and ID type are saved back as
            // they are.
            if (spi_nationality != null && spi_idType != null) {
                makeJsonAllList();
            }


            String idType = passUserDetail.getPass_userPassType();
            // Member type and gender are matched against string resources in the current locale,
            // so a stored value in another language, or none, checks no button; the layout's
            // default gender is then cleared, and the save keeps the stored gender unless the user
            // picks one.
            if (getString(R.string.adult).equals(idType)) {
                radio_adults.setChecked(true);
            } else if (getString(R.string.children).equals(idType)) {
                radio_children.setChecked(true);
            } else if (getString(R.string.infant).equals(idType)) {
                radio_infants.setChecked(true);
            }

            String genderType = passUserDetail.getPass_userGender();
            if (genderType.equals(getString(R.string.male))) {
                radio_male.setChecked(true);
            } else if (genderType.equals(getString(R.string.female))) {
                radio_female.setChecked(true);
            } else {
                radio_gender.clearCheck();
            }

            // The stored birth date is read as yyyy-MM-dd; if it is missing or unparsable, d stays
            // null and the picker is given null.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date d = null;
            try {
                d = sdf.parse(passUserDetail.getPass_userDob());
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
            sdf.applyPattern(myFormat);
            lazyDatePicker.setDate(d);
        }
    }


    /**
     * Show and hide are guarded because several paths call them, for example onErrorResponse and
     * then handleVolleyError, both hiding.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /** A dropdown request still out when the screen goes, and its dialog, go with it. */
    @Override
    protected void onDestroy() {
        AppController.getInstance().getRequestQueue().cancelAll(tag_all_list);
        hidepDialog();
        super.onDestroy();
    }

    /**
     * Fetches the nationality and ID-card lists in one request and fills the two spinners from it;
     * the progress dialog covers the call until a response or error arrives.
     */
    private void makeJsonAllList() {
        showpDialog();
        // Creating volley request obj
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://booking.example/NFCWebservice/NFCWebServiceIos/GetDropdowns",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null or empty object counts as no data and only shows a toast; the
                        // spinners stay unset.
                        if (response != null && response.length() > 0) {
                            Log.d(TAG, response.toString());
                            hidepDialog();
                            try {
                                // Parsing json object response
                                // response will be a json object
                                if (response.has("NationalityList") && !response.isNull("NationalityList")) {
                                    // Parsing json array response
                                    JSONArray jsonNationality = response.getJSONArray("NationalityList");

                                    // Each NationalityList element must have "ID" and
                                    // "Nationality1"; a missing key throws JSONException, which
                                    // stops parsing before IDCardList is read.
                                    nationalityIds = new String[jsonNationality.length()];
                                    nationalityNames = new String[jsonNationality.length()];

                                    for (int i = 0; i < jsonNationality.length(); i++) {
                                        JSONObject object = jsonNationality.getJSONObject(i);
                                        nationalityIds[i] = (object.getString("ID"));
                                        nationalityNames[i] = (object.getString("Nationality1"));
                                    }
                                    // list and list_id are kept parallel, so a spinner position in
                                    // list indexes the matching ID in list_id.
                                    list = new ArrayList<String>();
                                    list_id = new ArrayList<String>();
                                    for (int i = 0; i < nationalityNames.length; i++) {
                                        if (i < nationalityNames.length && i < nationalityIds.length) {
                                            list.add(nationalityNames[i]);
                                            list_id.add(nationalityIds[i]);
                                        }
                                    }
                                    // The spinner is set up only after both lists are complete,
                                    // because its listener reads list_id by position.
                                    addSpinnerNationality();
                                }

                                // IDCardList is an array of plain strings, turned into distinct,
                                // sorted spinner entries.
                                if (response.has("IDCardList") && !response.isNull("IDCardList")) {
                                    // Parsing json array response
                                    JSONArray jsonCardList = response.getJSONArray("IDCardList");

                                    // maps each ID card type to itself, so duplicate entries collapse;
                                    // toJSONObject gives null for an empty array, which lists nothing
                                    JSONObject jsonObj = jsonCardList.length() == 0 ? new JSONObject() : jsonCardList.toJSONObject(jsonCardList);
                                    String addCitizen = jsonObj.toString();

                                    JSONObject jsonObject = new JSONObject(addCitizen);
                                    // one slot for each distinct type
                                    idTypeValues = new String[jsonObject.length()];
                                    for (int i = 0; i < idTypeValues.length; i++) {
                                        // Example: ["Passport","Passport","ID"] maps to
                                        // {"Passport":"Passport","ID":"ID"}, so two values are
                                        // read here, in key order rather than array order.
                                        idTypeValues[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                                    }

                                    list3 = new ArrayList<String>();

                                    for (int i = 0; i < idTypeValues.length; i++) {
                                        list3.add(idTypeValues[i]);
                                    }
                                    // Sorting gives a stable spinner order, since the JSONObject
                                    // key order is not the array order.
                                    Collections.sort(list3);
                                    addSpinnerIDType();
                                }

                            } catch (JSONException e) {
                                // A parse failure shows the exception message. Any spinner already
                                // filled before the failure keeps its entries.
                                e.printStackTrace();
                                hidepDialog();
                                Toast.makeText(getApplicationContext(),
                                        "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // Hiding again here is harmless because hidepDialog checks isShowing.
                            hidepDialog();
                            Toast.makeText(getApplicationContext(),
                                    "Oops! No Data Found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                // Maps the Volley error to a localized toast.
                handleVolleyError(error);
            }

        });

        // Adding request to request queue
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request was given a 500000 ms timeout and zero retries, so one slow call can leave
        // the dialog up for a long time before the error listener fires.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_all_list);
    }

    /**
     * Picks a message by error class; every branch also hides the dialog.
     */
    private void handleVolleyError(VolleyError error) {
        // Timeout and no-connection are tested first. Volley's NoConnectionError is a subclass of
        // NetworkError, so moving the NetworkError branch above this one would change which
        // message is shown.
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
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
            // Unmatched error types show the raw message, which Volley may leave null.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    /**
     * The adapter is only built in edit mode and only when the stored nationality is in the
     * fetched list. Otherwise the spinner stays empty, the listener never fires, and the stored
     * name and ID are saved unchanged.
     */
    private void addSpinnerNationality() {
        if (isEditable) {
            if (list.contains(spi_nationality)) {
                nationalityArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list);
                nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner_nationality.setAdapter(nationalityArrayAdapter);

                // getPosition returns the first entry equal to the stored name, so duplicate names
                // select the first one.
                int spinnerPosition = nationalityArrayAdapter.getPosition(spi_nationality);
                spinner_nationality.setSelection(spinnerPosition);
            }
        }

        // The listener is attached in either case. Once an adapter is set, Spinner reports the
        // initial selection here, so spi_nationality and spi_nationality_id always hold the shown
        // entry.
        spinner_nationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                spi_nationality = (parent.getItemAtPosition(position).toString());
                // The position is valid for list_id because the adapter was built from list, its
                // parallel list.
                spi_nationality_id = list_id.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Same pattern as the nationality spinner, but only the text is tracked; the ID type has no
     * separate ID.
     */
    private void addSpinnerIDType() {
        if (isEditable) {
            if (list3.contains(spi_idType)) {
                idTypeArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list3);
                idTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner_id_type.setAdapter(idTypeArrayAdapter);

                int spinnerPosition = idTypeArrayAdapter.getPosition(spi_idType);
                spinner_id_type.setSelection(spinnerPosition);
            }
        }

        spinner_id_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The selected text is saved as the ID type as it stands.
                spi_idType = (parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's up button behaves like the back key.
            super.onBackPressed();
            return true;
        } else if (id == R.id.action_save) {
            // Saving is refused with an alert while cd reports no connection, even though the
            // edit-mode save writes only to the local database.
            if (!cd.isConnectingToInternet()) {
                alert.showAlertDialog(NewTempUserDetailActivity.this, "Internet Connection Error",
                        "Please connect to working Internet connection", false);
            } else {
                // An invalid form leaves the screen open with nothing saved.
                if (checkValidation()) {
                    // hide keyboard
                    View view = this.getCurrentFocus();
                    // The keyboard is closed only if a view holds focus, since getCurrentFocus can
                    // return null.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // A group with nothing checked returns -1, and findViewById then gives null.
                    // For gender that null makes the save keep the stored gender.
                    int memberTypeId = radio_member_type.getCheckedRadioButtonId();
                    int genderId = radio_gender.getCheckedRadioButtonId();

                    radioMemberType = (RadioButton) findViewById(memberTypeId);
                    radioGender = (RadioButton) findViewById(genderId);

                    // The picker date is turned into the same yyyy-MM-dd form that onCreate
                    // parses, and that form is stored.
                    user_dob = LazyDatePicker.dateToString(lazyDatePicker.getDate(), "yyyy-MM-dd");

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    Date date = null, date1 = null;
                    try {
                        // Today is formatted and parsed back to drop the time of day, so both
                        // dates are midnights and the difference counts whole days.
                        date = sdf.parse(sdf.format(Calendar.getInstance().getTime()));
                        date1 = sdf.parse(user_dob);
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    // Milliseconds are divided by 86400000 with integer division, so partial days
                    // are dropped.
                    long diffDays = ((date.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000));
                    Log.d("diffDays", String.valueOf(diffDays));
                    // Years are taken as 365 days. A count of 1095 is still infant, 1096 is
                    // children, 4380 is children, and 4381 is adult; a negative count matches no
                    // branch.
                    if (diffDays >= 0 && diffDays <= (3 * 365)) {
                        checkAgeType = getString(R.string.infant);
                    } else if (diffDays > (3 * 365) && diffDays <= (12 * 365)) {
                        checkAgeType = getString(R.string.children);
                    } else if (diffDays > (12 * 365)) {
                        checkAgeType = getString(R.string.adult);
                    }

                    // Runs only after validation and the age computation, so user_dob and
                    // checkAgeType are set for this tap.
                    makeJsonAddEditMember();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // validating user details form
    private boolean checkValidation() {
        // Every check runs, with no early return, and ret turns false if any fails. The member
        // type is not checked here; it is derived from the birth date instead.
        boolean ret = true;

        if (!Validation.hasText(idcard_no))
            ret = false;
        if (!Validation.hasText(name))
            ret = false;
        // A birth date must be set: it is stored and the age type is computed from it.
        if (lazyDatePicker.getDate() == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.detail_birth_date) + ": "
                    + getString(R.string.field_required), Toast.LENGTH_SHORT).show();
            ret = false;
        }

        return ret;
    }

    /**
     * Copies the form into passUserDetail and, in edit mode only, updates it in the database and
     * closes. No network call is made here. In non-edit mode the object is filled but nothing is
     * saved and the screen stays open.
     */
    private void makeJsonAddEditMember() {
        String userIdCardNo = idcard_no.getText().toString();
        String userMemberName = name.getText().toString();
        String userDob = user_dob;
        // radioGender is null when no gender button is checked; the stored gender is then kept.
        String userGender = radioGender != null ? radioGender.getText().toString() : passUserDetail.getPass_userGender();
        // This local copy shadows the field, so the null check below reads this tap's value.
        String checkAgeType = this.checkAgeType;
        String userNationality = spi_nationality;
        String userIdType = spi_idType;

        // Code and delete flag come unchanged from the record loaded in onCreate, so the update
        // refers to the same member.
        passUserDetail.setPass_userCode(member_code);
        passUserDetail.setPass_userIDcardNo(userIdCardNo);
        passUserDetail.setPass_userName(userMemberName);
        passUserDetail.setPass_userDob(userDob);
        passUserDetail.setPass_userNationality(userNationality);
        passUserDetail.setPass_userNationality_ID(spi_nationality_id);
        passUserDetail.setPass_userIDType(userIdType);
        passUserDetail.setPass_userGender(userGender);
        // The age type, in the pass type's localized text; a birth date after today sets none
        // and keeps the stored one.
        passUserDetail.setPass_userPassType(checkAgeType != null ? checkAgeType : passUserDetail.getPass_userPassType());
        passUserDetail.setPass_IsDelete(is_delete);

        // Only this branch persists anything, and it ends the activity.
        if (isEditable) {
            // for edit member
            db.upDatePassengerUsersItem(passUserDetail);
            Intent i = new Intent();
            i.putExtra("addEditMember", "addEditMember");
            // Result code 102 with the "addEditMember" extra tells the caller that the member list
            // changed.
            setResult(102, i);
            finish();
        }
    }

}
