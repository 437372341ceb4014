package net.dorrifen;

import b.b.c.d;
import b.b.c.f;
import b.b.c.g;

public class ErrorResponse {
	
	private static f mapper;
	
	public String command;
	public String system;
	public String source;
	public String device;
	public String otp;
	public Integer port;
	public String ip_address;
	public String user_name;
	public String user_password;
	
	public String error_code;
	public String error_message;
	public String target;
	
	public String reason;
	
	/**
	 * The mapper is built on the first call and shared by every later call from any thread.
	 */
	public static ErrorResponse fromJson(String json) {
		initMapper();
		return mapper.i(json, ErrorResponse.class);
	}
	
	private static synchronized void initMapper() {
		if (mapper == null) {
			g builder = new g();
			builder.e(d.LOWER_CASE_WITH_DASHES);
			builder.d("yyyy-MM-dd HH:mm");
			mapper = builder.b();
		}
	}
}
