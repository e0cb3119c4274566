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
 * chosen city is returned as the activity result.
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
        getSupportActionBar().setTitle(getString(R.string.select_departure_city));

        // cityJsonPass holds the JSON to list. checkBooking picks which array to read and must be
        // present, since it is dereferenced when the JSON is non-empty.
        cityJsonPass = getIntent().getStringExtra("cityJsonPass");
        mParam1 = getIntent().getStringExtra("checkBooking");
        Log.d("mParam1",mParam1);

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
                    i.putExtra("linearCityA", linearCityA);
                    i.putExtra("linearCityA_Id", city_id);
                    i.putExtra("cityJsonPass1", cityJsonPass1);
                    // The caller receives result code 101 with the city name, its id and the
                    // entry's raw JSON.
                    setResult(101, i);
                    finish();
                }
            }
        }));


    }


    private void makeJsonLinearCitysArrayRequest() {

        // A null or empty JSON string leaves the list empty.
        if(cityJsonPass!=null && cityJsonPass.length()>0) {

            try {
                JSONObject dropDownObj = new JSONObject(cityJsonPass);
                JSONArray dropdownArr;
                String checkCity = "";
                // "ferries" reads the "City" array. Any other value reads "BusDropdown1". If the
                // chosen key is absent or null, nothing is listed.
                if(mParam1.equals("ferries")) {
                    checkCity = "City";
                }else {
                    checkCity = "BusDropdown1";
                }
                if (dropDownObj.has(checkCity) && !dropDownObj.isNull(checkCity)) {
                    dropdownArr = dropDownObj.getJSONArray(checkCity);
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
     * Case-insensitive substring match. An empty query matches every city. A new list is built
     * each time, so linearCitysList is never changed.
     */
    private List<Citys> filter(List<Citys> models, String query) {
        query = query.toLowerCase();

        final List<Citys> filteredModelList = new ArrayList<>();
        for (Citys model : models) {
            final String text = model.getCity().toLowerCase();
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
