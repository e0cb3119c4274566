package com.velnotro.nfc.activity;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ChooseCityB's list for the bus arrival city: the destinations of the entry that ChooseCityC
 * returned (cityJsonPass2). No entry lists nothing.
 */
public class ChooseCityD extends ChooseCityB {

    @Override
    protected JSONArray cities() throws JSONException {
        return cities(getIntent().getStringExtra("cityJsonPass2"), "Destinations");
    }

    @Override
    protected void putResult(Intent i, String city, String city_id, String city_json) {
        i.putExtra("linearCityD", city);
    }
}
