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

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Form of one SMS button of the home page (ConnectionTaskFragment.zoneStore): its label, the
 * command code and the area numbers the command names. SmsFragment saves the item once isReady()
 * accepts the form.
 */
public class AddHomeSmsButtonFragment extends Fragment {

    // Define the listener interface
    public interface OnHomeSmsButtonListener { }

    /**
     * Set in onCreateView and usable only while the view exists; isReady reads them, so it must
     * not be called before the view is created.
     */
    private EditText labelEdit;
    private RadioGroup codeGroup;
    private EditText areasEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_home_sms_button, container, false);

        labelEdit = view.findViewById(R.id.addHomeSmsLabel);
        codeGroup = view.findViewById(R.id.addHomeSmsCode);
        areasEdit = view.findViewById(R.id.addHomeSmsAreas);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The form starts from the item being edited, or from the empty new one, after the view
        // state that a reused fragment restores, so the last form's values don't stay.
        StringConfig zone = ConnectionTaskFragment.zoneStore;
        labelEdit.setText(zone.label);
        switch (zone.code) {
            case "area_query":
                codeGroup.check(R.id.addHomeSmsAreaQuery);
                break;
            case "arm_all":
                codeGroup.check(R.id.addHomeSmsArmAll);
                break;
            case "arm_perim":
                codeGroup.check(R.id.addHomeSmsArmPerim);
                break;
            case "disarm":
                codeGroup.check(R.id.addHomeSmsDisarm);
                break;
            default:
                // An empty or unknown code leaves no command chosen, so isReady refuses the form
                // until one is picked.
                codeGroup.clearCheck();
        }
        // Areas are shown space-separated, which splitNumbers reads back into the same set.
        areasEdit.setText(TextUtils.join(" ", zone.tags));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one each time the fragment resumes.
        ConnectionTaskFragment.dataHolder = Screen.ADD_HOME_SMS_BUTTON;
    }

    /**
     * True when the form has a label and a command; the values are then stored in zoneStore.
     * Area numbers are optional.
     */
    public boolean isReady() {
        String label = labelEdit.getText().toString().trim();
        String code;
        int checked = codeGroup.getCheckedRadioButtonId();

        if (checked == R.id.addHomeSmsAreaQuery)
            code = "area_query";
        else if (checked == R.id.addHomeSmsArmAll)
            code = "arm_all";
        else if (checked == R.id.addHomeSmsArmPerim)
            code = "arm_perim";
        else if (checked == R.id.addHomeSmsDisarm)
            code = "disarm";
        else
            code = "";

        // The label is trimmed, so whitespace alone counts as empty. On refusal nothing is
        // written, and zoneStore keeps its previous values.
        if (label.length() == 0 || code.length() == 0) {
            Toast.makeText(getActivity(), R.string.sms_button_incomplete, Toast.LENGTH_SHORT).show();
            return false;
        }

        ConnectionTaskFragment.zoneStore.label = label;
        ConnectionTaskFragment.zoneStore.code = code;
        // Area numbers are split only after the form is accepted; for example "1, 3 3" is stored
        // as [1, 3].
        ConnectionTaskFragment.zoneStore.tags = splitNumbers(areasEdit.getText().toString());
        return true;
    }

    /**
     * The field only accepts digits, spaces and commas, so every token is a number.
     */
    static Set<String> splitNumbers(String text) {
        // LinkedHashSet keeps first-seen order and drops repeats, so "3,1,3" becomes [3, 1].
        Set<String> numbers = new LinkedHashSet<String>();
        // A leading separator or empty text makes split return an empty token, which the length
        // check skips, so empty text gives an empty set.
        for (String token : text.split("[ ,]+")) {
            if (token.length() > 0)
                numbers.add(token);
        }
        return numbers;
    }
}
