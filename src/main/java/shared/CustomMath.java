package shared;

import Jama.Matrix;

/**
 * A class for vector and quaternion operations. Quaternions are used to perform
 * rotations easily. A vector is a 3x1 matrix composed of doubles. A quaternion
 * is a 4x1 matrix composed of doubles.
 */
public class CustomMath
{
    /**
     * The value under which floating point values should not be considered.
     */
    public final static double epsilon = 1e-6;

    /**
     * Create a 3D vector, stored as a 3x1 matrix, from three values.
     * @param x The first dimension.
     * @param y The second dimension.
     * @param z The third dimension.
     * @return A 3x1 matrix, composed of the three given values.
     */
    public static Matrix vector(double x, double y, double z)
    {
        return new Matrix(new double[] {x, y, z}, 3);
    }

    /**
     * Whether or not a vector is considered as being the null vector. The
     * threshold is epsilon.
     * @param v The vector to test.
     */
    public static boolean isZero(Matrix v)
    {
        // The norm is compared with a threshold rather than exact zero, so very short vectors
        // count as zero too.
        if(v.norm2() < epsilon)
        {
            return true;
        }
        return false;
    }

    /**
     * Compute the scalar product between two vectors.
     */
    public static double scalarProduct(Matrix v1, Matrix v2)
    {
        return v1.transpose().times(v2).get(0, 0);
    }

    /**
     * Compute the cross product between two 3D vectors.
     */
    public static Matrix crossProduct(Matrix v1, Matrix v2)
    {
        double x1 = v1.get(0, 0);
        double y1 = v1.get(1, 0);
        double z1 = v1.get(2, 0);

        double x2 = v2.get(0, 0);
        double y2 = v2.get(1, 0);
        double z2 = v2.get(2, 0);

        return vector(
                y1* z2 - z1 * y2,
                z1* x2 - x1 * z2,
                x1 * y2 - y1 * x2);
    }

    /**
     * Compute the angle between two 3D vectors.
     */
    public static double angle(Matrix v1, Matrix v2)
    {
        if(isZero(v1) || isZero(v2))
        {
            return 0;
        }
        // Clamping to [-1, 1] guards acos against rounding that pushes the cosine slightly past 1,
        // which would give NaN.
        return Math.acos(Math.max(-1, Math.min(1,
                scalarProduct(v1, v2) / (v1.norm2() * v2.norm2()))));
    }

    /**
     * Return the normalized form of a given vector (the same vector with a
     * norm of 1).
     */
    public static Matrix normalize(Matrix v)
    {
        if(isZero(v))
        {
            // Returns a zero vector of the same size, so callers get zero instead of NaN or
            // infinity from dividing by a tiny norm.
            return new Matrix(v.getRowDimension(), 1);
        }
        return v.times(1/v.norm2());
    }

    /**
     * Get the vector v, orthogonalized according to the vector ref.
     */
    public static Matrix orthogonalize(Matrix v, Matrix ref)
    {
        // A near-zero ref is left unscaled, so almost nothing is removed from v.
        if(ref.norm2() > epsilon)
        {
            ref = ref.times( 1 / ref.norm2() );
        }
        v = v.minus( ref.times( scalarProduct(v, ref) ) );
        return v;
    }

    /**
     * Get the quaternion needed to rotate v1 to become v2.
     */
    public static Matrix rotationToQuaternion(Matrix v1, Matrix v2)
    {
        // Cross(v1, v2) gives the axis and angle() gives the magnitude. Parallel vectors give a
        // zero axis and therefore the identity quaternion.
        return axisAngleToQuaternion(normalize(crossProduct(v1, v2)).times(angle(v1, v2)));
    }

    /**
     * Multiply two quaternions such that q1 * q2 * vector * q2^(-1) * q1^(-1)
     * gives the desired result.
     */
    public static Matrix quatMul(Matrix q1, Matrix q2)
    {
        double w1 = q1.get(0, 0);
        double x1 = q1.get(1, 0);
        double y1 = q1.get(2, 0);
        double z1 = q1.get(3, 0);

        double w2 = q2.get(0, 0);
        double x2 = q2.get(1, 0);
        double y2 = q2.get(2, 0);
        double z2 = q2.get(3, 0);

        return new Matrix(new double[] {
                w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2,
                w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
                w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
                w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2
        }, 4);
    }

    /**
     * Invert a given quaternion.
     */
    public static Matrix quatInv(Matrix q)
    {
        // The conjugate negates x, y and z but keeps w. It equals the inverse only for unit
        // quaternions.
        Matrix res = q.times(-1);
        res.set(0, 0, -res.get(0, 0));
        return res;
    }

    /**
     * Get a 4D vector mapped as a quaternion from a 3D vector.
     */
    public static Matrix vectorToQuaternion(Matrix vector)
    {
        Matrix res = new Matrix(4, 1);
        res.setMatrix(1, 3, 0, 0, vector);
        return res;
    }

    /**
     * Return the 3D vector part of a given quaternion.
     */
    public static Matrix quaternionToVector(Matrix q)
    {
        return q.getMatrix(1, 3, 0, 0);
    }

    /**
     * Rotate a given vector given a quaternion.
     */
    public static Matrix rotate(Matrix vector, Matrix q)
    {
        // Computes q·v·q⁻¹ with v as a pure quaternion. q must have unit length for the length of
        // v to be kept.
        return quaternionToVector(quatMul(quatMul(q, vectorToQuaternion(vector)), quatInv(q)));
    }

    /**
     * Get a rotation encoded in an axis-angle coordinate system, rotating the
     * axes into the given vectors. If prioritizeX is true, newz is
     * orthogonalized against newx, otherwise newx against newz.
     * @param newx Where the X-axis should go.
     * @param newz Where the Z-axis should go.
     * @return The rotation, encoded in an axis-angle coordinate system.
     */
    public static Matrix axisAngle(Matrix newx, Matrix newz, boolean prioritizeX)
    {
        if (prioritizeX)
            newz = orthogonalize(newz, newx);
        else
            newx = orthogonalize(newx, newz);

        // Rebuild a degenerate axis from the other one
        if (isZero(newx))
            newx = rotate(vector(1, 0, 0), rotationToQuaternion(vector(0, 0, 1), newz));
        else if (isZero(newz))
            newz = rotate(vector(0, 0, 1), rotationToQuaternion(vector(1, 0, 0), newx));

        // Both axes are nonzero at this point, so the division is finite.
        newx = newx.times(1 / newx.norm2());
        newz = newz.times(1 / newz.norm2());

        // Z cross X gives Y, which keeps the frame right-handed.
        Matrix newy = crossProduct(newz, newx);

        Matrix rot1 = matrixToAxisAngle(newx, newy, newz);
        if (prioritizeX)
        {
            // Flipping Y and Z keeps X and handedness. The smaller of the two rotations is
            // returned.
            Matrix rot2 = matrixToAxisAngle(newx, newy.times(-1), newz.times(-1));
            if (rot2.norm2() < rot1.norm2())
                return rot2;
        }
        return rot1;
    }

    /**
     * Get the rotation, encoded in an axis-angle coordinate system, that maps
     * the X, Y and Z axes onto the given vectors.
     * @param newx Where the X-axis should go.
     * @param newy Where the Y-axis should go.
     * @param newz Where the Z-axis should go.
     * @return The rotation, encoded in an axis-angle coordinate system.
     */
    public static Matrix matrixToAxisAngle(Matrix newx, Matrix newy, Matrix newz)
    {
        return quaternionToAxisAngle(matrixToQuaternion(newx, newy, newz));
    }

    /**
     * Get the rotation, encoded in a quaternion, that maps the X, Y and Z axes
     * onto the given vectors.
     * @param newx Where the X-axis should go.
     * @param newy Where the Y-axis should go.
     * @param newz Where the Z-axis should go.
     * @return The rotation, encoded in a quaternion.
     */
    public static Matrix matrixToQuaternion(Matrix newx, Matrix newy, Matrix newz)
    {
        double m11 = newx.get(0, 0);
        double m21 = newx.get(1, 0);
        double m31 = newx.get(2, 0);
        double m12 = newy.get(0, 0);
        double m22 = newy.get(1, 0);
        double m32 = newy.get(2, 0);
        double m13 = newz.get(0, 0);
        double m23 = newz.get(1, 0);
        double m33 = newz.get(2, 0);

        // These are four times a squared quaternion component minus one, e.g. dw = 4qw² − 1. The
        // largest one is chosen as the pivot.
        double dw = m11 + m22 + m33;
        double dx = m11 - m22 - m33;
        double dy = m22 - m33 - m11;
        double dz = m33 - m11 - m22;
        double qw = 0, qx = 0, qy = 0, qz = 0;
        // compute the argmax of the four above expressions
        double mwx;
        int iwx;
        if (dw >= dx)
        {
            mwx = dw;
            iwx = 0;
        }
        else
        {
            mwx = dx;
            iwx = 1;
        }
        double myz;
        int iyz;
        if (dy >= dz)
        {
            myz = dy;
            iyz = 2;
        }
        else
        {
            myz = dz;
            iyz = 3;
        }
        int iwxyz;
        if (mwx >= myz)
        {
            iwxyz = iwx;
        }
        else
        {
            iwxyz = iyz;
        }
        // Perform division only with the highest denominator, so you don't divide by zero
        switch (iwxyz)
        {
        case 0:
            // The pivot component is at least 1/2, so dividing by 4 times it is well conditioned.
            qw = Math.sqrt(Math.max(0, 1.0 + dw)) / 2.0;
            qx = (m32 - m23) / (4.0 * qw);
            qy = (m13 - m31) / (4.0 * qw);
            qz = (m21 - m12) / (4.0 * qw);
            break;

        case 1:
            qx = Math.sqrt(Math.max(0, 1.0 + dx)) / 2.0;
            qw = (m32 - m23) / (4.0 * qx);
            qy = (m21 + m12) / (4.0 * qx);
            qz = (m13 + m31) / (4.0 * qx);
            break;

        case 2:
            qy = Math.sqrt(Math.max(0, 1.0 + dy)) / 2.0;
            qw = (m13 - m31) / (4.0 * qy);
            qx = (m21 + m12) / (4.0 * qy);
            qz = (m32 + m23) / (4.0 * qy);
            break;

        case 3:
            qz = Math.sqrt(Math.max(0, 1.0 + dz)) / 2.0;
            qw = (m21 - m12) / (4.0 * qz);
            qy = (m32 + m23) / (4.0 * qz);
            qx = (m13 + m31) / (4.0 * qz);
            break;

        default:
            break;
        }
        return new Matrix(new double[] {qw, qx, qy, qz}, 4);
    }

    /**
     * Map a given axis-angle vector (where the vector's norm is the angle
     * amplitude, and it's direction is the angle axis) to its equivalent
     * quaternion.
     */
    public static Matrix axisAngleToQuaternion(Matrix axisAngle)
    {
        double angle = axisAngle.norm2();
        if(angle < epsilon)
        {
            return new Matrix(new double[] {1, 0, 0, 0}, 4);
        }
        Matrix res = vectorToQuaternion(axisAngle)
                .times(Math.sin(angle / 2) / angle);
        res.set(0, 0, Math.cos(angle / 2));
        return res;
    }

    /**
     * Convert a given quaternion to an axis-angle vector.
     */
    public static Matrix quaternionToAxisAngle(Matrix q)
    {
        // The quaternion angle 2·acos(w) is in degrees and wrapped into [-180, 180). For example,
        // w = 0 gives 180, which wraps to -180.
        return normalize(quaternionToVector(q)).times(
                ((2*Math.toDegrees(Math.acos(
                        Math.max(-1, Math.min(1, q.get(0, 0))))) + 180)
                            % 360) - 180);
    }

    /**
     * Return a string representation of a given vector. Scientific notation is
     * used when the coefficients are too high.
     */
    public static String vectorToString(Matrix vector)
    {
        return vectorToString(vector, 9);
    }

    /**
     * Return a string representation of a given vector. Scientific notation is
     * used when the coefficients are too high.
     * @param vector The vector to display.
     * @param digitsAfterDot The number of digits after the dot to display.
     */
    public static String vectorToString(Matrix vector, int digitsAfterDot)
    {
        String res = "(";
        for(int i = 0; i < vector.getRowDimension(); i++)
        {
            if(i > 0)
            {
                res = res.concat(", ");
            }
            double value = vector.get(i, 0);
            // Zero gives log10 = -infinity, which the int cast turns into a very negative power,
            // so zero is printed in plain form.
            int power = (int) Math.log10(Math.abs(value));
            if(power > 308)
            {
                res = res.concat("NaN");
            }
            else if(power >= 6)
            {
                // For example, 1.5e7 has power 7, is scaled to 1.5 and is printed with the suffix
                // E7.
                value /= Math.pow(10, power);
                res = res.concat(valueToString(value, digitsAfterDot));
                res = res.concat("E".concat(String.valueOf(power)));
            }
            else
            {
                res = res.concat(valueToString(value, digitsAfterDot));
            }
        }
        return res.concat(")");
    }

    /**
     * Return a string representation of a given floating point number. It will
     * be rounded to the given number of digits after the dot.
     * @param v The value to display.
     * @param digitsAfterDot The number of digits after the dot to display.
     */
    public static String valueToString(double v, int digitsAfterDot)
    {
        if(digitsAfterDot == 0)
        {
            // The cast truncates toward zero rather than rounding, e.g. 2.9 gives "2".
            return String.valueOf((int) v);
        }
        return String.format("%.".concat(String.valueOf(digitsAfterDot)).concat("f"), v);
    }

    public static int[] getRGBValues(int col) 
    {
	
        // Index 0 is the low byte and index 2 is bits 16 to 23. A negative col gives negative
        // remainders.
        return new int[] {col % 256, (col >> 8) % 256, (col >> 16) % 256};
    }

    /*
    * Gets the integer value representing a pixel colour from the RGB
    * integer values
    */
    public static int getColorValue(int r, int g, int b)
    {
        // Packs r in the low byte and b in the high byte, matching the order returned by
        // getRGBValues.
        int color = b;
	    color = (color<<8) + g;
	    color = (color<<8) + r;
	    return color;
    }

    /*
    * Takes an RGB int value and finds the saturation and "value"
    * (from "http://en.wikipedia.org/wiki/HSL_and_HSV") and gives an array
    * containing saturation at position 0 and value at position 1
    */
    protected static double[] getSaturationAndValue(int color)
    {
	double result[] = new double[2];
	int RGB[] = getRGBValues(color);
	
	int MAX = -1;
	int MIN = 256;
	
	for (int channel : RGB)
	{
		if(channel > MAX)
		    MAX = channel;
		if(channel < MIN)
		    MIN = channel;
	}
	
	// Black (MAX = 0) gives 0/0, which is NaN. The value in result[1] is in the range 0 to 255,
	// not 0 to 1.
	result[0] = (double) (MAX - MIN) / MAX;
	result[1] = MAX;
	return result;
    }

}
