/*
 * Loads the user's profile from the server in one POST keyed by the user name kept in the local
 * database, then fills a name label and the editable fields, reformatting the two dates. A
 * progress dialog covers the request and is hidden on every response and error path. The request
 * runs from onCreate only when ConnectionDetector reports a connection; otherwise an alert appears
 * and only the user-name field is filled. Each load also stores the raw JSON of the profile entry
 * in profileData, which the edit screen receives.
 */
package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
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
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.volley.AppController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the profile of the locally stored user, fetched from ProfileUser. Edit passes the raw
 * profile JSON on, and returning from it with request code 101 reads the stored user name again
 * and reloads the profile.
 */
public class AccountDetailActivity extends ActionBarActivity {
    Toolbar mToolbar;
    TextView fullname;
    /**
     * email_ID shows the locally stored user name, while email_cardemail shows the server's
     * "EmailAddress".
     */
    EditText mobile_no, dob, email_ID, idcard_no, idcard_type, card_exp_date, email_cardemail, gender, nationality;
    private static String TAG = AccountDetailActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    private SQLiteDatabaseHandler db;
    ConnectionDetector cd;

    // alert dialog manager
    AlertDialogManager alert = new AlertDialogManager();
    /**
     * Read from the local database in onCreate and again on return from editing; it is sent as the
     * "UserName" field.
     */
    String clientUserName;
    /**
     * Holds the JSON of the last entry in the "Profile" array; it stays null until a response with
     * at least one entry arrives.
     */
    String profileData;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.account_detail_activity);

        // Connection detector
        cd = new ConnectionDetector(this);

        // One dialog is built and reused; showpDialog and hidepDialog check isShowing, so extra
        // calls are harmless.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);
        db = new SQLiteDatabaseHandler(getApplicationContext());

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("My Profile");

        fullname = (TextView) findViewById(R.id.fullname);
        email_ID = (EditText) findViewById(R.id.email_ID);
        mobile_no = (EditText) findViewById(R.id.mobile_no);
        dob = (EditText) findViewById(R.id.dob);
        idcard_no = (EditText) findViewById(R.id.idcard_no);
        idcard_type = (EditText) findViewById(R.id.idcard_type);
        card_exp_date = (EditText) findViewById(R.id.card_exp_date);
        email_cardemail = (EditText) findViewById(R.id.email_cardemail);
        gender = (EditText) findViewById(R.id.gender);
        nationality = (EditText) findViewById(R.id.nationality);

        // The value under "userName" in the map from getUserDetails identifies the account to the
        // server.
        clientUserName = db.getUserDetails().get("userName");

        email_ID.setText(clientUserName);

        // get Internet status
        Boolean isInternetPresent = cd.isConnectingToInternet();

        // check for Internet status
        if (!isInternetPresent) {
            // Internet connection is not present
            alert.showAlertDialog(AccountDetailActivity.this,
                    "Internet Connection Error",
                    "Please connect to working Internet connection", false);
        } else {
            viewProfileData();
        }
    }

    private void viewProfileData() {
        // Shown before the request is queued; the success, empty-body and error paths each hide
        // it.
        showpDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/ProfileUser",
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hidepDialog();
                JSONObject jsonObject;
                try {
                    // A null or empty body yields no object, and the check below sends that case
                    // to the no-data toast before jsonObject is used.
                    jsonObject = (response != null) && (response.length() > 0) ? new JSONObject(response) : null;
                    if ((response != null) && (response.length() > 0)) {
                        // A missing or JSON-null "Profile" leaves the fields as they are and shows
                        // no message.
                        if (jsonObject.has("Profile") && !jsonObject.isNull("Profile")) {
                            JSONArray profile = jsonObject.getJSONArray("Profile");
                            // Every entry writes to the same views, so with several entries the
                            // last one's values and JSON win.
                            for (int i = 0; i < profile.length(); i++) {
                                JSONObject c = profile.getJSONObject(i);
                                profileData = profile.getJSONObject(i).toString();
                                Log.d("Response", profileData);
                                // Each field is set only when its key is present and non-null, so
                                // an absent key keeps whatever text the view already had, for
                                // example from an earlier load.
                                if (c.has("Name") && !c.isNull("Name"))
                                    fullname.setText(c.getString("Name"));
                                if (c.has("Gender") && !c.isNull("Gender"))
                                    gender.setText(c.getString("Gender"));
                                if (c.has("BirthDate") && !c.isNull("BirthDate")) {
                                    // parse(String) reads only the leading match, so a value
                                    // followed by a time part still parses by its first ten
                                    // characters.
                                    SimpleDateFormat formatInput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    Date myDate = null;

                                    try {
                                        myDate = formatInput.parse(c.getString("BirthDate"));
                                    } catch (ParseException | NullPointerException e) {
                                        e.printStackTrace();
                                    }

                                    // The same formatter is reused for output by swapping its
                                    // pattern; the English locale carries over. A date in another
                                    // form leaves the field empty.
                                    formatInput.applyPattern("EEE, dd MMM yy");
                                    // myDate is null only when parsing failed, and then the field
                                    // is not touched.
                                    if (myDate != null)
                                        dob.setText(formatInput.format(myDate));
                                }
                                if (c.has("Nationality") && !c.isNull("Nationality"))
                                    nationality.setText(c.getString("Nationality"));
                                if (c.has("EmailAddress") && !c.isNull("EmailAddress"))
                                    email_cardemail.setText(c.getString("EmailAddress"));
                                if (c.has("MobileNo") && !c.isNull("MobileNo"))
                                    mobile_no.setText(c.getString("MobileNo"));
                                if (c.has("IDCardType") && !c.isNull("IDCardType"))
                                    idcard_type.setText(c.getString("IDCardType"));
                                if (c.has("IDCardNo") && !c.isNull("IDCardNo"))
                                    idcard_no.setText(c.getString("IDCardNo"));
                                if (c.has("IDCardExpiryDate") && !c.isNull("IDCardExpiryDate")) {
                                    // Same parse and reformat as the birth date, written to the
                                    // expiry field.
                                    SimpleDateFormat formatInput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    Date myDate = null;
                                    try {
                                        myDate = formatInput.parse(c.getString("IDCardExpiryDate"));
                                    } catch (ParseException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    formatInput.applyPattern("EEE, dd MMM yy");
                                    if (myDate != null)
                                        card_exp_date.setText(formatInput.format(myDate));
                                }
                            }
                        }
                    } else {
                        // The dialog was already hidden at the top of onResponse; the isShowing
                        // guard makes this second call do nothing.
                        hidepDialog();
                        Toast.makeText(getApplicationContext(),
                                "Oops! No Data Found", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed body ends here; an empty one gets the no-data message above.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // handleVolleyError hides the dialog again, which the isShowing guard turns into a
                // no-op.
                hidepDialog();
                handleVolleyError(volleyError);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley reads the params when it builds the body, so the value of clientUserName
                // at send time is used, including after onActivityResult updates it.
                params.put("UserName", clientUserName);
                return params;
            }

        };

        // One attempt with a 500000 ms timeout and no retries.
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "Registration");
    }

    private void handleVolleyError(VolleyError volleyError) {
        // NoConnectionError extends NetworkError in Volley, so it must be matched here before the
        // NetworkError branch.
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (volleyError instanceof AuthFailureError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (volleyError instanceof ServerError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (volleyError instanceof NetworkError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (volleyError instanceof ParseError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else {
            // VolleyLog.d only prints when Volley's debug logging is on; the toast shows the same
            // message either way.
            VolleyLog.d(TAG, "Error: " + volleyError.getMessage());
            Toast.makeText(getApplicationContext(),
                    volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int res = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (res == android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (res == R.id.action_edit) {
            Intent in = new Intent(AccountDetailActivity.this, EditAccountDetailActivity.class);
            // If the profile has not loaded yet, this extra is null.
            in.putExtra("profileData", profileData);
            startActivityForResult(in, 101);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not checked, so returning from the edit screen with code 101
        // reloads even when nothing was saved.
        if (requestCode == 101) {
            clientUserName = db.getUserDetails().get("userName");
            email_ID.setText(clientUserName);
            try {
                // This reload does not repeat the connectivity check from onCreate; without a
                // connection the request fails through handleVolleyError.
                viewProfileData();
            } catch (NullPointerException n) {
                n.printStackTrace();
            }
        }
    }

}
