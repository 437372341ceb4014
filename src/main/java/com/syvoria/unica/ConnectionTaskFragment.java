/*
 * Keeps the panel-connection session in a fragment that is retained across activity recreation,
 * with most of the session held in static fields that other code reads directly. onCreate rewrites
 * saved device models that are not among six known names to "Unica", creates the shared panel,
 * config, queue and Connect objects, copies connection arguments into Connect, and builds the
 * cloud error-code map. startConnectThread runs connection.intMain on a worker and blocks until
 * setThreadReady(true) arrives. connect and disconnect move connectionState through its phases,
 * and disconnect waits for setConnectionState to end the isDisconnecting phase. sortCommands
 * regroups panelData.events by command type and index.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.syvoria.almaroma.R;
import com.syvoria.common.CommonUtils;
import com.syvoria.unica.AlarmPanel.EventType;
import com.syvoria.unica.AlarmPanel.OutputEnable;
import com.syvoria.unica.AlarmPanel.PanelEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConnectionTaskFragment extends Fragment {
    
    /**
     * threadReady is only released by setThreadReady and polled by startConnectThread;
     * threadRunning is set by connect, startConnectThread and setThreadRunning, and
     * stopConnectThread waits for it to drop.
     */
    private volatile boolean threadReady= false,
                    threadRunning= false;
    private Thread connectThread;
    public static String pendingText= "";
    public static boolean tunnelClosing= false;
    public static int pollCount= 0;
    public static int selectedPanel;
    public static String activeAppId;

    // Container Activity must implement this interface
    public interface TaskCallbacks {
        MainActivity getMainActivity();
        void showProgress(final String message, final int style, final boolean cancelable, final int actionType, final int actionData);
        File getFilesDir();
    }
    /**
     * Assigned in onAttach only when the context is an Activity and cleared in onDetach, so
     * disconnect checks it for null; onCreate and connect use it directly and so need the fragment
     * attached.
     */
    private TaskCallbacks callbacks;
     
    static AlarmPanel panelData;
    /**
     * connect sets isConnecting and disconnect sets isDisconnecting; other transitions, such as
     * reaching isConnected, arrive through setConnectionState.
     */
    private ConnectionState connectionState;
     
    static Screen dataHolder;
    static AppConfig deviceState;
    static StringHolder slotStore;
    static Connect connection;
    static CommandQueue commandQueue;
    static StringConfig zoneStore;
    static PrefEntry listStore;

    static int panelId,
               panelIndex,
               panelSubIndex,
               stateFlag,
               countdown,
               waitCount;
    static String statusText;
    // photo pager: 1-based page on screen (a new pager opens on page 1; -1 after a reset) and the image download byte counts
    public static int currentPhotoPage= 1, imageTotalSize, imageReceivedSize;

    /**
     * Stores the selection and resets the photo page, then copies the eventFlags of the first
     * logEntries item whose eventCode equals id into stateFlag. For example, id 7 matching an
     * entry with flags 4 gives stateFlag 4; with no match it stays 1. The scan reads indexes 0 to
     * 199 unless a match returns first, so logEntries must hold that many items.
     */
    static void selectPanel(int id, int index, int subIndex, String model) {
        // stato predefinito se il pannello non è in elenco
        stateFlag= 1;
        // A new photo request opens on the first page (the photo screen's reset leaves -1).
        currentPhotoPage= 1;
        panelIndex= index;
        panelSubIndex= subIndex;
        panelId= id;
        statusText= model;
        // A negative id skips the lookup and keeps the default flag of 1.
        if (panelId < 0) return;
        for (int i= 0; i < 200; ++i) {
            if (panelId == panelData.logEntries.get(i).eventCode) {
                stateFlag= panelData.logEntries.get(i).eventFlags;
                return;
            }
        }
    }

    static String pollIntervalText;
    
    static int selectedIndex,
               pageIndex,
               stepIndex;
    static long timestamp;
     
    static String lastMessage, 
       currentKey;
     
    /**
     * Maps cloud error codes to string resource ids; filled in onCreate. SparseIntArray.get
     * returns 0 for a code that has no entry.
     */
    static SparseIntArray errorMessages;
     
    /**
     * Each array gets 50 slots set to empty strings in onCreate.
     */
    static String[] slotNames, slotValues;
     
    static boolean autoConnect;
    static int pendingIndex;

     //!< Path della area di memoria interna riservata all'applicazione
    static String filesDirPath;

    static boolean sending, 
                   waiting;
    static int deviceEditMode;

    // lista comandi
    public static ArrayList<PanelEvent> getCommandsOfType(EventType et) {
        ArrayList<PanelEvent> c= new ArrayList<>();
        for (int i= 0; i < panelData.events.size(); ++i) {
            if (panelData.events.get(i).eventType == et) c.add(panelData.events.get(i));
        }
        return c;
    }

    /**
     * sets this task running or not
     */
    public void setThreadRunning(boolean iRunning) {
        threadRunning = iRunning;
    }

    /**
     * Creates a background thread and waits until it reports ready
     */
    public void startConnectThread() {
        // loop++ >= 20 first holds on the 21st check, so the wait gives up after about 21 × 50 ms
        // ≈ 1.05 s. threadRunning becomes true only on success.
        try {
            int loop = 0;
            threadReady = false;
            Runnable connect = new Runnable() {
                @Override
                    public void run() {
                        connection.intMain();
                    }
            };

            connectThread = new Thread(connect);
            connectThread.start();

            // threadReady is written by the worker thread, so it is volatile.
            while (!threadReady) {
                Thread.sleep(50);
                if (loop++ >= 20) throw new Exception("Thread creation timeout");
            }
            threadRunning = true;
        }
        catch (Exception e) {
            // Any failure, including the timeout, shows the generic message with suffix " 1",
            // clears threadReady and finishes the host activity.
            Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.sms_generic_fail)+" 1", Toast.LENGTH_SHORT).show();
            threadReady = false;
            getActivity().finish();
        }
    }
     
    /**
     * Hold a reference to the parent Activity so we can report the
     * task's current progress and results.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A non-Activity context leaves callbacks null.
        if (activity instanceof Activity) {
            try {
                callbacks = (TaskCallbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement TaskCallbacks");
            }
        }
    }

    /**
     * This method will only be called once when the retained
     * Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         // Per ogni istanza salvata imposta il modello "Unica"
        // se quello memorizzato non è tra i modelli noti
        for (int i= 0; i < 50; ++i) {
            String prefName= "device_data_"+i;
            SharedPreferences dataStore= getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (!dataStore.getAll().isEmpty()) {
                SharedPreferences.Editor editor;
                String deviceModel= dataStore.getString(getString(R.string.keyModel), "");
                boolean knownModel= CommonUtils.isSame(deviceModel, "Unica");
                knownModel= knownModel || CommonUtils.isSame(deviceModel, "One");
                knownModel= knownModel || CommonUtils.isSame(deviceModel, "SELENE");
                knownModel= knownModel || CommonUtils.isSame(deviceModel, "VEGA/HUB");
                knownModel= knownModel || CommonUtils.isSame(deviceModel, "Dogma");
                knownModel= knownModel || CommonUtils.isSame(deviceModel, "Unknown");
                if (!knownModel) {
                    editor= dataStore.edit();
                    editor.putString(getString(R.string.keyModel), "Unica");
                    editor.commit();
                }
            }
        }

        // Keeps this instance, and with it connectThread and connectionState, when the activity is
        // recreated.
        setRetainInstance(true);

        // variabili numeriche con valori iniziali
        pendingIndex= -1;
        pageIndex= 0;
        selectedIndex= -1;
        // The poll interval is kept as text, starting at "10".
        pollIntervalText= Integer.toString(10);
        tunnelClosing= false;
        autoConnect= false;

        // Cartella dati della App e verifica esistenza
        filesDirPath = callbacks.getFilesDir().getAbsolutePath()+ File.separator;
        File f = new File(filesDirPath);
        if (!f.exists()) {
            // mkdir creates only the last directory level; on failure the toast is shown and the
            // return skips the rest of initialization, so the shared objects below are not
            // created.
            if (!f.mkdir()) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.noDir, Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return;
            }
        }

        slotNames= new String[50];
        slotValues= new String[50];
        for (int i= 0; i < 50; i++) {
            slotNames[i]= "";
            slotValues[i]= "";
        }

        // istanze / inizializzazioni
        threadRunning= false;
        connectionState= ConnectionState.isNotConnected;
        panelData= new AlarmPanel();
        deviceState= new AppConfig();
        commandQueue= new CommandQueue();
        slotStore= new StringHolder();

        // Arguments, when present, override the connection fields; a missing "code" gives 0 and a
        // missing string key gives null.
        connection= new Connect(getActivity().getApplicationContext(), callbacks.getMainActivity());
        Bundle arg= getArguments();
        if (arg != null) {
            connection.Code= arg.getInt("code", 0);
            connection.Ip= arg.getString("ip");
            connection.User= arg.getString("user");
            connection.Passwd= arg.getString("password");
        }

        // Codes 400–403 are request-format errors, 420–422 unknown entities, 430–435
        // authentication, 440–441 sequencing and 500–502 server-side faults.
        errorMessages= new SparseIntArray();
        errorMessages.put(400, R.string.err_cloud_json);
        errorMessages.put(401, R.string.err_cloud_missing_field);
        errorMessages.put(402, R.string.err_cloud_not_valid_value);
        errorMessages.put(403, R.string.err_cloud_null_field);
        errorMessages.put(420, R.string.err_cloud_unknown_panel);
        errorMessages.put(421, R.string.err_cloud_unknown_app);
        errorMessages.put(422, R.string.err_cloud_unknown_object);
        errorMessages.put(430, R.string.err_cloud_unknown_user);
        errorMessages.put(431, R.string.err_cloud_wrong_password);
        errorMessages.put(432, R.string.err_cloud_unauthorized_user);
        errorMessages.put(433, R.string.err_cloud_expired_otp);
        errorMessages.put(434, R.string.err_cloud_invalid_otp);
        errorMessages.put(435, R.string.err_cloud_unauthorized_device);
        errorMessages.put(440, R.string.err_cloud_incorrect_sequence);
        errorMessages.put(441, R.string.err_cloud_allocated_resource);
        errorMessages.put(500, R.string.err_cloud_internal_server_error);
        errorMessages.put(501, R.string.err_cloud_not_enough_resource);
        errorMessages.put(502, R.string.err_cloud_unavailable_service);
    }

    /**
     * Set the callback to null so we don't accidentally leak the
     * Activity instance
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * To terminate the thread
     */
    public void stopConnectThread() {

        // Asks the connection to stop, then polls every 500 ms; loop++ < 20 lets 20 checks pass,
        // so about 10.5 s in, the 21st check interrupts the worker and clears threadRunning
        // itself. An InterruptedException during the sleep is swallowed and the wait continues.
        if (threadRunning) {
            connection.stopThread();
            int loop = 0;
            while (threadRunning) {
                try {
                    Thread.sleep(500);
                    if (loop++ < 20) continue;
                    connectThread.interrupt();
                    threadRunning = false;
                }
                catch (InterruptedException e) { }
            }
        }
    }

    /**
     * demand a connection to the panel
     */
    public void connect(boolean mute) {

        // Usernames or passwords longer than 31 characters are rejected with a toast before any
        // state changes.
        if (connection.User.length() > 31) {
            Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
            return;
        }
        if (connection.Passwd.length() > 31) {
            Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.errDisconnFailed), Toast.LENGTH_SHORT).show();
            return;
        }

        String connectMsg;
        // For example, attempts 2 gives the reconnection text followed by " 2/5".
        if (connection.attempts > 0) {
            connectMsg= new StringBuilder().append(getString(R.string.waitingReConnection)).append(" ").append(connection.attempts).append("/5").toString();
        }
        else connectMsg= getString(R.string.waitingConnection);
        // Clears any earlier selection so the new session starts without one.
        selectedIndex= -1;
        pendingIndex= -1;
        connectionState= ConnectionState.isConnecting;
        // Action type 3 lets Cancel disconnect and close the tunnel; with mute set, no progress dialog is shown.
        if (!mute) callbacks.showProgress(connectMsg, 0, false, 3, 0);

        // Credentials are converted with jstrToC into UserBB and PasswdBB before reqConn, which is
        // issued last.
        connection.UserBB= connection.jstrToC(connection.User);
        connection.PasswdBB= connection.jstrToC(connection.Passwd);
        threadRunning = true;
        connection.reqConn();
    }

    /**
     * demand termination of the connection to the panel
     */
    public void disconnect() {

        boolean canDis;

        // Cancels the pending timeout and resets attempts before anything else, so the timeout
        // cannot fire during the disconnect.
        connection.handler.removeCallbacks(connection.timeoutRunnable);
        connection.attempts= 0;
        canDis= connectionState == ConnectionState.isConnected;
        canDis= canDis || connectionState == ConnectionState.isConnecting;
        // Only a connected or connecting session is asked to disconnect. The loop blocks the
        // caller: loop++ < 4 lets four 500 ms sleeps pass, so after about 2.5 s the link is
        // dropped with jDisconnect, the state forced to isNotConnected and the tunnel closed. That
        // path returns before the handler cleanup below; a state change through setConnectionState
        // within the wait falls through to it.
        if (canDis) {
            connectionState= ConnectionState.isDisconnecting;
            connection.reqDisconn();

            int loop= 0;
            while (connectionState == ConnectionState.isDisconnecting) {
                try {
                    Thread.sleep(500);
                    if (loop++ < 4) continue;
                    connection.jDisconnect();
                    connectionState= ConnectionState.isNotConnected;
                    if (callbacks != null) {
                        callbacks.getMainActivity().closeTunnel();
                    }
                    return;
                }
                catch (InterruptedException e) { }
            }
        }
        else {
            // With no active session, only the tunnel is closed.
            if (callbacks != null) {
                callbacks.getMainActivity().closeTunnel();
            }
        }
        // Drops every remaining callback and message queued on the connection handler.
        connection.handler.removeCallbacksAndMessages(null);

        return;
    }

    /**
     * Get the current connection state
     * to know if the connection is closed or not
     * @return connection state
     */
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * ordina i comandi disponibili per tipologia: uscite abilitate,
     * eventi, motori e generatori di fumo. All'interno degli eventi
     * della stessa tipologia vengono ordinati per id
     */
    public void sortCommands() {

        // ricerca degli eventi disponibili per abilitazione
        ArrayList<PanelEvent> availableOutputs = new ArrayList<>(),
                              availableProgs = new ArrayList<>(),
                              availableMotors = new ArrayList<>(),
                              availableSmokes = new ArrayList<>();

        // identificazione dei comandi disponibili
        for (int i = 0; i < panelData.events.size(); i++) {
            switch (panelData.events.get(i).eventType) {
                case OUT:
                    if (panelData.events.get(i).outputEnable == OutputEnable.OUT_ENABLE_YES)
                        availableOutputs.add(panelData.events.get(i));
                    break;
                case EVPROG:
                    availableProgs.add(panelData.events.get(i));
                    break;
                case MOTOR:
                    availableMotors.add(panelData.events.get(i));
                    break;
                case SMOKEGEN:
                    availableSmokes.add(panelData.events.get(i));
                    break;
                default:
                    break;
            }
        }

        // riorganizzazione
        panelData.events.clear();

        // ordinamento delle uscite
        Collections.sort(availableOutputs, new Comparator<PanelEvent>() {
            // Sorts ascending by index; for example, indexes 5, 2, 9 become 2, 5, 9.
            @Override
            public int compare(PanelEvent k1, PanelEvent k2) {
                return (k1.index - k2.index);
            }
        });

        // ordinamento eventi
        Collections.sort(availableProgs, new Comparator<PanelEvent>() {
            @Override
            public int compare(PanelEvent k1, PanelEvent k2) {
                return (k1.index - k2.index);
            }
        });

        // ordinamento generatori fumo
        Collections.sort(availableSmokes, new Comparator<PanelEvent>() {
            @Override
            public int compare(PanelEvent k1, PanelEvent k2) {
                return (k1.index - k2.index);
            }
        });

        // ordinamento motori
        Collections.sort(availableMotors, new Comparator<PanelEvent>() {
            @Override
            public int compare(PanelEvent k1, PanelEvent k2) {
                return (k1.index - k2.index);
            }
        });

        // riorganizzazione dell'insieme comandi secondo l'ordinamento
        panelData.events.addAll(availableOutputs);
        panelData.events.addAll(availableProgs);
        panelData.events.addAll(availableMotors);
        panelData.events.addAll(availableSmokes);
    }

    /**
     * This is how other code moves the state on, including ending disconnect's isDisconnecting
     * wait.
     */
    public void setConnectionState(ConnectionState state) {
        connectionState = state;
    }

    /**
     * Calling this with true releases the wait in startConnectThread.
     */
    public void setThreadReady(boolean iReady) {
        threadReady = iReady;
    }
}
