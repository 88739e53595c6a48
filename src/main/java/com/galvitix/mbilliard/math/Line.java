package com.galvitix.mbilliard.math;

import android.graphics.Color;

public class Line {

	public IBVector v;
	public DPoint p;
	public int color = Color.parseColor("#ffffff");

	public Line(IBVector v, DPoint p) {
		// Direction is kept normalized; a zero vector leaves v as (0, 0).
		this.v = v.normalize();
		this.p = p;
	}

	public double getY(double x) {
		if (v.i == 0) {
			// A vertical line has no single y: infinity when x is on the line, NaN otherwise.
			return x == p.x ? Double.POSITIVE_INFINITY : Double.NaN;
		}
		else return v.j * (x - p.x) / (v.i) + p.y;
	}

	public double getX(double y) {
		if (v.j == 0) {
			return y == p.y ? Double.POSITIVE_INFINITY : Double.NaN;
		}
		else return v.i * (y - p.y) / (v.j) + p.x;
	}

	/**
	 * Vraca da li su ove dvije linije paralelne
	 * 
	 * @param line druga linija
	 * @return true ako je paralelna
	 */
	public boolean isParalel(Line line) {

		double k;
		if (v.i == 0) {
			return line.v.i == 0;
		} else {

			k = v.j / v.i;
			if (line.v.i != 0) {
				double k2 = line.v.j / line.v.i;
				return k2 == k;
			} else return false;
		}

	}

	/**
	 * Vraca tocku presjeka dviju linija
	 * 
	 * @param l1
	 *            druga linija
	 * @return tocka presjeka, ili null ako su linije paralelne
	 */
	public DPoint intersection(Line l1) {
		if (this.isParalel(l1))
			return null;
		
		// Solves both parametric equations for x; the denominator is non-zero because parallel
		// lines returned earlier.
		double x = (l1.v.i * v.i * (l1.p.y - p.y) + p.x * v.j * l1.v.i - l1.p.x
				* l1.v.j * v.i)
				/ (v.j * l1.v.i - l1.v.j * v.i);

		double y = 0;

		// A vertical line cannot give y from x, so the other line is used.
		if (v.i != 0) {
			y = getY(x);
		} else {
			y = l1.getY(x);
		}

		return new DPoint(IBMath.round(x), IBMath.round(y)); // zaokruzuje
	}

	public IBVector getDirectionVector() {
		return v;
	}
}
