/*
 * Registers itself at game rate for the rotation-vector sensor and turns each reading into a 4x4
 * rotation matrix passed to a callback. On older platform levels it instead pairs the latest
 * magnetic reading with accelerometer readings to build the matrix.
 */
package com.sdk.network;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class OrientationSensor implements SensorEventListener
{
	private OrientationCallback listener;
	
	public interface OrientationCallback
	{
		void onOrientationChanged(float[] matrix);		
	}
	
	/**
	 * Sixteen floats hold a 4x4 matrix; the same array is handed to the listener on every event
	 * and overwritten by the next.
	 */
	private float [] rotationMatrix = new float [16];		
	private float [] magneticValues = new float [3];
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}
	
	public void onSensorChanged(SensorEvent event)
	{
		if ((event != null) && (event.values != null))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				// Keeps the event's own array for use with the next accelerometer reading.
				magneticValues = event.values;
			} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				SensorManager.getRotationMatrix(rotationMatrix, null, event.values, magneticValues);
			}
			if(listener != null)
				listener.onOrientationChanged(rotationMatrix);
		}
	}
	
	public OrientationSensor(Context context, OrientationCallback listener)
	{
		this.listener = listener;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
	}
}
