package com.syvoria.unica;

import java.util.ArrayList;

/**
 * The button lists of the SMS mode, each starting empty: output buttons (pref
 * "OutSmsButtonArray"), home buttons ("HomeSmsButtonArray") and photo buttons
 * ("PhotoButtonArray").
 */
public class AppConfig {

	/**
	 * These fields are package-private; callers read and change the lists directly.
	 */
	ArrayList<PrefEntry> primaryList = new ArrayList<>();
	ArrayList<StringConfig> secondaryList = new ArrayList<>();
	ArrayList<StringHolder> tertiaryList = new ArrayList<>();
}
