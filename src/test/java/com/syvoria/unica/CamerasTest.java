package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
		recorder = RecorderSimulator.start(new File("stubs/recorder/sample-recorder.txt"), 0);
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

	/** J38: the drawer opens the camera list; a camera logs in and its live view decodes the recorder's frames; a changed password fails the login. */
	@Test
	public void liveViewOfACamera() throws Exception {
		((NavigationDrawerFragment) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer))
				.selectItem(Section.CAMERAS.ordinal());
		settle();
		assertEquals(Screen.CAMERAS, ConnectionTaskFragment.dataHolder);

		int before = H264DecodeEngine.framesDecoded();
		activity.findViewById(R.id.idCam2).performClick();
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.CAMERA_LIVE);
		assertEquals(4, AppController.getInstance().getChannelIndex());
		assertEquals("Camera 2", ((TextView) activity.findViewById(R.id.cameraLiveTitle)).getText().toString());
		// a whole pass of the 25-frame clip, taken by the decoder once the progress is gone
		waitFor(() -> H264DecodeEngine.framesDecoded() - before >= 25);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(recorder.framesSent(1) >= H264DecodeEngine.framesDecoded() - before);
		assertEquals(0, recorder.framesSent(0));

		activity.onBackPressed();
		settle();
		assertEquals(Screen.CAMERAS, ConnectionTaskFragment.dataHolder);
		recorder.setPassword("admin", "changed");
		activity.findViewById(R.id.idCam1).performClick();
		waitFor(() -> "login fail,errorcode = 1".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Screen.CAMERAS, ConnectionTaskFragment.dataHolder);
	}
}
