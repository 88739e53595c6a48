/*
 * A 2D vector whose components are rounded to IBMath.prec decimals in the constructor. Its methods
 * never modify it; vector results are built as new instances.
 */
package com.galvitix.mbilliard.math;

public class IBVector {

	public double i = 1;
	public double j = 0;

	public IBVector(double i, double j) {
		this.i = IBMath.round(i);
		this.j = IBMath.round(j);
	}

	/**
	 * A zero vector maps to (0,0) instead of dividing by zero.
	 */
	public IBVector normalize() {
		double c = Math.sqrt(i * i + j * j);
		if (c == 0) {
			return new IBVector(0, 0);
		} else
			return new IBVector(i / c, j / c);
	}

	/**
	 * Returns the component of this vector along v, or null when that component is zero; for
	 * axis-aligned v it keeps the matching component, so (3,4) onto (0,5) gives (0,4).
	 */
	public IBVector projectTo(IBVector v) {
		IBVector vector = null;

		 if (v.i == 0) {
			 if (j != 0) {
				 vector = new IBVector(0, this.j);
			 }
		 } else
		 if (v.j == 0) {
			 if (i != 0) {
				 vector = new IBVector(this.i, 0);
			 }
		 } else {
			 double r = ((v.i * i) + (v.j * j)) / ((v.i * v.i) + (v.j * v.j));
			 if (r != 0) {
				 vector = new IBVector(r * v.i, r * v.j);
			 }
		 }
		return vector;
	}

	public double getLength() {
		return Math.sqrt(i * i + j * j);
	}

	public IBVector multiply(double value) {
		return new IBVector(i * value, j * value);
	}

	/**
	 * Example: (1,0) gives (0,1), while getPerpenicularVector2 gives (0,-1).
	 */
	public IBVector getPerpenicularVector1() {
		return new IBVector(-this.j, this.i);
	}

	public IBVector getPerpenicularVector2() {
		return new IBVector(this.j, -this.i);
	}

	/**
	 * A null argument yields a copy of this vector.
	 */
	public IBVector sum(IBVector another) {
		if (another != null) {
			return new IBVector(this.i + another.i, this.j + another.j);
		} else {
			return new IBVector(this.i, this.j);
		}
	}

	public IBVector substract(IBVector another) {
		if (another != null) {
			return new IBVector(this.i - another.i, this.j - another.j);
		} else {
			return new IBVector(this.i, this.j);
		}
	}

	public IBVector inverse() {
		return new IBVector(this.i * - 1, this.j * -1);
	}

	/**
	 * Compares slopes j/i exactly, treating any two vectors with zero i as parallel.
	 */
	public boolean isParalel(IBVector vec) {
		double k;
		if (i == 0) {
			return vec.i == 0;
		} else {
			k = j / i;
			if (vec.i != 0) {
				double k2 = vec.j / vec.i;
				return k2 == k;
			} else return false;
		}
	}

	/**
	 * Divides by both lengths, so the result is the cosine of the angle, not the raw dot product;
	 * a zero-length vector gives NaN.
	 */
	public double dotProduct(IBVector v) {
		return ((i * v.i) + (j * v.j)) / (getLength() * v.getLength());
	}

	/**
	 * Angle in radians, from 0 to π.
	 */
	public double getAngleWith(IBVector v) {
		double dot = dotProduct(v);

		double angle = Math.acos(dot);

		return angle;

	}

	// usporedba s tolerancijom zbog zaokruzivanja
	public boolean equals( IBVector vec ) {
		double idiff = vec.i - i;
		double jdiff = vec.j - j;
		return (Math.abs(idiff) < 0.00001) && (Math.abs(jdiff) < 0.00001);
	}

	public String toString() {
		return i + "," + j;
	}
}
