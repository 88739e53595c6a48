/*
 * Draws a horizontal three-stop slider over a background image and turns a drag on it into a
 * SkillLevel. While the finger drags, the thumb follows it and the filled slider image is clipped
 * to end at the thumb's left edge. On release, the touch x picks a level by quarters of the track,
 * and thumbX is reset to 0, which onDraw reads as "snap the thumb to the level's stop". rect is
 * recomputed in each onDraw and shared with the touch listener.
 */
package com.galvitix.mbilliard.local;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galvitix.billiards.pool.R;

public class PhoneSkillView extends ImageView {
    
	private Bitmap bgImg = null;
    private Bitmap sliderBgImg = null;
    private Bitmap sliderImg = null;
    private Bitmap thumbImg = null;    
    
    private SkillLevel skillLevel = SkillLevel.EASY;
    
    /**
     * A value of 0 is a sentinel: the next onDraw places the thumb at the current level's stop.
     */
    float thumbX = 0;
    /**
     * Track bounds from the last draw; null before the first onDraw.
     */
    RectF rect = null;
    
    public PhoneSkillView(Context context) {
        super(context);
        
        this.setImageResource(R.drawable.phoneskillbg);
        bgImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.phoneskillbg);
        sliderBgImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.phoneskillsliderbg);
        sliderImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.phoneskillslider);
        thumbImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.phoneskillthumb);
        
        this.setOnTouchListener(touchListener);
        this.setOnClickListener(clickListener);
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);    
      
      // The track is centered horizontally and sits two thirds of the way down the free space. A
      // 300 px view with a 30 px track gives ry = 180.
      float rx = (getWidth() - sliderBgImg.getWidth()) / 2;
      float ry = (getHeight() - sliderBgImg.getHeight()) / 1.5f; 
      float rw = sliderBgImg.getWidth();
      float rh = sliderBgImg.getHeight();
      rect = new RectF(rx, ry, rx + rw, ry + rh);
      
      // Stops are the track's left edge for EASY, the thumb centered on the track for MEDIUM, and
      // the thumb flush with the right edge for HARD.
      if (thumbX == 0) {
    	  if (skillLevel == SkillLevel.EASY) {
    		  thumbX = rect.left;
    	  } else if (skillLevel == SkillLevel.MEDIUM) {
    		  float tw = thumbImg.getWidth();
    		  thumbX = rect.left + rect.width()/2 - tw/2;
    	  } else if (skillLevel == SkillLevel.HARD) {
    		  float tw = thumbImg.getWidth();
    		  thumbX = rect.right - tw;
    	  }
      }
      
      canvas.drawBitmap(sliderBgImg, null, rect, null);
      
      float crw = thumbImg.getWidth();
      // The clip's right edge is the thumb position clamped inside the track, so the filled image
      // shows only to the left of the thumb.
      float crx = Math.max(thumbX, rx);
      crx = Math.min(crx, rect.right - crw);
      RectF cr = new RectF(0, 0, crx, getHeight());
      // save and restore keep the replaced clip from affecting the thumb drawn afterwards.
      canvas.save();
      canvas.clipRect(cr, Region.Op.REPLACE);
      
      float sx = (getWidth() - sliderImg.getWidth()) / 2;
      float sy = rect.top + rh/2 - sliderImg.getHeight()/2;
      canvas.drawBitmap(sliderImg, sx, sy, null);
      
      canvas.restore();
      
      
      // Clamped so the thumb never leaves the track, even when the finger moves past either end.
      float tx = Math.max(thumbX, rx);
      tx = Math.min(tx, rect.right - thumbImg.getWidth());
      
      float ty = rect.top + rh/2 - thumbImg.getHeight()/2;
      
      canvas.drawBitmap(thumbImg, tx, ty, null);
      
    }
    
    OnClickListener clickListener = new OnClickListener() {

		public void onClick(View v) {
			
		}
    	
    };
    
    OnTouchListener touchListener = new OnTouchListener () {

		public boolean onTouch(View v, MotionEvent event) {
			try
			{
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					thumbX = event.getX();
					invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					thumbX = 0;
					
					// Thresholds fall at one quarter and three quarters of the track. With left
					// 100 and width 400, x > 400 gives HARD, x > 200 gives MEDIUM, and anything
					// else gives EASY.
					if (event.getX() > rect.left  + 3.0F*rect.width()/4) {
						setSkillLevel(SkillLevel.HARD);
					} else if (event.getX() > rect.left + rect.width()/4) {
						setSkillLevel(SkillLevel.MEDIUM);
					} else {
						setSkillLevel(SkillLevel.EASY);
					}
					
					invalidate();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Returning false passes each event on to the view's own touch handling. Because the
			// view is clickable, it keeps receiving MOVE and UP after DOWN.
			return false;
		}
    	
    };

	public SkillLevel getSkillLevel() {
		return skillLevel;
	}

	public void setSkillLevel(SkillLevel skillLevel) {
		// This does not invalidate the view; callers redraw as needed.
		this.skillLevel = skillLevel;
	}
	
}
