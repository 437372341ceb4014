package com.syvoria.stubs;

import com.sdk.interfance.SdkStructs.FrameInfo;
import com.sdk.interfance.nvrsdk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the logic of libnvrsdk, the recorder SDK (not to be had). The C stub
 * stubs/native/nvrsdk.c hands the natives of com.sdk.interfance.nvrsdk that the app calls to the
 * static methods of the same name here.
 *
 * The recorder is reached at the host and port the app names, resolved by the JVM (the hosts
 * file of -Djdk.net.hosts.file points the recorder's name at this machine); the system property
 * "recorder.port", when set, replaces the port. Only a loopback address is ever contacted. It
 * speaks RecorderSimulator's protocol: a login gives a session and the channel count and name,
 * which become the 424-byte little-endian DeviceInfo record; a live play opens its own connection
 * and its reader thread hands each frame to nvrsdk.liveCallBack, filling the FrameInfo given to
 * init (one type-5 video format header first, then type-1 video frames).
 */
public final class NvrSdkEngine {

	/** This stand-in's error codes (getLastError). */
	static final int ERR_PASSWORD = 1, ERR_NETWORK = 2, ERR_LOGIN_ID = 3, ERR_CHANNEL = 4;
	static final int CONNECT_TIMEOUT_MS = 5000;
	static final int DEVICE_INFO_SIZE = 424;

	private static FrameInfo frameInfo;
	private static nvrsdk sdk;
	private static volatile int lastError;
	private static int nextLoginId = 1;
	private static long nextHandle = 1;
	private static final Map<Integer, Login> logins = new HashMap<>();
	private static final Map<Long, Socket> lives = new HashMap<>();

	private NvrSdkEngine() {
	}

	/** A recorder logged in to: where it is and the session it gave. */
	private static final class Login {
		final InetSocketAddress address;
		final String session;

		Login(InetSocketAddress address, String session) {
			this.address = address;
			this.session = session;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Natives of nvrsdk

	/** Keeps the FrameInfo filled before each liveCallBack and the nvrsdk that receives them. */
	public static synchronized boolean init(Object context, Object frame, Object instance) {
		frameInfo = (FrameInfo) frame;
		sdk = (nvrsdk) instance;
		return true;
	}

	/** Logs in as user; the serial names the device behind the host. Gives the DeviceInfo record. */
	public static byte[] loginEx(String host, int port, String user, String password, int timeout,
			String serial, int[] id) {
		InetSocketAddress address = address(host, port);
		if (address == null)
			return fail(ERR_NETWORK);
		String[] reply;
		try (Socket socket = connect(address)) {
			reply = request(socket, "LOGIN", user, password, serial);
		} catch (IOException e) {
			return fail(ERR_NETWORK);
		}
		if (!reply[0].equals("OK") || reply.length < 4)
			return fail(ERR_PASSWORD);
		synchronized (NvrSdkEngine.class) {
			id[0] = nextLoginId++;
			logins.put(id[0], new Login(address, reply[1]));
		}
		return deviceInfo(Integer.parseInt(reply[2]), reply[3], address.getPort());
	}

	public static int getLastError() {
		return lastError;
	}

	/** Opens the live stream of a channel (0-based); gives its handle, 0 on failure. */
	public static long livePlay(int loginId, int channel, int mediaType) {
		Login login;
		synchronized (NvrSdkEngine.class) {
			login = logins.get(loginId);
		}
		if (login == null) {
			lastError = ERR_LOGIN_ID;
			return 0;
		}
		Socket socket;
		String[] reply;
		try {
			socket = connect(login.address);
			reply = request(socket, "LIVE", login.session, Integer.toString(channel),
					Integer.toString(mediaType));
		} catch (IOException e) {
			lastError = ERR_NETWORK;
			return 0;
		}
		if (!reply[0].equals("OK") || reply.length < 4) {
			close(socket);
			lastError = ERR_CHANNEL;
			return 0;
		}
		long handle;
		synchronized (NvrSdkEngine.class) {
			handle = nextHandle++;
			lives.put(handle, socket);
		}
		int width = Integer.parseInt(reply[1]), height = Integer.parseInt(reply[2]);
		int fps = Integer.parseInt(reply[3]);
		StandInNet.daemon(() -> readFrames(socket, handle, channel, width, height, fps), "nvrsdk-live-" + handle);
		return handle;
	}

	public static boolean stopLivePlay(long handle) {
		Socket socket;
		synchronized (NvrSdkEngine.class) {
			socket = lives.remove(handle);
		}
		if (socket == null)
			return false;
		close(socket);
		return true;
	}

	// ---------------------------------------------------------------------------------------
	// Recorder link

	/** The recorder's address; null unless the host resolves to this machine. */
	private static InetSocketAddress address(String host, int port) {
		try {
			InetAddress ip = InetAddress.getByName(host);
			if (!ip.isLoopbackAddress())
				return null;
			return new InetSocketAddress(ip, Integer.getInteger("recorder.port", port));
		} catch (IOException e) {
			return null;
		}
	}

	private static Socket connect(InetSocketAddress address) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(address, CONNECT_TIMEOUT_MS);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	/** Sends one TAB-separated line and reads the one-line reply, split on TAB. */
	private static String[] request(Socket socket, String... fields) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return RecorderSimulator.readLine(socket.getInputStream()).split("\t");
	}

	private static byte[] fail(int error) {
		lastError = error;
		return null;
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** The DeviceInfo record (DeviceInfo.deserialize): channel counts, port and name. */
	private static byte[] deviceInfo(int channels, String name, int port) {
		ByteBuffer b = ByteBuffer.allocate(DEVICE_INFO_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		b.put(0, (byte) channels); // localVideoInputNum
		b.putShort(28, (short) channels); // videoInputNum
		b.putShort(78, (short) port); // devicePort
		byte[] text = name.getBytes(StandardCharsets.UTF_8);
		b.position(88);
		b.put(text, 0, Math.min(text.length, 35)); // deviceName[36], NUL-terminated
		return b.array();
	}

	/** Reads the stream's frames (length, key flag, one access unit) until it is stopped or lost. */
	private static void readFrames(Socket socket, long handle, int channel, int width, int height,
			int fps) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			deliver(handle, channel, width, height, fps, 5, false, 0, bitmapInfoHeader(width, height));
			for (int index = 0; ; index++) {
				byte[] data = new byte[in.readInt()];
				boolean key = in.readByte() == 1;
				in.readFully(data);
				deliver(handle, channel, width, height, fps, 1, key, index, data);
			}
		} catch (IOException e) {
			stopLivePlay(handle);
		}
	}

	/** Fills the shared FrameInfo and calls nvrsdk.liveCallBack, one frame at a time. */
	private static void deliver(long handle, int channel, int width, int height, int fps, int type,
			boolean key, int index, byte[] data) {
		synchronized (NvrSdkEngine.class) {
			if (!lives.containsKey(handle))
				return;
		}
		synchronized (frameInfo) {
			frameInfo.mFrameType = type;
			frameInfo.mLiveHandle = handle;
			frameInfo.chlNodeID = channel;
			frameInfo.nWidth = width;
			frameInfo.nHeight = height;
			frameInfo.ulTimestamp = index * 1000L / fps;
			frameInfo.isKeyFrame = key ? 1 : 0;
			frameInfo.ulFrameIndex = index;
			frameInfo.FrameRate = fps;
			sdk.liveCallBack(frameInfo, data.length, data);
		}
	}

	/** The 40-byte BITMAPINFOHEADER of an H.264 stream (compression FourCC "H264"). */
	private static byte[] bitmapInfoHeader(int width, int height) {
		ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24);
		b.put("H264".getBytes(StandardCharsets.US_ASCII));
		return b.array();
	}
}
