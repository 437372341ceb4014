/*
 * Shows the actions for one panel user, chosen by userIndex, and sends them to the panel.
 * bindViews reads that user's entry in the shared ConnectionTaskFragment.panelData.userSettings to
 * hide rows, pick icons and labels, and attach click handlers. Each handler first asks the host,
 * through UserDetailListener, whether the connection is up. It then writes ReqOrder and ReqValue
 * on the static ConnectionTaskFragment.connection and calls one of its request methods. Tag
 * removal and the Tast and RemAcc actions first pass through a yes/no dialog.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;

import com.syvoria.almaroma.R;
import com.syvoria.unica.AlarmPanel.CodeTastEnableView;
import com.syvoria.unica.AlarmPanel.RadioComView;
import com.syvoria.unica.AlarmPanel.RemoteAccessView;
import com.syvoria.unica.AlarmPanel.RemoteControlEnable;
import com.syvoria.unica.AlarmPanel.TagRegistered;
import com.syvoria.unica.AlarmPanel.TagView;
import com.syvoria.unica.AlarmPanel.UserEnable;

public class UserDetailFragment extends Fragment {

	/**
	 * Host activity cast in onAttach; it stays null when the attached context is not an Activity,
	 * and every click handler calls it.
	 */
	private UserDetailListener listener;
	/**
	 * -1 until onCreate reads "curr_user"; if onCreate finds neither saved state nor arguments it stays -1,
	 * and bindViews then looks up key -1.
	 */
	private int userIndex = -1;

	/**
	 * Asks for confirmation before calling setUsrTastDelete. Yes and No share one listener, which
	 * acts only on BUTTON_POSITIVE, so No just closes the dialog. The connection is checked again
	 * on Yes because the dialog can stay open after the row click passed its check.
	 */
	private void confirmTastDelete(){
		DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int whichButton){
				if (whichButton == DialogInterface.BUTTON_POSITIVE){
	            	if(listener.getConnectionState() != ConnectionState.isConnected){
	        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	            		return;
	        		}
	            	// The request data is written on the shared connection before the call; with
	            	// userIndex 3, ReqOrder becomes "3" and ReqValue is emptied, so no value from
	            	// an earlier request is left behind.
	            	ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
            		ConnectionTaskFragment.connection.ReqValue = "";
            		ConnectionTaskFragment.connection.setUsrTastDelete();
	        	}
			}
		};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog alertDialog = builder
			.setMessage(R.string.op_confirm)
			.setTitle(R.string.util_tast_delete)
			.setPositiveButton(getString(R.string.confirm_action_yes), onOkClickListener)
			.setNegativeButton(getString(R.string.confirm_action_no), onOkClickListener)
			.show();
	}
	
	/**
	 * Same confirmation flow as confirmTastDelete, ending in setUsrRemAccDefault with the user
	 * index in ReqOrder and an empty ReqValue.
	 */
	private void confirmRemAccDefault(){
		DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int whichButton){
				if (whichButton == DialogInterface.BUTTON_POSITIVE){
	            	if(listener.getConnectionState() != ConnectionState.isConnected){
	        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	            		return;
	        		}
            		ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
            		ConnectionTaskFragment.connection.ReqValue = "";
            		ConnectionTaskFragment.connection.setUsrRemAccDefault();
	        	}
			}
		};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog alertDialog = builder
			.setMessage(R.string.op_confirm)
			.setTitle(R.string.util_rem_acc_default)
			.setPositiveButton(getString(R.string.confirm_action_yes), onOkClickListener)
			.setNegativeButton(getString(R.string.confirm_action_no), onOkClickListener)
			.show();
	}
	
	/**
	 * Same confirmation flow, ending in setUsrRemAccDelete.
	 */
	private void confirmRemAccDelete(){
		DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int whichButton){
				if (whichButton == DialogInterface.BUTTON_POSITIVE){
	            	if(listener.getConnectionState() != ConnectionState.isConnected){
	        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	            		return;
	        		}
            		ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
            		ConnectionTaskFragment.connection.ReqValue = "";
            		ConnectionTaskFragment.connection.setUsrRemAccDelete();
	        	}
			}
		};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog alertDialog = builder
			.setMessage(R.string.op_confirm)
			.setTitle(R.string.util_rem_acc_delete)
			.setPositiveButton(getString(R.string.confirm_action_yes), onOkClickListener)
			.setNegativeButton(getString(R.string.confirm_action_no), onOkClickListener)
			.show();
	}
	
	/**
	 * Confirms tag removal. Unlike the other dialogs it does not write ReqOrder: the usrTag click
	 * handler in bindViews sets it to the user index before opening this dialog, and only ReqValue
	 * "0" is written here.
	 */
	private void confirmTagDelete(){
		DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int whichButton){
				if (whichButton == DialogInterface.BUTTON_POSITIVE){
	            	if(listener.getConnectionState() != ConnectionState.isConnected){
	        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	            		return;
	        		}
	            	ConnectionTaskFragment.connection.ReqValue = "0";
            		ConnectionTaskFragment.connection.setUsrTag();
	        	}
			}
		};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog alertDialog = builder
			.setMessage(R.string.op_confirm)
			.setTitle(R.string.util_tag_del)
			.setPositiveButton(getString(R.string.confirm_action_yes), onOkClickListener)
			.setNegativeButton(getString(R.string.confirm_action_no), onOkClickListener)
			.show();
	}
	
	/**
	 * Same confirmation flow, ending in setUsrTastDefault.
	 */
	private void confirmTastDefault(){
		DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int whichButton){
				if (whichButton == DialogInterface.BUTTON_POSITIVE){
	            	if(listener.getConnectionState() != ConnectionState.isConnected){
	        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
	            		return;
	        		}
            		ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
            		ConnectionTaskFragment.connection.ReqValue = "";
            		ConnectionTaskFragment.connection.setUsrTastDefault();
	        	}
			}
		};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog alertDialog = builder
			.setMessage(R.string.op_confirm)
			.setTitle(R.string.util_tast_default)
			.setPositiveButton(getString(R.string.confirm_action_yes), onOkClickListener)
			.setNegativeButton(getString(R.string.confirm_action_no), onOkClickListener)
			.show();
	}

	
	/**
	 * Binding runs once the view from onCreateView exists, so the lookups in bindViews find the
	 * inflated rows.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
    }
	
	/**
	 * Precondition: userSettings holds an entry for userIndex, since every lookup below
	 * dereferences it directly. Calling it again re-reads the user entry and replaces each click
	 * listener, as setOnClickListener keeps only the last one set.
	 */
	public void bindViews(View view){
		// With a null view it searches the activity's whole window instead; with no activity
		// attached it returns without binding.
		if(view == null){
			if(getActivity() == null) return;
			view = getActivity().getWindow().getDecorView();
		}
		
        TextView userName = (TextView) view.findViewById(R.id.idUsrDetailTitle);
        userName.setText(ConnectionTaskFragment.panelData.userSettings.get(userIndex).name);
		ImageView userAbil = (ImageView) view.findViewById(R.id.imgUserAbil);
		// The casts assume these ids name views of these types in the user_detail_fragment layout.
		LinearLayout tastDefaultLayout = (LinearLayout) view.findViewById(R.id.llTastDeafult);
		LinearLayout tastDeleteLayout = (LinearLayout) view.findViewById(R.id.llTastDelete);
		View llUtilTastDeleteSep = (View) view.findViewById(R.id.llUtilTastDeleteSep);
		View llUtilTastDefaultSep = (View) view.findViewById(R.id.llUtilTastDefaultSep);
		LinearLayout remAccDefaultLayout = (LinearLayout) view.findViewById(R.id.llRemAccDeafult);
		LinearLayout remAccDeleteLayout = (LinearLayout) view.findViewById(R.id.llRemAccDelete);
		View llUtilRemAccDefaultSep = (View) view.findViewById(R.id.llUtilRemAccDefaultSep);
		View llUtilRemAccDeleteSep = (View) view.findViewById(R.id.llUtilRemAccDeleteSep);
		LinearLayout usrTag = (LinearLayout) view.findViewById(R.id.llUsrTag);
		View llUtilUsrTagSep = (View) view.findViewById(R.id.llUtilUsrTagSep);
		TextView utilUsrTagTv = (TextView) view.findViewById(R.id.utilUsrTagTv);
		ImageView utilUsrTagImg = (ImageView) view.findViewById(R.id.utilUsrTagImg);
		LinearLayout usrRadiocomSet = (LinearLayout) view.findViewById(R.id.llUsrRadiocomSet);
		View llUtilUsrRadiocomSetSep = (View) view.findViewById(R.id.llUtilUsrRadiocomSetSep);
		TextView utilUsrRadiocomSetTv = (TextView) view.findViewById(R.id.utilUsrRadiocomSetTv);
		ImageView utilUsrRadiocomSetImg = (ImageView) view.findViewById(R.id.utilUsrRadiocomSetImg);
        
		// The radio-com row is set both ways, so a rebind follows the current radioComView value.
		if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).radioComView == RadioComView.USER_RADIOCOM_VIEW_NO){
			usrRadiocomSet.setVisibility(View.GONE);
			llUtilUsrRadiocomSetSep.setVisibility(View.GONE);
		}
		else{
			usrRadiocomSet.setVisibility(View.VISIBLE);
			llUtilUsrRadiocomSetSep.setVisibility(View.VISIBLE);
		}
		
		// The tag row and its separator are only ever hidden here; nothing in this method makes
		// them visible again.
		if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).tagView == TagView.USER_TAG_VIEW_NO){
			usrTag.setVisibility(View.GONE);
			llUtilUsrTagSep.setVisibility(View.GONE);
		}
		// Icon and label show the action a tap performs: a registered tag offers removal with
		// util_tag_del, otherwise adding.
		if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).tagRegistered == TagRegistered.USER_TAG_REGISTERED_YES){
			utilUsrTagImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
			utilUsrTagTv.setText(R.string.util_tag_del);
		}
		else{
			utilUsrTagImg.setImageResource(R.drawable.ic_stato_zona_aperto);
			utilUsrTagTv.setText(R.string.util_tag_add);
		}
		
		// Same pattern for the remote control: when enabled the label offers disabling, matching
		// the "0" sent by the click handler below.
		if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).remoteControlEnable == RemoteControlEnable.USER_RC_ENABLE_YES){
			utilUsrRadiocomSetImg.setImageResource(R.drawable.ic_stato_zona_chiuso);
			utilUsrRadiocomSetTv.setText(R.string.util_radiocom_disabil);
		}
		else{
			utilUsrRadiocomSetImg.setImageResource(R.drawable.ic_stato_zona_aperto);
			utilUsrRadiocomSetTv.setText(R.string.util_radiocom_abil);
		}
        
		// Both Tast rows and their separators hide together; like the tag row they are not shown
		// again here.
		if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).codeTastEnableView == CodeTastEnableView.USER_COD_TAST_ENABLE_VIEW_NO){
			tastDefaultLayout.setVisibility(View.GONE);
			tastDeleteLayout.setVisibility(View.GONE);
	        llUtilTastDeleteSep.setVisibility(View.GONE);
	        llUtilTastDefaultSep.setVisibility(View.GONE);
		}
		// Same for the two RemAcc rows and their separators.
		if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).remoteAccessView == RemoteAccessView.USER_ACC_REM_VIEW_NO){
			remAccDefaultLayout.setVisibility(View.GONE);
			remAccDeleteLayout.setVisibility(View.GONE);
	        llUtilRemAccDefaultSep.setVisibility(View.GONE);
	        llUtilRemAccDeleteSep.setVisibility(View.GONE);
		}
		
		// Each row checks the connection before opening its dialog, and the dialog checks again on
		// Yes, so a lost connection shows the comConnAbsent toast at either point.
		tastDefaultLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener.getConnectionState() != ConnectionState.isConnected){
        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            		return;
        		}
				
				confirmTastDefault();
			}
		});
		tastDeleteLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener.getConnectionState() != ConnectionState.isConnected){
        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            		return;
        		}
				
				confirmTastDelete();
			}
		});
		remAccDefaultLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener.getConnectionState() != ConnectionState.isConnected){
        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            		return;
        		}
				
				confirmRemAccDefault();
			}
		});
		remAccDeleteLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener.getConnectionState() != ConnectionState.isConnected){
        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            		return;
        		}
				
				confirmRemAccDelete();
			}
		});
		
		// ReqOrder is written before branching, because the delete path's dialog relies on it. A
		// registered tag goes through confirmTagDelete; otherwise the add request is sent at once
		// with ReqValue "1".
		usrTag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener.getConnectionState() != ConnectionState.isConnected){
        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            		return;
        		}
				
				ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
				if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).tagRegistered == TagRegistered.USER_TAG_REGISTERED_YES)
					confirmTagDelete();
				else{
	        		ConnectionTaskFragment.connection.ReqValue = "1";
	            	// The progress display is shown before the request starts, with style 0, not
	            	// cancelable, action type 2 and userIndex as its data.
	            	listener.showProgress(getString(R.string.util_tag_add_box), 0,false,2,userIndex);
	        		ConnectionTaskFragment.connection.setUsrTag();
				}
			}
		});
		
		// Toggles the remote control without a dialog: an enabled user sends ReqValue "0", any
		// other state sends "1".
		usrRadiocomSet.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener.getConnectionState() != ConnectionState.isConnected){
        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            		return;
        		}
				
				ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
				if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).remoteControlEnable == RemoteControlEnable.USER_RC_ENABLE_YES)
					ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
				else
					ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
        		ConnectionTaskFragment.connection.setUsrRadiocomSet();
			}
		});
		
        LinearLayout userAbilLayout = (LinearLayout) view.findViewById(R.id.llUserAbil);
        // Same toggle for the user's enable state, sent with usrAbilSet; with USER_ENABLE_YES the
        // value is "0", otherwise "1".
        userAbilLayout.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		if(listener.getConnectionState() != ConnectionState.isConnected){
        			Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
            		return;
        		}
        		ConnectionTaskFragment.connection.ReqOrder = Integer.toString(userIndex);
        		if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).enableState == UserEnable.USER_ENABLE_YES)
            		ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
        		else
        			ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
        		ConnectionTaskFragment.connection.usrAbilSet();
        	}
        });
        
        // The enable icon is set last, from the same enableState the toggle reads.
        if(ConnectionTaskFragment.panelData.userSettings.get(userIndex).enableState == UserEnable.USER_ENABLE_YES)
        	userAbil.setImageResource(R.drawable.ic_stato_zona_chiuso);
        else
        	userAbil.setImageResource(R.drawable.ic_stato_zona_aperto);
	}
	
	/**
	 * Contexts that are not an Activity are ignored, leaving listener null; an Activity that does
	 * not implement UserDetailListener makes attachment fail with a ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof Activity){
			Activity activity = (Activity) context;
	        try {
	        	listener = (UserDetailListener) activity;
		    } catch (ClassCastException e) {
		        throw new ClassCastException(activity.toString() + " must implement OnUserDetailEventListener");
		    }
		}
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the fragment arguments, so the selected user survives
        // recreation. The key "curr_user" must match the one written in onSaveInstanceState.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = getArguments();
            if(bundle == null) return;
        }
        // A bundle without the key gives user 0, not -1.
        userIndex = bundle.getInt("curr_user", 0);
    }
	
	/**
	 * Only inflates; views are bound in onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.user_detail_fragment, container, false);
		
		return root;
	}
	
	/**
	 * Records this screen in the static dataHolder each time the fragment resumes.
	 */
	@Override
    public void onResume() {
		super.onResume();
		ConnectionTaskFragment.dataHolder = Screen.USER_DETAIL;
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps userIndex so that onCreate can restore the same user.
		savedInstanceState.putInt("curr_user", userIndex);
        super.onSaveInstanceState(savedInstanceState);
	}
	

	/**
	 * Implemented by the host activity: getConnectionState gates every action, and showProgress is
	 * used only for the tag add request.
	 */
	public interface UserDetailListener {
		public void showProgress(String message, int style, boolean cancelable, int actionType, int actionData);
		public ConnectionState getConnectionState();
    }

}
