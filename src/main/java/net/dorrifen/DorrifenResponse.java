package net.dorrifen;

import b.b.c.d;
import b.b.c.f;
import b.b.c.g;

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

	private static f mapper;
	
	public String result;
	
	public AuthResult auth3;

	public DorrifenItem[] dorrifenList;
	
	public static DorrifenResponse fromJson(InputStream source) {
		initMapper();
		// Bytes are decoded as ISO-8859-1, one character per byte. The stream is not closed here;
		// the caller owns it.
		return mapper.g(new InputStreamReader(source, Charsets.LATIN_1), DorrifenResponse.class);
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
