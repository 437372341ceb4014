/*
 * Builds the quick action screen, whose entries forward to the hosting activity through
 * ManageListener. The history entry works only while connected: it shows a cancelable progress
 * dialog, clears the log fields of the shared panel data and starts a history request on the
 * shared connection. The photo and smoke generator entries navigate to their lists, and each is
 * hidden with its divider when there are no videos or no smoke generator commands. The security
 * company entry sets silent mode and switches to tab 5.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

//Quick action fragment: access to most used features, including the history and photos...
public class ManageFragment extends android.support.v4.app.Fragment {

	/**
	 * Host activity, set in onAttach. onCreateView already calls getVideoCount on it, so the
	 * fragment must be attached before the view is built.
	 */
	private ManageListener listener;
	
	public interface ManageListener {
		ConnectionState getConnectionState();
		void navigateTo(Screen screen, int position);
		void showProgress(String message, int style, boolean cancelable, int actionType, int actionData);
		int getVideoCount();
		void switchToTab(int index);
	}

	@Override
	public void onAttach(Context context) {//onAttach
	    super.onAttach(context);
	    if (context instanceof Activity) {
		    Activity activity=(Activity) context;
		    try {
		        listener = (ManageListener) activity;
		    } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnManageListener");
		    }
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    View v = inflater.inflate(R.layout.quick_action_fragment, container, false);

		TextView txt = (TextView) v.findViewById(R.id.man_history_redirect);
		txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener.getConnectionState() == ConnectionState.isConnected) {
					String progressMessage = getString(R.string.waitData);
					// Style 0, cancelable, and action type and data both 0.
					listener.showProgress(progressMessage, 0, true, 0, 0);

					AlarmPanel panelData = ConnectionTaskFragment.panelData;
					// Clear the access flag and the log position so the reply is read from entry 0
					// with no wrap.
					panelData.accessGranted = false;
					panelData.logWrapped = false;
					panelData.logIndex = 0;
					// The connection's request fields are shared and overwritten by other screens,
					// so they are filled just before historyRequest().
					ConnectionTaskFragment.connection.ReqOrder = "C";
					ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.pollIntervalText;
                    ConnectionTaskFragment.currentKey = "C"; //signal that we originated this request
					ConnectionTaskFragment.connection.historyRequest();
				} else Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
			}
		});
		
		txt = (TextView) v.findViewById(R.id.man_video_redirect);
		// The count is checked only when the view is built, so a later change does not show or
		// hide the entry until the view is rebuilt.
		if(listener.getVideoCount() > 0) {
			txt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						listener.navigateTo(Screen.PHOTO_LIST, -1);
				}
			});
		} else { //disable entry/divider if there are no videos
            txt.setVisibility(View.GONE);
        	v.findViewById(R.id.man_div_photo).setVisibility(View.GONE);
        }

        txt = (TextView) v.findViewById(R.id.man_smoke_redirect);
		if(ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.SMOKEGEN).size() > 0) {
		    txt.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        		listener.navigateTo(Screen.SMOKE_GEN_LIST, -1);
		        }
		    });
		} else { //disable entry/divider if there are no smoke generators
	        txt.setVisibility(View.GONE);
	    	v.findViewById(R.id.man_div_smoke).setVisibility(View.GONE);
		}
		
		txt = (TextView) v.findViewById(R.id.man_sec_company_id);
		txt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is set before the tab switch, so it is already in place when tab 5 is
				// reached.
				ConnectionTaskFragment.panelData.silentMode = Boolean.TRUE;
				listener.switchToTab(5);
			}
		});
		
        return v;
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	// Marks this as the showing screen in the shared holder.
    	ConnectionTaskFragment.dataHolder = Screen.MANAGE;
    }
    
}
