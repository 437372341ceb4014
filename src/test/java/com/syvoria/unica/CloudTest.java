package com.syvoria.unica;

import static com.syvoria.unica.CloudDriver.*;
import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.syvoria.almaroma.R;
import com.syvoria.stubs.CloudService;
import com.syvoria.stubs.PanelSimulator;

/** Cloud panels through mosquitto, the cloud stand-in and the panel simulator; pushes. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	/**
	 * OTP is the one written for SYSTEM in systems.txt; any other value, such as "135790", is
	 * refused.
	 */
	private static final String SYSTEM = "SYS-42", OTP = "246810";

	/**
	 * Shared by every test of the class; started once and stopped once.
	 */
	private static Process broker;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PanelSimulator panel;
	private File systems;
	private CloudService cloud;
	private ServiceController<MqttService> mqtt;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private String aid;
	private AtomicInteger disconnects;

	/** Debian's mosquitto on 8883 with the stand-in configuration, for the whole class. */
	@BeforeClass
	public static void startBroker() throws Exception {
		// The absolute path is used when it exists; otherwise mosquitto is found on PATH.
		String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
		broker = new ProcessBuilder(exe, "-c", "stubs/cloud/mosquitto.conf")
				.redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
		// Polls every 100 ms for up to 10 s until port 8883 accepts a connection. It fails at once
		// if the process has exited.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			assertTrue("mosquitto did not start (target/mosquitto.log)", broker.isAlive() && System.currentTimeMillis() < end);
			// The socket only probes the port; try-with-resources closes it straight away.
			try (Socket s = new Socket("127.0.0.1", 8883)) {
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.destroy();
		// Waits until the process has exited and let go of port 8883.
		broker.waitFor();
	}

	@Before
	public void startApp() throws Exception {
		// Robolectric keeps the app's statics from test to test; a fresh LocalBroadcastManager keeps
		// pushes and MQTT callbacks away from the receivers of activities other tests left open.
		Field localBroadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		localBroadcasts.setAccessible(true);
		// mInstance is static, so the target object is null; the next getInstance makes a new
		// manager.
		localBroadcasts.set(null, null);
		panel = PanelSimulator.start(new File("stubs/panel/sample-panel.txt"), 0);
		systems = tmp.newFile("systems.txt");
		Files.write(systems.toPath(), ("system|" + SYSTEM + "|127.0.0.1:" + panel.getPort() + "|" + OTP + "\n").getBytes());
		cloud = CloudService.start(systems, "ssl://broker.example:8883");
		// The Android id, the bound service and the disconnect counter are all in place before
		// start(), because the app names its MQTT client and topics with the id.
		aid = giveAndroidId();
		mqtt = bindMqttService();
		disconnects = countMqttDisconnects(aid);
		start();
	}

	@After
	public void closeApp() {
		// The activity closes first, while the MQTT service it uses is still up.
		if (controller != null) close(controller);
		mqtt.destroy();
		cloud.close();
		panel.close();
	}

	/** Starts MainActivity unlocked, closing the one started before (a new start of the app). */
	private void start() {
		if (controller != null) close(controller);
		controller = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup();
		activity = controller.get();
	}

	/** Registers the cloud device with the installer's OTP. */
	private void register() throws Exception {
		// Only disconnects after this point count, so an earlier one cannot end the wait.
		int before = disconnects.get();
		addCloudDevice(activity, OTP);
		// it ends when the cloud has acknowledged the push token and the app has let go of the broker
		waitFor(() -> disconnects.get() > before);
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
	}

	private void longPressFirstDevice(int button) {
		ListView list = activity.headlinesFragment.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences slot() {
		// "device_data_0" is the slot of the first, and here only, device.
		return activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE);
	}

	/** Hands a push to the app's messaging service, as the push service does. */
	private void push(String notificationId, String body) {
		Map<String, String> data = new HashMap<>();
		data.put("source", SYSTEM);
		// The event time is the current time in dd/MM/yyyy HH:mm:ss.
		data.put("event_time", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
		data.put("notification_id", notificationId);
		data.put("intro", "Alarm");
		data.put("body", body);
		// A new service is built for each push; create() runs its onCreate before the message
		// arrives.
		Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(new RemoteMessage(data));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A wrong OTP shows the cloud's error and keeps the form; the installer's OTP registers the device. */
	@Test
	public void addCloudDeviceWithOtp() throws Exception {
		addCloudDevice(activity, "135790");
		waitFor(() -> activity.getString(R.string.err_cloud_invalid_otp).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Screen.NEW_EDIT_DEVICE, ConnectionTaskFragment.dataHolder);
		assertFalse(cloud.isRegistered(aid, SYSTEM));
		// The refused attempt still closes the broker link once; the second save starts after
		// that.
		waitFor(() -> disconnects.get() == 1);

		saveWithOtp(activity, OTP);
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.DEVICE_LIST);
		assertEquals(activity.getString(R.string.registrationCloudOk), ShadowToast.getTextOfLatestToast());
		assertTrue(cloud.isRegistered(aid, SYSTEM));
		assertEquals(SYSTEM, slot().getString(activity.getString(R.string.keyCloudIdDevice), ""));
		assertEquals(1, activity.headlinesFragment.getListAdapter().getCount());
	}

	/** The OTP button of a cloud device shows a fresh OTP from the cloud. */
	@Test
	public void otpButtonShowsNewOtp() throws Exception {
		register();
		longPressFirstDevice(DialogInterface.BUTTON_NEUTRAL);
		// The message reads "<titOTP>:    <otp>" with four spaces, so the OTP is whatever follows
		// the prefix.
		String prefix = activity.getString(R.string.titOTP) + ":    ";
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(prefix));
		String otp = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().substring(prefix.length());
		assertTrue(otp, otp.matches("[0-9]{6}"));
		// A fresh OTP differs from the installer's.
		assertNotEquals(OTP, otp);
	}

	/** Deleting a cloud device removes its registration in the cloud. */
	@Test
	public void deleteCloudDeviceRemovesRegistration() throws Exception {
		register();
		longPressFirstDevice(DialogInterface.BUTTON_NEGATIVE);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !cloud.isRegistered(aid, SYSTEM));
		assertEquals(0, activity.headlinesFragment.getListAdapter().getCount());
	}

	/** Through the cloud, the tunnel reaches the panel simulator's home; Back closes the tunnel. */
	@Test
	public void openCloudDeviceThroughTunnel() throws Exception {
		register();
		openFirstDevice(activity);
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		assertEquals("Casa", ((TextView) activity.findViewById(R.id.idArea0)).getText().toString().trim());
		assertTrue(cloud.hasTunnel(aid));
		assertTrue(slot().getString(activity.getString(R.string.keyIP), "").startsWith("127.0.0.1:"));

		activity.onBackPressed();
		// An empty pendingText means no command is still waiting for an answer.
		waitFor(() -> !cloud.hasTunnel(aid) && ConnectionTaskFragment.pendingText.isEmpty());
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
		assertEquals("", slot().getString(activity.getString(R.string.keyIP), "?"));
	}

	/** A cloud that no longer knows the phone refuses the tunnel; the app shows the mapped error and is free again; a code it has no message for shows the generic error. */
	@Test
	public void refusedTunnelShowsMappedError() throws Exception {
		register();
		cloud.close();
		cloud = CloudService.start(systems, "ssl://broker.example:8883");
		openFirstDevice(activity);
		waitFor(() -> activity.getString(R.string.err_cloud_unauthorized_device).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ConnectionState.isNotConnected, activity.getConnectionState());
		assertEquals("", ConnectionTaskFragment.pendingText);
		assertFalse(cloud.hasTunnel(aid));

		cloud.close();
		// A second MQTT client, using the app's own CA and key store, plays a cloud that answers
		// with a code the app has no message for.
		ClientSslSocketFactory.Builder keys = new ClientSslSocketFactory.Builder();
		keys.setCaCertificate(activity.getResources().openRawResource(R.raw.cubitca2069));
		keys.setKeyStore(activity.getResources().openRawResource(R.raw.mysicep));
		keys.setKeyStorePassword("default");
		MqttConnectOptions options = new MqttConnectOptions();
		options.setSocketFactory(new ClientSslSocketFactory(keys));
		MqttClient otherCloud = new MqttClient("ssl://broker.example:8883", "other-cloud", new MemoryPersistence());
		otherCloud.connect(options);
		// retained, so the app gets it as soon as it listens for the tunnel's reply
		otherCloud.publish("dev/" + aid + "/tunnel/reply",
				"{\"command\":\"tunnel_open\",\"error_code\":\"499\",\"error_message\":\"refused\"}".getBytes(), 2, true);
		otherCloud.disconnect();
		openFirstDevice(activity);
		waitFor(() -> activity.getString(R.string.errGeneric).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ConnectionState.isNotConnected, activity.getConnectionState());
		assertEquals("", ConnectionTaskFragment.pendingText);
	}

	/** A new push token is reported at the next start and acknowledged; a pushed alarm marks its device, also after the screen is recreated. */
	@Test
	public void pushTokenReportedAndAlarmMarksDevice() throws Exception {
		register();
		// A new token only raises the flag in the app-wide "device_data_" file; it is reported at
		// the next start.
		Robolectric.buildService(NotificationService.class).create().get().onNewToken("new");
		SharedPreferences app = activity.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
		assertTrue(app.getBoolean("new_app_fcm_token", false));
		start();
		// The default is true, so a missing key does not pass as reported.
		waitFor(() -> !app.getBoolean("new_app_fcm_token", true));
		// The cloud holds the instance token read at start, not the "new" passed above.
		assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), cloud.tokenOf(aid));

		push("alarm 1", "Intrusion: Ingresso");
		assertTrue(slot().getBoolean("notification_mark", false));
		ListView list = activity.headlinesFragment.getListView();
		assertEquals(R.drawable.ic_unica_bell, iconOf(list.getAdapter().getView(0, null, list).findViewById(R.id.imageLabel)));

		// a turn of the phone, once the app has let go of the broker
		waitFor(() -> disconnects.get() == 2);
		// The mark is cleared so that only the push after recreate can set it again.
		slot().edit().putBoolean("notification_mark", false).commit();
		controller.recreate();
		// recreate() replaces the activity, so the new instance is taken.
		activity = controller.get();
		push("alarm 2", "Intrusion: Ingresso");
		assertTrue(slot().getBoolean("notification_mark", false));
	}

	/** A push while the app is closed is posted as the notification that opens the app with the push's data. */
	@Test
	public void pushWhileAppClosedIsPosted() throws Exception {
		close(controller);
		// With null, closeApp does not close it a second time.
		controller = null;
		// The "#OD#" id carries the event id, IP, port and code that onDemandPushStartsCountdown
		// reads back.
		push("#OD# ID:17, IP:127.0.0.1, PO:8002, CP:1234", "On-demand alarm");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(SYSTEM, open.getStringExtra("source"));
		assertEquals("#OD# ID:17, IP:127.0.0.1, PO:8002, CP:1234", open.getStringExtra("notification_id"));
		assertEquals("On-demand alarm", open.getStringExtra("body"));
	}

	/** A pushed on-demand notification opens the countdown with the panel it names. */
	@Test
	public void onDemandPushStartsCountdown() throws Exception {
		push("#OD# ID:17, IP:127.0.0.1, PO:8002, CP:1234", "On-demand alarm");
		Intent countdown = shadowOf(activity).getNextStartedActivity();
		assertEquals(CountDownActivity.class.getName(), countdown.getComponent().getClassName());
		assertEquals("17", countdown.getStringExtra("eventId"));
		assertEquals("127.0.0.1", countdown.getStringExtra("ip"));
		assertEquals("1234", countdown.getStringExtra("perCode"));
		CountDownActivity screen = Robolectric.buildActivity(CountDownActivity.class, countdown).setup().get();
		assertEquals("On-demand alarm", ((TextView) screen.findViewById(R.id.countDownBody)).getText().toString());
		// The time left must be between 02:00 and 03:59.
		assertTrue(((TextView) screen.findViewById(R.id.countDownTimeLeft)).getText().toString().matches("0[23]:[0-5][0-9]"));
	}
}
