package testbed.gui;

import Jama.Matrix;

import com.jogamp.opengl.awt.GLCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;

import shared.CustomMath;

import testbed.Drone;
import testbed.Renderer;
import testbed.TestbedGUI;

/**
 * At each tick of the renderer timer: moves and turns the Custom view from the keyboard and mouse,
 * refreshes the updating components, redraws the views and shows the drone's camera image.
 * Keys: W/S forward and back, A/D left and right, E/Q up and down, the arrows turn, Delete removes
 * the selected cube.
 */
public class RendererTimerListener implements ActionListener {
	/** In radians per second. */
	public static double defaultAngularSpeed = Math.toRadians(45);
	/** Seconds of movement at the speed that one notch of the mouse wheel gives. */
	private static final double wheelTime = 0.2;
	/** Seconds of turning at the angular speed that one pixel of dragging gives. */
	private static final double dragTime = 0.005;

	private final TestbedGUI gui;
	private final KeyboardState keys;
	private final MouseState mouse;
	/**
	 * Units and radians per second; at speed 5, one wheel notch moves 5 * 0.2 = 1 unit.
	 */
	private double speed = 5, angularSpeed = defaultAngularSpeed;
	/**
	 * Null until initializeDirection runs, which must happen before the first tick.
	 */
	private Matrix direction, up;

	public RendererTimerListener(TestbedGUI gui, KeyboardState keys, MouseState mouse) {
		this.gui = gui;
		this.keys = keys;
		this.mouse = mouse;
	}

	/** In units per second. */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/** In radians per second. */
	public void setAngularSpeed(double angularSpeed) {
		this.angularSpeed = angularSpeed;
	}

	/** Start navigating from the Custom renderer's current direction and up. */
	public void initializeDirection() {
		direction = CustomMath.normalize(gui.getCustomRenderer().getDirection());
		up = CustomMath.normalize(gui.getCustomRenderer().getUp());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Each tick counts as 1/FPS seconds, however much time really passed.
		navigate(1 / TestbedGUI.FPS);
		// Delete acts once per press, not for as long as it is held.
		if (keys.wasPressed(KeyEvent.VK_DELETE)) {
			gui.removeSelectedCube();
			gui.setSelectedCube(null);
		}
		// After the removal, so the components already show the cube gone.
		for (UpdatingComponent component : gui.worldUpdatingComponents)
			component.update();
		for (GLCanvas canvas : gui.canvases)
			canvas.display();
		Drone drone = gui.world.drone;
		if (drone != null)
			gui.autopilotView.setIcon(new ImageIcon(TestbedGUI.arrayToBufferedImage(drone.getImage(), gui.world.getNbColumns(), true)));
	}

	// Move and turn the Custom view by what the keys held for the given time and the mouse ask
	private void navigate(double time) {
		Renderer renderer = gui.getCustomRenderer();
		// Taken before the turn; the pitch below turns about this right.
		Matrix right = CustomMath.crossProduct(direction, up);
		// One wheel notch toward the user gives forward = -1 * 5 * 0.2 = -1, one unit back.
		double forward = axis(KeyEvent.VK_W, KeyEvent.VK_S) * speed * time - mouse.wheel * speed * wheelTime;
		renderer.moveCamera(direction.times(forward)
				.plus(right.times(axis(KeyEvent.VK_D, KeyEvent.VK_A) * speed * time))
				.plus(up.times(axis(KeyEvent.VK_E, KeyEvent.VK_Q) * speed * time)));
		// Dragging 200 pixels right gives -200 * 0.005 * 45° = -45°, turning a view along -x to
		// (-0.71, 0, -0.71).
		double yaw = (axis(KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT) * time - mouse.turnX * dragTime) * angularSpeed;
		double pitch = (axis(KeyEvent.VK_UP, KeyEvent.VK_DOWN) * time - mouse.turnY * dragTime) * angularSpeed;
		// Cleared once used, so the next tick does not move or turn by them again.
		mouse.wheel = mouse.turnX = mouse.turnY = 0;
		// Yaw turns about the vertical, pitch about the view's right.
		Matrix turn = CustomMath.quatMul(CustomMath.axisAngleToQuaternion(CustomMath.vector(0, yaw, 0)),
				CustomMath.axisAngleToQuaternion(right.times(pitch)));
		// direction and up take the same turn, so they stay perpendicular and of unit length, up
		// to rounding.
		direction = CustomMath.rotate(direction, turn);
		up = CustomMath.rotate(up, turn);
		renderer.setDirection(direction);
		renderer.setUp(up);
	}

	// 1 while the first key is held, -1 while the second is, 0 for both or neither
	private int axis(int positiveKey, int negativeKey) {
		return (keys.isHeld(positiveKey) ? 1 : 0) - (keys.isHeld(negativeKey) ? 1 : 0);
	}
}
