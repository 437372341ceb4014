/*
 * Lists the smoke-generator commands from ConnectionTaskFragment.getCommandsOfType, reusing
 * OutputListFragment's adapter and row-click handling. The hosting activity must implement
 * ConnectionStatusHolder. A row click is forwarded only while the host reports isConnected;
 * otherwise a toast says the connection is absent.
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

public class SmokeGenListFragment extends android.support.v4.app.ListFragment {
	private ConnectionStatusHolder listener;

	/**
	 * Lets the fragment ask the host for the connection state at click time.
	 */
	public interface ConnectionStatusHolder {
		ConnectionState getConnectionState();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				// An activity that does not implement the interface fails here at attach time; a
				// context that is not an Activity leaves listener null.
				listener = (ConnectionStatusHolder) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnSmokeGenListListener");
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		OutputListFragment.OutputItemAdapter listAdapter = new OutputListFragment.OutputItemAdapter(getActivity(),
				R.layout.output_list_item, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.SMOKEGEN));
		setListAdapter(listAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
		// Reuses the alarmed-zones layout and only retitles it for smoke commands.
		View contentView = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
		TextView tit = (TextView) contentView.findViewById(R.id.infoTitleInt);
		tit.setText(R.string.cmdSmoke);
		return contentView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (listener.getConnectionState() == ConnectionState.isConnected) {

			// Assumes the host is MainActivity; the command list is fetched again here rather than
			// taken from the adapter.
			MainActivity mainact = (MainActivity) getActivity();
			OutputListFragment.handleRowClick(mainact, v, position, l, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.SMOKEGEN));
		}else{
			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks this list as the current screen in the shared static holder.
		ConnectionTaskFragment.dataHolder = Screen.SMOKE_GEN_LIST;
	}
}
