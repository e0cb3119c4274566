/*
 * Shows a payment page in a WebView, loaded from the "dataURL" intent extra, and acts on the URL
 * each page finishes on. A custom WebViewClient keeps every navigation inside the view. In
 * onPageFinished, error, default-page and canceled URLs end the screen with result code 222 and a
 * "paymentFailed" extra. A "BookingDone" URL instead clears stored passengers and shows the
 * booking and receipt numbers parsed from its query string. makeJsonGetLink posts a code and type
 * to a web service and opens a ticket or receipt screen with the returned link, and
 * handleVolleyError turns its failures into toasts; one ProgressDialog, pDialog, is shared by page
 * loading and that request.
 */
package com.velnotro.nfc.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.volley.AppController;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewPayment extends ActionBarActivity {

    /**
     * Log tag for request responses and Volley errors; it is derived from the class name, so it
     * follows a rename.
     */
    private static String TAG = WebViewPayment.class.getSimpleName();
    private WebView webView;
    Toolbar mToolbar;
    AlertDialogManager alert = new AlertDialogManager();
    private ProgressDialog pDialog;
    ConnectionDetector cd;
    private SQLiteDatabaseHandler db;
    private SessionManager session;
    /**
     * Set when the activity is constructed; the Dialog and all toasts use it, including those
     * raised from Volley callbacks.
     */
    Context context = this;
    /**
     * Start URL handed over by the launching screen; it is logged and then loaded into the
     * WebView.
     */
    String dataURL;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here makes resources resolve in the locale chosen through
        // LocaleHelper before any getString call in onCreate.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.onAttach(this);

        setContentView(R.layout.webview_activity);
        db = new SQLiteDatabaseHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(this);

        // A single dialog instance is reused for the first page load and for the GetLink request,
        // so showing it twice never stacks two dialogs.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(true);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.payment));

        webView = (WebView) findViewById(R.id.webView);

        // Read once in onCreate; the WebView's own navigation later replaces the visible page, but
        // this field keeps the starting URL.
        dataURL = getIntent().getStringExtra("dataURL");


        Log.d("URL", dataURL);
        startWebView(dataURL);

        showpDialog();

        // The loading dialog is dismissed after 5000 ms whether or not the page has finished
        // loading, or at onDestroy when the screen closes before then. The user can also cancel it.
        Timer RunSplash = new Timer();

        TimerTask Show_Splash = new TimerTask() {
            @Override
            public void run() {
                hidepDialog();
            }
        };

        RunSplash.schedule(Show_Splash, 5000);
    }

    @Override
    protected void onDestroy() {
        // Cancels any GetLink request still queued under the tag set in makeJsonGetLink, so its
        // listeners do not act once the screen is gone.
        AppController.getInstance().getRequestQueue().cancelAll("req_get_link");
        hidepDialog();
        super.onDestroy();
    }

    /**
     * The isShowing check makes repeated calls harmless.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Called from the timer, onDestroy, the response listener and every error branch, so the
     * isShowing guard keeps extra dismiss calls from doing anything.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void startWebView(String url) {

        webView.setWebViewClient(new WebViewClient() {
            ProgressDialog progressDialog;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each requested URL is loaded into this same WebView and true is returned, so
                // links never leave for an external browser and every page reaches onPageFinished
                // below.
                view.loadUrl(url);
                Log.d("URLLoad", url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, final String url) {
            }

            // The order of checks matters: "BookingDoneError" also contains "BookingDone", so it
            // must be tested first, or a failed booking would clear passengers and show a
            // confirmation.
            public void onPageFinished(WebView view, final String url) {
                Log.d("URLFinish", url);

                if (url.contains("BookingDoneError")) {
                    Intent i = new Intent();
                    i.putExtra("paymentFailed", "paymentFailed");
                    // Result code 222 plus the "paymentFailed" extra is what the calling activity
                    // receives when this screen finishes on failure.
                    setResult(222, i);
                    finish();

                } else if (url.contains("BookingDone")) {

                    // clear passengers table
                    db.deleteAllPassenger();

                    // Passengers are cleared before the confirmation is shown, so the stored list
                    // is already empty even if the user never taps OK.
                    dialogPrintNew(url);

                } else if (url.contains("NFCWebservice/Default.aspx")) {
                    Intent i = new Intent();
                    i.putExtra("paymentFailed", "paymentFailed");
                    setResult(222, i);
                    finish();


                } else if (url.contains("secureacceptance.cybersource.com/canceled")) {
                    Intent i = new Intent();
                    i.putExtra("paymentFailed", "paymentFailed");
                    setResult(222, i);
                    finish();
                }
            }

            private void dialogPrintNew(String url) {


                // For a finished URL like ".../BookingDone?a=1&t=A12&r=R7", the query
                // "a=1&t=A12&r=R7" is split on "&"; index 1 gives "t=A12" and its value "A12", and
                // index 2 gives "R7". The URL must carry at least three name=value pairs or the
                // indexing throws.
                String BookingTicket = url.split("\\?")[1].split("&")[1].split("=")[1];
                String BookingReceipt = url.split("\\?")[1].split("&")[2].split("=")[1];


                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(WebViewPayment.this);

                alertDialog.setMessage("Your ticket has been confirmed with below details\n" + "Booking No. : " + BookingTicket + "\n" + "Receipt No. : " + BookingReceipt);

                alertDialog.setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Returns to MainActivity; finishAffinity then closes the
                                // activities of this task below it, so Back cannot lead back into
                                // the payment flow.
                                Intent i = new Intent(WebViewPayment.this, MainActivity.class);
                                startActivity(i);
                                finish();
                                WebViewPayment.this.finishAffinity();
                            }
                        });
                alertDialog.show();
            }

            // Builds a non-cancelable dialog where the user picks ticket or receipt; confirming
            // maps the choice to a query value and a type, and hands them to makeJsonGetLink.
            private void dialogPrint(final String url) {
                final Dialog dialog = new Dialog(context);


                dialog.setContentView(R.layout.dialog_print);

                dialog.setCancelable(false);

                // custom dialog
                TextView dialog_confirm_title = (TextView) dialog.findViewById(R.id.dialog_confirm_title);

                // From Lollipop on, the title inside the layout is shown; on older versions the
                // window title is used and the layout title is hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog_confirm_title.setVisibility(View.VISIBLE);
                } else {
                    dialog.setTitle(getString(R.string.select_print_option));
                    dialog_confirm_title.setVisibility(View.GONE);
                }


                final RadioGroup radio_confirm = (RadioGroup) dialog.findViewById(R.id.radio_confirm);


                // The checked id is read once, as the dialog is built, so radioPrint is the button
                // that is checked in the layout at that moment.
                final int paymentId = radio_confirm.getCheckedRadioButtonId();

                final RadioButton radioPrint = (RadioButton) dialog.findViewById(paymentId);

                TextView text_confirm = (TextView) dialog.findViewById(R.id.text_confirm);
                text_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // The label is compared with the localized strings: a ticket uses query
                        // value 1 with type "Booking", and a receipt uses value 2 with type
                        // "Receipt".
                        String print = radioPrint.getText().toString();
                        if (print.equals(getString(R.string.ticket))) {
                            String BookingTicket = url.split("\\?")[1].split("&")[1].split("=")[1];

                            Log.d("URL", BookingTicket);

                            makeJsonGetLink(BookingTicket, "Booking");

                        } else if (print.equals(getString(R.string.receipt))) {


                            String BookingReceipt = url.split("\\?")[1].split("&")[2].split("=")[1];

                            Log.d("URL", BookingReceipt);

                            makeJsonGetLink(BookingReceipt, "Receipt");


                        }


                        // The dialog closes whether or not either option matched.
                        dialog.dismiss();

                    }
                });


                // Displays the dialog
                dialog.show();
            }

        });

        // JavaScript is enabled before the first loadUrl so the start page can already run
        // scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }

    /**
     * POSTs form fields Code and Type; a JSON reply with a "Link" field opens WebViewTicket for
     * "Booking" or WebViewReceipt for "Receipt", and any other type only hides the dialog.
     */
    private void makeJsonGetLink(final String code, final String type) {
        // Tag used to cancel the request
        String tag_string_req = "req_get_link";

        showpDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://www.ferries.example/NFCWebservice/NFCWebServiceIos/GetLink", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);

                hidepDialog();

                try {
                    JSONObject jObj = new JSONObject(response);

                    // getString throws JSONException when "Link" is absent, which lands in the
                    // catch below and shows the message as a toast.
                    String Link = jObj.getString("Link");

                    if (type.equals("Booking")) {
                        Intent intent = new Intent(WebViewPayment.this, WebViewTicket.class);
                        intent.putExtra("BookingTicket", Link);
                        startActivity(intent);
                        finish();
                        finishAffinity();

                    } else if (type.equals("Receipt")) {
                        Intent intent = new Intent(WebViewPayment.this, WebViewReceipt.class);
                        intent.putExtra("BookingReceipt", Link);
                        startActivity(intent);
                        finish();
                        finishAffinity();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(context, "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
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
                // Posting parameters to get link url
                Map<String, String> params = new HashMap<String, String>();
                params.put("Code", code);
                params.put("Type", type);
                return params;
            }

        };
        // Timeout of 500000 ms with zero retries, so a slow POST waits a long time but is never
        // sent a second time.
        strReq.setRetryPolicy(new DefaultRetryPolicy(500000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Maps each Volley error class to its own localized toast. TimeoutError and NoConnectionError
     * are tested before NetworkError because NoConnectionError extends NetworkError in Volley. Any
     * other error shows its raw message.
     */
    private void handleVolleyError(VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            Toast.makeText(context, context.getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof AuthFailureError) {

            Toast.makeText(context, context.getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ServerError) {

            Toast.makeText(context, context.getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof NetworkError) {

            Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ParseError) {

            Toast.makeText(context, context.getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
            hidepDialog();

        } else {
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    /**
     * Back only steps through web history; with no history the press is consumed and the screen
     * stays open, so the toolbar's up button is the way out.
     */
    @Override
    public void onBackPressed() {
        // Go back only if there is web history
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            // Calls the superclass directly to skip the override above, so the up button always
            // finishes the screen even when web history exists.
            super.onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
