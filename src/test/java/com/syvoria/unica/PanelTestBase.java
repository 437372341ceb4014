package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;

import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.syvoria.stubs.PanelSimulator;

/** The sample panel on a free port and the app started unlocked; closing the app ends its panel session. */
abstract class PanelTestBase {

	protected PanelSimulator panel;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the simulator take a free port; tests read it back with getPort.
		panel = PanelSimulator.start(new File("stubs/panel/sample-panel.txt"), 0);
		// loggedIn() starts MainActivity past the PIN login.
		controller = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup();
		activity = controller.get();
	}

	@After
	public void closeApp() {
		// The app closes before the panel, so its session ends while the panel is still listening.
		close(controller);
		panel.close();
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected ListView list() {
		// Only for screens shown as a ListFragment; others fail the cast.
		return ((ListFragment) shown(activity)).getListView();
	}

	/** Goes back from a screen to home. */
	protected void back() throws Exception {
		activity.onBackPressed();
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
	}
}
