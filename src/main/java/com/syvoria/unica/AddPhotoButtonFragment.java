package com.syvoria.unica;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.syvoria.almaroma.R;

/**
 * Form of one SMS photo button (ConnectionTaskFragment.slotStore): its label, the camera number
 * and the mail number of the "cam<N> mail<M>" command. SmsFragment saves the item once isReady()
 * accepts the form.
 */
public class AddPhotoButtonFragment extends Fragment {

    // Define the listener interface
    public interface OnAddPhotoListener { }

    private EditText labelEdit;
    private EditText cameraEdit;
    private EditText mailEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_photo_button, container, false);

        labelEdit = view.findViewById(R.id.addPhotoLabel);
        cameraEdit = view.findViewById(R.id.addPhotoCamera);
        mailEdit = view.findViewById(R.id.addPhotoMail);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The form starts from the item being edited, or from the empty new one, after the view
        // state that a reused fragment restores, so the last form's values don't stay.
        labelEdit.setText(ConnectionTaskFragment.slotStore.text1);
        // text2 holds the camera number and text3 the mail number.
        cameraEdit.setText(ConnectionTaskFragment.slotStore.text2);
        mailEdit.setText(ConnectionTaskFragment.slotStore.text3);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one each time the fragment resumes.
        ConnectionTaskFragment.dataHolder = Screen.ADD_PHOTO_BUTTON;
    }

    /**
     * True when all three fields are filled in; the values are then stored in slotStore.
     */
    public boolean isReady() {
        String label = labelEdit.getText().toString().trim();
        String camera = cameraEdit.getText().toString().trim();
        String mail = mailEdit.getText().toString().trim();

        // Each field is trimmed, so whitespace alone counts as empty. Camera and mail are stored
        // as text and are not checked to be numbers here.
        if (label.length() == 0 || camera.length() == 0 || mail.length() == 0) {
            Toast.makeText(getActivity(), R.string.sms_button_incomplete, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Written only after all three fields pass, so a refused form leaves slotStore unchanged.
        ConnectionTaskFragment.slotStore.text1 = label;
        ConnectionTaskFragment.slotStore.text2 = camera;
        ConnectionTaskFragment.slotStore.text3 = mail;
        return true;
    }
}
