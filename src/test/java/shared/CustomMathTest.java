/*
 * Checks that the quaternion made by rotationToQuaternion from the x axis to the y axis, applied
 * with rotate, turns x onto y to within 1e-9.
 */
package shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import Jama.Matrix;

class CustomMathTest {
	@Test
	void rotationToQuaternionTurnsTheFirstVectorOntoTheSecond() {
		Matrix x = CustomMath.vector(1, 0, 0), y = CustomMath.vector(0, 1, 0);
		Matrix turned = CustomMath.rotate(x, CustomMath.rotationToQuaternion(x, y));
		assertEquals(0, turned.minus(y).normInf(), 1e-9);
	}
}
