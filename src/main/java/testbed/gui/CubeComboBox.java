package testbed.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import testbed.Cube;
import testbed.TestbedGUI;

/**
 * Lists the cubes of the world by name and shows the selected one; choosing a cube selects it.
 */
public class CubeComboBox extends JComboBox<Cube> implements UpdatingComponent {
	private static final long serialVersionUID = 1L;
	private final TestbedGUI gui;
	// Set while update() changes the list, whose events are no choice of the user
	private boolean updating = false;

	public CubeComboBox(final TestbedGUI gui) {
		this.gui = gui;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updating)
					gui.setSelectedCube((Cube) getSelectedItem());
			}
		});
		// Fills the list at once instead of waiting for the first refresh.
		update();
	}

	@Override
	public void update() {
		updating = true;
		// Items are rebuilt only when the list differs from the world's cubes in identity or
		// order, so frequent refreshes leave an unchanged list alone.
		boolean same = getItemCount() == gui.world.cubes.size();
		for (int i = 0; same && i < getItemCount(); i++)
			same = getItemAt(i) == gui.world.cubes.get(i);
		if (!same) {
			removeAllItems();
			for (Cube cube : gui.world.cubes)
				addItem(cube);
		}
		// Set even when nothing was rebuilt, so a selection made elsewhere shows; null clears it.
		getModel().setSelectedItem(gui.world.selectedCube);
		updating = false;
	}
}
