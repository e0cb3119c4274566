package com.velnotro.nfc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velnotro.nfc.ActionBarActivity;
import com.velnotro.nfc.R;
import com.velnotro.nfc.adapter.ChooseCityAdapter;
import com.velnotro.nfc.helper.LocaleHelper;
import com.velnotro.nfc.model.Citys;
import com.velnotro.nfc.network.AlertDialogManager;
import com.velnotro.nfc.network.ConnectionDetector;
import com.velnotro.nfc.recycleview.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the cities from JSON passed in by the caller. The list can be filtered by search, and the
 * chosen city is returned as the activity result. ChooseCityB, C and D reuse it with their own
 * list, result extras and title.
 */
public class ChooseCityA extends ActionBarActivity implements SearchView.OnQueryTextListener {
    private static String TAG = ChooseCityA.class.getSimpleName();

    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    Toolbar toolbar;

    RecyclerView nRecyclerView;
    RecyclerView.LayoutManager nLayoutManager;
    ChooseCityAdapter nAdapter;

    String mParam1,cityJsonPass;
    private List<Citys> linearCitysList = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.choose_city);

        cd = new ConnectionDetector(this);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(title()));

        nRecyclerView = (RecyclerView) findViewById(R.id.linear_choose_city);
        nRecyclerView.setHasFixedSize(true);
        nLayoutManager = new LinearLayoutManager(ChooseCityA.this);
        nRecyclerView.setLayoutManager(nLayoutManager);

        nAdapter = new ChooseCityAdapter(ChooseCityA.this, linearCitysList);
        nRecyclerView.setNestedScrollingEnabled(false);
        nRecyclerView.setAdapter(nAdapter);

        makeJsonLinearCitysArrayRequest();

        // Values are read back from the tapped row's views, not from linearCitysList by position.
        // The adapter may be showing a filtered list, where positions differ.
        nRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(ChooseCityA.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With no connection an alert is shown and no city is returned.
                if (!cd.isConnectingToInternet()) {
                    alert.showAlertDialog(ChooseCityA.this, getString(R.string.connection_error), getString(R.string.connection_error_msg), false);
                } else {
                    Intent i = new Intent();
                    String linearCityA = ((TextView) view.findViewById(R.id.city)).getText().toString();
                    String city_id = ((TextView) view.findViewById(R.id.city_id)).getText().toString();
                    String cityJsonPass1 = ((TextView) view.findViewById(R.id.city_json)).getText().toString();
                    putResult(i, linearCityA, city_id, cityJsonPass1);
                    // The caller receives result code 101 with the extras putResult chose.
                    setResult(101, i);
                    finish();
                }
            }
        }));


    }


    /** The picker's title. */
    protected int title() {
        return R.string.select_departure_city;
    }

    /**
     * The entries to list. cityJsonPass holds the dropdown JSON and checkBooking picks its array:
     * "ferries" reads "City", any other value "BusDropdown1".
     */
    protected JSONArray cities() throws JSONException {
        cityJsonPass = getIntent().getStringExtra("cityJsonPass");
        mParam1 = getIntent().getStringExtra("checkBooking");
        Log.d("mParam1",mParam1);
        if(mParam1.equals("ferries")) {
            return cities(cityJsonPass, "City");
        }else {
            return cities(cityJsonPass, "BusDropdown1");
        }
    }

    /**
     * The array under the key of the JSON object given. A null or empty JSON string, or a missing
     * or null array, gives null.
     */
    protected static JSONArray cities(String json, String key) throws JSONException {
        if(json!=null && json.length()>0) {
            JSONObject dropDownObj = new JSONObject(json);
            if (dropDownObj.has(key) && !dropDownObj.isNull(key)) {
                return dropDownObj.getJSONArray(key);
            }
        }
        return null;
    }

    /** The picked city as the caller reads it: name, id and the entry's raw JSON. */
    protected void putResult(Intent i, String city, String city_id, String city_json) {
        i.putExtra("linearCityA", city);
        i.putExtra("linearCityA_Id", city_id);
        i.putExtra("cityJsonPass1", city_json);
    }

    private void makeJsonLinearCitysArrayRequest() {

        try {
            // Nothing to list leaves the list empty.
            JSONArray dropdownArr = cities();
            if (dropdownArr != null) {
                for (int i = 0; i < dropdownArr.length(); i++) {

                    JSONObject obj = dropdownArr.getJSONObject(i);

                    Citys citys = new Citys();
                    // id and name are optional. A missing one is simply not set on the Citys
                    // object.
                    if (obj.has("id") && !obj.isNull("id")) {
                        citys.setCity_id(obj.getString("id"));
                    }
                    if (obj.has("name") && !obj.isNull("name")) {
                        citys.setCity(obj.getString("name"));
                    }
                    // The whole entry is kept as text so the caller gets back every field, not
                    // just id and name.
                    citys.setCity_json(obj.toString());
                    linearCitysList.add(citys);
                }
                nAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // Bad JSON is only logged and no message is shown to the user.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_view, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.action_search));

        MenuItemCompat.setOnActionExpandListener(menuItem,new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view restores the full, unfiltered list.
                nAdapter.setFilter(linearCitysList);
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }
        });
        return true;
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        final List<Citys> filteredModelList = filter(linearCitysList, newText);
        nAdapter.setFilter(filteredModelList);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView handle submit itself. Filtering already happens on every
        // text change.
        return false;
    }


    /**
     * Case-insensitive substring match. An empty query matches every city; an entry without a name
     * matches the empty query alone. A new list is built each time, so linearCitysList is never
     * changed.
     */
    private List<Citys> filter(List<Citys> models, String query) {
        query = query.toLowerCase();

        final List<Citys> filteredModelList = new ArrayList<>();
        for (Citys model : models) {
            final String text = model.getCity() == null ? "" : model.getCity().toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        int id = item.getItemId();

        // Back through the home arrow sets no result, so the caller gets RESULT_CANCELED.
        if(id == android.R.id.home){
            super.onBackPressed();
        }
        else {
            retval = super.onOptionsItemSelected(item);
        }

        return retval;
    }

}
