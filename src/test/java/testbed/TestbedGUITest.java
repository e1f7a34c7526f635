/*
 * Drives the whole testbed window through Swing. Each test builds a TestbedGUI and finds
 * components by label text, border title or tab title. It feeds them text, clicks, mouse and key
 * events on the event dispatch thread. It then checks the world, the Custom renderer and the
 * autopilot window. Many checks sleep 100 ms first so that the renderer timer has ticked and
 * refreshed labels and lists. After each test the main frame is closed, and both it and the
 * autopilot window must be gone.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.jogamp.opengl.awt.GLCanvas;

import Jama.Matrix;
import shared.CustomMath;

class TestbedGUITest {
	private TestbedGUI gui;
	private Frame frame;

	@BeforeEach
	void start() throws Exception {
		// As main does, with the local autopilot.
		Constructor<TestbedGUI> constructor = TestbedGUI.class.getDeclaredConstructor(boolean.class, int.class);
		constructor.setAccessible(true);
		gui = constructor.newInstance(false, 0);
		frame = (Frame) SwingUtilities.getWindowAncestor(gui.viewTabs);
		// Until the Custom view is first drawn, its renderer does not know its size.
		for (int i = 0; i < 100 && gui.getCustomRenderer().getWidth() <= 1; i++)
			Thread.sleep(50);
	}

	@AfterEach
	void close() throws Exception {
		// Closing is sent as a window event, the way the title bar's close button sends it. It
		// must dispose both the main frame and the autopilot window.
		onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertFalse(frame.isDisplayable());
		assertNull(autopilotFrame());
	}

	/**
	 * Runs the task on the event dispatch thread and waits for it. A checked exception comes back
	 * wrapped in a RuntimeException. The result passes through a list because the lambda cannot
	 * assign a local variable.
	 */
	static <T> T onEdt(Callable<T> task) throws Exception {
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	/**
	 * Searches the component tree depth-first, each parent before its children, so get(0) on the
	 * result is the first match in that order.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type, test));
		}
		return found;
	}

	// The component beside the first label of that name
	static Component beside(Container root, String label) {
		// This relies on the field or value sitting right after its label in the same container.
		// An unknown label fails at get(0).
		JLabel name = all(root, JLabel.class, l -> label.equals(l.getText())).get(0);
		Container row = name.getParent();
		return row.getComponent(Arrays.asList(row.getComponents()).indexOf(name) + 1);
	}

	/**
	 * The first tabbed pane that has the title wins. An unknown title fails the test.
	 */
	Container tab(String title) {
		for (JTabbedPane tabs : all(frame, JTabbedPane.class, t -> true))
			if (tabs.indexOfTab(title) >= 0)
				return (Container) tabs.getComponentAt(tabs.indexOfTab(title));
		throw new AssertionError(title);
	}

	static void click(Container root, String button) throws Exception {
		// Clicks the first button with that text inside the given container only.
		onEdt(() -> all(root, AbstractButton.class, b -> button.equals(b.getText())).get(0).doClick());
	}

	static void enter(Container root, String field, String text) throws Exception {
		JTextField textField = (JTextField) beside(root, field);
		onEdt(() -> {
			textField.setText(text);
			// postActionEvent fires the field's action listeners the way Enter does, so a
			// DoubleField confirms the text at once.
			textField.postActionEvent();
		});
	}

	String shown(Container root, String label) throws Exception {
		// Wait for a tick of the renderer timer.
		Thread.sleep(100);
		return onEdt(() -> ((JLabel) beside(root, label)).getText());
	}

	static Frame autopilotFrame() {
		// Only a displayable frame counts, so a disposed autopilot window reads as null.
		return Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Simple autopilot") && f.isDisplayable())
				.findFirst().orElse(null);
	}

	GLCanvas customCanvas() {
		// The Custom view's canvas is taken to be the first in the list.
		return gui.canvases.get(0);
	}

	void mouse(int id, int x, int y) throws Exception {
		// Only drags carry the first button's down mask. Press, release and click carry none and
		// have a click count of 1.
		onEdt(() -> customCanvas().dispatchEvent(new MouseEvent(customCanvas(), id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	void key(int id, int keyCode) throws Exception {
		onEdt(() -> customCanvas().dispatchEvent(new KeyEvent(customCanvas(), id, System.currentTimeMillis(), 0, keyCode,
				KeyEvent.CHAR_UNDEFINED)));
	}

	@Test
	void startShowsViewsPanelsDroneAndAutopilotWindow() throws Exception {
		assertTrue(frame.isShowing());
		assertEquals(List.of("Custom", "Chase", "Orthographic", "Autopilot"), titles(gui.viewTabs));
		assertEquals(List.of("Views", "Controls", "Configuration", "Objects"), all(frame, JComponent.class,
				c -> c.getBorder() instanceof TitledBorder).stream().map(c -> ((TitledBorder) c.getBorder()).getTitle()).toList());
		// These are all tabbed panes except the view tabs, in tree order: the configuration tabs
		// come first, then the object tabs.
		List<JTabbedPane> panels = all(frame, JTabbedPane.class, t -> t != gui.viewTabs);
		assertEquals(List.of("Physics", "Structure", "Camera"), titles(panels.get(0)));
		assertEquals(List.of("Drone", "Cubes", "Generate cubes", "Pre-sets"), titles(panels.get(1)));
		// The default drone is steered by the in-process SimpleAutopilot, whose window must be
		// showing.
		assertTrue(gui.world.drone.autopilot instanceof autopilot.SimpleAutopilot);
		assertTrue(autopilotFrame().isShowing());
	}

	static List<String> titles(JTabbedPane tabs) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		return titles;
	}

	@Test
	void timeRateRunsSimulationAndLabelsAndCameraImageFollow() throws Exception {
		// Position is read before Time rate is set to 1, and it must differ 1.5 s later. By then
		// there must be more than 20 updates a second.
		String position = shown(tab("Drone"), "Position");
		enter(frame, "Time rate", "1");
		Thread.sleep(1500);
		assertTrue(Integer.parseInt(shown(frame, "Updates/second")) > 20);
		assertNotEquals(position, shown(tab("Drone"), "Position"));
		assertTrue(onEdt(() -> gui.world.time) > 0.5);
		// The Autopilot tab shows the 200 by 200 camera image in a border of one pixel.
		assertEquals(202, onEdt(() -> gui.autopilotView.getIcon().getIconHeight()));
	}

	static void assertVector(Matrix expected, Matrix actual) {
		assertEquals(0, expected.minus(actual).normInf(), 1e-6, CustomMath.vectorToString(actual));
	}

	@Test
	void wheelDragAndKeysMoveAndTurnTheCustomView() throws Exception {
		Renderer custom = gui.getCustomRenderer();
		Matrix eye = custom.getEye();
		// One notch toward the user moves back by Speed (5) times 0.2 s.
		onEdt(() -> customCanvas().dispatchEvent(new MouseWheelEvent(customCanvas(), MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		// The notch of rotation 1 gives forward = -1 × 5 × 0.2 = -1, one unit back along the
		// direction. An expected eye of +1 in x therefore means the view starts out looking along
		// -x.
		Thread.sleep(100);
		assertVector(eye.plus(CustomMath.vector(1, 0, 0)), custom.getEye());
		// Dragging 200 pixels to the right turns right by 200 * 0.005 s at 45 degrees a second.
		mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
		mouse(MouseEvent.MOUSE_DRAGGED, 210, 10);
		mouse(MouseEvent.MOUSE_RELEASED, 210, 10);
		Thread.sleep(100);
		// The 200 pixels give turnX 200, so yaw = -200 × 0.005 × 45° = -45° and pitch is 0.
		// Turning (-1, 0, 0) by -45° about the vertical gives (-√½, 0, -√½), and up stays (0, 1,
		// 0).
		assertVector(CustomMath.vector(-Math.sqrt(.5), 0, -Math.sqrt(.5)), custom.getDirection());
		assertVector(CustomMath.vector(0, 1, 0), custom.getUp());
		eye = custom.getEye();
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W);
		// Holding W for about 300 ms at speed 5 moves the eye about 1.5. The check asks only for
		// more than 0.5, since the number of ticks varies, and for the move to point along the
		// direction.
		Thread.sleep(300);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_W);
		Thread.sleep(100);
		Matrix moved = custom.getEye().minus(eye);
		assertTrue(moved.norm2() > 0.5);
		assertVector(custom.getDirection(), moved.times(1 / moved.norm2()));
		enter(frame, "Vertical FOV", "60");
		// Vertical FOV is entered in degrees, and the renderer keeps it in radians.
		assertEquals(Math.toRadians(60), custom.FOVY, 1e-9);
	}

	@Test
	void configurationFieldsTakeEffectAndRefuseBadNumbers() throws Exception {
		Container camera = tab("Camera"), physics = tab("Physics");
		enter(camera, "Camera width", "100");
		// The shown camera height follows the entered width and vertical FOV: 100 for width 100,
		// then 67 for width 200 with a vertical FOV of 60.
		assertEquals("100", shown(camera, "Camera height"));
		enter(camera, "Camera width", "200");
		enter(camera, "Vertical FOV", "60");
		assertEquals("67", shown(camera, "Camera height"));
		// Each refused entry leaves the field showing 9.81 again and gravity unchanged, since
		// DoubleField restores the last good value and writes nothing.
		for (String refused : new String[]{"abc", "-1"}) {
			enter(physics, "Gravity", refused);
			assertEquals("9.81", onEdt(() -> ((JTextField) beside(physics, "Gravity")).getText()));
			assertEquals(9.81f, gui.world.getGravity());
		}
		enter(physics, "Gravity", "5");
		assertEquals(5f, gui.world.getGravity());
		enter(physics, "Maximal AOA", "45");
		// Maximal AOA is entered in degrees and stored as a float in radians. Initial velocity
		// must then set the drone's velocity to 20 along -z.
		assertEquals((float) Math.toRadians(45), gui.world.getMaxAOA());
		enter(physics, "Initial velocity", "20");
		assertVector(CustomMath.vector(0, 0, -20), gui.world.drone.v);
		enter(tab("Structure"), "Wing size", "1");
		assertEquals(1f, gui.world.getWingX());
	}

	@Test
	void removeButtonRemovesDroneAndEndsAutopilot() throws Exception {
		// Removing the drone must also dispose the autopilot window.
		click(tab("Drone"), "Remove");
		assertNull(gui.world.drone);
		assertNull(autopilotFrame());
	}

	static List<String> items(JComboBox<?> list) throws Exception {
		// The sleep lets a renderer tick run CubeComboBox.update before the items are read.
		Thread.sleep(100);
		return onEdt(() -> {
			List<String> items = new ArrayList<>();
			for (int i = 0; i < list.getItemCount(); i++)
				items.add(list.getItemAt(i).toString());
			return items;
		});
	}

	@Test
	void cubesAreAddedListedSelectedAndRemoved() throws Exception {
		Container generate = tab("Generate cubes"), cubes = tab("Cubes");
		enter(generate, "Center X", "-1");
		enter(generate, "Center Z", "-8");
		click(generate, "Add cube");
		enter(generate, "Center X", "3");
		click(generate, "Add cube");
		// Center Y stays at its field's default, which the first cube's position shows as 0.
		assertVector(CustomMath.vector(-1, 0, -8), gui.world.cubes.get(0).pos);
		JComboBox<?> list = (JComboBox<?>) beside(cubes, "Select cube");
		assertEquals(List.of("Cube 1", "Cube 2"), items(list));
		// Choosing in the list selects the cube through the combo box's listener. The Cubes tab
		// labels then show its position, hue and saturation to two decimals.
		onEdt(() -> list.setSelectedIndex(1));
		assertSame(gui.world.cubes.get(1), gui.world.selectedCube);
		assertEquals("(3.00, 0.00, -8.00)", shown(cubes, "Position"));
		assertEquals("0.50", shown(cubes, "Hue"));
		assertEquals("1.00", shown(cubes, "Saturation"));
		click(cubes, "Deselect");
		assertNull(gui.world.selectedCube);
		// Cube 1 is selected and removed, which clears the selection and leaves Cube 2.
		onEdt(() -> list.setSelectedIndex(0));
		click(cubes, "Remove");
		assertNull(gui.world.selectedCube);
		assertEquals(List.of("Cube 2"), items(list));
		enter(generate, "Radius", "5");
		enter(generate, "Amount", "10");
		click(generate, "Generate cubes");
		// The ten generated cubes join the one that is left, making 11.
		assertEquals(11, gui.world.cubes.size());
		click(cubes, "Remove all");
		assertEquals(List.of(), items(list));
	}

	@Test
	void clickSelectsDragMovesAndDeleteKeyRemovesCube() throws Exception {
		onEdt(() -> gui.world.addCube(CustomMath.vector(0, 0, -2)));
		Cube cube = gui.world.cubes.get(0);
		Renderer custom = gui.getCustomRenderer();
		Matrix onScreen = custom.worldToOnScreen(cube.pos);
		int x = (int) onScreen.get(0, 0), y = (int) onScreen.get(1, 0);
		// A click 100 pixels below the cube selects nothing, and one on its projected centre
		// selects it. Each click is sent as press, release and click, as a real one arrives.
		for (int[] at : new int[][]{{x, y + 100}, {x, y}}) {
			mouse(MouseEvent.MOUSE_PRESSED, at[0], at[1]);
			mouse(MouseEvent.MOUSE_RELEASED, at[0], at[1]);
			mouse(MouseEvent.MOUSE_CLICKED, at[0], at[1]);
			assertSame(at[1] == y ? cube : null, gui.world.selectedCube);
		}
		// Dragging the selected cube moves it with the pointer at its distance from the eye.
		double depth = onScreen.get(2, 0);
		// The press lands on the cube that is already selected, so MouseState grabs it. Dragging
		// 40 pixels up keeps the cube's distance from the eye and moves it 40 pixels higher on
		// screen, within a pixel.
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_DRAGGED, x, y - 40);
		assertTrue(cube.dragging);
		mouse(MouseEvent.MOUSE_RELEASED, x, y - 40);
		assertFalse(cube.dragging);
		assertEquals(depth, cube.pos.minus(custom.getEye()).norm2(), 1e-6);
		assertEquals(y - 40, custom.worldToOnScreen(cube.pos).get(1, 0), 1);
		assertSame(cube, gui.world.selectedCube);
		// A drag beside it turns the view instead.
		Matrix pos = cube.pos;
		// This press hits no cube, so the drag only adds to turnX. The cube keeps the same
		// position object and stays selected, because mousePressed restores the previous
		// selection.
		mouse(MouseEvent.MOUSE_PRESSED, x, y + 100);
		mouse(MouseEvent.MOUSE_DRAGGED, x + 50, y + 100);
		mouse(MouseEvent.MOUSE_RELEASED, x + 50, y + 100);
		assertSame(pos, cube.pos);
		assertSame(cube, gui.world.selectedCube);
		// wasPressed keeps the press after the key is released, so the next renderer tick removes
		// the selected cube and clears the selection.
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_DELETE);
		Thread.sleep(100);
		assertEquals(List.of(), gui.world.cubes);
		assertNull(gui.world.selectedCube);
	}

	@Test
	void autopilotWindowShowsCameraLogsTasksAndQuits() throws Exception {
		Frame window = autopilotFrame();
		JTextArea log = all(window, JTextArea.class, t -> true).get(0);
		// Each log line starts with a time of day in brackets, two digits each for hours, minutes
		// and seconds, and a space.
		String time = "\\[\\d\\d:\\d\\d:\\d\\d\\] ";
		assertTrue(onEdt(() -> log.getText()).matches(time + "Set task to \"No task\"\n" + time + "Started autopilot!"));
		// After the first task entry is chosen again, the log must still end with the No task
		// line.
		onEdt(() -> all(window, JComboBox.class, c -> true).get(0).setSelectedIndex(0));
		assertTrue(onEdt(() -> log.getText()).endsWith("Set task to \"No task\""));
		enter(frame, "Time rate", "1");
		Thread.sleep(500);
		// Once the simulation runs, exactly one label in the autopilot window shows the 200-pixel
		// camera image with its one-pixel border, 202 wide.
		assertEquals(1, all(window, JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconWidth() == 202).size());
		click(window, "Quit");
		assertFalse(window.isDisplayable());
	}

	@Test
	void quitEndsSimulationAndClosesWindows() throws Exception {
		enter(frame, "Time rate", "1");
		Thread.sleep(200);
		click(frame, "Quit");
		assertFalse(frame.isDisplayable());
		assertNull(autopilotFrame());
		// After Quit the world time must stay the same 200 ms later, so the simulation no longer
		// advances.
		double time = gui.world.time;
		Thread.sleep(200);
		assertEquals(time, gui.world.time);
	}
}
