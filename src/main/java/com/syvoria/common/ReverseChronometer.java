package com.syvoria.common;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.Locale;

/**
 * Text view counting down to zero. setOverallDuration gives the seconds left from now; run()
 * shows the time left and runs again every second until zero. In the last warningDuration
 * seconds the text turns red.
 */
public class ReverseChronometer extends TextView implements Runnable {

	private long overallDuration;	// seconds
	private long warningDuration;	// seconds
	private long startTime;			// SystemClock.elapsedRealtime() when the duration was set

	public ReverseChronometer(Context context) {
		super(context);
	}

	public void setOverallDuration(long seconds) {
		overallDuration = seconds;
		startTime = SystemClock.elapsedRealtime();
	}

	public void setWarningDuration(long seconds) {
		warningDuration = seconds;
	}

	@Override
	public void run() {
		// Only one update is ever pending, however often run() is called.
		removeCallbacks(this);
		// Elapsed time is cut to whole seconds. With 90 s set and 2.9 s gone, 90 - 2 = 88 is shown
		// as "01:28".
		long left = overallDuration - (SystemClock.elapsedRealtime() - startTime) / 1000;
		if (left < 0) left = 0;
		long hours = left / 3600;
		long minutes = (left % 3600) / 60;
		long seconds = left % 60;
		if (hours > 0) setText(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
		else setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
		// Once red, the colour is never reset, even after a new setOverallDuration.
		if (left < warningDuration) setTextColor(Color.RED);
		// At zero nothing more is posted. A new count needs another call to run().
		if (left > 0) postDelayed(this, 1000);
	}

	@Override
	protected void onDetachedFromWindow() {
		// This removes the pending update, so nothing stays posted after the view leaves the
		// window.
		removeCallbacks(this);
		super.onDetachedFromWindow();
	}
}
