/*
 * Reports whether external storage is mounted and how many bytes on it are free for use, returning
 * 0 when it is not mounted.
 */
package com.sdk.network;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryUtil
{
	public static boolean isExternalStorageMounted() 
	{
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

	public static long getFreeExternalBytes() 
	{
        if (isExternalStorageMounted()) 
        {
            File dir = Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(dir.getPath());
            long blockSize = fs.getBlockSize();
            long availableBlocks = fs.getAvailableBlocks();
            // Both factors are longs, so the product does not overflow int range.
            return availableBlocks * blockSize;
        }
        return 0;
    }
}
