/*
 * Checks that data sent by the sample panel reaches the screens, and that commands from the
 * screens change the panel's state. Before each test connectToPanel opens a session to the
 * simulator provided by PanelTestBase; the tests then tap home controls or open a screen with
 * tapOnHomeTab or showHomeTab. Answers from the panel arrive asynchronously. So before reading
 * views, tests poll with waitFor on ConnectionTaskFragment's statics (dataHolder, panelData,
 * selectedIndex, pendingIndex, connection.pendingPhotos) or on a view's state. Drawable ids from
 * iconOf tell the shown state of zones, outputs and utility rows.
 */
package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.syvoria.almaroma.R;

/** On the sample panel: what the panel sends through Connect's callbacks shows on the screens. */
@RunWith(RobolectricTestRunner.class)
public class PanelScreensTest extends PanelTestBase {

	/**
	 * Runs before each test, so every test begins with a live session to the simulator.
	 */
	@Before
	public void connectToPanel() throws Exception {
		connect(activity, panel.getPort());
	}

	/** The garage (armed) is disarmed and armed again; the home controls follow setAreaStato. */
	@Test
	public void disarmAndArmAnArea() throws Exception {
		activity.findViewById(R.id.idArea1).performClick();
		settle();
		// Tapping the second area control only selects it; the buttons below then reflect the
		// garage, which the sample holds as armed.
		assertEquals(1, ConnectionTaskFragment.selectedIndex);
		assertEquals(activity.getString(R.string.homeArmedTot), text(R.id.homeArmed));
		// The arm button is disabled while the selected area is already armed.
		assertFalse(activity.findViewById(R.id.homeArmAll).isEnabled());

		activity.findViewById(R.id.homeDisarm).performClick();
		// The state changes in panelData only after the panel answers, so the test waits on the
		// model before checking the home controls.
		waitFor(() -> ConnectionTaskFragment.panelData.areas[1].areaState == AlarmPanel.AreaState.AREA_DISARMED);
		assertEquals(activity.getString(R.string.homeDisarmed), text(R.id.homeArmed));
		assertFalse(activity.findViewById(R.id.homeDisarm).isEnabled());

		activity.findViewById(R.id.homeArmAll).performClick();
		waitFor(() -> ConnectionTaskFragment.panelData.areas[1].areaState == AlarmPanel.AreaState.AREA_ARMED);
		assertEquals(activity.getString(R.string.homeArmedTot), text(R.id.homeArmed));
		assertTrue(activity.findViewById(R.id.homeDisarm).isEnabled());
		// pendingIndex reads -1 once the arm and disarm round trips have finished.
		assertEquals(-1, ConnectionTaskFragment.pendingIndex);
	}

	/** Arming the house with the kitchen window open asks to force it; forcing arms it and goes back home. */
	@Test
	public void openZoneAsksToForceArming() throws Exception {
		activity.findViewById(R.id.homeArmAll).performClick();
		// The sample has an open zone in the house, so arming leads to the FORCE_INS screen
		// instead of arming at once.
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.FORCE_INS);
		assertEquals("Casa", text(R.id.forceInsAreaTitle));
		row(list(), R.id.anom_tv, "3 Finestra cucina");
		// Nothing is armed until the user forces it.
		assertEquals(AlarmPanel.AreaState.AREA_DISARMED, ConnectionTaskFragment.panelData.areas[0].areaState);

		activity.findViewById(R.id.forceInsButt).performClick();
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		assertEquals(AlarmPanel.AreaState.AREA_ARMED, ConnectionTaskFragment.panelData.areas[0].areaState);
		// The area name in the toast comes before homeAreaArmed, joined by " - ".
		assertEquals("Casa - " + activity.getString(R.string.homeAreaArmed), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.homeArmedTot), text(R.id.homeArmed));
	}

	/** Zones and outputs lists show what the panel sent; enabling a zone and switching an output on. */
	@Test
	public void zonesAndOutputs() throws Exception {
		tapOnHomeTab(activity, 4, R.id.sys_zone);
		assertEquals(Screen.ZONES, ConnectionTaskFragment.dataHolder);
		View window = row(list(), R.id.zoneName, "Finestra cucina");
		assertEquals(R.drawable.ic_porta_aperta, iconOf(window.findViewById(R.id.zoneOpen)));
		assertEquals(R.drawable.ic_porta_chiusa, iconOf(row(list(), R.id.zoneName, "Ingresso").findViewById(R.id.zoneOpen)));
		assertEquals(8, list().getAdapter().getCount()); // 5 wired and 3 radio zones; the office zone is not visible
		assertEquals(R.drawable.ic_stato_zona_aperto, iconOf(row(list(), R.id.zoneName, "Cancello").findViewById(R.id.zoneEnable)));

		tapRow(list(), R.id.zoneName, "Cancello");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The test waits on zone entry 4 in panelData. The row's icon is read again only after
		// that entry reports enabled.
		waitFor(() -> ConnectionTaskFragment.panelData.zones.get(4).enable == AlarmPanel.ZoneEnable.ZONE_ENABLE_YES);
		assertEquals(R.drawable.ic_stato_zona_chiuso, iconOf(row(list(), R.id.zoneName, "Cancello").findViewById(R.id.zoneEnable)));

		// Back from the zones list returns to home, which must be reached before the Commands tab
		// is used.
		activity.onBackPressed();
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		tapOnHomeTab(activity, 1, R.id.cmd_outputs);
		assertEquals(Screen.OUTPUTS_LIST, ConnectionTaskFragment.dataHolder);
		assertEquals(3, list().getAdapter().getCount()); // the disabled output is left out
		assertEquals(R.drawable.ic_lampa_accesa, iconOf(row(list(), R.id.out_text_view, "Irrigazione").findViewById(R.id.out_image_view)));
		View lights = row(list(), R.id.out_text_view, "Luci giardino");
		assertEquals(R.drawable.ic_lampa_spenta, iconOf(lights.findViewById(R.id.out_image_view)));
		tapRow(list(), R.id.out_text_view, "Luci giardino");
		// The row view taken before the tap is checked again. The icon turns on only after the
		// panel reports the output on.
		waitFor(() -> iconOf(lights.findViewById(R.id.out_image_view)) == R.drawable.ic_lampa_accesa);
	}

	/** Utility rows follow the panel's flags, also one turned on while shown; maintenance toggles; a user opens in detail. */
	@Test
	public void utilityAndUsers() throws Exception {
		// The simulator's pw flag is turned off, and the test waits until panelData reflects it.
		// The utility screen then opens with the set-password row hidden.
		panel.setLocal("pw", 0);
		waitFor(() -> !ConnectionTaskFragment.panelData.pwEnabled);
		tapOnHomeTab(activity, 4, R.id.sys_utility);
		assertEquals(Screen.UTILITY, ConnectionTaskFragment.dataHolder);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llManut).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.llUtilSetPw).getVisibility());
		assertEquals(R.drawable.ic_stato_zona_aperto, iconOf(activity.findViewById(R.id.utilManutImg)));
		// The flag is turned back on while the screen is shown. Once the maintenance toggle's
		// answer arrives, the password row must be visible again.
		panel.setLocal("pw", 1);
		activity.findViewById(R.id.llManut).performClick();
		waitFor(() -> iconOf(activity.findViewById(R.id.utilManutImg)) == R.drawable.ic_stato_zona_chiuso);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llUtilSetPw).getVisibility());

		activity.findViewById(R.id.llManageUsers).performClick();
		settle();
		assertEquals(Screen.USERS_LIST, ConnectionTaskFragment.dataHolder);
		row(list(), R.id.user_name_tv, "Mario Rossi");
		tapRow(list(), R.id.user_name_tv, "Installatore");
		// Tapping a user opens USER_DETAIL. The detail rows must show that user's radio-remote and
		// tag state.
		assertEquals(Screen.USER_DETAIL, ConnectionTaskFragment.dataHolder);
		assertEquals("Installatore", text(R.id.idUsrDetailTitle));
		assertEquals(activity.getString(R.string.util_radiocom_disabil), text(R.id.utilUsrRadiocomSetTv));
		assertEquals(activity.getString(R.string.util_tag_del), text(R.id.utilUsrTagTv));
	}

	/** The complete history shows the lines of setStoricoLinea, with a photo mark where the event has photos. */
	@Test
	public void completeHistory() throws Exception {
		tapOnHomeTab(activity, 3, R.id.history_complete);
		// The history is fetched from the panel, so the screen change is awaited rather than
		// asserted at once.
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HIS_EVENT);
		assertEquals(activity.getString(R.string.hisEventTitle) + " - " + activity.getString(R.string.history_complete),
				text(R.id.hisEventTitle));
		View first = row(list(), R.id.his_zone_event_item, "Disinserimento Casa");
		assertEquals("06/03/2021", ((TextView) first.findViewById(R.id.his_time_event_item)).getText().toString());
		assertEquals("08:15:02", ((TextView) first.findViewById(R.id.his_name_event_item)).getText().toString());
		assertEquals("Installatore", ((TextView) first.findViewById(R.id.his_area_event_item)).getText().toString());
		// A row without photos keeps its photo mark invisible rather than gone.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.his_foto).getVisibility());
		View photo = list().getAdapter().getView(2, null, list());
		assertEquals("Allarme Telecamera giardino", ((TextView) photo.findViewById(R.id.his_zone_event_item)).getText().toString());
		assertEquals(View.VISIBLE, photo.findViewById(R.id.his_foto).getVisibility());
		// The photo mark's tag holds the value 60 taken from the event data.
		assertEquals(60, photo.findViewById(R.id.his_foto).getTag());
		View header = list().getAdapter().getView(10, null, list()); // more may follow the first 10 events
		assertEquals(View.VISIBLE, header.findViewById(R.id.llHeaderProgress).getVisibility());
		// Clicking the header row keeps the history screen open instead of opening an event.
		list().performItemClick(header, 10, 0);
		assertEquals(Screen.HIS_EVENT, ConnectionTaskFragment.dataHolder);
	}

	/** An event's photos open from the history, and the next one is fetched on a swipe; a corrupt cached one is dropped. */
	@Test
	public void historyPhotos() throws Exception {
		// The corrupt file is written before the history opens, under the name the cache uses for
		// this event's photo.
		File corrupt = new File(ConnectionTaskFragment.filesDirPath + "3_60_base64.bin");
		Files.write(corrupt.toPath(), "iVBORw0KG".getBytes());
		tapOnHomeTab(activity, 3, R.id.history_complete);
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HIS_EVENT);
		View photo = list().getAdapter().getView(2, null, list());
		list().performItemClick(photo, 2, 0);
		// The test waits both for the photo screen and for no photo fetch still pending, so the
		// pager is complete.
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.PHOTO && ConnectionTaskFragment.connection.pendingPhotos == 0);
		PhotoFragment photos = (PhotoFragment) shown(activity);
		assertEquals(3, photos.getViewPager().getAdapter().getCount());
		// Moving the pager to the second page starts the fetch of that page's photo. The test then
		// waits for pending fetches to reach zero again.
		photos.getViewPager().setCurrentItem(1);
		waitFor(() -> ConnectionTaskFragment.connection.pendingPhotos == 0);
		View page = photos.getViewPager().findViewWithTag(2);
		assertEquals(View.VISIBLE, page.findViewById(R.id.idPhotoToDisplay).getVisibility());
		assertNotNull(((ImageView) page.findViewById(R.id.idPhotoToDisplay)).getDrawable());
		// The corrupt cached file must be deleted by the time the photos are shown.
		assertFalse(corrupt.exists());
	}

	/** A camera zone's photo is fetched and shown, again after going back to the list. */
	@Test
	public void zonePhotoIsShownEachTime() throws Exception {
		tapOnHomeTab(activity, 2, R.id.ima_photo);
		// Runs twice: the photo must be fetched and shown again after going back, not only on the
		// first visit.
		for (int i = 0; i < 2; i++) {
			tapRow(list(), R.id.zonePhotoName, "Telecamera giardino");
			waitFor(() -> ConnectionTaskFragment.connection.pendingPhotos == 0
					&& activity.findViewById(R.id.idPhotoToDisplay).getVisibility() == View.VISIBLE);
			assertNotNull(((ImageView) activity.findViewById(R.id.idPhotoToDisplay)).getDrawable());
			activity.onBackPressed();
			waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.PHOTO_LIST);
		}
	}

	/** Anomalies, alarmed zones, manage, GSM and vigil open from their entries and show the panel's data. */
	@Test
	public void otherPanelScreensOpen() throws Exception {
		// Each screen is opened from its home entry, and back() returns to home before the next
		// one opens.
		tapOnHomeTab(activity, 0, R.id.homeException);
		row(list(), R.id.anom_tv, "Batteria sirena esterna bassa");
		back();
		tapOnHomeTab(activity, 0, R.id.homeAlarmList);
		row(list(), R.id.anom_tv, "Finestra cucina aperta");
		back();
		tapOnHomeTab(activity, 0, R.id.homeManageId);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.man_smoke_redirect).getVisibility());
		back();

		tapOnHomeTab(activity, 4, R.id.sys_gsm);
		// The credit is shown with a comma as the decimal separator and the currency after the
		// amount.
		assertEquals("12,50 EUR", text(R.id.idRemainingCredit));
		back();

		showHomeTab(activity, 5);
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		settle();
		// The edit menu item on tab 5 opens the vigil settings as EDIT_VIGIL.
		assertEquals(Screen.EDIT_VIGIL, ConnectionTaskFragment.dataHolder);
		// it edits the open device's file, the one the vigil tab reads
		assertEquals("device_data_0", ((VigilSettingsFragment) shown(activity)).getPreferenceManager().getSharedPreferencesName());
	}
}
