package com.example.lazydatepicker;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Replacement for the date entry widget of this package, which is not served: written from the
 * app's callers, with only the members they call. The user types the eight digits of a date
 * (day, month, year); the entry keeps that date and returns it.
 */
public class LazyDatePicker extends RelativeLayout {

    public enum DateFormat {
        DD_MM_YYYY("dd-MM-yyyy");

        final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }
    }

    public interface OnDatePickListener {
        void onDatePick(Date dateSelected);
    }

    private final EditText input;
    private DateFormat dateFormat = DateFormat.DD_MM_YYYY;
    private Date date;
    private Date maxDate;
    private OnDatePickListener onDatePickListener;

    public LazyDatePicker(Context context) {
        this(context, null);
    }

    public LazyDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        input.setHint(dateFormat.pattern.toUpperCase(Locale.ENGLISH));
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                date = parse(s.toString());
                if (date != null && onDatePickListener != null) {
                    onDatePickListener.onDatePick(date);
                }
            }
        });
    }

    /** The date as the pattern gives it; throws NullPointerException for no date. */
    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    /** Shows the date given; false when there is none or it lies after the latest date allowed. */
    public boolean setDate(Date date) {
        if (date == null || (maxDate != null && date.after(maxDate))) {
            return false;
        }
        input.setText(dateToString(date, dateFormat.pattern));
        return true;
    }

    /** The date entered, or null until a whole valid date is. */
    public Date getDate() {
        return date;
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
        input.setHint(dateFormat.pattern.toUpperCase(Locale.ENGLISH));
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void setOnDatePickListener(OnDatePickListener onDatePickListener) {
        this.onDatePickListener = onDatePickListener;
    }

    private Date parse(String text) {
        // the separators are optional: "14051990" reads as "14-05-1990"
        String digits = text.replaceAll("\\D", "");
        String pattern = dateFormat.pattern.replaceAll("[^dMy]", "");
        if (digits.length() != pattern.length()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        try {
            Date parsed = format.parse(digits);
            return maxDate != null && parsed.after(maxDate) ? null : parsed;
        } catch (ParseException e) {
            return null;
        }
    }
}
