/*
 * Builds the alarm memory screen: up to 15 area rows plus an extra row (area24), each shown or
 * hidden from ConnectionTaskFragment.panelData. onCreateView inflates the layout and calls
 * addAlarmAreaButtons, which finds each row's views by composed resource names and shows the rows
 * the user may access. Clicks are wired only for areas whose armDelay is positive, and a click
 * asks the host activity to navigate to MEM_ALARM_AREA with the area number, or -1 for the extra
 * row.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvoria.almaroma.R;
import com.syvoria.common.CommonUtils;

/**
 * Mostra la lista delle aree con le memorie di allarme
 *
 */
public class MemAlarmFragment extends android.support.v4.app.Fragment {

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface OnMemAlarmEventListener {
        void navigateTo(Screen screen, int area);
    }

    private OnMemAlarmEventListener listener;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (OnMemAlarmEventListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnMemAlarmEventListener");
            }
        }
    }


    // The fragment's UI elements are created in this method
    public View onCreateView(
                        LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mem_alarm_fragment, container, false);

        addAlarmAreaButtons(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionTaskFragment.dataHolder = Screen.MEM_ALARM;
    }


    private void addAlarmAreaButtons(View view) {

        // The extra row is clickable only when the panel reports at least one label; otherwise its
        // icon is hidden and the button gets no listener.
        ImageView camAreaIcon = (ImageView) view.findViewById(R.id.cam_area24);

        if (ConnectionTaskFragment.panelData.labels.labelCount > 0) {
            Button button = (Button) view.findViewById(R.id.area24);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 tells the area screen this is the extra row, not one of areas 0 to 14.
                    listener.navigateTo(Screen.MEM_ALARM_AREA, -1);
                }
            });
            camAreaIcon.setVisibility(View.VISIBLE);
        } else {
            camAreaIcon.setVisibility(View.GONE);
        }

        // Areas 0 to 14 are covered, so panelData.areas must hold at least 15 entries and the
        // layout must define every name built below.
        for(int k = 0; k < 15; k++) {

            // Gets the layout containing area k
            int resourceID = CommonUtils.getResourceId(getActivity(), "rl_mem_alarm_area" + k, "id");
            // For k = 3 the names looked up are rl_mem_alarm_area3, mem_alarm_area3,
            // mem_alarm_area3d and cam_mem_alarm_area3.
            RelativeLayout layout = (RelativeLayout) view.findViewById(resourceID);

            // Gets the button for area k
            resourceID = CommonUtils.getResourceId(getActivity(), "mem_alarm_area" + k, "id");
            final Button button = (Button) view.findViewById(resourceID);

            // Gets the divider "d" for area k
            resourceID = CommonUtils.getResourceId(getActivity(), "mem_alarm_area" + k + "d", "id");
            View divider = view.findViewById(resourceID);

            // Gets the camera icon assigned to area
            String variableName = "cam_mem_alarm_area" + k;
            resourceID = CommonUtils.getResourceId(getActivity(), variableName, "id");
            ImageView areaCamIcon = (ImageView) view.findViewById(resourceID);

            // Access other than NO or YES leaves the row and divider as the layout declares them
            // and the button text unchanged.
            switch (ConnectionTaskFragment.panelData.areas[k].access) {

                case AREA_ACCESS_NO:
                    // Hide the layout
                    layout.setVisibility(View.GONE);

                    // Hide the divider "d"
                    divider.setVisibility(View.GONE);

                    break;

                case AREA_ACCESS_YES:
                    // Make the layout visible
                    layout.setVisibility(View.VISIBLE);

                    // Make the divider visible
                    divider.setVisibility(View.VISIBLE);

                    // Set text to area
                    button.setText(ConnectionTaskFragment.panelData.areas[k].name);
                    break;

                default:
                    // Nothing to do
                    break;

            }

            // Sets the area number to button tag
            button.setTag(k);

            // Set listener for button
            if (ConnectionTaskFragment.panelData.areas[k].armDelay > 0) {
                // The area number travels in the tag, so one listener shape serves every row. Rows
                // with armDelay 0 or less get no listener, and their camera icon is hidden even if
                // the row is visible.
                button.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The tag holds the Integer set above, unboxed back to the area
                                // index.
                                int area = (int) v.getTag();
                                listener.navigateTo(Screen.MEM_ALARM_AREA, area);
                            }
                        });
                areaCamIcon.setVisibility(View.VISIBLE);
            } else {
                areaCamIcon.setVisibility(View.GONE);
            }
        }
    }
}
