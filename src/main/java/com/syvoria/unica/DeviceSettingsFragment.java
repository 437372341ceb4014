/*
 * Edits the settings of one device slot, kept in a private preferences file named "device_data_"
 * plus ConnectionTaskFragment.pollCount. onCreate binds the preference layout to that file and
 * rebuilds the screen so it shows only the fields that fit the stored model and communication
 * mode. While the fragment is resumed, onSharedPreferenceChanged adds or removes fields as list
 * values change and refreshes every summary. validateSettings checks the required fields for the
 * chosen model and mode. For a Cloud device while ConnectionTaskFragment.waiting is true, it asks
 * for a one-time code and passes registration to the host activity. The fragment shares static
 * state with ConnectionTaskFragment: pollCount, waiting, selectedPanel, commandQueue, the slot
 * arrays and dataHolder.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.almaroma.R;
import com.syvoria.common.BaseFragment;
import com.syvoria.common.CommonUtils;


public class DeviceSettingsFragment extends BaseFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {


	/**
	 * Set in onAttach and used only by the one-time-code dialog's OK handler. It stays null when
	 * onAttach receives a context that is not an Activity.
	 */
	private OnDeviceEventListener listener;


	/**
	 * Implemented by the host activity; onAttach casts the activity to this interface and fails if it
	 * does not implement it.
	 */
	public interface OnDeviceEventListener {
		/**
		 * Called with style 0, cancelable false, actionType 0 and actionData 0 just before cloud
		 * registration starts.
		 */
		public void showProgress(String message, int style,
				boolean cancelable, int actionType, int actionData);

		/**
		 * Receives the digits typed into the one-time-code dialog, plus the user and password read
		 * during validation.
		 */
		public void registerCloudDevice(String oneTimePassword,
				String userName, String password);
	}

	/**
	 * Assigned in onCreate only after the file name is set, so it always points at the current
	 * slot's file. validateSettings and the listener registration use it.
	 */
	private SharedPreferences sharedPreferences;
	private PreferenceManager preferenceManager;

	/**
	 * The field preferences are looked up once in onCreate and kept here. A preference removed
	 * from the screen can no longer be found with findPreference, but it may have to be added back
	 * later.
	 */
	private EditTextPreference userPreference;
	private EditTextPreference passwordPreference;
	private ListPreference modelPreference;
	private ListPreference communicationPreference;
	private EditTextPreference ipPreference;
	private EditTextPreference locIpPreference;
	private EditTextPreference codePreference;
	private EditTextPreference phoneNumberPreference;

	/**
	 * Points the preference manager at slot pos's file and sets each field's summary to its stored
	 * value, or to the field's hint string when the value is unset. The device name is read
	 * without a null check; onCreate always adds that field.
	 */
	private void updateSummaries(int pos) {
		preferenceManager = getPreferenceManager();
		preferenceManager.setSharedPreferencesName("device_data_" + pos);
		preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		// This local shadows the field. It reads the file just named, which is the same file as
		// the field's when pos equals pollCount.
		SharedPreferences sharedPreferences = preferenceManager.getSharedPreferences();


		Preference preference = findPreference(getString(R.string.keyDeviceName));
		preference.setSummary(sharedPreferences.getString(
				getString(R.string.keyDeviceName), getString(R.string.sumDeviceName)));

		preference = findPreference(getString(R.string.keyLocation));
		if (preference != null) {
			preference.setSummary(sharedPreferences.getString(
					getString(R.string.keyLocation), getString(R.string.sumLocation)));
		}

		preference = findPreference(getString(R.string.keyCommunication));
		if (preference != null) {
			preference.setSummary(sharedPreferences.getString(
					getString(R.string.keyCommunication), getString(R.string.sumCommunication)));
		}

		preference = findPreference(getString(R.string.keyModel));
		if (preference != null) {
			preference.setSummary(sharedPreferences.getString(
					getString(R.string.keyModel), getString(R.string.sumModel)));
		}


		if (findPreference(getString(R.string.keyCode)) != null)
			findPreference(getString(R.string.keyCode)).setSummary(
					sharedPreferences.getString(getString(R.string.keyCode),
							getString(R.string.sumCode)));

		preference = findPreference(getString(R.string.keyIP));
		if (preference != null) {
			preference.setSummary(sharedPreferences.getString(
					getString(R.string.keyIP), getString(R.string.sumIP)));
		}
		// The local IP falls back to the same hint text as the IP field.
		preference = findPreference(getString(R.string.keyLocIP));
		if (preference != null) {
			preference.setSummary(sharedPreferences.getString(
					getString(R.string.keyLocIP), getString(R.string.sumIP)));
		}
		
		preference = findPreference(getString(R.string.keyPhoneNumber));
		if (preference != null) {
			preference.setSummary(sharedPreferences.getString(
					getString(R.string.keyPhoneNumber), getString(R.string.sumPhoneNumber)));
		}


		preference = findPreference(getString(R.string.keyUser));
		if (preference != null) {
			// An empty user shows the hint instead of a blank summary.
			String user = sharedPreferences.getString(getString(R.string.keyUser), "");
			preference
					.setSummary(CommonUtils.stringEquals(user, "") ? getString(R.string.sumUser) : user);
		}
		preference = findPreference(getString(R.string.keyPassword));
		if (preference != null) {
			String pwd = sharedPreferences
					.getString(getString(R.string.keyPassword), "");
			// The password summary is masked. For example, "abcd" shows "****", so only the length
			// is visible. An empty password shows the hint.
			if (CommonUtils.stringEquals(pwd, ""))
				pwd = getString(R.string.sumPassword);
			else {
				StringBuilder star = new StringBuilder(pwd.length());
				for (int i = 0; i < pwd.length(); i++)
					star.append("*");
				pwd = star.toString();
			}
			preference.setSummary(pwd);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshes on every start, so the summaries match the slot chosen by pollCount.
		updateSummaries(ConnectionTaskFragment.pollCount);
	}

	/**
	 * Returns true only when every field the chosen setup requires is filled. At the first missing
	 * field it shows a toast with that field's hint and returns false. The device name is always
	 * checked first. Tunnel then needs a user and password. Any other mode needs a model. Models
	 * outside the four-model group and "One" pass once a model is set.
	 */
	public boolean validateSettings() {

		String model = sharedPreferences.getString(getString(R.string.keyModel), "");
		String communication = sharedPreferences.getString(
				getString(R.string.keyCommunication), "");

		if (sharedPreferences.getString(getString(R.string.keyDeviceName), "")
				.length() == 0) {
			Toast.makeText(getActivity(), getString(R.string.sumDeviceName),
					Toast.LENGTH_LONG).show();
			return false;
		}

		// Tunnel skips the model check entirely.
		if (communication.equals("Tunnel")) {
			if (sharedPreferences.getString(getString(R.string.keyUser), "")
					.length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.sumUser),
						Toast.LENGTH_LONG).show();
				return false;
			}
			if (sharedPreferences.getString(getString(R.string.keyPassword), "")
					.length() == 0) {
				Toast.makeText(getActivity(), getString(R.string.sumPassword),
						Toast.LENGTH_LONG).show();
				return false;
			}
		} else {
			if (CommonUtils.stringEquals(model, "")) {
				Toast.makeText(getActivity(), getString(R.string.sumModel),
						Toast.LENGTH_LONG).show();
				return false;
			}
	
			if (CommonUtils.stringEquals(model, "Unica") || 
					CommonUtils.stringEquals(model, "Dogma") || 
					CommonUtils.stringEquals(model, "SELENE") || 
					CommonUtils.stringEquals(model, "VEGA/HUB")	) {
	
				// Maps the mode onto the switch: Cloud is 4, Web is 0 and SMS is 1. Anything else,
				// including an empty mode, stays -1 and falls to the default toast.
				int commIndex = -1;
	
				if (communication.equals("Cloud"))
					commIndex = 4;
				else if (communication.equals("Web"))
					commIndex = 0;
				else if (communication.equals("SMS"))
					commIndex = 1;
	
				switch (commIndex) {
				case 4:
					if (sharedPreferences.getString(getString(R.string.keyCode), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumCode),
								Toast.LENGTH_LONG).show();
						return false;
					}
					final String sUser = sharedPreferences.getString(getString(R.string.keyUser),
							"");
					if (sUser.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumUser),
								Toast.LENGTH_LONG).show();
						return false;
					}
					final String sPassword = sharedPreferences.getString(
							getString(R.string.keyPassword), "");
					if (sPassword.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumPassword),
								Toast.LENGTH_LONG).show();
						return false;
					}
					// When waiting is true, this shows the code dialog and returns false, so the
					// caller does not continue; the listener carries out registration instead.
					// When waiting is false, Cloud passes after the three checks above.
					if (ConnectionTaskFragment.waiting) {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.sumOTP);

						final EditText otpInput = new EditText(getActivity());
						// Uses the numeric keypad.
						otpInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
						alert.setView(otpInput);

						alert.setPositiveButton(R.string.new_config_ok_ok,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int whichButton) {
										// The dialog closes before the network check. With no
										// connection, the toast appears and the user has to run
										// validation again to get the dialog back.
										dialog.cancel();
										if (!CommonUtils.isNetworkAvailable(getActivity())) {
											Toast.makeText(
													getActivity(),
													R.string.noInternetConnection,
													Toast.LENGTH_LONG)
													.show();
										} else {
											// Records the slot being registered before the
											// listener calls start.
											ConnectionTaskFragment.selectedPanel = ConnectionTaskFragment.pollCount;
											listener.showProgress(
															getString(R.string.registratingCloud),
															0, false, 0, 0);
											// sUser and sPassword were captured when validation
											// ran; they are not read again when OK is pressed.
											listener.registerCloudDevice(
													otpInput.getText().toString(),
													sUser,
													sPassword);
										}
									}
								});
						alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
						});
						alert.show();

						return false;
					}
	
					break;
				case 0:
					if (sharedPreferences.getString(getString(R.string.keyCode), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumCode),
								Toast.LENGTH_LONG).show();
						return false;
					}
					if (sharedPreferences.getString(getString(R.string.keyIP), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumIP), Toast.LENGTH_LONG)
								.show();
						return false;
					}
					if (sharedPreferences.getString(getString(R.string.keyUser), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumUser),
								Toast.LENGTH_LONG).show();
						return false;
					}
					if (sharedPreferences.getString(getString(R.string.keyPassword), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumPassword),
								Toast.LENGTH_LONG).show();
						return false;
					}
					// A Web device clears any stored cloud device id. commit writes it
					// synchronously before returning.
					sharedPreferences.edit().putString(getString(R.string.keyCloudIdDevice), "").commit();
					break;
				case 1:
					if (sharedPreferences.getString(getString(R.string.keyPhoneNumber), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumPhoneNumber),
								Toast.LENGTH_LONG).show();
						return false;
					}
					if (sharedPreferences.getString(getString(R.string.keyUser), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumUser),
								Toast.LENGTH_LONG).show();
						return false;
					}
					if (sharedPreferences.getString(getString(R.string.keyPassword), "")
							.length() == 0) {
						Toast.makeText(getActivity(), getString(R.string.sumPassword),
								Toast.LENGTH_LONG).show();
						return false;
					}
					break;
				default: {
					Toast.makeText(getActivity(), getString(R.string.sumCommunication),
							Toast.LENGTH_LONG).show();
					return false;
				}
				}
			} else if (CommonUtils.stringEquals(model, "One")) {
				if (sharedPreferences.getString(getString(R.string.keyPhoneNumber), "")
						.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.sumPhoneNumber),
							Toast.LENGTH_LONG).show();
					return false;
				}
				if (sharedPreferences.getString(getString(R.string.keyPassword), "")
						.length() == 0) {
					Toast.makeText(getActivity(), getString(R.string.sumPassword),
							Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only Activity contexts are cast. A failed cast is rethrown with a message that names the
		// activity.
		if (context instanceof Activity) {
			Activity ac = (Activity) context;
			try {
				listener = (OnDeviceEventListener) ac;
			} catch (final ClassCastException e) {
				throw new ClassCastException(ac.toString()
						+ " must implement OnDeviceEventListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = getPreferenceManager();
				
		// Must be set before addPreferencesFromResource inflates the layout so the preferences bind to this slot's file
		// rather than the default one.
		preferenceManager.setSharedPreferencesName("device_data_" + ConnectionTaskFragment.pollCount);
		preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
		// This inflates the fields bound to the slot file named just above.
		addPreferencesFromResource(R.layout.device_fragment);

		sharedPreferences = preferenceManager.getSharedPreferences();

		final EditTextPreference prefDeviceName = (EditTextPreference) findPreference(getString(R.string.keyDeviceName));
		final EditTextPreference prefLocation = (EditTextPreference) findPreference(getString(R.string.keyLocation));
		modelPreference = (ListPreference) findPreference(getString(R.string.keyModel));
		communicationPreference = (ListPreference) findPreference(getString(R.string.keyCommunication));

		phoneNumberPreference = (EditTextPreference) findPreference(getString(R.string.keyPhoneNumber));
		ipPreference = (EditTextPreference) findPreference(getString(R.string.keyIP));
		locIpPreference = (EditTextPreference) findPreference(getString(R.string.keyLocIP));
		codePreference = (EditTextPreference) findPreference(getString(R.string.keyCode));
		userPreference = (EditTextPreference) findPreference(getString(R.string.keyUser));
		passwordPreference = (EditTextPreference) findPreference(getString(R.string.keyPassword));
		
	    // For this package name, the model list uses other entry arrays, set before any value is
	    // read.
	    if(getActivity().getPackageName().equals("com.syvoria.bitronic")){
	    	modelPreference.setEntries(R.array.listModelOptionsBITRONIC);
	    	modelPreference.setEntryValues(R.array.listModelValuesBITRONIC);
	    }

		// These values are read once. The layout built from them changes only through
		// onSharedPreferenceChanged.
		String sComm = communicationPreference.getValue();
		String sModel = modelPreference.getValue();
		
		final PreferenceScreen ps = (PreferenceScreen) findPreference("screen_key");

		// The screen is emptied and rebuilt, so the field order follows the order of the add
		// calls. The device name always comes first.
		ps.removeAll();
		ps.addPreference(prefDeviceName);
		// In this branch the model and mode stay editable. For example, model "Unica" with mode
		// "Cloud" gives name, location, model, communication, code, local IP, user and password.
		// An empty model shows only name, location and model.
		if(ConnectionTaskFragment.waiting){
 
		    ps.addPreference(prefLocation);
		    ps.addPreference(modelPreference);
		    if(CommonUtils.stringEquals(sModel, "One")){
				ps.addPreference(phoneNumberPreference);
				ps.addPreference(passwordPreference);
			}
			if(CommonUtils.stringEquals(sModel, "Unica") ||
	 	    	CommonUtils.stringEquals(sModel, "Dogma") ||
	 	    	CommonUtils.stringEquals(sModel, "SELENE") ||
	 	    	CommonUtils.stringEquals(sModel, "VEGA/HUB")	){
	 	    	
				ps.addPreference(communicationPreference);
			    if(CommonUtils.stringEquals(sComm, "Web")){
			    	ps.addPreference(codePreference);
			    	ps.addPreference(ipPreference);
			    	ps.addPreference(locIpPreference);
			    	ps.addPreference(userPreference);
			    	ps.addPreference(passwordPreference);
			    }
			    if(CommonUtils.stringEquals(sComm, "Cloud")){
			    	ps.addPreference(codePreference);
			    	ps.addPreference(locIpPreference);
			    	ps.addPreference(userPreference);
			    	ps.addPreference(passwordPreference);
			    }
			    if(CommonUtils.stringEquals(sComm, "SMS")){
			    	ps.addPreference(phoneNumberPreference);
				    ps.addPreference(userPreference);
			    	ps.addPreference(passwordPreference);
			    }
			}
		} else {
			// Here the model and mode are locked, so the layout follows the stored values.
			communicationPreference.setEnabled(false);
			modelPreference.setEnabled(false);
			if (savedInstanceState == null) {
				// Restore the stored credentials and remember the current values
				sharedPreferences.edit().putString(getString(R.string.keyUser),
						ConnectionTaskFragment.slotNames[ConnectionTaskFragment.pollCount]).commit();
				sharedPreferences.edit().putString(getString(R.string.keyPassword),
						ConnectionTaskFragment.slotValues[ConnectionTaskFragment.pollCount]).commit();
				// Copies the field texts, as loaded, into the shared commandQueue.
				ConnectionTaskFragment.commandQueue.deviceName = prefDeviceName.getText();
				ConnectionTaskFragment.commandQueue.location = prefLocation.getText();
				ConnectionTaskFragment.commandQueue.model = modelPreference.getValue();
				ConnectionTaskFragment.commandQueue.communication = communicationPreference.getValue();
				ConnectionTaskFragment.commandQueue.phoneNumber = phoneNumberPreference.getText();
				ConnectionTaskFragment.commandQueue.ip = ipPreference.getText();
				ConnectionTaskFragment.commandQueue.locIp = locIpPreference.getText();
				ConnectionTaskFragment.commandQueue.code = codePreference.getText();
				ConnectionTaskFragment.commandQueue.user = userPreference.getText();
				ConnectionTaskFragment.commandQueue.password = passwordPreference.getText();
			}
		    ps.addPreference(prefLocation);
		    // Tunnel shows only location, user and password, and hides the model.
		    if(CommonUtils.stringEquals(sComm, "Tunnel")) {
			    ps.addPreference(userPreference);
			    ps.addPreference(passwordPreference);
			} else {
			    ps.addPreference(modelPreference);
				if(! CommonUtils.stringEquals(sModel, "One")) {
					if(!(CommonUtils.stringEquals(sModel, "Unica") ||
							CommonUtils.stringEquals(sModel, "Dogma") ||
							CommonUtils.stringEquals(sModel, "SELENE") ||
							CommonUtils.stringEquals(sModel, "VEGA/HUB")	)
						){
						// Stores "Unica" for a model that is neither in the group nor "One", for
						// example an empty one. sModel keeps its old value for this pass. The
						// change listener is registered only in onResume, so it does not see this
						// write.
						preferenceManager.getSharedPreferences().edit().putString( getString(R.string.keyModel), "Unica" ).commit();
					}
					ps.addPreference(communicationPreference);
					if(CommonUtils.stringEquals(sComm, "Web")){
						ps.addPreference(codePreference);
						ps.addPreference(ipPreference);
						ps.addPreference(locIpPreference);
						ps.addPreference(userPreference);
						ps.addPreference(passwordPreference);
					}
					if(CommonUtils.stringEquals(sComm, "Cloud")){
						ps.addPreference(codePreference);
						ps.addPreference(locIpPreference);
						ps.addPreference(userPreference);
						ps.addPreference(passwordPreference);
					}
					if(CommonUtils.stringEquals(sComm, "SMS")){
						ps.addPreference(phoneNumberPreference);
						ps.addPreference(userPreference);
						ps.addPreference(passwordPreference);
					}
				} else {
			    	// "One" shows only the phone number and password after the model.
			    	ps.addPreference(phoneNumberPreference);
			    	ps.addPreference(passwordPreference);
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		final View view = super.onCreateView(inflater, container, state);
		if (view != null) {
			// The background is applied only when the superclass created a view.
			view.setBackgroundResource(R.drawable.back_shape);
		}
		return view;
	}

	/**
	 * Runs for any key changed in the slot file while the fragment is resumed, but acts only on
	 * keys whose field is on screen right now. A text field gets its new value as its summary,
	 * masked for the password. A list field gets its summary, then fields are added or removed for
	 * the new value, edits are committed and all summaries are refreshed.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		int caseVal = -1;

		final PreferenceScreen ps = (PreferenceScreen) findPreference("screen_key");
		Preference pref;

		if ((pref = findPreference(key)) != null) {

			// The exact class comparison means subclasses of these preference types are not
			// matched.
			if (pref.getClass() == EditTextPreference.class) {

				String val = "";
				if (key.equals(getString(R.string.keyPassword))) {
					final StringBuilder star = new StringBuilder(
							sharedPreferences.getString(key, "").length());
					for (int i = 0; i < sharedPreferences
							.getString(key, "").length(); i++)
						star.append("*");
					val = star.toString();
				} else
					val = sharedPreferences.getString(key, "");

				pref.setSummary(val);
			}

			if (pref.getClass() == ListPreference.class) {

				SharedPreferences.Editor edit = sharedPreferences.edit();

				pref.setSummary(sharedPreferences.getString(key, ""));

				String value = sharedPreferences.getString(key, "");
				// Model and mode values share one mapping because their values do not overlap. For
				// example, "Cloud" gives 1, which adds code, local IP, user and password and
				// removes IP and phone number. "Tunnel" or an unknown value gives -1 and changes
				// no fields.
				if (value.equals("Web"))
					caseVal = 0;
				else if (value.equals("Cloud"))
					caseVal = 1;
				else if (value.equals("SMS"))
					caseVal = 2;
				else if (value.equals("Unica") ||
						value.equals("Dogma") ||
						value.equals("SELENE") ||
						value.equals("VEGA/HUB"))
					caseVal = 3;
				else if (value.equals("One"))
					caseVal = 4;

				switch (caseVal) {
				case 0: {
					ps.addPreference(this.codePreference);
					ps.addPreference(this.ipPreference);
					ps.addPreference(this.locIpPreference);
					ps.addPreference(this.userPreference);
					ps.addPreference(this.passwordPreference);
					ps.removePreference(this.phoneNumberPreference);
					break;
				}
				case 1: {
					ps.addPreference(this.codePreference);
					ps.addPreference(this.locIpPreference);
					ps.addPreference(this.userPreference);
					ps.addPreference(this.passwordPreference);
					ps.removePreference(this.ipPreference);
					ps.removePreference(this.phoneNumberPreference);
					break;
				}
				case 2: {
					ps.addPreference(this.phoneNumberPreference);
					ps.addPreference(this.userPreference);
					ps.addPreference(this.passwordPreference);
					ps.removePreference(this.ipPreference);
					ps.removePreference(this.locIpPreference);
					ps.removePreference(this.codePreference);
					break;
				}
				case 3: {

					// Choosing a grouped model shows the mode list, hides every mode-specific
					// field and clears the stored mode, so a mode must be picked again.
					ps.addPreference(this.communicationPreference);
					ps.removePreference(this.codePreference);
					ps.removePreference(this.phoneNumberPreference);
					ps.removePreference(this.ipPreference);
					ps.removePreference(this.locIpPreference);
					ps.removePreference(this.userPreference);
					ps.removePreference(this.passwordPreference);

					// Committing this removal notifies registered listeners, this one included,
					// with the communication key.
					edit.remove(getString(R.string.keyCommunication));

					break;
				}
				case 4: {
					// "One" removes the mode from both the screen and storage, then shows phone
					// number and password.
					ps.removePreference(this.communicationPreference);
					ps.removePreference(this.codePreference);
					ps.removePreference(this.ipPreference);
					ps.removePreference(this.locIpPreference);
					ps.removePreference(this.userPreference);
					ps.addPreference(this.phoneNumberPreference);
					ps.addPreference(this.passwordPreference);

					edit.remove(getString(R.string.keyCommunication));
					break;
				}
				default:
					break;
				}

				// A single commit covers every branch, including the removals above.
				edit.commit();

				// Refreshes all summaries, including those of fields just added back.
				updateSummaries( ConnectionTaskFragment.pollCount );
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so changes are only tracked while the fragment is
		// resumed.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the current screen in shared static state on each resume.
		ConnectionTaskFragment.dataHolder = Screen.NEW_EDIT_DEVICE;
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Nothing extra is saved; field values already live in the slot's preferences file.
		super.onSaveInstanceState(state);
	}

}
