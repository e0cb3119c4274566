/*
 * Edits a stored passenger member. When launched with a PassUserDetail under the "editMember"
 * extra, onCreate fills the form and calls makeJsonAllList, which fetches the nationality and
 * ID-type lists from a web service and, in its response callback, fills the two spinners and
 * reselects the stored values. The fields spi_nationality and spi_idType start as the stored
 * values, and spinner listeners then overwrite them. The dob text is written in the myFormat
 * pattern by onCreate and the date picker, and the save path parses it back. Saving runs in this
 * order: connectivity check, field validation, age-based pass type, then makeJsonAddEditMember,
 * which updates the SQLite row and returns result 102.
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
import android.widget.LinearLayout;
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
import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.method.Method;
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

public class TempUserDetailActivity extends ActionBarActivity implements View.OnClickListener {

    private static String TAG = TempUserDetailActivity.class.getSimpleName();
    private SQLiteDatabaseHandler db;
    Calendar calendar;
    EditText dob, idcard_no, name;
    RadioGroup radio_member_type, radio_gender;
    RadioButton radio_adults, radio_children, radio_infants, radio_male, radio_female, radioMemberType, radioGender;
    Spinner spinner_nationality, spinner_id_type;
    private ProgressDialog pDialog;
    private SessionManager session;
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    /**
     * spi_nationality and spi_idType hold what the save sends and change with every spinner
     * selection, while user_dob and checkAgeType are filled by the save path just before
     * makeJsonAddEditMember reads them.
     */
    String spi_nationality, spi_idType, user_dob, checkAgeType, member_code, is_delete;
    Toolbar mToolbar;
    DatePickerDialog datePicker;
    /**
     * The one display pattern for the dob field, used when onCreate reformats the stored date,
     * when the picker writes a date and when the save parses it back, so all three change together
     * if this changes.
     */
    String myFormat = "EEE, dd MMM yy";
    /**
     * The dropdown request is queued under this tag so that onDestroy can cancel it by the same
     * tag.
     */
    String tag_all_list = "req_all_list";
    /**
     * str1 and str2 hold nationality IDs and names at matching indexes, and str3 holds the
     * distinct ID types. list and list_id copy str2 and str1 in the same order, and list3 is str3
     * sorted.
     */
    String[] str1, str2, str3;
    List<String> list, list_id, list3;
    /**
     * Set only in onCreate, and only when the intent carries an extras bundle.
     */
    boolean isEditable = false;
    ArrayAdapter<String> nationalityArrayAdapter, idTypeArrayAdapter;
    /**
     * Replaced by the intent's member in edit mode and then reused as the object written back, so
     * any field the save does not set keeps the value it arrived with.
     */
    PassUserDetail passUserDetail = new PassUserDetail();
    LinearLayout manualDatePicker;
    String currentDate;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper.onAttach becomes the base context, so later
        // resource lookups such as getString go through it.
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
        // Shared with the date picker. It holds today at first, and after each onDateSet it holds
        // the picked day, so the next dialog opens there.
        calendar = Calendar.getInstance();
        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        // Any extras bundle switches to edit mode, and the member is taken from its serializable
        // "editMember" entry.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isEditable = true;
            passUserDetail = (PassUserDetail) bundle.getSerializable("editMember");
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        manualDatePicker = (LinearLayout) findViewById(R.id.manualDatePicker);
        idcard_no = (EditText) findViewById(R.id.idcard_no);
        name = (EditText) findViewById(R.id.name);
        dob = (EditText) findViewById(R.id.dob);
        radio_member_type = (RadioGroup) findViewById(R.id.radio_member_type);
        radio_gender = (RadioGroup) findViewById(R.id.radio_gender);
        radio_adults = (RadioButton) findViewById(R.id.radio_adults);
        radio_children = (RadioButton) findViewById(R.id.radio_children);
        radio_infants = (RadioButton) findViewById(R.id.radio_infants);
        radio_male = (RadioButton) findViewById(R.id.radio_male);
        radio_female = (RadioButton) findViewById(R.id.radio_female);
        spinner_nationality = (Spinner) findViewById(R.id.spinner_nationality);
        spinner_id_type = (Spinner) findViewById(R.id.spinner_id_type);
        // The manual date entry row is always hidden, so dob is only set from the picker dialog or
        // from the stored member.
        manualDatePicker.setVisibility(View.GONE);

        if (isEditable) {
            getSupportActionBar().setTitle("Edit Member");
            member_code = passUserDetail.getPass_userCode();
            is_delete = passUserDetail.getPass_IsDelete();
            idcard_no.setText(passUserDetail.getPass_userIDcardNo());
            name.setText(passUserDetail.getPass_userName());
            spi_nationality = passUserDetail.getPass_userNationality();
            spi_idType = passUserDetail.getPass_userIDType();
            // The dropdowns are requested only when both stored values exist, because the spinner
            // adapters are only set to reselect them. The response arrives later, after onCreate
            // has returned.
            if (spi_nationality != null && spi_idType != null) {
                makeJsonAllList();
            }
            String idType = passUserDetail.getPass_userPassType();
            // The stored pass type and gender are compared with strings from the current locale's
            // resources. A value saved under another language, or none, matches no button and leaves the
            // group unchecked (the layout's default gender is cleared), and the save keeps the
            // stored gender unless the user picks one.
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
            // Stored dates are "yyyy-MM-dd", for example "2010-03-05". This is reformatted for
            // display as "Fri, 05 Mar 10", the pattern the save path parses back. A missing or
            // unreadable date leaves the field empty, which the save refuses.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date d = null;
            try {
                d = sdf.parse(passUserDetail.getPass_userDob());
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
            sdf.applyPattern(myFormat);
            dob.setText(d == null ? "" : sdf.format(d));
        }
        dob.setOnClickListener(this);
    }

    private void showpDialog() {
        // The guards here and in hidepDialog let callers show or hide without tracking state, so
        // the several error paths can all call hidepDialog safely.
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

    private void makeJsonAllList() {
        showpDialog();
        // Volley sends this three-argument form as a GET with no body. Both listeners run on the
        // main thread, which lets them touch the views directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.ferries.example/Webservice/WebServiceIos/GetDropdowns",
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // An object with no keys counts as no data, so the dialog closes and both
                        // spinners are left as they were.
                        if (response == null || response.length() <= 0) {
                            hidepDialog();
                            Toast.makeText(getApplicationContext(), "Oops! No Data Found", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Log.d(TAG, response.toString());
                        hidepDialog();
                        try {
                            // Parsing json object response
                            // response will be a json object
                            if (response.has("NationalityList") && !response.isNull("NationalityList")) {
                                JSONArray jsonNationality = response.getJSONArray("NationalityList");
                                str1 = new String[jsonNationality.length()];
                                str2 = new String[jsonNationality.length()];
                                // IDs and names are filled index by index, so list_id.get(i)
                                // belongs to list.get(i). An entry lacking "ID" or "Nationality1"
                                // makes getString throw, which ends parsing there.
                                for (int i = 0; i < jsonNationality.length(); i++) {
                                    JSONObject object = jsonNationality.getJSONObject(i);
                                    str1[i] = object.getString("ID");
                                    str2[i] = object.getString("Nationality1");
                                }
                                list = new ArrayList<String>();
                                list_id = new ArrayList<String>();
                                for (int i = 0; i < str2.length && i < str1.length; i++) {
                                    list.add(str2[i]);
                                    list_id.add(str1[i]);
                                }
                                addSpinnerNationality();
                            }
                            if (response.has("IDCardList") && !response.isNull("IDCardList")) {
                                JSONArray jsonCardList = response.getJSONArray("IDCardList");
                                // JSONArray.toJSONObject(names) pairs each name with the entry at
                                // the same index. Passing the array as its own names maps every
                                // entry to itself, so repeated entries collapse into one key. It
                                // gives null for an empty array, which lists nothing.
                                String addCitizen = (jsonCardList.length() == 0 ? new JSONObject() : jsonCardList.toJSONObject(jsonCardList)).toString();
                                JSONObject jsonObject = new JSONObject(addCitizen);
                                // one slot for each distinct type
                                str3 = new String[jsonObject.length()];
                                // For example, an IDCardList of ["Passport","ID card","Passport"]
                                // becomes {"Passport":"Passport","ID card":"ID card"}, so str3
                                // gets two values.
                                for (int i = 0; i < str3.length; i++) {
                                    str3[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                                }
                                list3 = new ArrayList<String>();
                                for (int i = 0; i < str3.length; i++) {
                                    list3.add(str3[i]);
                                }
                                // org.json does not keep key order in names(), so sorting is what
                                // gives the spinner a stable alphabetical order, e.g. ["ID
                                // card","Passport"].
                                Collections.sort(list3);
                                addSpinnerIDType();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            hidepDialog();
                            Toast.makeText(getApplicationContext(),
                                    "Error:" + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                handleVolleyError(error);
            }
        });
        // Initial timeout of 500000 ms with 0 retries: one attempt that may wait up to 500 seconds
        // before the error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, tag_all_list);
    }

    private void handleVolleyError(VolleyError error) {
        // In Volley, NoConnectionError is a subclass of NetworkError. Testing it first makes a
        // missing connection show the timeout text rather than the network one.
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
            // Any other VolleyError is logged, and its own message is shown as the toast text.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    private void addSpinnerNationality() {

        // The adapter is only set when editing and the fetched names contain the stored
        // nationality by exact string match. Otherwise the spinner shows no list and
        // spi_nationality keeps the stored value.
        if (isEditable) {
            if (list.contains(spi_nationality)) {
                nationalityArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, list);
                nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner_nationality.setAdapter(nationalityArrayAdapter);
                int spinnerPosition = nationalityArrayAdapter.getPosition(spi_nationality);
                spinner_nationality.setSelection(spinnerPosition);
            }
        }

        // The listener is attached even when no adapter was set. Each selection the spinner
        // reports replaces spi_nationality with the chosen name, not its ID.
        spinner_nationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long id) {
                spi_nationality = adapter.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void addSpinnerIDType() {
        if (isEditable) {
            // Same rule as the nationality spinner. The stored ID type must equal one of the
            // fetched, de-duplicated types exactly, or the spinner stays empty.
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
            public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long id) {
                spi_idType = adapter.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Only the dob field registers this listener, so any other id falls through unhandled.
        switch (v.getId()) {
            case R.id.dob:
                showDatePicker();
                break;
        }
    }

    private void showDatePicker() {
        // The picked day is written into the shared calendar and shown in myFormat with English
        // names, matching what the save path parses.
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                dob.setText(sdf.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        try {
            // The picker is capped at the current moment so a future birth date can't be chosen.
            // If the cap is rejected, the exception is logged and the dialog still opens, just
            // without the cap.
            datePicker.getDatePicker().setMaxDate(new Date().getTime());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        datePicker.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back key and leaves without saving.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (id == R.id.action_save) {
            // The connectivity check runs before validation, so an offline save shows the alert
            // even when fields are empty.
            if (!cd.isConnectingToInternet()) {
                // Internet Connection is not present
                alert.showAlertDialog(this, "Internet Connection Error",
                        "Please connect to working Internet connection", false);
                return true;
            } else {
                // Validation failure consumes the menu event without saving. Any feedback comes
                // from Validation.hasText.
                if (!checkValidation()) {
                    return true;
                }
                // getCheckedRadioButtonId gives -1 when nothing is checked, and findViewById(-1)
                // returns null. A null radioGender makes makeJsonAddEditMember fall back to the
                // stored gender.
                int memberTypeId = radio_member_type.getCheckedRadioButtonId();
                int genderId = radio_gender.getCheckedRadioButtonId();
                radioMemberType = (RadioButton) findViewById(memberTypeId);
                radioGender = (RadioButton) findViewById(genderId);

                user_dob = dob.getText().toString();
                // The dob field holds the display pattern "EEE, dd MMM yy", so it must be parsed
                // with the same pattern and locale it was written with (see onCreate and
                // showDatePicker). English day and month names only parse under Locale.ENGLISH.
                // A birth date is never in the future, so a two-digit "yy" year falls in the
                // hundred years up to now. For example, "90" becomes 1990 and "10" becomes 2010.
                SimpleDateFormat sdf = Method.BirthDateFormat(myFormat);
                Date d = null;
                try {
                    d = sdf.parse(user_dob);
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }
                sdf.applyPattern("yyyy-MM-dd");
                user_dob = sdf.format(d);

                Date date = null;
                Date date1 = null;
                try {
                    // Formatting today as "yyyy-MM-dd" and parsing it back drops the time of day,
                    // so both dates sit at midnight and the division counts whole days.
                    date = sdf.parse(sdf.format(Calendar.getInstance().getTime()));
                    date1 = sdf.parse(user_dob);
                } catch (ParseException | NullPointerException e) {
                    e.printStackTrace();
                }
                // For example, a dob of 2015-01-01 and today 2020-01-01 give 1826 days. That is
                // above 1095 and at most 4380, so checkAgeType becomes the children string.
                long diffDays = (date.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000);
                Log.d("diffDays", String.valueOf(diffDays));
                // Age in days: up to 3 years is an infant, up to 12 years a child
                if (diffDays >= 0 && diffDays <= 1095) {
                    checkAgeType = getString(R.string.infant);
                } else if (diffDays > 1095 && diffDays <= 4380) {
                    checkAgeType = getString(R.string.children);
                } else if (diffDays > 4380) {
                    checkAgeType = getString(R.string.adult);
                }
                // The pass type saved is this age-derived value. The member-type radio selection
                // is read into radioMemberType but does not feed the save.
                makeJsonAddEditMember();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean checkValidation() {
        // Every check runs instead of stopping at the first failure, so hasText sees all three
        // fields in one save attempt.
        boolean ret = true;
        if (!Validation.hasText(idcard_no)) ret = false;
        if (!Validation.hasText(name)) ret = false;
        if (!Validation.hasText(dob)) ret = false;
        return ret;
    }

    private void makeJsonAddEditMember() {

        String userIdCardNo = idcard_no.getText().toString();
        String userMemberName = name.getText().toString();
        String userDob = user_dob;
        // The gender radio's text is its label in the current locale. With nothing checked, the
        // member's stored gender is kept.
        String userGender = radioGender != null ? radioGender.getText().toString() : passUserDetail.getPass_userGender();
        // A local copy of the field computed in onOptionsItemSelected, read once so the setters
        // below see one value.
        String checkAgeType = this.checkAgeType;
        String userNationality = spi_nationality;
        String userIdType = spi_idType;
        // member_code and is_delete come unchanged from the edit extras and identify the row being
        // updated.
        passUserDetail.setPass_userCode(member_code);
        passUserDetail.setPass_userIDcardNo(userIdCardNo);
        passUserDetail.setPass_userName(userMemberName);
        passUserDetail.setPass_userDob(userDob);
        passUserDetail.setPass_userNationality(userNationality);
        passUserDetail.setPass_userIDType(userIdType);
        passUserDetail.setPass_userGender(userGender);
        // the age type, in the pass type's localized text
        passUserDetail.setPass_userPassType(checkAgeType);

        passUserDetail.setPass_IsDelete(is_delete);

        // Only edit mode writes. The update goes to the local database, and then result code 102
        // with the "addEditMember" extra is returned to the launching screen before finishing.
        if (isEditable) {
            db.upDatePassengerUsersItem(passUserDetail);
            Intent i = new Intent();
            i.putExtra("addEditMember", "addEditMember");
            setResult(102, i);
            finish();
        }
    }

}
