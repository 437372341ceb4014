package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.util.ArrayList;

/**
 * Alarm memory of one area (argument "currarea", -1 = the camera area): the lines Connect stored
 * in areas[k].zoneNames (labels.labels for the camera area), and a button that clears them.
 */
public class AlarmAreaFragment extends ListFragment {

    public interface OnAlarmAreaListener {
        ConnectionState getConnectionState();
    }

    private OnAlarmAreaListener listener;

    /**
     * A negative value selects the camera area; otherwise it indexes panelData.areas.
     */
    private int currArea = 0;

    /**
     * Copy of the memory lines of currArea; the panel arrays hold 100 slots, only the first
     * count of them are valid.
     */
    private ArrayList<String> memLines = new ArrayList<String>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A failed cast is rethrown with a message naming the activity.
                listener = (OnAlarmAreaListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnAlarmAreaListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter wraps memLines itself. loadLines refills that same list, so assigning a new
        // list to memLines would leave the adapter showing the old one.
        setListAdapter(new AnomaliesFragment.AnomaliesAdapter(
                getActivity(),
                R.layout.anomalies_list_item,
                memLines));
    }

    @Override
    public View onCreateView(
                        LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState)
    {
        // The instance is reused, and MainActivity sets new arguments before each show.
        Bundle args = getArguments();
        // Without the "currarea" key, area 0 is shown.
        if (args != null)
            currArea = args.getInt("currarea", 0);

        View view = inflater.inflate(R.layout.fragment_alarm_area, container, false);

        TextView title = view.findViewById(R.id.alarmAreaTitle);
        // For the camera area the title is fixed; for other areas it is the name of the area.
        if (currArea < 0)
            title.setText(R.string.mem_alarm_cameras);
        else
            title.setText(ConnectionTaskFragment.panelData.areas[currArea].name);

        view.findViewById(R.id.alarmAreaClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.getConnectionState() == ConnectionState.isConnected) {
                    // Areas are numbered from 1 on the panel side; 0 is the camera area.
                    ConnectionTaskFragment.connection.ReqOrder = Integer.toString(currArea + 1);
                    ConnectionTaskFragment.connection.ReqValue = "";
                    ConnectionTaskFragment.connection.cancMemArea();
                } else
                    Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            }
        });

        loadLines();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one each time the fragment resumes.
        ConnectionTaskFragment.dataHolder = Screen.MEM_ALARM_AREA;
    }

    /**
     * Called by Connect when the memory list of an area is complete (-1 = camera area); only the
     * area on screen is redrawn.
     */
    public void showArea(int area) {
        // The -1 sent for the camera area matches only when the camera area is on screen.
        if (area != currArea)
            return;

        loadLines();
        // notifyDataSetChanged makes the list redraw the refilled memLines.
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) getListAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void loadLines() {
        memLines.clear();
        if (currArea < 0) {
            for (int i = 0; i < ConnectionTaskFragment.panelData.labels.labelCount; i++)
                memLines.add(ConnectionTaskFragment.panelData.labels.labels[i]);
        } else {
            // For an area, armDelay gives the number of valid zoneNames entries; for the camera
            // area, labelCount gives it.
            for (int i = 0; i < ConnectionTaskFragment.panelData.areas[currArea].armDelay; i++)
                memLines.add(ConnectionTaskFragment.panelData.areas[currArea].zoneNames[i]);
        }
    }
}
