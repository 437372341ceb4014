/*
 * Callback contract for reporting a decode's outcome with a reason, its audio or video progress,
 * and its stopping.
 */
package com.sdk.network;

public interface DecodeCallback 
{
	public void onResult(boolean res, final String reason);
	public void onProgress(boolean isVideo, long position, int percent);
	public void onStop();
}
