/*
 * Holds one connection's credentials and socket, opens that socket in one of three ways, and
 * relays incoming panel data to the Android UI. jConnect picks the path from the shared
 * connectionMode: a TLS tunnel that first trades framed hello/JSON messages, a TLS socket with a
 * client certificate, or a plain TCP socket. jInternalSend, jInternalRecv, jGetError and
 * jDisconnect then move raw bytes and report the last error code. The public set*, err* and res*
 * callbacks mostly post Runnables that write into the static ConnectionTaskFragment.panelData
 * model and refresh the screen named by ConnectionTaskFragment.dataHolder. View refreshes wait
 * while uiSuspended is true, which resConnected sets on success and setEndData clears after the
 * first data load.
 */
package com.syvoria.unica;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.syvoria.almaroma.R;
import com.syvoria.common.CommonUtils;

import net.dorrifen.DorrifenRequest;
import net.dorrifen.DorrifenResponse;
import net.cyrora.Charsets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class Connect {
    /**
     * Chooses the path in jConnect. DEVICE_MVSNET runs the TLS tunnel with its hello handshake,
     * DEVICE_CLOUD uses the client-certificate factory, and any other value opens a plain Socket.
     * queryDeviceList sets QUERY_MVSNET, and handleResponse reads this field to decide whether to
     * rewrap input and whether to show a refusal toast.
     */
    public MvsNetMode connectionMode;
    /**
     * attempts counts firings of timeoutRunnable and is reset to 0 by a successful resConnected.
     * While it is above 0, a later success shows the "connected" message, and showErrorAndRetry
     * skips its return to the empty screen. port serves both socket paths.
     */
    public int attempts, Code, port;
    /**
     * Error code that jGetError hands back. 0 means no error; this class also writes 113 (host or
     * send failure), 161 (stream failure), 162 (TLS setup or refused handshake) and 163 (the
     * post-handshake socket setup failed).
     */
    public int lastError;
    /**
     * sessionId starts empty-handed here and is replaced by the sid from a cookie.json reply,
     * which is also saved under "mvsNetSid". uid and sessionId go into every hello request.
     * ReqValue and ReqOrder start as "" and are cleared again by resetParams.
     */
    public String User, Passwd, Pin, sessionId, uid, ReqOrder, ReqValue, lastMessage, Tok;
    public String lastRequest;
    public int TokMode, DeviceIndex;
    /**
     * Direct buffers built by jstrToC, so they hold one Latin-1 byte per character and start at
     * position 0.
     */
    public ByteBuffer UserBB, PasswdBB, PinBB;
    public String FilePathImage, Ip, Mac;
    /**
     * pendingPhotos is set back to 0 when an image set is ready and when a disconnect times out.
     * If it is still above 0 at that timeout, the photo screen shows a decode error.
     */
    public int Luser, pendingPhotos;
    /**
     * authFailed is raised by a failing constructor or a token mismatch in showUsPw. timedOut is
     * raised by timeoutRunnable, and setEndData reads it to refresh the home pager in place
     * instead of navigating home again.
     */
    public boolean authFailed, timedOut;
    public boolean directMode; // written by MainActivity.openDevice; nothing in the app or the stand-in reads it
    /**
     * Built by the no-argument constructor, so it posts to the looper of whichever thread
     * constructed this object or last called attach. Every callback Runnable in this class runs on
     * that thread.
     */
    public Handler handler;
    /**
     * Target sent as the connect-to field of the tunnel hello request in jConnect.
     */
    public String dorrifenConnectTo;
    /**
     * True from a successful resConnected until setEndData runs. While it is set, callbacks still
     * update panelData but leave the views alone, so screens are not redrawn for each item of the
     * first data burst.
     */
    private boolean uiSuspended;
    private Context context;
    private MainActivity activity;
    /**
     * Shared by openSecureSocket, jConnect, QueryThread and the j* byte methods, so only one
     * connection can be open at a time. Opening a new one overwrites these references without
     * closing the old ones.
     */
    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Runs on the handler when a connect attempt times out. It counts the attempt, marks timedOut
     * so setEndData knows this is a reconnect, and asks the task fragment to connect again.
     * resConnected (on RES_OK) and setEndData remove it.
     */
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            attempts++;
            timedOut = true;
            activity.taskFragment.connect(false);
        }
    };

    /**
     * Sets up the Handler and binds the context and activity, then derives Mac, the 12-character
     * identifier that showUsPw compares tokens against. Sources are tried in this order: a fixed
     * value on an emulator build, then a Google Play services instance ID when the instance-id
     * flag is stored, then CommonUtils.getUniqueId when the unique-id flag is stored, and
     * otherwise the Wi-Fi MAC address.
     */
    Connect(Context c, MainActivity act) {
        handler = new Handler();
        context = c;
        activity = act;
        authFailed = false;
        ReqValue = "";
        ReqOrder = "";
        try {
            SharedPreferences prefs = c.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
            if (prefs != null) {
                // An emulator is recognised by "generic" in the build fingerprint. This check
                // comes first, so it wins even when one of the stored flags is present.
                if (Build.FINGERPRINT.contains("generic")) {
                    // Fixed identifier used on the emulator.
                    Mac = "020000000001";
                } else if (prefs.contains("mode_crypt_instance_id")) {
                    Mac = com.google.android.gms.iid.InstanceID.getInstance(c).getId();
                    // Worked example: an ID of "abc123" is 6 characters, so the %12s format pads
                    // it on the left to "      abc123", and each space becomes 'F', giving
                    // "FFFFFFabc123". An ID longer than 12 keeps only its first 12 characters.
                    if (Mac.length() > 12) Mac = Mac.substring(0, 12);
                    Mac = String.format("%12s", Mac).replace(' ', 'F');
                } else if (prefs.contains("mode_crypt_unique_id")) {
                    Mac = CommonUtils.getUniqueId(context);
                    if (Mac.length() > 12) Mac = Mac.substring(0, 12);
                    Mac = String.format("%12s", Mac).replace(' ', 'F');
                } else {
                    // Fallback when neither flag is stored. Mac remains null if there is no
                    // WifiManager, no connection info or no address, and a null Mac never equals a
                    // token in showUsPw.
                    WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            Mac = wifiInfo.getMacAddress();
                            if (Mac != null) {
                                Mac = Mac.replace(":", ""); // MAC address formatted cleaning ":" chars.
                            }
                        }
                    }
                }
            } else {
                // This return comes before Pin, pendingPhotos and timedOut are set at the end of
                // the constructor.
                Toast.makeText(context, "Connect Error: Cannot get Shared Preferences", Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            // Any failure in the lookup above is treated as having no Wi-Fi: it raises authFailed,
            // shows the message with " 0" appended, and finishes the activity. The return skips
            // the default values set below.
            authFailed = true;
            String mes = act.getString(R.string.noWiFi);
            Toast.makeText(context, mes + " 0", Toast.LENGTH_LONG).show();
            act.finish();
            return;
        }
        // Only reached when the identifier lookup finishes without an exception.
        Pin = "";
        pendingPhotos = 0;
        timedOut = false;
    }

    // Returns 1 when the response was accepted, 2 when it was refused.
    private int handleResponse(String jsonName, byte[] jsonBuf) {
        // Names other than the two checked below leave the result at 1, so an unrecognised frame
        // counts as accepted. Both branches parse the whole buffer as one JSON response.
        int result = 1;
        // cookie.json carries a new session id. Without an auth3 block the reply is refused (2).
        // Otherwise the id is committed to the "device_data_" preferences and kept in sessionId
        // for the next hello.
        if (jsonName.equals("cookie.json")) {
            DorrifenResponse resp = DorrifenResponse.fromJson(new ByteArrayInputStream(jsonBuf));
            if (resp.auth3 == null)
                result = 2;
            else {
                SharedPreferences prefs = context.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("mvsNetSid", resp.auth3.newSid);
                editor.commit();
                sessionId = resp.auth3.newSid;
            }
        }
        // welcome.json reports the outcome of the handshake and can carry the list of devices this
        // account can reach. The list is merged even when the result is not "OK".
        if (jsonName.equals("welcome.json")) {
            final DorrifenResponse response = DorrifenResponse.fromJson(new ByteArrayInputStream(jsonBuf));
            if (response.result.equals("OK")) {
                if (connectionMode == MvsNetMode.DEVICE_MVSNET) {
                    try {
                        lastError = 0;
                        // Once the tunnel is accepted, the read timeout is reset to 30 s and input
                        // is rewrapped in a ThreadedInputStream, so later reads through
                        // jInternalRecv go through that wrapper. A failure here only sets
                        // lastError to 163, and the result stays 1.
                        socket.setSoTimeout(30000);
                        // Socket creation.
                        input = new DataInputStream(new ThreadedInputStream(socket.getInputStream()));
                    } catch (IOException e) {
                        lastError = 163;
                    }
                }
            } else {
                result = 2;
                // The refusal text is shown only for the query and tunnel modes. It is posted
                // because this method runs on QueryThread or on the thread that called jConnect.
                if (connectionMode == MvsNetMode.QUERY_MVSNET || connectionMode == MvsNetMode.DEVICE_MVSNET) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, response.result, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            // Merge in three steps. First, each (codper, id) pair not yet stored in slots
            // 0..pageIndex-1 is appended as a new Tunnel slot. Second, Tunnel slots that are no
            // longer listed are dropped. Third, the slots that are kept are packed from index 0
            // and the rest are cleared.
            if (response.dorrifenList != null) {
                // Check if new device added.
                for (int i = 0; i < response.dorrifenList.length; i++) {
                    // Linear search over the stored slots. A device matches only when both the
                    // code and the device id are equal.
                    boolean found = false;
                    int j;
                    String key;
                    for (j = 0; j < ConnectionTaskFragment.pageIndex; j++) {
                        key = "device_data_" + j;
                        SharedPreferences data = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                        String code = data.getString(context.getString(R.string.keyCode), "");
                        String dev = data.getString("device_id", "");
                        if (response.dorrifenList[i].codper.equals(code) && response.dorrifenList[i].id.equals(dev)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // Slots run from device_data_0 to device_data_49. When all 50 are used,
                        // the break leaves the outer loop, so the remaining unseen devices are
                        // ignored.
                        if (ConnectionTaskFragment.pageIndex == 50) break; // Max number of devices reached.
                        // Add new Model
                        key = "device_data_" + ConnectionTaskFragment.pageIndex;
                        // A new slot starts with model "Unknown", the server description as its
                        // location, Tunnel communication and no stored user.
                        SharedPreferences data = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = data.edit();
                        editor.putString(context.getString(R.string.keyModel), "Unknown");
                        editor.putString(context.getString(R.string.keyLocation), response.dorrifenList[i].descr);
                        editor.putString(context.getString(R.string.keyCode), response.dorrifenList[i].codper);
                        editor.putString("device_id", response.dorrifenList[i].id);
                        editor.putString(context.getString(R.string.keyCommunication), "Tunnel");
                        editor.putInt("userlen", 0);
                        editor.commit();
                        // Points the shared connection at the new slot, with token mode 0 and
                        // empty user and password (plus their empty byte buffers), before the
                        // native Gm8Crypt is called.
                        ConnectionTaskFragment.connection.DeviceIndex = ConnectionTaskFragment.pageIndex;
                        ConnectionTaskFragment.connection.TokMode = 0;
                        ConnectionTaskFragment.connection.User = "";
                        ConnectionTaskFragment.connection.Passwd = "";
                        ConnectionTaskFragment.connection.UserBB = ConnectionTaskFragment.connection.jstrToC("");
                        ConnectionTaskFragment.connection.PasswdBB = ConnectionTaskFragment.connection.jstrToC("");
                        ConnectionTaskFragment.connection.Gm8Crypt();
                        // Grows the slot count so the next unseen device gets the following slot
                        // and the search above also covers the slot just added.
                        ConnectionTaskFragment.pageIndex++;
                    }
                }
                // Worked example: slots 0 = Tunnel A (listed), 1 = a non-Tunnel device, 2 = Tunnel
                // B (no longer listed). modelsList becomes [slot 0, slot 1], slots 2..49 are
                // cleared, and pageIndex becomes 2.
                List<SharedPreferences> modelsList = new ArrayList<>();
                for (int i = 0; i < ConnectionTaskFragment.pageIndex; i++) {
                    String key = "device_data_" + i;
                    SharedPreferences data = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                    String code = data.getString(context.getString(R.string.keyCode), "");
                    String dev = data.getString("device_id", "");
                    String comm = data.getString(context.getString(R.string.keyCommunication), "");
                    // Tunnel slots are kept only if the server still lists them. Any other
                    // communication type is always kept, in its current order.
                    if (comm.equals("Tunnel")) {
                        for (int j = 0; j < response.dorrifenList.length; j++) {
                            if (response.dorrifenList[j].codper.equals(code) && response.dorrifenList[j].id.equals(dev)) {
                                modelsList.add(data);
                            }
                        }
                    } else {
                        modelsList.add(data);
                    }
                }
                for (int i = 0; i < modelsList.size(); i++) {
                    String key = "device_data_" + i;
                    SharedPreferences data = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                    // Pairs the i-th kept slot with slot i. Because kept slots keep their order
                    // and i never exceeds a kept slot's own index, this packs the list toward
                    // index 0.
                    DeviceListFragment.replacePreferences(modelsList.get(i), data);
                }
                // Every slot from the new count up to 49 is cleared, so no stale device stays past
                // the new end.
                for (int i = modelsList.size(); i < 50; i++) {
                    String key = "device_data_" + i;
                    SharedPreferences data = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                    data.edit().clear().commit();
                }
                ConnectionTaskFragment.pageIndex = modelsList.size();
                modelsList.clear();
            }
        }
        return result;
    }

    /**
     * Opens the tunnel connection. It resolves Ip, builds a TLS context with the platform's
     * default key and trust managers, turns on host-name checking, and connects with a 10 s
     * connect timeout and a 30 s read timeout. It leaves socket, input and output ready for
     * sendHelloRequest.
     */
    private void openSecureSocket() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        InetAddress address = InetAddress.getByName(Ip);
        SSLContext sslContext;
        sslContext = SSLContext.getInstance("TLS");
        // Null arguments make SSLContext use the default key managers, trust managers and random
        // source.
        sslContext.init(null, null, null);
        SocketFactory factory = sslContext.getSocketFactory();
        socket = factory.createSocket();
        // The server's certificate must name the host it is reached by.
        SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
        // With the "HTTPS" algorithm, the TLS handshake also checks that the certificate matches
        // the host.
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(sslParameters);
        socket.setSoTimeout(30000);
        // createSocket() returned an unconnected socket, so the SSL parameters above are already
        // set when this connect and the handshake that follows it run.
        socket.connect(new InetSocketAddress(address, port), 10000);
        // Socket creation.
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Reads one length-prefixed frame: a 4-byte big-endian size followed by that many bytes.
     * Worked example: 00 00 01 2C gives a 300-byte buffer. readFully throws EOFException if the
     * stream ends early.
     */
    private byte[] readFrame() throws IOException {
        byte[] jsonBuf = null;
        {
            byte[] sizeInt = new byte[4];
            input.readFully(sizeInt, 0, 4);
            ByteBuffer bb = ByteBuffer.wrap(sizeInt);
            // ByteBuffer.wrap defaults to big-endian order, which matches
            // DataOutputStream.writeInt in sendHelloRequest.
            int jsonSize = bb.getInt();
            jsonBuf = new byte[jsonSize];
            input.readFully(jsonBuf, 0, jsonSize);
        }
        return jsonBuf;
    }

    /**
     * Reads a frame name in the same layout sendHelloRequest writes: a 0 marker byte, one length
     * byte, then that many Latin-1 bytes. For example 0, 11, "cookie.json". Any other marker
     * returns null after consuming only that byte.
     */
    private String readString() throws IOException {
        byte marker = input.readByte();
        if (marker != 0)
            return null;
        // The length is a signed byte, so names up to 127 bytes fit.
        byte fileNameLen = input.readByte();
        byte[] fileNameBuf = new byte[fileNameLen];
        input.readFully(fileNameBuf, 0, fileNameLen);
        return new String(fileNameBuf, Charsets.LATIN_1);
    }

    /**
     * Writes one hello message: the marker, the name length, the name "hello.json", then a 4-byte
     * length and the JSON text. The receiver reads the name with readString and the body with
     * readFrame.
     */
    private void sendHelloRequest(String json) throws IOException {
        output.write(0);
        // '\n' has the value 10, which is the length of "hello.json", so this byte is the
        // name-length field readString expects.
        output.write('\n');
        output.writeBytes("hello.json");
        // writeBytes writes one byte per char (the low byte), so the char count written here
        // equals the number of body bytes that follow.
        output.writeInt(json.length());
        output.writeBytes(json);
        // Flushes so the whole hello reaches the socket before the caller blocks in readString
        // waiting for the reply.
        output.flush();
    }

    public native void intMain();

    /**
     * Ends the session without a retry. It shows the message, sets pollCount to -1, closes the
     * tunnel, returns to the empty screen when a send was in progress, and marks the task fragment
     * as not connected.
     */
    private void showFatalError(int resId) {
        activity.showMessage(activity.getString(resId), 0);
        ConnectionTaskFragment.pollCount = -1;
        activity.closeTunnel();
        // Only while a send is under way does the device list get refreshed and the screen return
        // to EMPTY. This is posted so it runs on the handler thread.
        if (ConnectionTaskFragment.sending) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.headlinesFragment.refreshList();
                    activity.navigateTo(Screen.EMPTY, 0);
                }
            });
        }
        activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
    }

    /**
     * Handles errors that can be retried. With autoConnect on, no message is shown and the same
     * device (pollCount) is reopened on the handler. Otherwise the message is shown and cloud
     * state is reset.
     */
    private void showErrorAndRetry(int resId) {
        activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
        if (ConnectionTaskFragment.autoConnect) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.openDevice(ConnectionTaskFragment.pollCount);
                }
            });
        } else {
            activity.showMessage(activity.getString(resId), 0);
            activity.resetCloudState();
            // The return to the empty screen happens only for a send in progress on the first
            // attempt. When any timeout retry has already counted, the current screen is kept.
            if (!ConnectionTaskFragment.sending || attempts != 0) {
                return;
            }
            ConnectionTaskFragment.pollCount = -1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.headlinesFragment.refreshList();
                    activity.navigateTo(Screen.EMPTY, 0);
                }
            });
        }
    }

    /**
     * Handles the outcome of a connect request. A code that ResultCode.fromCode does not map
     * leaves all state unchanged. Timeout, cannot-connect and no-route outcomes go to
     * showErrorAndRetry. Access denied, no connection, unknown interface, already connected or
     * disconnected, generic error and network unreachable go to showFatalError.
     */
    public void resConnected(int resultCode) {
        final ResultCode connectResult = ResultCode.fromCode(resultCode);
        if (connectResult == null)
            return;
        switch (connectResult) {
            case RES_OK:
                // The "connected" notice is shown only after at least one timeout retry, so a
                // connect that works the first time stays silent.
                if (attempts > 0) {
                    activity.showMessage(activity.getString(R.string.comConnected), 0);
                }
                // Cancels the pending retry before attempts is reset, so a late timeout cannot
                // start a second connect.
                handler.removeCallbacks(timeoutRunnable);
                attempts = 0;
                activity.taskFragment.setConnectionState(ConnectionState.isConnected);
                // Holds back view refreshes until setEndData reports that the first data load is
                // complete.
                uiSuspended = true;
                break;
            case RES_TIMEOUT:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showErrorAndRetry(R.string.comTimeOut);
                break;
            case RES_ACCESS_DENIED:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFatalError(R.string.comAccessDenied);
                break;
            case RES_NO_CONNECTION:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFatalError(R.string.comConnAbsent);
                break;
            case RES_INTERFACE_UNK:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFatalError(R.string.comUnkInterface);
                break;
            case RES_CANT_CONNECT:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showErrorAndRetry(R.string.comConnImpossible);
                break;
            case RES_ALREADY_CONNECTED:
            case RES_ALREADY_DISCONNECTED:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFatalError(R.string.comAlreadyConnected);
                break;
            // Clears the status line and marks the connection as not connected, without a message,
            // a retry or a tunnel close.
            case RES_ERR_NO_MSG:
                activity.showMessage("", 0);
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                break;
            case RES_ERROR:
                activity.showMessage("", 0);
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFatalError(R.string.comUnkResult);
                break;
            case RES_NETWORK_UNREACHABLE:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showFatalError(R.string.comNetworkUnreachable);
                break;
            case RES_NO_ROUTE_TO_HOST:
                activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
                showErrorAndRetry(R.string.comRouteToHost);
                break;
        }
    }

    /**
     * Handles the outcome of a disconnect. The connection state is set to not connected first,
     * even when the code is unknown and nothing else happens.
     */
    public void resDisconnected(int resultCode) {
        activity.taskFragment.setConnectionState(ConnectionState.isNotConnected);
        ResultCode disconnectResult = ResultCode.fromCode(resultCode);
        if (disconnectResult == null)
            return;
        switch (disconnectResult) {
            case RES_OK:
                activity.closeTunnel();
                // A null token removes every pending Runnable and message on this handler:
                // timeoutRunnable and any queued panel updates not yet run.
                handler.removeCallbacksAndMessages(null);
                break;
            // On a disconnect timeout, the alert and tunnel close are posted. Photo paging is
            // stopped at once, and photos still pending are reported as a decode error.
            case RES_TIMEOUT:
                activity.showMessage("", 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialog(activity, R.string.comConnTimeout);
                        ConnectionTaskFragment.tunnelClosing = false;
                        ConnectionTaskFragment.pendingText = "";
                        activity.closeTunnel();
                    }
                });
                if (ConnectionTaskFragment.dataHolder == Screen.PHOTO) {
                    activity.photoFragment.getViewPager().setPagingEnabled(false);
                }
                if (pendingPhotos > 0) {
                    pendingPhotos = 0;
                    if (ConnectionTaskFragment.dataHolder == Screen.PHOTO) {
                        activity.photoFragment.showDecodeError(null);
                    }
                }
                break;
            // Only the cloud state is reset. The tunnel is not closed here.
            case RES_ALREADY_DISCONNECTED:
                activity.resetCloudState();
                break;
        }
    }

    public native void Gm8Crypt();

    public native void Gm8Decrypt();

    /**
     * Fetches the account's device list on its own thread. It opens the TLS tunnel, sends a hello
     * with query "list" and the hardware name, then reads and handles up to two framed replies
     * through handleResponse. Every exit closes the streams and then posts showHeadlines.
     */
    public class QueryThread extends Thread {
        public void run() {
            try {
                openSecureSocket();
                DorrifenRequest request = new DorrifenRequest();
                DorrifenRequest.AuthInfo auth = new DorrifenRequest.AuthInfo();
                request.auth3 = auth;
                auth.uid = uid;
                auth.sid = sessionId;
                auth.hwname = CommonUtils.getHardwareName();
                // A hello for this query carries no connect-to target, unlike the one built in
                // jConnect.
                request.dorrifenQuery = "list";
                String json = request.toJson();
                sendHelloRequest(json);
                String jsonName = readString();
                byte[] jsonBuf = readFrame();
                int result = handleResponse(jsonName, jsonBuf);
                // The second reply is read only when the first was accepted. A refused first reply
                // ends the exchange with the connError toast.
                if (result == 1) {
                    jsonName = readString();
                    jsonBuf = readFrame();
                    handleResponse(jsonName, jsonBuf);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.connError), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (IOException e) {
                // Each failure is shown as connError with the exception's localized message
                // appended. The three catch blocks differ only in the exception type.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.connError) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (NoSuchAlgorithmException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.connError) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } catch (KeyManagementException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.connError) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Close failures are ignored, so the showHeadlines post below runs on success and
                // on every error.
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                    if (socket != null)
                        socket.close();
                } catch (Exception e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.showHeadlines();
                    }
                });
            }
        }
    }

    public native void stopThread();

    public native void reqConn();

    public native void reqDisconn();

    public native void reqAnnulla();

    public native void requestImmImage2();

    public native void historyRequestImage();

    public native void historyRequestImageIndex();

    public native void historyRequest();

    public native void historyRequestNext();

    public native void setTagCancel();

    public native void setTestManut();

    public native void setTestSensorWalk();

    public native void setTestSiren();

    public native void setLocUsrTastDefault();

    public native void setLocUsrTastDelete();

    public native void setLocUsrRadiocomSet();

    public native void setLocUsrTagSet();

    public native void setLocUsrOnDemandSet();

    public native void setUsrTastDefault();

    public native void setUsrTastDelete();

    public native void setUsrRemAccDefault();

    public native void setUsrRemAccDelete();

    public native void setUsrRadiocomSet();

    public native void setUsrTagCanc();

    public native void changeOutput();

    public native void changeEvProg();

    public native void changeSmoke();

    public native void changeMotore();

    public native void setUserPwInDevice();

    public native void setUserNameInDevice();

    public native void usrAbilSet();

    public native void setUsrTag();

    public native void enableInput();

    public native void enableInputRf();

    public native void armArea();

    public native void cancMemArea();

    /**
     * Rebinds this object to a new context and activity and creates a fresh Handler on the calling
     * thread, so later posts and timeoutRunnable removals go to that thread's looper.
     */
    public void attach(Context c, MainActivity act) {
        this.handler = new Handler();
        this.context = c;
        this.activity = act;
    }

    /**
     * Shows a dialog with the given title and one confirm button. The listener is empty, so
     * tapping the button only dismisses the dialog.
     */
    public void showAlertDialog(final MainActivity activity, final int resId) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        new AlertDialog.Builder(activity).setTitle(resId)
                .setPositiveButton(activity.getString(R.string.confirm_action_yes), dialogClickListener)
                .show();
    }

    // Returns 0 on success, otherwise the error code handed to the native layer.
    public int jConnect() {
        // Cleared first so that an error code left by an earlier session cannot be reported for
        // this connect.
        lastError = 0;
        // The mode is read from the shared ConnectionTaskFragment.connection instance, not from
        // this object's own field.
        if (ConnectionTaskFragment.connection.connectionMode == MvsNetMode.DEVICE_MVSNET) {
            try {
                openSecureSocket();
            } catch (IOException e) {
                // Tunnel error codes: a socket or network failure maps to 113, and TLS setup
                // failures map to 162.
                return 113;
            } catch (NoSuchAlgorithmException ex) {
                return 162;
            } catch (KeyManagementException ex) {
                return 162;
            }
            // Tunnel handshake: send hello, read one named frame and handle it, and if it was
            // accepted read and handle a second. A refusal at either step returns 162, and any I/O
            // failure during the exchange returns 161.
            try {
                DorrifenRequest request = new DorrifenRequest();
                DorrifenRequest.AuthInfo auth = new DorrifenRequest.AuthInfo();
                request.auth3 = auth;
                auth.uid = uid;
                auth.sid = sessionId;
                request.dorrifenConnectTo = dorrifenConnectTo;
                String json = request.toJson();
                sendHelloRequest(json);
                String jsonName = readString();
                byte[] jsonBuf = readFrame();
                int result = handleResponse(jsonName, jsonBuf);
                if (result == 1) {
                    jsonName = readString();
                    jsonBuf = readFrame();
                    result = handleResponse(jsonName, jsonBuf);
                    if (result == 2)
                        return 162;
                } else if (result == 2)
                    return 162;
                // 0 means the tunnel is open. An OK welcome has already rewrapped input in
                // handleResponse.
                return 0;
            } catch (IOException e) {
                return 161;
            }
        }
        // Direct path for every mode other than DEVICE_MVSNET. Every exception thrown below,
        // whatever its type, returns 113.
        try {
            InetAddress address = InetAddress.getByName(Ip);
            Socket mvsNetSocket;
            // The cloud socket presents the client key store from raw resources and trusts the CA
            // certificate loaded from the other raw resource.
            if (ConnectionTaskFragment.connection.connectionMode == MvsNetMode.DEVICE_CLOUD) {
                ClientSslSocketFactory.Builder builder = new ClientSslSocketFactory.Builder();
                // Certificate creation
                {
                    Resources res = context.getResources();
                    InputStream certFile = res.openRawResource(R.raw.cubitca2069);
                    InputStream keyStoreFile = res.openRawResource(R.raw.mysicep);

                    builder.setCaCertificate(certFile);
                    builder.setKeyStore(keyStoreFile);
                    builder.setKeyStorePassword("default");
                }
                ClientSslSocketFactory factory = new ClientSslSocketFactory(builder);
                mvsNetSocket = factory.createSocket();

            } else {
                // Any mode other than the two TLS modes gets an unencrypted socket.
                mvsNetSocket = new Socket();
            }
            socket = mvsNetSocket;
            // A 32 s read timeout applies to the blocking reads on input.
            socket.setSoTimeout(32000);
            socket.setKeepAlive(true);
            // Worked example: in auto-connect mode the connect gives up after 500 ms, so an
            // unreachable panel fails fast; otherwise it waits up to 30000 ms.
            int timeout = (ConnectionTaskFragment.autoConnect) ? 500 : 30000;
            socket.connect(new InetSocketAddress(address, port), timeout);
            // Socket creation.
            input = new DataInputStream(new ThreadedInputStream(socket.getInputStream()));
            // Both paths end with input wrapped in ThreadedInputStream: this path here, and the
            // tunnel path in handleResponse.
            output = new DataOutputStream(socket.getOutputStream());
            return 0;
        } catch (UnknownHostException e) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        } catch (SocketException e) {
            return 113;
        } catch (IOException e) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        } catch (KeyStoreException ex) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        } catch (NoSuchAlgorithmException ex) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        } catch (CertificateException ex) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        } catch (KeyManagementException ex) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        } catch (UnrecoverableKeyException ex) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        } catch (Exception ex) {
            handler.post(new Runnable() {
                public void run() {
                }
            });
            return 113;
        }
    }

    /**
     * Turns the bytes of buff into a String, one char per byte. It copies from buff's position up
     * to its limit into a heap buffer of size limit and decodes that array as ISO-8859-1. Worked
     * example: bytes 41 E9 give "Aé". The copy moves buff's position to its limit.
     */
    public String iso8859_1toUTF8(ByteBuffer buff) {
        try {
            // A buffer with limit 0 gives "" without allocating.
            if (buff.limit() == 0) {
                return "";
            }
            ByteBuffer data = ByteBuffer.allocate(buff.limit());
            data.put(buff);
            {
                data.position(0);
                byte[] b = data.array();
                return new String(b, "ISO-8859-1");
            }
        } catch (UnsupportedEncodingException e) {
            return "???";
        }
    }

    /**
     * Builds a direct buffer holding text as ISO-8859-1 bytes. That encoding is one byte per char,
     * so a capacity equal to text.length() fits exactly; for example "abc" gives 3 bytes.
     * Characters outside Latin-1 are encoded as '?'.
     */
    public ByteBuffer jstrToC(String text) {
        ByteBuffer data = ByteBuffer.allocateDirect(text.length());
        try {
            data.put(text.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
        }
        // Rewinds to 0 so the reader starts at the first byte and not at the end of what was just
        // written.
        data.position(0);
        return data;
    }

    public int jGetError() {
        return lastError;
    }

    /**
     * Flushes and closes output, then input, then socket, skipping any that is still null. Close
     * errors are ignored, and so is NetworkOnMainThreadException, which Android throws when
     * network I/O runs on the main thread. The fields keep their references afterwards.
     */
    public void jDisconnect() {
        try {
            if (output != null) {
                output.flush();
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        } catch (NetworkOnMainThreadException e) {
        }
    }

    /**
     * Polls for incoming bytes without waiting when none are buffered. It returns null when
     * available() is 0, at end of stream, or after an IOException (which sets lastError to 161).
     * Otherwise it returns a direct buffer, positioned at 0, whose capacity equals the byte count
     * read.
     */
    public ByteBuffer jInternalRecv(int maxSize) {
        ByteBuffer data = null;
        try {
            if (input.available() > 0) {
                // A scratch array of maxSize bytes is allocated on every call that has data.
                // Worked example: maxSize 512 and a read of 40 bytes give a 40-byte result buffer.
                byte[] recvBuf = new byte[maxSize];
                int size = input.read(recvBuf, 0, maxSize);
                if (size != -1) {
                    data = ByteBuffer.allocateDirect(size);
                    data.put(recvBuf, 0, size);
                    data.position(0);
                }
            }
        } catch (IOException e) {
            // The error is only logged and recorded. The caller sees null and must call jGetError
            // to tell it apart from "no data".
            e.printStackTrace();
            lastError = 161;
        }
        return data;
    }

    /**
     * Writes the bytes between data's position and limit to the socket, which advances data's
     * position to its limit. There is no flush and no return value; a failure only sets lastError
     * (113 for an unknown host, 161 for any other I/O error).
     */
    public void jInternalSend(ByteBuffer data) {
        if (data.limit() == 0) {
            return;
        }
        byte[] sendData = new byte[data.remaining()];
        data.get(sendData);
        try {
            output.write(sendData);
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so it has to be caught first to
            // get its own code.
            lastError = 113;
        } catch (IOException e) {
            lastError = 161;
        }
    }

    /**
     * Posted so that saveDeviceToken runs on the handler thread. showUsPw calls this for all 50
     * slots to blank them.
     */
    public void saveTokenString(final int index, final String tokenString) {
        handler.post(new Runnable() {
            public void run() {
                activity.saveDeviceToken(index, tokenString);
            }
        });
    }

    /**
     * Areas are numbered 1..15 and stored at index area-1; any other number is ignored. The button
     * is found by name, so area 3 updates the view with id "idArea2". The text changes only on the
     * first home page, and only when that view exists.
     */
    public void setAreaNome(final int area, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (area > 0 && area <= 15) {
                    ConnectionTaskFragment.panelData.areas[area - 1].name = text;
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        String idAreaButton = "idArea" + (area - 1);
                        int idAreaButtonVal = CommonUtils.getResourceId(activity, idAreaButton, "id");
                        Button btArea = activity.findViewById(idAreaButtonVal);
                        if (btArea == null) return;
                        btArea.setText(ConnectionTaskFragment.panelData.areas[area - 1].name);
                    }
                }
            }
        });
    }

    /**
     * Besides storing the state, this completes a pending area command. When pendingIndex is this
     * area, a state of 0 shows the failure toast, and a non-zero state shows the armed toast on
     * the force-arm screen. That screen is then closed with a back press, and pendingIndex is
     * cleared to -1.
     */
    public void setAreaStato(final int area, final int stato) {
        handler.post(new Runnable() {
            public void run() {
                if (area > 0 && area <= 15) {
                    ConnectionTaskFragment.panelData.areas[area - 1].areaState = AlarmPanel.AreaState.fromCode(stato);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateAreaControls(null, area - 1);
                    }
                    if (ConnectionTaskFragment.pendingIndex == area - 1) {
                        if (stato == 0) {
                            Toast.makeText(context, ConnectionTaskFragment.panelData.areas[area - 1].name + " - " + activity.getString(R.string.commandFail), Toast.LENGTH_LONG).show();
                        } else {
                            if (ConnectionTaskFragment.dataHolder == Screen.FORCE_INS) {
                                Toast.makeText(context, ConnectionTaskFragment.panelData.areas[area - 1].name + " - " + activity.getString(R.string.homeAreaArmed), Toast.LENGTH_LONG).show();
                            }
                        }
                        if (ConnectionTaskFragment.dataHolder == Screen.FORCE_INS && activity != null) {
                            activity.onBackPressed();
                        }
                        ConnectionTaskFragment.pendingIndex = -1;
                    }
                }
            }
        });
    }

    /**
     * Stores the armed-zones state for area 1..15 and, on the first home page, redraws that area's
     * controls.
     */
    public void setAreaZoneAllarmate(final int area, final int allarme) {
        handler.post(new Runnable() {
            public void run() {
                if (area > 0 && area <= 15) {
                    ConnectionTaskFragment.panelData.areas[area - 1].armedZones = AlarmPanel.AreaArmedZones.fromCode(allarme);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        activity.homeFragment.updateAreaControls(null, area - 1);
                    }
                }
            }
        });
    }

    /**
     * Shows or hides both the area button and its companion "d" view (area 1 means "idArea0" and
     * "idArea0d"). AREA_ACCESS_NO hides both with GONE, and AREA_ACCESS_YES shows them. Any other
     * access value returns without touching either view.
     */
    public void setAreaAccessibile(final int area, final int accessibile) {
        handler.post(new Runnable() {
            public void run() {
                if (area > 0 && area <= 15) {
                    ConnectionTaskFragment.panelData.areas[area - 1].access = AlarmPanel.AreaAccess.fromCode(accessibile);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                        if (area <= 15) {
                            String idAreaButton = "idArea" + (area - 1);
                            int idAreaButtonVal = CommonUtils.getResourceId(activity, idAreaButton, "id");
                            Button btArea = activity.findViewById(idAreaButtonVal);
                            if (btArea == null) return;
                            String idAreaButtonDouble = idAreaButton + "d";
                            int idAreaButtonDoubleVal = CommonUtils.getResourceId(activity, idAreaButtonDouble, "id");
                            View btAreaDouble = activity.findViewById(idAreaButtonDoubleVal);
                            int visibility = View.VISIBLE;
                            switch (ConnectionTaskFragment.panelData.areas[area - 1].access) {
                                case AREA_ACCESS_NO:
                                    visibility = View.GONE;
                                    break;
                                case AREA_ACCESS_YES:
                                    visibility = View.VISIBLE;
                                    break;
                                default:
                                    return;
                            }
                            btArea.setVisibility(visibility);
                            btAreaDouble.setVisibility(visibility);
                        }
                    }
                }
            }
        });
    }

    /**
     * One item of a streamed list, ended by setAreaListaMemAllarmiEnd. Area 1..15 appends to that
     * area's zoneNames at its running index, area 0 appends to the shared labels, and any other
     * number stores nothing. The home page is redrawn either way.
     */
    public void setAreaListaMemAllarmi(final int area, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (area > 0 && area <= 15) {
                    ConnectionTaskFragment.panelData.areas[area - 1].zoneNames[ConnectionTaskFragment.panelData.areas[area - 1].zoneNameIndex] = text;
                    ConnectionTaskFragment.panelData.areas[area - 1].zoneNameIndex++;
                } else {
                    if (area == 0) {
                        ConnectionTaskFragment.panelData.labels.labels[ConnectionTaskFragment.panelData.labels.labelIndex] = text;
                        ConnectionTaskFragment.panelData.labels.labelIndex++;
                    }
                }
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateAreaControls(null, -1);
                }
            }
        });
    }

    /**
     * Closes a list begun by setAreaListaMemAllarmi: it saves the count and resets the running
     * index for the next list. Worked example: three items for area 2, then this call, give that
     * area armDelay 3 and zoneNameIndex 0. Area 0 stores labelCount instead.
     */
    public void setAreaListaMemAllarmiEnd(final int area) {
        handler.post(new Runnable() {
            public void run() {
                if (area > 0 && area <= 15) {
                    ConnectionTaskFragment.panelData.areas[area - 1].armDelay = ConnectionTaskFragment.panelData.areas[area - 1].zoneNameIndex;
                    ConnectionTaskFragment.panelData.areas[area - 1].zoneNameIndex = 0;
                } else {
                    if (area == 0) {
                        ConnectionTaskFragment.panelData.labels.labelCount = ConnectionTaskFragment.panelData.labels.labelIndex;
                        ConnectionTaskFragment.panelData.labels.labelIndex = 0;
                    }
                }
                // On the memory-alarm screen the area at index area-1 is shown, so area 0 passes
                // -1.
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.MEM_ALARM_AREA) {
                    activity.memAlarmAreaFragment.showArea(area - 1);
                }
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME) {
                    activity.homeFragment.updateAreaControls(null, -1);
                }
            }
        });
    }

    public void setAreaMemAllarmi(int S, int M) {
    }

    /**
     * Stores the connection icon code and, on the first home page, redraws its icon.
     */
    public void setConnessione(final int C) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.connectionIcon = AlarmPanel.ConnectionIcon.fromCode(C);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateConnectionIcon(null);
                }
            }
        });
    }

    /**
     * Signals that the first data load is over. The timeout is cancelled at once on the calling
     * thread; the rest is posted.
     */
    public void setEndData(int end) {
        handler.removeCallbacks(timeoutRunnable);
        handler.post(new Runnable() {
            public void run() {
                activity.taskFragment.sortCommands();
                // From this point the callbacks update views directly. autoConnect is also turned
                // off, so later errors show messages instead of reconnecting on their own.
                uiSuspended = false;
                ConnectionTaskFragment.autoConnect = false;
                activity.showMessage("", 0);
                // pollCount is the slot index of the device just loaded, and its notification mark
                // is cleared.
                String key = "device_data_" + ConnectionTaskFragment.pollCount;
                SharedPreferences data = context.getSharedPreferences(key, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = data.edit();
                editor.putBoolean("notification_mark", false);
                editor.commit();
                // On a normal connect this moves to the home screen. After a reconnect started by
                // timeoutRunnable, the home pager is refreshed in place. timedOut is cleared only
                // when that pager exists, so otherwise it stays set for the next end of data.
                if (!timedOut) {
                    activity.navigateTo(Screen.HOME, 0);
                } else {
                    if (activity.homeFragment != null && activity.homeFragment.getPagerAdapter() != null) {
                        activity.homeFragment.getPagerAdapter().notifyDataSetChanged();
                        timedOut = false;
                    }
                }
            }
        });
    }

    /**
     * Wired zones 1..104 sit at indexes 0..103 of panelData.zones; the radio zones handled by the
     * setRf* methods follow from index 104. A number outside 1..104 is ignored. This also hides
     * the progress indicator on the zones screen.
     */
    public void setInAbilitato(final int index, final int attivo) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.zones.get(index - 1).enable = AlarmPanel.ZoneEnable.fromCode(attivo);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.hideProgress();
                        activity.zonesListFragment.updateZoneIcons(index - 1);
                    }
                }
            }
        });
    }

    /**
     * Clears any pending area command and stores the force-arm timeout in
     * ConnectionTaskFragment.timestamp, even while updates are suspended. The screen opens only
     * when not suspended, with the 1-based screen index turned into a 0-based one.
     */
    public void setForzaIns(final int screenIndex, final int timeoutSecs) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.pendingIndex = -1;
                ConnectionTaskFragment.timestamp = timeoutSecs;
                if (!uiSuspended) {
                    activity.navigateTo(Screen.FORCE_INS, screenIndex - 1);
                }
            }
        });
    }

    /**
     * Stores the label of wired zone 1..104 and redraws the zone list when it is on screen.
     */
    public void setInNome(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.zones.get(index - 1).label = text;
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.refreshList();
                    }
                }
            }
        });
    }

    /**
     * Stores the alarm level of wired zone 1..104 and redraws only that zone's icons.
     */
    public void setInStato(final int index, final int allarme) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.zones.get(index - 1).level = AlarmPanel.ZoneLevel.fromCode(allarme);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.updateZoneIcons(index - 1);
                    }
                }
            }
        });
    }

    /**
     * Stores the access state of wired zone 1..104 and redraws the whole list.
     */
    public void setInAccessibile(final int index, final int accessibility) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.zones.get(index - 1).access = AlarmPanel.ZoneAccess.fromCode(accessibility);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.refreshList();
                    }
                }
            }
        });
    }

    /**
     * Stores the assigned-areas text as the zone description for wired zone 1..104.
     */
    public void setInAreeAssegnate(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.zones.get(index - 1).description = text;
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.updateZoneIcons(index - 1);
                    }
                }
            }
        });
    }

    /**
     * Stores the active state of wired zone 1..104 and redraws that zone's icons.
     */
    public void setInAttivo(final int index, final int attivo) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.zones.get(index - 1).activeState = AlarmPanel.ZoneActive.fromCode(attivo);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.updateZoneIcons(index - 1);
                    }
                }
            }
        });
    }

    /**
     * Radio zones are numbered 1..63 and stored after the 104 wired ones: radio 1 is index 104,
     * and radio 63 is index 166.
     */
    public void setRfAbilitato(final int index, final int attivo) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 63) {
                    ConnectionTaskFragment.panelData.zones.get(index + 104 - 1).enable = AlarmPanel.ZoneEnable.fromCode(attivo);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.hideProgress();
                        activity.zonesListFragment.updateZoneIcons(index - 1 + 104);
                    }
                }
            }
        });
    }

    /**
     * Stores the label of radio zone 1..63 at index index+103.
     */
    public void setRfNome(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 63) {
                    ConnectionTaskFragment.panelData.zones.get(index + 104 - 1).label = text;
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.refreshList();
                    }
                }
            }
        });
    }

    /**
     * Stores the alarm level of radio zone 1..63 at index index+103 and redraws that row's icons.
     */
    public void setRfStato(final int index, final int allarme) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 63) {
                    ConnectionTaskFragment.panelData.zones.get(index + 104 - 1).level = AlarmPanel.ZoneLevel.fromCode(allarme);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.updateZoneIcons(index - 1 + 104);
                    }
                }
            }
        });
    }

    public void setRfAccessibile(final int index, final int accessibilta) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.zones.get(index + 104 - 1).access = AlarmPanel.ZoneAccess.fromCode(accessibilta);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.refreshList();
                    }
                }
            }
        });
    }

    /**
     * Stores the assigned-areas text of radio zone 1..63 as its description.
     */
    public void setRfAreeAssegnate(final int index, final String assegnate) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 63) {
                    ConnectionTaskFragment.panelData.zones.get(index + 104 - 1).description = assegnate;
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.updateZoneIcons(index - 1 + 104);
                    }
                }
            }
        });
    }

    /**
     * Stores the active state of radio zone 1..63 at index index+103.
     */
    public void setRfAttivo(final int index, final int attivo) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 63) {
                    ConnectionTaskFragment.panelData.zones.get(index + 104 - 1).activeState = AlarmPanel.ZoneActive.fromCode(attivo);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.updateZoneIcons(index - 1 + 104);
                    }
                }
            }
        });
    }

    /**
     * Stores the camera flag of radio zone 1..63 and redraws the list.
     */
    public void setRfPresTelecam(final int index, final int telecam) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 63) {
                    ConnectionTaskFragment.panelData.zones.get(index + 104 - 1).camera = AlarmPanel.CameraFlag.fromCode(telecam);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ZONES) {
                        activity.zonesListFragment.refreshList();
                    }
                }
            }
        });
    }

    /**
     * One item of a streamed list, ended by setListaAnomalieEnd. The first item of each batch
     * (running index 0) clears the old entries, so a new batch replaces the last one instead of
     * adding to it. Under one particular package name the whole list is ignored.
     */
    public void setListaAnomalie(final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (context.getPackageName().equals("com.syvoria.unica02")) return;
                if (ConnectionTaskFragment.panelData.anomalyIndex == 0) {
                    ConnectionTaskFragment.panelData.userNames.clear();
                }
                ConnectionTaskFragment.panelData.userNames.add(text);
                ConnectionTaskFragment.panelData.anomalyIndex++;
            }
        });
    }

    public void setListaAnomalieEnd(final int end) {
        handler.post(new Runnable() {
            public void run() {
                if (context.getPackageName().equals("com.syvoria.unica02")) return;
                // An empty batch (End with no items) still clears the old entries.
                if (ConnectionTaskFragment.panelData.anomalyIndex == 0) {
                    ConnectionTaskFragment.panelData.userNames.clear();
                }
                // The count of received items goes into zoneCount, and the running index is reset
                // so the next item starts a new batch.
                ConnectionTaskFragment.panelData.zoneCount = ConnectionTaskFragment.panelData.anomalyIndex;
                ConnectionTaskFragment.panelData.anomalyIndex = 0;
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateAreaControls(null, -1);
                }
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.ANOMALIES) {
                    ArrayAdapter<?> adapter = (ArrayAdapter<?>) activity.anomaliesFragment.getListAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Streamed info line for panelData.messages. As with the anomaly list, the first item of each
     * batch clears the previous entries.
     */
    public void setListaInfo(final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (ConnectionTaskFragment.panelData.messageIndex == 0) {
                    ConnectionTaskFragment.panelData.messages.clear();
                }
                ConnectionTaskFragment.panelData.messages.add(text);
                ConnectionTaskFragment.panelData.messageIndex++;
            }
        });
    }

    /**
     * Closes an info batch: it saves messageCount, resets the index, and refreshes whichever of
     * the home, alarmed-zone info or force-arm lists is showing.
     */
    public void setListaInfoEnd(final int end) {
        handler.post(new Runnable() {
            public void run() {
                if (ConnectionTaskFragment.panelData.messageIndex == 0) {
                    ConnectionTaskFragment.panelData.messages.clear();
                }
                ConnectionTaskFragment.panelData.messageCount = ConnectionTaskFragment.panelData.messageIndex;
                ConnectionTaskFragment.panelData.messageIndex = 0;
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateAreaControls(null, -1);
                }
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.INFO_ALARMED_ZONE) {
                    ArrayAdapter<?> adapter = (ArrayAdapter<?>) activity.infoAlarmedZoneFragment.getListAdapter();
                    adapter.notifyDataSetChanged();
                }
                if (!uiSuspended && activity.forceInsFragment != null && ConnectionTaskFragment.dataHolder == Screen.FORCE_INS) {
                    ArrayAdapter<?> adapter = (ArrayAdapter<?>) activity.forceInsFragment.getListAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Streamed force-arm info line stored in panelData.phoneNumbers. The first item of each batch
     * clears the previous entries.
     */
    public void setListaInfoForce(final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (ConnectionTaskFragment.panelData.forceInfoIndex == 0) {
                    ConnectionTaskFragment.panelData.phoneNumbers.clear();
                }
                ConnectionTaskFragment.panelData.phoneNumbers.add(text);
                ConnectionTaskFragment.panelData.forceInfoIndex++;
            }
        });
    }

    public void setListaInfoForceEnd(final int end) {
        handler.post(new Runnable() {
            public void run() {
                // Marks the panel data busy on each completed batch, before the new count is
                // stored.
                ConnectionTaskFragment.panelData.busy = true;
                if (ConnectionTaskFragment.panelData.forceInfoIndex == 0) {
                    ConnectionTaskFragment.panelData.phoneNumbers.clear();
                }
                ConnectionTaskFragment.panelData.forceInfoCount = ConnectionTaskFragment.panelData.forceInfoIndex;
                ConnectionTaskFragment.panelData.forceInfoIndex = 0;
                if (!uiSuspended && activity.forceInsFragment != null) {
                    // A new adapter is installed over the phoneNumbers list each time, so the
                    // force-arm list shows the latest batch even if it was built earlier.
                    activity.forceInsFragment.setListAdapter(new AnomaliesFragment.AnomaliesAdapter(activity, R.layout.anomalies_list_item, ConnectionTaskFragment.panelData.phoneNumbers));
                    ArrayAdapter<?> adapter = (ArrayAdapter<?>) activity.forceInsFragment.getListAdapter();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * A state of 1 sets the tamper flag and any other value clears it; the siren flag is set to
     * true on every call. The utility screen is rebuilt and the progress indicator hidden if that
     * fragment exists.
     */
    public void setLocUsrTagStatus(final int stato) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.tamperAlarm = stato == 1;
                ConnectionTaskFragment.panelData.sirenOn = true;
                if (activity.utilityFragment != null) {
                    activity.utilityFragment.setupViews(null);
                    activity.hideProgress();
                }
            }
        });
    }

    /**
     * A state of 1 sets maintenanceDue; intrusionAlarm is set to true on every call. The utility
     * views are rebuilt if present.
     */
    public void setLocUsrOnDemandStatus(final int stato) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.maintenanceDue = stato == 1;
                ConnectionTaskFragment.panelData.intrusionAlarm = true;
                if (activity.utilityFragment != null) {
                    activity.utilityFragment.setupViews(null);
                }
            }
        });
    }

    /**
     * A state of 1 sets lowAlarm; highRiskAlarm is set to true on every call.
     */
    public void setLocUsrRadiocomStatus(final int stato) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.lowAlarm = stato == 1;
                ConnectionTaskFragment.panelData.highRiskAlarm = true;
                if (activity.utilityFragment != null) {
                    activity.utilityFragment.setupViews(null);
                }
            }
        });
    }

    /**
     * Maps the battery code to a BatteryLevel and redraws the icon on the first home page.
     */
    public void setLivelloBatteria(final int livello) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.batteryLevel = AlarmPanel.BatteryLevel.fromCode(livello);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateBatteryIcon(null);
                }
            }
        });
    }

    /**
     * Maps the maintenance code to its icon and redraws it on the first home page.
     */
    public void setManutenzione(final int stato) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.maintenanceIcon = AlarmPanel.MaintenanceIcon.fromCode(stato);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateMaintenanceIcon(null);
                }
            }
        });
    }

    /**
     * Maps the alarm-memory code to its icon and redraws it on the first home page.
     */
    public void setMemAllarmi(final int icon) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.memoryAlarmIcon = AlarmPanel.MemoryAlarmIcon.fromCode(icon);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateMemAlarmIcon(null);
                }
            }
        });
    }

    /**
     * Maps the messages code to its icon and redraws it on the first home page.
     */
    public void setMessaggi(final int icon) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.messagesIcon = AlarmPanel.MessagesIcon.fromCode(icon);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateMessageIcon(null);
                }
            }
        });
    }

    /**
     * Maps the disabled-devices code to its icon and redraws it on the first home page.
     */
    public void setDispDisabilitati(final int icon) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.disabledDevicesIcon = AlarmPanel.DisabledDevicesIcon.fromCode(icon);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateDisabledZonesIcon(null);
                }
            }
        });
    }

    /**
     * Maps the excluded-zones code to its icon and redraws it on the first home page.
     */
    public void setZoneEscluse(final int icon) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.excludedZonesIcon = AlarmPanel.ExcludedZonesIcon.fromCode(icon);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateExcludedZonesIcon(null);
                }
            }
        });
    }

    /**
     * Stores a motor event name for any positive index; zero or negative indexes are ignored.
     */
    public void setMotoriNome(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0)
                    ConnectionTaskFragment.panelData.setMotorEvent(index, text);
            }
        });
    }

    /**
     * Outputs 1..104 are shown on the second home page (pager item 1). Its view is found by the
     * tag -99 and rebound whole.
     */
    public void setOutNome(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.setOutputName(index, text);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 1) {
                        View currentView = activity.homeFragment.getViewPager().findViewWithTag(-99);
                        activity.homeFragment.bindOutputsPage(currentView);
                    }
                }
            }
        });
    }

    /**
     * Stores the enable flag of output 1..104 and rebinds the outputs page when it is showing.
     */
    public void setOutAbilitato(final int index, final int attivo) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.setOutputEnable(index, attivo);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 1) {
                        View currentView = activity.homeFragment.getViewPager().findViewWithTag(-99);
                        activity.homeFragment.bindOutputsPage(currentView);
                    }
                }
            }
        });
    }

    /**
     * Stores the state of output 1..104. Only the outputs list screen is refreshed, and only for
     * that one icon.
     */
    public void setOutStato(final int index, final int outStato) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0 && index <= 104) {
                    ConnectionTaskFragment.panelData.setOutputState(index, outStato);
                    if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.OUTPUTS_LIST) {
                        activity.outputsListFragment.refreshOutputIcon(index);
                    }
                }
            }
        });
    }

    /**
     * Maps the mains-power code and redraws the power icon on the first home page.
     */
    public void setPresenzaRete(final int stato) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.powerState = AlarmPanel.PowerState.fromCode(stato);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updatePowerIcon(null);
                }
            }
        });
    }

    /**
     * Stores the assistance icon, except under the one package name that also skips the anomaly
     * list.
     */
    public void setRichAssistenza(final int icon) {
        handler.post(new Runnable() {
            public void run() {
                if (context.getPackageName().equals("com.syvoria.unica02")) return;
                ConnectionTaskFragment.panelData.assistanceIcon = AlarmPanel.AssistanceIcon.fromCode(icon);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateAssistanceIcon(null);
                }
            }
        });
    }

    /**
     * Maps the GSM code and redraws its icon on the first home page.
     */
    public void setStatoGsm(final int icon) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.gsmIcon = AlarmPanel.GsmIcon.fromCode(icon);
                if (!uiSuspended && ConnectionTaskFragment.dataHolder == Screen.HOME && activity.homeFragment.getViewPager().getCurrentItem() == 0) {
                    activity.homeFragment.updateGsmIcon(null);
                }
            }
        });
    }

    /**
     * Applies the icon code to every stored log line whose event code equals index. Only the
     * filled entries 0..logIndex-1 are scanned, so codes that arrive before their lines are lost.
     */
    public void setStoricoImmagini(final int index, final int logIconCode) {
        handler.post(new Runnable() {
            public void run() {
                for (int i = 0; i < ConnectionTaskFragment.panelData.logIndex; i++) {
                    if (index == ConnectionTaskFragment.panelData.logEntries.get(i).eventCode) {
                        ConnectionTaskFragment.panelData.logEntries.get(i).eventFlags = logIconCode;
                    }
                }
            }
        });
    }

    /**
     * Ends an image-flag update for the event log. In the unwrapped case, a granted access returns
     * without changing screens; otherwise progress is hidden and the event history opens. In the
     * wrapped case the already-shown events are refreshed.
     */
    public void setStoricoImmaginiEnd() {
        handler.post(new Runnable() {
            public void run() {
                if (!ConnectionTaskFragment.panelData.logWrapped) {
                    if (ConnectionTaskFragment.panelData.accessGranted) {
                        return;
                    }
                    activity.hideProgress();
                    activity.navigateTo(Screen.HIS_EVENT, -1);
                } else {
                    activity.refreshEvents();
                }
            }
        });
    }

    /**
     * Fills the next of at most 200 log entries, reusing entries already in logEntries. Fields are
     * blanked first so that missing columns stay empty. Lines that arrive after the 200th are
     * dropped.
     */
    public void setStoricoLinea(final int index, final String line) {
        handler.post(new Runnable() {
            public void run() {
                // Store the line while there is a free slot.
                if (ConnectionTaskFragment.panelData.logIndex < 200) {
                    ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).date = "";
                    ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).time = "";
                    ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).description = "";
                    ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).user = "";
                    ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).eventCode = index;
                    // Split line.
                    String lineSpl[] = line.split("\t");
                    // Tab-separated columns map to date, time, description and user in that order,
                    // and extra columns are ignored. Worked example: "X\tY\tZ" gives date X, time
                    // Y, description Z and an empty user. String.split drops trailing empty
                    // columns.
                    int colCount = 0;
                    for (String colText : lineSpl) {
                        switch (colCount) {
                            case 0:
                                ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).date = colText;
                                break;
                            case 1:
                                ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).time = colText;
                                break;
                            case 2:
                                ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).description = colText;
                                break;
                            case 3:
                                ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex).user = colText;
                                break;
                            default:
                                break;
                        }
                        colCount++;
                    }
                    // Moves to the next free entry; setStoricoLineaEnd checks whether this has
                    // reached the 200 cap.
                    ConnectionTaskFragment.panelData.logIndex++;
                }
            }
        });
    }

    /**
     * Warns only when the log is exactly full, that is, when the cap of 200 may have dropped
     * lines.
     */
    public void setStoricoLineaEnd(final int end) {
        handler.post(new Runnable() {
            public void run() {
                if (ConnectionTaskFragment.panelData.logIndex == 200) {
                    Toast.makeText(context, R.string.maxEvent, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores, for the given user index, the keypad-code view state mapped from its code.
     */
    public void setUsrCodTastView(final int index, final int codTastView) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.setCodeTastEnableView(index, AlarmPanel.CodeTastEnableView.fromCode(codTastView));
            }
        });
    }

    public void setUsrAccRemView(final int index, final int accRemView) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.setRemoteAccessView(index, AlarmPanel.RemoteAccessView.fromCode(accRemView));
            }
        });
    }

    /**
     * Stores the user name for any positive index; zero or negative indexes are ignored.
     */
    public void setUserNameById(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0)
                    ConnectionTaskFragment.panelData.setUserName(index, text);
            }
        });
    }

    /**
     * Stores the user's enable state and rebinds the user detail screen if it exists.
     */
    public void setUserStatus(final int index, final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.setUserEnable(index, AlarmPanel.UserEnable.fromCode(on));
                if (activity.userDetailFragment != null) {
                    activity.userDetailFragment.bindViews(null);
                }
            }
        });
    }

    public void setUserRadiocomStatus(final int index, final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.setRemoteControlEnable(index, AlarmPanel.RemoteControlEnable.fromCode(on));
                if (activity.userDetailFragment != null) {
                    activity.userDetailFragment.bindViews(null);
                }
            }
        });
    }

    /**
     * Stores the tag state, rebinds the user detail screen and hides the progress indicator if
     * that fragment exists.
     */
    public void setUserTagStatus(final int index, final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.setTagRegistered(index, AlarmPanel.TagRegistered.fromCode(on));
                if (activity.userDetailFragment != null) {
                    activity.userDetailFragment.bindViews(null);
                    activity.hideProgress();
                }
            }
        });
    }

    /**
     * Stores the user's slot position without any view update.
     */
    public void setUserPosition(final int index, final int position) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.setUserSlot(index, position);
            }
        });
    }

    /**
     * The text is stored in panelData.serialNumber.
     */
    public void setCreditoResiduo(final String text) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.serialNumber = text;
            }
        });
    }

    /**
     * The text is stored in panelData.panelName.
     */
    public void setGiorniRimanenti(final String text) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.panelName = text;
            }
        });
    }

    /**
     * Each of the following flag setters treats 1 as true and any other value as false, with no
     * view update.
     */
    public void usrCodTastEnable(final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.codTastEnabled = on == 1;
            }
        });
    }

    public void usrPwEnable(final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.pwEnabled = on == 1;
            }
        });
    }

    public void testSirenEnable(final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.testSirenEnabled = on == 1;
            }
        });
    }

    public void testSensorEnable(final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.testSensorEnabled = on == 1;
            }
        });
    }

    public void testManEnable(final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.testManEnabled = on == 1;
            }
        });
    }

    /**
     * Stores the walk-test flag (1 means active) and rebuilds the utility views if present.
     */
    public void testSensorWalkStatus(final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.testSensorWalkActive = on == 1;
                if (activity.utilityFragment != null)
                    activity.utilityFragment.setupViews(null);
            }
        });
    }

    public void testManStatus(final int on) {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.panelData.testManActive = on == 1;
                if (activity.utilityFragment != null)
                    activity.utilityFragment.setupViews(null);
            }
        });
    }

    /**
     * Runs directly on the calling thread, not through the handler, and only marks the task thread
     * as stopped.
     */
    public void endedThreadOk(final int value) {
        activity.taskFragment.setThreadRunning(false);
    }

    /**
     * Each err* method shows a long toast with its own fixed message, posted to the handler
     * thread.
     */
    public void errAccessDenied() {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, activity.getString(R.string.errAccessDenied), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void errGeneric() {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, activity.getString(R.string.errGeneric), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void errIllegalOperation() {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, activity.getString(R.string.errIllegalOperation), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void errOutOfRange() {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, activity.getString(R.string.errOutOfRange), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void errAssignedEvent() {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, activity.getString(R.string.errAssignedEvent), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void resEventSubmit(int eventIdx) {
        handler.post(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Accepts decrypted credentials only if tokenMac equals this device's Mac. A null Mac never
     * matches, since equals(null) is false. A non-negative index fills that slot's name and value;
     * a negative index means the PIN.
     */
    public void showUsPw(final int index, final String usr, final String Pw, final String tokenMac) {
        if (tokenMac.equals(Mac)) {
            if (index >= 0) {
                ConnectionTaskFragment.slotNames[index] = usr;
                ConnectionTaskFragment.slotValues[index] = Pw;
            } else {
                // The PIN arrives in the usr argument, and Pw is not used in this case.
                Pin = usr;
            }
            authFailed = false;
        } else {
            // On a mismatch, the slot or PIN is blanked and the toast names the 1-based device
            // number. Then blanking is posted for all 50 stored tokens, so every device has to
            // authenticate again.
            authFailed = true;
            if (index >= 0) {
                Toast.makeText(context, activity.getString(R.string.errDataUser) + " (iddev=" + (index + 1) + ")", Toast.LENGTH_LONG).show();
                ConnectionTaskFragment.slotNames[index] = "";
                ConnectionTaskFragment.slotValues[index] = "";
            } else {
                Toast.makeText(context, activity.getString(R.string.errDataPin), Toast.LENGTH_LONG).show();
                Pin = "";
            }
            for (int i = 0; i < 50; i++) {
                saveTokenString(i, "");
            }
        }
    }

    /**
     * Sets the shared mode to QUERY_MVSNET before starting the thread, since handleResponse reads
     * that mode to decide whether to show refusals and whether to rewrap the stream. Each call
     * starts a new QueryThread.
     */
    public void queryDeviceList() {
        ConnectionTaskFragment.connection.connectionMode = MvsNetMode.QUERY_MVSNET;
        QueryThread thread = new QueryThread();
        thread.start();
    }

    /**
     * Posts the toast that confirms the password change.
     */
    public void resUsrPw() {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, activity.getString(R.string.util_res_set_pw_ok), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void resUsrNome(final String nome) {
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(context, activity.getString(R.string.util_res_set_user) + nome, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts the clearing of both request fields on the shared connection.
     */
    public void resetParams() {
        handler.post(new Runnable() {
            public void run() {
                ConnectionTaskFragment.connection.ReqValue = "";
                ConnectionTaskFragment.connection.ReqOrder = "";
            }
        });
    }

    /**
     * Shows the success message with type 4. The command code is not used.
     */
    public void comandoRiuscito(int Comando) {
        handler.post(new Runnable() {
            public void run() {
                activity.showMessage(activity.getString(R.string.util_command_success), 4);
            }
        });
    }

    /**
     * Passes the failure code to the activity's system-event handler, then shows the failure
     * message with the code in brackets, for example "(5)".
     */
    public void errComandoFallito(final int Codice) {
        handler.post(new Runnable() {
            public void run() {
                if (activity != null) {
                    activity.onSystemEvent(Codice);
                }
                activity.showMessage(activity.getString(R.string.util_command_fail) + " (" + Codice + ")", 4);
            }
        });
    }

    /**
     * Stores a smoke-generator event name for any positive index.
     */
    public void setFumogenoNome(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0)
                    ConnectionTaskFragment.panelData.setSmokeGenEvent(index, text);
            }
        });
    }

    public void setEvProgNome(final int index, final String text) {
        handler.post(new Runnable() {
            public void run() {
                if (index > 0)
                    ConnectionTaskFragment.panelData.setProgramEvent(index, text);
            }
        });
    }

    /**
     * Runs on the calling thread and marks the task thread ready only when the task fragment
     * exists.
     */
    public void initLinAppOk(final int mode) {
        ConnectionTaskFragment taskFragment = activity.taskFragment;
        if (taskFragment != null) {
            taskFragment.setThreadReady(true);
        }
    }

    /**
     * Marks all pending photos as received and opens the photo screen, passing the image type as
     * the screen argument.
     */
    public void setImmagineDatiReady(final int imageType) {
        handler.post(new Runnable() {
            public void run() {
                pendingPhotos = 0;
                activity.navigateTo(Screen.PHOTO, imageType);
            }
        });
    }

    /**
     * Starts the download indicator for the given image, but only while the photo screen is
     * showing.
     */
    public void setImgSize(final int imgEncodedType, final int currentReceivedImage) {
        handler.post(new Runnable() {
            public void run() {
                // This signal is used to show the current loading notification.
                if (ConnectionTaskFragment.dataHolder == Screen.PHOTO) {
                    activity.photoFragment.startDownload(currentReceivedImage);
                }
            }
        });
    }

    /**
     * Forwards the percentage to the photo screen's progress display when that screen is showing;
     * otherwise the value is dropped.
     */
    public void setImagePercentage(final int imagePercentage) {
        handler.post(new Runnable() {
            public void run() {
                // This signal is used to show the current loading notification.
                if (ConnectionTaskFragment.dataHolder == Screen.PHOTO) {
                    activity.photoFragment.updateDownloadProgress(imagePercentage);
                }
            }
        });
    }
}
