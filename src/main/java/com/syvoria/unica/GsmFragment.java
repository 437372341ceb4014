/*
 * Fills a GSM status screen from the shared ConnectionTaskFragment.panelData: the title, the view
 * with id idRemainingCredit (given serialNumber), the view idDaysAfter (given panelName) and five
 * signal bars. onResume stores Screen.GSM in the static ConnectionTaskFragment.dataHolder.
 */
package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.syvoria.almaroma.R;
import com.syvoria.common.CommonUtils;

public class GsmFragment extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_gsm, container, false);
		
		TextView fragtitle = root.findViewById(R.id.infoTitleInt);
		fragtitle.setText(R.string.barGsm);
		
		TextView valueView = root.findViewById(R.id.idRemainingCredit);
        valueView.setText(ConnectionTaskFragment.panelData.serialNumber);
        
        valueView = root.findViewById(R.id.idDaysAfter);
        valueView.setText(ConnectionTaskFragment.panelData.panelName);
        
        // Bar i is on when gsmIcon's code is at least i+2, so code 4 lights bars 0 to 2 and code 1
        // lights none.
        for (int i=0; i<5; i++) {
			String name = "idSignalLevel" + '_' + i;
			// Bar ids are looked up by name, idSignalLevel_0 to idSignalLevel_4; a bar missing
			// from the layout is skipped.
			TextView drawableView = root.findViewById(CommonUtils.getResourceId(getActivity(), name, "id"));
			if(drawableView != null)
				drawableView.setBackgroundResource((ConnectionTaskFragment.panelData.gsmIcon.getCode()<(i+2))?R.drawable.background_gsm_off:R.drawable.background_gsm_on);
		}
        
        return root;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		ConnectionTaskFragment.dataHolder = Screen.GSM;
	}
}
