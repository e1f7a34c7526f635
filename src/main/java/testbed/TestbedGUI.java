/*
 * Builds the testbed window: a row of tabbed OpenGL views (a free-moving custom camera, a chase
 * view, two stacked orthographic views) plus an autopilot image tab, above three columns of
 * controls wired to a World. Construction shares one working panel, subPanel, and a row counter.
 * Helper methods append labels, fields and buttons at the current row, then pushTab or
 * pushSubPanel hands the finished panel off and starts a new one. Renderers and canvases grow in
 * step so that renderer i draws on canvas i. Two Swing timers then drive rendering and simulation
 * updates. Clicking in the custom view selects the nearest cube hit by a ray from that renderer's
 * eye.
 */
package testbed;

import Jama.Matrix;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

import shared.CustomMath;

import testbed.gui.CheckBoxWriter;
import testbed.gui.CubeComboBox;
import testbed.gui.DoubleField;
import testbed.gui.DoubleFieldWriter;
import testbed.gui.KeyboardState;
import testbed.gui.MouseState;
import testbed.gui.RendererTimerListener;
import testbed.gui.UpdatingComponent;
import testbed.gui.UpdatingLabel;
import testbed.gui.UpdatingLabelReader;
import testbed.gui.WorldTimerListener;

public class TestbedGUI {
	private JFrame frame;
	public JTabbedPane viewTabs;
	/**
	 * Index 0 is the custom renderer, 1 the chase renderer, 2 and 3 the orthographic ones;
	 * getCustomRenderer relies on index 0.
	 */
	private ArrayList<Renderer> renderers = new ArrayList<Renderer>();
	/**
	 * Must be filled in the same order as renderers, because the constructor's listener loop pairs
	 * canvases.get(i) with renderers.get(i).
	 */
	public ArrayList<GLCanvas> canvases = new ArrayList<GLCanvas>();
	public JLabel autopilotView;
	
	public World world;
	/**
	 * Holds every UpdatingLabel and the cube combo box; setSelectedCube calls update on each of
	 * them so they show the new selection.
	 */
	public ArrayList<UpdatingComponent> worldUpdatingComponents = new ArrayList<UpdatingComponent>();
	public ArrayList<DoubleField> droneUpdatingFields = new ArrayList<DoubleField>();

	// FPS limit
	public static final double FPS = 60.0;
	
	// UPS limit
	private static final double UPS = 100.0;
	
	// GUI stuff
	private ArrayList<Component> controlPanel = new ArrayList<Component>();
	/**
	 * The panel currently being filled by the add helpers; pushTab and pushSubPanel replace it
	 * with a fresh empty panel.
	 */
	private JPanel subPanel = new JPanel(new GridBagLayout());
	/**
	 * GridBag row where the next control goes inside subPanel; helpers that finish a row increment
	 * it, and pushing a panel resets it to 0.
	 */
	private int row = 0;
	private static final int windowWidth = 1280;
	private static final int windowHeight = 720;
	/**
	 * Horizontal weight of the label column; the value column gets 1 - 0.6 = 0.4.
	 */
	private static final double relLabelSpace = 0.6;
	/**
	 * Five RGBA entries, the same count as the display vectors from getDisplayVectors and the
	 * flags in showDisplayVectors.
	 */
	protected static final float[][] displayVectorColors = {{1.0f, 0.0f, 0.0f, 1.0f}, {0.0f, 1.0f, 0.0f, 1.0f}, {0.0f, 0.0f, 1.0f, 1.0f}, {1.0f, 1.0f, 0.0f, 1.0f}, {1.0f, 0.0f, 1.0f, 1.0f}};
	
	// Timers
	private Timer rendererTimer;
	/**
	 * Created before setWorld is first called, since setWorld calls its initializeDirection.
	 */
	public RendererTimerListener rendererTimerListener;
	private Timer worldTimer;
	
	// Options
	protected boolean showSkyBox = false;
	/**
	 * One flag per display vector, indexed like the names array built for the Drone tab; all start
	 * false.
	 */
	protected boolean showDisplayVectors[] = new boolean[5];
	protected boolean showUnitVectors = true;
	/**
	 * Centre used by both Add cube and Generate cubes, changed in place by the Center X/Y/Z
	 * fields.
	 */
	private Matrix addCubePos = CustomMath.vector(0, 0, 0);
	private int addCubeAmount = 0;
	private double addCubeRadius = 0.0;
	
	
	/**
	 * Any argument turns on socket mode and is parsed as the port, e.g. "5000" gives useSocket
	 * true and port 5000; with no arguments the port is 0. A non-numeric argument throws
	 * NumberFormatException.
	 */
	public static void main(String[] args) {
		new TestbedGUI(args.length > 0, args.length > 0 ? Integer.parseInt(args[0]) : 0);
	}
	
	/**
	 * Order matters: renderers and canvases first, then rendererTimerListener, then setWorld, then
	 * controls that read world values, and the timers only start once the frame is shown.
	 */
	private TestbedGUI(boolean useSocket, int port) {
		// Initialize views
		viewTabs = new JTabbedPane();
		addBorder(viewTabs, "Views");
		
		renderers.add(new Renderer(Renderer.RendererType.CUSTOM, this));
		addCanvas();
		// Keyboard and mouse input is attached only to the custom canvas; the other views have no
		// listeners here.
		KeyboardState keys = new KeyboardState();
		getCustomCanvas().addKeyListener(keys);
		MouseState mouse = new MouseState(this, getCustomCanvas());
		getCustomCanvas().addMouseListener(mouse);
		getCustomCanvas().addMouseMotionListener(mouse);
		getCustomCanvas().addMouseWheelListener(mouse);
		rendererTimerListener = new RendererTimerListener(this, keys, mouse);
		// Delay is 1000 / 60 = 16.67, rounded to 17 ms; the world timer below uses 1000 / 100 = 10
		// ms.
		rendererTimer = new Timer((int) Math.round(1000.0 / FPS), rendererTimerListener);
		worldTimer = new Timer((int) Math.round(1000.0 / UPS), new WorldTimerListener(this));
		addComponent(subPanel, getCustomCanvas(), 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH);
		pushTab(viewTabs, "Custom");
		
		renderers.add(new Renderer(Renderer.RendererType.CHASE, this));
		addCanvas();
		addComponent(subPanel, canvases.get(1), 0, 0, 1, 1, 1, 1, GridBagConstraints.BOTH);
		pushTab(viewTabs, "Chase");

		double worldWidth = 200.0;
		renderers.add(new Renderer(Renderer.RendererType.ORTHOGRAPHIC, this));
		// Two canvases are created back to back because the Orthographic tab shows two views;
		// renderer 3 is added after them, which keeps indices 2 and 3 matched.
		addCanvas();
		addCanvas();
		// Both orthographic renderers sit at z = -100 (half of worldWidth 200) and differ only in
		// the two orientation vectors; an FOV width of 1.2 * 200 = 240 leaves a margin around the
		// world.
		renderers.get(2).setCamera(CustomMath.vector(0.0, 0.0, -worldWidth / 2.0), CustomMath.vector(0.0, -1.0, 0.0), CustomMath.vector(-1.0, 0.0, 0.0));
		renderers.get(2).setFOVWidth(1.2 * worldWidth);
		renderers.add(new Renderer(Renderer.RendererType.ORTHOGRAPHIC, this));
		renderers.get(3).setCamera(CustomMath.vector(0.0, 0.0, -worldWidth / 2.0), CustomMath.vector(-1.0, 0.0, 0.0), CustomMath.vector(0.0, 1.0, 0.0));
		renderers.get(3).setFOVWidth(1.2 * worldWidth);
		// Each canvas gets weighty 0.5 and the separator gets 0, so the two views split the tab
		// height evenly.
		addComponent(subPanel, canvases.get(2), 0, 0, 1, 1, 1, 0.5, GridBagConstraints.BOTH);
		addComponent(subPanel, new JSeparator(), 0, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL);
		addComponent(subPanel, canvases.get(3), 0, 2, 1, 1, 1, 0.5, GridBagConstraints.BOTH);
		pushTab(viewTabs, "Orthographic");

		autopilotView = new JLabel();
		// Fill NONE keeps the autopilot image at its own size instead of stretching it.
		addComponent(subPanel, autopilotView, 0, 0, 1, 1, 1, 1, GridBagConstraints.NONE);
		pushTab(viewTabs, "Autopilot");

		for (int i = 0; i < canvases.size(); i++) {
			canvases.get(i).addGLEventListener(renderers.get(i));
		}
		
				
		// The world must exist before the control builders below, which read their defaults from
		// it.
		setWorld(new World());
		world.addDrone(useSocket, port);
		
		// Simulation controls
		addLabeledUpdatingLabel("Updates/second", new UpdatingLabelReader() {
			public String read() {
				return Integer.toString(world.displayUPS);
			}
		});
		addLabeledField("Time rate", world.timeRate,
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setTimeRate(val);
				}
			}
		);
		// The default 5.0 is passed as a literal, not read back from rendererTimerListener.
		addLabeledField("Speed", 5.0,
			new DoubleFieldWriter() {
				public void write(double val) {
					rendererTimerListener.setSpeed(val);
				}
			}
		);
		addLabeledField("Angular speed", Math.toDegrees(RendererTimerListener.defaultAngularSpeed),
			new DoubleFieldWriter() {
				public void write(double val) {
					rendererTimerListener.setAngularSpeed(Math.toRadians(val));
				}
			}
		);
		addLabeledField("Vertical FOV", Math.toDegrees(getCustomRenderer().FOVY),
			new DoubleFieldWriter() {
				public void write(double val) {
					getCustomRenderer().setFOVY(Math.toRadians(val));
				}
			}
		);
		addLabeledCheckbox("Show sky box", showSkyBox, 
			new CheckBoxWriter() {
				public void write(boolean val) {
					showSkyBox = val;
				}
			}
		);
		
		// The stretch absorbs spare height so the Quit button sits at the bottom of the column.
		addStretch();
		addButton("Quit", 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onExit();
				}
			}
		);
		// The Controls panel itself becomes the first control column; the two tabbed panes added
		// later become the second and third.
		pushSubPanel("Controls");
		
		
		// Physics properties
		JTabbedPane worldTabs = new JTabbedPane();
		addBorder(worldTabs, "Configuration");
		addLabeledField("Gravity", world.getGravity(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setGravity(val);
				}
			}
		);
		addLabeledField("Maximal thrust", world.getMaxThrust(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setMaxThrust(val);
				}
			}
		);
		addLabeledField("Maximal AOA", Math.toDegrees(world.getMaxAOA()), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setMaxAOA(Math.toRadians(val));
				}
			}
		);
		addLabeledField("Wing lift slope", world.getWingLiftSlope(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setWingLiftSlope(val);
				}
			}
		);
		addLabeledField("Horizontal stabilizer lift slope", world.getHorStabLiftSlope(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setHorStabLiftSlope(val);
				}
			}
		);
		addLabeledField("Vertical stabilizer lift slope", world.getVerStabLiftSlope(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setVerStabLiftSlope(val);
				}
			}
		);
		// The writer applies the value only while simulated time is still effectively zero and a
		// drone exists; otherwise the typed value is not applied.
		addLabeledField("Initial velocity", Drone.initialV, 
				new DoubleFieldWriter() {
					public void write(double val) {
						if (world.time < CustomMath.epsilon && world.drone != null)
							world.drone.setInitialV(val);
					}
				}
			);
		addLabeledCheckbox("Use new Euler angles", world.useNewEulerAngles, 
			new CheckBoxWriter() {
				public void write(boolean val) {
					world.setUseNewEulerAngles(val);
				}	
			}
		);
		addStretch();
		pushTab(worldTabs, "Physics");
		
		// Drone properties
		addLabeledField("Wing size", world.getWingX(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setWingX(val);
				}
			}
		);
		addLabeledField("Tail size", world.getTailSize(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setTailSize(val);
				}
			}
		);
		addLabeledField("Engine mass", world.getEngineMass(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setEngineMass(val);
				}
			}
		);
		addLabeledField("Wing mass", world.getWingMass(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setWingMass(val);
				}
			}
		);
		addLabeledField("Tail mass", world.getTailMass(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setTailMass(val);
				}
			}
		);
		addStretch();
		pushTab(worldTabs, "Structure");
		
		// Camera properties
		addLabeledField("Horizontal FOV", Math.toDegrees(world.getHorizontalAngleOfView()), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setCameraHorAngle(Math.toRadians(val));
				}
			}
		);
		addLabeledField("Vertical FOV", Math.toDegrees(world.getVerticalAngleOfView()), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setCameraVerAngle(Math.toRadians(val));
				}
			}
		);
		// The width is rounded to an int. The height is shown as a read-only updating label
		// because it is read back from the world.
		addLabeledField("Camera width", world.getNbColumns(), 
			new DoubleFieldWriter() {
				public void write(double val) {
					world.setCameraWidth((int) Math.round(val));
				}
			}
		);
		addLabeledUpdatingLabel("Camera height", new UpdatingLabelReader() {
				public String read() {
					return Integer.toString(world.getNbRows());
				}
			}
		);
		addStretch();
		pushTab(worldTabs, "Camera");
		
		controlPanel.add(worldTabs);
		
		
		// Object properties
		JTabbedPane objectTabs = new JTabbedPane();
		addBorder(objectTabs, "Objects");
		
		// Drone
		addLabeledUpdatingLabel("Position", new UpdatingLabelReader() {
				public String read() {
					return UpdatingLabel.vectorToString(getDronePos());
				}
			}
		);
		// Angles are converted from radians to degrees; zeros are shown when there is no drone.
		addLabeledUpdatingLabel("Heading, pitch, roll", new UpdatingLabelReader() {
				public String read() {
					return UpdatingLabel.vectorToString(
						world.drone == null ? CustomMath.vector(0, 0, 0) : 
						CustomMath.vector(world.drone.heading, world.drone.pitch, world.drone.roll).times(180.0 / Math.PI));
				}
			}
		);
		// The order must match getDisplayVectors and the showDisplayVectors indices, since both
		// are indexed by i.
		String[] names = {"Velocity", "Angular velocity", "Angular momentum", "Force", "Torque"};
		for (int i = 0; i < names.length; i++) {
			// A final copy of i is required for capture by the anonymous classes.
			final int j = i;
			addLabeledUpdatingLabelAndCheckbox(names[i], new UpdatingLabelReader() {
					public String read() {
						return UpdatingLabel.vectorToString(getDisplayVectors()[j]);
					}
				},
				showDisplayVectors[i],
				new CheckBoxWriter() {
					public void write(boolean val) {
						showDisplayVectors[j] = val;	
					}
				}
			);
		}
		addLabeledCheckbox("Show unit vectors", showUnitVectors,
				new CheckBoxWriter() {
					public void write(boolean val) {
						showUnitVectors = val;	
					}
				}
			);
		addStretch();
		addButton("Remove", 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						world.removeDrone();
					}
				}
			);
		pushTab(objectTabs, "Drone");
		
		// Cubes
		addLabeledCubeComboBox("Select cube");
		addLabeledUpdatingLabel("Position", new UpdatingLabelReader() {
				public String read() {
					return UpdatingLabel.vectorToString(
						world.selectedCube == null ? CustomMath.vector(0, 0, 0) : world.selectedCube.pos);
				}
			}
		);
		addLabeledUpdatingLabel("Hue", new UpdatingLabelReader() {
				public String read() {
					return CustomMath.valueToString(world.selectedCube == null ? 0 : world.selectedCube.hue, 2);
				}
			}
		);
		addLabeledUpdatingLabel("Saturation", new UpdatingLabelReader() {
				public String read() {
					return CustomMath.valueToString(world.selectedCube == null ? 0 : world.selectedCube.saturation, 2);
				}
			}
		);
		addStretch();
		// After removing, selection is cleared through setSelectedCube so the combo box and labels
		// refresh.
		addButton("Remove", 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						world.removeCube(world.selectedCube);
						setSelectedCube(null);
					}
				}
			);
		addButton("Deselect", 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelectedCube(null);
				}
			}
		);
		addButton("Remove all", 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// This loop ends only because each removeCube call takes a cube out of
					// world.cubes.
					while (! world.cubes.isEmpty()) {
						world.removeCube(world.cubes.get(0));
					}
					setSelectedCube(null);
				}
			}
		);
		pushTab(objectTabs, "Cubes");

		String[] cubeCoordinateNames = {"Center X", "Center Y", "Center Z"};
		for (int i = 0; i < 3; i++) {
			final int j = i;
			// Only the coordinate fields pass allowNegative true; the other fields use the
			// overload that passes false.
			addLabeledField(cubeCoordinateNames[i], addCubePos.get(j, 0), true,
				new DoubleFieldWriter() {
					public void write(double val) {
						addCubePos.set(j, 0, val);	
					}
				}
			);
		}
		addLabeledField("Radius", addCubeRadius,
				new DoubleFieldWriter() {
					public void write(double val) {
						addCubeRadius = val;	
					}
				}
			);
		addLabeledField("Amount", addCubeAmount,
				new DoubleFieldWriter() {
					public void write(double val) {
						// The amount is rounded because the field only holds doubles.
						addCubeAmount = (int) Math.round(val);	
					}
				}
			);
		// Uses a no-op writer; its state is read when Generate cubes is clicked.
		final JCheckBox spaceOutCheckbox = addLabeledCheckbox("Space out cubes", true);
		addStretch();
		addButton("Add cube", 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A copy is passed so that later edits in the centre fields cannot change the
					// matrix handed to addCube.
					world.addCube(addCubePos.copy());
				}
			}
		);
		addButton("Generate cubes", 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						world.generateCubesInSphere(addCubePos, addCubeRadius, addCubeAmount, spaceOutCheckbox.isSelected());
					}
				}
			);
		pushTab(objectTabs, "Generate cubes");
		
		
		// Added after the Generate cubes tab was pushed, so this button lands in the Pre-sets tab.
		addButton("Generate cubes in cylinder", 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						world.generateCubesInCylinder();
					}
				}
		);
		addStretch();
		addButton("Load pre-set", 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The chooser opens in the working directory, and only an approved choice
						// triggers loading or saving.
						JFileChooser fileChooser = new JFileChooser(new File("./"));
						int dialogResult = fileChooser.showOpenDialog(frame);
						if (dialogResult == JFileChooser.APPROVE_OPTION) {
							world.loadCubes(fileChooser.getSelectedFile().getPath());
						}
					}
				}
			);
		addButton("Save pre-set", 
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						JFileChooser fileChooser = new JFileChooser(new File("./"));
						int dialogResult = fileChooser.showSaveDialog(frame);
						if (dialogResult == JFileChooser.APPROVE_OPTION) {
							world.saveCubes(fileChooser.getSelectedFile().getPath());
						}
					}
				}
			);
		pushTab(objectTabs, "Pre-sets");
		
		controlPanel.add(objectTabs);
		
		// Construct window
		JPanel panel = new JPanel(new GridBagLayout());
		// The view tabs span all control columns (three here) on row 0; each column below gets
		// weightx 1/3 and weighty 0, so the views take all extra height.
		addComponent(panel, viewTabs, 0, 0, controlPanel.size(), 1, 1, 1, GridBagConstraints.BOTH);
		for (int i = 0; i < controlPanel.size(); i++) {
			addComponent(panel, controlPanel.get(i), i, 1, 1, 1, 1.0 / controlPanel.size(), 0, GridBagConstraints.BOTH);
		}

		frame = new JFrame("Provided testbed 2017-2018 v1.0");
		frame.setContentPane(panel);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				onExit();
			}
		});
		
		frame.setBackground(Color.WHITE);
		frame.setSize(windowWidth, windowHeight);
		frame.setLocationRelativeTo(null);
		// pack then resizes the window to its components' preferred sizes.
		frame.setVisible(true);
		frame.pack();
		
		// Start updater
		rendererTimer.start();
		worldTimer.start();
	}
	
	// On closing window
	private void onExit() {
		setWorld(null);
		rendererTimer.stop();
		worldTimer.stop();
		frame.dispose();
	}
	
	// Set new world
	protected void setWorld(World world) {
		if (this.world != null)
			this.world.destroy();
		if (world != null)
			this.world = world;
		else
			return;
		for (Renderer renderer : renderers) {
			renderer.setWorld(this.world);
		}
		world.selectedCube = null;
		rendererTimerListener.initializeDirection();
	}
	
	// Make new canvas for displaying rendered graphics
	private void addCanvas() {
		// Every view requests the GL2 profile, which the renderers are written against.
		canvases.add(new GLCanvas(new GLCapabilities(GLProfile.get(GLProfile.GL2))));
	}

	
	// Get renderer
	public Renderer getCustomRenderer() {
		return renderers.get(0);
	}
	
	// Get custom canvas
	private GLCanvas getCustomCanvas() {
		return canvases.get(0);
	}
	
	// Convert unsigned byte array (3 bytes per pixel) to BufferedImage
	public static BufferedImage arrayToBufferedImage(byte[] image, int width, boolean border) {
		int height = image.length / 3 / width;
		BufferedImage buffer = new BufferedImage(width + (border ? 2 : 0), height + (border ? 2 : 0), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Each byte is masked with 0xff so that values above 127 are not sign-extended
				// before being packed as R<<16 | G<<8 | B.
				buffer.setRGB(x + (border ? 1 : 0), y + (border ? 1 : 0), ((image[3 * (y * width + x)] & 0xff) << 16) | ((image[3 * (y * width + x) + 1] & 0xff) << 8) | (image[3 * (y * width + x) + 2] & 0xff));
			}
		}
		return buffer;
	}
	
	/* GUI stuff */
	// Add labeled double input field
	private void addLabeledField(String name, double defaultValue, DoubleFieldWriter writer) {
		addLabeledField(name, defaultValue, false, writer);
	}
	
	// Add labeled double input field
	private void addLabeledField(String name, double defaultValue, boolean allowNegative, DoubleFieldWriter writer) {
		addLeftComponent(new JLabel(name));
		addRightComponent(new DoubleField(defaultValue, allowNegative, writer));
		row++;
	}
	
	// Add labeled combo box to select cube
	private void addLabeledCubeComboBox(String name) {
		addLeftComponent(new JLabel(name));
		CubeComboBox comboBox = new CubeComboBox(this);
		addRightComponent(comboBox);
		// Registered so that setSelectedCube refreshes the combo box.
		worldUpdatingComponents.add(comboBox);
		row++;
	}
	
	// Add labeled updatable label
	private void addLabeledUpdatingLabel(String name, UpdatingLabelReader reader) {
		addLeftComponent(new JLabel(name));
		UpdatingLabel label = new UpdatingLabel(reader);
		addRightComponent(label);
		worldUpdatingComponents.add(label);
		row++;
	}

	// Add labeled checkbox
	private JCheckBox addLabeledCheckbox(String name, boolean defaultValue) {
		return addLabeledCheckbox(name, defaultValue,
			new CheckBoxWriter(){
				public void write(boolean val) {}	
			}
		);
	}
	
	// Add labeled checkbox
	private JCheckBox addLabeledCheckbox(String name, boolean defaultValue, final CheckBoxWriter writer) {
		addLeftComponent(new JLabel(name));
		final JCheckBox checkbox = new JCheckBox();
		checkbox.setSelected(defaultValue); 
		checkbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				writer.write(checkbox.isSelected());
			}
		});
		
		addRightComponent(checkbox);
		row++;
		return checkbox;
	}
	
	// Add button
	private void addButton(String text, ActionListener action) {
		JButton button = new JButton(text);
		button.addActionListener(action);
		addFullComponent(button);
	}

	// Add labeled updatable label and checkbox
	private void addLabeledUpdatingLabelAndCheckbox(String name, UpdatingLabelReader reader, boolean defaultValue, final CheckBoxWriter writer) {
		addControlComponent(new JLabel(name), 0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		UpdatingLabel updatingLabel = new UpdatingLabel(reader);
		addControlComponent(updatingLabel, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		worldUpdatingComponents.add(updatingLabel);
		
		final JCheckBox checkbox = new JCheckBox();
		checkbox.setSelected(defaultValue); 
		checkbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				writer.write(checkbox.isSelected());
			}
		});
		
		addControlComponent(checkbox, 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		row++;
	}
	
	// Add space that can stretch out
	private void addStretch() {
		addControlComponent(new JLabel(""), 0, 2, 1.0, 1.0, GridBagConstraints.BOTH);
		row++;
	}
	
	// Add component at left side of row
	private void addLeftComponent(Component component) {
		addControlComponent(component, 0, 1, relLabelSpace, 0.0, GridBagConstraints.HORIZONTAL);
	}
	
	// Add component at right side of row
	private void addRightComponent(Component component) {
		addControlComponent(component, 1, 1, 1 - relLabelSpace, 0.0, GridBagConstraints.HORIZONTAL);
	}
	
	// Add component over entire width of row
	private void addFullComponent(Component component) {
		addControlComponent(component, 0, 2, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
		row++;
	}
	
	// Add component to column of row
	private void addControlComponent(Component component, int gridx, int gridwidth, double weightx, double weighty, int fill) {
		addComponent(subPanel, component, gridx, row, gridwidth, 1, weightx, weighty, fill);
	}
	
	// Add component to panel
	private static void addComponent(JPanel panel, Component component, int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int fill) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.weightx = weightx;
		c.weighty = weighty;
		c.fill = fill;
		panel.add(component, c);
	}
	
	// Add current panel to control panel
	private void pushSubPanel(String title) {
		addBorder(subPanel, title);
		controlPanel.add(subPanel);
		subPanel = new JPanel(new GridBagLayout());
		row = 0;
	}
	
	// Add border to component
	private static void addBorder(JComponent component, String title) {
		component.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), title));
	}
	
	// Add current panel to tabbed pane
	private void pushTab(JTabbedPane tabs, String title) {
		tabs.addTab(title, subPanel);
		subPanel = new JPanel(new GridBagLayout());
		row = 0;
	}

	// Get drone position
	private Matrix getDronePos() {
		if (world.drone == null)
			return CustomMath.vector(0, 0, 0);
		else
			return world.drone.pos;
	}
	
	// Get display vectors
	protected Matrix[] getDisplayVectors() {
		Matrix[] res = new Matrix[5];
		Drone drone = world.drone;
		if (drone == null) {
			for (int i = 0; i < res.length; i++) {
				res[i] = CustomMath.vector(0, 0, 0);
			}
			return res;
		}
		else {
			res = new Matrix[] {
				drone.v,
				drone.rotateToGlobal(drone.angularV).times(180.0 / Math.PI),
				drone.angularMomentum,
				drone.totalForce,
				drone.totalTorque};
		}
		return res;
	}
	
	// Select cube
	public void setSelectedCube(Cube cube) {
		if (cube == world.selectedCube) {
			return;
		}
		world.selectedCube = cube;
		for (UpdatingComponent component : worldUpdatingComponents) {
			component.update();
		}
	}
	
	// Remove selected cube
	public void removeSelectedCube() {
		if (world.selectedCube != null) {
			world.removeCube(world.selectedCube);
		}
	}
	
	// Select cube that is clicked on
	public void selectClickedCube(int x, int y) {
		Matrix direction = getCustomRenderer().onScreenToWorld(x + 0.5, y + 0.5, 1.0);
		double minDist = Double.MAX_VALUE;
		Cube minCube = null;
		for (Cube cube : world.cubes) {
			for (Matrix normal : new Matrix[] {
				CustomMath.vector(-1, 0, 0),
				CustomMath.vector(1, 0, 0),
				CustomMath.vector(0, -1, 0),
				CustomMath.vector(0, 1, 0),
				CustomMath.vector(0, 0, -1),
				CustomMath.vector(0, 0, 1)})
			{
				double dist = calculateIntersectionDistance(getCustomRenderer().eye, direction, cube.pos.plus(normal.times(0.5)), normal);
				if (dist > 0 && dist < minDist) {
					minDist = dist;
					minCube = cube;
				}
			}
		}
		setSelectedCube(minCube);
	}
	
	// Calculate the distance to the intersection of a point+directional vector and a plane defined by point + normal vector
	private double calculateIntersectionDistance(Matrix start, Matrix dir, Matrix middle, Matrix normal) {
		if (CustomMath.scalarProduct(dir, normal) < CustomMath.epsilon) {
			return -1;
		}
		Matrix intersection = start.plus(dir.times(
			CustomMath.scalarProduct(middle.minus(start), normal) / CustomMath.scalarProduct(dir, normal)));
		Matrix relIntersection = intersection.minus(middle);
		for (int i = 0; i < 3; i++) {
			if (Math.abs(relIntersection.get(i, 0)) > 0.5)
				return -1;
		}
		return intersection.minus(start).norm2();
	}
}
