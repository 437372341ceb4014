package com.syvoria.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Stand-in for the network video recorder (a device) and the host the app reaches it through: a
 * loopback TCP server. Its name, channel count, users and clip are read from a plain text file
 * (format: stubs/recorder/sample-recorder.txt); every channel streams the clip, an H.264 Annex-B
 * file with an access unit delimiter before each frame, over and over at its frame rate.
 *
 * Protocol (ours; NvrSdkEngine speaks it), one request a connection, a UTF-8 line of
 * TAB-separated fields:
 *   LOGIN user password serial      -> OK session channels name | DENIED
 *   LIVE session channel stream     -> OK width height fps | REFUSED, then frames until the
 *                                      connection closes: int length, byte key (1/0), data
 */
public final class RecorderSimulator implements Closeable {

	private final ServerSocket server;
	private final Map<String, String> users = new HashMap<>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final List<byte[]> frames = new ArrayList<>();
	private final List<Boolean> keys = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private String name = "";
	private int channels, width, height, fps;
	private AtomicIntegerArray sent;
	private volatile boolean closed;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: RecorderSimulator <recorder file> [port, default 80]");
			System.exit(2);
		}
		RecorderSimulator sim = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
		System.out.println("RecorderSimulator: " + args[0] + " on 127.0.0.1:" + sim.getPort());
		while (true)
			Thread.sleep(60000);
	}

	/** Reads the recorder file and listens on 127.0.0.1:port (0: a free port). */
	public static RecorderSimulator start(File recorder, int port) throws IOException {
		return new RecorderSimulator(recorder, port);
	}

	private RecorderSimulator(File recorder, int port) throws IOException {
		load(recorder);
		server = StandInNet.listen(new ServerSocket(), port);
		StandInNet.daemon(this::acceptLoop, "recorder-accept-" + getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Changes (or adds) a user's password, as the recorder's owner would. */
	public synchronized void setPassword(String user, String password) {
		users.put(user, password);
	}

	/** Frames sent so far on a channel (0-based), over all its streams. */
	public int framesSent(int channel) {
		return sent.get(channel);
	}

	@Override
	public void close() {
		closed = true;
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void load(File recorder) throws IOException {
		for (String line : Files.readAllLines(recorder.toPath(), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "name":
					name = f[1];
					break;
				case "channels":
					channels = Integer.parseInt(f[1]);
					break;
				case "user":
					users.put(f[1], f[2]);
					break;
				case "clip":
					splitClip(Files.readAllBytes(new File(recorder.getParentFile(), f[1]).toPath()));
					width = Integer.parseInt(f[2]);
					height = Integer.parseInt(f[3]);
					fps = Integer.parseInt(f[4]);
					break;
				default:
					throw new IOException("unknown line: " + line);
			}
		}
		sent = new AtomicIntegerArray(channels);
	}

	/** Cuts the clip into access units, each starting at an access unit delimiter (NAL type 9). */
	private void splitClip(byte[] clip) {
		int start = -1;
		boolean key = false;
		for (int i = 0; i + 3 < clip.length; i++) {
			if (clip[i] != 0 || clip[i + 1] != 0 || clip[i + 2] != 1)
				continue;
			int begin = i > 0 && clip[i - 1] == 0 ? i - 1 : i;
			int type = clip[i + 3] & 0x1f;
			if (type == 9) {
				if (start >= 0)
					addFrame(clip, start, begin, key);
				start = begin;
				key = false;
			}
			key |= type == 5;
		}
		if (start >= 0)
			addFrame(clip, start, clip.length, key);
	}

	private void addFrame(byte[] clip, int from, int to, boolean key) {
		byte[] frame = new byte[to - from];
		System.arraycopy(clip, from, frame, 0, frame.length);
		frames.add(frame);
		keys.add(key);
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				Socket socket = server.accept();
				StandInNet.daemon(() -> serve(socket), "recorder-session-" + socket.getPort());
			} catch (IOException e) {
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			String[] f = readLine(s.getInputStream()).split("\t");
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			if (f[0].equals("LOGIN") && f.length == 4) {
				if (!f[2].equals(password(f[1]))) {
					reply(out, "DENIED");
					return;
				}
				String session = Long.toHexString(random.nextLong());
				sessions.add(session);
				reply(out, "OK\t" + session + "\t" + channels + "\t" + name);
			} else if (f[0].equals("LIVE") && f.length == 4) {
				int channel = Integer.parseInt(f[2]);
				if (!sessions.contains(f[1]) || channel < 0 || channel >= channels) {
					reply(out, "REFUSED");
					return;
				}
				reply(out, "OK\t" + width + "\t" + height + "\t" + fps);
				stream(out, channel);
			} else
				reply(out, "REFUSED");
		} catch (IOException | RuntimeException | InterruptedException e) {
			// the app closed the stream or sent a bad request
		}
	}

	private synchronized String password(String user) {
		return users.get(user);
	}

	/** Sends the clip's frames over and over at the clip's rate until the connection closes. */
	private void stream(DataOutputStream out, int channel) throws IOException, InterruptedException {
		for (int i = 0; !closed; i = (i + 1) % frames.size()) {
			byte[] frame = frames.get(i);
			out.writeInt(frame.length);
			out.writeByte(keys.get(i) ? 1 : 0);
			out.write(frame);
			out.flush();
			sent.incrementAndGet(channel);
			Thread.sleep(1000 / fps);
		}
	}

	private static void reply(DataOutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Reads one line byte by byte, so nothing after it is consumed. */
	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0)
				throw new EOFException();
			line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8);
	}
}
