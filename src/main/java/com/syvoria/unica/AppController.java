package com.syvoria.unica;

import android.util.Log;

import com.sdk.interfance.DeviceInfo;
import com.sdk.interfance.nvrsdk;

/**
 * Process-wide state of the NVR camera session, shared by the camera screens: the SDK instance,
 * the two login ids (-1 = not logged in), the channel counts of the two logged-in recorders
 * (0 = none yet) and the device info of the first one.
 */
public class AppController {

	private static final String TAG = "AppController";

	private static AppController instance;

	private nvrsdk nvrSdk;
	/**
	 * Both ids stay -1 until a login result is set.
	 */
	private int loginId = -1;
	private int secondLoginId = -1;
	/**
	 * The channel counts are kept as short values.
	 */
	private short channelIndex;
	private short recordingIndex;
	private DeviceInfo deviceInfo;

	private AppController() {
	}

	/**
	 * Synchronized so that two first callers cannot create two instances. The fields themselves
	 * are not guarded.
	 */
	public static synchronized AppController getInstance() {
		if (instance == null) instance = new AppController();
		return instance;
	}

	public nvrsdk getNvrSdk() {
		return nvrSdk;
	}

	public void setNvrSdk(nvrsdk sdk) {
		nvrSdk = sdk;
	}

	public int getLoginId() {
		return loginId;
	}

	/**
	 * The Integer is unboxed, so a null id throws NullPointerException. The same applies to
	 * setSecondLoginId.
	 */
	public void setLoginId(Integer id) {
		loginId = id;
	}

	public int getSecondLoginId() {
		return secondLoginId;
	}

	public void setSecondLoginId(Integer id) {
		secondLoginId = id;
	}

	/**
	 * Number of channels of the first recorder.
	 */
	public short getChannelIndex() {
		return channelIndex;
	}

	public void setChannelIndex(short channels) {
		channelIndex = channels;
	}

	/**
	 * Number of channels of the second recorder.
	 */
	public short getRecordingIndex() {
		return recordingIndex;
	}

	public void setRecordingIndex(short channels) {
		recordingIndex = channels;
	}

	/**
	 * Keeps the device info of the first recorder.
	 */
	public void setDeviceCallback(DeviceInfo info) {
		deviceInfo = info;
	}

	public void onStatusMessage(String message) {
		Log.i(TAG, message);
	}

	public void onErrorMessage(String message) {
		Log.e(TAG, message);
	}
}
