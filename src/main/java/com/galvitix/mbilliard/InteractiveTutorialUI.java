/*
 * Draws the interactive tutorial on top of the pool table scene and handles its taps. drawScene
 * lets the superclass draw the table, then switches the game between AIMING and
 * AIMING_AND_SHOOTING based on whether InteractiveTutorial.prozirna.alreadyColided is set, and
 * sets the matching hint. It then draws that hint in a rounded box that fades in.
 * disableStickControl and enableStickControl swap the touch listener. While
 * gameControlTouchListener is active, a tap starts aim practice or ends the tutorial, depending on
 * game.infoMessageAction.
 */
package com.galvitix.mbilliard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.galvitix.billiards.pool.R;

public class InteractiveTutorialUI 
extends AbstractPoolGameUI {
	
	
	/**
	 * Background of the info message box.
	 */
	private Paint infoMsgBgPaint = new Paint();	
	/**
	 * Draws both the box outline and the text; its alpha follows infoMessageAlpha each frame.
	 */
	private TextPaint infoMsgFgPaint = new TextPaint();
		
	/**
	 * For drawing status message of relevant game object onto its instance.
	 */
	private TextPaint statusMsgPaint = new TextPaint();
	
	
	private float fontSize = 16.0f;
	
	/**
	 * prepareInfoMessage resets this to sceneWidth - 40, which leaves a 20px margin on each side.
	 */
	private float infoMessageWidth = 300f;

	/**
	 * Recomputed on each drawn frame as the text height plus 20, giving 10px of padding above and
	 * below.
	 */
	private float infoMessageHeight = 100f;
	
	/**
	 * Wrapped hint text cached between frames; null means no box is drawn.
	 */
	private StaticLayout infoText = null; 
	
	private InteractiveTutorial game;
	
	/**
	 * Activity opened when the tutorial ends; when it is null, the tutorial only closes.
	 */
	private Class nextActivityClass = null;
		
	/**
	 * Fade level: 5 restarts the fade, and each frame adds 5 until 255, so 5 + 5 × 50 = 255 after
	 * 50 frames; 0 would never rise.
	 */
	int infoMessageAlpha = 5;
	
	
	public InteractiveTutorialUI(Context context, InteractiveTutorial game, Class nextActivityClass) {
		super(context, game, false);
			
		// Text sizes are given in dp: at density 2, 14 × 2 = 28px.
		float density = context.getResources().getDisplayMetrics().density;
		
		this.game = game;
		this.nextActivityClass = nextActivityClass;
		
		infoMsgBgPaint.setColor(Color.parseColor("#000000"));
		infoMsgBgPaint.setAlpha(120);
		
		infoMsgFgPaint.setColor(Color.WHITE);
		infoMsgFgPaint.setAlpha(180);
		infoMsgFgPaint.setAntiAlias(true);
		infoMsgFgPaint.setTextSize(14.0f * density);
		// STROKE makes the second drawRoundRect in drawScene an outline over the filled
		// background.
		infoMsgFgPaint.setStyle(Paint.Style.STROKE);
		
		statusMsgPaint.setColor(Color.parseColor("#ffffff"));
		statusMsgPaint.setAntiAlias(true);
		statusMsgPaint.setAlpha(255);
		statusMsgPaint.setTextSize(14.0f * density);
		statusMsgPaint.setStyle(Paint.Style.STROKE);

	}	
	
	
	/**
	 * Resolves game.infoMessageResId to a string; -1 clears the box. Text wraps at the box width
	 * minus 20, matching the 10px inset used when drawing; for example, sceneWidth 480 gives a 440
	 * box and 420 of text.
	 */
	public void prepareInfoMessage() {
		if(game  == null || game.infoMessageResId == -1 ) {
			infoText = null;
		}
		else {
			infoMessageWidth = sceneWidth - 40;
			String msg = getContext().getString(game.infoMessageResId);
			// Rebuilding only on a text change avoids a new layout every frame.
			if(infoText == null || !infoText.getText().toString().equals(msg)) {
				infoText = new StaticLayout(msg, infoMsgFgPaint, (int)infoMessageWidth-20, Layout.Alignment.ALIGN_CENTER, 1.2f, 1.0f, false);					
			}
		}
	}
	
	
	@Override
	public boolean drawScene(Canvas canvas) throws Exception {
		boolean tableDrawn = super.drawScene(canvas);
		if(tableDrawn) {
			// A non-null alreadyColided unlocks shooting, and a null one returns to aiming only.
			// Each switch resets the fade so the new hint fades in.
			if(InteractiveTutorial.prozirna.alreadyColided != null && game.controlMode == ControlMode.AIMING) {
				game.controlMode = ControlMode.AIMING_AND_SHOOTING;
				game.infoMessageResId = R.string.tutorial_shoot;
				infoMessageAlpha = 5;
			}
			else if(InteractiveTutorial.prozirna.alreadyColided == null && game.controlMode == ControlMode.AIMING_AND_SHOOTING) {
				game.controlMode = ControlMode.AIMING;
				game.infoMessageResId = R.string.tutorial_aim;				
				infoMessageAlpha = 5;
			}
			prepareInfoMessage();
			// Hidden while initAction is not INIT_ACTION_NONE; the alpha reset then makes the box
			// fade in again afterwards.
			if(infoText != null && initAction == INIT_ACTION_NONE) {
				if(infoMessageAlpha > 0  && infoMessageAlpha < 255) {
					infoMessageAlpha += 5;
				}
				// The background reaches at most 255 / 2 = 127, so it stays translucent.
				infoMsgBgPaint.setAlpha(infoMessageAlpha / 2);				
				infoMsgFgPaint.setAlpha(infoMessageAlpha);
				infoMessageHeight = infoText.getHeight() + 20;
				float x = (sceneWidth - infoMessageWidth) / 2;
				float y = 30;
				
				
				RectF rect = new RectF(x, y, x + infoMessageWidth, y+infoMessageHeight );
				canvas.drawRoundRect(rect, 10, 10, infoMsgBgPaint);
				canvas.drawRoundRect(rect, 10, 10, infoMsgFgPaint);
				// Moves the origin to the text's padded corner, then undoes the move so later
				// drawing keeps scene coordinates.
				canvas.translate(x + 10, y + 10);
				infoText.draw(canvas);
				canvas.translate(-x - 10, -y - 10);
			}
			else {
				infoMessageAlpha = 5;
			}
		}
		
		return tableDrawn;
	}

	
	@Override
	public void disableStickControl() {
		this.setOnTouchListener(gameControlTouchListener);
	}
	
	@Override
	public void enableStickControl() {
		this.setOnTouchListener(stickControlTouchListener);
	}
	
	public void playWinSound() {
		MBilliard.playSound(soundWin, 1f, 1f);
	}

	public void playLooseSound() {
		MBilliard.playSound(soundLose, 1f, 1f);
	}
	
	
	/**
	 * The context must be an Activity for the cast to succeed.
	 */
	protected void finishTutorial() {
		if(nextActivityClass != null) {
			Intent nextActivity = new Intent(getContext(), nextActivityClass);
			getContext().startActivity(nextActivity);
		}
		((Activity)getContext()).finish();
	}
	
	/**
	 * Common controls.
	 */
	protected View.OnTouchListener gameControlTouchListener = new View.OnTouchListener() {
		   @Override
		   public boolean onTouch(View v, MotionEvent me) {				   
			   // Only ACTION_DOWN acts, but returning true consumes every event.
			   if(me.getAction() == MotionEvent.ACTION_DOWN) {
				   if(game.infoMessageAction == InteractiveTutorial.ACTION_START_AIM) {
					   game.startAimPractice();
				   }
				   else if(game.infoMessageAction == InteractiveTutorial.ACTION_EXIT) {
					   finishTutorial();
				   }
			   }
			   return true;					   
		   }
	};
}
