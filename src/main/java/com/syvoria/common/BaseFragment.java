package com.syvoria.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Support-library Fragment that shows android.preference screens, like the framework's
 * PreferenceFragment. The PreferenceManager is made in onCreate, so a subclass can choose its
 * SharedPreferences file (setSharedPreferencesName) after super.onCreate and before
 * addPreferencesFromResource. The PreferenceManager calls it needs are hidden in the SDK, so they
 * are reached by reflection.
 */
public class BaseFragment extends Fragment {

	// Request codes handed to preferences that start activities begin here.
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager preferenceManager;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The manager is made once per instance, with the activity attached at this point. On
			// failure onCreate throws, so preferenceManager is never left null.
			preferenceManager = PreferenceManager.class
					.getDeclaredConstructor(Activity.class, int.class)
					.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("PreferenceManager cannot be created", e);
		}
	}

	/**
	 * The preferences are shown in a ListView, which is the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new list is made for each view. onDestroyView drops it.
		listView = new ListView(getActivity());
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A screen added in the subclass's onCreate could not be bound then, because the list did
		// not exist yet. It is bound here.
		bindPreferences();
	}

	@Override
	public void onDestroyView() {
		// This is cleared before super, so a later addPreferencesFromResource skips binding to a
		// list that is gone.
		listView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the dialogs the preferences may still show.
		callManager("dispatchActivityDestroy", new Class<?>[0]);
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	/**
	 * Inflates the preference XML into the current screen, reading and writing the
	 * SharedPreferences file the PreferenceManager is set to at this moment.
	 */
	public void addPreferencesFromResource(int preferencesResId) {
		// The current screen is passed as root, so a second resource adds to the same screen. On
		// the first call the root is null.
		PreferenceScreen screen = (PreferenceScreen) callManager("inflateFromResource",
				new Class<?>[] {Context.class, int.class, PreferenceScreen.class},
				getActivity(), preferencesResId, getPreferenceScreen());
		callManager("setPreferences", new Class<?>[] {PreferenceScreen.class}, screen);
		// Before onCreateView the list is null. onActivityCreated does the binding then.
		if (listView != null) bindPreferences();
	}

	public Preference findPreference(CharSequence key) {
		return preferenceManager.findPreference(key);
	}

	private PreferenceScreen getPreferenceScreen() {
		return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
	}

	// Shows the screen's preferences in the list.
	private void bindPreferences() {
		PreferenceScreen screen = getPreferenceScreen();
		if (screen == null || listView == null) return;
		try {
			Method bind = PreferenceScreen.class.getDeclaredMethod("bind", ListView.class);
			bind.setAccessible(true);
			bind.invoke(screen, listView);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("PreferenceScreen.bind not available", e);
		}
	}

	/**
	 * types must match the parameter list exactly. getDeclaredMethod finds only methods declared
	 * on PreferenceManager itself, not inherited ones.
	 */
	private Object callManager(String name, Class<?>[] types, Object... args) {
		try {
			Method method = PreferenceManager.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(preferenceManager, args);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("PreferenceManager." + name + " not available", e);
		}
	}

	// An exception thrown by the called method (an inflate error, for example) is passed on as it is.
	private static RuntimeException rethrow(InvocationTargetException e) {
		Throwable cause = e.getCause();
		if (cause instanceof RuntimeException) return (RuntimeException) cause;
		// An Error is rethrown directly. A checked cause is wrapped in IllegalStateException.
		if (cause instanceof Error) throw (Error) cause;
		return new IllegalStateException(cause);
	}
}
