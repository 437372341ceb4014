package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvoria.almaroma.R;

public class EmptyFragment extends a.b.c.a.i {
    @Override
    public void A0(){
        super.A0();
        updateEmptyMessage();
    }

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_fragment, container, false);
    }
    public void updateEmptyMessage(){
        TextView noDevices = (TextView) m().findViewById(R.id.idNoDevices);
        // The hint is shown only when at least one device exists; pageIndex is set by the device
        // list.
        if(0 < AppState.pageIndex){
            noDevices.setText(R.string.selectDevice);
        }else {
            noDevices.setText("");
        }

    }


    @Override
    public void y0() {
        super.y0();
        AppState.dataHolder = Screen.EMPTY;
    }
}
