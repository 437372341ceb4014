/*
 * Holds the fields of an authentication request and serializes them to JSON with one Gson mapper
 * that all instances share and that is built on first use. Field names are written exactly as
 * declared. Null fields appear as JSON null instead of being dropped.
 */
package net.dorrifen;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AuthRequest {
	
	private static Gson mapper;
	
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
	
	private static synchronized void initMapper() {
		if (mapper == null) {
			GsonBuilder builder = new GsonBuilder();
			builder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
			builder.serializeNulls();
			mapper = builder.create();
		}
	}
	
	public String toJson() {
		initMapper();
		return mapper.toJson(this);
	}
}
