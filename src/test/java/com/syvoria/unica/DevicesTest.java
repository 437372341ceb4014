/*
 * Drives MainActivity under Robolectric through the device list and its forms. Each test starts
 * the activity, adds or fills a device through UiDriver, and taps list rows, dialog buttons and
 * menu items. After each tap it idles the main looper so the posted work runs before the asserts.
 * Results are read in three places: the static fields of ConnectionTaskFragment (dataHolder,
 * slotNames, slotValues, connection), the list adapter, and per-device shared preferences files
 * such as device_data_0. Calling start a second time within one test is how a test checks what
 * survives a relaunch.
 */
package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.syvoria.almaroma.R;
import com.syvoria.stubs.PanelSimulator;

/** The device list's edit and delete, auto-connect, the form's checks and the credential token. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * Only autoConnectOpensFirstDeviceAtStart starts the simulator, so in every other test this
	 * stays null and tearDown skips it.
	 */
	private PanelSimulator panel;
	/**
	 * Holds the activity of the latest start; start and tearDown close it, so at most one activity
	 * from this class is alive at a time.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		// Both fields are null-checked because a test can fail before setting either, and only one
		// test sets panel.
		if (controller != null) close(controller);
		if (panel != null) panel.close();
	}

	/** Starts MainActivity unlocked, closing the one started before (a new start of the app). */
	private MainActivity start() {
		// The activity of the earlier start is closed first, so the statics asserted after a
		// second start reflect what the new activity loaded.
		if (controller != null) close(controller);
		// setup() takes the activity through create, start, resume and visible, so the list is
		// ready when this returns.
		controller = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup();
		return controller.get();
	}

	/** Long-presses the first device and taps a button (DialogInterface.BUTTON_*) of the dialog that opens. */
	private static void longPressFirstDevice(MainActivity activity, int button) {
		ListView list = activity.headlinesFragment.getListView();
		// Calls the long-click listener directly with a freshly built view for row 0 and id 0,
		// instead of simulating a touch. The list must already hold at least one device.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		// In these tests the positive button of this dialog opens the edit form, and the negative
		// one leads to a second delete confirmation dialog.
		answer(button);
	}

	/**
	 * Always acts on the latest AlertDialog, so it must be called right after the action that
	 * opened the dialog it is meant to answer.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		// The main looper is paused under Robolectric, so the click's posted work only runs when
		// the looper is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String firstDeviceName(MainActivity activity) {
		ListView list = activity.headlinesFragment.getListView();
		// Builds a new view for row 0 rather than reading an on-screen child. R.id.firstLine
		// carries the device name, as the rename assertion shows.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.firstLine)).getText().toString();
	}

	private static Context app() {
		// Shared preferences are read through the application rather than the activity, so the
		// checks still work after the activity is closed or replaced.
		return RuntimeEnvironment.getApplication();
	}

	/** Edit shows the stored credentials, saving keeps them encrypted; the next start decrypts them again. */
	@Test
	public void editRenamesDeviceAndCredentialsSurviveRestart() {
		MainActivity activity = start();
		// No simulator runs in this test, so port 8002 is only stored and the test checks only
		// stored fields.
		addDevice(activity, 8002, "secret");
		longPressFirstDevice(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Screen.NEW_EDIT_DEVICE, ConnectionTaskFragment.dataHolder);
		DeviceSettingsFragment form = (DeviceSettingsFragment) shown(activity);
		// The stored user must be shown in the form even though the file keeps credentials only in
		// encrypted form.
		assertEquals("installer", ((EditTextPreference) form.findPreference(activity.getString(R.string.keyUser))).getText());
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyDeviceName))).setText("Garage panel");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		// Save is handled through posted work, so the looper is idled before the screen and list
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
		assertEquals("Garage panel", firstDeviceName(activity));
		// The default "?" tells a missing key apart from an empty one: the password key must exist
		// but be empty, so the plain password is never kept in the file.
		assertEquals("", app().getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getString(activity.getString(R.string.keyPassword), "?"));

		// A fresh start must decrypt the token again and fill slot 0, which the next two lines
		// check.
		activity = start();
		assertEquals("Garage panel", firstDeviceName(activity));
		assertEquals("installer", ConnectionTaskFragment.slotNames[0]);
		assertEquals("secret", ConnectionTaskFragment.slotValues[0]);
	}

	/** A credential token made on another phone (another instance id) is refused at start and all tokens are wiped. */
	@Test
	public void tokenOfAnotherPhoneIsRefusedAtStart() {
		addDevice(start(), 8002, "secret");
		// commit() writes synchronously, so the changed instance id is already on disk when the
		// next start reads it.
		app().getSharedPreferences("instance_id", Context.MODE_PRIVATE).edit().putString("id", "0ther1phone").commit();
		MainActivity activity = start();
		// The toast carries the device number after errDataUser, here 1 for the only device.
		assertEquals(activity.getString(R.string.errDataUser) + " (iddev=1)", ShadowToast.getTextOfLatestToast());
		assertTrue(ConnectionTaskFragment.connection.authFailed);
		assertEquals("", ConnectionTaskFragment.slotNames[0]);
		assertEquals("", ConnectionTaskFragment.slotValues[0]);
		// The token key is emptied rather than removed, which the "?" default would otherwise
		// reveal.
		assertEquals("", app().getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getString("token", "?"));
	}

	/** Delete asks first; No keeps the device, Yes removes it and its slot. */
	@Test
	public void deleteAsksThenEmptiesList() {
		MainActivity activity = start();
		addDevice(activity, 8002, "secret");
		longPressFirstDevice(activity, DialogInterface.BUTTON_NEGATIVE);
		// The negative button of the confirmation dialog must leave the device in place.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, activity.headlinesFragment.getListAdapter().getCount());
		longPressFirstDevice(activity, DialogInterface.BUTTON_NEGATIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, activity.headlinesFragment.getListAdapter().getCount());
		// Deleting clears the whole preferences file of slot 0, not only the credential keys.
		assertTrue(app().getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getAll().isEmpty());
		assertEquals("", ConnectionTaskFragment.slotNames[0]);
	}

	/** The new-device form is not saved without a name; its Delete discards the new slot; made again, a Cloud form keeps its fields. */
	@Test
	public void newDeviceFormNeedsNameAndDeleteDiscardsIt() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_new);
		shadowOf(Looper.getMainLooper()).idle();
		// With the name left empty, save shows the sumDeviceName toast and keeps the form open, as
		// the next three asserts check.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.sumDeviceName), ShadowToast.getTextOfLatestToast());
		assertEquals(Screen.NEW_EDIT_DEVICE, ConnectionTaskFragment.dataHolder);
		assertTrue(shown(activity) instanceof DeviceSettingsFragment);

		((EditTextPreference) ((DeviceSettingsFragment) shown(activity))
				.findPreference(activity.getString(R.string.keyDeviceName))).setText("Draft");
		// Delete is offered on a form that was never saved, and it only has to drop the draft
		// slot.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_delete).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
		assertEquals(0, activity.headlinesFragment.getListAdapter().getCount());
		assertTrue(app().getSharedPreferences("device_data_0", Context.MODE_PRIVATE).getAll().isEmpty());

		fillNewDevice(activity, "Draft", "Cloud", 0, null, "secret");
		// recreate() destroys and rebuilds the activity, as a configuration change would, so the
		// form must be restored with its Cloud-only keyCode field.
		controller.recreate();
		assertNotNull(((DeviceSettingsFragment) shown(controller.get())).findPreference(activity.getString(R.string.keyCode)));
	}

	/** With auto-connect set on the Settings screen, the next start connects to the first device and shows its home. */
	@Test
	public void autoConnectOpensFirstDeviceAtStart() throws Exception {
		// The device is added with whatever port getPort reports, so the test does not depend on
		// the argument given here.
		panel = PanelSimulator.start(new File("stubs/panel/sample-panel.txt"), 0);
		MainActivity activity = start();
		addDevice(activity, panel.getPort(), "secret");
		((NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer)).selectItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		((CheckBoxPreference) ((SetupPreferenceFragment) shown(activity))
				.findPreference(activity.getString(R.string.key_autoconnect))).setChecked(true);
		// Back leaves the settings and returns to the device list; the checkbox value has to be
		// stored by then to be seen on the next start.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);

		start();
		// The connection finishes asynchronously, so the test polls for the HOME screen instead of
		// asserting right away.
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		assertEquals(ConnectionState.isConnected, controller.get().getConnectionState());
	}
}
