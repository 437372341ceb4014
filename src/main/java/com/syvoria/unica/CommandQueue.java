package com.syvoria.unica;

/**
 * The values of the device-settings form while the edit screen is open, so the device list can
 * show what is being edited. Every field starts as null.
 */
public class CommandQueue {

	/**
	 * Fields are package-private, so only code in this package reads or writes them.
	 */
	String model;
	String deviceName;
	String location;
	String communication;
	String code;
	String ip;
	String locIp;
	String phoneNumber;
	String user;
	String password;
}
