package com.syvoria.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wire protocol between libUnicaProt and the alarm panel (the real one is not to
 * be had). Ours is plain text: one message per line (ISO-8859-1, ending with '\n'), fields
 * separated by TAB; a TAB, CR, LF or backslash inside a field is written as \t, \r, \n, \\.
 * Used by both sides: UnicaProtEngine (app side) and PanelSimulator (panel side).
 *
 * App to panel:
 *   LOGIN code user password mac      log in (code = panel code, user/password = remote access)
 *   REQ native ReqOrder ReqValue      one request, named after the Connect native that made it
 *   ACK id seq                        image chunk received, send the next one
 *   CANCEL                            stop the image transfer in progress
 *   PING                              heartbeat (every 10 s while logged in)
 *   BYE                               log out; the app closes the socket
 * Panel to app:
 *   LOGIN_OK | LOGIN_DENIED           answer to LOGIN
 *   CB callback arg...                call that callback of Connect (int or text arguments)
 *   IMG_BEGIN id type size            an image follows: size = length of its base64 text
 *   IMG_DATA id seq base64            one chunk (at most CHUNK characters), one per ACK
 *   IMG_END id                        the image is complete
 *   IMG_NONE id type                  no such image
 *   PONG                              answer to PING
 */
public final class PanelProtocol {

	/** Largest base64 chunk of an image in one IMG_DATA line. */
	public static final int CHUNK = 3000;

	private PanelProtocol() {
	}

	/** Joins the fields into one line, without the ending '\n'. */
	public static String join(Object... fields) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append('\t');
			String f = String.valueOf(fields[i]);
			for (int j = 0; j < f.length(); j++) {
				char ch = f.charAt(j);
				switch (ch) {
					case '\\': sb.append("\\\\"); break;
					case '\t': sb.append("\\t"); break;
					case '\n': sb.append("\\n"); break;
					case '\r': sb.append("\\r"); break;
					default: sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	/** Splits one line (without its '\n') into its fields. */
	public static String[] split(String line) {
		List<String> out = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '\t') {
				out.add(sb.toString());
				sb.setLength(0);
			} else if (ch == '\\' && i + 1 < line.length()) {
				char n = line.charAt(++i);
				sb.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else if (ch != '\r') {
				sb.append(ch);
			}
		}
		out.add(sb.toString());
		return out.toArray(new String[0]);
	}

	/** The bytes of a line as sent, with its ending '\n'. */
	public static byte[] encode(String line) {
		return (line + "\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Collects received bytes and gives back the complete lines. */
	public static final class LineBuffer {
		private byte[] buf = new byte[256];
		private int len;

		public List<String> add(byte[] data, int off, int n) {
			List<String> lines = new ArrayList<>();
			for (int i = off; i < off + n; i++) {
				byte b = data[i];
				if (b == '\n') {
					lines.add(new String(buf, 0, len, StandardCharsets.ISO_8859_1));
					len = 0;
				} else {
					if (len == buf.length) {
						byte[] bigger = new byte[buf.length * 2];
						System.arraycopy(buf, 0, bigger, 0, len);
						buf = bigger;
					}
					buf[len++] = b;
				}
			}
			return lines;
		}

		public void clear() {
			len = 0;
		}
	}
}
