/*
 * Shows the alarm panel's zones from the shared ConnectionTaskFragment.panelData list and lets the
 * user toggle a zone's enable state. Entries whose access is not ZONE_ACCESS_SI are hidden.
 * ZoneAdapter maps each visible row to its index in the full list and stores that index as the tag
 * of the row's enable icon. onListItemClick reads the tag back, stages ReqOrder and ReqValue on
 * the connection, and showConfirmDialog sends the request once the user agrees. The host activity
 * must implement OnZonesListListener, which supplies the connection state and shows progress;
 * updateZoneIcons and refreshList redraw rows after the panel data changes.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.util.ArrayList;

public class ZonesFragment extends android.support.v4.app.ListFragment
{
    /**
     * Host activity, set in onAttach; it is asked for the connection state on each click and shows
     * the progress indicator.
     */
    private OnZonesListListener listener;
    /**
     * Built in onCreate directly over the shared zones list, so refreshList only has to notify it.
     */
    private ZoneAdapter zoneAdapter;
    /**
     * Set by onListItemClick and read later by the dialog's yes button to choose between the radio
     * and the wired enable command.
     */
    private boolean isRfZone;

    /**  Dichiarazione delle interfacce di ascolto delle callback **/
    public interface OnZonesListListener
    {
        ConnectionState getConnectionState();
        /**
         * Called here with an empty message, spinner style, cancelable, and zero action values
         * just before an enable command is sent.
         */
        void showProgress(String message, int style, boolean cancelable, int actionType, int actionData);
    }

    /**
     * The request must already be staged in ReqOrder and ReqValue, because the yes button sends
     * whatever those fields hold at that moment.
     */
    private void showConfirmDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Shows a cancelable spinner, then sends the staged request through the
                        // radio or wired command selected by isRfZone.
                        listener.showProgress("", ProgressDialog.STYLE_SPINNER, true,0,0);
                        if(isRfZone)
                            ConnectionTaskFragment.connection.enableInputRf();
                        else
                            ConnectionTaskFragment.connection.enableInput();
                        break;
                    // No just closes the dialog; ReqOrder and ReqValue keep their values until the
                    // next click overwrites them.
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.titleZoneConfirm));
        // Both buttons share one listener, which tells them apart by the which argument.
        builder.setMessage(getString(R.string.confirm_action))
               .setPositiveButton(getString(R.string.confirm_action_yes), dialogClickListener)
               .setNegativeButton(getString(R.string.confirm_action_no), dialogClickListener)
               .show();
    }


    /**
     * Inflates the info layout and sets its header text; the list rows come from the adapter set
     * in onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Si crea la view inflandola
        View view = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);
        // Si imposta l'intestazione
        TextView title = (TextView) view.findViewById(R.id.infoTitleInt);
        title.setText(R.string.barZones);
        return view;
	}

    /**
     * Rebinds all rows, so getCount and toDataIndex run again and pick up changes in which entries
     * are hidden by access.
     */
    public void refreshList()
    {
        zoneAdapter.notifyDataSetChanged();
    }

    // Funzione chiamata quando si clicca su un item della lista
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Without a connection the click only shows a toast and nothing is staged.
        if(listener.getConnectionState()==ConnectionState.isConnected)
        {
            ImageView enableView = (ImageView) v.findViewById(R.id.zoneEnable);
            // The tag holds the index in the full zones list, not the list position, because
            // hidden entries shift positions.
            int index=(int)enableView.getTag();

            // Le zone radio partono dall'indice 104
            if(index<104) // Zona filare
            {
                isRfZone=false;

                // Toggle: an enabled zone is sent value 0, and any other enable state is sent
                // value 1. ReqOrder is one-based, so index 5 becomes "6".
                if(ConnectionTaskFragment.panelData.zones.get(index).enable== AlarmPanel.ZoneEnable.ZONE_ENABLE_YES)
                {
                    ConnectionTaskFragment.connection.ReqOrder = Integer.toString(index+1);
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                }
                else
                {
                    ConnectionTaskFragment.connection.ReqOrder = Integer.toString(index+1);
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                }
            }
            else // Zona Radio
            {
                isRfZone=true;

                if(ConnectionTaskFragment.panelData.zones.get(index).enable== AlarmPanel.ZoneEnable.ZONE_ENABLE_YES)
                {
                    // Radio zones are numbered from 1 within their own group: index 104 becomes
                    // "1", and index 110 becomes "7".
                    ConnectionTaskFragment.connection.ReqOrder = Integer.toString(index-104+1);
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(0);
                }
                else
                {
                    ConnectionTaskFragment.connection.ReqOrder = Integer.toString(index-104+1);
                    ConnectionTaskFragment.connection.ReqValue = String.valueOf(1);
                }
            }

            // Si conferma l'azione chiudendo/aprendo la zona
            showConfirmDialog();
        }
        else
            Toast.makeText(getActivity().getApplicationContext(), R.string.comConnAbsent, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A context that is not an Activity leaves listener null. An activity that does not
        // implement the interface fails here with a clear message.
        if (context instanceof Activity)
        {
            Activity activity=(Activity)context;
            try {
                listener = (OnZonesListListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnZonesListListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // panelData must be populated before this fragment is created, since the adapter reads its
        // zones list directly.
        zoneAdapter = new ZoneAdapter(getActivity(), R.layout.zones_list_item, ConnectionTaskFragment.panelData.zones);
        setListAdapter(zoneAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Marks the zones screen as current in the shared dataHolder each time the fragment comes
        // to the front.
        ConnectionTaskFragment.dataHolder=Screen.ZONES;
    }

    /**
     * Presents only zones whose access is ZONE_ACCESS_SI and translates list positions to indices
     * in the full list.
     */
    public class ZoneAdapter extends ArrayAdapter<AlarmPanel.ZoneEntry>
    {
        Context context;
        int layoutResId;
        ArrayList<AlarmPanel.ZoneEntry> zones;

        ZoneAdapter(Context context, int layoutResourceId, ArrayList<AlarmPanel.ZoneEntry> list)
        {
            super(context, layoutResourceId, list);
            this.layoutResId=layoutResourceId;
            this.context=context;
            this.zones=list;
        }

        /**
         * Number of hidden entries across the whole list; getCount subtracts it from the size.
         */
        private int countNonAccessZones()
        {
            int noAccessced=0;
            for(int i=0;i< zones.size();i++)
                if(zones.get(i).access != AlarmPanel.ZoneAccess.ZONE_ACCESS_SI) noAccessced++;

            return noAccessced;
        }

        /**
         * Counts hidden entries among indices 0 to position, inclusive.
         */
        private int countNonAccessUpTo(int position)
        {
            int noAccessced=0;
            for(int i=0;i<=position;i++)
                if(zones.get(i).access != AlarmPanel.ZoneAccess.ZONE_ACCESS_SI) noAccessced++;

            return noAccessced;
        }

        /**
         * Skips forward past hidden entries. It starts from the number hidden up to pos and takes
         * one extra step for each further hidden entry it meets. Example with access [SI, no, no,
         * SI] and pos 1: one entry is hidden up to index 1. The first step lands on hidden index
         * 2, so the counter is rewound; the second step lands on index 3, giving 3.
         */
        private int toDataIndex(int pos)
        {
            int output;
            int nonAccessUpTo=countNonAccessUpTo(pos);
            int bias=0;

            for(int i=0;i<nonAccessUpTo;i++)
            {
                bias++;
                // Decrementing i lengthens the loop by one step whenever the step lands on another
                // hidden entry.
                if(zones.get(pos+bias).access != AlarmPanel.ZoneAccess.ZONE_ACCESS_SI) i--;
            }

            output=pos+bias;
            return output;
        }

        @Override
        public int getCount()
        {
            // With no hidden entries this is the full size; with every entry hidden it is 0 and no
            // row is drawn.
            return zones.size()-countNonAccessZones();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            ZoneViewHolder holder;

            // The row is bound to the full-list entry found here, not to the raw position.
            int indexInZones=toDataIndex(position);

            // A new row looks up its child views once and caches them in a holder; a recycled row
            // reuses the holder stored in its tag.
            if (row == null)
            {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResId, parent, false);

                holder = new ZoneViewHolder();
                holder.openIcon = (ImageView) row.findViewById(R.id.zoneOpen);
                holder.lockIcon = (ImageView) row.findViewById(R.id.zoneArmed);
                holder.enableIcon = (ImageView) row.findViewById(R.id.zoneEnable);
                holder.nameText = (TextView) row.findViewById(R.id.zoneName);

                row.setTag(holder);
            }
            else
                holder = (ZoneViewHolder) row.getTag();

            AlarmPanel.ZoneEntry thisZone = zones.get(indexInZones);

            holder.nameText.setText(thisZone.label);

            // Se la zona è abilitata allora la si visualizza normalmente
            if(thisZone.enable== AlarmPanel.ZoneEnable.ZONE_ENABLE_YES)
            {
                // Level drives the door icon: HIGH shows it open, LOW shows it closed, and any
                // other value hides it.
                if (thisZone.level == AlarmPanel.ZoneLevel.ZONE_HIGH)
                {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_aperta);
                    holder.openIcon.setVisibility(View.VISIBLE);
                }
                else if (thisZone.level == AlarmPanel.ZoneLevel.ZONE_LOW)
                {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_chiusa);
                    holder.openIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.openIcon.setImageResource(R.drawable.ic_porta_chiusa);
                    holder.openIcon.setVisibility(View.INVISIBLE);
                }

                // activeState picks the red closed padlock or the green open one; any other value
                // hides it.
                if (thisZone.activeState == AlarmPanel.ZoneActive.ZONE_ACTIVE_YES)
                {
                    holder.lockIcon.setImageResource(R.drawable.ic_lucchetto_rosso_chiuso);
                    holder.lockIcon.setVisibility(View.VISIBLE);
                }
                else if (thisZone.activeState == AlarmPanel.ZoneActive.ZONE_ACTIVE_NO)
                {
                    holder.lockIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                    holder.lockIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.lockIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                    holder.lockIcon.setVisibility(View.INVISIBLE);
                }

                holder.enableIcon.setImageResource(R.drawable.ic_stato_zona_chiuso);
            }

            // Altrimenti la zona è disabilitata
            else
            {
                // A disabled zone shows only the disabled icon, and its lock icon is hidden
                // whatever its activeState.
                holder.openIcon.setImageResource(R.drawable.ic_disabled_zones);
                holder.openIcon.setVisibility(View.VISIBLE);
                holder.lockIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                holder.lockIcon.setVisibility(View.INVISIBLE);
                holder.enableIcon.setImageResource(R.drawable.ic_stato_zona_aperto);
            }

            // Tagging every bound row here lets onListItemClick and updateZoneIcons find the zone
            // index; a recycled row is retagged with its new index.
            holder.enableIcon.setTag(indexInZones);

            return row;
        }

        /**
         * Caches a row's child views so that getView avoids repeated findViewById calls.
         */
        class ZoneViewHolder
        {
            ImageView openIcon;
            ImageView lockIcon;
            ImageView enableIcon;
            TextView nameText;
        }
    }

    // Funzione per aggiornare solo l'icona della zona che si è modificata
    public void updateZoneIcons(int index)
    {
        // Updates only the on-screen row for the given full-list index, using the same icon rules
        // as getView. If that zone is scrolled off screen nothing changes here, and getView shows
        // the new state when the row is bound again.
        ImageView enableIcon, openIcon, lockIcon;
        boolean updateDone;

        updateDone=false;

        // Passa in rassegna tutte le viste degli item della lista finchè non trova quella relativa alla zona che si vuole modificare e poi si interrmpe
        for(int i=0;i<getListView().getChildCount() && !updateDone;i++)
        {
            View v = getListView().getChildAt(i);

            enableIcon = v.findViewById(R.id.zoneEnable);
            openIcon = v.findViewById(R.id.zoneOpen);
            lockIcon = v.findViewById(R.id.zoneArmed);

            // Matches on the enable icon's tag, which holds the full-list index set by getView.
            if((int) enableIcon.getTag()==index)
            {
                if(ConnectionTaskFragment.panelData.zones.get(index).enable== AlarmPanel.ZoneEnable.ZONE_ENABLE_YES)
                {
                    enableIcon.setImageResource(R.drawable.ic_stato_zona_chiuso);

                    if (ConnectionTaskFragment.panelData.zones.get(index).level == AlarmPanel.ZoneLevel.ZONE_HIGH)
                    {
                        openIcon.setImageResource(R.drawable.ic_porta_aperta);
                        openIcon.setVisibility(View.VISIBLE);
                    }
                    else if (ConnectionTaskFragment.panelData.zones.get(index).level == AlarmPanel.ZoneLevel.ZONE_LOW)
                    {
                        openIcon.setImageResource(R.drawable.ic_porta_chiusa);
                        openIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Unlike getView, only the visibility changes here; the previous image
                        // stays set but hidden.
                        openIcon.setVisibility(View.INVISIBLE);
                    }

                    if (ConnectionTaskFragment.panelData.zones.get(index).activeState == AlarmPanel.ZoneActive.ZONE_ACTIVE_YES)
                    {
                        lockIcon.setImageResource(R.drawable.ic_lucchetto_rosso_chiuso);
                        lockIcon.setVisibility(View.VISIBLE);
                    }
                    else if (ConnectionTaskFragment.panelData.zones.get(index).activeState == AlarmPanel.ZoneActive.ZONE_ACTIVE_NO)
                    {
                        lockIcon.setImageResource(R.drawable.ic_lucchetto_verde_aperto);
                        lockIcon.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        lockIcon.setVisibility(View.INVISIBLE);
                    }

                }
                else // Altrimenti la zona è disabilitata
                {
                    enableIcon.setImageResource(R.drawable.ic_stato_zona_aperto);
                    openIcon.setImageResource(R.drawable.ic_disabled_zones);
                    openIcon.setVisibility(View.VISIBLE);
                    lockIcon.setVisibility(View.INVISIBLE);
                }

                // Ends the scan at the first matching row.
                updateDone=true;
            }
        }
    }
}
