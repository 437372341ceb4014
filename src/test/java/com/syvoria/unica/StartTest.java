/*
 * One test follows a first launch. A MainActivity built with no extras starts LoginActivity and
 * finishes, the default PIN 12345 is accepted, and the MainActivity started from there opens on
 * the device list.
 */
package com.syvoria.unica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.syvoria.almaroma.R;

/** The first start asks for the PIN, then shows the (empty) device list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartLogsInWithDefaultPinAndShowsDeviceList() {
		MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent login = shadowOf(start).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(start.isFinishing());

		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) loginActivity.findViewById(R.id.loginPin)).setText("12345");
		loginActivity.findViewById(R.id.loginOk).performClick();
		Intent main = shadowOf(loginActivity).getNextStartedActivity();
		// The login screen marks its handover with loginok set to true, and the second
		// MainActivity receives it.
		assertTrue(main.getBooleanExtra("loginok", false));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertFalse(activity.isFinishing());
		assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
		// A fragment is present and the screen marker names the device list.
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
	}
}
