/*
 * Plays PCM audio pushed in as VideoFrame buffers: start builds a streaming AudioTrack and
 * launches a playback thread, enqueue appends frames to a lock-guarded list from any thread, and
 * the thread drains that list in order into the track. The running and threadActive flags form the
 * handshake between stop and the thread; stop waits for the thread to leave its loop before
 * emptying the queue and releasing the track. So start must come before enqueue, and stop must
 * come last.
 */
package com.sdk.network;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AudioSink 
{
	private AudioTrack track = null;
	private ArrayList<VideoFrame> queue = null;
	private ReentrantLock lock = null;
	private volatile boolean running = false;
	private volatile boolean threadActive = false;
	
	/**
	 * Frames are dropped until the playback thread has set running, so frames sent just after
	 * start can be lost.
	 */
	public void enqueue(VideoFrame frame)
	{
		ReentrantLock lock = this.lock; // stop may clear the fields meanwhile
		if(lock != null)
		{
			if(running)
			{
				int itemCount = 0;
				lock.lock();
				itemCount = queue != null ? queue.size() : 0;
				lock.unlock();
				// Size is read and the frame is added under separate lock holds, so a frame is
				// refused only once more than 20 are waiting at the moment of the check.
				if(itemCount > 20)
			    {
				    // queue is full: the frame is dropped
			    } else
	    	    {
	    		    lock.lock();
	    		    if(queue != null)
	    		    {
	    	            queue.add(frame);
	    	        }
	    		    lock.unlock();
	    	    }
		    }
		}
	}
	
	public boolean start(int sampleRate, boolean sample16bits, boolean mono)
	{
		// The track's buffer is the platform's minimum for this rate, channel layout and sample
		// width, so the playback thread must keep writing to avoid gaps.
		int minBuffer = AudioTrack.getMinBufferSize(sampleRate, mono ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
				sample16bits ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, 
				mono ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
				sample16bits ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
				minBuffer, AudioTrack.MODE_STREAM);
		if(track == null)
			return false;
		if((lock = new ReentrantLock()) == null)
			return false;
		if((queue = new ArrayList<>()) == null)
			return false;
		track.play();
		startPlaybackThread();
		return true;
	}
	
	void startPlaybackThread()
	{
		Thread th = new Thread("Audio Play Thread")
		{
			public void run()
			{
				running = true;
				while(running && queue != null)
				{
			        int itemCount = 0;
			        lock.lock();
			        itemCount = queue.size();
			        lock.unlock();
			        if(itemCount > 0)
			        {
						lock.lock();
						// Frames are taken from the head, so audio plays in enqueue order; the
						// lock is released before the write, so producers are not held up while
						// the track consumes the bytes.
						VideoFrame frame = queue.get(0);
						queue.remove(0);
						lock.unlock();
						   
						if(frame != null)
						{
							track.write(frame.data, 0, frame.dataLength);
							// Drops the frame's buffer reference once its bytes have been handed
							// to the track.
							frame.data = null;
						}                      
					} else
					{
						SystemClock.sleep(1);
					}
				}
				threadActive = false;
			}
		};
		th.start();
	}
	
	public AudioSink(int param)
	{
		
	}
	
	public void stop()
	{
		if(this.running == true)
		{
			// Set before running is cleared; the playback thread clears it on exit, so this loop ends only
			// after the thread has left its loop.
			threadActive = true;
			running = false;
			while(threadActive == true)
			{
				try
				{
					Thread.sleep(10);
				}
				catch(InterruptedException e)
				{
					Log.v(e.getStackTrace()[0].getMethodName(), e.toString());
				}	
			}
		}
		if(lock != null)
		{
			lock.lock();
			if(queue != null)
			{
				while(queue.size() > 0)
				{
					queue.remove(0);
				}
				queue = null;
			}
			lock.unlock();
			queue = null;
		}
		lock = null;
		if(track != null)
		{
			track.stop();
			track.release();
			track = null;
		}
	}
}
