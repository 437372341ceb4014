package com.syvoria.common;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syvoria.almaroma.R;

/** The rules of CommonUtils that the connect, device-list and home jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	/** J13: the panel's "host:port" (pref keyIP, default port 8002) and the tunnel's ipco (default 9001). */
	@Test
	public void addressSplitsIntoHostAndPortWithDefault() {
		assertEquals("192.168.1.20", CommonUtils.getHost("192.168.1.20:8010"));
		assertEquals(8010, CommonUtils.getPort("192.168.1.20:8010", 8002));
		assertEquals("panel.example", CommonUtils.getHost("panel.example"));
		assertEquals(8002, CommonUtils.getPort("panel.example", 8002));
		assertEquals("mvs.example", CommonUtils.getHost("mvs.example:x9"));
		assertEquals(9001, CommonUtils.getPort("mvs.example:x9", 9001));
		assertEquals(9001, CommonUtils.getPort("mvs.example:", 9001));
		// An unset pref is "": no host, the default port.
		assertEquals("", CommonUtils.getHost(""));
		assertEquals(8002, CommonUtils.getPort("", 8002));
	}

	/** J01/J06: the device list compares fields that may be null with the model and communication names. */
	@Test
	public void isSameIsNullSafeAndExact() {
		assertTrue(CommonUtils.isSame(null, null));
		assertFalse(CommonUtils.isSame(null, ""));
		assertFalse(CommonUtils.isSame("", null));
		assertTrue(CommonUtils.isSame("Cloud", "Cloud"));
		assertFalse(CommonUtils.isSame("cloud", "Cloud"));
		assertFalse(CommonUtils.stringEquals(null, "Unica"));
	}

	/** J13, J25, J28: the area buttons, history rows and GSM bars are found by names built with their index. */
	@Test
	public void resourceIdIsFoundByBuiltName() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(R.id.idArea3, CommonUtils.getResourceId(context, "idArea" + 3, "id"));
		assertEquals(R.id.history_area14d, CommonUtils.getResourceId(context, "history_area" + 14 + "d", "id"));
		assertEquals(R.id.idSignalLevel_4, CommonUtils.getResourceId(context, "idSignalLevel" + '_' + 4, "id"));
		// Past the last one there is none: the loops stop on 0.
		assertEquals(0, CommonUtils.getResourceId(context, "idArea" + 15, "id"));
	}
}
