package testbed.gui;

/** Receives the new state of a checkbox when the user changes it. */
public interface CheckBoxWriter {
	/**
	 * val is true when the user has just checked the box.
	 */
	void write(boolean val);
}
