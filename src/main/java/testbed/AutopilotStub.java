package testbed;

import interfaces.Autopilot;
import interfaces.AutopilotConfig;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Stands in the testbed for an autopilot that runs outside it and is connected by a socket.
 * Messages are written with DataOutputStream (big-endian):
 * <ul>
 * <li>config, once, when the simulation starts: the floats gravity, wingX, tailSize,
 * engineMass, wingMass, tailMass, maxThrust, maxAOA, wingLiftSlope, horStabLiftSlope,
 * verStabLiftSlope, horizontalAngleOfView, verticalAngleOfView, then the ints nbColumns,
 * nbRows; then the first inputs;</li>
 * <li>inputs, at the start and after each update: the floats x, y, z, heading, pitch, roll,
 * elapsedTime, then the int length of the image and its bytes;</li>
 * <li>outputs, the answer to each inputs: the floats thrust, leftWingInclination,
 * rightWingInclination, horStabInclination, verStabInclination.</li>
 * </ul>
 * simulationEnded closes the connection. A broken connection is reported once and closed; from
 * then on the answer to every call is zero outputs (no thrust, no inclination), and the
 * simulation goes on without the outside autopilot.
 */
public class AutopilotStub implements Autopilot, AutopilotOutputs {
	private final Socket socket;
	private DataInputStream in;
	private DataOutputStream out;
	/**
	 * Once set, nothing more is written or read; every call answers the zeroed fields.
	 */
	private boolean broken = false;
	/**
	 * The last answer read. The stub is its own outputs, so each timePassed overwrites what the
	 * previous one returned.
	 */
	private float thrust, leftWingInclination, rightWingInclination, horStabInclination, verStabInclination;

	public AutopilotStub(Socket socket) {
		this.socket = socket;
		try {
			// Send each message at once, without waiting for the autopilot's acknowledgement
			socket.setTcpNoDelay(true);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// Buffered, so nothing leaves before the flush in timePassed; the config goes out
			// together with the first inputs.
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			// in and out may still be null here; broken keeps every later call away from them.
			fail(e);
		}
	}

	@Override
	public AutopilotOutputs simulationStarted(AutopilotConfig config, AutopilotInputs inputs) {
		if (!broken) {
			try {
				for (float value : new float[]{config.getGravity(), config.getWingX(), config.getTailSize(),
						config.getEngineMass(), config.getWingMass(), config.getTailMass(), config.getMaxThrust(),
						config.getMaxAOA(), config.getWingLiftSlope(), config.getHorStabLiftSlope(),
						config.getVerStabLiftSlope(), config.getHorizontalAngleOfView(), config.getVerticalAngleOfView()})
					out.writeFloat(value);
				out.writeInt(config.getNbColumns());
				out.writeInt(config.getNbRows());
			} catch (IOException e) {
				// timePassed below still runs, sees broken and answers zeros.
				fail(e);
			}
		}
		// The first inputs follow the config.
		return timePassed(inputs);
	}

	@Override
	public AutopilotOutputs timePassed(AutopilotInputs inputs) {
		if (broken)
			return this;
		try {
			for (float value : new float[]{inputs.getX(), inputs.getY(), inputs.getZ(), inputs.getHeading(),
					inputs.getPitch(), inputs.getRoll(), inputs.getElapsedTime()})
				out.writeFloat(value);
			byte[] image = inputs.getImage();
			// The length comes first so the reader knows how many image bytes follow.
			out.writeInt(image.length);
			out.write(image);
			out.flush();
			// Blocks until all five floats arrive; a closed connection ends the read with an
			// EOFException, which fail takes.
			thrust = in.readFloat();
			leftWingInclination = in.readFloat();
			rightWingInclination = in.readFloat();
			horStabInclination = in.readFloat();
			verStabInclination = in.readFloat();
		} catch (IOException e) {
			fail(e);
		}
		return this;
	}

	@Override
	public void simulationEnded() {
		try {
			// Also reached through fail, so it may run on a socket that is already closed.
			socket.close();
		} catch (IOException e) {
			// Nothing is left to end.
		}
	}

	// Report a broken connection, close it and answer zero outputs from now on
	private void fail(IOException e) {
		System.out.println("Connection to the autopilot lost: " + e + ". Going on without it.");
		broken = true;
		// A read that failed halfway may have left some fields new; all are zeroed together.
		thrust = leftWingInclination = rightWingInclination = horStabInclination = verStabInclination = 0;
		simulationEnded();
	}

	@Override
	public float getThrust() {
		return thrust;
	}

	@Override
	public float getLeftWingInclination() {
		return leftWingInclination;
	}

	@Override
	public float getRightWingInclination() {
		return rightWingInclination;
	}

	@Override
	public float getHorStabInclination() {
		return horStabInclination;
	}

	@Override
	public float getVerStabInclination() {
		return verStabInclination;
	}
}
