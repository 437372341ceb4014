/*
 * Writes ints and longs into a byte array at an offset, least-significant byte first, e.g.
 * 0x01020304 becomes 04 03 02 01.
 */
package com.sdk.network;

public class ByteUtils
{
	public static void writeInt(int value, byte[] buffer, int pos) 
    {
        for (int i = 0; i < 4; ++i) 
        {
        	buffer[pos + i] = (byte) (value >> (8 * i));
        }
    }
	
	public static void writeLong(long value, byte[] buffer, int pos)
    {
        for (int i = 0; i < 8; ++i) 
        {
        	buffer[pos + i] = (byte) (value >> (8 * i));
        }
    }
}
