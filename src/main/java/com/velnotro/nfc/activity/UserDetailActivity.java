/*
 * Lets the user add a new member or edit an existing one, then sends the form to the web service.
 * onCreate picks the mode from the intent extras, fills the fields from a serialized
 * PassUserDetail when editing, and may start makeJsonAllList. That request fetches the nationality
 * and ID-card lists and hands them to the two spinner builders. The spinner listeners write
 * spi_nationality and spi_idType. The save menu item validates the form, rewrites the birth date,
 * derives an age type from it and calls makeJsonAddEditMember. That call posts everything and, on
 * a Status of 1, returns result code 101 and closes the screen.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailActivity extends ActionBarActivity implements View.OnClickListener
{

    /**
     * Log tag for the raw dropdown response and for the Volley fallback error in
     * handleVolleyError.
     */
    private static String TAG = UserDetailActivity.class.getSimpleName();

    private SQLiteDatabaseHandler db;
    private SessionManager session;

    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    Toolbar mToolbar;
    /**
     * One shared progress dialog for both requests; showpDialog and hidepDialog guard it, so the
     * nested hide calls on error paths do no harm.
     */
    private ProgressDialog pDialog;

    /**
     * Parallel arrays filled by the dropdown response: index i pairs nationalityIds[i] with
     * nationalityNames[i].
     */
    String[] nationalityIds;
    String[] nationalityNames;
    /**
     * Holds the stored nationality name right after an edit opens, but the nationality ID once the
     * spinner reports a selection or no name matches; this is what the save sends as
     * NationalityID.
     */
    String spi_nationality;
    /**
     * ID-card type text sent as IDCardType; unlike nationality, it stays the displayed string
     * rather than becoming an ID.
     */
    String spi_idType;
    /**
     * Member code from the edited record; only sent, as MemberCode, when isEditable is true.
     */
    String member_code;

    LinearLayout manualDatePicker;

    EditText idcard_no, name, dob;
    Spinner spinner_nationality, spinner_id_type;
    RadioGroup radio_member_type, radio_gender;
    RadioButton radio_adults, radio_children, radio_infants, radio_male, radio_female, radioMemberType, radioGender;
    ArrayAdapter<String> nationalityArrayAdapter, idTypeArrayAdapter;
    /**
     * user_dob and checkAgeType are written by the save handler just before makeJsonAddEditMember
     * reads them.
     */
    String user_dob, currentDate, checkAgeType;
    DatePickerDialog datePicker;
    /**
     * Shared by the add-mode default date and the date picker, so reopening the picker starts at
     * the last picked day.
     */
    Calendar calendar;
    /**
     * list and list_id stay index-aligned, so a spinner position in list also indexes the matching
     * ID in list_id; list3 holds the sorted ID-card types.
     */
    List<String> list, list_id, list3;
    String[] idTypes;

    /**
     * Display format for the birth date field; the save handler parses the text back with this
     * same pattern.
     */
    String myFormat = "EEE, dd MMM yy";
    /**
     * Request tags passed to the queue with each request.
     */
    String tag_all_list = "req_all_list";
    String tag_add_member = "req_add_member";

    /**
     * True once any extras bundle arrives; it selects titles, prefill, spinner behaviour, the save
     * URL and whether MemberCode is sent.
     */
    boolean isEditable = false;

    /**
     * Empty record for add mode; replaced by the serialized member in edit mode.
     */
    PassUserDetail passUserDetail = new PassUserDetail();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleHelper before the activity uses it, so resources
        // are looked up through the wrapped context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(UserDetailActivity.this);
        setContentView(R.layout.activity_user_detail);

        // SqLite database handler
        db = new SQLiteDatabaseHandler(getApplicationContext());

        session = new SessionManager(getApplicationContext());

        //connection handler
        cd = new ConnectionDetector(this);

        calendar = Calendar.getInstance();

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        // Not cancelable, so only hidepDialog closes it when a request ends.
        pDialog.setCancelable(false);

        Bundle bundle = getIntent().getExtras();
        // Any non-null extras bundle switches to edit mode; the member itself is read from the
        // "editMember" key.
        if (bundle != null)
        {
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

        // The manual date row is hidden here; the only date input in this code is the dialog
        // opened by tapping dob.
        manualDatePicker.setVisibility(View.GONE);

        if(isEditable)
        {
            getSupportActionBar().setTitle("Edit Member");

            member_code = passUserDetail.getPass_userCode();

            idcard_no.setText(passUserDetail.getPass_userIDcardNo());
            name.setText(passUserDetail.getPass_userName());

            spi_nationality = passUserDetail.getPass_userNationality();
            spi_idType = passUserDetail.getPass_userIDType();

            // With either stored value missing, no dropdown request is made, both spinners stay
            // without adapters, and the stored values are what a save sends.
            if (spi_nationality != null && spi_idType != null)
                makeJsonAllList();

            String idType = passUserDetail.getPass_userPassType();
            // Matches the stored pass type against the localized resource strings; a value
            // matching none leaves every member-type button unchecked.
            if (idType.equals(getString(R.string.adult))) {
                radio_adults.setChecked(true);
            }
            else if(idType.equals(getString(R.string.children))){
                radio_children.setChecked(true);
            }
            else if(idType.equals(getString(R.string.infant))){
                radio_infants.setChecked(true);
            }

            String genderType = passUserDetail.getPass_userGender();
            // Gender works the same way: an unmatched value leaves both gender buttons unchecked.
            if (genderType.equals(getString(R.string.male))) {
                radio_male.setChecked(true);
            }
            else if(genderType.equals(getString(R.string.female))){
                radio_female.setChecked(true);
            }

            // The stored birth date is "yyyy-MM-dd" and is shown in myFormat, for example
            // "2015-03-07" becomes "Sat, 07 Mar 15". None, or one in another form, leaves the
            // field empty, to be picked.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date d = null;
            try {
                d = sdf.parse(passUserDetail.getPass_userDob());
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }
            // Reuses the parser as the display formatter; when parsing failed, d stays null and
            // the field is left as it is.
            sdf.applyPattern(myFormat);
            if (d != null)
                dob.setText(sdf.format(d));

        }
        else
        {
            getSupportActionBar().setTitle("Add Member");

            // Add mode always fetches the dropdowns, and the spinners take the server's first
            // entries until the user picks.
            makeJsonAllList();

            // The birth date starts as today, so a save without picking gives a day count of 0,
            // which is an infant.
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
            currentDate = sdf.format(calendar.getTime());
            dob.setText(currentDate);
        }

        // Tapping the date field routes through onClick to showDatePicker.
        dob.setOnClickListener(this);

    }

    private void showpDialog() {
        // Checking isShowing first makes repeated show or hide calls harmless.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Fetches the nationality and ID-card lists in one request and builds both spinners from them.
     * The retry policy below waits up to 500000 ms and makes no retry, so a slow server yields one
     * long wait and then a TimeoutError in handleVolleyError.
     */
    private void makeJsonAllList()
    {
        String url = "https://www.members.example/NFCWebservice/NFCWebServiceIos/GetDropdowns";

        showpDialog();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        // A null or key-less response closes the dialog and only shows a toast;
                        // the spinners stay unset.
                        if (response != null && response.length() > 0) {

                            Log.d(TAG, response.toString());

                            // Closed before parsing, so a JSONException later still leaves the
                            // dialog closed.
                            hidepDialog();

                            try {

                                if (response.has("NationalityList") && !response.isNull("NationalityList")) {
                                    JSONArray jsonNationality = response.getJSONArray("NationalityList");
                                    // looping through all nationalities
                                    nationalityIds = new String[jsonNationality.length()];
                                    nationalityNames = new String[jsonNationality.length()];
                                    // getString throws JSONException when an entry lacks ID or
                                    // Nationality1, which drops into the catch below, so the
                                    // nationality spinner is not built.
                                    for (int i = 0; i < jsonNationality.length(); i++)
                                    {
                                        JSONObject c = jsonNationality.getJSONObject(i);
                                        nationalityIds[i] = c.getString("ID");
                                        nationalityNames[i] = c.getString("Nationality1");
                                    }

                                    // Rebuilt on each response, so a repeated fetch does not
                                    // append duplicates.
                                    list = new ArrayList<>();
                                    list_id = new ArrayList<>();

                                    for (int i = 0; i < nationalityNames.length; i++)
                                    {
                                        // Adding value to list
                                        if (i < nationalityNames.length && i < nationalityIds.length)
                                        {
                                            list.add(nationalityNames[i]);
                                            list_id.add(nationalityIds[i]);
                                        }
                                    }

                                    // Called only after both lists are complete, because the
                                    // spinner listener indexes list_id by position.
                                    addSpinnerNationality();
                                }

                                if (response.has("IDCardList") && !response.isNull("IDCardList")) {
                                    JSONArray jsonCardList = response.getJSONArray("IDCardList");

                                    // Using the array as its own list of names makes each entry a
                                    // key mapped to itself; the entries are then read back through
                                    // names(). Repeated entries collapse into one key, so idTypes
                                    // is sized by the object; an empty array (toJSONObject gives
                                    // null) gives none.
                                    String cardListJson = (jsonCardList.length() == 0 ? new JSONObject() : jsonCardList.toJSONObject(jsonCardList)).toString();

                                    JSONObject jsonObject = new JSONObject(cardListJson);
                                    // looping through all ID card types
                                    idTypes = new String[jsonObject.length()];

                                    // The loop bound comes from the object's length, so names() is
                                    // never read for the empty object, where it has no names to
                                    // return.
                                    for (int i = 0; i < idTypes.length; i++)
                                    {
                                        idTypes[i] = jsonObject.get(jsonObject.names().getString(i)).toString();
                                    }

                                    list3 = new ArrayList<>();

                                    for (int i = 0; i < idTypes.length; i++)
                                    {
                                        // Adding value to list
                                        list3.add(idTypes[i]);
                                    }

                                    // Natural String order, so the spinner lists ID types
                                    // alphabetically and case-sensitively, whatever order the
                                    // server used.
                                    Collections.sort(list3);

                                    addSpinnerIDType();
                                }

                            } catch (JSONException e) {
                                // Any JSON failure lands here: the nationality section may already
                                // be built while the ID-type section is skipped.
                                e.printStackTrace();
                                hidepDialog();
                                Toast.makeText(getApplicationContext(),
                                        "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hidepDialog();
                            Toast.makeText(getApplicationContext(),
                                    "Oops! No Data Found", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidepDialog();
                handleVolleyError(error);
            }
        });

        //Sets the Retry policy for a request
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_all_list);
    }

    /**
     * Turns a Volley failure into a toast. Timeout and no-connection are tested before
     * NetworkError because NoConnectionError is a subclass of NetworkError and would otherwise get
     * the network message. ServerError gets the server-error text.
     */
    private void handleVolleyError(VolleyError error)
    {
        if (error instanceof TimeoutError || error instanceof NoConnectionError)
        {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
        else if (error instanceof AuthFailureError)
        {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
        else if (error instanceof ServerError)
        {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
        else if (error instanceof NetworkError)
        {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
        else if (error instanceof ParseError)
        {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
        else
        {
            // Fallback for any other Volley error: logged, and its message is shown as the toast
            // text.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(),
                    error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    private void addSpinnerNationality()
    {
        // In edit mode the spinner is only built when the stored name is among the fetched names.
        if(isEditable)
        {
            // Matching is exact string equality on the display name, as ArrayAdapter.getPosition
            // also uses.
            if(list.contains(spi_nationality))
            {
                nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, list);
                nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner_nationality.setAdapter(nationalityArrayAdapter);

                int spinnerPosition = nationalityArrayAdapter.getPosition(spi_nationality);
                spinner_nationality.setSelection(spinnerPosition);
            }
            else
            {
                // The save then sends the member's stored nationality ID, not its name.
                spi_nationality = passUserDetail.getPass_userNationality_ID();
            }
        }
        else
        {
            // In add mode the adapter is always set, and the spinner's selection, position 0 by
            // default, decides spi_nationality.
            nationalityArrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, list);
            nationalityArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_nationality.setAdapter(nationalityArrayAdapter);
        }

        // Set in both modes, but it only fires for a spinner that has an adapter; without one,
        // spi_nationality keeps the stored ID.
        spinner_nationality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Swaps the display name for the ID at the same index, for example position 2
                // gives list_id.get(2).
                spi_nationality = String.valueOf(list_id.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    private void addSpinnerIDType()
    {
        // Same rules as the nationality spinner, except an unmatched stored type keeps its own
        // text, since there is no separate ID list.
        if(isEditable)
        {
            if(list3.contains(spi_idType))
            {
                idTypeArrayAdapter = new ArrayAdapter<>(
                        getApplicationContext(), R.layout.spinner_item, list3);
                idTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                spinner_id_type.setAdapter(idTypeArrayAdapter);

                int spinnerPosition = idTypeArrayAdapter.getPosition(spi_idType);
                spinner_id_type.setSelection(spinnerPosition);
            }
        }
        else
        {
            idTypeArrayAdapter = new ArrayAdapter<>(
                    getApplicationContext(), R.layout.spinner_item, list3);
            idTypeArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner_id_type.setAdapter(idTypeArrayAdapter);
        }

        spinner_id_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Stores the item text itself, because the ID-card list carries no separate IDs.
                spi_idType = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // Only the birth date field registers this activity as a click listener; other views reach
        // the default branch.
        switch (v.getId())
        {
            case R.id.dob:
                showDatePicker();
                break;

            default:
                break;
        }
    }

    private void showDatePicker()
    {
        // Opens on the day held in calendar: today at first, then the last picked date.
        datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // Writing back into calendar makes the next opening of the picker start at this
                // day.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);
                dob.setText(sdf.format(calendar.getTime()));
            }
        },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        try {
            // Caps the picker at the current moment, so a future birth date can't be picked from
            // the dialog.
            datePicker.getDatePicker().setMaxDate(new Date().getTime());
        }
        catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        datePicker.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Supplies the save action handled by onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        boolean backButton = false;

        // Up navigation goes back, and backButton makes the method report the item as handled.
        if (id == android.R.id.home) {
            super.onBackPressed();
            backButton = true;
        }

        switch (id)
        {
            case R.id.action_save:

                // Without a connection only an alert is shown, and nothing is validated or sent.
                if(!cd.isConnectingToInternet())
                  alert.showAlertDialog(UserDetailActivity.this, "Internet Connection Error",
                            "Please connect to working Internet connection", false);
                else
                {
                    // checkValidation only checks that the three text fields are non-empty; the
                    // spinners and radio groups are not checked.
                    if (checkValidation())
                    {

                        // getCheckedRadioButtonId gives -1 when no button in the group is checked.
                        int idGrpMemberType = radio_member_type.getCheckedRadioButtonId();
                        int idGrpGender = radio_gender.getCheckedRadioButtonId();

                        radioMemberType = (RadioButton) findViewById(idGrpMemberType);
                        radioGender = (RadioButton) findViewById(idGrpGender);

                        user_dob = dob.getText().toString();
                        // Parses the displayed date back and converts it to "yyyy-MM-dd" for the
                        // server. A birth date is never in the future, so its two-digit year is
                        // read within the hundred years before today.
                        SimpleDateFormat sdf = Method.BirthDateFormat("EEE, dd MMM yy");

                        Date d = null;
                        try
                        {
                            d = sdf.parse(user_dob);
                        }
                        catch (ParseException | NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                        // Switches the same formatter to the server's pattern, so the text sent as
                        // BirthDate is "yyyy-MM-dd".
                        sdf.applyPattern("yyyy-MM-dd");
                        user_dob = sdf.format(d);

                        Date date1 = null, date2 = null;
                        long diffDays = 0;
                        try
                        {
                            // Today goes through the same "yyyy-MM-dd" format and parse, so both
                            // dates sit at midnight and their difference is a whole number of
                            // days.
                            String currentDate = sdf.format(Calendar.getInstance().getTime());
                            date1 = sdf.parse(currentDate);
                            date2 = sdf.parse(user_dob);
                        }
                        catch (ParseException | NullPointerException e)
                        {
                            e.printStackTrace();
                        }

                        // Calculate time difference in milliseconds
                        long diff = date1.getTime() - date2.getTime();

                        // Calculate time difference in days
                        diffDays = diff / (24 * 60 * 60 * 1000);

                        // The day count is integer division of the millisecond gap by 86400000, so
                        // any leftover part of a day is dropped.
                        Log.d("diffDays",String.valueOf(diffDays));

                        // 1095 is 3 × 365 and 4380 is 12 × 365: a count of 1095 is "Infant", 1096
                        // is "Children", 4380 is still "Children" and 4381 is "Adult". A negative
                        // count matches no branch and leaves checkAgeType as it was.
                        if (diffDays >= 0 && diffDays <= 1095)
                        {
                             checkAgeType = "Infant";
                        }

                        else if (diffDays > 1095  && diffDays <= 4380)
                        {
                             checkAgeType = "Children";
                        }

                        else if (diffDays > 4380)
                        {
                             checkAgeType = "Adult";
                        }

                        // AgeType is sent from this day count, not from the member-type radio
                        // buttons.
                        makeJsonAddEditMember();
                    }
                }

                // The save item always reports handled, whether or not a request was sent.
                return true;

            default:
                break;
        }

        // Other items go to the superclass unless Up was pressed.
        return  backButton || super.onOptionsItemSelected(item);

    }

    /**
     * The ID card number, the name and the birth date must have text. Each is checked even when
     * the first fails.
     */
    private boolean checkValidation()
    {
        boolean ret = true;

        if (!Validation.hasText(idcard_no)) ret = false;

        if (!Validation.hasText(name)) ret = false;

        if (!Validation.hasText(dob)) ret = false;

        return ret;
    }

    private void makeJsonAddEditMember()
    {
        // Copied into finals now because getParams runs later, when Volley builds the request
        // body.
        final String userIdCardNo = idcard_no.getText().toString();
        final String userMemberName = name.getText().toString();
        final String userDob = user_dob;
        final String userGender = radioGender.getText().toString();
        final String userType = checkAgeType;
        final String userNationality = spi_nationality;
        final String userIdType = spi_idType;

        //from local db
        final String clientUserName = db.getUserDetails().get("userName");

        // The URL is chosen by mode, and both endpoints receive the same form fields plus
        // MemberCode when editing.
        String url;

        if(isEditable)
            url="https://www.members.example/NFCWebservice/NFCWebServiceIos/UpdateMember";

        else
            url="https://www.members.example/NFCWebservice/NFCWebServiceIos/AddMember";

        showpDialog();

        // POST with form parameters from getParams, and the same 500000 ms, no-retry policy as the
        // dropdown request.
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response)
                    {
                        hidepDialog();
                        try {
                            //converting response to json object
                            JSONObject jObj = new JSONObject(response);

                            // Expects a JSON body with an int Status and a Msg text; a missing key
                            // or non-JSON body goes to the catch and becomes a toast.
                            int code = jObj.getInt("Status");
                            String status = jObj.getString("Msg");

                            // Only 1 and 0 are handled; any other status just closes the dialog
                            // and keeps the form open.
                            if (code == 1)
                            {

                                Toast.makeText(UserDetailActivity.this, status,
                                        Toast.LENGTH_SHORT).show();

                                Intent i=new Intent();
                                i.putExtra("addEditMember","addEditMember");
                                // Code 101 with the "addEditMember" extra tells the calling screen
                                // that a member was added or changed.
                                UserDetailActivity.this.setResult(101,i);

                                finish();

                            }else if(code==0){

                                // Status 0 shows the server's message and keeps the form open, so
                                // the user can correct it and save again.
                                Toast.makeText(UserDetailActivity.this, status, Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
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
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Built from the values captured at save time; only isEditable and member_code are
                // read from the fields at the moment Volley calls this.
                Map<String, String> params = new HashMap<>();

                params.put("IDCardNo", userIdCardNo);
                params.put("MemberName", userMemberName);
                params.put("BirthDate", userDob);
                params.put("Gender", userGender);
                params.put("AgeType", userType);
                params.put("NationalityID", userNationality);
                params.put("IDCardType", userIdType);
                params.put("UserName", clientUserName);

                // MemberCode is added only when editing, so an add request has one key fewer.
                if(isEditable)
                    params.put("MemberCode", member_code);

                return params;
            }
        };

        //Sets the Retry policy for a request
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_add_member);
    }

}
