package com.velnotro.nfc.activity;

import com.velnotro.nfc.R;

/**
 * The support screen for the terms of service.
 */
public class TermsConditionActivity extends SupporstActivity {

    @Override
    protected int title() {
        return R.string.terms_of_service;
    }

    @Override
    protected int text() {
        return R.string.terms_text;
    }
}
