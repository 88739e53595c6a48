/*
 * Paints its texture light grey with a band of the ball's colour across the middle third; with
 * TEX_SIZE 32, that band runs from y 10 to 21.
 */
package com.galvitix.mbilliard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class EmptyBall extends Ball {
 
	public EmptyBall(String name, int color) {
		super(name, color);
	}
	

	@Override
	public void prepareTexture(){
		Canvas c = new Canvas(texture);
		Paint cp = new Paint();
		cp.setAntiAlias(true);
		cp.setColor(Color.parseColor("#e0e0e0"));
		c.drawRect(0, 0, TEX_SIZE,TEX_SIZE, cp);
		cp.setColor(color);
		c.drawRect(0, TEX_SIZE/3, TEX_SIZE,TEX_SIZE*2/3, cp);
	}
}
