/*
 * Checks trimmed EditText text for presence, for a mobile number pattern and for an e-mail
 * pattern, all reporting through the private check.
 */
package com.velnotro.nfc.validation;

import android.util.Patterns;
import android.widget.EditText;

import com.velnotro.nfc.R;

import java.util.regex.Pattern;

/**
 * Form checks. A failing check sets its error on the field; a passing one clears it.
 */
public class Validation {

    /** Eight digits, optionally after the country code 968. */
    private static final Pattern MOBILE = Pattern.compile("^(\\+?968)?\\d{8}$");

    public static boolean hasText(EditText editText) {
        return check(editText, editText.getText().toString().trim().length() > 0, R.string.field_required);
    }

    public static boolean hasMobile(EditText editText) {
        // hasText runs first and short-circuits, so an empty field shows the required error, not
        // the mobile one. For example, 96891234567 and 91234567 pass, and seven digits fail.
        return hasText(editText)
                && check(editText, MOBILE.matcher(editText.getText().toString().trim()).matches(), R.string.invalid_mobile);
    }

    public static boolean isEmailAddress(EditText editText, boolean required) {
        String text = editText.getText().toString().trim();
        if (text.length() == 0) {
            // An empty optional field passes without its error being touched; an empty required
            // field fails through hasText.
            return !required || hasText(editText);
        }
        return check(editText, Patterns.EMAIL_ADDRESS.matcher(text).matches(), R.string.invalid_email);
    }

    private static boolean check(EditText editText, boolean valid, int error) {
        editText.setError(valid ? null : editText.getContext().getString(error));
        return valid;
    }
}
