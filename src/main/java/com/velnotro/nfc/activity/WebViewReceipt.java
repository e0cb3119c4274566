package com.velnotro.nfc.activity;

import com.velnotro.nfc.R;

/**
 * The ticket screen for a receipt: shows the page of the link in the extra BookingReceipt.
 */
public class WebViewReceipt extends WebViewTicket {

    @Override
    protected String linkExtra() {
        return "BookingReceipt";
    }

    @Override
    protected int title() {
        return R.string.receipt;
    }
}
