package com.velnotro.nfc.activity;

import android.content.Intent;

import com.velnotro.nfc.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ChooseCityA's list for the arrival city: the destinations of the entry that ChooseCityA
 * returned (cityJsonPass1). No entry lists nothing.
 */
public class ChooseCityB extends ChooseCityA {

    @Override
    protected int title() {
        return R.string.select_arrival_city;
    }

    @Override
    protected JSONArray cities() throws JSONException {
        return cities(getIntent().getStringExtra("cityJsonPass1"), "Destinations");
    }

    @Override
    protected void putResult(Intent i, String city, String city_id, String city_json) {
        i.putExtra("linearCityB", city);
        i.putExtra("linearCityB_Id", city_id);
    }
}
