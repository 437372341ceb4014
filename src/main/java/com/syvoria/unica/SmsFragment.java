/*
 * Shows the saved SMS buttons of the active device on swipeable tabs and turns a tapped button
 * into a text command for a messaging app. The button lists live in static fields of
 * ConnectionTaskFragment; onCreateView reloads them from the device's SharedPreferences file, and
 * each save or delete writes the whole list back as JSON under that list's key. Pages are plain
 * Views built by SmsPagerAdapter: two for the "One" app id, four otherwise. Editing runs through
 * shared static state: a long press stores the row in stepIndex, and the host activity is asked to
 * open an add screen. The matching save method later adds the item when stepIndex is -1 or
 * replaces it at stepIndex otherwise.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvoria.almaroma.R;
import com.syvoria.common.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmsFragment extends android.support.v4.app.Fragment {
    /**
     * Pager adapter created in onViewCreated; confirmDelete asks it for the page on screen so it
     * can update that page's empty label.
     */
    private SmsPagerAdapter smsPagerAdapter;
    /**
     * Host activity cast in onAttach; every edit and add action goes through its navigateTo, so it
     * stays null if the fragment is attached to a context that is not an Activity.
     */
    private OnSmsButtonListener buttonListener;
    /**
     * Per-device preferences file, opened again by each save method so that writes go to the file
     * for the current pollCount.
     */
    private SharedPreferences prefs;
    /**
     * The three list adapters are created when their pages are built; the save methods check them
     * for null because a page may not have been built yet.
     */
    private HomeSmsAdapter homeAdapter;
    private OutSmsAdapter outAdapter;
    private PhotoSmsAdapter photoAdapter;
    public ViewPager viewPager;
    /**
     * Public flag read outside this class; it is recomputed on each page change, and only for the
     * four app ids listed in onViewCreated.
     */
    public boolean gsmTabSelected;
    /**
     * Set when a list row is tapped and cleared again at the start of sendCommand; getItemClicked
     * and setItemClicked expose it to the host.
     */
    private boolean itemClicked;

    /**
     * Recipient number read from preferences in onCreateView; it becomes the empty string when no
     * number is stored.
     */
    private String phoneNumber;
    /**
     * Taken from the slotNames and slotValues arrays at index pollCount; sendCommand joins them
     * into the command prefix.
     */
    private String commandPrefix;
    private String commandSuffix;

    /**
     * Picks which command sendCommand builds: one type per list page plus SIM for the GSM page,
     * which needs no list entry.
     */
    public enum CommandType {
        HOME_SEND,
        OUT_SEND,
        SIM,
        PHOTO_REQ
    }

    /**
     * Runs only from the Delete button of showItemActions, so stepIndex already holds the
     * long-pressed row of the list that mode names. On Yes it removes that row, saves the
     * shortened list and updates the adapters and the empty label; No leaves everything as it was.
     */
    private void confirmDelete(final SmsMode mode) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete confirmation dialog result management
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // One editor collects the single list write so that the commit after the
                        // switch saves it for whichever mode was chosen.
                        SharedPreferences.Editor spEditor = prefs.edit();
                        // Size of the list after the removal; zero means the last button was
                        // deleted and the empty label must show again.
                        int notifyLength = 0;
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        switch (mode){
                            case HOME_SMS:
                                // The lists must be the ArrayList copies made in onCreateView. A fixed-size
                                // list from Arrays.asList would throw on remove.
                                ConnectionTaskFragment.deviceState.secondaryList.remove(ConnectionTaskFragment.stepIndex);
                                notifyLength = ConnectionTaskFragment.deviceState.secondaryList.size();
                                // The whole list is rewritten under the same key that onCreateView reads, so
                                // the stored copy matches memory after the delete.
                                String jsonZones = gson.toJson(ConnectionTaskFragment.deviceState.secondaryList);
                                spEditor.putString("HomeSmsButtonArray", jsonZones);
                                homeAdapter.notifyDataSetChanged();
                                break;
                            case OUT_SMS:
                                ConnectionTaskFragment.deviceState.primaryList.remove(ConnectionTaskFragment.stepIndex);
                                notifyLength = ConnectionTaskFragment.deviceState.primaryList.size();
                                String jsonLists = gson.toJson(ConnectionTaskFragment.deviceState.primaryList);
                                spEditor.putString("OutSmsButtonArray", jsonLists);
                                outAdapter.notifyDataSetChanged();
                                break;
                            case PHOTO_SMS:
                                ConnectionTaskFragment.deviceState.tertiaryList.remove(ConnectionTaskFragment.stepIndex);
                                notifyLength = ConnectionTaskFragment.deviceState.tertiaryList.size();
                                String jsonSlots = gson.toJson(ConnectionTaskFragment.deviceState.tertiaryList);
                                spEditor.putString("PhotoButtonArray", jsonSlots);
                                photoAdapter.notifyDataSetChanged();
                                break;
                        }
                        // commit writes synchronously, so the file is up to date before the dialog
                        // closes.
                        spEditor.commit();

                        // getItemPosition returns POSITION_NONE, so this call makes the pager
                        // rebuild its pages rather than reuse the old ones.
                        smsPagerAdapter.notifyDataSetChanged();
                        // The View last passed to setPrimaryItem; its empty label is switched to
                        // match the new list size, for example shown again when one button is
                        // deleted from a list of one.
                        View currentView = smsPagerAdapter.getCurrentView();
                        TextView emptyView = (TextView) currentView.findViewById(android.R.id.empty);
                        if(notifyLength > 0){
                            emptyView.setVisibility(View.GONE);
                        }
                        else{
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.confirm_action_simple))
                .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener).show();
    }

    /**
     * Opened by a long press once stepIndex holds the row. Edit copies the row into the matching
     * store field and asks the host for the add screen; because stepIndex stays set, the later
     * save replaces that row and does not append.
     */
    private void showItemActions(final SmsMode mode) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Edit or delete dialog result management
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (mode){
                            case HOME_SMS:
                                // The store field holds the same object that is in the list, not a
                                // copy, so changes made on the add screen reach the list entry
                                // directly.
                                ConnectionTaskFragment.zoneStore = ConnectionTaskFragment.deviceState.secondaryList.get(ConnectionTaskFragment.stepIndex);
                                buttonListener.navigateTo(Screen.ADD_HOME_SMS_BUTTON, -1);
                                break;
                            case OUT_SMS:
                                ConnectionTaskFragment.listStore = ConnectionTaskFragment.deviceState.primaryList.get(ConnectionTaskFragment.stepIndex);
                                buttonListener.navigateTo(Screen.ADD_OUT_SMS_BUTTON, -1);
                                break;
                            case PHOTO_SMS:
                                ConnectionTaskFragment.slotStore = ConnectionTaskFragment.deviceState.tertiaryList.get(ConnectionTaskFragment.stepIndex);
                                buttonListener.navigateTo(Screen.ADD_PHOTO_BUTTON, -1);
                                break;
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Delete does not act at once; a second dialog asks for confirmation
                        // first.
                        confirmDelete(mode);
                        break;
                }
            }
        };
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.deviceAction))
                .setPositiveButton(getString(R.string.deviceEdit), dialogClickListener)
                .setNegativeButton(getString(R.string.deviceDelete), dialogClickListener).show();
    }

    /**
     * Builds one SMS text from the entry at index in the list for commandType and hands it to
     * sendSms. Home, output and photo commands begin with a prefix whose form depends on the app
     * id, while SIM always sends the same fixed text.
     */
    private void sendCommand(CommandType commandType, int index) {
        itemClicked = false;
        // 144 is only the starting capacity; the builder grows if the text is longer.
        StringBuilder command = new StringBuilder(144);
        String prefix;
        // This id list must stay the same as the one in the page listener in onViewCreated, which decides
        // when the GSM tab counts as selected.
        if(ConnectionTaskFragment.activeAppId.equals("Unica") ||
                ConnectionTaskFragment.activeAppId.equals("Dogma") ||
                    ConnectionTaskFragment.activeAppId.equals("SELENE") ||
                        ConnectionTaskFragment.activeAppId.equals("VEGA/HUB"))
            prefix = commandPrefix + ":" + commandSuffix + " ";
        else
            prefix = commandSuffix + " ";

        // Example with prefix "P:S ": a HOME_SEND entry with code "arm_all" and tags "1","3" gives
        // "P:S tot 1 3 ", and the trim after the loop leaves "P:S tot 1 3".
        switch (commandType){
            case HOME_SEND:
                command.append(prefix);
                StringConfig zone = ConnectionTaskFragment.deviceState.secondaryList.get(index);
                switch(zone.code){
                    case "area_query":
                        command.append("? ");
                        break;
                    case "arm_all":
                        command.append("tot ");
                        break;
                    case "arm_perim":
                        command.append("per ");
                        break;
                    case "disarm":
                        command.append("dis ");
                        break;
                }
                // Each tag is parsed as an int and written back, so a tag like "03" is sent as 3
                // and a tag that is not a number throws NumberFormatException.
                if(zone.tags.size() > 0){
                    for(CharSequence t: zone.tags){
                        int iSlot = Integer.parseInt(t.toString());
                        command.append(iSlot);
                        command.append(" ");
                    }
                    // Drops the space after the last number; when there are no tags, the check
                    // after the switch removes the space after the keyword.
                    command.setLength(command.length() - 1);
                }
                break;

            case OUT_SEND:
                command.append(prefix);
                PrefEntry entry = ConnectionTaskFragment.deviceState.primaryList.get(index);
                switch(entry.value){
                    case "out_query":
                        command.append("out ?");
                        break;
                    case "out_on":
                        command.append("on ");
                        break;
                    case "out_off":
                        command.append("off ");
                        break;
                }
                // A query asks about outputs in general, so the selected output numbers are sent
                // only with on and off.
                if(!entry.value.equals("out_query") && entry.options.size() > 0){
                    for(CharSequence t: entry.options){
                        int iSlot = Integer.parseInt(t.toString());
                        command.append(iSlot);
                        command.append(" ");
                    }
                    command.setLength(command.length() - 1);
                }
                break;

            // The SIM text does not use the prefix.
            case SIM:
                command.append("INFO SIM");
                break;

            // Gives prefix + "cam" + text2 + " mail" + text3, with no space between each keyword
            // and its value.
            case PHOTO_REQ:
                command.append(prefix);
                command.append("cam");
                command.append(ConnectionTaskFragment.deviceState.tertiaryList.get(index).text2);
                command.append(" ");
                command.append("mail");
                command.append(ConnectionTaskFragment.deviceState.tertiaryList.get(index).text3);
                break;

                default:
                    break;
        }
        // A single trailing '/' or space is removed; for example "P:S dis " becomes "P:S dis",
        // while "P:S out ?" stays as it is.
        char lastChar = command.charAt(command.length() - 1);
        if(lastChar == '/' || lastChar == ' ')
            command.deleteCharAt(command.length() - 1);

        sendSms(command.toString());
    }

    /**
     * Builds the output-command page. The list and its empty label both work on the shared
     * primaryList, and the three row actions are tap to send, long press for edit or delete, and
     * tap on the empty label to add.
     */
    private View createOutPage(ViewGroup container, LayoutInflater inflater){
        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.outputs_sms_pager, container, false);
        final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        // The label shows only while the list is empty; confirmDelete keeps it right after a
        // removal.
        if(ConnectionTaskFragment.deviceState.primaryList.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh entry together with stepIndex -1 tells saveOutSms to append rather than
                // replace.
                ConnectionTaskFragment.listStore = new PrefEntry();
                ConnectionTaskFragment.stepIndex = -1;
                buttonListener.navigateTo(Screen.ADD_OUT_SMS_BUTTON, -1);
            }
        });

        // The adapter is given the list object itself, so saveOutSms and confirmDelete change what
        // it shows and only need notifyDataSetChanged.
        outAdapter = new OutSmsAdapter(getActivity(),R.layout.output_list_item, ConnectionTaskFragment.deviceState.primaryList);
        ListView lv = (ListView) view.findViewById(R.id.listViewOutputSms);
        lv.setAdapter(outAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked = true;
                sendCommand(CommandType.OUT_SEND, position);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position must be stored before the dialog opens, because both dialog buttons
                // read the row from stepIndex.
                ConnectionTaskFragment.stepIndex = position;
                showItemActions(SmsMode.OUT_SMS);
                return true;
            }
        });

        return view;
    }

    /**
     * Builds the GSM page, whose single text view sends the SIM command; the index 0 passed along
     * is not read for that type.
     */
    private View createGsmPage(ViewGroup container, LayoutInflater inflater){
        // Inflate the layout for this page
        View gsmView = inflater.inflate(R.layout.gsm_sms_pager, container, false);

        TextView tvGsm = (TextView) gsmView.findViewById(R.id.smsGsmQuery);
        tvGsm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(CommandType.SIM, 0);
            }
        });

        return gsmView;
    }

    /**
     * Builds the home page the same way as createOutPage, using secondaryList, StringConfig
     * entries and the home add screen.
     */
    private View createHomePage(ViewGroup container, LayoutInflater inflater){
        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.home_sms_pager, container, false);
        final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        if(ConnectionTaskFragment.deviceState.secondaryList.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionTaskFragment.zoneStore = new StringConfig();
                ConnectionTaskFragment.stepIndex = -1;
                buttonListener.navigateTo(Screen.ADD_HOME_SMS_BUTTON, -1);
            }
        });

        homeAdapter = new HomeSmsAdapter(getActivity(),R.layout.output_list_item, ConnectionTaskFragment.deviceState.secondaryList);
        ListView lv = (ListView) view.findViewById(R.id.listViewHomeSms);
        lv.setAdapter(homeAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked = true;
                sendCommand(CommandType.HOME_SEND, position);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ConnectionTaskFragment.stepIndex = position;
                showItemActions(SmsMode.HOME_SMS);
                return true;
            }
        });

        return view;
    }

    /**
     * Builds the photo page the same way as createOutPage, using tertiaryList, StringHolder
     * entries and the photo add screen.
     */
    private View createPhotoPage(ViewGroup container, LayoutInflater inflater){
        // Inflate the layout for this page
        View view = inflater.inflate(R.layout.photo_sms_pager, container, false);
        final TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        if(ConnectionTaskFragment.deviceState.tertiaryList.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionTaskFragment.slotStore = new StringHolder();
                ConnectionTaskFragment.stepIndex = -1;
                buttonListener.navigateTo(Screen.ADD_PHOTO_BUTTON, -1);
            }
        });

        photoAdapter = new PhotoSmsAdapter(getActivity(),R.layout.output_list_item, ConnectionTaskFragment.deviceState.tertiaryList);
        ListView lv = (ListView) view.findViewById(R.id.listViewPhotoSms);
        lv.setAdapter(photoAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemClicked = true;
                sendCommand(CommandType.PHOTO_REQ, position);
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ConnectionTaskFragment.stepIndex = position;
                showItemActions(SmsMode.PHOTO_SMS);
                return true;
            }
        });

        return view;
    }

    /**
     * Opens a messaging app at the "sms:" URI for the stored number with the text in the
     * "sms_body" extra, so the user sees the text and sends it from that app.
     */
    private void sendSms(String message){
        //Creating SMS Intent
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+phoneNumber));
        intent.putExtra("sms_body",message);

        startActivity(intent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Assign the ViewPager view to the viewPager Field
        viewPager = (ViewPager) view.findViewById(R.id.viewpager_sms);
        // Create an adapter that knows which view should be shown on each page
        smsPagerAdapter = new SmsPagerAdapter();
        // Set the adapter onto the view pager
        viewPager.setAdapter(smsPagerAdapter);
        // Starts on the home page, which is position 0 in both layouts.
        viewPager.setCurrentItem(0);

        // Give the SlidingTabLayout the ViewPager
        SlidingTabLayout tabsLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_sms);
        // The tab strip takes its titles from getPageTitle, so those titles must match the pages
        // that instantiateItem builds.
        tabsLayout.setViewPager(viewPager);

        // Register a tab on position change listener
        tabsLayout.setOnPageChangeListener(new PageChangeListener());

        // Registered directly on the pager, so this listener gets every page change.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 3 is the GSM page in the four-page layout, and this id list must match
                // the one in sendCommand.
                if(ConnectionTaskFragment.activeAppId.equals("Unica") ||
                    ConnectionTaskFragment.activeAppId.equals("Dogma") ||
                        ConnectionTaskFragment.activeAppId.equals("SELENE") ||
                            ConnectionTaskFragment.activeAppId.equals("VEGA/HUB"))
                    gsmTabSelected = (position==3);
                // Asks the activity to rebuild its options menu after every page change.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public boolean getItemClicked(){
        return itemClicked;
    }

    public void setItemClicked(boolean status){
        itemClicked = status;
    }

    /**
     * Called once the add screen has finished. With stepIndex -1 the new zoneStore is appended;
     * otherwise it replaces the row at stepIndex, which must still be a valid index. The whole
     * list is then written to the device's file.
     */
    public void saveHomeSms(){
        if (ConnectionTaskFragment.stepIndex == -1)
            ConnectionTaskFragment.deviceState.secondaryList.add(ConnectionTaskFragment.zoneStore);
        else
            ConnectionTaskFragment.deviceState.secondaryList.set(ConnectionTaskFragment.stepIndex, ConnectionTaskFragment.zoneStore);

        // This uses the same per-device file name as onCreateView, built from pollCount, so buttons are
        // stored separately for each device.
        String userDataId = "device_data_" + ConnectionTaskFragment.pollCount;
        prefs = getActivity().getSharedPreferences(userDataId, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        String jsonZones = new com.google.gson.Gson().toJson(ConnectionTaskFragment.deviceState.secondaryList);
        spEditor.putString("HomeSmsButtonArray", jsonZones);
        spEditor.commit();
        // The adapter is null when the home page has not been built yet; the list and the file are
        // still updated.
        if(homeAdapter != null)
            homeAdapter.notifyDataSetChanged();
    }

    /**
     * Same steps as saveHomeSms for primaryList and listStore, stored under "OutSmsButtonArray".
     */
    public void saveOutSms(){
        if (ConnectionTaskFragment.stepIndex == -1)
            ConnectionTaskFragment.deviceState.primaryList.add(ConnectionTaskFragment.listStore);
        else
            ConnectionTaskFragment.deviceState.primaryList.set(ConnectionTaskFragment.stepIndex, ConnectionTaskFragment.listStore);

        String userDataId = "device_data_" + ConnectionTaskFragment.pollCount;
        prefs = getActivity().getSharedPreferences(userDataId, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        String jsonLists = new com.google.gson.Gson().toJson(ConnectionTaskFragment.deviceState.primaryList);
        spEditor.putString("OutSmsButtonArray", jsonLists);
        spEditor.commit();
        if(outAdapter != null)
            outAdapter.notifyDataSetChanged();
    }

    /**
     * Same steps as saveHomeSms for tertiaryList and slotStore, stored under "PhotoButtonArray".
     */
    public void savePhotoSms(){
        if (ConnectionTaskFragment.stepIndex == -1)
            ConnectionTaskFragment.deviceState.tertiaryList.add(ConnectionTaskFragment.slotStore);
        else
            ConnectionTaskFragment.deviceState.tertiaryList.set(ConnectionTaskFragment.stepIndex, ConnectionTaskFragment.slotStore);

        String userDataId = "device_data_" + ConnectionTaskFragment.pollCount;
        prefs = getActivity().getSharedPreferences(userDataId, Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = prefs.edit();
        String jsonSlots = new com.google.gson.Gson().toJson(ConnectionTaskFragment.deviceState.tertiaryList);
        spEditor.putString("PhotoButtonArray", jsonSlots);
        spEditor.commit();
        if(photoAdapter != null)
            photoAdapter.notifyDataSetChanged();
    }

    /**
     * Must be implemented by the host activity; onAttach casts the activity to it.
     */
    public interface OnSmsButtonListener {
        void navigateTo(Screen screen, int argument);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof Activity) {
            // A host activity that does not implement the interface fails here with
            // ClassCastException, when the fragment is attached and before any button can be used.
            Activity a = (Activity) context;
            try {
                buttonListener = (OnSmsButtonListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a.toString()
                        + " must implement OnHomeSmsEventListener");
            }
        }
    }

    /**
     * Loads the device's button lists and settings before the views exist, so the pages built
     * later in onViewCreated find the lists ready.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // pollCount selects both the preference file and the slotNames and slotValues entries, so
        // it must be a valid index into those arrays.
        final String userDataId = "device_data_" + ConnectionTaskFragment.pollCount;
        prefs = getActivity().getSharedPreferences(userDataId, Context.MODE_PRIVATE);
        // On a restore the static lists are left as they are in memory and are not reloaded.
        if (savedInstanceState == null) {
            // A key that was never written leaves that list as it already was.
            if (prefs.contains("PhotoButtonArray")) {
                String jsonSlots = prefs.getString("PhotoButtonArray", null);
                List<StringHolder> slotList = Arrays.asList(new com.google.gson.Gson().fromJson(jsonSlots, StringHolder[].class));
                ConnectionTaskFragment.deviceState.tertiaryList = new ArrayList<>(slotList);
            }
            if (prefs.contains("OutSmsButtonArray")) {
                String jsonLists = prefs.getString("OutSmsButtonArray", null);
                List<PrefEntry> list = Arrays.asList(new com.google.gson.Gson().fromJson(jsonLists, PrefEntry[].class));
                ConnectionTaskFragment.deviceState.primaryList = new ArrayList<>(list);
            }
            if (prefs.contains("HomeSmsButtonArray")) {
                String jsonZones = prefs.getString("HomeSmsButtonArray", null);
                List<StringConfig> zoneList = Arrays.asList(new com.google.gson.Gson().fromJson(jsonZones, StringConfig[].class));
                ConnectionTaskFragment.deviceState.secondaryList = new ArrayList<>(zoneList);
            }
        }

        // The key name comes from a string resource, so it must match the one used where the
        // number is saved.
        phoneNumber = prefs.getString(getActivity().getString(R.string.keyPhoneNumber), "");
        commandPrefix = ConnectionTaskFragment.slotNames[ConnectionTaskFragment.pollCount];
        commandSuffix = ConnectionTaskFragment.slotValues[ConnectionTaskFragment.pollCount];
        // Inflate the layout for this fragment
        itemClicked = false;
        return inflater.inflate(R.layout.home_sms_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as the current one in the shared state each time it comes to the
        // front.
        ConnectionTaskFragment.dataHolder = Screen.HOME_SMS;
    }

    /**
     * A simple ArrayAdapter to keep home SMS button data
     */
    private class HomeSmsAdapter extends ArrayAdapter<StringConfig> {
        /**
         * The same ArrayList that is kept in ConnectionTaskFragment.deviceState, so getCount
         * always follows that list.
         */
        ArrayList<StringConfig> items;
        int layoutRes;
        Context context;
        /**
         * Set again on each getView call, either from a new row or from the tag of a recycled row.
         */
        ViewHolder holder;

        class ViewHolder {
            ImageView icon;
            TextView label;
        }

        HomeSmsAdapter(Context context, int layoutResourceId, ArrayList<StringConfig> items) {
            super(context, layoutResourceId, items);
            layoutRes = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // A new row is inflated and its views are looked up once; recycled rows get their
            // holder back from the tag.
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.out_image_view);
                holder.label = (TextView) convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // The icon follows the same code values that sendCommand turns into command keywords.
            switch(items.get(position).code){
                case "area_query":
                    holder.icon.setImageResource(R.drawable.ic_ins_unk);
                    break;
                case "arm_all":
                    holder.icon.setImageResource(R.drawable.ic_ins_ab);
                    break;
                case "arm_perim":
                    holder.icon.setImageResource(R.drawable.ic_ins_perim_ab);
                    break;
                case "disarm":
                    holder.icon.setImageResource(R.drawable.ic_disins_ab);
                    break;
            }
            holder.label.setText(items.get(position).label);
            return convertView;
        }
    }

    /**
     * A simple ArrayAdapter to keep output selection data
     */
    private class OutSmsAdapter extends ArrayAdapter<PrefEntry> {
        ArrayList<PrefEntry> items;
        int layoutRes;
        Context context;
        ViewHolder holder;

        class ViewHolder {
            ImageView icon;
            TextView label;
        }

        OutSmsAdapter(Context context, int layoutResourceId, ArrayList<PrefEntry> items) {
            super(context, layoutResourceId, items);
            layoutRes = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.out_image_view);
                holder.label = (TextView) convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // The icon follows the same value strings that sendCommand turns into output commands.
            switch(items.get(position).value){
                case "out_off":
                    holder.icon.setImageResource(R.drawable.ic_lampa_spenta);
                    break;
                case "out_on":
                    holder.icon.setImageResource(R.drawable.ic_lampa_accesa);
                    break;
                case "out_query":
                    holder.icon.setImageResource(R.drawable.ic_lampa_unk);
                    break;
            }
            holder.label.setText(items.get(position).name);
            return convertView;
        }
    }

    /**
     * A simple ArrayAdapter to keep photo request button data
     */
    private class PhotoSmsAdapter extends ArrayAdapter<StringHolder> {
        ArrayList<StringHolder> items;
        int layoutRes;
        Context context;
        ViewHolder holder;

        class ViewHolder {
            ImageView icon;
            TextView label;
        }

        PhotoSmsAdapter(Context context, int layoutResourceId, ArrayList<StringHolder> items) {
            super(context, layoutResourceId, items);
            layoutRes = layoutResourceId;
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.out_image_view);
                holder.label = (TextView) convertView.findViewById(R.id.out_text_view);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Every photo row shows the same icon, and only the label changes.
            holder.icon.setImageResource(R.drawable.ic_foto);
            holder.label.setText(items.get(position).text1);
            return convertView;
        }
    }

    /**
     * Pages are plain Views with no fragments. The page count, the titles and instantiateItem() must all agree
     * on the "One" layout (home, photo) and on the four-page layout (home, commands, photo, GSM).
     */
    class SmsPagerAdapter extends android.support.v4.view.PagerAdapter {
        /**
         * Updated by setPrimaryItem; it is null until the pager first reports a current page.
         */
        private View currentView;
        @Override
        public int getCount() {
            // Two pages for "One" (home and photo) and four for every other id; getPageTitle and
            // instantiateItem branch on the same id.
            if(ConnectionTaskFragment.activeAppId.equals("One"))
                return 2;
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (object == view);
        }

        @Override
        public int getItemPosition(Object object){
            // Every page counts as changed, so pages are rebuilt
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position){
            if(ConnectionTaskFragment.activeAppId.equals("One")) {
                switch (position) {
                    case 0:
                        return getString(R.string.barHome);
                    case 1:
                        return getString(R.string.barPhoto);
                    default:
                        return "";
                }
            }
            switch(position){
                case 0:
                    return getString(R.string.barHome);
                case 1:
                    return getString(R.string.barCommands);
                case 2:
                    return getString(R.string.barPhoto);
                case 3:
                    return getString(R.string.barGsm);
                default:
                    return "";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            // With no activity no page can be inflated, so null is returned and nothing is added
            // to the container.
            Activity activity = SmsFragment.this.getActivity();
            if (activity == null)
                return null;

            LayoutInflater inflater = activity.getLayoutInflater();
            View rootView = null;
            // In the "One" layout position 1 is the photo page, while in the four-page layout
            // position 1 is the output page.
            if(ConnectionTaskFragment.activeAppId.equals("One")) {
                switch (position) {
                    case 0:
                        rootView = createHomePage(container, inflater);
                        break;
                    case 1:
                        rootView = createPhotoPage(container, inflater);
                        break;
                }
            }
            else{
                switch(position){
                    case 0:
                        rootView = createHomePage(container, inflater);
                        break;
                    case 1:
                        rootView = createOutPage(container, inflater);
                        break;
                    case 2:
                        rootView = createPhotoPage(container, inflater);
                        break;
                    case 3:
                        rootView = createGsmPage(container, inflater);
                        break;
                }
            }

            // A position with no matching case leaves rootView null, so no view is added.
            if(rootView != null)
                container.addView(rootView);
            return rootView;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object){
            // The pager calls this with the object that instantiateItem returned, which here is
            // the page View itself.
            currentView = (View) object;
        }

        View getCurrentView(){
            return currentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object){
            // The page View is the key object, so removing it from the container is all the
            // cleanup needed.
            container.removeView((View) object);
        }
    }

    /**
     * A simple pager listener
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener{
        /**
         * Attached to the tab strip in onViewCreated; its onPageSelected does nothing, and the
         * page logic is in the listener added to the pager.
         */
        PageChangeListener(){
        }

        @Override
        public void onPageSelected(int position){

        }
    }
}
