/*
 * Lets the user pick English or Arabic with two check boxes that act as a single choice. The saved
 * language decides which box starts checked. A new pick is stored through LocaleHelper, and this
 * screen's labels are redrawn from the resources of the context it returns. MainActivity is then
 * started with a "changeLanguage" extra.
 */
package com.velnotro.nfc.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.MainActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.helper.LocaleHelper;

public class ChangeLanguageActivity extends ActionBarActivity {
    private static String TAG = ChangeLanguageActivity.class.getSimpleName();
    Toolbar mToolbar;

    TextView textView;
    CheckBox cbEnglish,cbArabic;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through LocaleHelper.onAttach before the activity uses it, so
        // resources load from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.change_language_activity);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.language));

        textView = (TextView) findViewById(R.id.textView);
        cbEnglish = (CheckBox) findViewById(R.id.cbEnglish);
        cbArabic  = (CheckBox) findViewById(R.id.cbArabic);


        // Only "en" checks the English box; any other stored value checks Arabic. These calls run
        // before the listeners are set, so they fire no callback and do not start MainActivity on
        // load.
        if (LocaleHelper.getLanguage(ChangeLanguageActivity.this).equals("en")) {
            cbEnglish.setChecked(true);
        } else {
            cbArabic.setChecked(true);
        }


        // The two boxes act as a pair: unchecking one checks the other, so exactly one stays
        // checked. setChecked with an unchanged value fires no callback, so the pair does not
        // loop. Only the box that becomes checked calls updateViews, so one change starts
        // MainActivity once.
        cbEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbArabic.setChecked(false);
                    updateViews("en");

                } else {
                    cbArabic.setChecked(true);
                }
            }
        });

        cbArabic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    cbEnglish.setChecked(false);
                    updateViews("ar");

                } else {
                    cbEnglish.setChecked(true);
                }
            }
        });
    }



    /**
     * Relabels the title, prompt and both boxes from the resources of the context that setLocale
     * returns, then starts MainActivity without finishing this one. For example, checking Arabic
     * passes "ar", which is stored and used to load the Arabic strings before MainActivity opens.
     */
    private void updateViews(String languageCode) {
        Context context = LocaleHelper.setLocale(this, languageCode);
        Resources resources = context.getResources();
        getSupportActionBar().setTitle(resources.getString(R.string.language));
        textView.setText(resources.getString(R.string.select_language));
        cbEnglish.setText(resources.getString(R.string.english));
        cbArabic.setText(resources.getString(R.string.arabic));

        Intent i = new Intent(ChangeLanguageActivity.this, MainActivity.class);
        // Both the key and the value of this extra are "changeLanguage".
        i.putExtra("changeLanguage", "changeLanguage");
        startActivity(i);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int id = item.getItemId();

        // The toolbar's up arrow acts like Back and the event counts as handled; any other item
        // goes to the superclass, whose return value is passed on.
        if(id == android.R.id.home){
            super.onBackPressed();
        }else {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }
}
