package com.velnotro.nfc.database_handler;

import android.content.Context;
import android.content.SharedPreferences;

public class DataStore {

    private static String TAG = DataStore.class.getSimpleName();
    // All Shared Preferences Keys
    private static final String KEY_DROP_RESPONSE = "dropResponse";
    private static final String KEY_VEHICLE_DETAIL = "vehicleDetail";
    private static final String KEY_CONTACT_DETAIL = "contactDetail";
    // Shared preferences
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared pref name
    private static final String PREF_NAME = "pref";

    // Constructor
    public DataStore(Context context) {
        this._context = context;
        // Every DataStore instance opens the same "pref" file, so they all see the same values.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is kept for the object's lifetime. Each setter commits straight away, which
        // writes to disk synchronously.
        editor = pref.edit();
    }

    //Drop off response
    public void setDropResponse(String dropResponse) {
        editor.putString(KEY_DROP_RESPONSE, dropResponse);
        editor.commit();
    }

    public String getDropResponse() {
        // Gives "" both when the key was never set and after it was removed or cleared.
        return pref.getString(KEY_DROP_RESPONSE, "");
    }

    //Vehicle detail
    public void setVehicleDetail(String vehicleDetail) {
        editor.putString(KEY_VEHICLE_DETAIL, vehicleDetail);
        editor.commit();
    }

    public String getVehicleDetail() {
        return pref.getString(KEY_VEHICLE_DETAIL, "");
    }

    //Contact detail
    public void setContactDetail(String contactDetail) {
        editor.putString(KEY_CONTACT_DETAIL, contactDetail);
        editor.commit();
    }

    public String getContactDetail() {
        return pref.getString(KEY_CONTACT_DETAIL, "");
    }

    //Clear all data
    public void clearData() {
        // This empties the whole "pref" file, so the three keys here and any others stored in it
        // are all removed.
        editor.clear();
        editor.commit();
    }

    //Remove stored drop off response
    public void removeDropResponse() {
        editor.remove(KEY_DROP_RESPONSE);
        editor.commit();
    }

}
