package com.syvoria.unica;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.syvoria.almaroma.R;

import java.util.Set;

/**
 * Form of one SMS button of the outputs page (ConnectionTaskFragment.listStore): its label, the
 * output command and the output numbers. SmsFragment saves the item once isReady() accepts the
 * form.
 */
public class AddOutSmsButtonFragment extends Fragment {

    // Define the listener interface
    public interface OnOutSmsButtonListener { }

    /**
     * Set in onCreateView; isReady reads them, so it needs the view to exist.
     */
    private EditText labelEdit;
    private RadioGroup valueGroup;
    private EditText outputsEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_out_sms_button, container, false);

        labelEdit = view.findViewById(R.id.addOutSmsLabel);
        valueGroup = view.findViewById(R.id.addOutSmsValue);
        outputsEdit = view.findViewById(R.id.addOutSmsOutputs);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The form starts from the item being edited, or from the empty new one, after the view
        // state that a reused fragment restores, so the last form's values don't stay.
        PrefEntry entry = ConnectionTaskFragment.listStore;
        labelEdit.setText(entry.name);
        switch (entry.value) {
            case "out_query":
                valueGroup.check(R.id.addOutSmsQuery);
                break;
            case "out_on":
                valueGroup.check(R.id.addOutSmsOn);
                break;
            case "out_off":
                valueGroup.check(R.id.addOutSmsOff);
                break;
            default:
                // An empty or unknown value leaves no command chosen, and isReady refuses the form
                // until one is picked.
                valueGroup.clearCheck();
        }
        // Outputs are shown space-separated, which splitNumbers reads back.
        outputsEdit.setText(TextUtils.join(" ", entry.options));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one each time the fragment resumes.
        ConnectionTaskFragment.dataHolder = Screen.ADD_OUT_SMS_BUTTON;
    }

    /**
     * True when the form has a label, a command and, for on/off, at least one output number; the
     * values are then stored in listStore. The status query sends no output numbers.
     */
    public boolean isReady() {
        String label = labelEdit.getText().toString().trim();
        String value;
        int checked = valueGroup.getCheckedRadioButtonId();

        if (checked == R.id.addOutSmsQuery)
            value = "out_query";
        else if (checked == R.id.addOutSmsOn)
            value = "out_on";
        else if (checked == R.id.addOutSmsOff)
            value = "out_off";
        else
            value = "";

        // The numbers are split before the check, because on and off need at least one output.
        Set<String> outputs = AddHomeSmsButtonFragment.splitNumbers(outputsEdit.getText().toString());

        // The status query passes with no outputs. Any numbers typed for it are still stored in
        // options below.
        if (label.length() == 0 || value.length() == 0 ||
                (!value.equals("out_query") && outputs.isEmpty())) {
            Toast.makeText(getActivity(), R.string.sms_button_incomplete, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Nothing is written until the whole check passes, so a refused form leaves listStore as
        // it was.
        ConnectionTaskFragment.listStore.name = label;
        ConnectionTaskFragment.listStore.value = value;
        ConnectionTaskFragment.listStore.options = outputs;
        return true;
    }
}
