/*
 * Shows a title and a block of text from string resources under a toolbar with Up. Subclasses
 * change both by overriding title and text, which onCreate calls once.
 */
package com.velnotro.nfc.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.helper.LocaleHelper;

/**
 * Shows how to reach the customer service.
 */
public class SupporstActivity extends ActionBarActivity {
    Toolbar mToolbar;
    TextView text;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.support_terms_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(title()));

        text = (TextView) findViewById(R.id.text);
        // setText with an int treats it as a resource id, so text() must return a string resource.
        text.setText(text());
    }

    /**
     * Hooks returning resource ids; TermsConditionActivity overrides both.
     */
    protected int title() {
        return R.string.support;
    }

    protected int text() {
        return R.string.support_text;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Calls the superclass back handling directly, so an onBackPressed override in a
            // subclass is not run for Up.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
