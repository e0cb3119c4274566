/*
 * Message and button texts go straight into an AlertDialog.Builder, while the top colour, icon and
 * title wait in fields until show builds the header from them. Button colours are set only after
 * builder.show(), because the dialog's buttons do not exist before it is shown. Each View listener
 * is called with the button that was clicked.
 */
package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Replacement for the LovelyDialog library's standard dialog, which is not served here (a stand-in
 * written from its callers): a dialog with a coloured top that holds the icon and the title, the
 * message below, and the positive and negative buttons in the buttons colour. A button closes the
 * dialog after running its listener.
 */
public class LovelyStandardDialog {

    private final Context context;
    private final AlertDialog.Builder builder;
    private int topColor = Color.DKGRAY;
    private int buttonsColor;
    private int iconRes;
    private int titleRes;

    public LovelyStandardDialog(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        topColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public LovelyStandardDialog setButtonsColorRes(int colorRes) {
        buttonsColor = ContextCompat.getColor(context, colorRes);
        return this;
    }

    public LovelyStandardDialog setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public LovelyStandardDialog setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    /** The app never saves or restores the dialog's state, so the handler is not used. */
    public LovelyStandardDialog setInstanceStateHandler(int id, LovelySaveStateHandler handler) {
        return this;
    }

    public LovelyStandardDialog setMessage(int messageRes) {
        builder.setMessage(messageRes);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        builder.setPositiveButton(textRes, forward(listener));
        return this;
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        builder.setNegativeButton(textRes, forward(listener));
        return this;
    }

    public void show() {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(padding, padding, padding, padding);
        top.setBackgroundColor(topColor);
        if (iconRes != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            icon.setPadding(0, 0, padding, 0);
            top.addView(icon);
        }
        TextView title = new TextView(context);
        if (titleRes != 0) {
            title.setText(titleRes);
        }
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        top.addView(title);
        builder.setCustomTitle(top);

        AlertDialog dialog = builder.show();
        if (buttonsColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonsColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonsColor);
        }
    }

    private static DialogInterface.OnClickListener forward(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
    }
}
