package testbed.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import testbed.TestbedGUI;

/** Lets the world catch up with the real time at each tick of the world timer. */
public class WorldTimerListener implements ActionListener {
	private final TestbedGUI gui;

	public WorldTimerListener(TestbedGUI gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// How many updates the real time calls for is left to the world.
		gui.world.generateUpdates();
	}
}
