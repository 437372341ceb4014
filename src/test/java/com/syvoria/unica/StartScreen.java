package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import com.syvoria.almaroma.R;

/**
 * The start (start.sh runs it, not the test suite): launches MainActivity as the launcher does,
 * unlocks it with the default PIN, adds the panel simulator at 127.0.0.1:8002 and connects; then
 * adds the sample cloud system (stubs/cloud/systems.txt) with its OTP and connects to it through
 * the broker and the cloud stand-in; then opens the recorder's first camera (the recorder simulator
 * at the port of -Drecorder.port), saving a PNG of each screen under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	/**
	 * Lays the window out at a fixed 480×800 before drawing, so every PNG has the same size
	 * whatever the Robolectric display is. The class runs in native graphics mode, which is what
	 * gives the drawing real pixels.
	 */
	private static void shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/start").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void start() throws Exception {
		// The counter is set up before the app starts, so a broker disconnect at any later step is
		// counted.
		AtomicInteger mqttDisconnects = CloudDriver.countMqttDisconnects(CloudDriver.giveAndroidId());
		CloudDriver.bindMqttService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity first = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The launcher start only hands over to LoginActivity. Its intent is built into a second
		// activity here, as the system would do.
		Intent login = shadowOf(first).getNextStartedActivity();
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().visible().get();
		shot(loginActivity, "1-login");

		((EditText) loginActivity.findViewById(R.id.loginPin)).setText("12345");
		loginActivity.findViewById(R.id.loginOk).performClick();
		Intent main = shadowOf(loginActivity).getNextStartedActivity();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
		addDevice(activity, 8002, "secret");
		shot(activity, "2-devices");

		openFirstDevice(activity);
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		shot(activity, "3-home");

		activity.onBackPressed();
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.DEVICE_LIST);
		CloudDriver.addCloudDevice(activity, "246810");
		// registered once the cloud has acknowledged the push token and the app has let go of the broker
		waitFor(() -> mqttDisconnects.get() > 0);
		shot(activity, "4-devices-with-cloud");

		ListView list = activity.headlinesFragment.getListView();
		// Row 0 is the panel simulator added first, so row 1 is the cloud system.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		shot(activity, "5-cloud-home");

		((NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer))
				.selectItem(Section.CAMERAS.ordinal());
		// selectItem does not wait for the cameras screen. Settling lets it lay out before the
		// shot and the tap on its first camera.
		settle();
		shot(activity, "6-cameras");
		activity.findViewById(R.id.idCam1).performClick();
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.CAMERA_LIVE);
		shot(activity, "7-camera-live");
	}
}
