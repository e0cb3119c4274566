/*
 * Shows booking records as rows of a list, and lets the user tap a row's print area to fetch a
 * printable ticket link for that booking. A tap sends the booking number, with the type "Booking",
 * as form parameters in a POST request through the Volley queue. A single modal progress dialog
 * stays up while the request is pending. On success the returned "Link" opens in WebViewTicket.
 * Each failure ends in a toast: a JSON error shows its message, and a Volley error gets one chosen
 * by its error class.
 */
package com.velnotro.nfc.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.WebViewTicket;
import com.velnotro.nfc.fragment.HistoryFragment;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.model.BookHistory;
import com.velnotro.nfc.volley.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookHistoryAdapter extends RecyclerView.Adapter<BookHistoryAdapter.ViewHolder>{

    /**
     * Held by reference, so getItemCount and binding see any later change to the caller's list,
     * but the list is redrawn only when the adapter is notified.
     */
    ArrayList<BookHistory> bookHistories;
    Context context;
    /**
     * Created once and marked non-cancelable, so the user can't dismiss it while a request is
     * pending. All rows share it, so a second tap during a request reuses the same dialog.
     */
    private ProgressDialog pDialog;

    private static String TAG = HistoryFragment.class.getSimpleName();

    /**
     * The same context builds the dialog, resolves the strings, supplies the language setting and
     * starts WebViewTicket.
     */
    public BookHistoryAdapter(Context context,ArrayList<BookHistory> bookHistories) {
        this.context = context;
        this.bookHistories = bookHistories;
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.book_history_row, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BookHistory bookHistory = bookHistories.get(position);

        // The booking number goes into two views; print_book_number is the one the touch listener
        // reads back to build the request.
        holder.print_book_number.setText(bookHistory.getBook_number());
        holder.book_number.setText(bookHistory.getBook_number());
        holder.book_date.setText(bookHistory.getBook_date());

        String lan = LocaleHelper.getLanguage(context);

        // Only for "ar" are the trip type and class labels and values set to END alignment; other
        // languages keep the gravity from the layout.
        if(lan.equals("ar")){
            holder.book_trip_type_title.setGravity(Gravity.END);
            holder.book_trip_type.setGravity(Gravity.END);
            holder.book_class_title.setGravity(Gravity.END);
            holder.book_class.setGravity(Gravity.END);
        }


        holder.book_trip_type.setText(bookHistory.getBook_trip_type());
        holder.book_class.setText(bookHistory.getBook_class());
        holder.book_adults_no.setText(String.valueOf(bookHistory.getBook_adults_no()));
        holder.book_children_no.setText(String.valueOf(bookHistory.getBook_children_no()));
        holder.book_infants_no.setText(String.valueOf(bookHistory.getBook_infants_no()));
        // Locale.ENGLISH keeps Western digits and a dot separator whatever the app language, and
        // %.3f gives three decimals, so 12.5 shows as "OMR 12.500".
        holder.book_net_amount.setText("OMR " + String.format(Locale.ENGLISH, "%.3f",bookHistory.getBook_net_amount()));

    }

    @Override
    public int getItemCount() {
        return bookHistories.size();
    }

    /**
     * Not static, so its touch listener can call the adapter's makeJsonGetLink and use the shared
     * dialog.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        TextView print_book_number;

        TextView book_number;
        TextView book_date;
        TextView book_trip_type_title;
        TextView book_trip_type;
        TextView book_class_title;
        TextView book_class;
        TextView book_adults_no;
        TextView book_children_no;
        TextView book_infants_no;
        TextView book_net_amount;

        RelativeLayout relative_print;

        public ViewHolder(View itemView) {
            super(itemView);

            print_book_number = (TextView) itemView.findViewById(R.id.print_book_number);

            book_number = (TextView) itemView.findViewById(R.id.book_number);
            book_date = (TextView) itemView.findViewById(R.id.book_date);
            book_trip_type_title = (TextView) itemView.findViewById(R.id.book_trip_type_title);
            book_trip_type = (TextView) itemView.findViewById(R.id.book_trip_type);
            book_class_title = (TextView) itemView.findViewById(R.id.book_class_title);
            book_class = (TextView) itemView.findViewById(R.id.book_class);
            book_adults_no = (TextView) itemView.findViewById(R.id.book_adults_no);
            book_children_no = (TextView) itemView.findViewById(R.id.book_children_no);
            book_infants_no = (TextView) itemView.findViewById(R.id.book_infants_no);
            book_net_amount = (TextView) itemView.findViewById(R.id.book_net_amount);
            relative_print = (RelativeLayout) itemView.findViewById(R.id.relative_print);
            // This runs for every touch event, but only a completed tap (ACTION_UP) prints: the
            // down and move of a touch, or the cancel that a scroll sends, do not. The layout makes
            // the print area clickable, so it keeps getting the touch up to its ACTION_UP.
            // Returning false leaves the event unconsumed.
            relative_print.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Reads the number from the view at touch time, not from the model, so it
                    // matches whatever booking this recycled holder is bound to now. findViewById
                    // searches only below the touched view, so print_book_number must sit inside
                    // relative_print.
                    TextView tvBookNumber = (TextView) view.findViewById(R.id.print_book_number);
                    String bookNumber = tvBookNumber.getText().toString();
                    String type = "Booking";

                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        makeJsonGetLink(bookNumber, type);
                    }


                    return false;
                }
            });
        }
    }

    /**
     * The isShowing checks make repeated show or hide calls harmless, which matters because the
     * error path hides the dialog twice.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Shows the dialog before queueing the request. Both the success and error callbacks hide it,
     * so it can't stay up after a reply or a failure.
     */
    private void makeJsonGetLink(final String bookNo,final String type) {

        showpDialog();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://booking.example/NFCWebservice/NFCWebServiceIos/GetLink", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, response);
                // Hidden before parsing, so a JSON failure below still clears the dialog.
                hidepDialog();

                try {

                    JSONObject json = new JSONObject(response);
                    // getString throws JSONException when "Link" is missing or null, which falls
                    // into the catch and shows the parser message as a toast.
                    String link = json.getString("Link");

                    Intent i = new Intent(context, WebViewTicket.class);
                    // WebViewTicket receives the URL under "BookingTicket" and a "BookPrint"
                    // marker extra.
                    i.putExtra("BookingTicket", link);
                    i.putExtra("BookPrint", "BookPrint");

                    context.startActivity(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context,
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
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Post params to be sent to the server
                Map<String, String> params = new HashMap<String, String>();
                // Volley form-encodes these into the POST body.
                params.put("Code", bookNo);
                params.put("Type", type);
                return params;
            }
        };
        // 500000 ms is 500 seconds per attempt. With 0 retries the request is sent once, so the
        // backoff multiplier never takes effect.
        int socketTimeout = 500000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_get_link");

    }


    /**
     * The order of the checks matters: in Volley, NoConnectionError is a subclass of NetworkError.
     * Testing it first gives it the timeout message rather than the network one. Any error class
     * not listed falls to the last branch, which shows the error's own message.
     */
    private void handleVolleyError(VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(context,
                    context.getString(R.string.error_timeout),
                    Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof AuthFailureError) {

            Toast.makeText(context,
                    context.getString(R.string.error_auth_failure),
                    Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ServerError) {

            Toast.makeText(context,
                    context.getString(R.string.error_server),
                    Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof NetworkError) {

            Toast.makeText(context,
                    context.getString(R.string.error_network),
                    Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ParseError) {

            Toast.makeText(context,
                    context.getString(R.string.error_parser),
                    Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else {
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(context,
                    error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }
}
