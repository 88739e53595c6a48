/*
 * Standalone activity for trying out the sphere rendering. Its view paints a 128-pixel texture of
 * a white field with a blue band and a white oval, and wraps it on a private Ball class. Each
 * touch-down rotates and moves that ball by its velocity and redraws. onDraw shows the flat
 * texture at the top-left next to the rendered ball, so the two can be compared.
 */
package com.galvitix.mbilliard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.galvitix.mbilliard.math.IBMath;
import com.galvitix.mbilliard.math.IBVector;

public class BallTest extends MBilliardBasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		BallTestView btw = new BallTestView(this);
		setContentView(btw);
	}
	
	
	private class BallTestView extends View {
		
		
		/**
		 * Inside this view, Ball means the nested class below, not the game's Ball.
		 */
		private Ball b1;
		
		private Bitmap tenBall;
		
		public BallTestView(Context context) {
			super(context);
			
			tenBall = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			

			Canvas c = new Canvas(tenBall);

			Paint cp = new Paint();
			cp.setAntiAlias(true);
			cp.setColor(Color.WHITE);

			c.drawRect(0, 0, 128,128, cp);
			cp.setColor(Color.BLUE);
			// The blue band covers rows 32 to 96, the middle half of the texture.
			c.drawRect(0, 32, 128,96, cp);
			
			cp.setColor(Color.WHITE);
			
			final float rh = 8;
			// The oval is 8 wide and 16 tall, centred on the texture.
			final float rw = 8/2;
			RectF r = new RectF(64.f - rw, 64.f - rh, 64.f + rw, 64.f + rh);
			c.drawOval(r, cp);
			
			b1 = new Ball(tenBall, 100, 100);
			// The velocity (3, -2) has a length of about 3.61, so each touch turns the ball by
			// about 0.18 and shifts it 3 right and 2 up.
			b1.setVel(3.f, -2.f);
			b1.updateImage();
			
			setOnTouchListener(touchListener);
		}
		
		
		
		private class Ball {
			
			private static final int TEX_SIZE = 128;
			private static final int BALL_SIZE = 64;

			IBVector speedVector = new IBVector(0, 1);
			
			PointF position = new PointF(0f, 0f);
			
			float[] rot;
			Bitmap tex;
			Bitmap img;


			public Ball(Bitmap tex, int posX, int posY) {
				this.tex = tex;

				rot = new float[] {0,0,0,1};
				
				// The fixed sizes 128 and 64 are powers of two, so the masks in updateImage wrap
				// texture indices; the image uses ARGB_4444, unlike the game ball's ARGB_8888.
				img = Bitmap.createBitmap(BALL_SIZE, BALL_SIZE, Bitmap.Config.ARGB_4444);
				
				position = new PointF(posX, posY);
			}
			
			public void setVel(float x, float y){
				this.speedVector = new IBVector(x, y);
			}

			/**
			 * Same sphere projection as the game Ball, but without the shading overlay.
			 */
			public void updateImage()
			{
				float[] v = new float[3];
				for(int ix=0;ix<BALL_SIZE;ix++)
				{
					for(int iy = 0; iy < BALL_SIZE; iy++)
					{
						float x = ((ix*2-BALL_SIZE)/(float)BALL_SIZE);
						float y = ((iy*2-BALL_SIZE)/(float)BALL_SIZE);
						float z2 = (x*x)+(y*y);
						
						if(z2<1)
						{
							float z = (float)Math.sqrt(1-z2);
							v[0] = x;	v[1] = y;	v[2] = z;
							int alpha = (int)(2*z*255.f);
							if(alpha>255)
								alpha = 255;
							alpha = alpha << 24;
							
										
							IBMath.rotate(rot, v);  // rotation
						
							
							float theta = (float)Math.acos(v[2]);
							float phi = (float)(Math.atan2(v[1], v[0])+Math.PI);
							int y1 = (int)((theta/Math.PI)*TEX_SIZE);
							int x1 = TEX_SIZE-(int)((phi/(2*Math.PI))*TEX_SIZE);
							x1&=TEX_SIZE-1;
							y1&=TEX_SIZE-1;
			            
			            
							int texColor = tex.getPixel(x1, y1) & 0x00ffffff;
			            
							img.setPixel(ix, iy, alpha | texColor);
						}
						else
						{
							img.setPixel(ix, iy, 0);
						}
					}
				}

			}
		}
		
		
		public void update() {
			this.updateBall(b1);
		}
		
		public void updateBall(Ball ball)
		{
			float len = (float)ball.speedVector.getLength();
			IBVector direction = ball.speedVector.normalize();
			   // Below a length of 0.01 only the position changes; after each rotation, rot is
			   // renormalised with IBMath.normalize.
			   if (len>0.01f) {
				   IBMath.rotate(ball.rot, (float)direction.j/len, (float)-direction.i/len, 0.05f*len);
			       IBMath.normalize(ball.rot);
			       ball.updateImage();
			   }
			   
			    ball.position.x += ball.speedVector.i;
			    ball.position.y += ball.speedVector.j;
		}
		
		View.OnTouchListener touchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				
				// Only ACTION_DOWN steps the ball, one step per touch; returning true consumes the
				// whole gesture.
				if(me.getAction()==MotionEvent.ACTION_DOWN) {
					update();
					invalidate();
				}
				return true;
			}
		};
		
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		
			Paint bg = new Paint();
			bg.setColor(Color.BLACK);
			canvas.drawRect(0, 0,getWidth(), getHeight(), bg);
			canvas.drawBitmap(tenBall, 0, 0,  null);
		
		
			final float x=b1.position.x, y=b1.position.y;
		
			canvas.translate(x, y);
		
			canvas.drawBitmap(b1.img, 0, 0, null);
		
			// Undoes the translation so the canvas matrix is back to its starting state.
			canvas.translate(-x, -y);
		
		
		}

	}
}
