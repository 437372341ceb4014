/*
 * Recorder stub whose release does nothing and whose writeFrame always rejects frames by returning
 * false.
 */
package com.sdk.network;


public class RecorderInterface
{
	public void release()
	{
		
	}
	
	public boolean writeFrame(byte[] data, int dataSize, int bufferSize, long timestamp)
	{
		return false;
	}	
}
