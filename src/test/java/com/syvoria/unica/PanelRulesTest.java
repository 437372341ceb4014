package com.syvoria.unica;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;

/** The command list rule the Commands tab and its list screens rest on (sortCommands at the end of the connect data), and the panel link's reader. */
public class PanelRulesTest {

	@Test
	public void sortCommandsGroupsByTypeOrdersByIndexAndDropsDisabledOutputs() {
		AlarmPanel panel = new AlarmPanel();
		panel.setSmokeGenEvent(1, "Fog");
		panel.setMotorEvent(7, "Gate");
		panel.setOutputEnable(5, 1);
		panel.setProgramEvent(3, "Night");
		panel.setOutputEnable(2, 0);
		panel.setMotorEvent(4, "Shutter");
		panel.setOutputEnable(1, 1);
		// A name alone does not enable an output, so output 9 must stay out of the list, like
		// output 2 with enable 0.
		panel.setOutputName(9, "never enabled");
		ConnectionTaskFragment.panelData = panel;

		new ConnectionTaskFragment().sortCommands();
		StringBuilder order = new StringBuilder();
		for (AlarmPanel.PanelEvent e : panel.events)
			order.append(e.eventType).append(e.index).append(' ');
		// Outputs come first, then program events, motors and smoke generators, each ordered by
		// index whatever the order they were set in.
		assertEquals("OUT1 OUT5 EVPROG3 MOTOR4 MOTOR7 SMOKEGEN1 ", order.toString());
		ArrayList<AlarmPanel.PanelEvent> motors = ConnectionTaskFragment.getCommandsOfType(AlarmPanel.EventType.MOTOR);
		assertEquals("Shutter", motors.get(0).text);
		assertEquals(2, motors.size());
	}

	/** The panel link's reader keeps more than its 20000 bytes of room for a slow reader, and the last bytes before the end. */
	@Test
	public void threadedInputKeepsEveryByteUpToTheEnd() throws Exception {
		byte[] sent = new byte[30000];
		new Random(1).nextBytes(sent);
		ThreadedInputStream in = new ThreadedInputStream(new ByteArrayInputStream(sent));
		// The pause lets the reader's thread take in all 30000 bytes before anything is read, so
		// its room must grow past 20000.
		Thread.sleep(500);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		long end = System.currentTimeMillis() + 10000;
		// Reading stops on the IOException at the end of the stream or after 10 seconds; by then
		// every byte sent must have been read.
		try {
			while (System.currentTimeMillis() < end)
				if (in.available() > 0)
					got.write(buf, 0, in.read(buf, 0, buf.length));
		} catch (IOException endOfStream) {
		}
		assertArrayEquals(sent, got.toByteArray());
	}
}
