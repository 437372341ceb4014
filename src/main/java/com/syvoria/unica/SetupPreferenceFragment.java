/*
 * Shows the settings screen backed by the private shared preferences file "device_data_", built
 * from the setup_fragment resource in onCreate. onCreate also masks the stored PIN and writes PIN
 * edits straight into ConnectionTaskFragment.connection rather than the preference file. It also
 * wires the settings-file item to open SetupMailActivity and drops the fingerprint item when no
 * sensor is found. onStart labels the language item, and while resumed the fragment listens for
 * preference changes and reapplies the app locale when the language list changes.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.syvoria.almaroma.R;
import com.syvoria.common.BaseFragment;

public class SetupPreferenceFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private PreferenceManager preferenceManager;
	private SharedPreferences sharedPreferences;

	@Override
	public void onStart() {
		super.onStart();

		// Re-read here because the preference manager is only configured in onCreate, which runs before
		// this.
		sharedPreferences = preferenceManager.getSharedPreferences();
		// Falls back to "en" when no language was saved, which getLanguageLabel maps to the
		// English label through its default branch.
		String langValue = sharedPreferences.getString(getString(com.syvoria.almaroma.R.string.keyLanguage), "en");
		String summary = getLanguageLabel(langValue);

		Preference langPref = findPreference(getString(com.syvoria.almaroma.R.string.keyLanguage));
		langPref.setSummary(summary);
	}

	/**
	 * Any code other than it, de, es or fr, including an empty string, yields the English label.
	 */
	private String getLanguageLabel(String value) {
		String summary;

		switch (value) {
			case "it":
				summary = getString(com.syvoria.almaroma.R.string.langIt);
				break;
			case "de":
				summary = getString(com.syvoria.almaroma.R.string.langDe);
				break;
			case "es":
				summary = getString(com.syvoria.almaroma.R.string.langEs);
				break;
			case "fr":
				summary = getString(com.syvoria.almaroma.R.string.langFr);
				break;
			default:
				summary = getString(com.syvoria.almaroma.R.string.langEng);
		}

		return summary;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferenceManager = getPreferenceManager();
		// The file name and mode are set before addPreferencesFromResource so the inflated
		// preferences read and write this file rather than the default one.
		preferenceManager.setSharedPreferencesName("device_data_");
		preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.layout.setup_fragment);

		sharedPreferences = preferenceManager.getSharedPreferences();

		TokenEditTextPreference pinEdTxtPref = (TokenEditTextPreference) findPreference(getString(R.string.keyPin));
		// The summary shows one asterisk per PIN character, e.g. a four-character PIN appears as
		// ****, so only its length is visible.
		StringBuilder strbuild = new StringBuilder(ConnectionTaskFragment.connection.Pin.length());
		for (int i = 0; i < ConnectionTaskFragment.connection.Pin.length(); i++) {
			strbuild.append("*");
		}
		pinEdTxtPref.setSummary(strbuild.toString());

		pinEdTxtPref.setOnPreferenceChangeListener(
				new android.preference.Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String val = newValue.toString();
						// The new PIN goes only into the shared connection object; returning false
						// below tells the framework not to store the value in the preference file.
						ConnectionTaskFragment.connection.Pin = val;
						StringBuilder strbuild = new StringBuilder(val.length());
						for (int i = 0; i < val.length(); i++) {
							strbuild.append("*");
						}
						preference.setSummary(strbuild.toString());
						return false;
					}
				});

		Preference loadSettings = findPreference("load_settings_file");
		if (loadSettings != null) {
			loadSettings.setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Opens the mail setup screen with showOptions set, then finishes the
							// hosting activity.
							Intent mailIntent = new Intent(getActivity(), SetupMailActivity.class);
							mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mailIntent.putExtra("showOptions", true);
							startActivity(mailIntent);
							getActivity().finish();
							return false;
						}
					});
		}


		// fingerOk stays false below API 23 or when no fingerprint hardware is detected, and the
		// fingerprint item is then removed from the setup screen.
		boolean fingerOk = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
			//from api 23 can start the fingerprint manager
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				fingerOk = true;
			}
		}
		if (!fingerOk) {
			Preference finger = findPreference("key_fingerprint");
			PreferenceScreen setupScreen = (PreferenceScreen) findPreference("setupPreferenceScreen");
			setupScreen.removePreference(finger);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// The background is applied only when the superclass returned a view.
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView != null)
			contentView.setBackgroundResource(R.drawable.back_shape);

		return contentView;
	}

	public void onSharedPreferenceChanged(SharedPreferences s,
										  String key) {
		Preference pref = findPreference(key);
		if (pref != null) {
			// Exact class comparison: only a plain ListPreference, not a subclass, triggers the
			// locale change; other changed keys are ignored.
			if (pref.getClass() == ListPreference.class) {
				MainActivity.setAppLocale(MainActivity.localeFromPreferences(s, key), getActivity().getBaseContext());
				// The empty default sends a missing value to the English label.
				String summary = getLanguageLabel(s.getString(key, ""));
				pref.setSummary(summary);

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume so that changes are heard only while the screen is in
		// the foreground.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Records the settings screen as current in the shared static holder.
		ConnectionTaskFragment.dataHolder = Screen.SETTINGS;
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
}
