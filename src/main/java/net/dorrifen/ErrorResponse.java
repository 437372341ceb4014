/*
 * Parses a JSON error string into echoed request fields, an error code and message, a target and a
 * reason, through a lazily built Gson mapper shared by all calls.
 */
package net.dorrifen;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class ErrorResponse {
	
	private static Gson mapper;
	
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
	
	public static ErrorResponse fromJson(String json) {
		initMapper();
		return mapper.fromJson(json, ErrorResponse.class);
	}
	
	private static synchronized void initMapper() {
		if (mapper == null) {
			GsonBuilder builder = new GsonBuilder();
			// Only capitals are split with dashes, so snake-case fields such as error_code and
			// ip_address are matched under their own names.
			builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES);
			builder.setDateFormat("yyyy-MM-dd HH:mm");
			mapper = builder.create();
		}
	}
}
