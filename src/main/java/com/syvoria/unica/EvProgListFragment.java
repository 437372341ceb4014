/*
 * Shows the panel's event-program commands as a list and sends the one tapped, reusing the row
 * adapter and click handler of OutputListFragment with the EVPROG subset of commands. The host
 * activity supplies the connection state through OnEvProgListListener, and while not connected a
 * tap only shows a toast. On resume the fragment records itself as the current screen in
 * ConnectionTaskFragment.dataHolder.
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

public class EvProgListFragment extends android.support.v4.app.ListFragment {

    private OnEvProgListListener listener;

    public interface OnEvProgListListener {
        ConnectionState getConnectionState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Activity must implement OnEvProgListListener for the connected check in onListItemClick.
        if (context instanceof Activity){
            Activity activity =(Activity) context;
            try {
                listener = (EvProgListFragment.OnEvProgListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnEvProgListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle saveInstance){
        super.onCreate(saveInstance);
        // The list is built once here from the EVPROG commands returned by getCommandsOfType at
        // creation time, and every row is drawn by OutputItemAdapter.
        setListAdapter(new OutputListFragment.OutputItemAdapter(getActivity(), com.syvoria.almaroma.R.layout.output_list_item, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.EVPROG)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the alarmed-zones info layout and only swaps its title text for the event-program
        // label.
        View v = inflater.inflate(com.syvoria.almaroma.R.layout.info_alarmed_zones_fragment, container, false);
        TextView title = (TextView) v.findViewById(com.syvoria.almaroma.R.id.infoTitleInt);
        title.setText(com.syvoria.almaroma.R.string.cmdEvProg);
        return v;
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        if (listener.getConnectionState() == ConnectionState.isConnected) {
            MainActivity mainActivity = (MainActivity) getActivity();
            // The tapped position is looked up in a second getCommandsOfType result, so that call
            // must list the commands in the same order as the copy held by the adapter.
            OutputListFragment.handleRowClick(mainActivity, v, position, listView, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.EVPROG));
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(),com.syvoria.almaroma.R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        ConnectionTaskFragment.dataHolder = Screen.EV_PROG_LIST;
    }

}
