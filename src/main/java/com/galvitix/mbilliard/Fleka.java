/*
 * Plain data holder with no behaviour of its own. It keeps a radius, colour and outline flag from
 * the constructor, two positions, z, scale and rotation, and a visibility flag that starts false.
 */
package com.galvitix.mbilliard;

import com.galvitix.mbilliard.math.DPoint;

public class Fleka {
	
	public boolean visible = false;
	public DPoint realPosition = new DPoint(0.,0);
	public DPoint visiblePosition = new DPoint(0.,0);
	public double z=1;
	public double scaleX=1;
	public double rotation=0;
	public float radius=0;
	public boolean drawOutline = false;
	public int color;

	public Fleka(float radius, int color, boolean outline){
		this.radius = radius;
		this.drawOutline = outline;
		this.color = color;
	}

}
