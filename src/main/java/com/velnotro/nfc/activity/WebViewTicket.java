package com.velnotro.nfc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.helper.LocaleHelper;

/**
 * Shows the page of the link in the extra BookingTicket (a booking's ticket, from the booking
 * history or the payment's outcome). Leaving it returns to the screen below, or to MainActivity
 * when nothing is below.
 */
public class WebViewTicket extends ActionBarActivity {

    Toolbar mToolbar;
    WebView webView;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.webview_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(title()));

        webView = (WebView) findViewById(R.id.webView);
        // links on the page open here too
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(linkExtra()));
    }

    /** The extra that holds the link. */
    protected String linkExtra() {
        return "BookingTicket";
    }

    protected int title() {
        return R.string.ticket;
    }

    @Override
    public void onBackPressed() {
        // After the payment nothing is left below this screen
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
