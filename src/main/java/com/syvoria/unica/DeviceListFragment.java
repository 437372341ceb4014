/*
 * Shows the saved devices as a list, each row with an icon and a summary line, and handles
 * picking, editing and deleting them. Each device lives in its own private preference file named
 * device_data_ plus a slot number from 0 to 49. loadDevices reads every slot, skips empty ones,
 * builds one row per filled slot and writes the row count into ConnectionTaskFragment.pageIndex.
 * Selection and screen state are shared through static fields of ConnectionTaskFragment: stepIndex
 * is the long-pressed row, pollCount the row under edit and dataHolder the current screen. Actions
 * that reach beyond this list are forwarded to the host activity through DeviceListener, and a
 * delete copies each later slot down one place and clears the last.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.util.ArrayList;
import java.util.Map;

import static com.syvoria.common.CommonUtils.isSame;

public class DeviceListFragment extends android.support.v4.app.ListFragment {
    /**
     * Host activity, set in onAttach; it stays null if the fragment is attached to a context that
     * is not an Activity.
     */
    private DeviceListener listener;
    /**
     * One handle per slot, filled by loadDevices; removeDevice indexes it directly, so loadDevices
     * must have run first.
     */
    private SharedPreferences[] devicePrefs = new SharedPreferences[50];

    /**
     * One list row: title is the device name, subtitle the summary built in loadDevices, and
     * iconRes a drawable resource id.
     */
    private class DeviceItem {
        public String title;
        public String subtitle;
        public int iconRes;

        public DeviceItem(int iconRes, String title, String subtitle) {
            this.iconRes = iconRes;
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * Backing list of the adapter made in onCreate, so clearing or refilling it changes what the
     * list shows once the adapter is notified.
     */
    private ArrayList<DeviceItem> devices = new ArrayList<>();

    /**
     * Asks for confirmation before deleting the device at ConnectionTaskFragment.stepIndex. Any answer clears
     * the list selection and resets pollCount to -1.
     */
    private void confirmDelete() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // clearDevice gets the old position before removeDevice shifts the later slots
                    // over it.
                    listener.clearDevice(ConnectionTaskFragment.stepIndex);
                    removeDevice();
                    refreshList();
                    // A resync is requested only while ConnectionTaskFragment.sending is set.
                    if(ConnectionTaskFragment.sending) {
                        listener.syncDevices();
                    }
                }
                clearChecked();
                ConnectionTaskFragment.pollCount = -1;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_action_simple))
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }
    /**
     * Offers Edit and Delete for the row at stepIndex, plus a third button that calls
     * listener.deleteDevice, shown only when that slot's communication is Cloud and its cloud id
     * is non-empty.
     */
    private void showDeviceActions() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Marks the long-pressed row as the one under edit; while the edit screen
                        // is shown, loadDevices reads that row from commandQueue.
                        ConnectionTaskFragment.pollCount = ConnectionTaskFragment.stepIndex;
                        ConnectionTaskFragment.waiting = false;
                        listener.navigateTo(Screen.NEW_EDIT_DEVICE, 1);
                        // Re-checks the row after navigating, so the edited device stays
                        // highlighted.
                        getListView().setItemChecked(ConnectionTaskFragment.pollCount, true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        confirmDelete();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        listener.deleteDevice(ConnectionTaskFragment.stepIndex);
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.deviceAction))
                .setPositiveButton(getString(R.string.deviceEdit), dialogClickListener)
                .setNegativeButton(getString(R.string.deviceDelete), dialogClickListener);
        String keyName;
        // Reads the slot file directly, not through devicePrefs, using the same name format as
        // loadDevices.
        keyName = "device_data_"+ConnectionTaskFragment.stepIndex;
        SharedPreferences prefs = getActivity().getSharedPreferences(keyName, Context.MODE_PRIVATE);
        String communication = prefs.getString(getString(R.string.keyCommunication), "");
        // Example: communication Cloud with an empty cloud id gives only the Edit and Delete
        // buttons.
        if(isSame(communication, "Cloud") && prefs.getString(getString(R.string.keyCloudIdDevice), "").length() > 0){
            builder.setNeutralButton(getString(R.string.titOTP), dialogClickListener);
        }
        builder.show();
    }

    /**
     * Deletes slot stepIndex by copying each later slot one place down and clearing the last one,
     * keeping slotNames and slotValues in step with the files. Example with pageIndex 3 and
     * stepIndex 0: slot 1 is copied to 0, slot 2 to 1, then slot 2 is cleared. Needs pageIndex of
     * at least 1, since it clears slot pageIndex-1.
     */
    private void removeDevice(){
        int j;
        for(j = ConnectionTaskFragment.stepIndex; j<ConnectionTaskFragment.pageIndex-1; j++){
            // replacePreferences clears the target first, so no key of the deleted device is left
            // in slot j.
            replacePreferences(devicePrefs[j+1], devicePrefs[j]);
            ConnectionTaskFragment.slotNames[j] = ConnectionTaskFragment.slotNames[j+1];
            ConnectionTaskFragment.slotValues[j] = ConnectionTaskFragment.slotValues[j+1];
        }
        // commit writes synchronously, so the loadDevices run from refreshList right after sees
        // this slot as empty.
        devicePrefs[ConnectionTaskFragment.pageIndex-1].edit().clear().commit();
        ConnectionTaskFragment.slotNames[ConnectionTaskFragment.pageIndex-1] = "";
        ConnectionTaskFragment.slotValues[ConnectionTaskFragment.pageIndex-1] = "";
        // Blocks the calling thread for one second; an interrupt just ends the wait early.
        try {
            Thread.sleep(1000);
        }catch (InterruptedException ex2){}
    }

    /**
     * Puts each entry of a supported type from src into dst but does not commit; the caller must
     * commit or apply the editor.
     */
    public static void copyAllPreferences(SharedPreferences src, SharedPreferences.Editor dst) {
        for (Map.Entry<String, ?> e : src.getAll().entrySet()) {
            Object v = e.getValue();
            String key = e.getKey();

            if (v instanceof String)  { dst.putString(key, (String) v); }
            else if (v instanceof Integer) { dst.putInt(key, (Integer) v); }
            else if (v instanceof Long)    { dst.putLong(key, (Long) v); }
            else if (v instanceof Float)   { dst.putFloat(key, (Float) v); }
            else if (v instanceof Boolean) { dst.putBoolean(key, (Boolean) v); }
            // string sets are not copied

        }
    }

    /**
     * Makes store a copy of src for the supported value types, dropping every key store held
     * before.
     */
    public static void replacePreferences(SharedPreferences src, SharedPreferences store){
        copyPreferences(src, store, true);
    }

    private static void copyPreferences(SharedPreferences src, SharedPreferences store, boolean replace) {
        SharedPreferences.Editor dst = store.edit();
        if(replace){
            // On commit, Editor.clear is applied before the puts whatever the call order, so only
            // the keys from src remain.
            dst.clear();
        }
        copyAllPreferences(src, dst);
        dst.commit();
    }

    /**
     * Rebuilds devices from slots 0 to 49, skipping empty slot files, so a row position matches
     * its slot number only while filled slots run contiguously from 0. The early returns leave the
     * list empty and pageIndex unchanged.
     */
    private void loadDevices(){
        if(devices != null) {
            devices.clear();
        }
        if(ConnectionTaskFragment.slotNames == null){
            return;
        }
        if(getActivity() == null){
            return; //not attached to an activity
        }
        int j;
        // The bound 50 matches the size of devicePrefs.
        for (j = 0; j < 50; j++) {
            //reading from preference
            String keyName;
            keyName = "device_data_"+j;
            // Every slot handle is stored, empty or not, so removeDevice can write into any of
            // them.
            devicePrefs[j] = getActivity().getSharedPreferences(keyName, Context.MODE_PRIVATE);
            if(devicePrefs[j].getAll().isEmpty()){
                continue;
            }
            String model;
            String location;
            String communication;
            String ip="";
            String code;
            String user;
            String phoneNumber;
            String subText;
            Boolean pacSending;
            String deviceName;
            // While slot j is open in the edit screen, its row shows the unsaved values from
            // commandQueue instead of the stored ones, never with a bell icon; if waiting is set,
            // the row is left out entirely.
            if((j == ConnectionTaskFragment.pollCount) && (ConnectionTaskFragment.dataHolder == Screen.NEW_EDIT_DEVICE)){
                if(ConnectionTaskFragment.waiting){
                    continue;
                }
                model = ConnectionTaskFragment.commandQueue.model;
                deviceName = ConnectionTaskFragment.commandQueue.deviceName;
                location = ConnectionTaskFragment.commandQueue.location;
                communication = ConnectionTaskFragment.commandQueue.communication;
                code = ConnectionTaskFragment.commandQueue.code;
                ip = ConnectionTaskFragment.commandQueue.ip;
                phoneNumber = ConnectionTaskFragment.commandQueue.phoneNumber;
                user = ConnectionTaskFragment.commandQueue.user;
                pacSending = false;
            }else{
                model = devicePrefs[j].getString(getString(R.string.keyModel), "");
                deviceName = devicePrefs[j].getString(getString(R.string.keyDeviceName), "");
                location = devicePrefs[j].getString(getString(R.string.keyLocation), "");
                communication = devicePrefs[j].getString(getString(R.string.keyCommunication), "");
                code = devicePrefs[j].getString(getString(R.string.keyCode), "");
                ip = devicePrefs[j].getString(getString(R.string.keyIP), "");
                phoneNumber = devicePrefs[j].getString(getString(R.string.keyPhoneNumber), "");
                // The user shown comes from slotNames, not from the slot file.
                user = ConnectionTaskFragment.slotNames[j];
                // notification_mark picks the bell variant of the Dogma/SELENE and Unica icons.
                pacSending = devicePrefs[j].getBoolean("notification_mark", false);
            }
            int iconRes;
            StringBuilder strBuilder = new StringBuilder();
            // Each subtitle piece ends in a comma and space, so unless a user is appended last,
            // the text keeps that trailing separator. Example: model Dogma, communication SMS,
            // location Hall, phone 123 and no user give Dogma, SMS, then the location label with
            // Hall, then the phone label with 123, ending in a comma and space.
            if(!isSame(model, "") && !isSame(model, "Unknown")) {
                strBuilder.append(model);
                strBuilder.append(", ");
            }
            if(!isSame(communication, "")) {
                strBuilder.append(communication);
                strBuilder.append(", ");
            }
            // Models other than these four get the generic icon: Unknown shows code, location and
            // user, any other model shows location and phone; Unknown is also left out of the
            // leading model text.
            if(!isSame(model, "Unica") && !isSame(model, "Dogma") && !isSame(model, "SELENE") && !isSame(model, "VEGA/HUB")) {
                if(isSame(model, "Unknown")) {
                    if(!isSame(code, "")) {
                        strBuilder.append(getString(R.string.titCode));
                        strBuilder.append(": ");
                        strBuilder.append(code);
                        strBuilder.append(", ");
                    }
                    if(!isSame(location, "")) {
                        strBuilder.append(location);
                        strBuilder.append(", ");
                    }
                    if(user != null && !user.equals("")) {
                        strBuilder.append(getString(R.string.titUser));
                        strBuilder.append(": ");
                        strBuilder.append(user);
                    }
                } else {
                    if(!isSame(location, "")) {
                        strBuilder.append(getString(R.string.titLocation));
                        strBuilder.append(": ");
                        strBuilder.append(location);
                        strBuilder.append(", ");
                    }
                    if(!isSame(phoneNumber, "")) {
                        strBuilder.append(getString(R.string.titAbPhoneNumber));
                        strBuilder.append(": ");
                        strBuilder.append(phoneNumber);
                    }
                }
                iconRes = R.drawable.ic_one;
            } else {
                if(isSame(model, "Dogma") || isSame(model, "SELENE")) {
                    if(pacSending) {
                        // The bitronic package name selects the alternate Dogma icons; Unica and
                        // VEGA/HUB have no such variant.
                        if ((getActivity().getPackageName()).equals("com.syvoria.bitronic")) {
                            iconRes = R.drawable.ic_dogma_bell_bitronic;
                        } else {
                            iconRes = R.drawable.ic_dogma_bell;
                        }
                    }else{
                        if ((getActivity().getPackageName()).equals("com.syvoria.bitronic")) {
                            iconRes = R.drawable.ic_dogma_bitronic;
                        } else {
                            iconRes = R.drawable.ic_dogma;
                        }
                    }
                }else{
                    if(pacSending ) {
                        iconRes = R.drawable.ic_unica_bell;
                    }else{
                        iconRes = R.drawable.ic_unica;
                    }
                }
                if(!isSame(location, "")) {
                    strBuilder.append(getString(R.string.titLocation));
                    strBuilder.append(": ");
                    strBuilder.append(location);
                    strBuilder.append(", ");
                }

                // Web devices add ip and code and SMS devices add the phone number; any other
                // communication value adds neither.
                if(isSame(communication, "Web")) {
                    if(!isSame(ip, "")) {
                        strBuilder.append("Ip: ");
                        strBuilder.append(ip);
                        strBuilder.append(", ");
                    }
                    if(!isSame(code, "")) {
                        strBuilder.append(getString(R.string.titCode));
                        strBuilder.append(": ");
                        strBuilder.append(code);
                        strBuilder.append(", ");
                    }
                } else if(isSame(communication, "SMS")) {
                    if(!isSame(phoneNumber, "")) {
                        strBuilder.append(getString(R.string.titAbPhoneNumber));
                        strBuilder.append(": ");
                        strBuilder.append(phoneNumber);
                        strBuilder.append(", ");
                    }
                }
                if(user != null && !user.equals("")) {
                    strBuilder.append(getString(R.string.titUser));
                    strBuilder.append(": ");
                    strBuilder.append(user);
                }
            }
            subText = strBuilder.toString();
            DeviceItem item = new DeviceItem(iconRes, deviceName, subText);
            devices.add(item);
        }
        // pageIndex becomes the number of rows, which removeDevice and onResume treat as the count
        // of filled slots.
        ConnectionTaskFragment.pageIndex = devices.size();
    }
    /**
     * Unchecks whichever row is currently checked in the list.
     */
    public void clearChecked(){
        int position = getListView().getCheckedItemPosition();
        getListView().setItemChecked(position, false);
    }
    /**
     * The adapter wraps the same devices list, so adapter.clear empties it before loadDevices
     * refills it and notifyDataSetChanged redraws; before onCreate sets the adapter, only
     * loadDevices runs.
     */
    public void refreshList(){
        ArrayAdapter<DeviceItem> adapter = (ArrayAdapter<DeviceItem>) getListAdapter();
        if(adapter != null){
            adapter.clear();
        }

        loadDevices();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // While sending is set, a long press first disconnects, backs out of the edit or
                // settings screen, shows the empty screen and drops the old check.
                if(ConnectionTaskFragment.sending) {
                    listener.disconnect();
                    if((ConnectionTaskFragment.dataHolder == Screen.NEW_EDIT_DEVICE) || (ConnectionTaskFragment.dataHolder == Screen.SETTINGS)) {
                        if (listener != null) {
                            listener.onBackPressed();
                        }
                    }
                    listener.navigateTo(Screen.EMPTY, 0);
                    clearChecked();
                }
                // stepIndex is the position that every action dialog works on.
                ConnectionTaskFragment.stepIndex = position;
                getListView().setItemChecked(position, true);
                showDeviceActions();
                // Returning true consumes the long press, so onListItemClick does not also run.
                return true;
            }

        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an Activity leaves listener null.
        if (context instanceof Activity){
            Activity activity=(Activity) context;
            try {
                // The host activity must implement DeviceListener, or attaching fails with
                // ClassCastException.
                listener = (DeviceListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement OnHeadlineSelectedListener");
            }
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices are loaded before the adapter is made, so the adapter starts with the current
        // rows.
        loadDevices();
        DeviceAdapter adapter = new DeviceAdapter(getActivity(),
                R.layout.headlines_list_item,
                devices);
        setListAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.headlines_list_fragment, container, false);
        TextView emptyTv = (TextView) view.findViewById(android.R.id.empty);
        emptyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the empty-list text first backs out of the settings screen if it is
                // showing, then asks the host to open the add-device screen.
                if (ConnectionTaskFragment.dataHolder == Screen.SETTINGS) {
                    if (listener != null) {
                        listener.onBackPressed();
                    }
                }
                if (listener != null) {
                    listener.openAddDevice();
                }
            }
        });
        return view;
    }

    /**
     * Callbacks the host activity must provide; the positions passed in are list rows, taken from
     * stepIndex or the clicked position.
     */
    public interface DeviceListener{
        void deleteDevice(int position);
        void clearDevice(int position);
        void openAddDevice();
        void openDevice(int position);
        void onBackPressed();
        void disconnect();
        void syncDevices();
        void navigateTo(Screen screen, int argument);
        ConnectionState getConnectionState();
    }
    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        // Notify the parent activity of selected item
        if((listener.getConnectionState() == ConnectionState.isConnecting) || (0 < ConnectionTaskFragment.pendingText.length())){
            Toast.makeText(getActivity(), getString(R.string.waitConnectTermination), Toast.LENGTH_LONG).show();
        }else {
            // On the edit or settings screen, a click only backs out and does not open the device.
            if((ConnectionTaskFragment.dataHolder == Screen.NEW_EDIT_DEVICE) || (ConnectionTaskFragment.dataHolder == Screen.SETTINGS)) {
                if (listener != null) {
                    listener.onBackPressed();
                }
            }else {
                // A manual pick clears autoConnect before the host opens the device.
                ConnectionTaskFragment.autoConnect = false;
                listener.openDevice(position);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        refreshList();
        // dataHolder is set after refreshList, so the loadDevices in that refresh still sees the
        // previous screen and can show edited values from commandQueue.
        ConnectionTaskFragment.dataHolder = Screen.DEVICE_LIST;
        // Single choice mode and the restored check are applied only when fragment_container holds
        // no fragment.
        if(getFragmentManager().findFragmentById(R.id.fragment_container) == null){
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // pollCount is -1 when nothing is under edit, so then no row is checked.
            if((0 < ConnectionTaskFragment.pageIndex) && (0 <= ConnectionTaskFragment.pollCount )){
                getListView().setItemChecked(ConnectionTaskFragment.pollCount, true);
            }

        }

    }

    /**
     * Binds DeviceItem rows to the list item layout; context must be an Activity, because getView
     * takes its layout inflater.
     */
    private class DeviceAdapter extends ArrayAdapter<DeviceItem> {
        int layoutRes;
        Context context;
        ArrayList<DeviceItem> items;
        public DeviceAdapter(Context context, int textViewResourceId, ArrayList<DeviceItem> objects){
            super(context, textViewResourceId, objects);
            this.layoutRes = textViewResourceId;
            this.context = context;
            this.items = objects;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // Views are looked up once per new row and cached in a ViewHolder tag, and recycled
            // rows reuse them.
            if(convertView == null){
                row = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
                holder = new ViewHolder();

                holder.iconView = (ImageView) row.findViewById(R.id.imageLabel);
                holder.titleView = (TextView) row.findViewById(R.id.firstLine);
                holder.subtitleView = (TextView) row.findViewById(R.id.secondLine);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            DeviceItem item = items.get(position);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.iconView.setImageResource(item.iconRes);
            return row;
        }
        class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView subtitleView;
        }
    }
}
