package com.velnotro.nfc.activity;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * ChooseCityA's list for the bus departure city: the BusDropdown1 entries of the dropdown JSON
 * (cityJsonPass). The picked entry goes back as cityJsonPass2 for ChooseCityD.
 */
public class ChooseCityC extends ChooseCityA {

    @Override
    protected JSONArray cities() throws JSONException {
        return cities(getIntent().getStringExtra("cityJsonPass"), "BusDropdown1");
    }

    @Override
    protected void putResult(Intent i, String city, String city_id, String city_json) {
        i.putExtra("linearCityC", city);
        i.putExtra("cityJsonPass2", city_json);
    }
}
