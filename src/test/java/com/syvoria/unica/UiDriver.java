package com.syvoria.unica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import java.util.concurrent.Callable;

import com.syvoria.almaroma.R;

/** Drives the app's screens the way a user does (shared by the tests and the start). */
class UiDriver {

	/** Fills the new-device form of a panel on this machine and saves it. */
	static void addDevice(MainActivity activity, int port, String password) {
		shadowOf(activity).clickMenuItem(R.id.action_new);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.NEW_EDIT_DEVICE, ConnectionTaskFragment.dataHolder);
		DeviceSettingsFragment form = (DeviceSettingsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyDeviceName))).setText("Home panel");
		((ListPreference) form.findPreference(activity.getString(R.string.keyModel))).setValue("Unica");
		((ListPreference) form.findPreference(activity.getString(R.string.keyCommunication))).setValue("Web");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyIP))).setText("127.0.0.1:" + port);
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyCode))).setText("1234");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyUser))).setText("installer");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyPassword))).setText(password);
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
	}

	/** Taps the first device of the list. */
	static void openFirstDevice(MainActivity activity) {
		ListView list = activity.headlinesFragment.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** Runs the main looper until the condition holds (15 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
