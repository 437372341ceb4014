/*
 * Lists the zones of the shared panel data that have a camera and access. A click on an enabled
 * zone while connected selects that zone, opens the photo screen and requests an image into a file
 * named after the panel index. Zones lacking a camera or access stay in the backing list but are
 * skipped by ZoneAdapter, which maps each list position to its index in panelData.zones. Each row
 * carries that data index as a tag, which onListItemClick reads back. The empty message is chosen
 * once, from the visible count, when the view is built.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.util.ArrayList;

//Fragment having a listview showing all zones having images available.
public class PhotoListFragment extends android.support.v4.app.ListFragment {

	private PhotoListListener listener;
	/**
	 * Created in onCreate and read in onCreateView, which runs after it.
	 */
	private ZoneAdapter adapter;
	
	@Override
	public void onAttach(Context context) {//onAttach
	    super.onAttach(context);
	    if(context instanceof Activity) {
		    Activity activity = (Activity) context;
		    try {
		        listener = (PhotoListListener) activity;
		    } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement OnPhotoListListener");
		    }
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	adapter = new ZoneAdapter(getActivity(), R.layout.photo_list_item, ConnectionTaskFragment.panelData.zones);	
        setListAdapter(adapter);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.photo_list_fragment, container, false);
		TextView listEmptyText = (TextView) v.findViewById(R.id.lvEmptyPhoto);
		if(adapter.getCount() > 0) listEmptyText.setVisibility(View.GONE);
		else listEmptyText.setVisibility(View.VISIBLE);
	    return v;
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	if(listener.getConnectionState() == ConnectionState.isConnected) {
	    	TextView zoneNamePhoto = (TextView)v.findViewById(R.id.zonePhotoName);
	    	// Disabled rows are ignored. The row's tag holds the zone's data index, not its list
	    	// position.
	    	if(!zoneNamePhoto.isEnabled()) return; //Zone not enabled
	    	int subIndex = 1, eventCode = -1;
	    	// One-based zone index passed to selectPanel.
	    	int index = ((Integer)zoneNamePhoto.getTag()).intValue() + 1;
	    	ConnectionTaskFragment.selectPanel(eventCode, index, subIndex, zoneNamePhoto.getText().toString());
	    	listener.navigateTo(Screen.PHOTO, -1);
	    	ConnectionTaskFragment.connection.ReqOrder = Integer.toString(index - 104);
			ConnectionTaskFragment.connection.ReqValue = "";
	    	// Marks page 1 as being fetched, so PhotoFragment shows its progress view for that
	    	// page rather than a cached file.
	    	ConnectionTaskFragment.connection.pendingPhotos = 1;
	    	// The name has no page number; it matches the path PhotoFragment builds when panelId
	    	// is negative.
	    	ConnectionTaskFragment.connection.FilePathImage = ConnectionTaskFragment.filesDirPath + ConnectionTaskFragment.panelIndex + "_base64.bin";
	    	ConnectionTaskFragment.connection.requestImmImage2();
    	} else Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	ConnectionTaskFragment.dataHolder = Screen.PHOTO_LIST;
    }
	
	public interface PhotoListListener {
		ConnectionState getConnectionState();
		void navigateTo(Screen screen, int position);
	}
	
	private class ZoneAdapter extends ArrayAdapter<AlarmPanel.ZoneEntry> {
        Context context;
        int layoutId;
        ArrayList<AlarmPanel.ZoneEntry> zones = null;
        
        ZoneAdapter(Context context, int resource, ArrayList<AlarmPanel.ZoneEntry> zones) {
            super(context, resource, zones);
            layoutId = resource;
            this.context = context;
            this.zones = zones;
        }
		//Count zones that are not photo zones with access (they are not listed)
		private int countHiddenZones() {
			int i, zOff;
			for(zOff = i = 0; i < zones.size(); i++)
				if(zones.get(i).camera != AlarmPanel.CameraFlag.CAMERA_YES || zones.get(i).access != AlarmPanel.ZoneAccess.ZONE_ACCESS_SI)
					zOff++;
			return zOff;
		}
		
		//Count hidden zones up to the given position (included)
		private int countHiddenUpTo(int pos) {
			int i, zOff;
			for(zOff = i = 0; i <= pos; i++)
				if(zones.get(i).camera != AlarmPanel.CameraFlag.CAMERA_YES || zones.get(i).access != AlarmPanel.ZoneAccess.ZONE_ACCESS_SI)
					zOff++;
			return zOff;
		}
		
		//Convert array index to dataset index
		private int toDataIndex(int index) {
			final int k = countHiddenUpTo(index);
			int i, zOff;
			for(zOff = i = 0; i < k; i++) {
				zOff++;
				int j = index + zOff;
				if(zones.get(j).camera != AlarmPanel.CameraFlag.CAMERA_YES || zones.get(j).access != AlarmPanel.ZoneAccess.ZONE_ACCESS_SI)
					i--;
			}
			return zOff + index;
		}
		
		@Override
		public int getCount() {
		    // Number of listed zones; the positions passed to the other methods stay below it.
		    return zones.size() - countHiddenZones();
		}
		
        @Override
        public boolean isEnabled(int position) {
			// ListView uses this to make the rows of disabled zones unclickable.
			return (zones.get(toDataIndex(position)).enable == AlarmPanel.ZoneEnable.ZONE_ENABLE_YES);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	int index = toDataIndex(position);
        	ZoneViewHolder holder;
        	// Recycled rows reuse their holder, so every field below is set again for each
        	// position.
        	if(convertView == null) {
                convertView = ((Activity)this.context).getLayoutInflater().inflate(layoutId, parent, false);
                holder = new ZoneViewHolder();
                holder.zoneNameView = (TextView) convertView.findViewById(R.id.zonePhotoName);
                convertView.setTag(holder);
            } else holder = (ZoneViewHolder) convertView.getTag();
	        holder.zoneNameView.setText(zones.get(index).label);
	        holder.zoneNameView.setTag(Integer.valueOf(index)); //Save original position index
			// The enabled state set here is what onListItemClick checks.
			if(zones.get(index).enable == AlarmPanel.ZoneEnable.ZONE_ENABLE_YES) holder.zoneNameView.setEnabled(true);
			else holder.zoneNameView.setEnabled(false);
	        return convertView;
        }

        class ZoneViewHolder {
            TextView zoneNameView;
        }
    
    }
	
}
