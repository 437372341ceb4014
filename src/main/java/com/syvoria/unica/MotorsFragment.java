/*
 * Lists the panel's motor commands using the output list's adapter and row click handling, inside
 * the alarmed zones info layout retitled for motors. A row tap is forwarded to
 * OutputListFragment.handleRowClick only while the host activity reports a connected state;
 * otherwise a toast reports the missing connection. onResume marks MOTORS_LIST as the current
 * screen.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

public class MotorsFragment extends android.support.v4.app.ListFragment {

    // Define the listener interface
    public interface MotorListener {
        /**
         * Queried on every row click, so the check uses the state at tap time.
         */
        ConnectionState getConnectionState();
    }

    private MotorListener listener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                listener = (MotorListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnMotorListListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, before the view exists, from the commands filtered to the MOTOR event
        // type.
        OutputListFragment.OutputItemAdapter outputAdapter = new OutputListFragment.OutputItemAdapter(
                getActivity(),
                R.layout.output_list_item,
                ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.MOTOR));
        setListAdapter(outputAdapter);
    }


    @Override
    public View onCreateView(
                        LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState)
    {
        // Reuses another screen's layout; only its title is changed.
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);

        TextView title = (TextView) view.findViewById(R.id.infoTitleInt);
        title.setText(R.string.cmdMotor);

        return view;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        if ( listener.getConnectionState() == ConnectionState.isConnected) {
            // Needs the host activity to be a MainActivity. The commands are queried again here
            // instead of being read from the adapter, so position is matched against this new
            // result.
            OutputListFragment.handleRowClick((MainActivity) getActivity(), view, position,
                    listView, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.MOTOR));
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen in the shared static marker on each resume.
        ConnectionTaskFragment.dataHolder = Screen.MOTORS_LIST;
    }
}
