/*
 * Shows the logged-in user's members in a list fetched from a web service, and lets the user add,
 * edit or delete members. onCreate sets up the toolbar, progress dialog and RecyclerView, then
 * calls makeJsonMemberList, which posts the stored user name and appends each returned member to
 * memberArrayList. The inner adapter holds that same list object, so appending to it or removing
 * from it is what the screen shows. Add and edit both open NewUserDetailActivity with request code
 * 101, and a result carrying addEditMember clears the list and fetches it again. Delete asks for
 * confirmation, posts the member code and removes the row when the server answers Status 1; both
 * requests share the progress dialog and handleVolleyError, and onDestroy cancels them by their
 * queue tags.
 */
package com.velnotro.nfc.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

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
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.model.PassUserDetail;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.volley.AppController;
import com.yarolegovich.lovelydialog.LovelySaveStateHandler;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks from the add button in onClick, and owns the list, the dialog and the two
 * network calls that the inner adapter also uses.
 */
public class MemberListActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Used only as the tag for VolleyLog in the fallback branch of handleVolleyError.
     */
    private static String TAG = MemberListActivity.class.getSimpleName();
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    Toolbar mToolbar;
    RecyclerView mRecyclerView;
    /**
     * Built in onCreate over memberArrayList; both the fetch callback and onActivityResult call
     * notifyDataSetChanged on it after changing that list.
     */
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    private ProgressDialog pDialog;
    private SQLiteDatabaseHandler db;
    private SessionManager session;
    private CircleButton addMember;
    /**
     * Shared by reference with the adapter, so this activity and the adapter's delete path change
     * the same rows.
     */
    private ArrayList<PassUserDetail> memberArrayList = new ArrayList<>();
    /**
     * Tag under which the list request is queued, so onDestroy can cancel it with the same string.
     */
    String tag_member_list = "req_member_list";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity is built on the context returned by LocaleHelper.onAttach, so the getString
        // calls below resolve through that context.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.onAttach(this);
        setContentView(R.layout.member_list_activity);
        // SqLite database handler
        db = new SQLiteDatabaseHandler(getApplicationContext());
        // session manager
        session = new SessionManager(getApplicationContext());
        cd = new ConnectionDetector(MemberListActivity.this);
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait_loading));
        pDialog.setCancelable(false);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.member_list));

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_by_member_list);
        // The RecyclerView's own size does not change with its content, so adding or removing rows
        // need not re-measure it.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets the same ArrayList, still empty here, and fills as the fetch below
        // appends to it.
        mAdapter = new MemberListAdapter(MemberListActivity.this, memberArrayList);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setAdapter(mAdapter);

        // Volley Method
        makeJsonMemberList();

        addMember = (CircleButton) findViewById(R.id.addMember);
        addMember.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addMember:
                // The add screen is opened only while a connection is reported; otherwise a
                // connection alert is shown instead.
                if (!cd.isConnectingToInternet()) {
                    alert.showAlertDialog(MemberListActivity.this, getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                } else {
                    Intent intent = new Intent(MemberListActivity.this, NewUserDetailActivity.class);
                    // Request code 101 is shared with the edit path in the adapter, so
                    // onActivityResult reloads after either one.
                    startActivityForResult(intent, 101);
                }
                break;
        }
    }

    /**
     * The isShowing guard makes repeated show or hide calls no-ops, which matters because both the
     * error callbacks and handleVolleyError hide the dialog.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    private void makeJsonMemberList() {

        // The user name is read from the local database once, before the request, and captured as
        // final so getParams can send it later.
        HashMap<String, String> user = db.getUserDetails();
        final String clientUserName = user.get("userName");

        showpDialog();
        // Volley posts the params as form fields and delivers onResponse and onErrorResponse on
        // the main thread, so the callbacks can touch views and the adapter directly.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://www.member-service.example/NFCWebservice/NFCWebServiceIos/ViewMember", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                hidepDialog();
                try {
                    // jObject stays null for an empty body, and the empty branch below is taken
                    // first, so the null is never read.
                    JSONObject jObject = response == null || response.length() <= 0 ? null : new JSONObject(response);
                    if (response == null || response.length() <= 0) {
                        hidepDialog();
                        Toast.makeText(MemberListActivity.this.getApplicationContext(), getString(R.string.not_data_found), Toast.LENGTH_SHORT).show();
                    } else if (jObject.has("MemberList") && !jObject.isNull("MemberList")) {

                        JSONArray memberArray = jObject.getJSONArray("MemberList");
                        for (int i = 0; i < memberArray.length(); i++) {
                            JSONObject jsonObjectMemberList = memberArray.getJSONObject(i);
                            PassUserDetail passUserDetail = new PassUserDetail();

                            // Each key is copied only when present and not JSON null, so a missing
                            // field leaves that PassUserDetail field at its default.
                            if ((jsonObjectMemberList.has("MemberCode") && !jsonObjectMemberList.isNull("MemberCode")))
                                passUserDetail.setPass_userCode(jsonObjectMemberList.getString("MemberCode"));

                            if ((jsonObjectMemberList.has("IDCardNo") && !jsonObjectMemberList.isNull("IDCardNo")))
                                passUserDetail.setPass_userIDcardNo(jsonObjectMemberList.getString("IDCardNo"));

                            if ((jsonObjectMemberList.has("MemberName") && !jsonObjectMemberList.isNull("MemberName")))
                                passUserDetail.setPass_userName(jsonObjectMemberList.getString("MemberName"));

                            if ((jsonObjectMemberList.has("Birthdate") && !jsonObjectMemberList.isNull("Birthdate")))
                                passUserDetail.setPass_userDob(jsonObjectMemberList.getString("Birthdate"));

                            if ((jsonObjectMemberList.has("Nationality") && !jsonObjectMemberList.isNull("Nationality")))
                                passUserDetail.setPass_userNationality(jsonObjectMemberList.getString("Nationality"));

                            if ((jsonObjectMemberList.has("NationalityID") && !jsonObjectMemberList.isNull("NationalityID")))
                                passUserDetail.setPass_userNationality_ID(jsonObjectMemberList.getString("NationalityID"));

                            if ((jsonObjectMemberList.has("IDCardType") && !jsonObjectMemberList.isNull("IDCardType")))
                                passUserDetail.setPass_userIDType(jsonObjectMemberList.getString("IDCardType"));

                            if ((jsonObjectMemberList.has("Gender") && !jsonObjectMemberList.isNull("Gender")))
                                passUserDetail.setPass_userGender(jsonObjectMemberList.getString("Gender"));

                            if ((jsonObjectMemberList.has("AgeType") && !jsonObjectMemberList.isNull("AgeType")))
                                passUserDetail.setPass_userPassType(jsonObjectMemberList.getString("AgeType"));

                            if ((jsonObjectMemberList.has("IsDelete") && !jsonObjectMemberList.isNull("IsDelete")))
                                passUserDetail.setPass_IsDelete(jsonObjectMemberList.getString("IsDelete"));

                            // Rows are appended, not replaced; the reload path relies on clearing
                            // the list before calling here again.
                            memberArrayList.add(passUserDetail);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A malformed body or a non-object entry stops the loop, so members parsed
                    // before it are already in the list but the adapter is not notified.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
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
                HashMap<String, String> params = new HashMap<>();
                params.put("UserName", clientUserName);
                return params;
            }
        };

        // The timeout is 400 * 1250 = 500000 ms, and zero retries means a single attempt, so the
        // backoff multiplier has no effect.
        strReq.setRetryPolicy(new DefaultRetryPolicy(400 * 1250, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(strReq, tag_member_list);
    }


    /**
     * Maps a Volley failure to a toast; the order of checks matters because NoConnectionError is a
     * subclass of NetworkError in Volley and must be caught in the first branch, not the
     * NetworkError one.
     */
    private void handleVolleyError(VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_timeout), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof AuthFailureError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_auth_failure), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ServerError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_server), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof NetworkError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_network), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else if (error instanceof ParseError) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.error_parser), Toast.LENGTH_SHORT).show();
            hidepDialog();
        } else {
            // Any other error type is logged and its own message is shown as the toast.
            VolleyLog.d(TAG, "Error: " + error.getMessage());
            Toast.makeText(getApplicationContext(),
                    error.getMessage(), Toast.LENGTH_SHORT).show();
            hidepDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Both the add button and the edit row use request code 101, so either returning screen
        // can trigger a reload here.
        if (requestCode == 101) {
            try {
                // When the returned screen sets no result, the intent is null and this call
                // throws; the catch below keeps the current list as it is in that case.
                String addEditMember = intent.getStringExtra("addEditMember");

                if (addEditMember != null) {
                    // makeJsonMemberList only appends to memberArrayList, so the old rows must be
                    // cleared first, and the adapter told, or every member would show twice after
                    // a reload, and a failed one would leave rows of no member.
                    memberArrayList.clear();
                    mAdapter.notifyDataSetChanged();
                    makeJsonMemberList();
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow enabled in onCreate behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Answers still out would reach a screen that is gone, and the dialog would leak.
        AppController.getInstance().getRequestQueue().cancelAll(tag_member_list);
        // Delete requests are queued from the adapter under this literal tag, so the string here
        // must match the one used there.
        AppController.getInstance().getRequestQueue().cancelAll("req_delete_member");
        hidepDialog();
        super.onDestroy();
    }

    /**
     * Binds each PassUserDetail to a row and wires its edit and delete areas; it calls the
     * activity's dialog, error and result methods directly as an inner class.
     */
    private class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.ViewHolder> {

        Context context;
        ArrayList<PassUserDetail> passengerItems;
        /**
         * Given to each delete dialog together with ID_STANDARD_DIALOG through
         * setInstanceStateHandler.
         */
        private LovelySaveStateHandler saveStateHandler;
        private static final int ID_STANDARD_DIALOG = R.id.relative_delete;

        public MemberListAdapter(Context context, ArrayList<PassUserDetail> passengerItems) {
            super();
            saveStateHandler = new LovelySaveStateHandler();
            this.context = context;
            this.passengerItems = passengerItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated without attaching to the parent, since the RecyclerView adds the row
            // itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.member_row_list, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {

            // Captured as final so the delete request's getParams can read this member's code when
            // it runs.
            final PassUserDetail passUserDetail = passengerItems.get(position);

            // The ID card number is prefixed with a localized label and " : ", for example a
            // label, a colon and then the number.
            viewHolder.pass_userIDcardNo.setText(getString(R.string.idcard_no) + " : " + passUserDetail.getPass_userIDcardNo());
            viewHolder.pass_userName.setText(passUserDetail.getPass_userName());
            viewHolder.pass_userIDType.setText(passUserDetail.getPass_userIDType());
            viewHolder.pass_userPassType.setText(passUserDetail.getPass_userPassType());

            viewHolder.relative_edit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // On the finger lifted (a scroll gives ACTION_CANCEL instead), opens the same
                    // screen as the add button, passing this row's member so the screen can edit it.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        Intent intent = new Intent(context, NewUserDetailActivity.class);
                        // The member is put into the intent as an extra, so PassUserDetail must be
                        // serializable or parcelable for this to compile.
                        intent.putExtra("editMember", passengerItems.get(position));
                        startActivityForResult(intent, 101);
                    }
                    // Returning false leaves the touch unconsumed, so the view's own touch
                    // handling still runs.
                    return false;
                }
            });

            // IsDelete "0" hides the delete area and "1" shows it and attaches the
            // confirm-and-delete listener.
            if (passUserDetail.getPass_IsDelete().equals("0")) {
                viewHolder.relative_delete.setVisibility(View.GONE);
            } else if (passUserDetail.getPass_IsDelete().equals("1")) {

                viewHolder.relative_delete.setVisibility(View.VISIBLE);
                viewHolder.relative_delete.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only a lifted finger asks; a scroll gives ACTION_CANCEL instead.
                        if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                            return false;
                        }
                        // Only the positive button sends the request; the negative button passes a
                        // null listener and just closes the dialog.
                        new LovelyStandardDialog(context)
                                .setTopColorRes(R.color.indigo)
                                .setButtonsColorRes(R.color.darkDeepOrange)
                                .setIcon(R.drawable.ic_delete_forever_white)
                                .setTitle(R.string.member_title)
                                .setInstanceStateHandler(ID_STANDARD_DIALOG, saveStateHandler)
                                .setMessage(R.string.delete_message_des)
                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The same progress dialog as the list fetch is shown, and
                                        // the response or error callback hides it.
                                        showpDialog();
                                        StringRequest strReq = new StringRequest(Request.Method.POST,
                                                "https://www.member-service.example/NFCWebservice/NFCWebServiceIos/DeleteMember", new Response.Listener<String>() {

                                            @Override
                                            public void onResponse(String response) {

                                                hidepDialog();
                                                try {
                                                    JSONObject jObject = new JSONObject(response);
                                                    // Status 1 means deleted and removes the row; Status
                                                    // 0 only shows the server's message; any other
                                                    // status does nothing.
                                                    int jStatus = jObject.getInt("Status");
                                                    String jMsg = jObject.getString("Msg");

                                                    if (jStatus == 1) {

                                                        Toast.makeText(context, jMsg, Toast.LENGTH_SHORT).show();

                                                        // Removes from the shared list, so memberArrayList
                                                        // loses the member too.
                                                        passengerItems.remove(position);
                                                        notifyItemRemoved(position);
                                                        // Rows after the removed one are rebound so their
                                                        // captured position shifts down; for example,
                                                        // removing row 1 of 5 makes the old row 2 bind as
                                                        // row 1.
                                                        notifyItemRangeChanged(position, passengerItems.size());

                                                    } else if (jStatus == 0) {
                                                        Toast.makeText(context, jMsg, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    Toast.makeText(MemberListActivity.this.getApplicationContext(), "Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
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
                                                HashMap<String, String> params = new HashMap<>();
                                                // The server identifies the member to delete by the
                                                // MemberCode read from the list response.
                                                params.put("MemberCode", passUserDetail.getPass_userCode());
                                                return params;
                                            }
                                        };

                                        // Same single attempt with a 500000 ms timeout as the list
                                        // request.
                                        strReq.setRetryPolicy(new DefaultRetryPolicy(400 * 1250, 0,
                                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                        AppController.getInstance().addToRequestQueue(strReq, "req_delete_member");
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        // Returns false on the lifted finger too, so the touch is never consumed
                        // here.
                        return false;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {

            // Reads the shared list, so it reflects both the appends from the fetch and the
            // removals from delete.
            return passengerItems.size();
        }

        /**
         * Looks up the row's views once per inflated row, so binding does not repeat findViewById.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            TextView pass_userIDcardNo, pass_userName, pass_userIDType, pass_userPassType;
            RelativeLayout relative_edit, relative_delete;

            public ViewHolder(View itemView) {
                super(itemView);
                pass_userIDcardNo = (TextView) itemView.findViewById(R.id.pass_userIDcardNo);
                pass_userName = (TextView) itemView.findViewById(R.id.pass_userName);
                pass_userIDType = (TextView) itemView.findViewById(R.id.pass_userIDType);
                pass_userPassType = (TextView) itemView.findViewById(R.id.pass_userPassType);
                relative_edit = (RelativeLayout) itemView.findViewById(R.id.relative_edit);
                relative_delete = (RelativeLayout) itemView.findViewById(R.id.relative_delete);
            }
        }
    }
}
