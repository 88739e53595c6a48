/*
 * Corner-defined rectangle that assumes tl.x < tr.x and tl.y > bl.y; isPointInside uses strict
 * comparisons, so border points count as outside.
 */
package com.galvitix.mbilliard.math;

public class Rectangle {
	public DPoint tr,tl,br,bl;
	
	public Rectangle(DPoint tl, DPoint tr, DPoint br, DPoint bl) {
		super();
		this.tr = tr;
		this.tl = tl;
		this.br = br;
		this.bl = bl;
	}


	public boolean isPointInside(DPoint p) {
		return  p.x > tl.x && p.x < tr.x && p.y > bl.y && p.y < tl.y;
	}
	
	public double getWidth() {
		return Math.abs(tr.x - tl.x);
	}
	
	public double getHeight() {
		return Math.abs(bl.y - tl.y);
	}
}
