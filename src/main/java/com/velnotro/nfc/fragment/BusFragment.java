/*
 * Inflates the booking layout as this fragment's screen and, when the view is created, builds its
 * helpers against the hosting activity: a database handler, a session manager, a connection
 * detector and a progress dialog that can't be cancelled. newInstance only calls the no-argument
 * constructor.
 */
package com.velnotro.nfc.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnotro.nfc.R;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;

public class BusFragment extends Fragment {

    public static BusFragment newInstance() {
        return new BusFragment();
    }

    private static String TAG = BusFragment.class.getSimpleName();

    private SQLiteDatabaseHandler db;
    private SessionManager session;

    private ProgressDialog pDialog;

    // alert dialog manager
    AlertDialogManager alert = new AlertDialogManager();

    // Connection detector
    ConnectionDetector cd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is inflated without attaching it to the container, because the fragment
        // framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_booking, container, false);

        // SQLite database handler
        db = new SQLiteDatabaseHandler(getActivity());

        // session manager
        session = new SessionManager(getActivity());

        // Connection detector class
        cd = new ConnectionDetector(getActivity());

        // Progress dialog
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait_loading));
        // Not cancelable, so a back press can't dismiss the dialog while it is showing.
        pDialog.setCancelable(false);

        return rootView;
    }
}
