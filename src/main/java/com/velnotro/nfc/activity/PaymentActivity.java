/*
 * Reads the booking parts and bus cities that the previous screen put in the intent, posts them
 * once with the signed-in user name, and hands the returned payment link to WebViewPayment under
 * request code 103. A progress dialog that the user cannot dismiss covers the screen while the
 * post is in flight. Every outcome closes this screen. A refusal, an unreadable reply or a network
 * error closes it at once with a toast. The payment page's return closes it through
 * onActivityResult, after an alert when the payment failed.
 */
package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import com.velnotro.nfc.volley.AppController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the booking that ContactDetails built (AddBooking), then opens the payment page the
 * service links to in WebViewPayment. A failed payment comes back as result 222: the user is told,
 * and this screen closes onto the contact details.
 */
public class PaymentActivity extends ActionBarActivity {

    /**
     * Tag for Volley's debug log of unclassified errors.
     */
    private static String TAG = PaymentActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    private SQLiteDatabaseHandler db;
    /**
     * Raw strings from the intent, posted unchanged; none of them is parsed here.
     */
    String jsonObjectBD, jsonObjectBH, jsonObjectBK, jsonObjectBT, fromCityBus, toCityBus;
    /**
     * Queue tag for this request; AppController uses it as is because it is not empty.
     */
    String tag_add_booking = "req_add_booking";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        getSupportActionBar().setTitle(getString(R.string.payment));

        // Holds the local profile that sign-in stored; makeJsonAddBooking reads the user name from
        // it.
        db = new SQLiteDatabaseHandler(getApplicationContext());

        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        // Not cancelable, so Back cannot close the dialog while the booking post runs.
        pDialog.setCancelable(false);

        jsonObjectBD = getIntent().getStringExtra("jsonObjectBD");
        jsonObjectBH = getIntent().getStringExtra("jsonObjectBH");
        jsonObjectBK = getIntent().getStringExtra("jsonObjectBK");
        jsonObjectBT = getIntent().getStringExtra("jsonObjectBT");
        fromCityBus = getIntent().getStringExtra("fromCityBus");
        toCityBus = getIntent().getStringExtra("toCityBus");

        // a screen made again (e.g. after rotation) has sent its booking already
        if (savedInstanceState == null) {
            makeJsonAddBooking();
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

    /**
     * Posts the booking. Status 1 brings the payment page's link; otherwise Msg says why the
     * booking was refused (e.g. the seats are gone) and the user goes back to the contact details.
     */
    private void makeJsonAddBooking() {
        // Read before the request is built, and the final copy is what getParams posts; a map
        // without a userName key gives null here.
        HashMap<String, String> user = db.getUserDetails();
        final String clientUserName = user.get("userName");

        showpDialog();

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/AddBooking", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hidepDialog();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Status and then Link or Msg must be present. A missing key throws
                    // JSONException and lands in the catch below, which also closes the screen.
                    if (jObj.getInt("Status") == 1) {
                        Intent intent = new Intent(PaymentActivity.this, WebViewPayment.class);
                        intent.putExtra("dataURL", jObj.getString("Link"));
                        // 103 is the code onActivityResult checks; this screen stays open
                        // underneath until the payment page returns.
                        startActivityForResult(intent, 103);
                    } else {
                        Toast.makeText(getApplicationContext(), jObj.getString("Msg"), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hidepDialog();
                // hidepDialog runs first, so the toast shows without the dialog; handleVolleyError
                // itself does not touch the dialog.
                handleVolleyError(volleyError);
                finish();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting the booking's four parts as ContactDetails built them
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the body, so the instance fields are read
                // at send time, not when the request object was created.
                params.put("UserName", clientUserName);
                params.put("jsonObjectBD", jsonObjectBD);
                params.put("jsonObjectBH", jsonObjectBH);
                params.put("jsonObjectBK", jsonObjectBK);
                params.put("jsonObjectBT", jsonObjectBT);
                params.put("fromCityBus", fromCityBus);
                params.put("toCityBus", toCityBus);
                return params;
            }
        };

        // 500000 ms is a timeout of 500 seconds, and 0 retries means the booking is never resent,
        // even when it times out.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringRequest, tag_add_booking);
    }

    private void handleVolleyError(VolleyError error) {
        // NoConnectionError is a subclass of Volley's NetworkError, so it must be tested before
        // the NetworkError branch to get the timeout message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
        } else if (error instanceof ServerError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_server), Toast.LENGTH_SHORT).show();
        } else if (error instanceof NetworkError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        } else if (error instanceof ParseError) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
        } else {
            // Any other VolleyError has no dedicated string, so its own message is logged and
            // shown.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are only passed to super and leave this screen open.
        if (requestCode == 103) {
            // 222 is WebViewPayment's failed payment; leaving the page by Up returns no result
            if (resultCode == 222) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PaymentActivity.this);
                alertDialog.setMessage(R.string.payment_failed);
                // Not cancelable, so only OK dismisses it, and OK is what closes this screen.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
                alertDialog.show();
            } else {
                // Every other result code closes this screen silently.
                finish();
            }
        }
    }
}
