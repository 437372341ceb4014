package com.syvoria.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.UUID;

/**
 * Static helpers shared by the activities and fragments: string comparison, resource lookup by
 * name, network state, device and app identification, "host:port" splitting.
 */
public class CommonUtils {

	/**
	 * Null-safe, case-sensitive equality: two nulls are the same, a null and a string are not.
	 */
	public static boolean isSame(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Same as isSame.
	 */
	public static boolean stringEquals(String a, String b) {
		return isSame(a, b);
	}

	/**
	 * Id of the resource called name of type defType ("id", "drawable" ...) in the app's package,
	 * 0 when there is none.
	 */
	public static int getResourceId(Context context, String name, String defType) {
		return context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * True when the active network is a connected Wi-Fi.
	 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Only TYPE_WIFI counts. A connected mobile network gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager =
				(ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when there is no active network. Both callers check for that.
		return manager.getActiveNetworkInfo();
	}

	/**
	 * The Settings.Secure.ANDROID_ID of the phone (the cloud device id).
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * MQTT client id: "app_" followed by the android id (at most 23 characters).
	 */
	public static String getClientId(Context context) {
		// A null ANDROID_ID gives "app_null", because string concatenation writes null as text.
		return "app_" + getAndroidId(context);
	}

	/**
	 * A random id (32 hex digits) made on the first call and kept in the "device_data_"
	 * preferences, so it stays the same for this installation.
	 */
	public static String getUniqueId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
		String id = prefs.getString("unique_id", null);
		if (id == null) {
			// Example: 36 UUID characters minus 4 hyphens gives 32 hex digits, all upper case.
			id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			// apply writes to disk later, but the value is in the in-memory preferences at once,
			// so the next call in this process reads it.
			prefs.edit().putString("unique_id", id).apply();
		}
		return id;
	}

	/**
	 * Model name of the phone.
	 */
	public static String getHardwareName() {
		return Build.MODEL;
	}

	/**
	 * Host part of "host:port" (the whole string when there is no port).
	 */
	public static String getHost(String address) {
		// Only the last colon splits, so "a:b:80" has host "a:b".
		int colon = address.lastIndexOf(':');
		return colon < 0 ? address : address.substring(0, colon);
	}

	/**
	 * Port part of "host:port", or defaultPort when there is none or it is not a number.
	 */
	public static int getPort(String address, int defaultPort) {
		int colon = address.lastIndexOf(':');
		if (colon < 0) return defaultPort;
		try {
			// trim allows spaces around the number, so "cam: 554 " gives 554. "cam:" gives
			// defaultPort, because parsing "" throws.
			return Integer.parseInt(address.substring(colon + 1).trim());
		} catch (NumberFormatException e) {
			return defaultPort;
		}
	}

	/**
	 * The app's label.
	 */
	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The app's versionName, "" when it cannot be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Name of the running Android release as in Build.VERSION_CODES (for example "P"), or the
	 * build's codename when no constant matches.
	 */
	public static String getOsName() {
		for (Field field : Build.VERSION_CODES.class.getFields()) {
			// Only static int constants are compared. getFields has no fixed order, so when two
			// constants share a value, either name may be returned.
			if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
			try {
				if (field.getInt(null) == Build.VERSION.SDK_INT) return field.getName();
			} catch (IllegalAccessException e) {
				// public constants are always readable
			}
		}
		// On release builds this is "REL".
		return Build.VERSION.CODENAME;
	}
}
