package com.syvoria.unica;

// enum used for identifying the currently selected section
public enum Section {HOME, SETTINGS, ABOUT, CAMERAS}
