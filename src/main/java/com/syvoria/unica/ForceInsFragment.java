/*
 * Shows a list of anomaly messages, or of phone numbers while the panel is busy, for one area,
 * with a button that arms that area anyway. A timer posted in onCreate leaves the screen after
 * timeOutSeconds. Pressing the button while connected cancels that timer, stores the area in
 * ConnectionTaskFragment.pendingIndex and re-sends the connection's last message and request
 * through armArea. The area and the remaining time survive recreation through the saved state, and
 * all panel data comes from ConnectionTaskFragment's shared static fields.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;
import com.syvoria.unica.AnomaliesFragment.AnomaliesAdapter;

import java.util.Calendar;

//Fragment to force the insertion of a given area
public class ForceInsFragment extends android.support.v4.app.ListFragment {

	private ForceInsListener listener;

    /**
     * Seconds before the screen is left. On first creation this is
     * ConnectionTaskFragment.timestamp; after a restore it is the remaining seconds. A value of 0
     * makes the timer fire at once.
     */
    private long timeOutSeconds = 0;

    private int area = 0;

    /**
     * Wall-clock seconds when the timer was posted, used to work out the elapsed time when the
     * state is saved.
     */
    private long startTimeSeconds;
    
	private Runnable timeoutTask;
	private Handler timeoutHandler;

	public interface ForceInsListener {
		ConnectionState getConnectionState();
	}

	@Override
	public void onAttach(Context context) {//onAttach
	    super.onAttach(context);
	    if (context instanceof Activity){
		    Activity activity=(Activity) context;
		    try {
		        listener = (ForceInsListener) activity;
		    } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnForceInsEventListener");
		    }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	timeoutHandler = new Handler();

	    if(savedInstanceState != null) {
	        timeOutSeconds = savedInstanceState.getLong("time_out", 0);
            area = savedInstanceState.getInt("area", 0);
	    } else {
	        Bundle args = getArguments();
	        if(args != null) {
	            area = args.getInt("area", 0);
	            // Without arguments, both area and the timeout stay 0.
	            timeOutSeconds = ConnectionTaskFragment.timestamp;
	        }
	    }

		timeoutTask = new Runnable() {
		   @Override
		   public void run() {
			   Toast.makeText(getActivity().getApplicationContext(), R.string.forceTimeOut, Toast.LENGTH_SHORT).show();
			   // getActivity() is already dereferenced by the Toast line above, so this null check does not
			   // cover that call.
			   if(getActivity() != null) getActivity().onBackPressed(); //back to main fragment
		   }
		};
		
		Calendar currentDate = Calendar.getInstance();
		startTimeSeconds = currentDate.getTimeInMillis() / 1000; 
    	timeoutHandler.postDelayed(timeoutTask, (timeOutSeconds * 1000)); //in milliseconds
        
        AnomaliesAdapter adapter;
        // The busy flag is read only here, so the list does not switch if the flag changes while
        // the screen is shown.
        if(!ConnectionTaskFragment.panelData.busy) adapter = new AnomaliesAdapter(getActivity(), R.layout.anomalies_list_item, ConnectionTaskFragment.panelData.messages);	
        else adapter = new AnomaliesAdapter(getActivity(), R.layout.anomalies_list_item, ConnectionTaskFragment.panelData.phoneNumbers);
        setListAdapter(adapter);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    View v = inflater.inflate(R.layout.force_fragment, container, false);
	    
        TextView txt = (TextView) v.findViewById(R.id.forceInsAreaTitle);
        // area must be a valid index into panelData.areas, or this line throws.
        txt.setText(ConnectionTaskFragment.panelData.areas[area].name);
        
        txt = (TextView) v.findViewById(R.id.forceInsButt);
		txt.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		if(listener.getConnectionState() == ConnectionState.isConnected) {
	    			// Cancel the timer first, so that the screen no longer leaves on its own once
	    			// the area is being armed.
	    			timeoutHandler.removeCallbacks(timeoutTask);
                    ConnectionTaskFragment.pendingIndex = area;
					// The connection's request fields are shared by every screen, so they are set
					// right before armArea() is called.
					ConnectionTaskFragment.connection.ReqOrder = ConnectionTaskFragment.connection.lastMessage;
					ConnectionTaskFragment.connection.ReqValue = ConnectionTaskFragment.connection.lastRequest;
					ConnectionTaskFragment.connection.armArea();
	    		} else Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	    	}
		});
	    
	    return v;
	}
	
	@Override
	public void onPause() {
	    // onResume does not post the timer again; only onCreate does.
	    timeoutHandler.removeCallbacks(timeoutTask);
	    super.onPause();
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// Records in the shared static holder which screen is showing.
    	ConnectionTaskFragment.dataHolder = Screen.FORCE_INS;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {//Save state
		Calendar currentDate = Calendar.getInstance();
		long currentTimeSeconds = currentDate.getTimeInMillis() / 1000; 
		// Stores the remaining seconds. For example, a 60 s timeout saved 20 s after onCreate
		// stores 40; once past the timeout, the value goes negative and is kept as it is.
		outState.putLong("time_out", timeOutSeconds - (currentTimeSeconds - startTimeSeconds));
		outState.putInt("area", area);
		super.onSaveInstanceState(outState);
	}
    
}
