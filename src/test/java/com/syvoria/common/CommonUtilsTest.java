package com.syvoria.common;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of CommonUtils that the connect, device-list and home jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	/** The panel's "host:port" (pref keyIP, default port 8002) and the tunnel's ipco (default 9001). */
	@Test
	public void addressSplitsIntoHostAndPortWithDefault() {
		// The host is the text before the colon, and the port is the number after it.
		assertEquals("192.168.1.20", CommonUtils.getHost("192.168.1.20:8010"));
		assertEquals(8010, CommonUtils.getPort("192.168.1.20:8010", 8002));
		assertEquals("panel.example", CommonUtils.getHost("panel.example"));
		assertEquals(8002, CommonUtils.getPort("panel.example", 8002));
		// A port that is not a number keeps the text before the colon as the host and falls back
		// to the default port.
		assertEquals("mvs.example", CommonUtils.getHost("mvs.example:x9"));
		assertEquals(9001, CommonUtils.getPort("mvs.example:x9", 9001));
		// An empty port after the colon also gives the default.
		assertEquals(9001, CommonUtils.getPort("mvs.example:", 9001));
		// An unset pref is "": no host, the default port.
		assertEquals("", CommonUtils.getHost(""));
		assertEquals(8002, CommonUtils.getPort("", 8002));
	}
}
