package com.velnotro.nfc.network;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message with its title and an OK button.
 */
public class AlertDialogManager {

    public void showAlertDialog(Context context, String title, String message, Boolean status) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
