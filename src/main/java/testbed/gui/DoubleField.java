package testbed.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A text field holding a number. An entry is confirmed by Enter or by leaving the field; a
 * confirmed number is handed to the writer. Text that is no number, or a negative number where
 * none is allowed, is refused: nothing is written and the last good value is shown again.
 */
public class DoubleField extends JTextField {
	private static final long serialVersionUID = 1L;
	private final boolean allowNegative;
	private final DoubleFieldWriter writer;
	private double value;

	public DoubleField(double defaultValue, boolean allowNegative, DoubleFieldWriter writer) {
		// Shown through float, so no more digits appear than a float holds.
		super(String.valueOf((float) defaultValue));
		this.value = defaultValue;
		this.allowNegative = allowNegative;
		this.writer = writer;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				confirm();
			}
		});
	}

	// Take the entered text, or refuse it
	private void confirm() {
		double entered;
		try {
			entered = Double.parseDouble(getText().trim());
		} catch (NumberFormatException e) {
			// NaN fails the check below, so text that is no number is refused too.
			entered = Double.NaN;
		}
		// parseDouble also reads "Infinity" and "NaN"; isFinite refuses them.
		if (!Double.isFinite(entered) || (entered < 0 && !allowNegative)) {
			setText(String.valueOf((float) value));
		} else if (entered != value) {
			value = entered;
			writer.write(entered);
		}
	}
}
