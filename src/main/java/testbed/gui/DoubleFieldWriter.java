package testbed.gui;

/** Receives the number that the user has entered in a {@link DoubleField}. */
public interface DoubleFieldWriter {
	/**
	 * Only finite, changed numbers, and negatives only where the field allows them.
	 */
	void write(double val);
}
