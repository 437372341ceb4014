package com.syvoria.stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the logic of libH264Decode, the recorder SDK's video decoder and renderer (not to
 * be had; nothing renders here). The C stub stubs/native/h264decode.c hands the natives of
 * com.sdk.mediacodec.H264Decode that the app calls to the static methods of the same name here.
 * A decoder (a handle) takes frames and counts them: a frame is taken when it is H.264 in
 * Annex-B form (it starts with a start code); drawing does nothing.
 */
public final class H264DecodeEngine {

	private static final Map<Long, int[]> frames = new HashMap<>();
	private static long nextHandle = 1;
	private static int total;

	private H264DecodeEngine() {
	}

	/** Reuses a known handle, else makes a decoder. */
	public static synchronized long Initialize(long handle, int format, int width, int height,
			boolean mediaCodec) {
		return frames.containsKey(handle) ? handle : create();
	}

	/** Takes one frame: its length when taken, 0 when it is not an Annex-B frame or the handle is unknown. */
	public static synchronized int DecodeOneFrame(long handle, byte[] data, int offset, int length,
			int deleteBlackBorder, String resolution, boolean allInt, long displayHeight,
			long displayWidth) {
		int[] count = frames.get(handle);
		if (count == null || !annexB(data, offset, length))
			return 0;
		count[0]++;
		total++;
		return length;
	}

	/** The drawing surface may come before the decoder: a handle is made then. */
	public static synchronized long InitGraphics(long handle, int width, int height) {
		return frames.containsKey(handle) ? handle : create();
	}

	public static int OnDrawFrame(long handle, boolean frameInit) {
		return 0;
	}

	/** Frees a decoder; freeing one again fails, as a double free does in the library. */
	public static synchronized void Destroy(long handle) {
		if (frames.remove(handle) == null && handle != 0)
			throw new IllegalStateException("decoder " + handle + " already destroyed");
	}

	/** Frames taken by every decoder of this process. */
	public static synchronized int framesDecoded() {
		return total;
	}

	private static long create() {
		frames.put(nextHandle, new int[1]);
		return nextHandle++;
	}

	private static boolean annexB(byte[] data, int offset, int length) {
		if (data == null || offset < 0 || length < 4 || offset + length > data.length)
			return false;
		int zeros = data[offset + 2] == 0 ? 3 : 2;
		for (int i = 0; i < zeros; i++)
			if (data[offset + i] != 0)
				return false;
		return data[offset + zeros] == 1;
	}
}
