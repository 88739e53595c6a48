/*
 * Paints its texture fully in the ball's colour with a light grey oval at the centre, a sixth of
 * the texture size wide and a third tall. With TEX_SIZE 32, the oval is about 5.3 by 10.7 pixels
 * around (16, 16), which updateImage then maps as a spot on the sphere.
 */
package com.galvitix.mbilliard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class FilledBall extends Ball {
	
	public FilledBall(String name, int color) {
		super(name, color);
	}
	
	@Override
	public void prepareTexture(){
		Canvas c = new Canvas(texture);
		Paint cp = new Paint();
		cp.setAntiAlias(true);
		cp.setColor(color);
		c.drawRect(0, 0, TEX_SIZE,TEX_SIZE, cp);
		PointF center;
		final float flekaWidth = TEX_SIZE/6.f;
		final float flekaHeight = TEX_SIZE/3.f;
		center = new PointF(TEX_SIZE/2,TEX_SIZE/2);
		RectF r = new RectF(center.x - flekaWidth/2, center.y - flekaHeight/2, center.x + flekaWidth/2, center.y +flekaHeight/2);
		cp.setColor(Color.parseColor("#e0e0e0"));
		c.drawOval(r, cp);
	}

}
