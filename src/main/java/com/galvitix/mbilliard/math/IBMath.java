/*
 * Static helpers: fixed-decimal rounding used by the geometry classes, quaternion rotation on
 * float[4] arrays laid out x, y, z, w, and degree, radian and distance conversions.
 */
package com.galvitix.mbilliard.math;

/**
 * Holder klasa za matematicke operacije
 */
public class IBMath {
	public static int prec = 7; // broj decimala koji se racuna

	/**
	 * zaokruzuje broj na odredeni broj decimala
	 * 
	 * @param originalValue
	 *            broj koji se zakruzuje
	 * @return zaoruzena vrijednost
	 */
	public static double round(double originalValue) {
		return round2(originalValue, prec);
	}

	/**
	 * Rounds only the fractional part above the floor, so halves go toward positive infinity:
	 * round2(-1.25, 1) takes floor -2 and fraction 0.75, 7.5 rounds to 8, giving -1.2.
	 */
	public static double round2(double originalValue, int decimalPlaces) {
		double cijeli = Math.floor(originalValue);
		double decimale = (originalValue - cijeli);
		decimale *= Math.pow(10, decimalPlaces);
		decimale = Math.round(decimale);
		decimale /= Math.pow(10, decimalPlaces);

		double rez = cijeli + decimale;

		return rez;
	}

	/**
	 * Quaternions
	 */
	public static void rotate(float[] q, float x, float y, float angle) {
		float n = (float) Math.sqrt(x * x + y * y);

		float s = (float) Math.sin(.5 * angle) / n;
		float q2x = (x * s);
		float q2y = (y * s);
		float q2w = (float) Math.cos(.5 * angle);

		float dx = q[0] * q2w + q[3] * q2x - q[2] * q2y;
		float dy = q[1] * q2w + q[3] * q2y + q[2] * q2x;
		float dz = q[2] * q2w + q[0] * q2y - q[1] * q2x;
		float dw = q[3] * q2w - q[0] * q2x - q[1] * q2y;
		q[0] = dx;
		q[1] = dy;
		q[2] = dz;
		q[3] = dw;
	}

	/**
	 * Rotates vector v in place as q·v·conj(q), which equals a true rotation only when q has unit
	 * length; only v[0] to v[2] are written.
	 */
	public static void rotate(float[] q, float[] v) {
		float vx = q[3] * v[0] + q[1] * v[2] - q[2] * v[1];
		float vy = q[3] * v[1] + q[2] * v[0] - q[0] * v[2];
		float vz = q[3] * v[2] + q[0] * v[1] - q[1] * v[0];
		float vw = -q[0] * v[0] - q[1] * v[1] - q[2] * v[2];

		v[0] = (q[3] * vx - q[0] * vw - q[2] * vy + q[1] * vz);
		v[1] = (q[3] * vy - q[1] * vw - q[0] * vz + q[2] * vx);
		v[2] = (q[3] * vz - q[2] * vw - q[1] * vx + q[0] * vy);
	}

	/**
	 * Scales q back to unit length after repeated rotations; an all-zero q divides by zero.
	 */
	public static void normalize(float[] q) {
		float len = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]
				+ q[3] * q[3]);
		q[0] /= len;
		q[1] /= len;
		q[2] /= len;
		q[3] /= len;
	}

    public static double toRadians(double degrees) {
        return (Math.PI * degrees) / 180.0;
    }

    public static double toDegrees(double radians) {
        return (180.0 / Math.PI) * radians;
    }
	
    /**
     * Unlike DPoint.getDistance, the result is not rounded.
     */
    public static double getDistance(DPoint p1, DPoint p2) {
    	return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }
}
