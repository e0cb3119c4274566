/*
 * Changes the logged-in user's password on the server. onCreate checks the session, reads the
 * stored user name from the local database and wires the update button. A click runs
 * checkValidate, and only when it passes sends a form POST through Volley with the user name and
 * both passwords. A JSON reply with Status 1 logs the user out and shows the server's message,
 * Status 0 shows the message only, and a transport failure becomes a toast through
 * handleVolleyError. The progress dialog is shown before the request and hidden on every outcome.
 */
package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.volley.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity implements android.view.View.OnClickListener {
    private static String TAG = ChangePassword.class.getSimpleName();

    AlertDialogManager alert = new AlertDialogManager();
    ConnectionDetector cd;
    Toolbar mToolbar;
    EditText username,old_password,new_password;
    TextInputLayout inputLayoutName,inputLayoutOldPass,inputLayoutNewPass;
    AppCompatButton update_button;

    private ProgressDialog pDialog;
    private SessionManager session;
    private SQLiteDatabaseHandler db;

    /**
     * Read once in onCreate from the local user record. This value, not the hidden username field,
     * is what getParams sends as UserName.
     */
    String Clientusername;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.activity_changepassword);

        db = new SQLiteDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        cd = new ConnectionDetector(this);

        // A missing session sends the user to LoginActivity and finishes this activity, but the
        // rest of onCreate still runs.
        if (!session.isLoggedIn()) {
            logoutUser();
        }

        // Not cancelable, so the user cannot dismiss it while a request is in flight; only
        // hidepDialog closes it.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.change_password));

        HashMap<String, String> user = db.getUserDetails();
        // If the record has no "userName", this is null, the hidden field stays empty, and
        // checkValidate fails on its first check.
        Clientusername = user.get("userName");

        inputLayoutName = (TextInputLayout) findViewById(R.id.inputLayoutName);
        inputLayoutOldPass = (TextInputLayout) findViewById(R.id.inputLayoutOldPass);
        inputLayoutNewPass = (TextInputLayout) findViewById(R.id.inputLayoutNewPass);

        username = (EditText) findViewById(R.id.username);
        // The field is hidden but still validated, so an empty stored user name blocks the update.
        username.setVisibility(View.GONE);
        old_password = (EditText) findViewById(R.id.old_password);
        new_password = (EditText) findViewById(R.id.new_password);
        update_button = (AppCompatButton) findViewById(R.id.update_button);

        username.setText(Clientusername);

        update_button.setOnClickListener(this);
    }


    /**
     * The isShowing guards make repeated show or hide calls harmless, since both the error
     * listener and handleVolleyError hide the dialog.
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
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.update_button:
                if (checkValidate()) {
                    username.getText().toString();
                    // These are final so the anonymous request's getParams can read them when
                    // Volley builds the body.
                    final String oldPassword = old_password.getText().toString();
                    final String newPassword = new_password.getText().toString();

                    showpDialog();
                    String url = "https://www.booking-portal.example/NFCWebservice/NFCWebServiceIos/ChangePassWord";
                    // For a POST, Volley sends the map from getParams as a form-encoded body.
                    StringRequest strReq = new StringRequest(Request.Method.POST,
                            url, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            hidepDialog();
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // A missing "Status" or "Msg" key throws JSONException, which the
                                // catch below shows as an "Error:" toast. A Status other than 0 or
                                // 1 hides the dialog and shows nothing.
                                int Status = jObj.getInt("Status");
                                String Msg = jObj.getString("Msg");
                                if (Status == 1) {
                                    // The password has changed, so the local session is cleared
                                    // and the user must log in again. The toast uses the
                                    // application context, so it still appears after this activity
                                    // finishes.
                                    logoutUser();
                                    Toast.makeText(getApplicationContext(),
                                            Msg, Toast.LENGTH_SHORT).show();
                                } else if (Status == 0) {
                                    Toast.makeText(getApplicationContext(),
                                            Msg, Toast.LENGTH_SHORT).show();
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
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> data = new HashMap<>();
                            data.put("UserName", Clientusername);
                            data.put("OldPassword", oldPassword);
                            data.put("NewPassword", newPassword);
                            return data;
                        }

                    };

                    // The timeout is 500000 ms with zero retries, so a slow change request is
                    // never sent a second time.
                    strReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // The request is queued on the shared AppController queue under the tag
                    // "req_change_password".
                    AppController.getInstance().addToRequestQueue(strReq, "req_change_password");
                }

                break;

            default:
                break;
        }


    }



    /**
     * Runs the checks in order and stops at the first failure: user name present, old password
     * present, new password present, then each password 6 to 20 characters long, inclusive. Only
     * that field gets an error and focus. Fields checked before it have their errors cleared;
     * fields after it keep their earlier state. For example, old "abcdef" (6) passes, but a new
     * password of 25 characters sets the new-password error and returns false.
     */
    private boolean checkValidate() {
        boolean valid = true;

        if (username.getText().toString().isEmpty()) {
            inputLayoutName.setError(getString(R.string.enter_mobile_no));
            valid = false;
            requestFocus(username);
        } else {
            inputLayoutName.setErrorEnabled(false);

            if (old_password.getText().toString().isEmpty()) {
                inputLayoutOldPass.setError(getString(R.string.enter_old_password));
                valid = false;
                requestFocus(old_password);
            } else {
                inputLayoutOldPass.setErrorEnabled(false);

                if (new_password.getText().toString().isEmpty()) {
                    inputLayoutNewPass.setError(getString(R.string.enter_new_password));
                    valid = false;
                    requestFocus(new_password);
                } else {
                    inputLayoutNewPass.setErrorEnabled(false);

                    if(old_password.getText().toString().length()>0 &&  ( new_password.getText().toString().isEmpty()) ) {
                        inputLayoutNewPass.setError(getString(R.string.enter_new_password));
                        valid = false;
                        requestFocus(new_password);
                    } else {
                        inputLayoutNewPass.setErrorEnabled(false);

                        if(old_password.getText().toString().isEmpty() &&  (new_password.getText().toString().length() > 0 ) ) {
                            inputLayoutOldPass.setError(getString(R.string.enter_old_password));
                            valid = false;
                            requestFocus(old_password);
                        }else {
                            inputLayoutOldPass.setErrorEnabled(false);

                            String PASSWORD = old_password.getText().toString();
                            String CPASSWORD = new_password.getText().toString();

                            // Both are non-empty at this point, so the length checks always run
                            // here, the old password first.
                            if (PASSWORD.length() > 0  && CPASSWORD.length() > 0) {
                                if (PASSWORD.length() < 6 || PASSWORD.length() > 20) {
                                    inputLayoutOldPass.setError(getString(R.string.password_beetween_digit));
                                    valid = false;
                                    requestFocus(old_password);
                                } else {
                                    inputLayoutOldPass.setErrorEnabled(false);
                                    if ((CPASSWORD.length() < 6 || CPASSWORD.length() > 20)) {
                                        inputLayoutNewPass.setError(getString(R.string.password_beetween_digit));
                                        valid = false;
                                        requestFocus(new_password);
                                    } else {
                                        inputLayoutNewPass.setErrorEnabled(false);
                                    }
                                }
                            }
                        }
                    }


                }

            }
        }
        return valid;
    }

    /**
     * When the view takes focus, the window's soft input mode is set to always visible so the
     * keyboard opens for the field in error.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Order matters: Volley's NoConnectionError is a subclass of NetworkError, so it must be
     * tested first to get the timeout message instead of the network one. Any error type not
     * listed falls through to the error's own message.
     */
    private void handleVolleyError(VolleyError error) {
        if ((error instanceof TimeoutError || error instanceof NoConnectionError)) {
            Toast.makeText(getApplicationContext(), R.string.error_timeout, Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(getApplicationContext(), R.string.error_auth_failure, Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ServerError) {
            Toast.makeText(getApplicationContext(), R.string.error_server, Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof NetworkError) {
            Toast.makeText(getApplicationContext(), R.string.error_network, Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ParseError) {
            Toast.makeText(getApplicationContext(), R.string.error_parser, Toast.LENGTH_SHORT).show();
            hidepDialog();
        }else {
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }


    /**
     * Clears the login flag and deletes the stored user and passenger rows before opening
     * LoginActivity. finishAffinity then closes this activity and those below it in the task with
     * the same affinity, so Back cannot return to a logged-in screen.
     */
    private void logoutUser() {
        session.setLogin(false);

        db.deleteUsers();
        db.deleteAllPassenger();

        Intent intent = new Intent(ChangePassword.this, LoginActivity.class);
        startActivity(intent);
        finish();
        finishAffinity();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int id = item.getItemId();

        // The up arrow acts like Back and returns true; other items defer to the superclass.
        if(id == android.R.id.home){
            super.onBackPressed();
        }else {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
}
