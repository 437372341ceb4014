package net.dorrifen;

import b.b.c.d;
import b.b.c.f;
import b.b.c.g;

public class DorrifenRequest {
	
	public static class AuthInfo {
		public String uid;
		public String sid;
		public String hwname;
	}
	
	private static f mapper;
	
	public AuthInfo auth3;
	public String dorrifenConnectTo;
	public String dorrifenQuery;
	
	private static synchronized void initMapper() {
		if (mapper == null) {
			g builder = new g();
			// Built with LOWER_CASE_WITH_DASHES, unlike AuthRequest's IDENTITY, so the two mappers
			// are kept separate.
			builder.e(d.LOWER_CASE_WITH_DASHES);
			builder.c();
			mapper = builder.b();
		}
	}
	
	public String toJson() {
		initMapper();
		return mapper.q(this);
	}
}
