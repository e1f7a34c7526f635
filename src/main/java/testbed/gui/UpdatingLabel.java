package testbed.gui;

import Jama.Matrix;

import javax.swing.JLabel;

import shared.CustomMath;

/** A label showing what its reader gives, read again on each update. */
public class UpdatingLabel extends JLabel implements UpdatingComponent {
	private static final long serialVersionUID = 1L;
	private final UpdatingLabelReader reader;

	public UpdatingLabel(UpdatingLabelReader reader) {
		this.reader = reader;
		// Shows the text at once instead of waiting for the first tick.
		update();
	}

	@Override
	public void update() {
		setText(reader.read());
	}

	public static String vectorToString(Matrix vector) {
		// Two decimals, as in "(3.00, 0.00, -8.00)".
		return CustomMath.vectorToString(vector, 2);
	}
}
