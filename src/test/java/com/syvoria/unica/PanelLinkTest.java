/*
 * Checks the connection to the panel simulator that PanelTestBase sets up. The first test
 * connects, reads area 0's name and the disarmed state on home, goes back to the list, and
 * reconnects. The second test stores a wrong password and expects access to be refused.
 */
package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.syvoria.almaroma.R;

/** Add a panel, connect to it through the panel simulator, see home, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class PanelLinkTest extends PanelTestBase {

	@Test
	public void connectShowsAreasThenDisconnects() throws Exception {
		connect(activity, panel.getPort());
		TextView firstArea = (TextView) activity.findViewById(R.id.idArea0);
		assertEquals("Casa", firstArea.getText().toString().trim());
		TextView state = (TextView) activity.findViewById(R.id.homeArmed);
		assertEquals(activity.getString(R.string.homeDisarmed), state.getText().toString());
		assertEquals(ConnectionState.isConnected, activity.getConnectionState());

		// Back on home closes the session; the worker stays and serves the next connection.
		activity.onBackPressed();
		// Back on home ends the session asynchronously, so the test waits for the list screen
		// before checking the poll counter.
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.DEVICE_LIST);
		assertEquals(-1, ConnectionTaskFragment.pollCount);
		// The simulator's session count must reach zero, so the panel side has also seen the
		// logout.
		waitFor(() -> panel.loggedInSessions() == 0);
		assertNotEquals(ConnectionState.isConnected, activity.getConnectionState());
		openFirstDevice(activity);
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		// Exactly one session after reconnecting shows that the earlier one was not left open
		// beside the new one.
		assertEquals(1, panel.loggedInSessions());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		addDevice(activity, panel.getPort(), "wrong");
		openFirstDevice(activity);
		// The refusal comes back as a toast, so the test polls the latest toast text. It then
		// checks that the app stayed on the device list.
		waitFor(() -> activity.getString(R.string.comAccessDenied).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
	}
}
