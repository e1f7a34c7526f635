package testbed;

import Jama.Matrix;

import interfaces.Autopilot;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;

import java.util.Arrays;

import shared.CustomMath;

/**
 * A drone entity with aerodynamics.
 */
public class Drone implements AutopilotInputs {
	private World world;
	protected Model model;
	protected final Autopilot autopilot;

	/** An unhandled exception for when not all airfoils of a drone are safe. */
	protected class AOAExceededException extends RuntimeException {
		private static final long serialVersionUID = 7259679018845589454L;
	}

	private byte[] image = new byte[0];

	protected static final double initialV = 10;
	protected Matrix pos = CustomMath.vector(0,0,0);
	protected Matrix v;
	private Matrix orientation = new Matrix(new double[]{1,0,0,0}, 4); // [w,x,y,z] rotation quaternion
	protected Matrix angularV = CustomMath.vector(0,0,0);
	protected float
			heading = 0, pitch = 0, roll = 0;
	protected Matrix
			angularMomentum = CustomMath.vector(0,0,0),
			totalForce = CustomMath.vector(0,0,0),
			totalTorque = CustomMath.vector(0,0,0);
	private float
			thrust = 0,
			leftWingInclination = 0,
			rightWingInclination = 0,
			horStabInclination = 0,
			verStabInclination = 0;

	public Drone(World world, Autopilot autopilot) {
		this.world = world;
		this.autopilot = autopilot;
		setInitialV(initialV);
		updateAngularMomentum();
		updateEulerAngles();
	}

	/**
	 * Interpret the output vector of the autopilot and let the elements affect the rotation speeds and orientations
	 * of the parts of this drone.
	 * @param outputs The output vector of the autopilot.
	 */
	protected void updateOutputs(AutopilotOutputs outputs) {
		thrust = Math.max(0, Math.min(world.getMaxThrust(), outputs.getThrust()));
		leftWingInclination = outputs.getLeftWingInclination();
		rightWingInclination = outputs.getRightWingInclination();
		horStabInclination = outputs.getHorStabInclination();
		verStabInclination = outputs.getVerStabInclination();
	}

	/**
	 * Advance the physical state of the drone by one timestep.
	 *
	 * @param timePassed The amount of time that has passed since the last timestep.
	 */
	protected void advanceTime(double timePassed) {
		String method = "RK4";
		if (method.equals("Euler")) {
			Matrix[] forceAndTorque = calculateForceAndTorque(orientation, v, angularV);
			totalForce = forceAndTorque[0];
			totalTorque = forceAndTorque[1];
			totalForce = rotateToGlobal(totalForce);

			// linear physics
			pos = pos.plus(v.times(timePassed));
			v = v.plus(totalForce.times(timePassed/world.droneMass));

			// rotational physics
			angularMomentum = rotateToGlobal(world.inertiaMatrix.times(angularV).plus(totalTorque.times(timePassed)));
			orientation = CustomMath.normalize(CustomMath.quatMul(orientation, CustomMath.axisAngleToQuaternion(angularV.times(timePassed))));
			angularV = world.inertiaMatrixInv.times(rotateToLocal(angularMomentum));

			totalTorque = rotateToGlobal(totalTorque);
			updateEulerAngles();
		} else if (method.equals("RK4")) { // work on the state of [pos,orientation,v,angularV]
			// The state vector is 13 rows: position in rows 0-2, quaternion [w,x,y,z] in 3-6,
			// velocity in 7-9 and angular velocity in 10-12; differentiate() reads the same
			// layout.
			Matrix state = new Matrix(13,1);
			state.setMatrix(0, 2, 0, 0, pos);
			state.setMatrix(3, 6, 0, 0, orientation);
			state.setMatrix(7, 9, 0, 0, v);
			state.setMatrix(10, 12, 0, 0, angularV);

			Matrix
			k1 = differentiate(state),
			k2 = differentiate(state.plus(k1.times(timePassed/2))),
			k3 = differentiate(state.plus(k2.times(timePassed/2))),
			k4 = differentiate(state.plus(k3.times(timePassed)));

			// Classic RK4 weighting (k1 + 2*k2 + 2*k3 + k4) * dt/6.
			state = state.plus(k1.plus(k2.times(2)).plus(k3.times(2)).plus(k4).times(timePassed/6));

			// propagate changes from state
			pos = state.getMatrix(0, 2, 0, 0);
			// Summing quaternion derivatives drifts the quaternion off unit length, so it is
			// renormalized before any rotation uses it.
			orientation = CustomMath.normalize(state.getMatrix(3, 6, 0, 0));
			v = state.getMatrix(7, 9, 0, 0);
			angularV = state.getMatrix(10, 12, 0, 0);

			// Forces are recomputed from the final state so the rendered vectors match the new
			// pose rather than an intermediate RK4 stage.
			Matrix[] forceAndTorque = calculateForceAndTorque(orientation, v, angularV);

			// totalForce is used for rendering vectors.
			updateAngularMomentum();
			totalForce = rotateToGlobal(forceAndTorque[0]);
			totalTorque = rotateToGlobal(forceAndTorque[1]);
			updateEulerAngles();
		}
	}

	/**
	 * Calculate and return the time derivative of the physics state.
	 * The state is in the form of a column vector containing: [pos,orientation,v,angularV]
	 * where pos is the position 3-vector of the drone, orientation is the rotation quaternion, v is linear 3-velocity,
	 * and angularV is the angular velocity 3-vector.
	 * The output matrix is filled similarly, except containing the time derivatives of each element.
	 */
	private Matrix differentiate(Matrix state) {
		Matrix dif = new Matrix(13,1);
		Matrix
				orientation = state.getMatrix(3, 6, 0, 0),
				v = state.getMatrix(7, 9, 0, 0),
				angularV = state.getMatrix(10, 12, 0, 0);

		dif.setMatrix(0, 2, 0, 0, v);
		// Quaternion kinematics: dq/dt = q * (0, w/2), with angular velocity w expressed in the
		// local frame.
		dif.setMatrix(3, 6, 0, 0, CustomMath.quatMul(orientation, CustomMath.vectorToQuaternion(angularV.times(1.0/2))));
		Matrix[] forceAndTorque = calculateForceAndTorque(orientation, v, angularV);
		// Forces come back in local coordinates; they are rotated to global before dividing by
		// mass, because position and velocity are global.
		dif.setMatrix(7, 9, 0, 0, CustomMath.rotate(forceAndTorque[0], orientation).times(1.0/world.droneMass));
		// Euler's rotation equation in the body frame: I*dw/dt = (I*w) x w + torque, so dw/dt =
		// I^-1 * ((I*w) x w + torque).
		dif.setMatrix(10, 12, 0, 0, world.inertiaMatrixInv.times(CustomMath.crossProduct(world.inertiaMatrix.times(angularV), angularV).plus(forceAndTorque[1])));

		return dif;
	}

	/**
	 * Calculate the total force and torque acting on this drone, assuming this drone's orientation is the given rotation
	 * relative to the drone's initial orientation, and linear and angular velocities are the given velocities.
	 * @return An array with the total force on the zeroth position and the total torque on the first position.
	 */
	private Matrix[] calculateForceAndTorque(Matrix orientation, Matrix v, Matrix angularV) {
		// Gravity is rotated into the local frame by the inverse orientation so it can be summed
		// with thrust, which always acts along local -z.
		Matrix totalForce = CustomMath.rotate(CustomMath.vector(0, -world.droneMass*world.getGravity(), 0), CustomMath.quatInv(orientation)).plus(CustomMath.vector(0, 0, -thrust));
		Matrix totalTorque = CustomMath.vector(0,0,0);

		Matrix[]
				relAirfoilPositions = new Matrix[] {CustomMath.vector(-world.getWingX(), 0, 0), CustomMath.vector(world.getWingX(), 0, 0), CustomMath.vector(0,0, world.getTailSize()), CustomMath.vector(0,0, world.getTailSize())},   // airfoil positions relative to drone center of gravity
				axes = new Matrix[] {CustomMath.vector(1,0,0), CustomMath.vector(1,0,0), CustomMath.vector(1,0,0), CustomMath.vector(0,1,0)},                              // airfoil directions relative to drone
				attackVectors = new Matrix[] {                                                                                                                              // airfoil lift direction
						CustomMath.vector(0,  Math.sin(leftWingInclination),  -Math.cos(leftWingInclination)),
						CustomMath.vector(0,  Math.sin(rightWingInclination), -Math.cos(rightWingInclination)),
						CustomMath.vector(0,  Math.sin(horStabInclination),   -Math.cos(horStabInclination)),
						CustomMath.vector(-Math.sin(verStabInclination),0,    -Math.cos(verStabInclination))};
		float[] liftSlopes = new float[] {                                                                                                                                  // airfoil lift slopes
				world.getWingLiftSlope(), world.getWingLiftSlope(), world.getHorStabLiftSlope(), world.getVerStabLiftSlope()
		};

		for (int i = 0; i < relAirfoilPositions.length; i++) {
			Matrix
					relPos = relAirfoilPositions[i],
					axis = axes[i],
					attackVector = attackVectors[i];
			float
					liftSlope = liftSlopes[i];
			Matrix
					N = CustomMath.crossProduct(axis, attackVector),               // lift plane perpendicular vector
					S = CustomMath.orthogonalize(CustomMath.crossProduct(angularV, relPos).plus(CustomMath.rotate(v, CustomMath.quatInv(orientation))), axis); // stream orthogonalized along the axis direction
			// With no stream across the airfoil the angle of attack is undefined, so that airfoil
			// adds neither force nor torque.
			if (!CustomMath.isZero(S)) {
				double AOA = -Math.atan2(CustomMath.scalarProduct(S, N), CustomMath.scalarProduct(S, attackVector));
				// Any single airfoil past the limit aborts the whole step; the exception is
				// unchecked and propagates out of advanceTime, including from inside RK4 stages.
				if (Math.abs(AOA) > world.getMaxAOA()) {
					System.out.println("Warning: airfoil at local coordinate " + CustomMath.vectorToString(relPos, 2) + " and with axis " + CustomMath.vectorToString(axis, 2) + " underwent AOA of " + (Math.round(Math.toDegrees(AOA)*100)/100.0) + " degrees! Removed drone.");
					throw new AOAExceededException();
				}
				Matrix force = N.times(liftSlope * AOA * Math.pow(S.norm2(), 2));

				totalForce = totalForce.plus(force);
				// Torque is relPos x force, both in local coordinates.
				totalTorque = totalTorque.plus(CustomMath.crossProduct(relPos, force));
			}
		}

		return new Matrix[]{totalForce, totalTorque};
	}

	protected void updateEulerAngles() {
		if (world.useNewEulerAngles) {
			Matrix
					H = rotateToGlobal(CustomMath.vector(0,0,-1)),
					F = H.copy();
			// Zeroing the vertical part of the forward vector leaves the horizontal heading
			// direction; F keeps the full forward vector for pitch.
			H.set(1, 0, 0);
			H = CustomMath.normalize(H);
			Matrix
					R = rotateToGlobal(CustomMath.vector(1,0,0)),
					R0 = CustomMath.crossProduct(H, CustomMath.vector(0,1,0));

			// Heading 0 faces global -z; the sign flips make it the angle of -H measured from -z.
			heading = (float) Math.atan2(-H.get(0, 0), -H.get(2, 0));
			pitch = (float) Math.atan2(F.get(1, 0), CustomMath.scalarProduct(F, H));
			// Roll is the angle of the right vector R in the plane perpendicular to F, measured
			// from the level right vector R0 = H x up.
			roll = (float) Math.atan2(CustomMath.scalarProduct(R, CustomMath.crossProduct(R0, F)), CustomMath.scalarProduct(R, R0));
		} else {
			Matrix
					H = rotateToGlobal(CustomMath.vector(0,0,-1)),
					F = H.copy(),
					R;
			H.set(1, 0, 0);
			R = rotateToGlobal(CustomMath.vector(1,0,0));

			heading = (float) Math.atan2(-H.get(0, 0), -H.get(2, 0));
			pitch = (float) Math.atan2(F.get(1, 0), CustomMath.scalarProduct(F, H));
			roll = (float) Math.atan2(R.get(1, 0), CustomMath.scalarProduct(R, CustomMath.crossProduct(H, CustomMath.vector(0,1,0))));
		}
	}

	/**
	 * Calculate and update the angularMomentum vector of the drone based on angularV and orientation.
	 */
	protected void updateAngularMomentum() {
		// Angular momentum is L = I*w in the body frame, stored in global coordinates.
		angularMomentum = rotateToGlobal(world.inertiaMatrix.times(angularV));
	}

	/**
	 * Rotate a given vector to global coordinates, rotating with this drone.
	 * @param vector The vector to be rotated (3-vector).
	 * @return The vector rotated to global coordinates (3-vector).
	 */
	public Matrix rotateToGlobal(Matrix vector) {
		return CustomMath.rotate(vector, orientation);
	}

	/**
	 * Rotate a given vector from global coordinates to local, rotating with this drone.
	 * @param vector The vector to be rotated (3-vector).
	 * @return The vector rotated to local coordinates (3-vector).
	 */
	public Matrix rotateToLocal(Matrix vector) {
		return CustomMath.rotate(vector, CustomMath.quatInv(orientation));
	}

	/**
	 * Create a model for this drone with its current, updated inclination angles.
	 * Model size is relative to the drone's wing length.
	 * @param scale True if the model size should not exceed a size of 2.
	 */
	protected Model getModel(boolean scale) {
		final double bodySide = 0.1;
		// Body half-length spans engine to tail; the move centres it between -engineZ and
		// tailSize.
		Model model = getBox(bodySide, bodySide, (world.getTailSize() + world.getEngineZ())/2);
		model.move(0,0, (world.getTailSize() - world.getEngineZ())/2);
		double
				width = bodySide,
				height = bodySide/4;
		Model leftWing = getBox(world.getWingX()/2, height, width);
		leftWing.move(-world.getWingX()/2, 0, width/2);
		leftWing.rotate(leftWingInclination, 0, 0);
		model.add(leftWing);
		Model rightWing = getBox(world.getWingX()/2, height, width);
		rightWing.move(world.getWingX()/2, 0, width/2);
		rightWing.rotate(rightWingInclination, 0, 0);
		model.add(rightWing);
		double depth = height;
		height = 1.5*width/2;
		width = 1.5*bodySide;
		Model horizontalStabilizer = getBox(width, depth, height);
		// Stabilizers are first offset and rotated about their own hinge, then moved back to the
		// tail, so inclination turns them about the tail pivot.
		horizontalStabilizer.move(0, -depth, height);
		horizontalStabilizer.rotate(horStabInclination, 0, 0);
		horizontalStabilizer.move(0, 0, world.getTailSize());
		model.add(horizontalStabilizer);
		Model verticalStabilizer = getBox(depth, width, height);
		verticalStabilizer.move(0, width, height);
		verticalStabilizer.rotate(0, verStabInclination, 0);
		verticalStabilizer.move(0, 0, world.getTailSize());
		model.add(verticalStabilizer);

		model.rotate(orientation);

		// Drones with wingX below 2 are scaled up so wingX becomes 2; larger drones are never
		// shrunk.
		if (scale && world.getWingX() < 2) model.scale(2/world.getWingX());

		return model;
	}

	/** Helper method for getting a standard model of the drone for models of different types of drones by their
	 * shared appearance.
	 *
	 * @param rx x radius of the box
	 * @param ry y radius of the box
	 * @param rz z radius of the box
	 * @return box of given radius and some standard color for the decorative parts of this drone.
	 */
	private Model getBox(double rx, double ry, double rz) {
		float[]
		color1 = new float[] {0.35f, 0.35f, 0.35f, 1},
		color2 = new float[] {0.65f, 0.65f, 0.65f, 1};

		return Model.createGradientBox(rx, ry, rz, color1, color2);
	}

	protected void updateImage() {
		image = world.renderer.takeImage(pos,
				rotateToGlobal(CustomMath.vector(0,0,-1)),
				rotateToGlobal(CustomMath.vector(0,1,0)));
	}

	protected void setInitialV(double v) {
		this.v = CustomMath.vector(0, 0, -v);
	}

	/** Gives away the current state of the drone when the autopilot requests it. */
	@Override
	public float getX() {return (float) pos.get(0, 0);}
	@Override
	public float getY() {return (float) pos.get(1, 0);}
	@Override
	public float getZ() {return (float) pos.get(2, 0);}
	@Override
	public float getHeading() {return heading;}
	@Override
	public float getPitch() {return pitch;}
	@Override
	public float getRoll() {return roll;}
	@Override
	public float getElapsedTime() {return (float) (world.time < CustomMath.epsilon ? 0 : World.updatePeriod);}
	@Override
	public byte[] getImage() {return Arrays.copyOf(image, image.length);}

	protected void setWorld(World world) {
		this.world = world;
	}
}
