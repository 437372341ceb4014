/*
 * Preference screen for one device slot, stored in the private file device_data_ plus
 * ConnectionTaskFragment.pollCount, with its entries loaded from fragment_edit_vigil_pref. The
 * vigil_name and vigil_phone summaries show their stored values, or a default hint, and are
 * refreshed in onStart and on every change. The change listener is registered in onResume and
 * removed in onPause, and onResume also marks the current screen as EDIT_VIGIL.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvoria.almaroma.R;
import com.syvoria.common.BaseFragment;

public class VigilSettingsFragment extends BaseFragment implements  SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences preferences;

    @Override
    public void onStart(){
        super.onStart();
        updateSummaries();
    }

    /**
     * Either preference may be missing from the layout, hence the null checks; a key never saved
     * shows the default hint text.
     */
    private void updateSummaries(){
        Preference buttonPref = findPreference("vigil_name");
        if(buttonPref != null){
            String name = preferences.getString("vigil_name", getString(R.string.sumButtonName));
            buttonPref.setSummary(name);
        }
        Preference phonePref = findPreference("vigil_phone");
        if(phonePref != null){
            String phone = preferences.getString("vigil_phone", getString(R.string.sumPhoneNumber));
            phonePref.setSummary(phone);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pollCount must name the slot under edit when this fragment is created. Name and mode are
        // set before addPreferencesFromResource, so the inflated preferences read and write that
        // slot's file.
        String keyName = "device_data_"+ConnectionTaskFragment.pollCount;
        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName(keyName);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.layout.fragment_edit_vigil_pref);
        preferences = preferenceManager.getSharedPreferences();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The view from super may be null, so the background is set only when a view exists.
        if(view != null) {
            view.setBackgroundResource(R.drawable.back_shape);
        }
        return view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        updateSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so changes are only watched while the fragment is
        // resumed.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        ConnectionTaskFragment.dataHolder = Screen.EDIT_VIGIL;
        preferences.registerOnSharedPreferenceChangeListener(this);
    }
}
