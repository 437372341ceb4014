/*
 * Shows the alarm panel's home screen as a six-page tabbed ViewPager and sends the user's requests
 * back to the panel. State is read from static fields of ConnectionTaskFragment (panelData,
 * selectedIndex, connection), and arm, disarm and history requests are sent by filling
 * connection's request fields and calling its request methods. The host activity must implement
 * OnHomeEventListener, which onAttach casts and every click handler uses for navigation, progress,
 * connection state and video count. onViewCreated installs HomePagerAdapter, whose instantiateItem
 * inflates each page and runs the matching bind and update methods. The public update methods can
 * later be called with a null view to refresh the page already on screen.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.syvoria.almaroma.R;
import com.syvoria.common.ChildIdViewPager;
import com.syvoria.common.CommonUtils;
import com.syvoria.common.SlidingTabLayout;

// Fragment for Home
public class HomeFragment extends Fragment {

    // Interfaccia per eventi home
    public interface OnHomeEventListener {
        /**
         * Queried only when the home page is built; a count above zero keeps the manage button
         * visible even when no smoke-generator commands exist.
         */
        int getVideoCount();
        /**
         * Area and status buttons pass 0 as the argument, while the list entries on the commands,
         * images and system pages pass -1.
         */
        void navigateTo(Screen screen, int argument);
        void hideProgress();
        ConnectionState getConnectionState();
        /**
         * Every history request in this class calls it with the waitData text, style 0, cancelable
         * true and zero action type and data, before the request is sent.
         */
        void showProgress(String message, int style, boolean cancelable, int actionType, int actionData);
    }
    /**
     * Set in onAttach from the host activity and used by every click handler and by
     * onSaveInstanceState, so it must be attached before any page is built.
     */
    private OnHomeEventListener listener;

    /**
     * Created in onCreateView on the UI thread; area taps use it to delay the switch to a new area
     * by 100 ms, the length of the collapse animation.
     */
    private Handler handler;
    /**
     * Button of the currently selected area on the home page. It is set when page 0 is built and
     * on each tap of another area, so the next tap can give the old button its plain background
     * again.
     */
    private Button selectedAreaButton;
    /**
     * Panel holding the arm and status controls of the selected area. It is assigned when page 0
     * is inflated and must be set before updateAreaControls runs, because that method changes its
     * visibility without a null check.
     */
    private LinearLayout areaStatLayout;
    /**
     * Kept so callers can reach it through getPagerAdapter; it is null until onViewCreated runs.
     */
    private android.support.v4.view.PagerAdapter pagerAdapter;
    private ChildIdViewPager viewPager;
    private ListView commListView;
    /**
     * Obtained in onCreate; used to start call-state updates when the security company is dialled
     * and to stop them once that call ends.
     */
    private TelephonyManager telefonyManager;
    private PhoneCallListener phoneCallListener;
    /**
     * Written to the saved state under "pos_lv_comm" and restored in onCreateView; nothing else in
     * this class changes it after that.
     */
    private int commPosition;
    /**
     * Restored from "pos_lv_photo" in onCreateView and refreshed by saveListPosition on page
     * changes and before state is saved.
     */
    private int photoPosition;
    /**
     * Read from the device preferences when page 5 is built. An empty string means no number is
     * known: the call row then shows a toast instead of dialling.
     */
    private String vigilPhone;
    /**
     * True from just before the call intent is started until the first off-hook event arrives, so
     * only that event is taken as this fragment's call.
     */
    private boolean callPending = false;
    /**
     * True between the off-hook event of this fragment's call and the next idle event, at which
     * point the call-state listener is removed.
     */
    private boolean callActive = false;

    // Costruttore
    public HomeFragment() {
    }

    // Aggiorna i dati relativi allo stato delle aree, in base al paramentro
    public void updateAreaControls(View homeParentLayout, int currentAreaIndex) {
        Button areaArmButton;
        Button areaDisarmButton;
        Button areaArmTotButton;
        Button areaPerimButton;
        Button areaZoneOkButton;
        Button areaZoneNokButton;
        Button areaAlarmListButton;
        Button areaMemAlButton;
        Button homeManageButton;

        TextView emptyListArea;

        // With a null parent the views are looked up in the activity's hierarchy, which is how
        // area taps refresh the page already on screen. With a parent they are found in a freshly
        // inflated page that is not yet attached.
        if(homeParentLayout == null) {
            areaArmButton = (Button) getActivity().findViewById(R.id.homeArmed);
            areaDisarmButton = (Button) getActivity().findViewById(R.id.homeDisarm);
            areaPerimButton = (Button) getActivity().findViewById(R.id.homeArmPerim);
            areaArmTotButton = (Button) getActivity().findViewById(R.id.homeArmAll);
            areaZoneOkButton = (Button) getActivity().findViewById(R.id.homeZoneOk);
            areaZoneNokButton = (Button) getActivity().findViewById(R.id.homeException);
            areaAlarmListButton = (Button) getActivity().findViewById(R.id.homeAlarmList);
            areaMemAlButton = (Button) getActivity().findViewById(R.id.homeAreeMemAl);
            homeManageButton = (Button) getActivity().findViewById(R.id.homeManageId);

            emptyListArea = (TextView) getActivity().findViewById(R.id.emptyListAreaId);

        } else {
            areaArmButton = (Button) homeParentLayout.findViewById(R.id.homeArmed);
            areaDisarmButton = (Button) homeParentLayout.findViewById(R.id.homeDisarm);
            areaPerimButton = (Button) homeParentLayout.findViewById(R.id.homeArmPerim);
            areaArmTotButton = (Button) homeParentLayout.findViewById(R.id.homeArmAll);
            areaZoneOkButton = (Button) homeParentLayout.findViewById(R.id.homeZoneOk);
            areaZoneNokButton = (Button) homeParentLayout.findViewById(R.id.homeException);
            areaAlarmListButton = (Button) homeParentLayout.findViewById(R.id.homeAlarmList);
            areaMemAlButton = (Button) homeParentLayout.findViewById(R.id.homeAreeMemAl);
            homeManageButton = (Button) homeParentLayout.findViewById(R.id.homeManageId);

            emptyListArea = (TextView) homeParentLayout.findViewById(R.id.emptyListAreaId);
        }
        // If any of the ten views cannot be found, for instance when called with null while page 0
        // is not in the activity, the method returns without touching anything. Callers can
        // therefore invoke it whether or not the home page exists.
        if(areaArmButton == null)
            return;

        if(areaDisarmButton == null)
            return;

        if(areaPerimButton == null)
            return;

        if(areaArmTotButton == null)
            return;

        if(areaZoneOkButton == null)
            return;

        if(areaZoneNokButton == null)
            return;

        if(areaAlarmListButton == null)
            return;

        if(areaMemAlButton == null)
            return;

        if(emptyListArea == null)
            return;

        if(homeManageButton == null)
            return;

        // setPadding takes pixels. The same padding goes on every action button, but not on
        // areaArmButton or areaZoneOkButton, which keep their layout padding.
        areaPerimButton.setPadding(4, 13, 4, 10);
        areaArmTotButton.setPadding(4, 13, 4, 10);
        areaDisarmButton.setPadding(4, 13, 4, 10);
        areaZoneNokButton.setPadding(4, 13, 4, 10);
        areaAlarmListButton.setPadding(4, 13, 4, 10);
        areaMemAlButton.setPadding(4, 13, 4, 10);


        homeManageButton.setPadding(4, 13, 4, 10);


        // A negative selectedIndex means no accessible area has been chosen: the stats panel is
        // hidden and the empty-list message is shown. bindHomeAreaButtons replaces -1 with the
        // first accessible area, so this branch is mainly reached when no area is accessible.
        if(ConnectionTaskFragment.selectedIndex < 0) {
            areaStatLayout.setVisibility((View.GONE));
            emptyListArea.setText(R.string.emptyListArea);
        } else {
            areaStatLayout.setVisibility((View.VISIBLE));
            emptyListArea.setText(R.string.noText);
            // The arm controls are filled only when the caller's index is the selected one.
            // Otherwise they keep their previous look, but the anomaly, alarm list, memory and
            // manage buttons below are still refreshed.
            if(ConnectionTaskFragment.selectedIndex == currentAreaIndex) {

                areaArmButton.setVisibility((View.VISIBLE));
                areaDisarmButton.setVisibility((View.VISIBLE));
                areaPerimButton.setVisibility((View.VISIBLE));
                areaArmTotButton.setVisibility((View.VISIBLE));
                areaZoneOkButton.setVisibility((View.VISIBLE));

                // Fully armed area: the big icon shows the red closed lock and only the disarm
                // button is enabled. Both arm buttons get disabled icons and lose their effect,
                // since disabled buttons do not deliver clicks.
                if(ConnectionTaskFragment.panelData.areas[currentAreaIndex].areaState == AlarmPanel.AreaState.AREA_ARMED) {
                    areaArmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_rosso_chiuso_big, 0, 0);
                    areaArmButton.setText(R.string.homeArmedTot);
                    areaDisarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_ab, 0, 0);
                    areaDisarmButton.setEnabled(true);
                    // The handler reads selectedIndex when it is clicked, not currentAreaIndex.
                    // Unlike the arm handlers, it leaves pendingIndex, lastMessage and lastRequest
                    // untouched.
                    areaDisarmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == ConnectionState.isConnected) {
                                // ReqOrder carries the area number counted from 1, so
                                // selectedIndex 2 is sent as "3". ReqValue "0" is what the disarm
                                // buttons send.
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                                ConnectionTaskFragment.connection.armArea();
                            }else{
                                // Shown when the listener reports any state other than
                                // isConnected; no request fields are changed in that case.
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    areaPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    areaPerimButton.setEnabled(false);
                    areaArmTotButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_disab, 0, 0);
                    areaArmTotButton.setEnabled(false);
                } else if (ConnectionTaskFragment.panelData.areas[currentAreaIndex].areaState == AlarmPanel.AreaState.AREA_DISARMED) {
                    areaArmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_verde_aperto_big, 0, 0);
                    areaArmButton.setText(R.string.homeDisarmed);
                    areaDisarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_disab, 0, 0);
                    areaDisarmButton.setEnabled(false);
                    areaPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_ab, 0, 0);
                    areaPerimButton.setEnabled(true);
                    areaPerimButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == ConnectionState.isConnected) {

                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                // The perimeter button sends ReqValue "1" and the total arm
                                // buttons send "2", with the same 1-based area number in ReqOrder
                                // as disarm.
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                                // pendingIndex records which area this request targets, and
                                // lastMessage and lastRequest copy the order and value. All three
                                // are set before armArea() is called, so they already describe
                                // this request when it runs.
                                ConnectionTaskFragment.pendingIndex = ConnectionTaskFragment.selectedIndex;
                                ConnectionTaskFragment.connection.lastMessage = ConnectionTaskFragment.connection.ReqOrder;
                                ConnectionTaskFragment.connection.lastRequest = ConnectionTaskFragment.connection.ReqValue;
                                ConnectionTaskFragment.connection.armArea();
                            }else{
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    areaArmTotButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    areaArmTotButton.setEnabled(true);
                    areaArmTotButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == ConnectionState.isConnected) {
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(2);
                                ConnectionTaskFragment.pendingIndex = ConnectionTaskFragment.selectedIndex;
                                ConnectionTaskFragment.connection.lastMessage = ConnectionTaskFragment.connection.ReqOrder;
                                ConnectionTaskFragment.connection.lastRequest = ConnectionTaskFragment.connection.ReqValue;
                                ConnectionTaskFragment.connection.armArea();
                            }else{
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if (ConnectionTaskFragment.panelData.areas[currentAreaIndex].areaState == AlarmPanel.AreaState.AREA_PERIM) {
                    areaArmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_lucchetto_perim_big, 0, 0);
                    areaArmButton.setText(R.string.homeArmedPer);
                    areaDisarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_disins_ab, 0, 0);
                    areaDisarmButton.setEnabled(true);
                    areaDisarmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == ConnectionState.isConnected) {
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                                ConnectionTaskFragment.connection.armArea();
                            }else{
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    areaPerimButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_perim_disab, 0, 0);
                    areaPerimButton.setEnabled(false);
                    areaArmTotButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_ins_ab, 0, 0);
                    areaArmTotButton.setEnabled(true);
                    areaArmTotButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener.getConnectionState() == ConnectionState.isConnected) {
                                ConnectionTaskFragment.connection.ReqOrder = Integer.toString(ConnectionTaskFragment.selectedIndex + 1);
                                ConnectionTaskFragment.connection.ReqValue = String.valueOf(2);
                                // The same three fields as in the other arm handlers are set here,
                                // only in a different order. Because armArea() comes last in each
                                // handler, the order among them does not change what it sees.
                                ConnectionTaskFragment.connection.lastMessage = ConnectionTaskFragment.connection.ReqOrder;
                                ConnectionTaskFragment.connection.lastRequest = ConnectionTaskFragment.connection.ReqValue;
                                ConnectionTaskFragment.pendingIndex = ConnectionTaskFragment.selectedIndex;
                                ConnectionTaskFragment.connection.armArea();
                            }else{
                                Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                // When armedZones is YES the zone button shows the open door with the homeZoneNok
                // text, and when it is NO the closed door with homeZoneOk. Any other value, or an
                // area state outside the three handled above, leaves the button's earlier icon,
                // text and listener in place.
                if (ConnectionTaskFragment.panelData.areas[currentAreaIndex].armedZones == AlarmPanel.AreaArmedZones.AREA_ARMED_ZONES_YES) {
                    areaZoneOkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_aperta_big, 0, 0);
                    areaZoneOkButton.setText(R.string.homeZoneNok);
                } else if (ConnectionTaskFragment.panelData.areas[currentAreaIndex].armedZones == AlarmPanel.AreaArmedZones.AREA_ARMED_ZONES_NO) {
                    areaZoneOkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_porta_chiusa_big, 0, 0);
                    areaZoneOkButton.setText(R.string.homeZoneOk);
                }
            }
        }

        // The same variable holds the icon chosen for the anomaly button and, later, for the
        // memory button.
        int id = 0;
        // The anomaly button is enabled only when panelData reports at least one zone in
        // zoneCount. Its navigation listener is attached either way but only fires while the
        // button is enabled.
        if (ConnectionTaskFragment.panelData.zoneCount > 0) {
            areaZoneNokButton.setEnabled(true);
            id = R.drawable.ic_exception;
        } else {
            areaZoneNokButton.setEnabled(false);
            id = R.drawable.ic_exception_disab;
        }
        areaZoneNokButton.setCompoundDrawablesWithIntrinsicBounds(0, id , 0, 0);
        areaZoneNokButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigateTo(Screen.ANOMALIES, 0);
            }
        });
        // The alarm-list button has no condition: it is always enabled and opens the alarmed-zone
        // info screen.
        areaAlarmListButton.setEnabled(true);
        areaAlarmListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigateTo(Screen.INFO_ALARMED_ZONE, 0);
            }
        });
        // count is used as a flag. It becomes 1 as soon as any of the first 15 areas has a
        // positive armDelay, and the loop stops at that area, so panelData.areas must hold at
        // least 15 entries.
        int count = 0;
        for(int i = 0; i < 15; i++) {
            if (ConnectionTaskFragment.panelData.areas[i].armDelay > 0) {
                count = 1;
                break;
            }
        }
        // The memory button is enabled when the panel has at least one label or the flag above is
        // set; for example, labelCount 0 with one area having armDelay 30 still enables it.
        if ((ConnectionTaskFragment.panelData.labels.labelCount > 0) || (count > 0)) {
            areaMemAlButton.setEnabled(true);
            id = R.drawable.ic_bell_big;
        } else {
            areaMemAlButton.setEnabled(false);
            id = R.drawable.ic_bell_big_disab;
        }
        areaMemAlButton.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
        areaMemAlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.navigateTo(Screen.MEM_ALARM, 0);
            }
        });
        // The manage entry keeps its listener only when at least one smoke-generator command
        // exists or the host reports videos. Otherwise it is set to GONE.
        if ((ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.SMOKEGEN).size() > 0) || (listener.getVideoCount() > 0)) {
            homeManageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.navigateTo(Screen.MANAGE, 0);
                }
            });

        } else {
            homeManageButton.setVisibility((View.GONE));
        }
    }

    // Fa l'animazione per la fisarmonica dei dati di area
    private void animateSlide(final View view, String verso) {
        TranslateAnimation animate;

        // Any string other than "expand" collapses the view. Expanding makes the view visible
        // first and slides it down from one height above its place, so a 120-pixel panel moves
        // from -120 to 0.
        if(verso.equals("expand")) {
            animate = new TranslateAnimation(0, 0, -view.getHeight(), 0);
            view.setVisibility(View.VISIBLE);
        } else {
            // A collapse slides the view up by its own height while it is still visible.
            animate = new TranslateAnimation(0, 0, 0, -view.getHeight());
            // GONE is applied only in onAnimationEnd. Hiding the view at once would cut off the
            // collapse before it could be seen.
            animate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // The 100 ms duration equals the handler delay used in the area tap handler, so the new
        // area's controls are loaded just as the collapse ends.
        animate.setDuration(100);
        // A factor of 0.5 gives a gentler acceleration than the default factor of 1.0.
        animate.setInterpolator(new AccelerateInterpolator(0.5f));
        view.startAnimation(animate);
    }

    // Salva la posizione del tab per le immagini
    private void saveListPosition() {
        // Stores the first visible row of commListView in photoPosition; while commListView is
        // null, photoPosition keeps its current value.
        if(commListView != null)
            photoPosition = commListView.getFirstVisiblePosition();
    }

    // Pulsante link alla lista foto
    private void bindImagesPage(View view) {
        // The images page has a single entry, which asks the host to open the photo list with
        // argument -1.
        TextView ima_photo = (TextView) view.findViewById(R.id.ima_photo);
        ima_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.navigateTo(Screen.PHOTO_LIST, -1);
            }
        });
    }

    // Pulsanti per navigazione storico totale, di sistema e per aree
    private void bindHistoryPage(View view) {
        // Each history entry shows a cancelable progress dialog first. It then resets
        // accessGranted, logWrapped and logIndex so the log is read again from index 0, fills
        // ReqOrder and currentKey with the same key and ReqValue with pollIntervalText, and
        // finally calls historyRequest().
        TextView complete_history = (TextView) view.findViewById(R.id.history_complete);
        complete_history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener.getConnectionState() == ConnectionState.isConnected) {
                    String progText = HomeFragment.this.getString(R.string.waitData);
                    listener.showProgress(progText, 0, true, 0, 0);
                    ConnectionTaskFragment.panelData.accessGranted = false;
                    ConnectionTaskFragment.panelData.logWrapped = false;
                    ConnectionTaskFragment.panelData.logIndex = 0;
                    // "C" is the key of the complete history; the system entry below uses "S" and
                    // the area entries use the 1-based area number.
                    ConnectionTaskFragment.connection.ReqOrder = "C";
                    ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.pollIntervalText;
                    ConnectionTaskFragment.currentKey = "C";
                    ConnectionTaskFragment.connection.historyRequest();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView system_history = (TextView) view.findViewById(R.id.history_system);
        system_history.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(listener.getConnectionState() == ConnectionState.isConnected) {
                    String progText = HomeFragment.this.getString(R.string.waitData);
                    listener.showProgress(progText, 0, true, 0, 0);
                    ConnectionTaskFragment.panelData.accessGranted = false;
                    ConnectionTaskFragment.panelData.logWrapped = false;
                    ConnectionTaskFragment.panelData.logIndex = 0;
                    ConnectionTaskFragment.connection.ReqOrder = "S";
                    ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.pollIntervalText;
                    ConnectionTaskFragment.currentKey = "S";
                    ConnectionTaskFragment.connection.historyRequest();
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Area entries are found by resource name: history_area0 to history_area14, each with a
        // divider named with a "d" suffix. The loop returns at the first missing TextView, so
        // entries after a gap are not bound.
        for(int index = 0; index < 15; index++) {

            String objectName = "history_area" + index;
            int objectId = CommonUtils.getResourceId(getActivity(), objectName, "id");
            TextView textZone = (TextView) view.findViewById(objectId);
            if(textZone == null)
                return;

            objectName = "history_area" + index + "d";
            objectId = CommonUtils.getResourceId(getActivity(), objectName, "id");
            View viewDiv = view.findViewById(objectId);

            // An accessible area shows its name and divider, and an area without access hides
            // both. Any other access value leaves them as the layout inflated them.
            switch (ConnectionTaskFragment.panelData.areas[index].access) {

                case AREA_ACCESS_YES:
                    textZone.setVisibility((View.VISIBLE));
                    viewDiv.setVisibility((View.VISIBLE));
                    textZone.setText(ConnectionTaskFragment.panelData.areas[index].name);
                    break;

                case AREA_ACCESS_NO:
                    textZone.setVisibility((View.GONE));
                    viewDiv.setVisibility((View.GONE));
                    break;
            }
            // The 0-based index is stored as the tag so the click handler can read it back;
            // tapping the entry at index 4 sends "5" as both ReqOrder and currentKey.
            textZone.setTag(index);
            textZone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(listener.getConnectionState() == ConnectionState.isConnected) {
                        String progText = HomeFragment.this.getString(R.string.waitData);
                        listener.showProgress(progText, 0, true, 0, 0);
                        ConnectionTaskFragment.panelData.accessGranted = false;
                        ConnectionTaskFragment.panelData.logWrapped = false;
                        ConnectionTaskFragment.panelData.logIndex = 0;
                        // The tag was stored as an Integer and is unboxed by the cast before 1 is
                        // added.
                        String areaStr = Integer.toString((int) v.getTag() + 1);
                        ConnectionTaskFragment.connection.ReqOrder = areaStr;
                        ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.pollIntervalText;
                        ConnectionTaskFragment.currentKey = areaStr;
                        ConnectionTaskFragment.connection.historyRequest();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // Parte relativa ai tasti aree
    private void bindHomeAreaButtons(View view) {
        // Area buttons are named idArea0 to idArea14, with dividers named with a "d" suffix, and
        // the loop stops at the first missing button.
        for (int index = 0; index < 15; index++) {
            String objectName = "idArea" + index;
            int objectId = CommonUtils.getResourceId(getActivity(), objectName, "id");
            Button butt = (Button) view.findViewById(objectId);
            if (butt == null)
                return;

            objectName = "idArea" + index + "d";
            objectId = CommonUtils.getResourceId(getActivity(), objectName, "id");
            View viewDiv = view.findViewById(objectId);

            switch (ConnectionTaskFragment.panelData.areas[index].access) {

                case AREA_ACCESS_YES:

                    // Only the value -1 is replaced, with the index of the first accessible area,
                    // so the home page always opens with an area selected when one is accessible.
                    if(ConnectionTaskFragment.selectedIndex == -1) {
                        ConnectionTaskFragment.selectedIndex = index;
                    }
                    butt.setVisibility((View.VISIBLE));
                    butt.setText(" " + ConnectionTaskFragment.panelData.areas[index].name + " ");
                    viewDiv.setVisibility((View.VISIBLE));

                    // The selected area's button is drawn with a transparent background and every
                    // other visible button with background_color, marking the current choice.
                    if(index == ConnectionTaskFragment.selectedIndex) {

                        butt.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        butt.setBackgroundColor(getResources().getColor(R.color.background_color));
                    }
                    break;

                case AREA_ACCESS_NO:
                    butt.setVisibility((View.GONE));
                    viewDiv.setVisibility((View.GONE));
                    break;
            }
            // The tag keeps the 0-based index so the shared click handler knows which area was
            // tapped.
            butt.setTag(index);
            butt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View theButton) {
                    final Button clickedButton = (Button) theButton;
                    final int position = (int) clickedButton.getTag();
                    // Tapping the area that is already selected does nothing.
                    if(ConnectionTaskFragment.selectedIndex != position) {
                        // The collapse starts and the two buttons swap backgrounds at once.
                        // selectedIndex itself only changes inside the delayed runnable, so during
                        // the collapse the old area is still the current one.
                        HomeFragment.this.animateSlide(areaStatLayout, "collapse");
                        clickedButton.setBackgroundColor(Color.TRANSPARENT);
                        // selectedAreaButton has to point at a real button here. It is only set in
                        // instantiateItem while selectedIndex >= 0, so a tap made when no button was selected
                        // would dereference null.
                        HomeFragment.this.selectedAreaButton.setBackgroundColor(getResources().getColor(R.color.background_color));
                        // The tapped button becomes the one whose background the next tap will
                        // reset.
                        HomeFragment.this.selectedAreaButton = clickedButton;
                        Runnable r = new Runnable() {
                            public void run() {
                                // The runnable sets the new index, rebuilds the controls through
                                // the activity's hierarchy (null parent), and then slides the
                                // panel back in.
                                ConnectionTaskFragment.selectedIndex = position;
                                updateAreaControls(null, ConnectionTaskFragment.selectedIndex);
                                animateSlide(areaStatLayout, "expand");
                            }
                        };
                        // The delay equals the collapse duration, so the controls change while the
                        // panel is hidden.
                        handler.postDelayed(r, 100);
                    }
                }
            });
        }
    }

    // Aggiorna l'icona connessione
    public void updateConnectionIcon(View view) {
        ImageView imageView;
        // With a null view the icon is looked up in the activity, which is how the page already on
        // screen is refreshed. Otherwise it is looked up in the page being built.
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusConnection);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusConnection);
        }
        if (imageView == null)
            return;
        int visibility = 0;
        // YES shows the icon and NO_ICON hides it; any other value returns and leaves its
        // visibility unchanged. The other visibility-only icons below follow the same pattern.
        switch (ConnectionTaskFragment.panelData.connectionIcon) {
            case CONNECTION_YES:
                visibility = View.VISIBLE;
                break;
            case CONNECTION_NO_ICON:
                visibility = View.GONE;
                break;
            default:
                return;
        }
        imageView.setVisibility(visibility);

    }

    // Aggiorna l'icona memorie allarme
    public void updateMemAlarmIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusMemAll);
        }else{
            imageView = (ImageView) view.findViewById(R.id.homeStatusMemAll);
        }
        if(imageView == null) {
            return;
        }
        int visibility = 0;
        // The memory-alarm icon is shown for MEM_AL_YES and hidden for MEM_AL_NO_ICON; other
        // values leave it as it is.
        switch (ConnectionTaskFragment.panelData.memoryAlarmIcon) {
            case MEM_AL_YES:
                visibility = View.VISIBLE;
                break;
            case MEM_AL_NO_ICON:
                visibility = View.GONE;
                break;
            default:
                return;
        }
        imageView.setVisibility(visibility);
    }

    // Aggiorna l'icona dispositivi disabilitati
    public void updateDisabledZonesIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusDisabledZones);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusDisabledZones);
        }
        if (imageView == null)
            return;
        int visibility = 0;
        // Here the hidden case comes first in the switch, but the mapping is the same: YES shows
        // the icon, NO_ICON hides it, other values change nothing.
        switch (ConnectionTaskFragment.panelData.disabledDevicesIcon) {
            case DISABLED_DEVICES_NO_ICON:
                visibility = View.GONE;
                break;
            case DISABLED_DEVICES_YES:
                visibility = View.VISIBLE;
                break;
            default:
                return;
        }
        imageView.setVisibility(visibility);
    }

    // Aggiorna l'icona manutenzione
    public void updateMaintenanceIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusMainitenance);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusMainitenance);
        }
        if (imageView == null)
            return;
        int visibility = 0;
        // Maintenance icon: MAINTENANCE_YES shows it, MAINTENANCE_NO_ICON hides it, and other
        // values leave it unchanged.
        switch (ConnectionTaskFragment.panelData.maintenanceIcon) {
            case MAINTENANCE_YES:
                visibility = View.VISIBLE;
                break;
            case MAINTENANCE_NO_ICON:
                visibility = View.GONE;
                break;
            default:
                return;
        }
        imageView.setVisibility(visibility);
    }

    // Aggiorna l'icona messaggi
    public void updateMessageIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusMessage);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusMessage);
        }
        if (imageView == null)
            return;
        int visibility = 0;
        // The messages icon is shown or hidden from messagesIcon by the same rule.
        switch (ConnectionTaskFragment.panelData.messagesIcon) {
            case MESSAGES_YES:
                visibility = View.VISIBLE;
                break;
            case MESSAGES_NO_ICON:
                visibility = View.GONE;
                break;
            default:
                return;
        }
        imageView.setVisibility(visibility);
    }

    // Aggiorna l'icona batteria
    public void updateBatteryIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusBattery);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusBattery);
        }
        if (imageView == null)
            return;
        int id;
        // The battery icon is made visible before the switch. An unknown level therefore still
        // leaves it visible with its previous image.
        imageView.setVisibility(View.VISIBLE);
        // Each battery level maps to one drawable: absent, dead, three partial levels, and
        // BATT_GOOD to the fourth level image.
        switch (ConnectionTaskFragment.panelData.batteryLevel) {
            case BATT_ABSENT:
                id = R.drawable.ic_batt_off;
                break;
            case BATT_DEAD:
                id = R.drawable.ic_batt_guasta;
                break;
            case BATT_LEV_1:
                id = R.drawable.ic_batt_l1;
                break;
            case BATT_LEV_2:
                id = R.drawable.ic_batt_l2;
                break;
            case BATT_LEV_3:
                id = R.drawable.ic_batt_l3;
                break;
            case BATT_GOOD:
                id = R.drawable.ic_batt_l4;
                break;
            default:
                return;
        }
        imageView.setImageResource(id);
    }

    // Parte per l'aggiornamento dell'icona antenna gsm
    public void updateGsmIcon(View view) {
        ImageView imageView;
        if (view == null) {
            // This is the only icon update that checks getActivity() for null, so it can be called when the
            // fragment has no activity. The other update methods would fail in that case.
            if (getActivity() == null)
                return;
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusGsm);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusGsm);
        }
        if (imageView == null)
            return;
        int id;
        // NO_ICON hides the antenna and returns at once. GSM_1 shows the "off" image, and GSM_2 to
        // GSM_6 map to levels l1 to l5, one below the enum's number, so GSM_4 shows ic_gsm_l3.
        switch (ConnectionTaskFragment.panelData.gsmIcon) {
            case GSM_NO_ICON:
                imageView.setVisibility(View.GONE);
                return;
            case GSM_1:
                imageView.setVisibility(View.VISIBLE);
                id = R.drawable.ic_gsm_off;
                break;
            case GSM_2:
                imageView.setVisibility(View.VISIBLE);
                id = R.drawable.ic_gsm_l1;
                break;
            case GSM_3:
                imageView.setVisibility(View.VISIBLE);
                id = R.drawable.ic_gsm_l2;
                break;
            case GSM_4:
                imageView.setVisibility(View.VISIBLE);
                id = R.drawable.ic_gsm_l3;
                break;
            case GSM_5:
                imageView.setVisibility(View.VISIBLE);
                id = R.drawable.ic_gsm_l4;
                break;
            case GSM_6:
                imageView.setVisibility(View.VISIBLE);
                id = R.drawable.ic_gsm_l5;
                break;
            default:
                return;
        }
        imageView.setImageResource(id);
    }

    // Parte per l'aggiornamento dell'icona centro di assistenza
    public void updateAssistanceIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusAssistance);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusAssistance);
        }
        if (imageView == null)
            return;
        int visibility = 0;
        // The assistance icon is shown or hidden from assistanceIcon the same way as the other
        // visibility-only icons.
        switch (ConnectionTaskFragment.panelData.assistanceIcon) {
            case ASSISTANCE_YES:
                visibility = View.VISIBLE;
                break;
            case ASSISTANCE_NO_ICON:
                visibility = View.GONE;
                break;
            default:
                return;
        }
        imageView.setVisibility(visibility);
    }

    // Parte per l'aggiornamento dell'icona zone escluse
    public void updateExcludedZonesIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusExcludedZones);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusExcludedZones);
        }
        if (imageView == null)
            return;
        int visibility = 0;
        // The excluded-zones icon is driven by excludedZonesIcon by the same YES and NO_ICON rule.
        switch (ConnectionTaskFragment.panelData.excludedZonesIcon) {
            case EXCLUDED_ZONES_YES:
                visibility = View.VISIBLE;
                break;
            case EXCLUDED_ZONES_NO_ICON:
                visibility = View.GONE;
                break;
            default:
                return;
        }
        imageView.setVisibility(visibility);
    }

    // Parte per l'aggiornamento dell'icona power
    public void updatePowerIcon(View view) {
        ImageView imageView;
        if (view == null) {
            imageView = (ImageView) getActivity().findViewById(R.id.homeStatusPower);
        } else {
            imageView = (ImageView) view.findViewById(R.id.homeStatusPower);
        }
        if (imageView == null)
            return;
        int id;
        // Like the battery icon, the power icon is made visible before the state is checked. Only
        // ON and OFF change its image.
        imageView.setVisibility(View.VISIBLE);
        switch (ConnectionTaskFragment.panelData.powerState) {
            case ON:
                id = R.drawable.ic_power_on;
                break;
            case OFF:
                id = R.drawable.ic_power_off;
                break;
            default:
                return;
        }
        imageView.setImageResource(id);
    }

    // Parte relativa ai 6 tab della home page
    private class HomePagerAdapter extends android.support.v4.view.PagerAdapter {

        /**
         * The page count is fixed at 6, matching the positions 0 to 5 handled by getPageTitle and
         * instantiateItem.
         */
        @Override
        public int getCount() {
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // The system and security-company titles are upper-cased at runtime, while the other
            // titles are used as stored. Any position outside 0 to 5 gets an empty title.
            switch (position) {
                case 0:
                    return getString(R.string.barHome);
                case 1:
                    return getString(R.string.barCommands);
                case 2:
                    return getString(R.string.barImages);
                case 3:
                    return getString(R.string.barHistory);
                case 4:
                    return getString(R.string.history_system).toUpperCase();
                case 5:
                    return getString(R.string.security_company).toUpperCase();
            }
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // A position outside 0 to 5 leaves resId at 0, which is checked below.
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.home_web_pager;
                    break;
                case 1:
                    resId = R.layout.outputs_web_pager;
                    break;
                case 2:
                    resId = R.layout.images_web_pager;
                    break;
                case 3:
                    resId = R.layout.history_web_pager;
                    break;
                case 4:
                    resId = R.layout.system_web_pager;
                    break;
                case 5:
                    resId = R.layout.vigil_web_pager;
                    break;
            }
            // The inflater comes from the activity, so pages can only be built while the fragment
            // is attached.
            LayoutInflater inflater = HomeFragment.this.getActivity().getLayoutInflater();
            // Nessuna pagina per posizioni fuori dai 6 tab
            View view = resId != 0 ? inflater.inflate(resId, collection, false) : null;
            // Each position gets its own binding after inflation. A null view, from an
            // out-of-range position, matches none of these cases.
            switch (position) {
                case 0: {
                    // Qui ci sono tutta la parte relativa al pager principale con le aree ed i controlli nostri importanti
                    areaStatLayout = (LinearLayout) view.findViewById(R.id.layout_area_stat);
                    // This must run before selectedAreaButton is looked up and before
                    // updateAreaControls. It is the call that replaces a selectedIndex of -1 with
                    // the first accessible area.
                    bindHomeAreaButtons(view);
                    // The selected button is found by the same resource name used in
                    // bindHomeAreaButtons, for example "idArea2" when selectedIndex is 2.
                    if(ConnectionTaskFragment.selectedIndex >= 0) {
                        String objectName = "idArea" + ConnectionTaskFragment.selectedIndex;
                        int objectId = CommonUtils.getResourceId(HomeFragment.this.getActivity(), objectName, "id");
                        selectedAreaButton = (Button) view.findViewById(objectId);
                    }
                    // The inflated page is passed in because it is only added to the pager at the
                    // end of this method, so a lookup through the activity would not find its
                    // views yet.
                    updateAreaControls(view, ConnectionTaskFragment.selectedIndex);
                    updateBatteryIcon(view);
                    updatePowerIcon(view);
                    updateGsmIcon(view);
                    updateConnectionIcon(view);
                    updateMaintenanceIcon(view);
                    updateMemAlarmIcon(view);
                    updateAssistanceIcon(view);
                    updateDisabledZonesIcon(view);
                    updateExcludedZonesIcon(view);
                    updateMessageIcon(view);
                }
                break;
                case 1:
                    bindOutputsPage(view);
                    break;
                case 2:
                    bindImagesPage(view);
                    break;
                case 3:
                    bindHistoryPage(view);
                    break;
                case 4:
                    bindSystemPage(view);
                    break;
                case 5: {
                    // Qui in caso di video settaggio vigilanza il numero di telefono
                    TextView cancelTextView = (TextView) view.findViewById(R.id.rem_center_cancel_id);
                    LinearLayout ondemandLayout = (LinearLayout) view.findViewById(R.id.rem_center_ondemand_ll);
                    cancelTextView.setVisibility(View.GONE);
                    view.findViewById(R.id.rem_center_ondemand_div).setVisibility(View.GONE);
                    ondemandLayout.setVisibility(View.GONE);
                    // The preferences file name is built from pollCount; for example, pollCount 3
                    // reads "device_data_3". A missing name shows "-" and a missing phone number
                    // reads as an empty string.
                    final String fileName = "device_data_" + ConnectionTaskFragment.pollCount;
                    SharedPreferences devicePrefs = HomeFragment.this.getActivity().getSharedPreferences(fileName, Context.MODE_PRIVATE);
                    TextView vigilNameView = view.findViewById(R.id.rem_center_subname);
                    vigilNameView.setText(devicePrefs.getString("vigil_name", "-"));
                    TextView vigilPhoneView = (TextView) view.findViewById(R.id.rem_center_phone_sub);
                    vigilPhone = devicePrefs.getString("vigil_phone", "");
                    // An empty number is shown as "-", but vigilPhone stays empty, so a tap on the
                    // row shows the sumPhoneNumber toast instead of dialling.
                    if (vigilPhone.length() == 0) {
                        vigilPhoneView.setText("-");
                    } else {
                        vigilPhoneView.setText(vigilPhone);
                    }
                    LinearLayout phone = (LinearLayout) view.findViewById(R.id.rem_center_phone_ll);
                    phone.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if(vigilPhone.length() > 0) {
                                // Without the CALL_PHONE permission, the permission is requested
                                // with code 1, and the call is then placed in onRequestPermissionsResult. Otherwise the
                                // call-state listener is registered and callPending is set before
                                // the call starts, so the off-hook event is recognised as this
                                // call.
                                if (ContextCompat.checkSelfPermission(HomeFragment.this.getActivity(), android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                    String[] perms = new String[]{Manifest.permission.CALL_PHONE};
                                    HomeFragment.this.requestPermissions(perms, 1);
                                } else {
                                    telefonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
                                    callPending = true;
                                    // ACTION_CALL dials the number at once, without the dialer
                                    // asking first, which is why the CALL_PHONE permission is
                                    // checked above.
                                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
                                    HomeFragment.this.startActivity(callIntent);
                                }
                            } else {
                                Toast.makeText(HomeFragment.this.getContext(), R.string.sumPhoneNumber, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
            }
            // Only a real page is tagged and added to the container. The tag is the position minus
            // 100, so page 0 gets -100 and page 5 gets -95.
            if (view != null) {
                view.setTag(position - 100);
                collection.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed views are not cached, so a page that comes back is inflated and bound again
            // from the current panelData.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its own root view, as returned by instantiateItem.
            return o == view;
        }

        /**
         * Because every page reports POSITION_NONE, calling notifyDataSetChanged on this adapter
         * (reachable through getPagerAdapter) makes the pager destroy and re-instantiate each
         * page, rerunning every bind method.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: le pagine vengono sempre ricreate
            return POSITION_NONE;
        }
    }

    // Listener del cambio pagina
    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        /**
         * testMode is true only while page 5 is shown and false on every other page. The options
         * menu is invalidated so the activity rebuilds it for the new page, and the list position
         * is saved.
         */
        @Override
        public void onPageSelected(int position) {

            if (position == 5) {
                ConnectionTaskFragment.panelData.testMode = true;
            } else {
                ConnectionTaskFragment.panelData.testMode = false;
            }
            getActivity().invalidateOptionsMenu();
            HomeFragment.this.saveListPosition();
        }
    }

    // Pulsanti della pagina di sistema
    public void bindSystemPage(View view) {
        // The GSM and zones entries always navigate, passing -1 as the argument.
        TextView system_gsm = (TextView) view.findViewById(R.id.sys_gsm);
        system_gsm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.navigateTo(Screen.GSM, -1);
            }
        });
        TextView system_zones = (TextView) view.findViewById(R.id.sys_zone);
        system_zones.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.navigateTo(Screen.ZONES, -1);
            }
        });
        TextView utility = (TextView) view.findViewById(R.id.sys_utility);
        // The utility entry is kept when any of these panel flags is set or userSettings is not
        // empty. Otherwise the entry and its divider are hidden.
        if (ConnectionTaskFragment.panelData.codTastEnabled || !ConnectionTaskFragment.panelData.userSettings.isEmpty() ||
                ConnectionTaskFragment.panelData.pwEnabled || ConnectionTaskFragment.panelData.testSirenEnabled ||
                ConnectionTaskFragment.panelData.testSensorEnabled || ConnectionTaskFragment.panelData.highRiskAlarm ||
                ConnectionTaskFragment.panelData.testManEnabled || ConnectionTaskFragment.panelData.sirenOn ||
                ConnectionTaskFragment.panelData.intrusionAlarm) {
            utility.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.navigateTo(Screen.UTILITY, -1);
                }
            });
        } else {
            utility.setVisibility((View.GONE));
            view.findViewById(R.id.sys_div_utility).setVisibility((View.GONE));
        }
    }

    // Pulsanti della pagina comandi
    public void bindOutputsPage(View view) {
        // Each command entry gets its navigation listener first and is then hidden, together with
        // its divider, when getCommandsOfType returns no commands of its type. A hidden view
        // receives no clicks.
        TextView out = (TextView) view.findViewById(R.id.cmd_outputs);
        out.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.navigateTo(Screen.OUTPUTS_LIST, -1);
            }
        });
        if (ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.OUT).size() == 0) {
            out.setVisibility((View.GONE));
            view.findViewById(R.id.cmd_div_out).setVisibility((View.GONE));
        }
        TextView eve = (TextView) view.findViewById(R.id.cmd_eve_prog);
        eve.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.navigateTo(Screen.EV_PROG_LIST, -1);
            }
        });
        if (ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.EVPROG).size() == 0) {
            eve.setVisibility((View.GONE));
            view.findViewById(R.id.cmd_div_eve).setVisibility((View.GONE));
        }
        TextView motors = (TextView) view.findViewById(R.id.cmd_motors);
        motors.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.navigateTo(Screen.MOTORS_LIST, -1);
            }
        });
        if (ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.MOTOR).size() == 0) {
            motors.setVisibility((View.GONE));
            view.findViewById(R.id.cmd_div_motors).setVisibility((View.GONE));
        }
        TextView smoke = (TextView) view.findViewById(R.id.cmd_smoke);
        smoke.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.navigateTo(Screen.SMOKE_GEN_LIST, -1);
            }
        });
        if (ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.SMOKEGEN).size() == 0) {
            smoke.setVisibility((View.GONE));
            view.findViewById(R.id.cmd_div_smoke).setVisibility((View.GONE));
        }


    }

    // Listener dello stato della chiamata verso la vigilanza
    class PhoneCallListener extends PhoneStateListener {

        /**
         * The context argument is not stored; the listener relies on the fragment's fields
         * instead.
         */
        PhoneCallListener(Context context) {
            super();
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            // Registering for call-state updates reports the current state at once, usually IDLE,
            // which does nothing here because callActive is still false. Only an off-hook event
            // while callPending is set starts tracking, and RINGING is ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (callActive) {
                        callActive = false;
                        // LISTEN_NONE stops further call-state updates, so the listener stays
                        // registered only for the length of one call.
                        telefonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (callPending) {
                        callPending = false;
                        callActive = true;
                    }
                    break;
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast is checked only when the context is an Activity. If the activity does not
        // implement the interface, the ClassCastException is thrown again with a clearer message.
        if (context instanceof Activity){
            Activity activity =(Activity) context;
            try {
                listener = (OnHomeEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHomeEventListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both objects are created here, before any page exists, because the security-company row
        // and onRequestPermissionsResult use them without null checks.
        phoneCallListener = new PhoneCallListener(getContext());
        telefonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved list positions are restored under the same keys that onSaveInstanceState writes, and default to 0.
        if (savedInstanceState != null) {
            commPosition = savedInstanceState.getInt("pos_lv_comm", 0);
            photoPosition = savedInstanceState.getInt("pos_lv_photo", 0);
        } else {
            commPosition = 0;
            photoPosition = 0;
        }
        // Created on the UI thread, so its delayed runnables also run on that thread and can
        // change views directly.
        handler = new Handler();
        return inflater.inflate(R.layout.home_web_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The pager and its tabs are wired here, after the fragment layout exists. The adapter
        // builds each page lazily as the pager needs it.
        viewPager = (ChildIdViewPager) view.findViewById(R.id.viewpager2);
        viewPager.setChildId(R.id.homeAreaButtHSV);
        pagerAdapter = new HomePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs2);
        // The pager is given to the tab strip before the page-change listener is set on it.
        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Returns null until onViewCreated has run.
     */
    public android.support.v4.view.PagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public ChildIdViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the request made from the security-company row. A denial, or an
        // empty result array, leaves the call unplaced with no message; a grant repeats the same
        // steps as the already-granted path.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            telefonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
            callPending = true;
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vigilPhone));
            startActivity(callIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

            // Each time the fragment resumes, dataHolder is set to HOME.
            ConnectionTaskFragment.dataHolder = Screen.HOME;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The progress dialog is dismissed before the state is saved. saveListPosition then runs
        // first so that the stored photo position is current.
        listener.hideProgress();
        saveListPosition();
        outState.putInt("pos_lv_comm", commPosition);
        outState.putInt("pos_lv_photo", photoPosition);
        super.onSaveInstanceState(outState);
    }

}
