/*
 * Lists the panel users held in the shared ConnectionTaskFragment.panelData.userSettings, ordered
 * once in onCreate, and reports a tapped user to the host activity. Each row's name view is tagged
 * with the user's map key, so the click handler passes that key, not the row position, to
 * onUserSelected along with Screen.USER_DETAIL. onResume stores Screen.USERS_LIST in the static
 * dataHolder.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import android.support.v4.app.ListFragment;

import com.syvoria.almaroma.R;
import com.syvoria.unica.AlarmPanel.UserSettings;

public class UsersListFragment extends ListFragment {

	private UserSelectListener listener;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        // The key comes from the tag set in getView; with keys 5 and 2 sorted by key, tapping the
        // first row sends 2, not 0.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	TextView textView = (TextView) v.findViewById(R.id.user_name_tv);
    			listener.onUserSelected(Screen.USER_DETAIL, (Integer) textView.getTag());
            }
        });
    }
	
	/**
	 * As in the detail screen, a non-Activity context leaves listener null, and an Activity
	 * lacking UserSelectListener fails attachment with a ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			Activity activity = (Activity) context;
	        try {
	        	listener = (UserSelectListener) activity;
		    } catch (ClassCastException e) {
		        throw new ClassCastException(activity.toString() + " must implement OnUsersListEventListener");
		    }
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the first entry, if any (none gives an empty list). Its slot decides the
		// ordering: 0 means sort by key, otherwise sort by slot.
		UserSettings firstItem = ConnectionTaskFragment.panelData.userSettings.isEmpty() ? null : ConnectionTaskFragment.panelData.userSettings.entrySet().iterator().next().getValue();
		// The entries are copied into a list so sorting leaves the map's own order untouched; the
		// list is a snapshot, so users added later do not appear until onCreate runs again.
		ArrayList<Map.Entry<Integer, UserSettings>> ordItems = new ArrayList<Map.Entry<Integer, UserSettings>>(ConnectionTaskFragment.panelData.userSettings.entrySet());
		// Example of slot order: entries with slots 3, 1, 2 are listed as 1, 2, 3, since the
		// comparator is negative when a's slot is lower.
		if(firstItem == null || firstItem.slot == 0)
			Collections.sort(ordItems, new Comparator<Map.Entry<Integer, UserSettings>>() {
			        public int compare(Map.Entry<Integer, UserSettings> a, Map.Entry<Integer, UserSettings> b) {
			            return a.getKey().compareTo(b.getKey());
			        }
			    });
        else
        	Collections.sort(ordItems, new Comparator<Map.Entry<Integer, UserSettings>>() {
		        public int compare(Map.Entry<Integer, UserSettings> a, Map.Entry<Integer, UserSettings> b) {
		            return (a.getValue().slot - b.getValue().slot);
		        }
		    });
		
		UsersAdapter adapter = new UsersAdapter(getActivity(), R.layout.users_list_item, ordItems);
        setListAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.users_list_fragment, container, false);
		
		return root;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		ConnectionTaskFragment.dataHolder = Screen.USERS_LIST;
	}
	
	public interface UserSelectListener {
		public void onUserSelected(Screen screen, int index);
    }
	
	/**
	 * Adapter whose rows show each user's name and carry the user's key as the name view's tag.
	 */
	public static class UsersAdapter extends ArrayAdapter<Map.Entry<Integer, UserSettings>>{
		int layoutRes;
		Context context;
		ArrayList<Map.Entry<Integer, UserSettings>> items;
		/**
		 * Reassigned on every getView call and used only within that call.
		 */
		ViewHolder holder;
		
		public UsersAdapter(Context ctx, int layoutResId, ArrayList<Map.Entry<Integer, UserSettings>> objs){
			super(ctx, layoutResId, objs);
			layoutRes=layoutResId;
			context=ctx;
			items=objs;
		}
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// New rows are inflated and given a holder as their tag; recycled rows reuse that
			// holder and skip findViewById.
			if (row == null) {
				// The context must be an Activity, as it is cast to get the inflater.
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutRes, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) row.findViewById(R.id.user_name_tv);
				row.setTag(holder);
			}
			else {
				holder = (ViewHolder) row.getTag();
			}
			
			holder.nameView.setTag(items.get(position).getKey());
			holder.nameView.setText(items.get(position).getValue().name);
			
			return row;
		}
		
		class ViewHolder {
			TextView nameView;
		}
	}
}
