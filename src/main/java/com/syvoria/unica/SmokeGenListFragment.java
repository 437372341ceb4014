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

/**
 * List of smoke-generator commands; a row click takes effect only while the host reports a
 * connection.
 */
public class SmokeGenListFragment extends a.b.c.a.v {
	private ConnectionStatusHolder listener;

	public interface ConnectionStatusHolder {
		ConnectionState getConnectionState();
	}

	@Override
	public void b0(Context context) {
		super.b0(context);
		// The host activity must implement ConnectionStatusHolder; any other activity makes attach
		// fail with ClassCastException.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (ConnectionStatusHolder) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement OnSmokeGenListListener");
			}
		}

	}

	@Override
	public void e0(Bundle savedInstanceState) {
		super.e0(savedInstanceState);

		// Reuses the output list adapter and row layout, filtered to SMOKEGEN commands.
		OutputListFragment.OutputItemAdapter listAdapter = new OutputListFragment.OutputItemAdapter(m(),
				R.layout.output_list_item, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.SMOKEGEN));
		w1(listAdapter);
	}

	@Override
	public View i0(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
		// Borrows the alarmed-zones layout and only swaps its title text.
		View contentView = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
		TextView tit = (TextView) contentView.findViewById(R.id.infoTitleInt);
		tit.setText(R.string.cmdSmoke);
		return contentView;
	}

	@Override
	public void v1(ListView l, View v, int position, long id) {
		if (listener.getConnectionState() == ConnectionState.isConnected) {

			MainActivity mainact = (MainActivity) m();
			// The command list is fetched again here, so the position refers to the list as it is
			// at click time.
			OutputListFragment.handleRowClick(mainact, v, position, l, ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.SMOKEGEN));
		}else{
			Toast.makeText(m().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void y0() {
		super.y0();
		ConnectionTaskFragment.dataHolder = Screen.SMOKE_GEN_LIST;
	}
}
