/*
 * Draws a pool game on a SurfaceView and turns touches into stick aiming, stick pulling, shooting
 * and repositioning of AbstractPoolGame.bijela. The constructor loads shared bitmaps and sounds
 * into static fields once. surfaceCreated and surfaceChanged clear tableRect and call
 * defineTableArea, which on a background thread fits the table into the surface, lays out the
 * controls and sets tableRect last. Each updateUI call locks the surface and runs drawScene, which
 * shows an initializing message until tableRect exists and otherwise draws the table, shadows,
 * balls, stick and controls. The touch listener reads game.controlMode and the static control
 * layout, records the pressed control in initAction, and calls game methods on move and release.
 */
package com.galvitix.mbilliard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.math.IBMath;
import com.galvitix.mbilliard.math.IBVector;
import com.galvitix.mbilliard.math.Segment;
import com.galvitix.mbilliard.online.StickPoint;

/**
 * Event handling common to all MBilliard pool game versions.
 * 
 */
public class AbstractPoolGameUI extends SurfaceView implements
		SurfaceHolder.Callback {

	/** Application context - convenience static constants */
	public static Context ctx;

	/** Pool table back image */
	public static Bitmap poolTableImgOriginal = null;
	/**
	 * Full-surface bitmap with a black fill and the table image scaled into tableRect, built in
	 * defineTableArea and drawn first on every frame so the table is not rescaled per frame.
	 */
	private static Bitmap poolTableImg = null;

	/** Slider track image */
	public static Bitmap sliderTrack = null;

	/** Slider thumb image */
	public static Bitmap sliderThumb = null;

	/** Rotate left buton */
	public static Bitmap rotLeft = null;

	/** Rotate right button */
	public static Bitmap rotRight = null;

	/** Move white ball Bitmap */
	public static Bitmap moveWhite = null;

	/**
	 * Drawn at doneBtnRect while controlMode is MOVE_WHITE; a touch within 10 px of that rectangle
	 * calls game.whiteBallMovingFinished.
	 */
	public static Bitmap doneBtn = null;

	/**
	 * Scaled each frame so its width equals the on-screen stick length, then rotated about the
	 * stick's near end.
	 */
	public static Bitmap stickImg = null;

	/** Full ball icon */
	public static Bitmap fullBallsIcon = null;

	/** Stripe ball icon */
	public static Bitmap stripedBallsIcon = null;

	/** Green background image to be used for labels etc. */
	public static Bitmap bgGreenImg = null;

	// --------- SOUND EFFECTS -----------------

	public static int soundRebound = 0;
	/**
	 * Sound ids from MBilliard.loadSound. Zero means not loaded yet; the constructor tests only
	 * soundRebound and then loads all eight together.
	 */
	public static int soundBallDrop = 0;
	public static int soundBallHit = 0;
	public static int soundWhiteHit = 0;
	public static int soundNotify = 0;
	public static int soundBell = 0;
	public static int soundWin = 0;
	public static int soundLose = 0;

	// --------- INITIALIZATION PROPERTIES ------------

	/** Empty click listener */
	private OnClickListener clickListener = new OnClickListener() {
		// Registered in the constructor; onTouch returns false, so touches also reach the view's
		// click handling, which this listener ignores.
		@Override
		public void onClick(View v) {
			// unused
		}
	};

	// ---------- DRAW UI -----------------

	private float doneButtonRadius = 16;
	/**
	 * Horizontal centre of the done button in screen pixels, set by defineTableArea; its vertical
	 * centre is controlsY.
	 */
	private static float doneButtonCenterX = 300;
	/**
	 * Centre x of the rotate-left arrow; a touch within twice moveStickLeftBtnRadius of (this,
	 * controlsY) starts INIT_ACTION_MOVE_LEFT.
	 */
	private static float moveStickLeftBtnCenterX = 300;
	/**
	 * Centre x of the rotate-right arrow, placed one arrow width right of the shared point where
	 * the left arrow sits one width left.
	 */
	private static float moveStickRightBtnCenterX = 300;
	/**
	 * Hit radius in pixels, used doubled: 16 gives a 32 px circle around the left arrow centre.
	 */
	private float moveStickLeftBtnRadius = 16;
	/**
	 * Hit radius for the right arrow, also doubled in the touch test.
	 */
	private static float moveStickRightBtnRadius = 16;

	/**
	 * Shared vertical centre of every control, both for drawing and for the touch distance tests;
	 * it sits 1.8 ball radii (AbstractPoolGame.br in game units) above the table image bottom.
	 */
	private static float controlsY = 0;

	/**
	 * Horizontal pixel range of the slider track rectangle, ending 13.6% of the table width before
	 * its right edge and starting about 30% of the width before that.
	 */
	private static float sliderTrackStart, sliderTrackEnd;

	/**
	 * Thumb size in pixels: height matches the arrow height, width keeps the thumb bitmap's aspect
	 * ratio.
	 */
	private static float sliderThumbWidth, sliderThumbHeight;

	/**
	 * Leftmost thumb centre, half a thumb inside the track start; this position means zero pull.
	 */
	private static float drawStickMinBtnCenterX = 300;

	/**
	 * Rightmost thumb centre, half a thumb inside the track end; this position gives the largest
	 * pull.
	 */
	private static float drawStickMaxBtnCenterX = 300;

	/**
	 * Current thumb centre, kept between drawStickMinBtnCenterX and drawStickMaxBtnCenterX while
	 * dragging and reset to the minimum after release.
	 */
	private static float drawStickBtnCenterX = 300;

	/**
	 * Grab radius for the thumb, doubled in the touch test, so a touch within 40 px of
	 * (drawStickBtnCenterX, controlsY) starts a pull.
	 */
	private static float drawStickBtnRadius = 20;

	/**
	 * Black fill used once per layout to clear poolTableImg outside the table image.
	 */
	private Paint bgPaint = new Paint();
	/**
	 * Reused for ball shadows and balls; drawBallShadows and drawBall each reset its colour,
	 * shader and shadow before use.
	 */
	private Paint ballPaint = new Paint();
	private Paint stickPaint = new Paint();
	/**
	 * Dashed stroke paint for the pointer circle, the line to bijela and the optional deflection
	 * line; drawStick sets all its properties each frame.
	 */
	private Paint pointerPaint = new Paint();
	/**
	 * Its alpha carries the fade of the rotate arrows and slider between 0 and 255.
	 */
	private Paint controlsPaint = new Paint();
	private Paint initMsgPaint = new TextPaint();
	/**
	 * When true, drawStick adds a short line from the ball that prozirna reports as hit, pointing
	 * away from prozirna.
	 */
	private boolean hasAdvancedPointer = false;

	// ------ SCREEN VARIABLES -----------------

	/** coordinates of done button */
	private static RectF doneBtnRect = new RectF(0, 0, 100, 20);

	/** coordinates of controls */
	private static RectF moveStickLeftArrowRect;
	private static RectF moveStickRightArrowRect;
	private static RectF sliderTrackRect;
	/**
	 * Surface size in pixels from the latest surface callback; surfaceChanged compares against
	 * them to skip relayout when the size is the same.
	 */
	protected int sceneWidth, sceneHeight;
	/**
	 * Display density; defineTableArea multiplies it by 20 and 25 for the top margin and table top
	 * so they scale with screen density.
	 */
	protected static float localDensity = 1;
	protected int highlightPlayerColor = Color.parseColor("#f9dd03");
	/**
	 * Serialises defineTableArea threads so two layouts started by quick surface callbacks do not
	 * write the shared layout fields at once.
	 */
	private final Object tableRectCreationLock = new Object();

	/** scale from game coordinates to screen pixels */
	public static float factor = 0.02f;

	/** Rectangle in which the table region rests */
	protected static RectF tableRect = null;
	// ---------- CONTROL SYSTEM --------------
	

	public AbstractPoolGameUI(Context context, AbstractPoolGame game,
			boolean hasAdvancedPointer) {

		// ctx is static, so each new view replaces the context every other user of ctx sees.
		super(context);
		ctx = context;

		this.game = game;
		this.hasAdvancedPointer = hasAdvancedPointer;

		// Read on every construction because layout offsets in defineTableArea depend on it.
		localDensity = context.getResources().getDisplayMetrics().density;

		// create images only once
		if (poolTableImgOriginal == null) {

			// This null test guards the whole block, so the images are decoded once per process
			// and shared by every later view.
			poolTableImgOriginal = MBilliard.loadBitmap(context.getResources()
					.getDrawable(R.drawable.table));
			// The table image is marked opaque, since it is drawn over a black fill and needs no
			// alpha.
			poolTableImgOriginal.setHasAlpha(false);

			sliderTrack = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.sliderbg);
			sliderThumb = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.slider);
			rotLeft = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.rotateleft);
			rotRight = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.rotateright);
			moveWhite = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.move);
			doneBtn = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.done);
			stickImg = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.stap);
			fullBallsIcon = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.pune);
			stripedBallsIcon = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.sarene);
			bgGreenImg = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.bg_green);
		}

		// ---------------- INIT UI ------------------

		ballPaint.setAntiAlias(true);

		// Stick paint strokes a 3 px line with a dark offset shadow under the stick bitmap.
		stickPaint.setAntiAlias(true);
		stickPaint.setColor(Color.parseColor("#703518"));
		stickPaint.setAntiAlias(true);
		stickPaint.setStyle(Paint.Style.STROKE);
		stickPaint.setStrokeWidth(3);
		stickPaint.setShadowLayer(3, 3, 3, Color.parseColor("#99000000"));
		// The final colour is transparent, so drawLine with this paint leaves mainly the shadow
		// layer visible under the bitmap.
		stickPaint.setColor(Color.TRANSPARENT);

		// White text with a black shadow, used only for the initializing message shown before
		// tableRect exists.
		initMsgPaint.setARGB(255, 255, 255, 255);
		initMsgPaint.setTextSize(20);
		initMsgPaint.setShadowLayer(3, 2, 2, Color.BLACK);

		controlsPaint.setAntiAlias(true);

		bgPaint.setColor(Color.BLACK);

		// Sounds load once, keyed on soundRebound staying 0 until the first load.
		if (soundRebound == 0) {
			soundRebound = MBilliard.loadSound(context, R.raw.rebound2);
			soundBallHit = MBilliard.loadSound(context, R.raw.hitotherball2);
			soundBallDrop = MBilliard.loadSound(context, R.raw.balldropin);
			soundWhiteHit = MBilliard.loadSound(context, R.raw.hitwhiteball2);
			soundNotify = MBilliard.loadSound(context, R.raw.blop);
			soundBell = MBilliard.loadSound(context, R.raw.ding);
			soundWin = MBilliard.loadSound(context, R.raw.applause);
			soundLose = MBilliard.loadSound(context, R.raw.aaa);

		}

		// Registers this view for surface callbacks; surfaceCreated starts the first layout, so no
		// drawing of the table happens before it.
		getHolder().addCallback(this);
		setFocusable(true);

		setOnClickListener(clickListener);
		// Touch handling starts enabled; disableStickControl and enableStickControl swap this same
		// listener out and back.
		setOnTouchListener(stickControlTouchListener);

	}

	
	/**
	 * While the surface is still being created, no frame is drawn.
	 */
	public void updateUI() {
		if (!this.getHolder().isCreating()) {

			Canvas canvas = null;
			try {
				// lockCanvas can return null when the surface is not ready, in which case the
				// frame is skipped.
				canvas = getHolder().lockCanvas();

				if (canvas != null) {
					drawScene(canvas);
				}
			} catch (Exception e) {
				// Drawing errors, including drawScene's declared Exception, are printed and the
				// frame is dropped.
				e.printStackTrace();
			} finally {
				// lets be sure to unlock the canvas.

				if (canvas != null) {
					// Unlocking in finally posts the frame even if drawScene threw, so the surface
					// does not stay locked for the next updateUI.
					getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}

	}

	/**
	 * Shows match limit info and finishes the current activity.
	 */
	public void showMatchLimitInfo() {
		// The context must be an Activity for the cast below; a ClassCastException or a failed
		// start is caught and only printed.
		try {
			Intent callMatchLimitInfo = new Intent(getContext(),
					MatchLimitActivity.class);

			// The new activity starts before the current one finishes, so the user moves to the
			// match-limit screen.
			getContext().startActivity(callMatchLimitInfo);
			((Activity) getContext()).finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Casts the view's context to MBilliardBasicActivity and passes this view to it; any other
	 * context type throws ClassCastException.
	 */
	public boolean showFullScreenAd() {
		return ((MBilliardBasicActivity) getContext())
				.showFullScreenAd(this);
	}

	/**
	 * Toasts must be shown on the UI thread, so the message is posted with runOnUiThread and this
	 * method can be called from other threads.
	 */
	public void makeToast(final String message, final int duration) {

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), message, duration).show();
			}
		});
	}


	/**
	 * Rebuilds the layout only when the size differs from the stored sceneWidth and sceneHeight,
	 * e.g. a rotation from 1280x720 to 720x1280.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// True unless both dimensions equal the stored ones.
		boolean changed = true;
		if (width == sceneWidth && height == sceneHeight)
			changed = false;
		this.sceneWidth = width;
		this.sceneHeight = height;

		Log.d(this.getClass().getName(), "Surface Changed: " + changed);

		// create the background
		if (changed) {
			// Clearing tableRect first makes drawScene show the initializing message until the new
			// layout is published.
			tableRect = null;
			defineTableArea();
		}

	}

	/**
	 * Always rebuilds the layout from the view's current size, even if it matches the last one.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		Log.d(this.getClass().getName(), "Surface Created");

		sceneWidth = getWidth();
		sceneHeight = getHeight();
		tableRect = null;
		defineTableArea();

	}

	/**
	 * Nothing is released here; updateUI checks lockCanvas for null instead.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Draws scene
	 * 
	 * @param canvas
	 * @return true if actually draws the scene, otherwise false (when called
	 *         before defineTableArea() has finished)
	 * @throws Exception
	 */
	public boolean drawScene(Canvas canvas) throws Exception {

		// draw scene
		if (tableRect != null) {

			// translate screen coordinates
			for (Ball ball : game.kugleNaStolu) {

				// Ball positions are in game units; multiplying by factor gives pixels relative to
				// the table corner, which the canvas translation below shifts to the screen.
				ball.onScreenPosition.x = (float) (ball.position.x * factor);
				ball.onScreenPosition.y = (float) (ball.position.y * factor);
			}

			// Balls falling into a hole also need screen positions, since drawBall draws them
			// clipped to their hole.
			for (BallHolePair bhp : game.arrivingBalls) {
				bhp.ball.onScreenPosition.x = (float) (bhp.ball.position.x * factor);
				bhp.ball.onScreenPosition.y = (float) (bhp.ball.position.y * factor);
			}

			// poolTableImg covers the whole surface, so it is drawn before the translation.
			canvas.drawBitmap(poolTableImg, 0, 0, null);

			// From here until the reverse translation, coordinates are relative to tableRect's
			// top-left corner.
			canvas.translate(tableRect.left, tableRect.top);

			// Shadows go first so no ball is covered by a neighbour's shadow.
			drawBallShadows(canvas);
			drawBalls(canvas);
			drawStick(canvas);

			// Undoing the translation puts the controls in plain screen pixels, matching the
			// coordinates used by the touch tests.
			canvas.translate(-tableRect.left, -tableRect.top);
			drawControls(canvas);

			// True tells the caller a full scene was drawn.
			return true;

		} else {

			// tableRect is still null here, either before the first layout or while
			// defineTableArea is rebuilding it.
			String msg = MBilliard.getL18nString(R.string.game_initializing);
			// draw background
			canvas.drawBitmap(bgGreenImg, null, new RectF(0, 0, sceneWidth,
					sceneHeight), null);
			// draw message
			canvas.drawText(msg,
					(sceneWidth - initMsgPaint.measureText(msg)) / 2,
					(sceneHeight - 20) / 2, initMsgPaint);

			// False signals that only the placeholder screen was drawn.
			return false;
		}
	}

	/**
	 * Computes the layout on a new thread and publishes it by assigning tableRect last, so
	 * drawScene, which tests only tableRect, never draws the new table before poolTableImg and the
	 * controls are ready.
	 */
	private void defineTableArea() {

		// Every call starts a separate thread; tableRectCreationLock makes them run one after
		// another.
		new Thread(new Runnable() {

			@Override
			public void run() {

				synchronized (tableRectCreationLock) {
					// Table width is capped at 950 px, and the available area starts 20
					// density-scaled pixels from the top.
					float maxWidth = 950.0f;
					RectF availableBounds = new RectF(0, 20 * localDensity,
							Math.min(sceneWidth, maxWidth), sceneHeight);

					// width to height ratio of the table image
					final float whFactor = 1.6158537f;
					// Fits the width first, then falls back to the height. Example: 1280x720 at
					// density 2 gives bounds 950 by 680; 950 / 1.6158537 ≈ 587.9, which fits, so
					// the image is 950 x 587.9.
					float imgW = availableBounds.width();
					float imgH = imgW / whFactor;
					if (imgH > availableBounds.height()) {
						imgH = availableBounds.height();
						imgW = imgH * whFactor;
					}

					// Game-unit width of the whole table image: the table width plus an xOffset
					// margin on each side.
					final double gtw = AbstractPoolGame.tw + AbstractPoolGame.xOffset * 2;

					// A surface 100 px wide or narrower, or an empty fit, skips the layout and
					// leaves tableRect null, so the initializing screen stays.
					if (imgW > 0 && sceneWidth > 100) {

						// Called before any layout field is written, inside the lock.
						StickPoint.drawBackground();

						// screen scale factor

						if (factor > 1) {
							// When recomputed, factor maps gtw game units onto imgW pixels; factor
							// is static, so every view and every game-to-pixel conversion shares
							// it.
							factor = (float) (imgW / gtw);
						}

						// The table is centred horizontally; in the example above, (1280 - 950) /
						// 2 = 165 px from the left and 50 px from the top at density 2.
						float imgX = (sceneWidth - imgW) / 2;
						float imgY = 25 * localDensity;

						RectF tableRectTmp = new RectF(imgX, imgY, imgX + imgW,
								imgY + imgH);

						// factor is applied here, so it must already hold the value wanted for
						// this layout.
						controlsY = (float) (tableRectTmp.bottom - AbstractPoolGame.br * 1.8
								* factor);

						// move stick buttons
						float moveStickArrowHeight = Math.min(
								rotLeft.getHeight(),
								tableRectTmp.height() * .08f);
						// Arrow height is the smaller of the bitmap height and 8% of the table
						// height; width keeps the bitmap's aspect ratio.
						float moveStickArrowWidth = ((float) rotLeft.getWidth() / rotLeft
								.getHeight())
								* moveStickArrowHeight;
						// Both arrows share a point 28.6% of the table width from its left edge,
						// one arrow width to each side of it.
						moveStickLeftBtnCenterX = tableRectTmp.left
								+ tableRectTmp.width() * 0.136f
								+ 0.15f * tableRectTmp.width()
								- moveStickArrowWidth;
						moveStickRightBtnCenterX = tableRectTmp.left
								+ tableRectTmp.width() * 0.136f
								+ 0.15f * tableRectTmp.width()
								+ moveStickArrowWidth;
						// Hit tests use circles around the centres, but the arrows are drawn into
						// these rectangles.
						moveStickLeftArrowRect = new RectF(
								moveStickLeftBtnCenterX - moveStickArrowWidth
										/ 2, controlsY
										- moveStickArrowHeight / 2,
								moveStickLeftBtnCenterX + moveStickArrowWidth
										/ 2, controlsY
										+ moveStickArrowHeight / 2);

						moveStickRightArrowRect = new RectF(
								moveStickRightBtnCenterX - moveStickArrowWidth
										/ 2, controlsY
										- moveStickArrowHeight / 2,
								moveStickRightBtnCenterX + moveStickArrowWidth
										/ 2, controlsY
										+ moveStickArrowHeight / 2);

						// slider track
						sliderTrackStart = tableRectTmp.left
								+ tableRectTmp.width()
								- tableRectTmp.width() * 0.136f
								- tableRectTmp.width() * 0.3f
								+ sliderThumbWidth / 2;
						sliderTrackEnd = tableRectTmp.left
								+ tableRectTmp.width()
								- tableRectTmp.width() * 0.136f;
						// The track bitmap is scaled by width, and its height follows the same
						// zoom so the proportions stay.
						float sliderTrackWidth = sliderTrackEnd
								- sliderTrackStart;

						float sliderZoom = sliderTrackWidth
								/ sliderTrack.getWidth();

						float sliderTrackHeight = sliderZoom
								* sliderTrack.getHeight();

						sliderTrackRect = new RectF(sliderTrackStart,
								controlsY - sliderTrackHeight / 2,
								sliderTrackEnd, controlsY + sliderTrackHeight
										/ 2);

						// slider thumb
						sliderThumbHeight = moveStickArrowHeight;
						sliderThumbWidth = (float) sliderThumb.getWidth()
								/ sliderThumb.getHeight() * sliderThumbHeight;
						drawStickMinBtnCenterX = sliderTrackStart
								+ sliderThumbWidth / 2;
						drawStickMaxBtnCenterX = sliderTrackEnd
								- sliderThumbWidth / 2;
						// The thumb starts at zero pull after each layout.
						drawStickBtnCenterX = drawStickMinBtnCenterX;

						// done button
						doneButtonCenterX = (float) (AbstractPoolGame.outerBound.tl.x + AbstractPoolGame.outerBound
								.getWidth() * 0.75)
								* factor
								+ tableRectTmp.left;
						// The done button is drawn at its bitmap's own pixel size around
						// (doneButtonCenterX, controlsY).
						doneBtnRect = new RectF(doneButtonCenterX
								- doneBtn.getWidth() / 2, controlsY
								- doneBtn.getHeight() / 2, doneButtonCenterX
								+ doneBtn.getWidth() / 2, controlsY
								+ doneBtn.getHeight() / 2);

						// AbstractPoolGame.crneRupe positions get screen positions here, once per
						// layout; drawBall uses them as clipping circles.
						for (Ball hole : AbstractPoolGame.crneRupe) {
							hole.onScreenPosition.x = (float) (hole.position.x * factor);
							hole.onScreenPosition.y = (float) (hole.position.y * factor);
						}

						// Each ball rebuilds its texture, presumably sized to the new factor;
						// drawBall draws it unscaled when its width is within 1 px of the
						// on-screen diameter.
						for (Ball ball : AbstractPoolGame.kugle) {
							ball.initTexture();
						}

						// The cached background covers the full surface at its current size.
						poolTableImg = Bitmap.createBitmap(sceneWidth,
								sceneHeight, MBilliard.FAST_BITMAP_CONFIG);

						Canvas canvas = new Canvas(poolTableImg);

						canvas.drawPaint(bgPaint);

						canvas.drawBitmap(poolTableImgOriginal,
								null, tableRectTmp, null);

						// Publishing last lets drawScene start using the new layout only after
						// every field above is set.
						AbstractPoolGameUI.tableRect = tableRectTmp;

					} else {
						Log.d("MBilliard",
								"Something went very wrong!!! Scene width: "
										+ sceneWidth + " imgW: " + imgW);
					}

				}

			}
		}).start();
	}

	/**
	 * The stick is drawn only while the stick is visible and the mode is one of the aiming,
	 * shooting or NONE modes.
	 */
	private void drawStick(Canvas canvas) {

		if (game.stick.visible
				&& (game.controlMode == ControlMode.AIMING_AND_SHOOTING
						|| game.controlMode == ControlMode.AIMING
						|| game.controlMode == ControlMode.SHOOTING || game.controlMode == ControlMode.NONE)) {

			// pulling back
			double stickOffset = game.stick.pullDistance
					/ factor;

			// Coordinates are built in game units from bijela's centre along stick.direction: the
			// near end sits radius + offset away, the far end length + offset. Example:
			// pullDistance 25 and factor 0.5 give an offset of 50 game units.
			float startX = (float) (AbstractPoolGame.bijela.position.x + game.stick.direction.i
					* (AbstractPoolGame.bijela.radius + stickOffset));
			float startY = (float) (AbstractPoolGame.bijela.position.y + game.stick.direction.j
					* (AbstractPoolGame.bijela.radius + stickOffset));
			float endX = (float) (AbstractPoolGame.bijela.position.x + game.stick.direction.i
					* (game.stick.length + stickOffset));
			float endY = (float) (AbstractPoolGame.bijela.position.y + game.stick.direction.j
					* (game.stick.length + stickOffset));

			// The angle is taken before scaling; uniform scaling by factor does not change it.
			double rotRads = Math.atan2(endY - startY, endX - startX);
			float stickRot = (float) IBMath.toDegrees(rotRads);
			Matrix transMatrix = new Matrix();

			startX *= factor;
			startY *= factor;
			endX *= factor;
			endY *= factor;

			// Scaling by on-screen length over the bitmap width makes the bitmap exactly as long
			// as the stick, with its height scaled by the same ratio.
			float finalLength = (float) Math.sqrt(Math.pow(endY - startY, 2)
					+ Math.pow(endX - startX, 2));
			transMatrix.postScale(finalLength / stickImg.getWidth(),
					finalLength / stickImg.getWidth());
			// Translating before rotating about (startX, startY) pivots the bitmap around its own
			// near end.
			transMatrix.postTranslate(startX, startY);
			transMatrix.postRotate(stickRot, startX, startY);

			canvas.drawLine(startX, startY, endX, endY, stickPaint);

			canvas.drawBitmap(stickImg, transMatrix, null);

			// draw floating ball
			float cx = (float) (AbstractPoolGame.prozirna.position.x * factor);
			float cy = (float) (AbstractPoolGame.prozirna.position.y * factor);
			float cr = (float) (AbstractPoolGame.prozirna.radius * factor);

			pointerPaint.setStyle(Paint.Style.STROKE);
			pointerPaint
					.setPathEffect(new DashPathEffect(new float[] { 2, 4 }, 0));
			pointerPaint.setColor(AbstractPoolGame.prozirna.color);
			pointerPaint.setAlpha(200);
			pointerPaint.setAntiAlias(true);
			canvas.drawCircle(cx, cy, cr, pointerPaint);

			// ------------ draw connection to white ----------
			canvas.drawLine(cx, cy,
					(float) (AbstractPoolGame.bijela.position.x * factor),
					(float) (AbstractPoolGame.bijela.position.y * factor),
					pointerPaint);

			if (hasAdvancedPointer) {
				if (AbstractPoolGame.prozirna.alreadyColided != null) {
					// alreadyColided is cast to Ball, so it must hold a Ball when set.
					Ball targetBall = (Ball) AbstractPoolGame.prozirna.alreadyColided;

					float tbx;
					float tby;

					tbx = (float) (targetBall.position.x * factor);
					tby = (float) (targetBall.position.y * factor);

					// Unit vector from prozirna to the target ball centre; the line below extends
					// it 50 px beyond the target centre.
					IBVector direction = (new IBVector(tbx - cx, tby - cy))
							.normalize();

					float fx = (float) (tbx + direction.i * 50);
					float fy = (float) (tby + direction.j * 50);

					canvas.drawLine(tbx, tby, fx, fy, pointerPaint);

				}
			}
		}

	}

	/**
	 * Current alpha of the rotate and slider controls; it moves by alphaStep per frame. From 0 it
	 * goes 30, 60, ... 240, then 255, because the last step is capped at the remaining 15.
	 */
	int controlsAlpha = 0;
	float alphaStep = 30;

	/**
	 * Draws controls on the scene. The controls are: rotate stick buttons,
	 * stick pull slider and the done button for moving the white ball.
	 * 
	 * @param canvas
	 */
	private void drawControls(Canvas canvas) {

		// Controls fade only in aiming and shooting modes; other modes show the done button in
		// MOVE_WHITE or reset the alpha.
		if (game.controlMode == ControlMode.AIMING_AND_SHOOTING
				|| game.controlMode == ControlMode.AIMING
				|| game.controlMode == ControlMode.SHOOTING) {

			if (initAction != INIT_ACTION_MOVE_STICK
					&& controlsAlpha < 255) {
				// fade in while the stick is not being moved
				controlsAlpha += (255 - controlsAlpha < alphaStep ? 255
						- controlsAlpha : alphaStep);
			} else if (initAction == INIT_ACTION_MOVE_STICK
					&& controlsAlpha > 0) {
				// fade out while the stick is being moved
				controlsAlpha -= (controlsAlpha < alphaStep ? controlsAlpha
						: alphaStep);
			}

			// At alpha 0 nothing is drawn, so the controls stay hidden during a full fade-out.
			if (controlsAlpha > 0) {

				controlsPaint.setAlpha(controlsAlpha);

				// Rotate arrows appear only when aiming is allowed, matching the touch handling
				// for those modes.
				if (game.controlMode == ControlMode.AIMING_AND_SHOOTING
						|| game.controlMode == ControlMode.AIMING) {
					// ---- Rotate left ----
					canvas.drawBitmap(rotLeft, null, moveStickLeftArrowRect,
							controlsPaint);

					// rotate right
					canvas.drawBitmap(rotRight, null, moveStickRightArrowRect,
							controlsPaint);
				}

				// The slider appears only when shooting is allowed.
				if (game.controlMode == ControlMode.AIMING_AND_SHOOTING
						|| game.controlMode == ControlMode.SHOOTING) {

					// slider
					canvas.drawBitmap(sliderTrack, null, sliderTrackRect,
							controlsPaint);
					// The thumb rectangle is rebuilt from drawStickBtnCenterX every frame so it
					// follows the drag.
					RectF sliderThumbRect = new RectF(drawStickBtnCenterX - sliderThumbWidth / 2,
							controlsY - sliderThumbHeight / 2, drawStickBtnCenterX + sliderThumbWidth
									/ 2, controlsY + sliderThumbHeight / 2);
					canvas.drawBitmap(sliderThumb, null, sliderThumbRect,
							controlsPaint);
				}
			}
		} else {
			if (game.controlMode == ControlMode.MOVE_WHITE) {
				canvas.drawBitmap(doneBtn, null, doneBtnRect, null);
			} else {
				// Leaving the aiming modes resets the fade, so controls fade in from 0 on the next
				// turn.
				controlsAlpha = 0;
			}

		}

	}

	/**
	 * Balls on the table are drawn unclipped; balls falling into a hole are drawn clipped to that
	 * hole.
	 */
	private void drawBalls(Canvas canvas) {

		for (Ball ball : game.kugleNaStolu) {

			drawBall(canvas, ball, null);
		}

		for (BallHolePair bhp : game.arrivingBalls) {
			drawBall(canvas, bhp.ball, bhp.hole);
		}

		// Clipping is reset to the whole scene so the arrows below are not cut to the last hole
		// clip.
		canvas.clipRect(0, 0, sceneWidth, sceneHeight, Region.Op.REPLACE);

		// move white - draw move arrows
		if (game.controlMode == ControlMode.MOVE_WHITE) {

			// The arrows bitmap is centred on bijela's screen position.
			float arrowsX = (float) (AbstractPoolGame.bijela.position.x * factor
					- moveWhite.getWidth() / 2);
			float arrowsY = (float) (AbstractPoolGame.bijela.position.y * factor
					- moveWhite.getHeight() / 2);
			canvas.drawBitmap(moveWhite, arrowsX, arrowsY, null);

		}

	}

	/**
	 * Each ball is painted as a transparent circle with an offset shadow layer, so only the shadow
	 * shows; balls are drawn over it afterwards.
	 */
	private void drawBallShadows(Canvas canvas) {

		if (factor < 1) {
			game.controlMode = null;
		}

		ballPaint.setColor(Color.TRANSPARENT);
		ballPaint.setShader(null);
		ballPaint.setShadowLayer(3, 2, 2, Color.parseColor("#bb000000"));

		// draw balls on table
		for (Ball ball : game.kugleNaStolu) {

			float cx = ball.onScreenPosition.x;
			float cy = ball.onScreenPosition.y;
			float cr = (float) (ball.radius * factor);

			canvas.drawCircle(cx, cy, cr, ballPaint);
		}
	}
	/**
	 * Reused by drawBall and reset at the start of each call.
	 */
	private Path ballClippingPath = new Path();
	private Paint holePaint = new Paint();

	/**
	 * Draws a ball. If the ball is diving into a hole, the drawing is clipped
	 * to the hole.
	 * 
	 * @param canvas
	 * @param ball
	 * @param holeMask
	 */
	public void drawBall(Canvas canvas, Ball ball, Ball holeMask) {

		// The path is cleared each call so a previous hole circle is not added to a new one.
		ballClippingPath.reset();

		if (holeMask != null) {

			// when painting clipping path
			holePaint.setARGB(100, 255, 200, 0);

			float hx = holeMask.onScreenPosition.x;
			float hy = holeMask.onScreenPosition.y;
			float hr = (float) (holeMask.radius * factor);

			// Clipping to the hole circle makes the part of the ball outside the hole vanish, so
			// the ball looks as if it sinks.
			ballClippingPath.addCircle(hx, hy, hr, Path.Direction.CW);

			canvas.clipPath(ballClippingPath, Region.Op.REPLACE);

		}

		float cx = ball.onScreenPosition.x;
		float cy = ball.onScreenPosition.y;
		float cr = (float) (ball.radius * factor);

		ballPaint.setColor(ball.color);
		ballPaint.setShader(null);

		// Balls are drawn without the shadow layer left by drawBallShadows.
		ballPaint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

		RectF dest = new RectF(cx - cr, cy - cr, cx + cr, cy + cr);

		// Within 1 px of the diameter, e.g. a 40 px texture for a 39.6 px diameter, the bitmap is
		// drawn unscaled; otherwise it is stretched into dest.
		if (Math.abs(ball.img.getWidth() - 2 * cr) < 1) {
			canvas.drawBitmap(ball.img, cx - cr, cy - cr, null);
		} else {
			canvas.drawBitmap(ball.img, null, dest, null);
		}

		// The clip is replaced by the full scene after every ball so a hole clip does not carry
		// over to the next ball.
		canvas.clipRect(0, 0, sceneWidth, sceneHeight, Region.Op.REPLACE);

	}

	/**
	 * Draws AbstractPoolGame.controlLines in red, tableLines in yellow and outerBound in white,
	 * all scaled by factor.
	 */
	@SuppressWarnings("unused")
	private void drawControlLines(Canvas canvas) {

		Paint clPaint = new Paint();
		clPaint.setStyle(Paint.Style.STROKE);

		clPaint.setColor(Color.RED);
		for (Segment segment : AbstractPoolGame.controlLines) {
			canvas.drawLine((float) (segment.p1.x * factor),
					(float) (segment.p1.y * factor),
					(float) (segment.p2.x * factor),
					(float) (segment.p2.y * factor), clPaint);
		}

		clPaint.setColor(Color.YELLOW);
		for (Segment segment : AbstractPoolGame.tableLines) {
			canvas.drawLine((float) (segment.p1.x * factor),
					(float) (segment.p1.y * factor),
					(float) (segment.p2.x * factor),
					(float) (segment.p2.y * factor), clPaint);
		}

		clPaint.setColor(Color.WHITE);

		float left = (float) (AbstractPoolGame.outerBound.tl.x * factor);
		float top = (float) (AbstractPoolGame.outerBound.tl.y * factor);
		float right = (float) (AbstractPoolGame.outerBound.br.x * factor);
		float bottom = (float) (AbstractPoolGame.outerBound.br.y * factor);

		RectF r = new RectF(left, top, right, bottom);

		canvas.drawRect(r, clPaint);

	}

	/**
	 * Each play method passes the same volume for left and right channels through
	 * MBilliard.playSound.
	 */
	public void playBallDrop(float vol) {

		MBilliard.playSound(soundBallDrop, vol, vol);

	}

	public void playBallCollisionSound(float vol) {

		MBilliard.playSound(soundBallHit, vol, vol);

	}

	public void playReboundSound(float vol) {
		MBilliard.playSound(soundRebound, vol, vol);
	}

	public void playWhiteHitSound(float vol) {
		MBilliard.playSound(soundWhiteHit, vol, vol);
	}

	/**
	 * Notification and bell sounds always play at full volume on both channels.
	 */
	public void playNotifySound() {
		MBilliard.playSound(soundNotify, 1, 1);
	}

	public void playBellSound() {
		MBilliard.playSound(soundBell, 1, 1);
	}

	
	/**
	 * Control direction
	 */
	protected boolean moveLeft = false, moveRight = false;

	/** Last touch was on the control that moves pointer instead of stick */
	boolean movePointerInsteadStick = false;

	/** The game reference */
	private AbstractPoolGame game;

	
	// ------------ Game control event handling --------------

	public int INIT_ACTION_NONE = 0, INIT_ACTION_MOVE_LEFT = 1,
			INIT_ACTION_MOVE_RIGHT = 2, INIT_ACTION_MOVE_STICK = 3;
	/**
	 * Codes stored in initAction; ACTION_DOWN sets one and ACTION_MOVE and ACTION_UP act on it.
	 */
	public int INIT_ACTION_DRAW_STICK = 4, INIT_ACTION_MOVE_WHITE = 5;

	/**
	 * Also read by drawControls, which fades the controls out while it equals
	 * INIT_ACTION_MOVE_STICK.
	 */
	public int initAction = INIT_ACTION_NONE;

	/**
	 * Every press starts from ACTION_DOWN, which picks the control; ACTION_MOVE applies drags and
	 * ACTION_UP may fire a shot.
	 */
	protected OnTouchListener stickControlTouchListener = new OnTouchListener() {

		// Press position, previous move position, and bijela's game position when a MOVE_WHITE
		// drag began.
		private float downActionX = 0, downActionY = 0, lastMoveX = 0,
				lastMoveY = 0, whiteMoveStartX = 0, whiteMoveStartY = 0;


		// Returns false in every case, so the event is never consumed here.
		public boolean onTouch(View view, MotionEvent me) {

			// Any exception thrown while handling a touch is swallowed, so a failing game call
			// does not crash the UI.
			try {
				// ACTION_DOWN records the start point and resets initAction before choosing the
				// control.
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					downActionX = me.getX();
					downActionY = me.getY();
					lastMoveX = me.getX();
					lastMoveY = me.getY();
					initAction = INIT_ACTION_NONE;

					if (game.controlMode == ControlMode.AIMING_AND_SHOOTING) {

						// Hit tests are tried in order left arrow, right arrow, slider thumb; a
						// press that hits none of them starts aiming by dragging.
						double moveLeftCtrlDist = Math.sqrt(Math.pow(
								(me.getX() - moveStickLeftBtnCenterX), 2)
								+ Math.pow(
										(me.getY() - controlsY), 2));
						double moveRightCtrlDist = Math.sqrt(Math.pow(
								(me.getX() - moveStickRightBtnCenterX), 2)
								+ Math.pow(
										(me.getY() - controlsY), 2));
						double drawStickBtnDist = Math.sqrt(Math.pow(
								(me.getX() - (drawStickBtnCenterX)), 2)
								+ Math.pow(
										(me.getY() - controlsY), 2));

						if (moveLeftCtrlDist < moveStickLeftBtnRadius * 2) {
							moveLeft = true;
							initAction = INIT_ACTION_MOVE_LEFT;
						} else if (moveRightCtrlDist < moveStickRightBtnRadius * 2) {
							moveRight = true;
							initAction = INIT_ACTION_MOVE_RIGHT;
						} else if (drawStickBtnDist < drawStickBtnRadius * 2) {
							initAction = INIT_ACTION_DRAW_STICK;
						} else {
							// move in circle to aim
							initAction = INIT_ACTION_MOVE_STICK;

							// check whether we are moving control ball
							// instead of stick
							IBVector whiteToEnd = new IBVector(
									(me.getX() - AbstractPoolGame.bijela.position.x
											* factor),
									(me.getY() - AbstractPoolGame.bijela.position.y
											* factor));
							IBVector whiteToStart = new IBVector(
									(me.getX() - AbstractPoolGame.bijela.position.x
											* factor),
									(me.getY() - AbstractPoolGame.bijela.position.y
											* factor));
							double angle = IBMath.toDegrees(whiteToStart
									.getAngleWith(whiteToEnd));
							System.out.println("angle: " + angle);
							// The angle decides whether the pointer is moved instead of the stick,
							// setting movePointerInsteadStick.
							movePointerInsteadStick = angle < 90 ? true : false;

						}
					} else if (game.controlMode == ControlMode.AIMING) {

						// AIMING offers only the arrows and drag-aiming; the slider is not tested.
						double moveLeftCtrlDist = Math.sqrt(Math.pow(
								(me.getX() - moveStickLeftBtnCenterX), 2)
								+ Math.pow(
										(me.getY() - controlsY), 2));
						double moveRightCtrlDist = Math.sqrt(Math.pow(
								(me.getX() - moveStickRightBtnCenterX), 2)
								+ Math.pow(
										(me.getY() - controlsY), 2));

						if (moveLeftCtrlDist < moveStickLeftBtnRadius * 2) {
							moveLeft = true;
							initAction = INIT_ACTION_MOVE_LEFT;
						} else if (moveRightCtrlDist < moveStickRightBtnRadius * 2) {
							moveRight = true;
							initAction = INIT_ACTION_MOVE_RIGHT;
						} else {
							// move in circle to aim
							initAction = INIT_ACTION_MOVE_STICK;

							// check whether we are moving control ball
							// instead of stick
							IBVector whiteToEnd = new IBVector(
									(me.getX() - AbstractPoolGame.bijela.position.x
											* factor),
									(me.getY() - AbstractPoolGame.bijela.position.y
											* factor));
							IBVector whiteToStart = new IBVector(
									(me.getX() - AbstractPoolGame.bijela.position.x
											* factor),
									(me.getY() - AbstractPoolGame.bijela.position.y
											* factor));
							double angle = IBMath.toDegrees(whiteToStart
									.getAngleWith(whiteToEnd));
							System.out.println("angle: " + angle);
							movePointerInsteadStick = angle < 90 ? true : false;

						}
					} else if (game.controlMode == ControlMode.SHOOTING) {
						// SHOOTING reacts only to a press on the slider thumb; any other press
						// leaves initAction as NONE.
						double drawStickBtnDist = Math.sqrt(Math.pow(
								(me.getX() - drawStickBtnCenterX), 2)
								+ Math.pow(
										(me.getY() - controlsY), 2));

						if (drawStickBtnDist < drawStickBtnRadius * 2) {
							initAction = INIT_ACTION_DRAW_STICK;
						}
					}

					else if (game.controlMode == ControlMode.MOVE_WHITE) {
						// The done button's touch area is its rectangle grown by 10 px on every
						// side.
						float left = doneBtnRect.left - 10;
						float top = doneBtnRect.top - 10;
						float right = doneBtnRect.right + 10;
						float bottom = doneBtnRect.bottom + 10;
						RectF actRect = new RectF(left, top, right, bottom);
						if (actRect.contains(me.getX(), me.getY())) {

							game.whiteBallMovingFinished();
						} else {
							// The drag start is saved in game units; ACTION_MOVE adds the scaled
							// finger offset to it.
							whiteMoveStartX = (float) (AbstractPoolGame.bijela.position.x);
							whiteMoveStartY = (float) (AbstractPoolGame.bijela.position.y);
						}

					}

				} else if (me.getAction() == MotionEvent.ACTION_UP) {

					// Release stops any arrow rotation and resets game.fineRotArrowTimeCount.
					moveLeft = false;
					moveRight = false;

					if (game != null) {
						game.fineRotArrowTimeCount = 0;
					}

					// CONTROL MODE
					if (game.controlMode == ControlMode.AIMING_AND_SHOOTING
							|| game.controlMode == ControlMode.SHOOTING) {
						// RELEASE, finish stick pulling
						// HIT THE WHITE BALL WITH STICK
						if (initAction == INIT_ACTION_DRAW_STICK) {

							// shoot white ball
							if (game.stick.pullDistance > AbstractPoolGame.bijela.radius) {

								// The pull becomes the speed, and the direction is opposite to the
								// stick so the ball moves away from it; makeMove gets the velocity
								// as x and y components.
								AbstractPoolGame.bijela.speed = game.stick.pullDistance;

								AbstractPoolGame.bijela.direction = game.stick.direction
										.inverse();

								game.makeMove(
										(AbstractPoolGame.bijela.direction.i * AbstractPoolGame.bijela.speed),
										(AbstractPoolGame.bijela.direction.j * AbstractPoolGame.bijela.speed),
										false);
							}

							// reset
							drawStickBtnCenterX = drawStickMinBtnCenterX;
							game.stick.pullDistance = 0;

						}
					}
					// Cleared on every release so the next frame's controls fade back in and no
					// drag stays active.
					initAction = INIT_ACTION_NONE;

				} else if (me.getAction() == MotionEvent.ACTION_MOVE) {

					// Locks on the surface holder object while the drag changes game state.
					synchronized (getHolder()) {

						if ((game.controlMode == ControlMode.AIMING_AND_SHOOTING || game.controlMode == ControlMode.AIMING)
								&& initAction == INIT_ACTION_MOVE_STICK) {

							// Rotation is the change in angle of the finger around bijela's scaled
							// position between the last and current points; for example 0.2 rad to
							// 0.3 rad gives rotateStick(0.1).
							if (lastMoveX != me.getX()
									&& lastMoveY != me.getY()) {
								IBVector whiteToEnd = new IBVector(
										(me.getX() - AbstractPoolGame.bijela.position.x
												* factor),
										(me.getY() - AbstractPoolGame.bijela.position.y
												* factor));
								IBVector whiteToStart = new IBVector(
										(lastMoveX - AbstractPoolGame.bijela.position.x
												* factor),
										(lastMoveY - AbstractPoolGame.bijela.position.y
												* factor));

								double angStart = Math.atan2(
										whiteToStart.j,
										whiteToStart.i);
								double angEnd = Math.atan2(
										whiteToEnd.j, whiteToEnd.i);

								double dif = angEnd - angStart;
								game.rotateStick(dif);
							}

							// The pointer and the stick-moved notification update after every
							// aiming move, even when no rotation happened.
							game.updatePointer();
							game.stickMoved();

						} else if ((game.controlMode == ControlMode.AIMING_AND_SHOOTING || game.controlMode == ControlMode.SHOOTING)
								&& initAction == INIT_ACTION_DRAW_STICK) {

							// The thumb follows the finger's x, clamped to the slider range.
							drawStickBtnCenterX = Math.max((me.getX()),
									drawStickMinBtnCenterX);
							drawStickBtnCenterX = Math.min((drawStickBtnCenterX),
									drawStickMaxBtnCenterX);

							// Pull grows with the square of the thumb fraction times 10: half-way
							// gives 25, the full range 100, so short drags give fine control.
							double dragDist = ((drawStickBtnCenterX) - drawStickMinBtnCenterX);
							double maxDragDist = (drawStickMaxBtnCenterX - drawStickMinBtnCenterX);
							game.stick.pullDistance = Math.pow(
									(10 * dragDist / maxDragDist), 2);
							game.stickMoved();

						} else if (game.controlMode == ControlMode.MOVE_WHITE) {

							// Finger movement in pixels divided by factor gives game units; a 40
							// px drag with factor 0.5 moves the start position by 80.
							double newX = whiteMoveStartX
									+ (me.getX() - downActionX) / factor;
							double newY = whiteMoveStartY
									+ (me.getY() - downActionY) / factor;
							game.repositionWhite(newX, newY);
						}
					}

					// Updated after every move so the next rotation measures only the latest step.
					lastMoveX = me.getX();
					lastMoveY = me.getY();
				}
			} catch (Exception exc) {
				// touch handling errors are ignored
			}

			return false;
		}

	};

	/**
	 * Disables stick control.
	 */
	public void disableStickControl() {
		// With no listener the view ignores touches until enableStickControl restores the same
		// listener with its stored state.
		this.setOnTouchListener(null);
	}

	public void enableStickControl() {
		this.setOnTouchListener(stickControlTouchListener);
	}

}
