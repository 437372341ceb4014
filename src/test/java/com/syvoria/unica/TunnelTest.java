package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.syvoria.almaroma.R;
import com.syvoria.common.BaseFragment;
import com.syvoria.stubs.AccountServer;
import com.syvoria.stubs.PanelSimulator;

/** An account's device list from the account server, and a panel session through its tunnel. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private PanelSimulator panel;
	private AccountServer server;
	private File accounts;
	private ActivityController<MainActivity> controller;

	@Before
	public void startServers() throws Exception {
		// Started first: writeAccounts reads its port.
		panel = PanelSimulator.start(new File("stubs/panel/sample-panel.txt"), 0);
		accounts = dir.newFile("accounts.txt");
		// Two devices, D1 and D2, under account A17 with sid S-1.
		writeAccounts("D1|Casa al mare", "D2|Ufficio");
		// The server parses the file here, so a malformed line fails setup; it rereads the file at
		// every connection.
		server = AccountServer.start(accounts, 0);
	}

	@After
	public void stopAll() {
		// Null when a test failed before building an activity.
		if (controller != null) close(controller);
		server.close();
		panel.close();
	}

	/** The account A17 (sid S-1) with the devices "id|descr", each relaying to the panel simulator. */
	private void writeAccounts(String... devices) throws Exception {
		StringBuilder text = new StringBuilder("account|A17|S-1\n");
		for (String d : devices)
			text.append("device|").append(d).append("|P-1234|127.0.0.1:").append(panel.getPort()).append('\n');
		Files.write(accounts.toPath(), text.toString().getBytes("UTF-8"));
	}

	/** Imports a settings file as the user does: Settings, "Load settings from a file", the file from the picker; the app restarts unlocked. */
	private MainActivity importSettings(String uid, String sid) throws Exception {
		File file = dir.newFile();
		// ipco points the app at the account server, so the import triggers a device-list query.
		Files.write(file.toPath(), ("uid=" + uid + "\nsid=" + sid + "\nipco=127.0.0.1:" + server.getPort() + "\n").getBytes("UTF-8"));
		MainActivity main = controller.get();
		((NavigationDrawerFragment) main.getFragmentManager().findFragmentById(R.id.navigation_drawer)).selectItem(1);
		// Lets the drawer's fragment change commit before shown reads the main pane.
		shadowOf(Looper.getMainLooper()).idle();
		BaseFragment settings = (BaseFragment) shown(main);
		ListView list = (ListView) settings.getView();
		// Clicks the row whose adapter item is the load preference.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == settings.findPreference("load_settings_file"))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		// The activity must finish; the next step reads the activity it started.
		assertTrue(main.isFinishing());

		SetupMailActivity setup = Robolectric.buildActivity(SetupMailActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		setup.findViewById(R.id.setupMailChoose).performClick();
		// Answers the picker as if the user chose the settings file.
		shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		Intent restart = shadowOf(setup).getNextStartedActivity();
		assertEquals("reload_list", restart.getAction());
		// The old activity is closed before its replacement takes the single controller field.
		close(controller);
		// loginok true starts the restarted activity unlocked.
		controller = Robolectric.buildActivity(MainActivity.class, restart.putExtra("loginok", true)).setup();
		return controller.get();
	}

	/** The subtitles of the device list (a Tunnel slot shows its code and descr). */
	private static List<String> devices(MainActivity activity) {
		List<String> rows = new ArrayList<>();
		// An empty list while the fragment or adapter isn't built yet, so polling callers get no
		// exception.
		if (activity.headlinesFragment == null || activity.headlinesFragment.getListAdapter() == null) return rows;
		ListView list = activity.headlinesFragment.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.secondLine)).getText().toString());
		return rows;
	}

	/** An imported account brings its devices; a later import without one drops it; an unknown account is refused. */
	@Test
	public void importedAccountListsItsDevices() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup();
		MainActivity activity = importSettings("A17", "S-1");
		waitFor(() -> devices(activity).size() == 2);
		// Exact row text: model, the code label with codper P-1234, then descr.
		assertEquals("Tunnel, " + activity.getString(R.string.titCode) + ": P-1234, Casa al mare, ", devices(activity).get(0));
		assertTrue(devices(activity).get(1).contains("Ufficio"));

		// Rewritten mid-test; the next import sees one device, since the server rereads the file.
		writeAccounts("D1|Casa al mare");
		MainActivity again = importSettings("A17", "S-1");
		waitFor(() -> devices(again).size() == 1);
		assertTrue(devices(again).get(0).contains("Casa al mare"));

		// B99 is not in the file, so the server answers "unknown account".
		MainActivity refused = importSettings("B99", "S-1");
		waitFor(() -> refused.getString(R.string.connError).equals(ShadowToast.getTextOfLatestToast()));
		// The list still shows the one device from the previous import.
		waitFor(() -> devices(refused).size() == 1);
	}

	/** Through the tunnel, a Tunnel slot asks for its name and credentials first, then opens its panel's home. */
	@Test
	public void tunnelSlotOpensPanelHome() throws Exception {
		// Stores the account directly instead of going through the import UI.
		RuntimeEnvironment.getApplication().getSharedPreferences("device_data_", Context.MODE_PRIVATE).edit()
				.putString("uid", "A17").putString("mvsNetSid", "S-1")
				.putString("ipco", "127.0.0.1:" + server.getPort()).commit();
		controller = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup();
		MainActivity activity = controller.get();
		waitFor(() -> devices(activity).size() == 2);

		openFirstDevice(activity);
		shadowOf(Looper.getMainLooper()).idle();
		// The first tap on an unconfigured Tunnel slot opens the device form rather than
		// connecting.
		assertEquals(Screen.NEW_EDIT_DEVICE, ConnectionTaskFragment.dataHolder);
		DeviceSettingsFragment form = (DeviceSettingsFragment) shown(activity);
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyDeviceName))).setText("Mare");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyUser))).setText("installer");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyPassword))).setText("secret");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		// Saving returns to the list.
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);

		openFirstDevice(activity);
		// The second tap connects through the server's relay to the panel simulator.
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		assertEquals("Casa", ((TextView) activity.findViewById(R.id.idArea0)).getText().toString().trim());
		assertEquals(ConnectionState.isConnected, activity.getConnectionState());
	}
}
