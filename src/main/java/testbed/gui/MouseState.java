package testbed.gui;

import Jama.Matrix;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import testbed.Cube;
import testbed.Renderer;
import testbed.TestbedGUI;

/**
 * The mouse in the Custom view. A click selects the cube under the pointer; a drag that starts on
 * the selected cube moves it, any other drag turns the view; the wheel moves the view forward and
 * back. The turns and wheel moves are kept until the renderer timer takes them.
 */
public class MouseState implements MouseListener, MouseMotionListener, MouseWheelListener {
	private final TestbedGUI gui;
	private final GLCanvas canvas;
	private int lastX, lastY;
	private Cube draggedCube = null;
	// Pixels dragged to turn the view, and wheel notches, not yet taken
	int turnX = 0, turnY = 0, wheel = 0;

	public MouseState(TestbedGUI gui, GLCanvas canvas) {
		this.gui = gui;
		this.canvas = canvas;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// So that later key events reach the canvas.
		canvas.requestFocusInWindow();
		lastX = e.getX();
		lastY = e.getY();
		// Only a press on the cube that is selected grabs it; the selection itself changes on a
		// click.
		Cube selected = gui.world.selectedCube;
		gui.selectClickedCube(lastX, lastY);
		// The selection call only tests what lies under the pointer: the cube is grabbed if it
		// stayed selected.
		draggedCube = selected != null && gui.world.selectedCube == selected ? selected : null;
		// Put the old selection back; the click event that follows selects for real.
		gui.setSelectedCube(selected);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (draggedCube != null) {
			// The cube follows the pointer on the screen, at its distance from the eye.
			Renderer renderer = gui.getCustomRenderer();
			Matrix onScreen = renderer.worldToOnScreen(draggedCube.pos);
			// The cube's on-screen point moves with the pointer at unchanged depth;
			// onScreenToWorld answers relative to the eye, hence the eye is added.
			draggedCube.pos = renderer.getEye().plus(renderer.onScreenToWorld(onScreen.get(0, 0) + e.getX() - lastX,
					onScreen.get(1, 0) + e.getY() - lastY, onScreen.get(2, 0)));
			// Set only once the cube really moves, not on the press.
			draggedCube.dragging = true;
		} else {
			turnX += e.getX() - lastX;
			turnY += e.getY() - lastY;
		}
		lastX = e.getX();
		lastY = e.getY();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// A drag that turned the view has no cube to let go.
		if (draggedCube != null) {
			draggedCube.dragging = false;
			draggedCube = null;
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		gui.selectClickedCube(e.getX(), e.getY());
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Positive notches, toward the user, move the view back.
		wheel += e.getWheelRotation();
	}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}
}
