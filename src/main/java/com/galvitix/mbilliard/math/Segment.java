/*
 * A Line limited to its endpoints p1 and p2; the Line part holds the normalized direction, while
 * the raw p1-to-p2 vector and its unit vector are kept separately. Intersections reuse
 * Line.intersection and then reject points outside the endpoints' bounding boxes, whose limits are
 * rounded like DPoint coordinates.
 */
package com.galvitix.mbilliard.math;

public class Segment extends Line {

	public DPoint p1;
	public DPoint p2;
	private IBVector vector;
	private IBVector unitVector;
	public boolean visible = true;
	
	public Segment(DPoint p1, DPoint p2) {
		super(new IBVector(p2.x - p1.x, p2.y - p1.y), p1);
		this.vector = new IBVector(p2.x - p1.x, p2.y - p1.y);
		this.unitVector =  vector.normalize();
		this.p1 = p1;
		this.p2 = p2;
	}

	/**
	 * Both segments' boxes must contain the point; parallel segments, overlapping or not, give
	 * null.
	 */
	public DPoint intersectionWithSegment(Segment l) {
		DPoint t = super.intersection(l);

		if (t != null) {

			double sx = IBMath.round(Math.min(p1.x, p2.x));
			double ex = IBMath.round(Math.max(p1.x, p2.x));
			double sy = IBMath.round(Math.min(p1.y, p2.y));
			double ey = IBMath.round(Math.max(p1.y, p2.y));
			
			if (!(t.x >= sx && t.x <= ex && t.y >= sy && t.y <= ey)) {
				t = null;
			} else { //takodjer provjeri i za drugu liniju
				sx = IBMath.round(Math.min(l.p1.x, l.p2.x));
				ex = IBMath.round(Math.max(l.p1.x, l.p2.x));
				sy = IBMath.round(Math.min(l.p1.y, l.p2.y));
				ey = IBMath.round(Math.max(l.p1.y, l.p2.y));
				if (!(t.x >= sx && t.x <= ex && t.y >= sy && t.y <= ey)) {
					t = null;
				}
			}
		}
		return t;
	}

	public DPoint intersectionWithLine(Line l) {
		DPoint t = super.intersection(l);
		
		if (t != null) {
			if (!this.isPointInBounds(t)) {
				t = null;
			}
		}
		return t;
	}

	/**
	 * Checks only the axis-aligned box with inclusive limits, not that t lies on the line; callers
	 * pass points already on it, so for (0,0)-(2,0) the point (1,0) passes and (3,0) fails.
	 */
	public boolean isPointInBounds(DPoint t) {
		double sx = IBMath.round(Math.min(p1.x, p2.x));
		double ex = IBMath.round(Math.max(p1.x, p2.x));
		double sy = IBMath.round(Math.min(p1.y, p2.y));
		double ey = IBMath.round(Math.max(p1.y, p2.y));
		
		return t.x >= sx && t.x <= ex && t.y >= sy && t.y <= ey;
	}

	public String toString() {
		return p1.toString() + "-" + p2.toString();
	}

	public boolean isSameAs(Segment s) {
		return s != null && s.p1.equals(p1) && s.p2.equals(p2);
	}

	public double getLength() {
		double xd = p1.x - p2.x;
		double yd = p1.y - p2.y;
		
		return IBMath.round((float) Math.sqrt(xd * xd + yd * yd));
	}

	/**
	 * The unnormalized p1-to-p2 vector, whose length equals the segment length.
	 */
	public IBVector getRealVector() {
		return vector;
	}
	
	public IBVector getUnitVector() {
		return unitVector;
	}
}
