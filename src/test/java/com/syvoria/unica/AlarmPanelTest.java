/*
 * Checks that the panel model merges the output setters for one index into a single event, kept
 * apart from that index's motor event.
 */
package com.syvoria.unica;

import static org.junit.Assert.*;

import org.junit.Test;

/** The panel model's rules that the screens rely on. */
public class AlarmPanelTest {

	@Test
	public void outputSettersMergeIntoOneEventPerIndex() {
		AlarmPanel panel = new AlarmPanel();
		panel.setOutputState(3, 1);
		panel.setOutputName(3, "Gate");
		panel.setOutputEnable(3, 1);
		panel.setMotorEvent(3, "Shutter");
		// Three output setters plus one motor setter on index 3 give two events.
		assertEquals(2, panel.events.size());
		AlarmPanel.PanelEvent out = panel.findEvent(3, AlarmPanel.EventType.OUT);
		assertEquals("Gate", out.text);
		assertEquals(AlarmPanel.OutputState.fromCode(1), out.outputState);
		assertEquals("Shutter", panel.findEvent(3, AlarmPanel.EventType.MOTOR).text);
		// An index nothing was set on has no event.
		assertNull(panel.findEvent(4, AlarmPanel.EventType.OUT));
	}
}
