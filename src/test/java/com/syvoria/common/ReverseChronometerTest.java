package com.syvoria.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J42: the action-bar countdown shows the time left, ticks every second and stops at zero. */
@RunWith(RobolectricTestRunner.class)
public class ReverseChronometerTest {

	@Test
	public void countsDownEverySecondAndStopsAtZero() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ReverseChronometer chrono = new ReverseChronometer(activity);
		activity.setContentView(chrono);
		chrono.setOverallDuration(3725);
		chrono.run();
		assertEquals("1:02:05", chrono.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1:02:04", chrono.getText().toString());

		// MainActivity sets it again and runs it on every menu refresh.
		chrono.setOverallDuration(61);
		chrono.run();
		assertEquals("01:01", chrono.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("00:00", chrono.getText().toString());
		assertFalse(chrono.getHandler().hasCallbacks(chrono));
	}
}
