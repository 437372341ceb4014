package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sdk.mediacodec.H264Decode;
import com.sdk.network.AudioSink;
import com.sdk.network.OrientationSensor;
import com.sdk.network.VideoFrame;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import com.syvoria.almaroma.R;
import com.syvoria.stubs.H264DecodeEngine;
import com.syvoria.stubs.RecorderSimulator;

/** The recorder's cameras: the sample recorder on a free port, reached by the name the app uses (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

	private RecorderSimulator recorder;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getPort.
		recorder = RecorderSimulator.start(new File("stubs/recorder/sample-recorder.txt"), 0);
		// Cleared in closeApp, so a later test does not inherit this port.
		System.setProperty("recorder.port", Integer.toString(recorder.getPort()));
		controller = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup();
		activity = controller.get();
	}

	@After
	public void closeApp() {
		close(controller);
		recorder.close();
		System.clearProperty("recorder.port");
	}

	/** The drawer opens the camera list; a camera logs in and its live view decodes the recorder's frames; a changed password fails the login. */
	@Test
	public void liveViewOfACamera() throws Exception {
		openCameras();

		// The decode counter spans all tests, so only the increase from this baseline counts.
		int before = H264DecodeEngine.framesDecoded();
		activity.findViewById(R.id.idCam2).performClick();
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.CAMERA_LIVE);
		assertEquals(4, AppController.getInstance().getChannelIndex());
		assertEquals("Camera 2", ((TextView) activity.findViewById(R.id.cameraLiveTitle)).getText().toString());
		// a whole pass of the 25-frame clip, taken by the decoder once the progress is gone
		waitFor(() -> H264DecodeEngine.framesDecoded() - before >= 25);
		// The progress dialog is gone once frames are decoded.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The decoder cannot have decoded more frames than the recorder sent, and framesSent(0)
		// must stay zero.
		assertTrue(recorder.framesSent(1) >= H264DecodeEngine.framesDecoded() - before);
		assertEquals(0, recorder.framesSent(0));

		activity.onBackPressed();
		settle();
		assertEquals(Screen.CAMERAS, ConnectionTaskFragment.dataHolder);
		// With the password changed, the next login fails with error code 1, and the app stays on
		// the camera list.
		recorder.setPassword("admin", "changed");
		activity.findViewById(R.id.idCam1).performClick();
		waitFor(() -> "login fail,errorcode = 1".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Screen.CAMERAS, ConnectionTaskFragment.dataHolder);
	}

	/** Leaving the camera list while a login is under way: the login's failure is still shown. */
	@Test
	public void leavingTheListDuringALogin() throws Exception {
		// Backlog 1 on loopback. The connection is accepted but never answered, so the login
		// hangs.
		try (ServerSocket recorderLate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("recorder.port", Integer.toString(recorderLate.getLocalPort()));
			// accept gives up after 15 s, so a login that never connects fails the test instead of
			// hanging it.
			recorderLate.setSoTimeout(15000);
			openCameras();
			activity.findViewById(R.id.idCam1).performClick();
			Socket login = recorderLate.accept(); // the login waits for an answer
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// Leaving the list while the login still waits.
			activity.onBackPressed();
			settle();
			assertNotEquals(Screen.CAMERAS, ConnectionTaskFragment.dataHolder);
			// Closing the socket ends the login with error code 2, and its toast must still appear
			// after the list is left.
			login.close();
			waitFor(() -> "login fail,errorcode = 2".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	/** A live view's audio: 16-bit samples play as 16-bit PCM, and stop ends with a null frame still queued. */
	@Test
	public void audioPlaysAndStops() throws Exception {
		CountDownLatch writing = new CountDownLatch(1), written = new CountDownLatch(1);
		int[] encoding = new int[1];
		// The listener blocks the playback thread inside a write until written is released, so
		// stop is called during a write.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			encoding[0] = track.getAudioFormat();
			writing.countDown();
			Uninterruptibles.awaitUninterruptibly(written);
		});
		AudioSink sink = new AudioSink(0);
		assertTrue(sink.start(8000, true, true));
		// Frames are fed until the first write starts, because frames enqueued earlier are
		// dropped.
		while (writing.getCount() > 0) { // frames are dropped until the playback thread runs
			VideoFrame frame = new VideoFrame();
			frame.data = new byte[320];
			frame.dataLength = frame.data.length;
			sink.enqueue(frame);
			Thread.sleep(5);
		}
		// The null frame stays queued, and stop must end anyway.
		sink.enqueue(null);
		Thread stop = new Thread(sink::stop);
		// Daemon, so a stop that hangs cannot keep the test JVM alive.
		stop.setDaemon(true);
		stop.start();
		// TIMED_WAITING means stop is waiting on the playback thread. Only then is the blocked
		// write released.
		while (stop.getState() != Thread.State.TIMED_WAITING) // waiting for the playback thread
			Thread.sleep(5);
		written.countDown();
		// Bounded at 5 s. The assert below fails if stop never returned.
		stop.join(5000);
		assertFalse(stop.isAlive());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, encoding[0]);
	}

	/** A decoder destroyed twice frees its native decoder once. */
	@Test
	public void decoderDestroyedTwice() {
		H264Decode decoder = new H264Decode();
		// 1 is the success value this test expects from startDecoder.
		assertEquals(1, decoder.startDecoder(0, 352, 288, activity, false));
		decoder.destroy();
		// The second destroy must not free the native decoder again. The test passes when this
		// returns without a crash.
		decoder.destroy();
	}

	/** The orientation sensor hears the rotation vector: no rotation gives the identity. */
	@Test
	public void orientationFollowsTheRotationSensor() {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors).addSensor(rotation);
		float[][] matrix = new float[1][];
		// The callback receives the rotation matrix that is built from each sensor event.
		new OrientationSensor(activity, m -> matrix[0] = m);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[] {0, 0, 0}).build());
		assertEquals(1f, matrix[0][0], 0f);
	}

	private void openCameras() {
		((NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer))
				.selectItem(Section.CAMERAS.ordinal());
		settle();
		assertEquals(Screen.CAMERAS, ConnectionTaskFragment.dataHolder);
	}
}
