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
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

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
		ServiceController<MqttService> service = Robolectric.buildService(MqttService.class).create();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
				service.get().onBind(new Intent()));
		return service;
	}

	/** Gives the phone the Android id a real one has (Robolectric has none); the app names its MQTT topics with it. */
	static void giveAndroidId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c0ffee04d21");
	}

	/** Counts the disconnects Paho's service reports to the app: after each, the app's MQTT link is down. */
	static AtomicInteger countMqttDisconnects() {
		AtomicInteger count = new AtomicInteger();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("disconnect".equals(intent.getStringExtra("MqttService.callbackAction")))
					count.incrementAndGet();
			}
		}, new IntentFilter("MqttService.callbackToActivity.v0"));
		return count;
	}

	/** Fills the new-device form of a Unica reached through the cloud, saves it and answers the OTP dialog with otp. */
	static void addCloudDevice(MainActivity activity, String otp) {
		shadowOf(activity).clickMenuItem(R.id.action_new);
		shadowOf(Looper.getMainLooper()).idle();
		DeviceSettingsFragment form = (DeviceSettingsFragment) UiDriver.shown(activity);
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyDeviceName))).setText("Cloud panel");
		((ListPreference) form.findPreference(activity.getString(R.string.keyModel))).setValue("Unica");
		((ListPreference) form.findPreference(activity.getString(R.string.keyCommunication))).setValue("Cloud");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyCode))).setText("1234");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyUser))).setText("installer");
		((EditTextPreference) form.findPreference(activity.getString(R.string.keyPassword))).setText("secret");
		saveWithOtp(activity, otp);
	}

	/** Taps Save on the open form and types otp in the dialog that asks for it. */
	static void saveWithOtp(MainActivity activity, String otp) {
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.sumOTP), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(otp);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
