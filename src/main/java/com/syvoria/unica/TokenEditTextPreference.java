package com.syvoria.unica;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit-text preference of the PIN (declared in the settings XML). SetupPreferenceFragment shows
 * the PIN masked in the summary and keeps the value in the connection only: its change listener
 * returns false, so nothing is written to the preferences file.
 */
public class TokenEditTextPreference extends EditTextPreference {

	/**
	 * The constructor with AttributeSet is the one called when the preference is inflated from
	 * XML.
	 */
	public TokenEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
