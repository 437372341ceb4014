/*
 * One test drives a panel added in SMS mode from creation to sending. Its home screen lists
 * command buttons, and the add form checks each button and saves it into the first slot's
 * preferences. A long press offers editing, and a tap hands the composed message to an SMS app
 * through an ACTION_VIEW intent. Each menu click or Back is followed by idling the main looper,
 * because fragment changes and the ConnectionTaskFragment.dataHolder screen marker only update
 * once it runs.
 */
package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.syvoria.almaroma.R;

/** An SMS-mode panel's command buttons are added, edited, kept in the slot and sent as text messages. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

	@Test
	public void homeButtonIsAddedKeptAndSentAsSms() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, loggedIn()).setup().get();
		// The phone number +39333123 and the code secret reappear at the end as the sms: address
		// and the installer:secret prefix of the message.
		addDevice(activity, "SMS", R.string.keyPhoneNumber, "+39333123", "secret");
		openFirstDevice(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.HOME_SMS, ConnectionTaskFragment.dataHolder);

		// A form without a command is not saved; a complete one is.
		shadowOf(activity).clickMenuItem(R.id.action_new);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.ADD_HOME_SMS_BUTTON, ConnectionTaskFragment.dataHolder);
		((EditText) activity.findViewById(R.id.addHomeSmsLabel)).setText("Night");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		// With a label but no command checked, saving stays on the form and shows the
		// incomplete-button toast.
		assertEquals(Screen.ADD_HOME_SMS_BUTTON, ConnectionTaskFragment.dataHolder);
		assertEquals(activity.getString(R.string.sms_button_incomplete), ShadowToast.getTextOfLatestToast());
		((RadioGroup) activity.findViewById(R.id.addHomeSmsCode)).check(R.id.addHomeSmsArmAll);
		((EditText) activity.findViewById(R.id.addHomeSmsAreas)).setText("1 03");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.HOME_SMS, ConnectionTaskFragment.dataHolder);
		// The first added device is stored in device_data_0, where the buttons live as one string
		// under HomeSmsButtonArray.
		assertTrue(activity.getSharedPreferences("device_data_0", Context.MODE_PRIVATE)
				.getString("HomeSmsButtonArray", "").contains("Night"));

		// A second New starts from an empty form; Edit of the first shows the first's values.
		shadowOf(activity).clickMenuItem(R.id.action_new);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((EditText) activity.findViewById(R.id.addHomeSmsLabel)).getText().toString());
		// -1 is RadioGroup's value for no checked button, so the form was reset rather than
		// prefilled with Night.
		assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.addHomeSmsCode)).getCheckedRadioButtonId());
		((EditText) activity.findViewById(R.id.addHomeSmsLabel)).setText("Off");
		((RadioGroup) activity.findViewById(R.id.addHomeSmsCode)).check(R.id.addHomeSmsDisarm);
		((EditText) activity.findViewById(R.id.addHomeSmsAreas)).setText("");
		// Disarm with an empty area field is accepted, since the list later holds two buttons.
		shadowOf(activity).clickMenuItem(R.id.action_save);
		shadowOf(Looper.getMainLooper()).idle();
		ListView saved = (ListView) activity.findViewById(R.id.listViewHomeSms);
		// The long press on row 0 opens a dialog whose positive button leads to editing that
		// button.
		saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Night", ((EditText) activity.findViewById(R.id.addHomeSmsLabel)).getText().toString());
		assertEquals(R.id.addHomeSmsArmAll, ((RadioGroup) activity.findViewById(R.id.addHomeSmsCode)).getCheckedRadioButtonId());
		assertEquals("1 03", ((EditText) activity.findViewById(R.id.addHomeSmsAreas)).getText().toString());
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// The button survives leaving and reopening the panel, and a tap hands its text to the SMS app.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Screen.DEVICE_LIST, ConnectionTaskFragment.dataHolder);
		openFirstDevice(activity);
		shadowOf(Looper.getMainLooper()).idle();
		ListView buttons = (ListView) activity.findViewById(R.id.listViewHomeSms);
		assertEquals(2, buttons.getAdapter().getCount());
		assertEquals(View.GONE, buttons.getAdapter().getView(0, null, buttons).findViewById(R.id.command_expand).getVisibility());
		buttons.performItemClick(buttons.getAdapter().getView(0, null, buttons), 0, 0);
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:+39333123", sms.getDataString());
		// Worked through: Night was saved with arm-all and areas "1 03", and the body sent is
		// "installer:secret tot 1 3". So arm-all is written as tot, and the leading zero of 03 is
		// dropped.
		assertEquals("installer:secret tot 1 3", sms.getStringExtra("sms_body"));
	}
}
