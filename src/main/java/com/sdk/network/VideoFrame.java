/*
 * Carries one media buffer with its timing and audio format fields, and serializes it into a flat
 * little-endian packet through ByteUtils.
 */
package com.sdk.network;

import android.util.Log;

public class VideoFrame implements Cloneable
{
	public int sequence;
	public byte[] data;
	public int dataLength;
	public long timestamp;
	public boolean endOfStream;
	
	public int sampleRate;
	public int channels;
	public int bitsPerSample;
	public int format, bufferSize;
	public int index = -1, flags;	
	
	public int getPacketSize()
	{
		// Fixed fields take 45 bytes around the payload: two ints, a long, one flag byte and seven
		// ints; a 100-byte payload gives a 145-byte packet.
		return 4 + 4 + dataLength + 8 + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4;
	}
	
	public VideoFrame clone()
	{
		VideoFrame copy = null;
		try
		{
			// Shallow copy: the clone shares the data array with this frame.
			copy = (VideoFrame) super.clone();
		}
		catch(Exception e)
		{
			Log.e("error", e.toString());
		}
		return copy;
    }
	
	public byte[] toBytes()
	{
		byte[] packetBytes = new byte[getPacketSize()];
		int pos = 0;
		ByteUtils.writeInt(sequence, packetBytes, pos);
		pos += 4;
		ByteUtils.writeInt(dataLength, packetBytes, pos);
		pos += 4;		
		// Only the first dataLength bytes of data are written, so data must hold at least that
		// many.
		System.arraycopy(data, 0, packetBytes, pos, dataLength);
		pos += dataLength;
		ByteUtils.writeLong(timestamp, packetBytes, pos);
		pos += 8;
		packetBytes[pos] = (byte) (endOfStream ? 1 : 0);
		pos += 1;
		ByteUtils.writeInt(sampleRate, packetBytes, pos);
		pos += 4;
		ByteUtils.writeInt(channels, packetBytes, pos);
		pos += 4;
		ByteUtils.writeInt(bitsPerSample, packetBytes, pos);
		pos += 4;
		ByteUtils.writeInt(format, packetBytes, pos);
		pos += 4;
		ByteUtils.writeInt(bufferSize, packetBytes, pos);
		pos += 4;
		ByteUtils.writeInt(index, packetBytes, pos);
		pos += 4;
		ByteUtils.writeInt(flags, packetBytes, pos);
		pos += 4;		
		return packetBytes;
	}
}
