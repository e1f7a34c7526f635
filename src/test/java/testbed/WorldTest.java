/*
 * Tests World and Drone on short runs: free flight under gravity and thrust, RK4 stepping, removal
 * when an airfoil passes the max AOA, cube hits, the camera image and its row count, cube
 * generation, and saving and loading cubes. Each test builds a World through its setters, adds a
 * drone or cubes, calls update and checks the drone position, the cube list or the image bytes.
 * The world is destroyed after every test.
 */
package testbed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import Jama.Matrix;
import shared.CustomMath;

class WorldTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts from a fresh World.
	 */
	private World world = new World();

	@AfterEach
	void destroy() {
		world.destroy();
	}

	@Test
	void freeFlightFollowsGravityAndThrust() {
		// With zero lift slopes no airfoil adds force, and a max AOA of π keeps the drone from
		// being removed.
		world.setWingLiftSlope(0);
		world.setHorStabLiftSlope(0);
		world.setVerStabLiftSlope(0);
		world.setMaxAOA(Math.PI);
		// The local autopilot asks for a thrust of 10, which the drone limits to the max thrust of 5.
		world.addDrone(false, 0);
		for (int i = 0; i < 100; i++)
			world.update();
		// The expected values are constant-acceleration motion over one second of 100 updates,
		// with a start speed of 10 along -z (0.1 per update, as the cube test states): y = -g·1²/2
		// and z = -10 - (5/m)·1²/2.
		assertEquals(-world.getGravity() / 2, world.drone.pos.get(1, 0), 1e-3);
		assertEquals(-10 - 5 / world.droneMass / 2, world.drone.pos.get(2, 0), 1e-3);
		assertEquals(0, world.drone.pos.get(0, 0), 1e-9);
	}

	@Test
	void liftFollowsEachRK4Stage() {
		// Falling without thrust, the drone gains lift within each step: RK4 keeps one step of 0.01 s
		// with ten of 0.001 s only if every stage takes the airflow of its own velocity.
		Drone coarse = new Drone(world, null), fine = new Drone(world, null);
		for (int i = 0; i < 100; i++) {
			coarse.advanceTime(0.01);
			for (int j = 0; j < 10; j++)
				fine.advanceTime(0.001);
		}
		// normInf is the largest absolute coordinate difference, so each axis must agree within
		// 1e-6.
		assertEquals(0, coarse.pos.minus(fine.pos).normInf(), 1e-6);
	}

	@Test
	void airfoilPastMaxAOARemovesDroneAndEndsAutopilot() {
		// The local autopilot inclines its right wing by 20 degrees.
		world.setMaxAOA(Math.toRadians(15));
		world.addDrone(false, 0);
		assertNotNull(TestbedGUITest.autopilotFrame());
		world.update();
		assertNull(world.drone);
		assertNull(TestbedGUITest.autopilotFrame());
	}

	@Test
	void cubeWithinFourUnitsOfDroneIsHit() {
		world.addDrone(false, 0);
		// The first update moves the drone 0.1 forward, along -z.
		world.addCube(CustomMath.vector(0, 0, -4.05));
		world.addCube(CustomMath.vector(0, 0, -4.15));
		Cube far = world.cubes.get(1);
		world.update();
		assertEquals(List.of(far), world.cubes);
	}

	@Test
	void cameraImageShowsCubeInFrontOnWhite() {
		world.addDrone(false, 0);
		world.addCube(CustomMath.vector(0, 0, -6));
		Cube cube = world.cubes.get(0);
		world.update();
		byte[] image = world.drone.getImage();
		int columns = world.getNbColumns(), rows = world.getNbRows();
		assertEquals(3 * columns * rows, image.length);
		// Pixels are stored row by row, three bytes each, so this is the middle row's middle
		// column.
		float[] centre = hsb(image, rows / 2 * columns + columns / 2);
		// Hue 1.0 is possible and RGBtoHSB gives the same colour as hue 0, hence the modulo.
		assertEquals(cube.hue % 1, centre[0], 0.01);
		assertEquals(cube.saturation, centre[1], 0.01);
		// Bytes of -1 are 255 in each channel, so the corner pixel is white.
		assertEquals(List.of(-1, -1, -1), List.of((int) image[0], (int) image[1], (int) image[2]));
	}

	private static float[] hsb(byte[] image, int pixel) {
		// Masking with 0xff turns signed bytes into 0 to 255.
		return Color.RGBtoHSB(image[3 * pixel] & 0xff, image[3 * pixel + 1] & 0xff, image[3 * pixel + 2] & 0xff, null);
	}

	@Test
	void cameraRowsFollowTheAnglesInRadians() {
		world.setCameraHorAngle(Math.toRadians(120));
		world.setCameraVerAngle(Math.toRadians(60));
		assertEquals(67, world.getNbRows());
		world.setCameraVerAngle(Math.toRadians(30));
		assertEquals(31, world.getNbRows());
		// The vertical angle is held where the rows reach the max camera height.
		world.setCameraVerAngle(Math.toRadians(179));
		assertEquals(1000, world.getNbRows());
		world.setCameraWidth(100);
		// Halving the width halves the rows, from 1000 to 500, with the held angle.
		assertEquals(500, world.getNbRows());
	}

	@Test
	void generatedCubesKeepTheirShapeAndColours() {
		Matrix center = CustomMath.vector(0, 0, -30);
		world.generateCubesInSphere(center, 5, 20, true);
		assertEquals(20, world.cubes.size());
		for (Cube cube : world.cubes) {
			assertTrue(cube.pos.minus(center).norm2() <= 5);
			for (Cube other : world.cubes)
				assertTrue(other == cube || other.pos.minus(cube.pos).normInf() >= World.cubeSize);
		}
		assertEquals(List.of(1.0, 0.5, 0.25, 0.75, 0.125), world.cubes.subList(0, 5).stream().map(c -> c.hue).toList());
		world.cubes.clear();
		world.generateCubesInCylinder();
		assertEquals(5, world.cubes.size());
		for (int i = 0; i < 5; i++) {
			Matrix pos = world.cubes.get(i).pos;
			// The cylinder cubes lie at z = -40, -80, …, -200, each within 10 of the z axis.
			assertEquals(-40 * (i + 1), pos.get(2, 0));
			assertTrue(Math.hypot(pos.get(0, 0), pos.get(1, 0)) <= 10);
		}
	}

	@Test
	void savedCubesLoadBack(@TempDir Path dir) throws Exception {
		world.addCube(CustomMath.vector(1.5, -2, 3));
		world.addCube(CustomMath.vector(0, 0, -40));
		Path file = dir.resolve("cubes.txt");
		world.saveCubes(file.toString());
		assertEquals(List.of("1.5 -2.0 3.0", "0.0 0.0 -40.0"), Files.readAllLines(file));
		// A line of fewer than three numbers is passed over.
		Files.writeString(file, "1 2\n", StandardOpenOption.APPEND);
		world.cubes.clear();
		world.loadCubes(file.toString());
		assertEquals(2, world.cubes.size());
		assertEquals(List.of(1.5, -2.0, 3.0), Arrays.stream(world.cubes.get(0).pos.getColumnPackedCopy()).boxed().toList());
	}
}
