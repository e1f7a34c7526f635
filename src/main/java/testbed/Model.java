package testbed;

import Jama.Matrix;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.function.UnaryOperator;

import shared.CustomMath;

/**
 * A model made of convex polygons of one colour each. Moving, rotating and scaling act on the
 * vertices about the model's origin.
 */
public class Model {

	/** A convex polygon: its vertices (3-vectors) and its RGBA colour. */
	private static class Polygon {
		/**
		 * These matrices may be shared with other polygons; transform replaces entries rather than
		 * changing them.
		 */
		private final Matrix[] vertices;
		private final float[] color;

		private Polygon(Matrix[] vertices, float[] color) {
			this.vertices = vertices;
			this.color = color;
		}
	}

	private final ArrayList<Polygon> polygons = new ArrayList<Polygon>();

	/** The corners of each face of a box with half-sizes 1. */
	private static final double[][][] boxFaces = {
			{{1, -1, -1}, {1, 1, -1}, {1, 1, 1}, {1, -1, 1}},
			{{-1, -1, -1}, {-1, -1, 1}, {-1, 1, 1}, {-1, 1, -1}},
			{{-1, 1, -1}, {-1, 1, 1}, {1, 1, 1}, {1, 1, -1}},
			{{-1, -1, -1}, {1, -1, -1}, {1, -1, 1}, {-1, -1, 1}},
			{{-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1}},
			{{-1, -1, -1}, {-1, 1, -1}, {1, 1, -1}, {1, -1, -1}}};

	/**
	 * A box of the given half-sizes around the origin. Its six faces take colours running from
	 * color1 to color2, so that its edges show.
	 */
	public static Model createGradientBox(double rx, double ry, double rz, float[] color1, float[] color2) {
		Model model = new Model();
		// Face i of the six lies i/5 of the way from color1 to color2: face 0 is color1, face 2 is
		// 40% along, face 5 is color2.
		for (int i = 0; i < boxFaces.length; i++) {
			float[] color = new float[4];
			for (int c = 0; c < 4; c++)
				color[c] = color1[c] + (color2[c] - color1[c]) * i / (boxFaces.length - 1);
			model.addBoxFace(boxFaces[i], rx, ry, rz, color);
		}
		return model;
	}

	/** A box of the given half-size around the origin in one colour, to be seen from inside. */
	public static Model createSkyBox(double size, float[] color) {
		Model model = new Model();
		// Every face gets the same colour values, each in its own copy.
		for (double[][] face : boxFaces)
			model.addBoxFace(face, size, size, size, color);
		return model;
	}

	/** An arrow from the origin to the given vector: a square shaft and a pyramid head. */
	public static Model createArrow(Matrix vector, float[] color) {
		Matrix direction = CustomMath.normalize(vector);
		// Two unit vectors across the arrow, taken from an axis that is not along it.
		Matrix across1 = CustomMath.normalize(CustomMath.crossProduct(direction,
				Math.abs(direction.get(0, 0)) < 0.9 ? CustomMath.vector(1, 0, 0) : CustomMath.vector(0, 1, 0)));
		// Already of unit length, as the cross product of two perpendicular unit vectors.
		Matrix across2 = CustomMath.crossProduct(direction, across1);
		// The head is 0.25 long, or half of a shorter arrow: a length of 0.3 gives a head of 0.15
		// with the neck at 0.15.
		double headLength = Math.min(0.25, vector.norm2() / 2);
		Matrix neck = direction.times(vector.norm2() - headLength);
		Matrix[] shaft = new Matrix[4], head = new Matrix[4];
		for (int i = 0; i < 4; i++) {
			// The corners of a square across the arrow, in turn.
			Matrix corner = across1.times(i == 0 || i == 3 ? 1 : -1).plus(across2.times(i < 2 ? 1 : -1));
			// The corners lie at ±1 along both across vectors, so the shaft is 0.04 wide and the
			// head's base 0.12.
			shaft[i] = corner.times(0.02);
			head[i] = neck.plus(corner.times(0.06));
		}
		Model model = new Model();
		for (int i = 0; i < 4; i++) {
			// j wraps to 0 after 3, closing the fourth side.
			int j = (i + 1) % 4;
			model.addPolygon(color, shaft[i], shaft[j], shaft[j].plus(neck), shaft[i].plus(neck));
			// Each side of the head is a triangle from two base corners to the tip at vector.
			model.addPolygon(color, head[i], head[j], vector);
		}
		// The head's base; the head array itself becomes this polygon's vertex list.
		model.addPolygon(color, head);
		return model;
	}

	private void addBoxFace(double[][] corners, double rx, double ry, double rz, float[] color) {
		Matrix[] vertices = new Matrix[corners.length];
		for (int i = 0; i < corners.length; i++)
			vertices[i] = CustomMath.vector(corners[i][0] * rx, corners[i][1] * ry, corners[i][2] * rz);
		addPolygon(color, vertices);
	}

	private void addPolygon(float[] color, Matrix... vertices) {
		// The colour is copied, so that setAlpha changes no other model.
		polygons.add(new Polygon(vertices, color.clone()));
	}

	// Replace every vertex by what the given operation makes of it
	private void transform(UnaryOperator<Matrix> operation) {
		// The operation must return a new matrix, not change its argument. Polygons share vertex
		// objects (the arrow's tip is in four), which would then move more than once.
		for (Polygon polygon : polygons)
			for (int i = 0; i < polygon.vertices.length; i++)
				polygon.vertices[i] = operation.apply(polygon.vertices[i]);
	}

	public void move(double x, double y, double z) {
		Matrix offset = CustomMath.vector(x, y, z);
		transform(vertex -> vertex.plus(offset));
	}

	/**
	 * Rotate the model about its origin by the given axis-angle vector, in radians.
	 */
	public void rotate(double x, double y, double z) {
		// The vector's direction is the axis and its length the angle.
		rotate(CustomMath.axisAngleToQuaternion(CustomMath.vector(x, y, z)));
	}

	/**
	 * Rotate the model about its origin by the given [w,x,y,z] rotation quaternion.
	 */
	public void rotate(Matrix q) {
		transform(vertex -> CustomMath.rotate(vertex, q));
	}

	public void scale(double factor) {
		transform(vertex -> vertex.times(factor));
	}

	/** Take in the polygons of the given model: later changes to this model act on them too. */
	public void add(Model model) {
		// Both models then hold the same polygons, so changes to the given model act on this one
		// too.
		polygons.addAll(model.polygons);
	}

	/**
	 * Acts on this model's own colour copies and on any polygons shared through add.
	 */
	public void setAlpha(float alpha) {
		for (Polygon polygon : polygons)
			polygon.color[3] = alpha;
	}

	public void draw(GL2 gl) {
		for (Polygon polygon : polygons) {
			gl.glColor4fv(polygon.color, 0);
			// GL_POLYGON fills only convex outlines as meant, hence every polygon must be convex.
			gl.glBegin(GL2.GL_POLYGON);
			for (Matrix vertex : polygon.vertices)
				gl.glVertex3d(vertex.get(0, 0), vertex.get(1, 0), vertex.get(2, 0));
			gl.glEnd();
		}
	}
}
