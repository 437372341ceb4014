/*
 * Placeholder pane that prompts the user to pick a device when at least one exists, shows no text
 * otherwise, and marks the current screen as EMPTY while resumed.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.almaroma.R;

public class EmptyFragment extends android.support.v4.app.Fragment {
    @Override
    public void onStart(){
        super.onStart();
        updateEmptyMessage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
    /**
     * Finds the text view among the activity's views, so it must run once this fragment's view is
     * attached, as in onStart; the count comes from pageIndex set by the device list.
     */
    public void updateEmptyMessage(){
        TextView noDevices = getActivity().findViewById(R.id.idNoDevices);
        if(0 < ConnectionTaskFragment.pageIndex){
            noDevices.setText(R.string.selectDevice);
        }else {
            noDevices.setText("");
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        ConnectionTaskFragment.dataHolder = Screen.EMPTY;
    }
}
