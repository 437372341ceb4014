package com.syvoria.stubs;

import com.syvoria.unica.Connect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Stand-in for the logic of libUnicaProt, the alarm-panel protocol library (not to be had). The
 * C stub stubs/native/unicaprot.c hands every native method of Connect to the static method of
 * the same name here, with the Connect object.
 *
 * Threads: intMain registers a worker for its Connect,
 * calls initLinAppOk(0) on its own thread and then runs the worker loop there for good. The
 * request natives copy Connect's request fields at once, queue them and return. The worker owns
 * the panel link (only through Connect's jConnect/jInternalSend/jInternalRecv/jGetError/
 * jDisconnect), polls it every 10 ms, sends a PING every 10 s and turns the panel's lines
 * (PanelProtocol) into Connect's callbacks. stopThread ends an open session (resDisconnected(0))
 * and calls endedThreadOk(0) from the worker, which keeps running for the next reqConn. reqDisconn logs
 * out and calls resDisconnected(0); a lost link gives resDisconnected(7).
 * Gm8Crypt/Gm8Decrypt run at once on the caller's thread (tokens: see below).
 */
public final class UnicaProtEngine {

	/** Token marker of this stand-in; other tokens are ignored by Gm8Decrypt. */
	static final String TOKEN_PREFIX = "UPT1:";
	static final long LOGIN_TIMEOUT_MS = 10000;
	static final long PING_INTERVAL_MS = 10000;
	static final int RECV_SIZE = 4096;
	/** Marks an image request whose answer is dropped (reqAnnulla). */
	private static final String CANCELLED = new String("cancelled");

	private static final Map<Connect, Worker> workers = new IdentityHashMap<>();

	private UnicaProtEngine() {
	}

	/** One queued native call with the Connect fields copied when it was made. */
	private static final class Request {
		final String name, order, value, filePath, user, passwd, mac;
		final int code;
		final CountDownLatch done;

		Request(Connect c, String name, CountDownLatch done) {
			this.name = name;
			this.order = c.ReqOrder == null ? "" : c.ReqOrder;
			this.value = c.ReqValue == null ? "" : c.ReqValue;
			this.filePath = c.FilePathImage;
			this.user = text(c.UserBB, c.User);
			this.passwd = text(c.PasswdBB, c.Passwd);
			this.mac = c.Mac == null ? "" : c.Mac;
			this.code = c.Code;
			this.done = done;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Natives of Connect

	public static void intMain(Connect c) {
		Worker worker = new Worker(c);
		Worker old;
		synchronized (workers) {
			old = workers.put(c, worker);
		}
		if (old != null) {
			// A second intMain on the same Connect: the old worker closes its session and ends.
			CountDownLatch quit = new CountDownLatch(1);
			old.queue.addFirst(new Request(c, "quit", quit));
			try {
				quit.await(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		c.initLinAppOk(0);
		worker.run();
	}

	public static void Gm8Crypt(Connect c) {
		byte[] payload;
		int index;
		if (c.TokMode == -1) {
			payload = bytes(c.PinBB, c.Pin);
			index = -1;
		} else {
			byte[] u = bytes(c.UserBB, c.User);
			byte[] p = bytes(c.PasswdBB, c.Passwd);
			payload = new byte[u.length + p.length];
			System.arraycopy(u, 0, payload, 0, u.length);
			System.arraycopy(p, 0, payload, u.length, p.length);
			index = c.DeviceIndex;
		}
		c.saveTokenString(index, makeToken(c.Mac == null ? "" : c.Mac, payload));
	}

	public static void Gm8Decrypt(Connect c) {
		String[] macAndPayload = readToken(c.Tok);
		if (macAndPayload == null)
			return; // not a token of ours: ignored, so the app does not wipe its tokens
		String payload = macAndPayload[1];
		int split = Math.max(0, Math.min(c.Luser, payload.length()));
		c.showUsPw(c.Code, payload.substring(0, split), payload.substring(split), macAndPayload[0]);
	}

	public static void stopThread(Connect c) { queue(c, "stopThread"); }

	public static void reqConn(Connect c) { queue(c, "reqConn"); }

	public static void reqDisconn(Connect c) { queue(c, "reqDisconn"); }

	public static void reqAnnulla(Connect c) { queue(c, "reqAnnulla"); }

	public static void requestImmImage2(Connect c) { queue(c, "requestImmImage2"); }

	public static void historyRequestImage(Connect c) { queue(c, "historyRequestImage"); }

	public static void historyRequestImageIndex(Connect c) { queue(c, "historyRequestImageIndex"); }

	public static void historyRequest(Connect c) { queue(c, "historyRequest"); }

	public static void historyRequestNext(Connect c) { queue(c, "historyRequestNext"); }

	public static void setTagCancel(Connect c) { queue(c, "setTagCancel"); }

	public static void setTestManut(Connect c) { queue(c, "setTestManut"); }

	public static void setTestSensorWalk(Connect c) { queue(c, "setTestSensorWalk"); }

	public static void setTestSiren(Connect c) { queue(c, "setTestSiren"); }

	public static void setLocUsrTastDefault(Connect c) { queue(c, "setLocUsrTastDefault"); }

	public static void setLocUsrTastDelete(Connect c) { queue(c, "setLocUsrTastDelete"); }

	public static void setLocUsrRadiocomSet(Connect c) { queue(c, "setLocUsrRadiocomSet"); }

	public static void setLocUsrTagSet(Connect c) { queue(c, "setLocUsrTagSet"); }

	public static void setLocUsrOnDemandSet(Connect c) { queue(c, "setLocUsrOnDemandSet"); }

	public static void setUsrTastDefault(Connect c) { queue(c, "setUsrTastDefault"); }

	public static void setUsrTastDelete(Connect c) { queue(c, "setUsrTastDelete"); }

	public static void setUsrRemAccDefault(Connect c) { queue(c, "setUsrRemAccDefault"); }

	public static void setUsrRemAccDelete(Connect c) { queue(c, "setUsrRemAccDelete"); }

	public static void setUsrRadiocomSet(Connect c) { queue(c, "setUsrRadiocomSet"); }

	public static void setUsrTagCanc(Connect c) { queue(c, "setUsrTagCanc"); }

	public static void changeOutput(Connect c) { queue(c, "changeOutput"); }

	public static void changeEvProg(Connect c) { queue(c, "changeEvProg"); }

	public static void changeSmoke(Connect c) { queue(c, "changeSmoke"); }

	public static void changeMotore(Connect c) { queue(c, "changeMotore"); }

	public static void setUserPwInDevice(Connect c) { queue(c, "setUserPwInDevice"); }

	public static void setUserNameInDevice(Connect c) { queue(c, "setUserNameInDevice"); }

	public static void usrAbilSet(Connect c) { queue(c, "usrAbilSet"); }

	public static void setUsrTag(Connect c) { queue(c, "setUsrTag"); }

	public static void enableInput(Connect c) { queue(c, "enableInput"); }

	public static void enableInputRf(Connect c) { queue(c, "enableInputRf"); }

	public static void armArea(Connect c) { queue(c, "armArea"); }

	public static void cancMemArea(Connect c) { queue(c, "cancMemArea"); }

	private static void queue(Connect c, String name) {
		Worker worker;
		synchronized (workers) {
			worker = workers.get(c);
		}
		if (worker == null) {
			System.err.println("UnicaProt stand-in: " + name + " before intMain, ignored");
			return;
		}
		worker.queue.add(new Request(c, name, null));
	}

	// ---------------------------------------------------------------------------------------
	// Worker: the intMain thread

	private static final class Worker {
		final Connect c;
		final LinkedBlockingDeque<Request> queue = new LinkedBlockingDeque<>();
		final PanelProtocol.LineBuffer lines = new PanelProtocol.LineBuffer();
		final Map<String, Method> callbacks;
		boolean open, loggedIn;
		long loginDeadline, nextPing;
		/** FilePathImage of each image request sent and not answered yet (null: cancelled). */
		final ArrayDeque<String> imagePaths = new ArrayDeque<>();
		/** The image being received; null when none. */
		String imageId, imageFile;
		int imageType;
		StringBuilder imageData;

		Worker(Connect c) {
			this.c = c;
			this.callbacks = callbackTable(c.getClass());
		}

		void run() {
			while (true) {
				Request r;
				try {
					r = queue.poll(open ? 10 : 1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					// The app interrupts only when endedThreadOk came too late; keep serving.
					continue;
				}
				try {
					if (r != null) {
						if (r.name.equals("quit")) {
							closeSession(true);
							r.done.countDown();
							return;
						}
						handle(r);
					}
					if (open) poll();
				} catch (Throwable t) {
					// A callback into a torn-down Activity must not end the worker.
					t.printStackTrace();
				}
			}
		}

		void handle(Request r) {
			switch (r.name) {
				case "reqConn":
					closeSession(true);
					int rc = c.jConnect();
					if (rc != 0) {
						c.resConnected(rc == 161 ? 7 : rc == 162 ? 8 : 3);
						return;
					}
					open = true;
					loggedIn = false;
					lines.clear();
					loginDeadline = System.currentTimeMillis() + LOGIN_TIMEOUT_MS;
					send(PanelProtocol.join("LOGIN", r.code, r.user, r.passwd, r.mac));
					break;
				case "reqDisconn":
					closeSession(true);
					c.resDisconnected(0);
					break;
				case "stopThread":
					if (open) {
						closeSession(true);
						c.resDisconnected(0);
					}
					c.endedThreadOk(0);
					break;
				case "reqAnnulla":
					if (loggedIn) send("CANCEL");
					imageId = null;
					imageData = null;
					for (int i = imagePaths.size(); i > 0; i--) {
						imagePaths.poll();
						imagePaths.add(CANCELLED);
					}
					break;
				default:
					if (!loggedIn) {
						System.err.println("UnicaProt stand-in: " + r.name + " while not connected, ignored");
						return;
					}
					if (r.name.startsWith("historyRequestImage") || r.name.equals("requestImmImage2"))
						imagePaths.add(r.filePath == null ? CANCELLED : r.filePath);
					send(PanelProtocol.join("REQ", r.name, r.order, r.value));
			}
		}

		/** Reads what the panel sent, and checks the link. */
		void poll() {
			while (open) {
				ByteBuffer data = c.jInternalRecv(RECV_SIZE);
				if (data == null) break;
				byte[] b = new byte[data.remaining()];
				data.get(b);
				for (String line : lines.add(b, 0, b.length)) {
					try {
						onLine(PanelProtocol.split(line));
					} catch (RuntimeException e) {
						// One failing callback must not lose the lines after it.
						e.printStackTrace();
					}
					if (!open) break;
				}
			}
			if (!open) return;
			if (c.jGetError() != 0) {
				linkLost();
				return;
			}
			long now = System.currentTimeMillis();
			if (!loggedIn && now > loginDeadline) {
				closeSession(false);
				c.resConnected(7);
			} else if (loggedIn && now >= nextPing) {
				send("PING");
			}
		}

		void onLine(String[] f) {
			switch (f[0]) {
				case "LOGIN_OK":
					loggedIn = true;
					nextPing = System.currentTimeMillis() + PING_INTERVAL_MS;
					c.resConnected(0);
					break;
				case "LOGIN_DENIED":
					closeSession(false);
					c.resConnected(8);
					break;
				case "CB":
					callback(f);
					break;
				case "IMG_BEGIN": {
					// The answer to the oldest image request; a newer image drops one in progress.
					String path = imagePaths.poll();
					imageId = null;
					imageData = null;
					if (path == null || path == CANCELLED) break;
					imageId = f[1];
					imageType = Integer.parseInt(f[2]);
					imageFile = path;
					imageData = new StringBuilder();
					c.setImgSize(imageType, Integer.parseInt(f[3]));
					break;
				}
				case "IMG_DATA":
					if (!f[1].equals(imageId)) break; // cancelled or superseded
					imageData.append(f[3]);
					send(PanelProtocol.join("ACK", f[1], f[2]));
					c.setImagePercentage(f[3].length());
					break;
				case "IMG_END":
					if (!f[1].equals(imageId)) break;
					imageId = null;
					try (FileOutputStream out = new FileOutputStream(imageFile)) {
						out.write(imageData.toString().getBytes(StandardCharsets.ISO_8859_1));
					} catch (IOException | RuntimeException e) {
						System.err.println("UnicaProt stand-in: cannot write " + imageFile + ": " + e);
						c.setImgSize(imageType, 0);
						break;
					}
					imageData = null;
					c.setImmagineDatiReady(imageType);
					break;
				case "IMG_NONE": {
					String path = imagePaths.poll();
					if (path == null || path == CANCELLED) break;
					imageId = null;
					imageData = null;
					c.setImgSize(Integer.parseInt(f[2]), 0);
					break;
				}
				default:
					break; // PONG and anything unknown
			}
		}

		void callback(String[] f) {
			Method m = callbacks.get(f[1] + "/" + (f.length - 2));
			if (m == null) {
				System.err.println("UnicaProt stand-in: no callback " + f[1] + " with " + (f.length - 2) + " arguments");
				return;
			}
			Class<?>[] types = m.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < types.length; i++)
				args[i] = types[i] == int.class ? (Object) Integer.valueOf(f[i + 2]) : f[i + 2];
			try {
				m.invoke(c, args);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(f[1], e.getCause() != null ? e.getCause() : e);
			}
		}

		void send(String line) {
			byte[] b = PanelProtocol.encode(line);
			ByteBuffer bb = ByteBuffer.allocateDirect(b.length);
			bb.put(b);
			bb.position(0);
			c.jInternalSend(bb);
			nextPing = System.currentTimeMillis() + PING_INTERVAL_MS;
		}

		void linkLost() {
			boolean wasLoggedIn = loggedIn;
			closeSession(false);
			if (wasLoggedIn)
				c.resDisconnected(7);
			else
				c.resConnected(7);
		}

		/** Ends the session, if any: a BYE when asked and the link still works, then jDisconnect. */
		void closeSession(boolean bye) {
			if (!open) return;
			if (bye && c.jGetError() == 0) send("BYE");
			c.jDisconnect();
			open = false;
			loggedIn = false;
			imageId = null;
			imageData = null;
			imagePaths.clear();
		}
	}

	/** Connect's public instance methods that take only int and String, by "name/arity". */
	private static Map<String, Method> callbackTable(Class<?> cls) {
		Map<String, Method> table = new HashMap<>();
		for (Method m : cls.getMethods()) {
			int mod = m.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isNative(mod) || m.getReturnType() != void.class
					|| m.getDeclaringClass() == Object.class)
				continue;
			boolean plain = true;
			for (Class<?> t : m.getParameterTypes())
				plain &= t == int.class || t == String.class;
			if (plain)
				table.put(m.getName() + "/" + m.getParameterCount(), m);
		}
		return table;
	}

	// ---------------------------------------------------------------------------------------
	// Credential tokens: "UPT1:" + base64 of [mac length][mac][payload length (2)][payload xor
	// a key stream made from the mac][CRC32 of all before]. The mac travels in the token, so a
	// token made on another device decodes with that device's mac and the app refuses it.

	static String makeToken(String mac, byte[] payload) {
		byte[] m = mac.getBytes(StandardCharsets.ISO_8859_1);
		int macLen = Math.min(m.length, 255);
		byte[] t = new byte[1 + macLen + 2 + payload.length + 4];
		int p = 0;
		t[p++] = (byte) macLen;
		System.arraycopy(m, 0, t, p, macLen);
		p += macLen;
		t[p++] = (byte) (payload.length >> 8);
		t[p++] = (byte) payload.length;
		byte[] key = keyStream(m, macLen, payload.length);
		for (int i = 0; i < payload.length; i++)
			t[p++] = (byte) (payload[i] ^ key[i]);
		CRC32 crc = new CRC32();
		crc.update(t, 0, p);
		long v = crc.getValue();
		for (int s = 24; s >= 0; s -= 8)
			t[p++] = (byte) (v >> s);
		return TOKEN_PREFIX + Base64.getEncoder().encodeToString(t);
	}

	/** {mac, payload} of a token of ours, or null. */
	static String[] readToken(String token) {
		if (token == null || !token.startsWith(TOKEN_PREFIX)) return null;
		byte[] t;
		try {
			t = Base64.getDecoder().decode(token.substring(TOKEN_PREFIX.length()));
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (t.length < 7) return null;
		int macLen = t[0] & 0xFF;
		if (t.length < 1 + macLen + 2 + 4) return null;
		int len = ((t[1 + macLen] & 0xFF) << 8) | (t[2 + macLen] & 0xFF);
		int end = 3 + macLen + len;
		if (t.length != end + 4) return null;
		CRC32 crc = new CRC32();
		crc.update(t, 0, end);
		long v = crc.getValue();
		for (int i = 0; i < 4; i++)
			if (t[end + i] != (byte) (v >> (24 - 8 * i))) return null;
		byte[] m = Arrays.copyOfRange(t, 1, 1 + macLen);
		byte[] key = keyStream(m, macLen, len);
		byte[] payload = new byte[len];
		for (int i = 0; i < len; i++)
			payload[i] = (byte) (t[3 + macLen + i] ^ key[i]);
		return new String[] {new String(m, StandardCharsets.ISO_8859_1), new String(payload, StandardCharsets.ISO_8859_1)};
	}

	private static byte[] keyStream(byte[] mac, int macLen, int n) {
		byte[] key = new byte[n];
		int x = 0x5A;
		for (int i = 0; i < n; i++) {
			x = (x * 31 + (macLen > 0 ? mac[i % macLen] : 0) + i) & 0xFF;
			key[i] = (byte) x;
		}
		return key;
	}

	// ---------------------------------------------------------------------------------------

	/** The bytes of a buffer made by Connect.jstrToC (position 0, no NUL), else of the text. */
	private static byte[] bytes(ByteBuffer bb, String fallback) {
		if (bb == null)
			return fallback == null ? new byte[0] : fallback.getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer d = bb.duplicate();
		d.clear();
		byte[] b = new byte[d.capacity()];
		d.get(b);
		return b;
	}

	private static String text(ByteBuffer bb, String fallback) {
		return new String(bytes(bb, fallback), StandardCharsets.ISO_8859_1);
	}
}
