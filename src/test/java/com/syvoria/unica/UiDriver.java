package com.syvoria.unica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.android.controller.ActivityController;

import com.syvoria.almaroma.R;

/** Drives the app's screens the way a user does (shared by the tests and the start). */
class UiDriver {

	/** Fills the new-device form of a panel on this machine and saves it. */
	static void addDevice(MainActivity activity, int port, String password) {
		// A panel on this machine is reached over "Web" at the IP pref.
		addDevice(activity, "Web", R.string.keyIP, "127.0.0.1:" + port, password);
	}

	/** Fills the new-device form of a Unica reached by communication at address (the pref addressKey) and saves it. */
	static void addDevice(MainActivity activity, String communication, int addressKey, String address, String password) {
		fillNewDevice(activity, "Home panel", communication, addressKey, address, password);
		// Saving returns to the device list, as checked below.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
	}

	/** Opens the new-device form and fills it for a Unica named name, reached by communication at address (the pref addressKey; 0: none). */
	static void fillNewDevice(MainActivity activity, String name, String communication, int addressKey, String address, String password) {
		shadowOf(activity).clickMenuItem(R.id.action_new);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.NEW_EDIT_DEVICE, ConnectionTaskFragment.dataHolder);
		DeviceSettingsFragment form = (DeviceSettingsFragment) shown(activity);
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyDeviceName))).setText(name);
		((ListPreference) form.findPreference(activity.getString(R.string.keyModel))).setValue("Unica");
		((ListPreference) form.findPreference(activity.getString(R.string.keyCommunication))).setValue(communication);
		// addressKey 0 means the communication has no address pref to fill.
		if (addressKey != 0)
			((EditTextPreference) form.findPreference(activity.getString(addressKey))).setText(address);
		EditTextPreference code = (EditTextPreference) form.findPreference(activity.getString(R.string.keyCode));
		if (code != null) // the form has no code for SMS
			code.setText("1234");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyUser))).setText("installer");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyPassword))).setText(password);
	}

	/** Taps the first device of the list. */
	static void openFirstDevice(MainActivity activity) {
		ListView list = activity.headlinesFragment.getListView();
		// The row comes from the adapter rather than the laid-out list, so this also works before
		// layout. It always opens position 0.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** The intent that starts MainActivity already unlocked, as LoginActivity does. */
	static Intent loggedIn() {
		// Skips the PIN screen.
		return new Intent(Intent.ACTION_MAIN).putExtra("loginok", true);
	}

	/** Runs the main looper until the condition holds (15 s at most). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			// Fails only after the condition is still false past the 15 s deadline.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// Idling runs only the main looper. The sleep gives network and background threads
			// time to deliver.
			Thread.sleep(20);
		}
		// Runs whatever the change that met the condition posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds the panel on this machine, opens it and waits for its home. */
	static void connect(MainActivity activity, int port) throws Exception {
		addDevice(activity, port, "secret");
		openFirstDevice(activity);
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
	}

	/** Closes the app as the user does: its onDestroy disconnects from the panel. */
	static void close(ActivityController<MainActivity> controller) {
		// finish first, so onDestroy runs with isFinishing() true, as when the user leaves.
		controller.get().finish();
		controller.pause().stop().destroy();
	}

	/** Taps a tab title of the home pager. */
	static void showHomeTab(MainActivity activity, int tab) {
		// The tab titles are the children of the first child of sliding_tabs2.
		ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs2)).getChildAt(0);
		strip.getChildAt(tab).performClick();
		settle();
	}

	/** Shows a tab of the home pager and taps one of its entries. */
	static void tapOnHomeTab(MainActivity activity, int tab, int id) {
		showHomeTab(activity, tab);
		activity.findViewById(id).performClick();
		settle();
	}

	/** The screen in the main pane. */
	static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The laid-out row of a list whose text view textId shows text. */
	static View row(ListView list, int textId, String text) {
		// Settling first gives the list laid-out children. Only rows on screen are searched, so a
		// row scrolled out is not found.
		settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(textId);
			if (t != null && text.equals(t.getText().toString().trim())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the row of a list whose text view textId shows text. */
	static void tapRow(ListView list, int textId, String text) {
		View row = row(list, textId, text);
		list.performItemClick(row, list.getPositionForView(row), 0);
		settle();
	}

	/** The drawable resource an image view shows. */
	static int iconOf(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** Runs the main looper a little (layout passes and short delays such as the area switch). */
	static void settle() {
		// Moves the looper clock 200 ms ahead, running tasks delayed within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}
}
