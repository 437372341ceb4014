/*
 * Package-private callback receiving a single timestamp value per notification.
 */
package com.sdk.network;

interface RenderListener
{
	void onTimestamp(long timestamp);
}
