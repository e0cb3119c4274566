/*
 * Shows a full-screen splash, waits three seconds, and then POSTs a version check to the server.
 * If the reply's "Status" is true the welcome screen opens and the splash finishes. Otherwise a
 * dialog shows the server message, chosen by language. Any JSON or network failure shows a dialog
 * too, and every dialog's only button closes the app.
 */
package com.velnotro.nfc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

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
import com.android.volley.toolbox.StringRequest;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.volley.AppController;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashNFC extends Activity {
    private static String TAG = SplashNFC.class.getSimpleName();
    /**
     * Wait in milliseconds before the version request is sent.
     */
    long Delay = 3000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_nfc);

        // Timer to show splash screen
        Timer RunSplash = new Timer();
        // The task runs once on the Timer's own background thread, not the UI thread; it only
        // builds and queues the request.
        TimerTask Show_Splash = new TimerTask() {
            @Override
            public void run() {
                makeSplash();
            }
        };

        RunSplash.schedule(Show_Splash, Delay);
    }

    private void makeSplash() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.ferry-booking.example/NFCWebservice/NFCWebServiceIos/CheckVersion",
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when "Status" is missing or not a boolean,
                    // which lands in the error dialog below.
                    boolean status = jObj.getBoolean("Status");
                    if (status) {
                        startActivity(new Intent(SplashNFC.this, WelcomeActivity.class));
                        // The splash finishes so that back from the welcome screen does not return
                        // to it.
                        finish();
                    } else {
                        String msg;
                        String language = LocaleHelper.getLanguage(SplashNFC.this);
                        // Only the exact code "en" picks "Message"; any other code, such as "fr",
                        // falls back to "MessageArabic".
                        if (language.equals("en")) {
                            msg = jObj.getString("Message");
                        } else {
                            msg = jObj.getString("MessageArabic");
                        }
                        alertDialog(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    alertDialog("Error:" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                handleVolleyError(volleyError);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // StringRequest sends these as form-encoded fields in the POST body.
                params.put("VersionNumber", "1.13");
                params.put("DeviceType", "Android");
                Log.d(TAG, params.toString());
                return params;
            }

        };

        // A 500000 ms timeout with 0 retries means a single attempt that can wait about 500
        // seconds before a TimeoutError.
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void handleVolleyError(VolleyError volleyError) {
        // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested here
        // before the NetworkError branch or it would get the network message.
        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            alertDialog(getString(R.string.error_timeout));
        } else if (volleyError instanceof AuthFailureError) {
            alertDialog(getString(R.string.error_auth_failure));
        } else if (volleyError instanceof ServerError) {
            alertDialog(getString(R.string.error_server));
        } else if (volleyError instanceof NetworkError) {
            alertDialog(getString(R.string.error_network));
        } else if (volleyError instanceof ParseError) {
            alertDialog(getString(R.string.error_parser));
        } else {
            alertDialog(volleyError.getMessage());
        }
    }

    private void alertDialog(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashNFC.this);
        // With cancel disabled, the OK button is the only way out, and it closes every activity in
        // the task.
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finishAffinity();
                    }
                });
        alertDialog.show();
    }
}
