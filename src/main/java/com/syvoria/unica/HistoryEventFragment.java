/*
 * Lists the panel's history log from the shared ConnectionTaskFragment.panelData.logEntries and
 * loads more entries as the user scrolls to the bottom. The adapter hides entries whose eventCode
 * is -1, maps each visible row to its real list index, and draws an entry with eventCode -2 as a
 * progress row. Paging depends on logIndex, oldCount and loading together: scrolling to the end
 * while connected sends historyRequestNext, and refreshList later redraws the list and clears
 * loading. Tapping a row whose photo tag is 0 or more switches the host to the photo screen and
 * requests that image.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.util.ArrayList;

public class HistoryEventFragment extends android.support.v4.app.ListFragment {
	
	/**
	 * First visible row, saved in onPause and on rotation so onResume can scroll back to it.
	 */
	private int listPosition;
	/**
	 * Value of logIndex when the last page was requested; logIndex minus this equals 10 only when
	 * that request brought a full page.
	 */
	private int oldCount;
	/**
	 * Set while a page request is outstanding so repeated onScroll calls at the bottom send only
	 * one request.
	 */
	private boolean loading;	
	
	/**
	 * The host activity, cast in onAttach; used for navigation and for checking the connection
	 * before any request.
	 */
	private OnHisEventListener listener;
	
    private class ViewHolder {
        TextView timeView;
		TextView nameView;
		TextView areaView;		
		ImageView photoView;
		TextView zoneView;
		LinearLayout eventLayout;
		LinearLayout progressLayout;
    }	

	private class HistoryEventAdapter extends ArrayAdapter<AlarmPanel.LogEntry> {

		int layoutResourceId;
		Context context;
		ArrayList<AlarmPanel.LogEntry> items;
		/**
		 * Shared by all rows and reassigned on every getView call, so it is only valid inside that
		 * call.
		 */
		ViewHolder holder;
		
		private HistoryEventAdapter(Context context, int layoutResourceId, ArrayList<AlarmPanel.LogEntry> items) {
        	super(context, layoutResourceId, items);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.items = items;
        }
        
        /**
         * Counts the hidden entries, those with eventCode -1, across the whole list.
         */
        private int countDataItems() {
        	int out = 0;
        	for (int i = 0; i < items.size(); i++)
        		if (items.get(i).eventCode == -1) out++;
        	return out;
        }
        
        /**
         * Counts hidden entries in indices 0 to position inclusive, so position must be below
         * items.size().
         */
        private int countDataItemsBefore(int position) {
        	int out = 0;
        	for (int i = 0; i <= position; i++)
        		if (items.get(i).eventCode == -1) out++;
        	return out;
        }
        
        /**
         * Shifts a visible row index past the hidden entries; a hidden entry met while shifting
         * undoes one step, so the loop needs one more. Example: items [A, hidden, B] and position
         * 1 gives num 1, the step reaches B at index 2, and 2 is returned.
         */
        private int toItemPosition(int position) {
        	int off = 0;
        	int num = countDataItemsBefore(position);
        	for (int i = 0; i < num; i++) {
        		off++;
        		if (items.get(position+off).eventCode == -1) i--;
        	}
        	return (position + off);
        }
        
        @Override
        public int getCount() {
        	// Hidden entries get no row, so the list shows only the entries whose eventCode is not
        	// -1.
        	return (items.size() - countDataItems());
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// This is needed because there's an item in the data set for the progress header
        	int itemPosition = toItemPosition(position);
        	
            // Reuses a recycled row and its ViewHolder when given one; otherwise it inflates the
            // row and looks up each view once.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                
                holder = new ViewHolder();
                holder.timeView = (TextView) row.findViewById(R.id.his_time_event_item);
                holder.nameView = (TextView) row.findViewById(R.id.his_name_event_item);
                holder.areaView = (TextView) row.findViewById(R.id.his_area_event_item);
                holder.zoneView = (TextView) row.findViewById(R.id.his_zone_event_item);
                holder.photoView = (ImageView) row.findViewById(R.id.his_foto);
                holder.progressLayout = (LinearLayout) row.findViewById(R.id.llHeaderProgress);
                holder.eventLayout = (LinearLayout) row.findViewById(R.id.llEvent);
                
                row.setTag(holder);
         	
            } else {
                holder = (ViewHolder) row.getTag();
            }
            
            // A -2 entry is the progress header set by updateTitle. Its photo tag is set to -1 so
            // tapping it sends no image request.
            if (items.get(itemPosition).eventCode == -2) {
	            holder.progressLayout.setVisibility(View.VISIBLE);
	            holder.eventLayout.setVisibility(View.GONE);
	            holder.photoView.setVisibility(View.GONE);
	            holder.photoView.setTag(-1);
            }
            else {
	            holder.progressLayout.setVisibility(View.GONE);
	            holder.eventLayout.setVisibility(View.VISIBLE);
            
	            holder.timeView.setText(items.get(itemPosition).date);
	            holder.nameView.setText(items.get(itemPosition).time);
	           	holder.areaView.setText(items.get(itemPosition).user);
	           	holder.zoneView.setText(items.get(itemPosition).description);
	
	            // The photo tag carries the event code when the event has a photo and -1
	            // otherwise. onListItemClick only requests an image when the tag is 0 or more.
	            if (items.get(itemPosition).eventFlags > 0) {
	            	holder.photoView.setVisibility(ImageView.VISIBLE);
	            	holder.photoView.setTag(items.get(itemPosition).eventCode);
	            }
	            else {
	            	holder.photoView.setVisibility(ImageView.INVISIBLE);
	            	holder.photoView.setTag(-1);
	            }
            }
            return row;
        }        
    }
	
	/**
	 * ArrayAdapter keeps the list it was given, so clear() empties panelData.logEntries itself
	 * before the title and rows are redrawn.
	 */
	public void reload() {
		((ArrayAdapter)getListAdapter()).clear();
        updateTitle();
		((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Called after new log data arrives; clearing loading lets the next scroll to the bottom
	 * request another page.
	 */
	public void refreshList() {
        updateTitle();
        ((ArrayAdapter)getListAdapter()).notifyDataSetChanged();
        loading = false;
	}   
	
    private void updateTitle() {
        // While logWrapped is set by paging, the title is left unchanged.
        if (!ConnectionTaskFragment.panelData.logWrapped) {
        	TextView hisEventTitle = getActivity().findViewById(R.id.hisEventTitle);
        	
        	String title;
        	// "C" and "S" pick fixed titles. Any other key is a 1-based area number, so "3" shows
        	// areas[2].name, and a key that is not a number shows "Area ?" with a toast.
        	switch (ConnectionTaskFragment.currentKey) {
        	case "C":
        		title = getString(R.string.hisEventTitle) + " - " + getString(R.string.history_complete);
        		break;
        	case "S":
        		title = getString(R.string.hisEventTitle) + " - " + getString(R.string.history_system);
        		break;
        	default:        		
        		try {
		        	title = getString(R.string.hisEventTitle) + " - " + ConnectionTaskFragment.panelData.areas[Integer.parseInt(ConnectionTaskFragment.currentKey)-1].name;
		        } catch(NumberFormatException nfe) {
		        	Toast.makeText(getActivity().getApplicationContext(), "Error, area id is not a number", Toast.LENGTH_SHORT).show();
		        	title = "Area ?";	        	
		        }
        	}
        	
        	hisEventTitle.setText(title);
        }
        
    	if (ConnectionTaskFragment.panelData.logIndex < ConnectionTaskFragment.panelData.logEntries.size() && 
    			ConnectionTaskFragment.panelData.logIndex - oldCount == 10 &&
    			listener.getConnectionState() == ConnectionState.isConnected) {
    		// Mark the entry after the loaded ones as the progress header
    		AlarmPanel.LogEntry progressItem = ConnectionTaskFragment.panelData.logEntries.get(ConnectionTaskFragment.panelData.logIndex);
    		// Marks the entry just after the loaded ones as the progress row, but only after a
    		// full page of 10 and while connected, so a short page ends without a spinner.
    		progressItem.eventCode = -2;
    	}
    }       

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is cast; any other context leaves listener null.
        if (context instanceof Activity) {
        	Activity activity = (Activity) context;
	        try {
	            listener = (OnHisEventListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement OnHisEventEventListener");
	        }
	    }
    }	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the scroll row and page mark after recreation, so paging resumes from the
            // same logIndex.
            listPosition = savedInstanceState.getInt("positionlv", 0);
            oldCount = savedInstanceState.getInt("oldcountlv", 0);
        } else {
        	listPosition = 0;
        	oldCount = 0;
        }
    }    

    @Override
    public void onStart() {
        super.onStart();
        
        updateTitle();
        
        // The adapter is rebuilt on each start over the shared log list, so rows always reflect
        // panelData.logEntries.
        ArrayAdapter<AlarmPanel.LogEntry> adapter = new HistoryEventAdapter(getActivity(), R.layout.his_event_list_item, ConnectionTaskFragment.panelData.logEntries);
        setListAdapter(adapter);
        
        getListView().setDividerHeight(1);
        
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
        	
    	    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	    }        
        	
    	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    	    // True when the last row is on screen; the nonzero total keeps an empty list from
	    	    // triggering a request.
	    	    if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
	    	    	// Another page is asked for only if the previous one was full, none is
	    	    	// pending, and fewer than 200 entries are loaded. Example: oldCount 10 and
	    	    	// logIndex 20 allow a request, logIndex 17 does not.
	    	    	if (ConnectionTaskFragment.panelData.logIndex - oldCount == 10 && !loading
	    	    			&& ConnectionTaskFragment.panelData.logIndex < 200) {
		    	    	if (listener.getConnectionState() == ConnectionState.isConnected) {
		    	    		loading = true;
		    	    		oldCount = ConnectionTaskFragment.panelData.logIndex;
		    	    		// Recording oldCount before the request makes the next full page test
		    	    		// compare against this point; logWrapped stops updateTitle from
		    	    		// rewriting the title during paging.
		    	    		ConnectionTaskFragment.panelData.logWrapped = true;
		    	    		ConnectionTaskFragment.connection.ReqOrder = ConnectionTaskFragment.pollIntervalText;
		    	    		ConnectionTaskFragment.connection.ReqValue = "";
		    	    		ConnectionTaskFragment.connection.historyRequestNext();		    	    			
		    	    	} else {
		    	    		Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
		    	    	}
	    	    	}
	    	    }
    	    }
    	});
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Saved here so onResume can scroll back to the same row.
    	listPosition = getListView().getFirstVisiblePosition();
    }    
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Restores the row saved in onPause. Clearing loading also releases the block set in
        // onCreateView.
        getListView().setSelection(listPosition);
        loading = false;
        
        // Tells ConnectionTaskFragment that this history screen is now the one receiving data.
        ConnectionTaskFragment.dataHolder = Screen.HIS_EVENT;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("positionlv", listPosition);
        outState.putInt("oldcountlv", oldCount);
        super.onSaveInstanceState(outState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Paging is blocked from here until refreshList or onResume clears the flag.
    	View v = inflater.inflate(R.layout.his_event_list_fragment, container, false);
        // Blocks paging until the first refresh or onResume clears the flag.
        loading = true;
    	return v;
    }
    
	@Override
	public void onDetach() {		
		// Sets the panel's access flag back to granted when the fragment leaves its activity.
		ConnectionTaskFragment.panelData.accessGranted = true;
		super.onDetach();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ImageView iv = (ImageView) v.findViewById(R.id.his_foto);
		TextView zoneText = (TextView) v.findViewById(R.id.his_zone_event_item);
	   	// The tag is the event code for rows with a photo and -1 otherwise, so only photo rows
	   	// continue.
	   	int tag = (Integer)iv.getTag();
	   	if (tag >= 0) {
	   		if (listener.getConnectionState() == ConnectionState.isConnected) {
	   			// The panel is selected and the photo screen opened before the image request, so
	   			// that screen is in place when data returns.
	   			ConnectionTaskFragment.selectPanel(tag, -1, 1, zoneText.getText().toString());
	   			listener.navigateTo(Screen.PHOTO, -1);
	   			ConnectionTaskFragment.connection.ReqOrder = Integer.toString(tag);
	   			ConnectionTaskFragment.connection.ReqValue = "";
	   			// The image is written to a file named from panelId in the app's files directory;
	   			// pendingPhotos is set to 1 after the request is sent.
	   			ConnectionTaskFragment.connection.FilePathImage = ConnectionTaskFragment.filesDirPath + "1_" + ConnectionTaskFragment.panelId + "_base64.bin";
	   	   		ConnectionTaskFragment.connection.historyRequestImage();
	   			ConnectionTaskFragment.connection.pendingPhotos = 1;
	   		} else {
	   			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	   		}
	   	}
	}	
	
    // Container Activity must implement this interface
    public interface OnHisEventListener {
        /**
         * argument is passed along with the screen; here it is always -1.
         */
        public void navigateTo(Screen screen, int argument);
        public ConnectionState getConnectionState();
    }
}
