package testbed.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashSet;

/** Knows which keys are held down, and which were pressed since they were last asked for. */
public class KeyboardState implements KeyListener {
	private final HashSet<Integer> held = new HashSet<Integer>();
	private final HashSet<Integer> pressed = new HashSet<Integer>();

	public boolean isHeld(int keyCode) {
		return held.contains(keyCode);
	}

	/** Whether the key was pressed since the last call for it. */
	public boolean wasPressed(int keyCode) {
		// Removing the key reports each press to one call only; a press nobody asked about waits
		// until asked for.
		return pressed.remove(keyCode);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		held.add(e.getKeyCode());
		pressed.add(e.getKeyCode());
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// pressed is left alone, so a tap released before the next ask is still seen.
		held.remove(e.getKeyCode());
	}

	@Override
	public void keyTyped(KeyEvent e) {}
}
