/*
 * Settings menu screen. Each row opens its own activity, and the account and member rows first
 * require a detected connection. The sign-out button asks for confirmation, then clears the
 * session and local user data and returns to login. The row images are turned half a turn when the
 * saved language is "ar".
 */
package com.velnotro.nfc.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnotro.nfc.R;
import com.velnotro.nfc.activity.AccountDetailActivity;
import com.velnotro.nfc.activity.ChangeLanguageActivity;
import com.velnotro.nfc.activity.ChangePassword;
import com.velnotro.nfc.activity.MemberListActivity;
import com.velnotro.nfc.activity.SupporstActivity;
import com.velnotro.nfc.activity.TermsConditionActivity;
import com.velnotro.nfc.database_handler.SQLiteDatabaseHandler;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.login_register.LoginActivity;
import com.velnotro.nfc.login_register.SessionManager;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Images inside the rows. They are touched only to rotate them for the "ar" language.
     */
    ImageView imageA, imageB, imageC, imageD, imageE, imageF, imageG;

    RelativeLayout relative_account, relative_member, relative_password, relative_language, relative_about, relative_support, relative_termsofsersevice;
    AppCompatButton btn_signOut;

    AlertDialogManager alert = new AlertDialogManager();

    /**
     * db and session are used only by logoutUser. cd guards only the account and member rows.
     */
    private SQLiteDatabaseHandler db;
    private SessionManager session;
    ConnectionDetector cd;

    public SettingsFragment() {
    }

    /**
     * Takes no arguments; the screen builds all its state in onCreateView.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        db = new SQLiteDatabaseHandler(getActivity());
        session = new SessionManager(getActivity());
        cd = new ConnectionDetector(getActivity());

        imageA = (ImageView) rootView.findViewById(R.id.imageA);
        imageB = (ImageView) rootView.findViewById(R.id.imageB);
        imageC = (ImageView) rootView.findViewById(R.id.imageC);
        imageD = (ImageView) rootView.findViewById(R.id.imageD);
        imageE = (ImageView) rootView.findViewById(R.id.imageE);
        imageF = (ImageView) rootView.findViewById(R.id.imageF);
        imageG = (ImageView) rootView.findViewById(R.id.imageG);

        relative_account = (RelativeLayout) rootView.findViewById(R.id.relative_account);
        relative_member = (RelativeLayout) rootView.findViewById(R.id.relative_member);
        relative_password = (RelativeLayout) rootView.findViewById(R.id.relative_password);
        relative_language = (RelativeLayout) rootView.findViewById(R.id.relative_language);
        relative_about = (RelativeLayout) rootView.findViewById(R.id.relative_about);
        relative_support = (RelativeLayout) rootView.findViewById(R.id.relative_support);
        relative_termsofsersevice = (RelativeLayout) rootView.findViewById(R.id.relative_termsofsersevice);
        btn_signOut = (AppCompatButton) rootView.findViewById(R.id.btn_signOut);

        relative_account.setOnClickListener(this);
        relative_member.setOnClickListener(this);
        relative_password.setOnClickListener(this);
        relative_language.setOnClickListener(this);
        relative_about.setOnClickListener(this);
        relative_support.setOnClickListener(this);
        relative_termsofsersevice.setOnClickListener(this);
        btn_signOut.setOnClickListener(this);

        String language = LocaleHelper.getLanguage(getActivity());
        // Only the exact code "ar" turns all seven images by 180 degrees. Any other value keeps
        // the orientation from the layout.
        if (language.equals("ar")) {
            imageA.setRotation(180);
            imageB.setRotation(180);
            imageC.setRotation(180);
            imageD.setRotation(180);
            imageE.setRotation(180);
            imageF.setRotation(180);
            imageG.setRotation(180);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_account:
                // Only the account and member rows check connectivity first. When offline, they
                // show the alert and stay on this screen.
                if (!cd.isConnectingToInternet()) {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                } else {
                    startActivity(new Intent(getActivity(), AccountDetailActivity.class));
                }
                break;
            case R.id.relative_member:
                if (!cd.isConnectingToInternet()) {
                    alert.showAlertDialog(getActivity(), getString(R.string.connection_error),
                            getString(R.string.connection_error_msg), false);
                } else {
                    startActivity(new Intent(getActivity(), MemberListActivity.class));
                }
                break;
            // Password, language, support and terms open their activities with no connectivity
            // check.
            case R.id.relative_password:
                startActivity(new Intent(getActivity(), ChangePassword.class));
                break;
            case R.id.relative_language:
                startActivity(new Intent(getActivity(), ChangeLanguageActivity.class));
                break;
            case R.id.relative_about:
                // About has no screen of its own; it only shows a toast.
                Toast.makeText(getActivity(), "About", Toast.LENGTH_SHORT).show();
                break;
            case R.id.relative_support:
                startActivity(new Intent(getActivity(), SupporstActivity.class));
                break;
            case R.id.relative_termsofsersevice:
                startActivity(new Intent(getActivity(), TermsConditionActivity.class));
                break;
            case R.id.btn_signOut:
                // Signing out waits for the positive button. Cancel just closes the dialog and
                // changes nothing.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage(R.string.sign_out_msg);

                alertDialog.setPositiveButton(getString(R.string.sign_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutUser();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
                break;
        }
    }

    /**
     * Clears the login flag and deletes the stored user and passenger rows before starting
     * LoginActivity, so the login screen starts with no saved session. finishAffinity then closes
     * this activity and those below it in the task with the same affinity, so Back cannot return
     * to signed-in screens.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();
        db.deleteAllPassenger();
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
        getActivity().finishAffinity();
    }

}
