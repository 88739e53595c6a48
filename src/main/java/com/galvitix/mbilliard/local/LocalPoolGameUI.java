/*
 * Draws the local pool game's overlay on top of the table that the superclass renders, and handles
 * touches while the cue stick is not in control. On each drawScene call where the base class
 * reports the table drawn, it rebuilds the info message layout only if its text changed. It then
 * paints a centered message box with an optional share button, both player labels with ball-type
 * icons, a bobbing arrow toward the final hole of the player on the move, and a status line at the
 * top. The message box and share button rectangles recorded while drawing are read later by
 * gameControlTouchListener to finish hole choosing, share or start the game. disableStickControl
 * and enableStickControl swap between that listener and the inherited stick listener.
 */
package com.galvitix.mbilliard.local;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGameUI;
import com.galvitix.mbilliard.Ball;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.math.DPoint;
import com.galvitix.mbilliard.math.IBMath;
import com.galvitix.mbilliard.math.IBVector;
import com.galvitix.mbilliard.online.MultiPlayerGame;

public class LocalPoolGameUI extends AbstractPoolGameUI {

	private Paint infoMsgBgPaint = new Paint();
	private Paint playerLabelsPaint = new Paint();
	private Paint finalHoleMarkPaint = new Paint();
	private TextPaint statusMsgPaint = new TextPaint();
	private TextPaint textPaint = new TextPaint();
	private LocalGame game;
	
	/**
	 * Fixed box width in pixels; the text is laid out 10 px inside each side, so it wraps at 280
	 * px.
	 */
	private final float infoMessageWidth = 300.0F;
	/**
	 * Cached layout of the current info message; null means no box is drawn.
	 */
	private StaticLayout infoText = null;
	/**
	 * Where the share button was last drawn, for hit testing. The initial rectangle is empty, so
	 * contains() is false until the button has been drawn once.
	 */
	private RectF shareBtnLocation = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
	private TextView shareBtn;
	/**
	 * Bounds of the info box from the last frame, used to detect a tap on the box while choosing a
	 * hole; null until a box has been drawn.
	 */
	private RectF currentMsgRect = null;

	public LocalPoolGameUI(Context context, LocalGame game, boolean hasAdvancedPointer) {
		super(context, game, hasAdvancedPointer);
		
		//create share button elements
		shareBtn = new TextView(context);
		shareBtn.setText(R.string.game_victory_share_label);
		shareBtn.setBackgroundResource(R.drawable.btn);
		shareBtn.setTypeface(Typeface.DEFAULT_BOLD);
		shareBtn.setTextColor(Color.BLACK);
		// The 36 dp height is converted to pixels through localDensity.
		int myHeight = (int) (36 * localDensity);
		shareBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, myHeight));
		shareBtn.measure(175, 100);
		shareBtn.setGravity(Gravity.CENTER_VERTICAL);
		int width = shareBtn.getMeasuredWidth();
		int height = shareBtn.getMeasuredHeight();
		shareBtn.layout(0, 0, width, height);
		
		this.game = game;
		
		// Black at alpha 120 gives a translucent backdrop so the table stays visible behind the
		// message.
		infoMsgBgPaint.setColor(Color.parseColor("#000000"));
		infoMsgBgPaint.setAlpha(120);
		
		playerLabelsPaint.setColor(Color.WHITE);
		playerLabelsPaint.setAntiAlias(true);
		playerLabelsPaint.setTextSize(14 * localDensity);
		playerLabelsPaint.setStrokeWidth(1);
		// A one-pixel black shadow keeps white labels readable on the cloth.
		playerLabelsPaint.setShadowLayer(1, 1, 1, Color.BLACK);
		
		finalHoleMarkPaint.setColor(Color.WHITE);
		// Arrows are drawn as faint white (alpha 50) so they hint at the hole without hiding it.
		finalHoleMarkPaint.setAlpha(50);
		finalHoleMarkPaint.setAntiAlias(true);
		
		statusMsgPaint.setColor(Color.WHITE);
		statusMsgPaint.setTextSize(14 * localDensity);
		statusMsgPaint.setAntiAlias(true);
		
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16 * localDensity);
	}
	
	/**
	 * A resource id of -1 means the game has no message. The StaticLayout is rebuilt only when the
	 * formatted string differs from the cached one, so an unchanged message is not laid out again
	 * on every frame.
	 */
	public void prepareInfoMessage() {
		if (game != null && game.infoMessageResId != -1) {
			String messageText = this.getContext().getString(game.infoMessageResId, game.infoMessageArgs);
			if (infoText == null || !infoText.getText().toString().equals(messageText))
				infoText = new StaticLayout(messageText, textPaint, (int) (infoMessageWidth - 2 * 10), Layout.Alignment.ALIGN_CENTER, 1.2F, 1.0F, false);
		} else {
			infoText = null;
		}
	}
	
	/**
	 * Overlay drawing happens only when the superclass drew the table, and the same flag is
	 * returned to the caller.
	 */
	@Override
	public boolean drawScene(Canvas canvas) throws Exception {
		boolean tableDrawn = super.drawScene(canvas);
		
		if (tableDrawn) {
			prepareInfoMessage();
			if (infoText != null) {
				// The box height is the text height plus 10 px of padding above and below, so a 50
				// px text block gives a 70 px box.
				float infoMessageHeight = infoText.getHeight() + 20;
				 
				// Centers the box in the scene, for example (800 - 300) / 2 = 250 for an 800 px
				// wide scene.
				final float rx = (sceneWidth - infoMessageWidth) / 2;
				final float ry = (sceneHeight - infoMessageHeight) / 2;
				float rh = ry + infoMessageHeight;
				if (this.game.showShareButton) {
					// Extends the box downward by twice the button height to leave room for the
					// button below the text.
					rh += shareBtn.getHeight() * 2;
				}

				currentMsgRect = new RectF(rx, ry, rx + infoMessageWidth, rh);
				canvas.drawRoundRect(currentMsgRect, 10.0F, 10.0F, infoMsgBgPaint);

				// Moves the origin to the padded corner so the layout draws at (0,0), then moves
				// it back so later drawing uses scene coordinates again.
				canvas.translate(rx + 10, ry + 10);
				infoText.draw(canvas);
				canvas.translate(-rx - 10, -ry - 10);
				
				if (this.game.showShareButton) {
					final float x = rx + (infoMessageWidth - shareBtn.getWidth()) / 2;
					// The button's top sits 10 px below the point where the text box itself ends.
					final float y = ry + 10 + infoMessageHeight;
					canvas.translate(x, y);
					shareBtn.draw(canvas);
					canvas.translate(-x, -y);
					// Recorded after drawing so the touch listener tests against the position
					// actually shown.
					shareBtnLocation = new RectF(x, y, x + shareBtn.getWidth(), y + shareBtn.getHeight());
				}
			}
				
			//Draw player names and ball type icons
			final float scoreRectWidth = (tableRect.width() * 0.3F);
			final float scoreRectHeight = 20 * localDensity;
			final float scoreRect1X = tableRect.left + tableRect.width() / 2 - tableRect.width()*0.05F - scoreRectWidth - fullBallsIcon.getWidth() * 1.5f;
			final float scoreRectY = tableRect.top + tableRect.height()*0.05F - scoreRectHeight/2.0F;
			final RectF p1Rect = new RectF(scoreRect1X, scoreRectY, scoreRect1X + scoreRectWidth, scoreRectY + scoreRectHeight); 
			final float scoreRect2X = tableRect.left + tableRect.width() / 2 + tableRect.width()*0.05F + fullBallsIcon.getWidth() * 1.5f;
			final RectF p2Rect = new RectF(scoreRect2X, scoreRectY, scoreRect2X + scoreRectWidth, scoreRectY + scoreRectHeight);
			
			if (this.game.player1 != null) {
				// Clipping with REPLACE to the label box cuts off any name that overflows it; the
				// clip is reset to the whole scene before the icon is drawn outside the box.
				canvas.clipRect(p1Rect, Region.Op.REPLACE);
				String player1Name;
				// Trimmed names longer than 17 characters are cut to 17 and marked with "~".
				if (this.game.player1.userName.trim().length() > 17)
					player1Name = this.game.player1.userName.trim().substring(0, 17) + "~";
				else
					player1Name = this.game.player1.userName.trim();
				// The paint is shared by both labels, so color and bold are set on every draw. The
				// player on the move gets the highlight color in fake bold.
				playerLabelsPaint.setColor(this.game.playerOnTheMove == this.game.player1 ? highlightPlayerColor : Color.WHITE);
				playerLabelsPaint.setFakeBoldText(this.game.playerOnTheMove == this.game.player1);
				
				final float nameTextWidth1 = playerLabelsPaint.measureText(player1Name);
				
				// Player 1 is right-aligned against the center gap. The baseline centers the
				// ascent in the box: with a height of 20 and an ascent of 14, it lands at top +
				// 17.
				canvas.drawText(player1Name, p1Rect.right - nameTextWidth1, scoreRectY + scoreRectHeight - (scoreRectHeight - Math.abs(playerLabelsPaint.ascent())) / 2, playerLabelsPaint);
				
				canvas.clipRect(0, 0, sceneWidth, sceneHeight, Region.Op.REPLACE);
				// An exact "p" shows the full-balls icon and "o" in either case shows the striped
				// icon; any other value draws no icon. The icon sits a quarter icon width to the
				// right of the label.
				if ("p".equals(this.game.bs1.ballsType)) {
					canvas.drawBitmap(fullBallsIcon, p1Rect.right + fullBallsIcon.getWidth() * 0.25f, (scoreRectHeight)/2 + scoreRectY - fullBallsIcon.getHeight() * 0.35f, null);
				} else if ("o".equalsIgnoreCase(this.game.bs1.ballsType)) {
					canvas.drawBitmap(stripedBallsIcon, p1Rect.right + stripedBallsIcon.getWidth() * 0.25f, (scoreRectHeight)/2 + scoreRectY - stripedBallsIcon.getHeight() * 0.35f, null);
				} 
			}
			
			if (this.game.player2 != null) {
				canvas.clipRect(p2Rect, Region.Op.REPLACE);
				String player2Name = this.game.player2.userName;
				// The skill label is appended before truncation, so a long opponent name can push
				// the label past the 17-character cut.
				if (this.game instanceof VSPhoneGame)
					player2Name = player2Name + " (" + ((VSPhoneGame) this.game).getSkillLevel().getLabel() + ")";
				
				if (player2Name.trim().length() > 17)
					player2Name = player2Name.trim().substring(0, 17) + "~";
				else
					player2Name = player2Name.trim();
				
				playerLabelsPaint.setColor(this.game.playerOnTheMove == this.game.player2 ? highlightPlayerColor : Color.WHITE);
				playerLabelsPaint.setFakeBoldText(this.game.playerOnTheMove == this.game.player2);
				// Player 2 is left-aligned against the center gap, mirroring player 1.
				canvas.drawText(player2Name, p2Rect.left, scoreRectY + scoreRectHeight - (scoreRectHeight - Math.abs(playerLabelsPaint.ascent())) / 2, playerLabelsPaint);
				canvas.clipRect(0, 0, sceneWidth, sceneHeight, Region.Op.REPLACE);
				if ("p".equals(this.game.bs2.ballsType)) {
					// Drawing the icon 1.25 widths left of the box leaves a quarter-width gap, as
					// on player 1's side.
					canvas.drawBitmap(fullBallsIcon, p2Rect.left - fullBallsIcon.getWidth() * 1.25f, (scoreRectHeight)/2 + scoreRectY - fullBallsIcon.getHeight() * 0.35f, null);
				} else if ("o".equalsIgnoreCase(this.game.bs2.ballsType)) {
					canvas.drawBitmap(stripedBallsIcon, p2Rect.left - stripedBallsIcon.getWidth() * 1.25f, (scoreRectHeight)/2 + scoreRectY - stripedBallsIcon.getHeight() * 0.35f, null);
				}  
			}
		
			//Draw final hole pointers
			int holeToPaint = -1;
			// Only the player on the move has a hole marked; holeToPaint stays -1 when no entry
			// exists.
			FinalHole fh = this.game.finalHoles.get(this.game.playerOnTheMove);
			if (fh != null)
				holeToPaint = fh.holeIndex;
			if (holeToPaint >= 0) {
				for (Ball hole : LocalGame.crneRupe) {
					// A hole matches when its name ends with the index digits, so index 3 marks a
					// hole whose bname ends in "3".
					if (hole.bname.endsWith("" + holeToPaint)) {
						drawHolePointer(hole, canvas);
					}
				}
			}
			 
			//Draw the status message
			String statusMessage = game.getStatusMessage(getContext());
			if (statusMessage != null) {
				float textHeight = statusMsgPaint.getTextSize();
				final float labelHeight = 25 * localDensity;
				// Centers text of the paint's size in a 25 dp band at the top of the scene,
				// lifting the baseline by the descent.
				float y = labelHeight - (labelHeight - textHeight) / 2 - statusMsgPaint.descent();
				canvas.drawText(statusMessage, (sceneWidth - statusMsgPaint.measureText(statusMessage)) / 2, y, statusMsgPaint);
			}
		}
		
		return tableDrawn;
	}
	
	/**
	 * Phase of the arrow's sine bob. It grows by 0.1 on each arrow draw and is shared by every
	 * arrow drawn.
	 */
	private float lastHolePointerCount = 1;

	/**
	 * Draws an arrow that points to center of specific hole 
	 * @param hole The hole to point at
	 * @param canvas The canvas where to draw
	 */
	private void drawHolePointer(Ball hole, Canvas canvas) {
		if (game != null) {
			// aim is the direction the arrow should point; it also sets where the tip is placed
			// relative to the hole.
			IBVector aim = game.getDirectionToHole(hole);
			
			float sizeFactor = 20.0F;
			// The tip starts at the hole center scaled to screen, is pulled back one hole radius
			// against aim so it rests at the rim, and moves by up to 20/3 ≈ 6.7 px along aim as
			// the sine of the phase changes.
			PointF p = new PointF((float)(hole.position.x * factor - aim.i * hole.radius * factor + aim.i * (Math.sin(lastHolePointerCount))*sizeFactor/3.0), (float)(hole.position.y * factor - aim.j * hole.radius * factor + aim.j * (Math.sin(lastHolePointerCount))*sizeFactor/3.0));
			p.x += tableRect.left;
			p.y += tableRect.top;
				
			// The arrow is built pointing down (+y) with its tip at p: a head 40 px wide and a 20
			// px shaft that reaches 40 px above the tip.
			Path path = new Path();
			path.moveTo(p.x, p.y);
			path.lineTo(p.x - sizeFactor, p.y - sizeFactor);
			path.lineTo(p.x - sizeFactor/2, p.y - sizeFactor);
			path.lineTo(p.x - sizeFactor/2, p.y - 2*sizeFactor);
			path.lineTo(p.x + sizeFactor/2, p.y - 2*sizeFactor);
			path.lineTo(p.x + sizeFactor/2, p.y - sizeFactor);
			path.lineTo(p.x + sizeFactor, p.y - sizeFactor);
			path.lineTo(p.x, p.y);
				
			
			// Subtracting 90° turns the downward arrow onto aim around its tip. For aim (1,0) the
			// angle is -90, which turns the arrow to point right.
			float angle = (float) IBMath.toDegrees(Math.atan2(aim.j, aim.i)) - 90;
			Matrix transMatrix = new Matrix();
			transMatrix.postRotate(angle, p.x, p.y);
			path.transform(transMatrix);
			canvas.drawPath(path, finalHoleMarkPaint);
			
			lastHolePointerCount += 0.1F;
		}
	}
	
	/**
	 * Installed only while stick control is disabled. It acts on ACTION_DOWN alone and returns
	 * true, so it consumes every event it receives.
	 */
	protected View.OnTouchListener gameControlTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (game.getControlMode() == ControlMode.CHOOSE_HOLE) {
					//Check if we choose a hole by pressing it
					DPoint p = new DPoint(event.getX(), event.getY());
					for (Ball hole : LocalGame.crneRupe) {
						DPoint hp = new DPoint((tableRect.left + hole.position.x * AbstractPoolGameUI.factor), tableRect.top + hole.position.y * AbstractPoolGameUI.factor);
						// A hole counts as pressed within twice its on-screen radius. The first
						// match wins, and its index is parsed from the second character of bname.
						if (hp.getDistance(p) < hole.radius*AbstractPoolGameUI.factor*2) {
							int holeIndex = Integer.parseInt(""+hole.bname.charAt(1));
							game.finalHoles.put(game.playerOnTheMove, new FinalHole(holeIndex, true));
							break;
						}
					}
					
					//Check if the message box is pressed to finish choosing
					if (currentMsgRect != null && currentMsgRect.contains(event.getX(), event.getY())) {
						game.finalHoleChoosingFinished();
					}
				}
				
				//When we click on the message box during start of the game we should start
				if (game.infoMessageAction == MultiPlayerGame.ACTION_START_GAME) {
					// At game start, a tap on the share button opens sharing and any other tap
					// starts the game.
					if (game.showShareButton && shareBtnLocation != null && shareBtnLocation.contains(event.getX(), event.getY())) {
						((MBilliardBasicActivity)getContext()).share();
					} else {
						game.startGame();
					}
				}
			}
			return true;
		}
	};
	
	@Override
	public void disableStickControl() {
		this.setOnTouchListener(gameControlTouchListener);
	}
	
	@Override
	public void enableStickControl() {
		this.setOnTouchListener(stickControlTouchListener);
	}
	
	public void playWinSound() {
		MBilliard.playSound(soundWin, 1, 1);
	}
	
	public void playLooseSound() {
		MBilliard.playSound(soundLose, 1, 1);
	}
}
