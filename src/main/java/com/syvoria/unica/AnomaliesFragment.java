/*
 * Shows the panel's user names (ConnectionTaskFragment.panelData.userNames) as a read-only list,
 * one TextView row per name. onAttach only checks that the host activity implements
 * AnomaliesListener, and onCreate binds the adapter before the view exists. onResume records this
 * screen in the shared static ConnectionTaskFragment.dataHolder. AnomaliesAdapter recycles rows
 * through a view holder kept in each row's tag.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syvoria.almaroma.R;

import java.util.ArrayList;

public class AnomaliesFragment extends android.support.v4.app.ListFragment {

    // Define the listener interface
    public interface AnomaliesListener { }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // Only checks that the activity implements the listener
                AnomaliesListener anomaliesListener = (AnomaliesListener) activity;
            } catch (ClassCastException e) {
                // The cast result is discarded, so the check only makes a host activity without
                // the interface fail at attach time rather than later.
                throw new ClassCastException(activity.toString() + " must implement OnAnomaliesEventListener");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list will be filled with this adapter
        AnomaliesAdapter adapter = new AnomaliesAdapter(
                getActivity(),
                R.layout.anomalies_list_item,
                ConnectionTaskFragment.panelData.userNames);

        setListAdapter(adapter);

    }

    /**
     * Fills the single TextView anom_tv of each row with the string at that position. It needs an
     * Activity as context, because getView casts context to Activity to reach its LayoutInflater.
     */
    public static class AnomaliesAdapter extends ArrayAdapter<String> {

        Context context;
        int layoutRes;
        ArrayList<String> items;
        /**
         * One holder field serves every getView call; it is reassigned on each call and read only
         * within that call.
         */
        AnomalyViewHolder holder;

        public AnomaliesAdapter(
                Context context,
                int layoutRes,
                ArrayList<String> items)
        {
            super(context, layoutRes, items);

            this.layoutRes = layoutRes;
            this.context = context;
            // The superclass and items get the same list reference, so the count the superclass
            // reports and the strings getView reads come from one list.
            this.items = items;
        }

        @Override
        public View getView(
            int position,
            View convertView,
            ViewGroup parent)
        {
            View row = convertView;

            // Only a fresh row is inflated and given a holder; a recycled convertView already
            // carries its holder in its tag, so findViewById runs once per row view.
            if(row == null) {
                // LayoutInflater inflate a layout into a corresponding view object
                row = (( Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);

                // Create an object of the custom ViewHolder class
                holder = new AnomalyViewHolder();

                // Assign TextViews to viewHolder
                holder.text = (TextView) row.findViewById(R.id.anom_tv);

                // Assign viewHolder to view
                row.setTag(holder);
            } else {
                holder = (AnomalyViewHolder) row.getTag();
            }

            String item = items.get(position);

            // Set value of TextView
            holder.text.setText(item);

            return row;
        }

        class AnomalyViewHolder {
            TextView text;
        }
    }

    @Override
    public View onCreateView(
                        LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState)
    {
        // ListFragment expects a custom layout to hold a ListView with the id android.R.id.list
        // for the adapter set in onCreate to be shown.
        View content = inflater.inflate(R.layout.anomalies_list_fragment, container, false);

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so returning to this fragment restores the marker that other code
        // reads to know the current screen.
        ConnectionTaskFragment.dataHolder = Screen.ANOMALIES;
    }

}
