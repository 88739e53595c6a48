/*
 * Models one table ball: its position and direction for movement, plus a bitmap that draws it as a
 * textured sphere turned by the rotation state rot. Subclasses paint the flat texture in
 * prepareTexture, and initTexture sizes and builds it once. updateImage projects that texture onto
 * a shaded disc, and applyRot advances rot and redraws, so initTexture has to run first.
 */
package com.galvitix.mbilliard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.Log;

import com.galvitix.mbilliard.math.DPoint;
import com.galvitix.mbilliard.math.IBMath;
import com.galvitix.mbilliard.math.IBVector;

public class Ball {
	public int TEX_SIZE = 32;
	public int BALL_SIZE = 20;

	public DPoint position = new DPoint(2,2);
	public PointF onScreenPosition = new PointF(2.f, 2.f);
	
	public IBVector direction = new IBVector(3, 4).normalize();
	public double speed = 0;				// shows speed in direction of motion
	public double radius = 1;
	public Object alreadyColided = null; 	// prevents repetition of collision;
	public String bname = "ball";
	
	protected Bitmap img;
	public int color = Color.parseColor("#ffffff");
	private boolean drawShadow = false;
	public boolean visible = true;
	public BallState ballState = BallState.ON_TABLE;
	
	/**
	 * Rotation state of four floats that starts at {0,0,0,1}; IBMath.rotate changes it,
	 * updateImage reads it for every pixel, and it is reset to the starting value if drawing
	 * fails.
	 */
	float[] rot;
	
	protected Bitmap texture;
	private long frameCount = 1;
	

	public Ball(String name, int color) {
		super();
		this.bname = name;
		setColor(color, true);
		rot = new float[] {0,0,0,1};
	}
	
	/**
	 * Each axis step is rounded through IBMath.round; speed is not read here.
	 */
	public void moveMe(double koliko) {
		position.x += IBMath.round(direction.i * koliko);
    	position.y += IBMath.round(direction.j * koliko);
	}

	public void setColor(int boja, boolean drawShadow) {
		this.color = boja;
		this.drawShadow = drawShadow;
	}


	float cx;
	float cy;
	float cr;
	RadialGradient gradient;
	private Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public void initTexture()
	{
		if(texture==null)
		{
			// ball size is rounded to a multiple of 16, texture is twice as large
			BALL_SIZE = Math.max(16, BALL_SIZE);
			// This block runs only once, so a later setColor leaves the texture as it was.
			// Example: BALL_SIZE 20 gives rint(1.25) = 1, so BALL_SIZE 16 and TEX_SIZE 32, while
			// 24 gives rint(1.5) = 2, so 32 and 64.
			int no = (int) Math.rint((float)(BALL_SIZE)/16f);
			BALL_SIZE = 16*no;
			TEX_SIZE = BALL_SIZE*2;
		
			
			texture = Bitmap.createBitmap(TEX_SIZE, TEX_SIZE, Bitmap.Config.ARGB_8888);
			img = Bitmap.createBitmap(BALL_SIZE, BALL_SIZE, Bitmap.Config.ARGB_8888);

			prepareTexture();
			
			cx = (float)BALL_SIZE/2f;
			cy = (float)BALL_SIZE/2f;
			cr = (float)BALL_SIZE/2f;
			gradient = new RadialGradient(cx-cr/3.f, cy-cr/3.f, cr*1.3f, new int[]{Color.parseColor("#00000000"), Color.parseColor("#77000000")}, null, Shader.TileMode.CLAMP);
			ballPaint.setShader(gradient);
			
			updateImage();
		}
	}
	

	public void prepareTexture()
	{
		Canvas c = new Canvas(texture);
		Paint cp = new Paint();
		cp.setAntiAlias(true);
		cp.setColor(color);
		c.drawRect(0, 0, TEX_SIZE,TEX_SIZE, cp);
	}
	
	

	// apply rotation to ball, only every second frame
	public void applyRot(double pomak){
		if(this instanceof EmptyBall || this instanceof FilledBall ){
			try{
				frameCount++;
				// Redraws on every second call, and only when 2*pomak exceeds 0.001; the axis (j,
				// -i) lies across the direction of travel.
				if (frameCount % 2 == 0 && pomak*2>0.001f) {
					IBMath.rotate(rot, (float)direction.j/(float)(2*pomak), (float)-direction.i/(float)(2*pomak), (float)(2*pomak));
					updateImage();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
 
	// create ball stored in Bitmap
	public void updateImage() {
		try{
			float[] v = new float[3];
			for(int ix=0;ix<BALL_SIZE;ix++) {
				for(int iy=0;iy<BALL_SIZE;iy++) {
				
					// Maps indices onto [-1, 1): with BALL_SIZE 16, ix 0 gives -1 and ix 8 gives
					// 0.
					float x = ((ix*2-BALL_SIZE)/(float)BALL_SIZE);
					float y = ((iy*2-BALL_SIZE)/(float)BALL_SIZE);
					float z2 = (x*x)+(y*y);
					
					if(z2<1)

					{
						float z = (float)Math.sqrt(1-z2);
						v[0] = x;	v[1] = y;	v[2] = z;
						// The centre gives 510, which is clamped to 255, so only pixels near the
						// rim where z is below 0.5 fade out.
						int alpha = (int)(2*z*255f);
						if(alpha>255)
							alpha = 255;
						alpha = alpha << 24;
						
									
						IBMath.rotate(rot, v);  // rotation
					
						
						float theta = (float)Math.acos(v[2]);
						float phi = (float)(Math.atan2(v[1], v[0])+Math.PI);
						// theta, from 0 to PI, picks the row and phi, from 0 to 2PI, picks the
						// column; with TEX_SIZE 32, masking with 31 turns an index of 32 into 0.
						int y1 = (int)((theta/Math.PI)*TEX_SIZE);
						int x1 = TEX_SIZE-(int)((phi/(2*Math.PI))*TEX_SIZE);
						x1&=TEX_SIZE-1;
						y1&=TEX_SIZE-1;
		            
		            
						int texColor = texture.getPixel(x1, y1) & 0x00ffffff;
		            
						img.setPixel(ix, iy, alpha | texColor);
					}
					else
					{
						img.setPixel(ix, iy, 0);
					}
				}
			}
			Canvas canvas = new Canvas(img);
			canvas.drawCircle(cx, cy, cr*1.035f, ballPaint);
		}
		catch(Exception e){
			Log.e("MBilliard", "Ball image updating failed!", e);
			rot = new float[] {0,0,0,1};
		}
	}
	

}
