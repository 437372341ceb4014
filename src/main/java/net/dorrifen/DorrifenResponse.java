/*
 * Parses a JSON response body from a stream into a result string, an auth result and an item list,
 * using a shared Gson mapper built on first use.
 */
package net.dorrifen;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.cyrora.Charsets;

import java.io.InputStream;
import java.io.InputStreamReader;

public class DorrifenResponse {
	
	public static class AuthResult {
		public String uid;
		public String newSid;
	}

	public static class DorrifenItem {
		public String id;
		public String descr;
		public String codper;
	}

	private static Gson mapper;
	
	public String result;
	
	public AuthResult auth3;

	public DorrifenItem[] dorrifenList;
	
	public static DorrifenResponse fromJson(InputStream source) {
		initMapper();
		// ISO-8859-1 maps each byte to one char, so decoding itself never fails on any input; the
		// reader is not closed here.
		return mapper.fromJson(new InputStreamReader(source, Charsets.LATIN_1), DorrifenResponse.class);
	}

	private static synchronized void initMapper() {
		if (mapper == null) {
			GsonBuilder builder = new GsonBuilder();
			// Expected keys are dashed lower case, for example dorrifen-list fills dorrifenList
			// and new-sid fills newSid.
			builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES);
			builder.setDateFormat("yyyy-MM-dd HH:mm");
			mapper = builder.create();
		}
	}
}
