package com.syvoria.unica;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.almaroma.R;
import com.syvoria.common.CommonUtils;

/**
 * The About screen (Section.ABOUT): the application name and its version.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding a fragment with a menu refreshes the action bar, which then shows the About title.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment has no state of its own; the text is rebuilt on each view creation.
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView version = view.findViewById(R.id.aboutVersion);
        // The shown text is the label, one space, then the version string that CommonUtils
        // returns.
        version.setText(getString(R.string.about_version) + " " + CommonUtils.getAppVersion(getActivity()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one, so Back returns to the device list.
        ConnectionTaskFragment.dataHolder = Screen.ABOUT;
    }
}
