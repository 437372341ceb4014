package net.cyrora;

import java.nio.charset.Charset;

public final class Charsets {

	/**
	 * ISO 8859_1 alias Latin Alphabet 1 Western European.
	 */
	public static final Charset LATIN_1;
	
	static {
		Charset.forName("US-ASCII");
		// Every Java platform must support ISO-8859-1, so this lookup cannot fail.
		LATIN_1 = Charset.forName("ISO-8859-1");
		Charset.forName("UTF-8");
	}
}
