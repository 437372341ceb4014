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
    public void A0(){
        super.A0();
        updateSummaries();
    }

    /**
     * The summaries show the stored values, or the resource hints when a key is missing.
     */
    private void updateSummaries(){
        Preference buttonPref = findPreference("vigil_name");
        if(buttonPref != null){
            String name = preferences.getString("vigil_name", J(R.string.sumButtonName));
            buttonPref.setSummary(name);
        }
        Preference phonePref = findPreference("vigil_phone");
        if(phonePref != null){
            String name = preferences.getString("vigil_phone", J(R.string.sumPhoneNumber));
            phonePref.setSummary(name);
        }
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
        // Edits the preference file of the slot in pollCount, the same file DeviceListFragment
        // reads for that device.
        String keyName = "device_data_"+AppState.pollCount;
        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName(keyName);
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // The file name must be set before the resource is loaded, or the entries bind to the
        // default file.
        addPreferencesFromResource(R.layout.fragment_edit_vigil_pref);
        preferences = preferenceManager.getSharedPreferences();
    }
    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.i0(inflater, container, savedInstanceState);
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
    public void u0() {
        super.u0();
        // Paired with the registration in y0, so changes are only watched while the fragment is
        // resumed.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void y0() {
        super.y0();
        AppState.dataHolder = Screen.EDIT_VIGIL;
        preferences.registerOnSharedPreferenceChangeListener(this);
    }
}
