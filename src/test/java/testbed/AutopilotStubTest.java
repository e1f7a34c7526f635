/*
 * Runs a World's drone against a fake outside autopilot over a local socket and checks what
 * AutopilotStub sends and how the answers steer the drone. connect starts the fake peer on its own
 * thread and then adds the drone in socket mode on a free port. The peer retries until a
 * connection succeeds, and readInputs records each message into received. The assertions then
 * index that list.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AutopilotStubTest {
	private final World world = new World();
	private final List<Number> received = new ArrayList<>();

	@AfterEach
	void destroy() {
		world.destroy();
	}

	interface Peer {
		void talk(DataInputStream in, DataOutputStream out) throws IOException;
	}

	// Start the world's drone in socket mode, with the given outside autopilot connected to it
	private Thread connect(Peer peer) throws Exception {
		int port;
		// A server socket on port 0 gets a free port from the system. It is closed at once, so the
		// port is free again when its number is handed to addDrone.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread thread = new Thread(() -> {
			// Connecting fails until the drone side accepts. Each failure waits 50 ms, so the peer
			// gives up after 100 attempts, about 5 s.
			for (int attempt = 0; attempt < 100; attempt++) {
				try (Socket socket = new Socket("localhost", port)) {
					peer.talk(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
					return;
				} catch (IOException e) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException stop) {
						// An interrupt ends the peer without further attempts.
						return;
					}
				}
			}
		});
		thread.start();
		world.addDrone(true, port);
		return thread;
	}

	private void readInputs(DataInputStream in) throws IOException {
		// Seven floats and the image length are recorded, and the image bytes are read and
		// dropped, so each inputs message adds 8 entries to received.
		for (int i = 0; i < 7; i++)
			received.add(in.readFloat());
		int length = in.readInt();
		received.add(length);
		in.readFully(new byte[length]);
	}

	@Test
	void outsideAutopilotGetsConfigAndInputsAndSteersTheDrone() throws Exception {
		world.setGravity(0);
		world.setWingLiftSlope(0);
		world.setHorStabLiftSlope(0);
		world.setVerStabLiftSlope(0);
		world.setCameraWidth(100);
		Thread peer = connect((in, out) -> {
			// The 13 config floats and the two ints nbColumns and nbRows make entries 0 to 14 of
			// received.
			for (int i = 0; i < 13; i++)
				received.add(in.readFloat());
			received.add(in.readInt());
			received.add(in.readInt());
			for (int update = 0; update < 2; update++) {
				readInputs(in);
				// Each answer asks for a thrust of 2 and no inclination.
				for (float output : new float[]{2, 0, 0, 0, 0})
					out.writeFloat(output);
				out.flush();
			}
		});
		// The peer reads the config and two inputs messages before it ends, and all of them come
		// from this one update. join waits up to 5 s for the peer.
		world.update();
		peer.join(5000);
		assertEquals(List.of(0f, .5f, .5f, .25f, .25f, .125f, 5f, (float) Math.toRadians(30), 0f, 0f, 0f,
				(float) Math.toRadians(120), (float) Math.toRadians(120), 100, 100), received.subList(0, 15));
		// The first inputs (x, y, z, heading, pitch, roll, elapsed time, image length), then those
		// after the first update of 0.01 s.
		assertEquals(List.of(0f, 0f, 0f), received.subList(15, 18));
		// Entries 15 to 22 are the first inputs and 23 to 30 the second, so 21 and 22 are the
		// first elapsed time and image length. The 30000 bytes are 100 columns by 100 rows at 3
		// bytes a pixel.
		assertEquals(List.of(0f, 30000), received.subList(21, 23));
		// Entry 25 is the second z; -0.1 is a velocity of -10 along z kept for 0.01 s.
		assertEquals(-0.1, received.get(25).doubleValue(), 1e-3);
		assertEquals(List.of(0.01f, 30000), received.subList(29, 31));
		// The thrust of 2 asked for at the start accelerated the drone along -z.
		assertEquals(-10 - 2 / world.droneMass * 0.01, world.drone.v.get(2, 0), 1e-6);
	}

	@Test
	void brokenConnectionLeavesDroneWithoutThrust() throws Exception {
		world.setGravity(0);
		// The peer connects and closes at once, so the stub meets the end of the stream at the
		// latest when it reads its first outputs.
		connect((in, out) -> {}).join(5000);
		world.update();
		world.update();
		// With gravity 0, the z velocity stays at its starting -10 through two updates, so the
		// broken stub adds no thrust.
		assertEquals(-10, world.drone.v.get(2, 0), 1e-9);
	}
}
