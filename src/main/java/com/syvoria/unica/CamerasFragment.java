/*
 * Shows three camera entries and, when one is tapped, logs in to a video recorder through the
 * nvrsdk library. onCreateView sets the connection fields, wires the three TextViews, then
 * installs a fresh SDK instance through initSdk. A tap shows progress, stores the device serial
 * and calls loginToCamera, which runs the blocking LoginEx on a new thread. Outcomes are posted to
 * the UI thread, where login ids and channel and recording indexes go into the AppController
 * singleton and the host hides progress and opens CAMERA_LIVE for that camera index.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.interfance.DeviceInfo;
import com.sdk.interfance.nvrsdk;
import com.syvoria.almaroma.R;

import java.io.IOException;

/**
 * Mostra la lista delle telecamere
 */

public class CamerasFragment extends android.support.v4.app.Fragment {

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface CamerasListener {
        void navigateTo(Screen screen, int camera);
        void showProgress(String message, int style, boolean cancelable, int actionType, int actionData);
        void hideProgress();
    }

    private CamerasListener listener;

    private long[] loginTimestamps = new long[ 2 ];
    private nvrsdk sdk = null;
    private String host, username, password;
    private int port, loginMode;
    private String deviceSerial;


    /**
     * Gets the SDK singleton for the activity, shares it through AppController, and acquires a
     * Wi-Fi multicast lock so multicast packets reach the app. It uses getActivity, so the
     * fragment must be attached.
     */
    public void initSdk() {
        sdk = nvrsdk.getInstance(getActivity());
        AppController.getInstance().setNvrSdk(sdk);
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService( Context.WIFI_SERVICE);
        WifiManager.MulticastLock multicastLock = wifiManager.createMulticastLock("multicast.test");
        multicastLock.acquire();
    }


    /**
     * camera is used only for navigateTo; the device logged in to is chosen by the serial. The
     * work runs on a new thread because LoginEx blocks until the device answers.
     */
    private void loginToCamera(final int camera) {
        // Taken here, while the fragment is attached and before a second tap changes the serial.
        final Activity activity = getActivity();
        final String serial = deviceSerial;
        new Thread( new Runnable() {
            @Override
            public void run() {
                loginTimestamps[0 ] = -1;

                if ( sdk != null ) {
                    // LoginEx's native code writes the login id into this Integer.
                    Integer loginId = new Integer( -1 );

                    // The code treats a null result as a failed login, whose cause is then read
                    // with GetLastError.
                    byte[] btDeviceInfo = sdk.LoginEx(host, port, username, password, loginMode, serial, loginId);

                    if (btDeviceInfo != null) {
                        // AppController keeps two login id slots with -1 meaning empty: the first
                        // successful login fills the first slot, a later one the second, and once
                        // both are filled a new id is not stored.
                        if ( AppController.getInstance().getLoginId() == -1 ) {
                            AppController.getInstance().setLoginId(loginId);
                            AppController.getInstance().onStatusMessage(host);
                        } else if ( AppController.getInstance().getSecondLoginId() == -1 ) {
                            AppController.getInstance().setSecondLoginId(loginId);
                            AppController.getInstance().onErrorMessage(host);
                        }
                    }

                    if ( btDeviceInfo == null ) { // failed
                        // Toasts and listener calls must run on the main thread, so each outcome
                        // is posted through the activity captured before the thread started.
                        activity.runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                listener.hideProgress();
                                long errorCode = 0;
                                if ( sdk != null ) {
                                    errorCode = sdk.GetLastError();
                                }
                                Toast toast;
                                String msg = "login fail,errorcode = " + errorCode;
                                // One specific SDK code gets its own message; any other code is
                                // shown in the generic text with the number appended.
                                if ( errorCode == 91 ) {
                                    msg = "error code 0x00000001";
                                    toast = Toast.makeText( activity, msg, Toast.LENGTH_SHORT );
                                } else {
                                    toast = Toast.makeText( activity, msg, Toast.LENGTH_SHORT );
                                }
                                toast.show();
                            }
                        } );
                    } else {
                        try {
                            // Parses the device info from offset 0 of the returned bytes; an
                            // IOException here is only printed and nothing is posted.
                            final DeviceInfo deviceInfo = DeviceInfo.deserialize(btDeviceInfo, 0);
                            String firmwareVersionEx = new String(deviceInfo.firmwareVersionEx);
                            Log.d("NvrLogin", "----deviceinfo.deviceType = " + deviceInfo.deviceType + ",deviceinfo.netVideoInputNum = " + deviceInfo.netVideoInputNum + ",deviceinfo.videoInputNum = " + deviceInfo.videoInputNum + ",data.length = " + btDeviceInfo.length + ",deviceinfo.buildDate = " + deviceInfo.buildDate + ",deviceinfo.buildTime = " +deviceInfo.buildTime);

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // If the singleton is gone by the time this runs, nothing is
                                    // stored and navigation is skipped.
                                    if (AppController.getInstance() == null) return;
                                        // Channel index 0 marks the first device: it takes
                                        // videoInputNum and becomes the device callback target;
                                        // otherwise a recording index still at 0 takes it. For
                                        // example, a first login reporting 4 inputs sets channel
                                        // index 4, and the next login sets the recording index.
                                        if (AppController.getInstance().getChannelIndex() == 0) {
                                            AppController.getInstance().setChannelIndex(deviceInfo.videoInputNum);
                                            AppController.getInstance().setDeviceCallback(deviceInfo);
                                        }
                                        else if (AppController.getInstance().getRecordingIndex() == 0) {
                                            AppController.getInstance().setRecordingIndex(deviceInfo.videoInputNum);
                                        }

                                    listener.hideProgress();
                                    listener.navigateTo(Screen.CAMERA_LIVE, camera);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Reached when no SDK instance is set, in which case no login is attempted.
                    activity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Perimission denied", Toast.LENGTH_SHORT).show();
                        }
                    } );
                }
            }
        }).start();
    }


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (CamerasListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnManageListener");
            }
        }
    }

    @Override
    public View onCreateView(
                        LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.cameras_fragment, container, false);

        TextView cam1 = view.findViewById(R.id.idCam1);
        username = "admin";
        password = "PASSWORD_PLACEHOLDER";
        host = "provisionisr-nat.com";
        port = 80;
        loginMode = 1;
        // Overwritten below by initSdk, so the click handlers run with the fresh instance.
        sdk = AppController.getInstance().getNvrSdk();

        // All three entries follow the same steps and differ only in the serial and in camera
        // index 0, 1 or 2.
        cam1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.showProgress( getString(R.string.waitingConnection), 0,
                        false, 0, 0);
                // The serial is stored in a field; loginToCamera hands it to its thread, so a quick
                // second tap cannot change the device the first login uses.
                deviceSerial = "DEVICE_SERIAL_1";
                loginToCamera(0);
            }
        });

        TextView cam2 = view.findViewById(R.id.idCam2);
        cam2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.showProgress( getString(R.string.waitingConnection), 0,
                        false, 0, 0);
                deviceSerial = "DEVICE_SERIAL_2";
                loginToCamera(1);
            }
        });

        TextView cam3 = view.findViewById(R.id.idCam3);
        cam3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.showProgress( getString(R.string.waitingConnection), 0,
                        false, 0, 0);
                deviceSerial = "DEVICE_SERIAL_3";
                loginToCamera(2);
            }
        });

        // Clearing both references first means initSdk installs a fresh getInstance result here
        // and in AppController.
        sdk = null;
        AppController.getInstance().setNvrSdk( null );
        initSdk();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen in the shared static marker on each resume.
        ConnectionTaskFragment.dataHolder = Screen.CAMERAS;
    }
}
