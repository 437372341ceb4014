package com.syvoria.unica;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.syvoria.almaroma.R;

/** The host's part for cloud panels, and the new cloud device's form (shared by the tests and the start). */
class CloudDriver {

	/** Does what Android does when MqttAndroidClient binds Paho's MqttService: creates it and hands out its binder. */
	static ServiceController<MqttService> bindMqttService() {
		// The binder is registered under MqttService's component, so the app's bindService
		// receives this service instance's binder.
		ServiceController<MqttService> service = Robolectric.buildService(MqttService.class).create();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				service.get().onBind(new Intent()));
		return service;
	}

	/** Gives the phone an Android id (Robolectric has none), another one each time, and returns it; the app names its MQTT client and topics with it. */
	static String giveAndroidId() {
		// Setting the top bit makes the hex string always 16 digits long: a nextLong() of 0x1
		// gives "8000000000000001".
		String id = Long.toHexString(new Random().nextLong() | Long.MIN_VALUE);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
		return id;
	}

	/** Counts the disconnects Paho's service reports done to the app of that Android id: after each, its MQTT link is down. */
	static AtomicInteger countMqttDisconnects(String androidId) {
		AtomicInteger count = new AtomicInteger();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only successful disconnects of this id's client count. The ":app_<id>:" part of
				// the handle keeps out clients of other ids, and String.valueOf turns the status
				// into text before it is compared.
				if ("disconnect".equals(intent.getStringExtra("MqttService.callbackAction"))
						&& "OK".equals(String.valueOf(intent.getSerializableExtra("MqttService.callbackStatus")))
						&& intent.getStringExtra("MqttService.clientHandle").contains(":app_" + androidId + ":"))
					count.incrementAndGet();
			}
		}, new IntentFilter("MqttService.callbackToActivity.v0"));
		return count;
	}

	/** Fills the new-device form of a Unica reached through the cloud, saves it and answers the OTP dialog with otp. */
	static void addCloudDevice(MainActivity activity, String otp) {
		UiDriver.fillNewDevice(activity, "Cloud panel", "Cloud", 0, null, "secret");
		saveWithOtp(activity, otp);
	}

	/** Taps Save on the open form and types otp in the dialog that asks for it. */
	static void saveWithOtp(MainActivity activity, String otp) {
		shadowOf(activity).clickMenuItem(R.id.action_save);
		// Runs the work the Save click posted, so the OTP dialog exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes sure the OTP goes into the OTP dialog and not into an older one.
		assertEquals(activity.getString(R.string.sumOTP), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(otp);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the OK button posted, which starts the registration.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
