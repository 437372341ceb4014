package com.syvoria.unica;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.almaroma.R;

/**
 * Read-only list of the alarmed / open zones messages the panel sends (panelData.messages, filled
 * by Connect.setListaInfo); Connect refreshes the adapter when the list is complete.
 */
public class InfoAlarmedZoneFragment extends ListFragment {

    // Define the listener interface
    public interface OnInfoAlarmedListener { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list will be filled with this adapter; it wraps the panel's own list, so a notify
        // shows the lines Connect has added.
        AnomaliesFragment.AnomaliesAdapter adapter = new AnomaliesFragment.AnomaliesAdapter(
                getActivity(),
                R.layout.anomalies_list_item,
                ConnectionTaskFragment.panelData.messages);

        // Set once in onCreate. The adapter keeps the list object it was given, so a later
        // replacement of panelData.messages, unlike a change to this list, would not show here.
        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(
                        LayoutInflater inflater,
                        ViewGroup container,
                        Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view itself. As a
        // ListFragment layout, it must contain the ListView with id android:id/list.
        View content = inflater.inflate(R.layout.info_alarmed_zones_fragment, container, false);

        TextView title = content.findViewById(R.id.infoTitleInt);
        title.setText(R.string.info_alarmed_title);

        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one each time the fragment resumes.
        ConnectionTaskFragment.dataHolder = Screen.INFO_ALARMED_ZONE;
    }

}
