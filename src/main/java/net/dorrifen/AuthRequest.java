package net.dorrifen;

import b.b.c.d;
import b.b.c.f;
import b.b.c.g;

public class AuthRequest {
	
	private static f mapper;
	
	public String command;
	public String system;
	public String source;
	public String target;
	public String device;
	public String user_name;
	public String user_password;
	public String otp;
	public String fcm_token;
	public String device_app_name;
	public String device_app_version;
	public String device_OS_name;
	public String device_OS_version;
	
	/**
	 * Synchronized so only one built mapper is stored; every later toJson call reuses it.
	 */
	private static synchronized void initMapper() {
		if (mapper == null) {
			g builder = new g();
			builder.e(d.IDENTITY);
			builder.c();
			mapper = builder.b();
		}
	}
	
	public String toJson() {
		initMapper();
		return mapper.q(this);
	}
}
