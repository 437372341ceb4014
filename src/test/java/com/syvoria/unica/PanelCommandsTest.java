package com.syvoria.unica;

import static com.syvoria.unica.UiDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.syvoria.almaroma.R;

/** On the sample panel: commands sent from the panel screens and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class PanelCommandsTest extends PanelTestBase {

	@Before
	public void connectToPanel() throws Exception {
		// Every test starts connected to the panel simulator.
		connect(activity, panel.getPort());
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	/** Taps a button of the latest dialog. */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		settle();
	}

	/** Types text into the latest dialog's field and confirms it. */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Runs a tap and waits for the toast it brings; returns its text. */
	private static String toastAfter(Runnable tap) throws Exception {
		// Counting toasts rather than comparing text also catches a toast that repeats the
		// previous one.
		int shown = ShadowToast.shownToastCount();
		tap.run();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** An event program, a motor's open button and a confirmed smoke generator each reach the panel (its log) and end in comandoRiuscito's toast; No sends nothing. */
	@Test
	public void programMotorAndSmokeCommands() throws Exception {
		String done = activity.getString(R.string.util_command_success);
		tapOnHomeTab(activity, 1, R.id.cmd_eve_prog);
		assertEquals(done, toastAfter(() -> tapRow(list(), R.id.out_text_view, "Scenario notte")));
		// The simulator logs each command it runs as an event, which lastEvent returns.
		assertEquals("Avvio Scenario notte", panel.lastEvent());
		back();

		tapOnHomeTab(activity, 1, R.id.cmd_motors);
		View motor = row(list(), R.id.out_text_view, "Tapparella soggiorno");
		// The motor's buttons stay hidden until its row is tapped.
		assertEquals(View.GONE, motor.findViewById(R.id.motor_buttons_ll).getVisibility());
		assertEquals(View.VISIBLE, motor.findViewById(R.id.command_expand).getVisibility());
		tapRow(list(), R.id.out_text_view, "Tapparella soggiorno");
		assertEquals(View.VISIBLE, motor.findViewById(R.id.motor_buttons_ll).getVisibility());
		assertEquals(done, toastAfter(() -> motor.findViewById(R.id.mot_butt_open).performClick()));
		assertEquals("Apertura Tapparella soggiorno", panel.lastEvent());
		back();

		tapOnHomeTab(activity, 1, R.id.cmd_smoke);
		tapRow(list(), R.id.out_text_view, "Nebbiogeno negozio");
		press(DialogInterface.BUTTON_NEGATIVE);
		// No shows no progress dialog and sends nothing: the last event is still the motor's.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("Apertura Tapparella soggiorno", panel.lastEvent());
		tapRow(list(), R.id.out_text_view, "Nebbiogeno negozio");
		assertEquals(done, toastAfter(() -> press(DialogInterface.BUTTON_POSITIVE)));
		assertEquals("Attivazione Nebbiogeno negozio", panel.lastEvent());
		// Once the command succeeds, its progress dialog is closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Two different passwords are refused without sending; the name and a confirmed password reach the panel. */
	@Test
	public void remoteAccessNameAndPassword() throws Exception {
		tapOnHomeTab(activity, 4, R.id.sys_utility);
		tap(R.id.llUtilSetPw);
		// Two answers: the password, then its confirmation.
		answer("nuova1");
		answer("nuova2");
		assertEquals(activity.getString(R.string.util_not_match_pw), ShadowToast.getTextOfLatestToast());

		tap(R.id.llUtilSetUser);
		String renamed = activity.getString(R.string.util_res_set_user) + "casa";
		// util_res_set_user ends in ": ", so the toast reads "...: casa".
		assertTrue(renamed.endsWith(": casa"));
		assertEquals(renamed, toastAfter(() -> answer("casa")));
		// the panel answers in order, so a password sent by the mismatch would have been answered by now
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.util_res_set_pw_ok)));

		tap(R.id.llUtilSetPw);
		answer("nuova1");
		assertEquals(activity.getString(R.string.util_res_set_pw_ok), toastAfter(() -> answer("nuova1")));
	}

	/** Keypad code deleted (a second delete is refused) and reset after confirmation; radio remote, tag and on-demand rows follow the panel's status callbacks. */
	@Test
	public void ownCodeRadioTagAndOnDemand() throws Exception {
		tapOnHomeTab(activity, 4, R.id.sys_utility);
		String done = activity.getString(R.string.util_command_success);
		tap(R.id.llLocUsrTastDelete);
		assertEquals(done, toastAfter(() -> press(DialogInterface.BUTTON_POSITIVE)));
		tap(R.id.llLocUsrTastDelete);
		// The code is already deleted, so a second delete is refused; after the reset below,
		// delete works again.
		assertEquals(activity.getString(R.string.errIllegalOperation), toastAfter(() -> press(DialogInterface.BUTTON_POSITIVE)));
		tap(R.id.llLocUsrTastDeafult);
		assertEquals(done, toastAfter(() -> press(DialogInterface.BUTTON_POSITIVE)));
		tap(R.id.llLocUsrTastDelete);
		assertEquals(done, toastAfter(() -> press(DialogInterface.BUTTON_POSITIVE)));

		// the installer's radio remote is enabled: off, then on again
		assertEquals(activity.getString(R.string.util_radiocom_disabil), text(R.id.utilRadioComTv));
		tap(R.id.llRadioCom);
		waitFor(() -> text(R.id.utilRadioComTv).equals(activity.getString(R.string.util_radiocom_abil)));
		tap(R.id.llRadioCom);
		waitFor(() -> text(R.id.utilRadioComTv).equals(activity.getString(R.string.util_radiocom_disabil)));

		// the installer has a tag: remove it (confirmed), then start adding one and cancel before the panel's delay
		assertEquals(activity.getString(R.string.util_tag_del), text(R.id.utilTagTv));
		tap(R.id.llTag);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> text(R.id.utilTagTv).equals(activity.getString(R.string.util_tag_add)));
		tap(R.id.llTag);
		ProgressDialog adding = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(adding.isShowing());
		adding.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		Thread.sleep(2000); // longer than the sample's tagdelay: an enrolment not cancelled would end by now
		settle();
		assertFalse(adding.isShowing());
		assertEquals(activity.getString(R.string.util_tag_add), text(R.id.utilTagTv));

		// A Callable lets waitFor poll the icon until the panel's status callback changes it.
		Callable<Integer> onDemand = () -> iconOf(activity.findViewById(R.id.utilOnDemandImg));
		assertEquals(R.drawable.ic_stato_zona_aperto, (int) onDemand.call());
		tap(R.id.llOnDemand);
		waitFor(() -> onDemand.call() == R.drawable.ic_stato_zona_chiuso);
		tap(R.id.llOnDemand);
		waitFor(() -> onDemand.call() == R.drawable.ic_stato_zona_aperto);
	}

	/** Clearing the garage's alarm memory empties its list when the panel confirms. */
	@Test
	public void clearAreaAlarmMemory() throws Exception {
		tapOnHomeTab(activity, 0, R.id.homeAreeMemAl);
		tap(R.id.mem_alarm_area1);
		// The garage's alarm entry is present before the clear.
		row(list(), R.id.anom_tv, "Porta garage 05/03/2021 14:02");
		tap(R.id.alarmAreaClear);
		waitFor(() -> list().getAdapter().getCount() == 0);
	}

	/** The security company's phone: none stored asks for one; one stored in the vigil settings is called. */
	@Test
	public void callSecurityCompany() throws Exception {
		showHomeTab(activity, 5);
		tap(R.id.rem_center_phone_ll);
		assertEquals(activity.getString(R.string.sumPhoneNumber), ShadowToast.getTextOfLatestToast());
		// With no phone stored, no call is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.action_edit);
		settle();
		((EditTextPreference) ((VigilSettingsFragment) shown(activity)).findPreference("vigil_phone")).setText("0612345678");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		// Saving the vigil settings returns to the home screen.
		waitFor(() -> ConnectionTaskFragment.dataHolder == Screen.HOME);
		showHomeTab(activity, 5);
		assertEquals("0612345678", text(R.id.rem_center_phone_sub));
		// CALL_PHONE is granted before the second tap, which starts ACTION_CALL with the stored
		// number.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		tap(R.id.rem_center_phone_ll);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0612345678", call.getDataString());
	}
}
