/*
 * Signs a user in against the Login service. A tap on the sign-in button checks the connection,
 * then validates the two fields, then posts them. On Status 1 it marks the session signed in,
 * saves the returned profile in the local database, opens MainActivity and closes itself. Other
 * replies and errors leave the form in place with a toast. A progress dialog that the user cannot
 * dismiss covers the screen while the request runs.
 */
package com.velnotro.nfc.login_register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.validation.Validation;
import com.velnotro.nfc.volley.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in with the e-mail as user name and the password. Every sign-out lands here; sign-up opens
 * RegisterActivity.
 */
public class LoginActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Tag for Volley's debug log of errors with no dedicated message.
     */
    private static String TAG = LoginActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    ConnectionDetector cd;
    /**
     * Created with the activity and reused for each connection alert.
     */
    AlertDialogManager alert = new AlertDialogManager();
    EditText email_ID,password;
    AppCompatButton client_login;
    Button sign_up_btn;
    Toolbar toolbar;
    /**
     * Receives the profile from a successful sign-in.
     */
    private SQLiteDatabaseHandler db;
    /**
     * Its flag is what WelcomeActivity checks on the next launch.
     */
    private SessionManager session;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also updates this activity's own resources, so strings read later in onCreate use the
        // stored language.
        LocaleHelper.onAttach(this);
        setContentView(R.layout.login_activity);

        // SQLite database handler
        db = new SQLiteDatabaseHandler(getApplicationContext());
        // Session manager
        session = new SessionManager(getApplicationContext());
        // connection detector
        cd = new ConnectionDetector(LoginActivity.this);

        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        // Not cancelable, so the form cannot be used while a request runs.
        pDialog.setCancelable(false);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.sign_in));

        email_ID = (EditText)findViewById(R.id.email_ID);
        password = (EditText)findViewById(R.id.password);
        client_login = (AppCompatButton)findViewById(R.id.client_login);
        sign_up_btn = (Button)findViewById(R.id.sign_up_btn);

        // Both buttons share this activity's onClick, which tells them apart by view id.
        client_login.setOnClickListener(this);
        sign_up_btn.setOnClickListener(this);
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
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.client_login:
                // The connection check runs before validation, so with no network the fields get
                // no error marks.
                if (!cd.isConnectingToInternet()) {
                    // Internet Connection is not present
                    alert.showAlertDialog(LoginActivity.this, getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                    // stop executing code by return
                    return;
                }
                // The request is sent only when both fields pass; checkValidation marks the
                // failing ones.
                if (checkValidation()) {
                    doLogin();
                }
                break;

            case R.id.sign_up_btn:
                // This screen stays below RegisterActivity, so Back returns to the form.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                break;
        }
    }

    // sign in
    private void doLogin() {
        // getting value from form
        final String user_email_ID = email_ID.getText().toString();
        // Values are read once here and captured by getParams; they are posted as typed,
        // untrimmed.
        final String user_password = password.getText().toString();

        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/Login", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hidepDialog();

                try {
                    JSONObject json = new JSONObject(response);
                    // Status and Msg are both read before the branch, so a reply missing either
                    // one throws JSONException and shows the parse message, whatever the status.
                    int errorStatus = json.getInt("Status");
                    String errorMsg = json.getString("Msg");
                    // Status 1 logs the user in and stores the returned profile locally, as
                    // registration does. Anything else shows the server message.
                    if (errorStatus == 1) {
                        session.setLogin(true);

                        String username = json.getString("UserName");
                        String name = json.getString("Name");
                        String gsmno = json.getString("GSM");
                        String email = json.getString("Email");
                        String cardNumber = json.getString("CardNumber");
                        // addUser takes the five values in the order given; all five keys must be
                        // in the reply.
                        db.addUser(username, name, gsmno, email, cardNumber);
                        // Launch main activity
                        Intent intent = new Intent(LoginActivity.this,
                                MainActivity.class);
                        startActivity(intent);
                        // finish removes the form from the back stack, so Back from MainActivity
                        // does not return here.
                        finish();
                        // The application context lets this toast show after the activity has
                        // finished.
                        Toast.makeText(getApplicationContext(),
                                errorMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        // On refusal the fields keep their text, so the user can correct it and
                        // retry.
                        Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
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
                // The dialog is hidden here and again in each branch below; hidepDialog checks
                // isShowing, so the second call does nothing.
                handleVolleyError(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting params to login url
                Map<String, String> params = new HashMap<String, String>();
                // The e-mail field is posted as the user name.
                params.put("UserName", user_email_ID);
                params.put("Password", user_password);
                return params;
            }
        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy set just above allows one attempt of up to 500000 ms, that is 500
        // seconds, and never resends the credentials.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void handleVolleyError(VolleyError error) {
        // NoConnectionError extends Volley's NetworkError, so this test has to come before the
        // NetworkError branch; a lost connection shows the timeout string.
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
            // Errors of no listed type are logged and show their own message.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    private boolean checkValidation() {
        // Both checks run with no early return, so every invalid field shows its error in one
        // pass.
        boolean ret = true;

        // Passing true makes an empty e-mail fail with the required-field error instead of
        // passing.
        if (!Validation.isEmailAddress(email_ID, true)) ret = false;
        if (!Validation.hasText(password)) ret = false;

        return ret;
    }
}
