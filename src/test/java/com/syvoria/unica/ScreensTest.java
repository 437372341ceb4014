/*
 * Four Robolectric tests drive single activities outside any panel connection by clicking views
 * and menu items. Each reads the outcome from Robolectric shadows (the next started intent, the
 * latest toast, the options menu) and from the static ConnectionTaskFragment.dataHolder that names
 * the current screen. Work posted to the main looper is only seen after an explicit idle, so
 * actions that change fragments or menus are followed by one before asserting. MainActivity is
 * built with the loggedIn() intent so that it opens past the PIN screen.
 */
package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.eclipse.paho.android.service.MqttService;

import com.syvoria.almaroma.R;

/** The screens outside a panel: login errors, drawer, on-demand countdown, full-screen photo. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Gives each test a fresh directory that is deleted afterwards; the photo test writes its file
	 * here and relies on a second name in it not existing.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A wrong PIN keeps the login screen and clears the field. */
	@Test
	public void wrongPinStaysOnLogin() {
		// The intent carries 12345 under loginpin, so the 54321 typed below does not match it.
		Intent login = new Intent().putExtra("loginpin", "12345");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		EditText pin = (EditText) activity.findViewById(R.id.loginPin);
		pin.setText("54321");
		activity.findViewById(R.id.loginOk).performClick();
		// No started activity and no finish together show that the login did not hand over to the
		// main screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		assertEquals("", pin.getText().toString());
		assertEquals(activity.getString(R.string.login_wrong_pin), ShadowToast.getTextOfLatestToast());
	}

	/** The action bar's drawer button opens the drawer, whose rows open Settings and About; Back returns to the device list. */
	@Test
	public void drawerOpensSettingsAndAbout() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup().get();
		NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		ListView rows = (ListView) drawer.getView();
		// android.R.id.home is the action bar's home button; clickMenuItem returns true only if
		// the activity handled it.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		// One second of looper time lets the drawer's open animation run; computeScroll then
		// applies the settled position, so isDrawerVisible reads the final state rather than the
		// start of the slide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawerLayout.computeScroll();
		assertTrue(drawerLayout.isDrawerVisible(GravityCompat.START));
		// Row 1 is expected to open Settings and row 2 About; the row index is passed as both
		// position and id.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawerLayout.computeScroll();
		assertFalse(drawerLayout.isDrawerVisible(GravityCompat.START));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof SetupPreferenceFragment);
		assertEquals(Screen.SETTINGS, ConnectionTaskFragment.dataHolder);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);

		// The drawer is not waited on here, because the row click reaches the list whether or not
		// the slide has finished.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof BaseFragment);
		assertEquals(Screen.ABOUT, ConnectionTaskFragment.dataHolder);
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof DeviceListFragment);
	}

	/** An on-demand notification opens the countdown; hiding it keeps the action-bar timer, closing it ends it. */
	@Test
	public void onDemandNotificationOpensCountdown() {
		// A notification naming no slot asks the cloud to drop it; the cloud service is not bound here.
		Application app = RuntimeEnvironment.getApplication();
		// With this, bindService for MqttService fails instead of connecting, so the drop request
		// has nothing to reach.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, MqttService.class));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup();
		String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		main.newIntent(new Intent().putExtra("event_time", now).putExtra("body", "Alarm in zone 3")
				.putExtra("notification_id", "#OD# ID:77, IP:10.0.0.5, PO:8002, CP:1234"));
		Intent countdown = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CountDownActivity.class.getName(), countdown.getComponent().getClassName());
		assertEquals("77", countdown.getStringExtra("eventId"));
		assertEquals("10.0.0.5", countdown.getStringExtra("ip"));
		assertEquals("8002", countdown.getStringExtra("port"));
		assertEquals("1234", countdown.getStringExtra("perCode"));

		CountDownActivity screen = Robolectric.buildActivity(CountDownActivity.class, countdown).setup().get();
		assertEquals("Alarm in zone 3", ((TextView) screen.findViewById(R.id.countDownBody)).getText().toString());
		// Back only hides the screen: it starts an intent back to MainActivity, which the test
		// hands over by hand.
		screen.onBackPressed();
		main.newIntent(shadowOf(screen).getNextStartedActivity());
		assertTrue(countdownShown(main.get()));

		screen = Robolectric.buildActivity(CountDownActivity.class, countdown).setup().get();
		screen.findViewById(R.id.countDownClose).performClick();
		// Close starts two activities, and getNextStartedActivity takes them from the queue in
		// order. Both reach MainActivity in that order, and the timer must be gone after the
		// second.
		main.newIntent(shadowOf(screen).getNextStartedActivity());
		main.newIntent(shadowOf(screen).getNextStartedActivity());
		assertFalse(countdownShown(main.get()));
	}

	/**
	 * Idles the main looper first so that a pending menu rebuild has run, then reads the countdown
	 * item's visibility from the menu the shadow holds.
	 */
	private static boolean countdownShown(MainActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		return menu.findItem(R.id.countdown).isVisible();
	}

	/** The full-screen view shows a base64 photo file; without a readable image it closes with an error. */
	@Test
	public void fullScreenShowsBase64Photo() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40 by 30 PNG is encoded with Base64.DEFAULT, which wraps lines, so the activity must
		// read multi-line base64 text.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File photo = dir.newFile("1_5_base64.bin");
		Files.write(photo.toPath(), Base64.encode(png.toByteArray(), Base64.DEFAULT));
		FullScreenViewActivity activity = Robolectric.buildActivity(FullScreenViewActivity.class,
				new Intent().putExtra("filePath", photo.getPath())).setup().get();
		assertFalse(activity.isFinishing());
		ImageView image = (ImageView) activity.findViewById(R.id.fullScreenImage);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// 1_6_base64.bin is never created in the folder, so there is nothing to decode.
		activity = Robolectric.buildActivity(FullScreenViewActivity.class,
				new Intent().putExtra("filePath", new File(dir.getRoot(), "1_6_base64.bin").getPath())).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.decodingImageError), ShadowToast.getTextOfLatestToast());
	}
}
