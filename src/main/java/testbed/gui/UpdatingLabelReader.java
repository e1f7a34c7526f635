package testbed.gui;

/** Gives the text an {@link UpdatingLabel} shows. */
public interface UpdatingLabelReader {
	/**
	 * Read again on every update; the text replaces what the label showed.
	 */
	String read();
}
