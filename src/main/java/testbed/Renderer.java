package testbed;

import Jama.Matrix;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLOffscreenAutoDrawable;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import shared.CustomMath;

/**
 * A renderer that is responsible for displaying itself onto a GLCanvas in some way.
 */
public class Renderer implements GLEventListener {

	private final RendererType type;
	private final TestbedGUI gui;

	protected World world;

	protected enum RendererType {
		CUSTOM,
		/** When the renderer is used for the autopilot. */
		AUTOPILOT,
		/** To display the world in a camera that dynamically follows the drone. */
		CHASE,
		/** To project objects of equal radius with a linear scale. */
		ORTHOGRAPHIC
	}

	/**
	 * Shared by all renderers; alpha 0.25 is blended because blending is enabled in init().
	 */
	private static final Model skyBox = Model.createSkyBox(500, new float[]{0.5f, 0.5f, 0.5f, 0.25f});

	private GLU glu = new GLU();
	/** View parameters safe to change from the testbed GUI. */
	protected Matrix eye = CustomMath.vector(10,0,0);
	private Matrix dir = CustomMath.vector(-1,0,0), up = CustomMath.vector(0,1,0);
	/** View parameters to never change directly from the code (except in initialization), to reserve it for use by the display method. */
	private int width = 1, height = 1;
	protected double FOVY = Math.toRadians(45);
	private double FOVWidth = 1;
	private static final double minDistance = 0.01, maxDistance = 10000;
	/** Equivalent drawables used to send image data to the autopilot */
	protected GLOffscreenAutoDrawable cameraDrawable = null;
	private AWTGLReadBufferUtil readBufferUtil = null;

	/**
	 * Construct a new Renderer of the given type.
	 *
	 * @param type The type of the Renderer.
	 */
	public Renderer(RendererType type, TestbedGUI gui) {
		this.type = type;
		this.gui = gui;
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		gl.glShadeModel(GL2.GL_SMOOTH);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glDepthFunc(GL.GL_LEQUAL);
		gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT, GL2.GL_NICEST);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(1f, 1f, 1f, 1f);
		gl.glClearDepth(1.0);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		GL2 gl = drawable.getGL().getGL2();
		// Width and height are clamped to at least 1 so the aspect ratio never divides by zero.
		if (width <= 0) width = 1;
		if (height <= 0) height = 1;
		gl.glViewport(x, y, width, height);

		this.width = width;
		this.height = height;
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		if (type == RendererType.AUTOPILOT) {
			// The offscreen camera drawable is driven from takeImage rather than an animator, so
			// its context is made current explicitly.
			drawable.getContext().makeCurrent();
		}
		GL2 gl = drawable.getGL().getGL2();

		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		float aspectRatio = (float) width / height;

		
		if (type == RendererType.ORTHOGRAPHIC) {
			// The orthographic view is FOVWidth wide with its height derived from the aspect
			// ratio; near/far span both sides of the eye.
			gl.glOrtho(-FOVWidth/2, FOVWidth/2, -FOVWidth/2/aspectRatio, FOVWidth/2/aspectRatio, -maxDistance, maxDistance);
		} else {
			glu.gluPerspective(Math.toDegrees(FOVY), aspectRatio, minDistance, maxDistance);
		}

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		if (type == RendererType.CHASE) {
			if (world.drone != null) {
				Matrix offset = world.drone.rotateToGlobal(CustomMath.vector(0,0,1));
				// The chase offset is the drone's local +z (behind it) flattened onto the
				// horizontal plane.
				offset.set(1, 0, 0);
				// When the drone points straight up or down the flattened offset is zero, so the
				// local -y direction is used instead to avoid normalizing a zero vector.
				if (CustomMath.isZero(offset)) {
					offset = world.drone.rotateToGlobal(CustomMath.vector(0,-1,0));
				} else offset = CustomMath.normalize(offset);
				// The camera sits 4 units behind the drone and looks back at it.
				offset = offset.times(4);
				eye = world.drone.pos.plus(offset);
				dir = offset.times(-1);
				up = CustomMath.vector(0,1,0);
			}
		}

		Matrix ref = eye.plus(dir);
		glu.gluLookAt(eye.get(0, 0), eye.get(1, 0), eye.get(2, 0), ref.get(0, 0), ref.get(1, 0), ref.get(2, 0), up.get(0, 0), up.get(1, 0), up.get(2, 0));

		drawScene(gl);
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {}

	private void drawScene(GL2 gl) {
		for (Cube cube : world.cubes) {
			// A cube being dragged is skipped here and drawn semi-transparent with the selection
			// overlay below.
			if (!cube.dragging) drawObject(gl, cube.model, cube.pos);
		}
		if (type != RendererType.AUTOPILOT) {
			Drone drone = world.drone;
			if (drone != null) {
				drawObject(gl, drone.getModel(type == RendererType.ORTHOGRAPHIC), drone.pos);
				Matrix[] vectors = gui.getDisplayVectors();
				float[][] colors = TestbedGUI.displayVectorColors;
				for (int i = 0; i < vectors.length; i++) {
					if (gui.showDisplayVectors[i]) drawObject(gl, Model.createArrow(gui.showUnitVectors ? CustomMath.normalize(vectors[i]) : vectors[i], colors[i]), world.drone.pos);
				}
			}
			if (world.selectedCube != null) {
				Cube cube = world.selectedCube;
				if (cube.dragging) {
					// Alpha is restored right after drawing because the cube model is shared with
					// the normal pass.
					cube.model.setAlpha(0.5f);
					drawObject(gl, cube.model, cube.pos);
					cube.model.setAlpha(1);
				}
				drawObject(gl, Cube.selectedOverlay, cube.pos);
			}
			// The sky box is centred on the eye so it never gets nearer or farther as the camera
			// moves.
			if (gui.showSkyBox) drawObject(gl, skyBox, eye);
		}
	}

	/**
	 * Draw the given model at the given position.
	 * @param gl The GL rendering object.
	 * @param model The model to be rendered.
	 * @param pos A 3d-vector denoting the position of the model.
	 */
	private static void drawObject(GL2 gl, Model model, Matrix pos) {
		drawObject(gl, model, pos, CustomMath.vector(0,0,0));
	}
	/**
	 * Draw the given model at the given position.
	 * @param gl The GL rendering object.
	 * @param model The model to be rendered.
	 * @param pos A 3d-vector denoting the position of the model.
	 * @param axisAngle The rotation of this model as an axis-angle 3-vector.
	 */
	private static void drawObject(GL2 gl, Model model, Matrix pos, Matrix axisAngle) {
		gl.glPushMatrix();
		gl.glTranslated(pos.get(0, 0), pos.get(1, 0), pos.get(2, 0));
		// glRotated takes degrees; the vector's length is used directly as the angle. The default
		// zero vector gives no rotation.
		gl.glRotated(axisAngle.norm2(), axisAngle.get(0, 0), axisAngle.get(1, 0), axisAngle.get(2, 0));
		model.draw(gl);
		gl.glPopMatrix();
	}

	/*
	 * Method for getting a visual representation of what the drone actually sees.
	 * Returns an array with the RGB information (1 byte per color channel, in [R,G,B, R,G,B, ...] format).
	 */
	protected byte[] takeImage(Matrix eye, Matrix dir, Matrix up) {
		setCamera(eye, dir, up);
		cameraDrawable.display();
		// Pixels are read from the offscreen drawable at this renderer's width and height, which
		// setCanvas sized to match.
		BufferedImage image = readBufferUtil.readPixelsToBufferedImage(cameraDrawable.getGL(), 0, 0, width, height, true);
		int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		// Output is 3 bytes per pixel, e.g. a 200x100 camera gives 60000 bytes.
		byte[] imageBytes = new byte[3*width*height];
		for (int i=0;i<width*height;i++) {
			// Each int pixel is 0xAARRGGBB; red, green and blue are extracted in that order and
			// alpha is dropped.
			imageBytes[3*i] = (byte) ((data[i] & 0x00FF0000) >> 2*8);
			imageBytes[(3*i)+1] = (byte) ((data[i] & 0x0000FF00) >> 8);
			imageBytes[(3*i)+2] = (byte) (data[i] & 0x000000FF);
		}

		return imageBytes;
	}

	@SuppressWarnings("unused") public static void checkGLError(GL2 gl, GLU glu, String at) {
		int error = gl.glGetError();
		if (error != GL.GL_NO_ERROR) System.out.println("Warning: OpenGL error in " + at + ": " + glu.gluErrorString(error));
	}

	//modifiers and getters

	protected void setCamera(Matrix eye, Matrix dir, Matrix up) {
		this.eye = eye;
		this.dir = dir;
		this.up = up;
	}

	public void moveCamera(Matrix movement) {
		eye = eye.plus(movement);
	}

	public Matrix getEye() {
		return eye;
	}

	public Matrix getDirection() {
		return dir;
	}

	public void setDirection(Matrix dir) {
		this.dir = dir;
	}

	public Matrix getUp() {
		return up;
	}

	public void setUp(Matrix up) {
		this.up = up;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	protected void setCanvas(int width, int height, double FOVY) {
		this.width = width;
		this.height = height;
		setFOVY(FOVY);
		if (type == RendererType.AUTOPILOT) {
			if (cameraDrawable != null) {
				// An existing offscreen drawable is destroyed before a new one of the new size
				// replaces it.
				cameraDrawable.destroy();
			}
			GLProfile glp = GLProfile.get(GLProfile.GL2);
			GLDrawableFactory fac = GLDrawableFactory.getFactory(glp);
			GLCapabilities caps = new GLCapabilities(glp);
			cameraDrawable = fac.createOffscreenAutoDrawable(null, caps, null, this.width, this.height);
			cameraDrawable.addGLEventListener(this);
			readBufferUtil = new AWTGLReadBufferUtil(cameraDrawable.getGLProfile(), false);
		}
	}

	protected void setFOVY(double FOVY) {
		// FOVY is clamped to [1, 179] degrees so tan(FOVY/2) stays finite and positive.
		this.FOVY = Math.max(Math.toRadians(1), Math.min(Math.toRadians(179), FOVY));
	}

	protected void setFOVWidth(double FOVWidth) {
		this.FOVWidth = FOVWidth;
	}

	/**
	 * Transform onscreen x,y coordinates to a position vector inside the scene. z-value denotes the distance of the resulting
	 * vector from the camera.
	 */
	public Matrix onScreenToWorld(double x, double y, double depth) {
		// Builds a ray through pixel (x, y): the forward component is the focal length in pixels,
		// height / (2*tan(FOVY/2)), and the result is scaled to the requested depth.
		return CustomMath.normalize(dir.times( height / ( 2 * Math.tan(FOVY/2) ) ).plus(up.times(height / 2.0 - y)).plus(CustomMath.crossProduct(up, dir).times(width / 2.0 - x))).times(depth);
	}

	public Matrix worldToOnScreen(Matrix pos) {
		Matrix relpos = CustomMath.rotate(pos.minus(eye), CustomMath.quatInv(CustomMath.matrixToQuaternion(dir, CustomMath.crossProduct(up, dir), up)));
		double depth = relpos.norm2();
		// A point almost in the camera plane would divide by near-zero, so its direction is
		// replaced by straight ahead.
		if (Math.abs(relpos.get(0, 0)) < CustomMath.epsilon) relpos = CustomMath.vector(1,0,0);
		// Perspective projection: lateral offsets are scaled by focal length over forward
		// distance.
		relpos = relpos.times(height / (2 * Math.tan(FOVY/2) * relpos.get(0, 0)));
		return CustomMath.vector(width / 2.0 - relpos.get(1, 0), height / 2.0 - relpos.get(2, 0), depth);
	}

	/**
	 * Set the given world to be rendered by this renderer.
	 * If the renderer is of type AUTOPILOT, the camera drawable is also adjusted to the
	 * world's width, height, and vertical angle of view.
	 * @param world The world to set.
	 */
	protected void setWorld(World world) {
		assert world != null;
		this.world = world;
		// Autopilot renders must match the world's image resolution and field of view, so the
		// offscreen canvas is rebuilt here.
		if (type == RendererType.AUTOPILOT) setCanvas(this.world.getNbColumns(), this.world.getNbRows(), this.world.getVerticalAngleOfView());
	}
}
