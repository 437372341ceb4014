/*
 * Builds a request carrying auth identifiers plus connect-to and query strings, and serializes it
 * to JSON through a shared Gson mapper that is built on first use.
 */
package net.dorrifen;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DorrifenRequest {
	
	public static class AuthInfo {
		public String uid;
		public String sid;
		public String hwname;
	}
	
	private static Gson mapper;
	
	public AuthInfo auth3;
	public String dorrifenConnectTo;
	public String dorrifenQuery;
	
	private static synchronized void initMapper() {
		if (mapper == null) {
			GsonBuilder builder = new GsonBuilder();
			// Capitals are lower-cased and preceded by dashes, so dorrifenConnectTo is written as
			// dorrifen-connect-to; null fields are still written.
			builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES);
			builder.serializeNulls();
			mapper = builder.create();
		}
	}
	
	public String toJson() {
		initMapper();
		return mapper.toJson(this);
	}
}
