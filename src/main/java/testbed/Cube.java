package testbed;

import Jama.Matrix;

import java.awt.Color;

/**
 * A cube of size {@link World#cubeSize} in the world, coloured by its hue and saturation.
 */
public class Cube {
	/** Drawn over the selected cube. */
	public static Model selectedOverlay = Model.createGradientBox(0.55 * World.cubeSize, 0.55 * World.cubeSize,
			0.55 * World.cubeSize, new float[]{1, 1, 0, 0.4f}, new float[]{1, 1, 0, 0.4f});

	public Matrix pos;
	public Model model;
	/** Whether the cube is being dragged with the mouse. */
	public boolean dragging = false;
	/**
	 * Both in [0, 1], as Color.HSBtoRGB takes them.
	 */
	public double hue, saturation;
	private final String name;

	/**
	 * @param color The cube's {hue, saturation}, both in [0, 1].
	 */
	public Cube(Matrix pos, double[] color, String name) {
		// The given matrix is kept, not copied; dragging replaces it with a new one instead of
		// changing it.
		this.pos = pos;
		this.hue = color[0];
		this.saturation = color[1];
		this.name = name;
		// The faces run from 60% to full brightness of the cube's colour.
		model = Model.createGradientBox(World.cubeSize / 2, World.cubeSize / 2, World.cubeSize / 2,
				new Color(Color.HSBtoRGB((float) hue, (float) saturation, 0.6f)).getRGBComponents(null),
				new Color(Color.HSBtoRGB((float) hue, (float) saturation, 1)).getRGBComponents(null));
	}

	@Override
	public String toString() {
		return name;
	}
}
