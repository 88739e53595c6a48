/*
 * Holds a 2D point whose coordinates are rounded to IBMath.prec decimals on construction.
 * Distances to lines and segments are measured by dropping a perpendicular Line through the point
 * and intersecting it.
 */
package com.galvitix.mbilliard.math;

/**
 * A double precise point class, known as DPoint
 */
public class DPoint {
	public double x;
	public double y;

	public DPoint(double x, double y) {
		this.x = IBMath.round(x);
		this.y = IBMath.round(y);
	}

	public boolean isSameAs(DPoint p) {
		return p != null && p.x == x && p.y == y;
	}

	/**
	 * Stays identity-based as in Object; isSameAs is the method that compares coordinates.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	public double getDistance(DPoint p) {
		double xd = p.x - x;
		double yd = p.y - y;
		return IBMath.round(Math.sqrt(xd * xd + yd * yd));
	}

	/**
	 * Vraca udaljenot ove tocke do realne linije
	 */
	public double getDistanceFromLine(Line line) {
        Line perpend = new Line(line.getDirectionVector().getPerpenicularVector1(), this);
        DPoint intersect = line.intersection(perpend);
        return this.getDistance(intersect);
	}

	public double getDistanceFromSegment(Segment segment) {
		Line perpend = new Line(segment.getDirectionVector()
				.getPerpenicularVector1(), this);
		// Example: segment (0,0)-(2,0) and point (3,1) give foot (3,0), outside the segment, so
		// the result is the nearer endpoint distance of about 1.4142136.
		DPoint intersect = segment.intersection(perpend);
		if (segment.isPointInBounds(intersect))
			return getDistance(intersect);
		else {
			return Math.min(segment.p1.getDistance(this),
					segment.p2.getDistance(this));
		}
	}

	public DPoint getCopy() {
		return new DPoint(x, y);
	}
}
