package com.galvitix.mbilliard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galvitix.mbilliard.math.IBVector;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Gives each test what a phone gives the app: mounted storage, a signed package, the started
 * notification service, and settings read fresh from this test's storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void phone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg);
		info.signatures = new Signature[] { new Signature("0123456789abcdef") };
		setStatic(MBilliardSettings.class, "me", null);
		MBilliardSettings.soundsOn = true;
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Waits until every settings save asked for so far is written. */
	public static void awaitSaves() throws Exception {
		((ExecutorService) getStaticField(MBilliardSettings.class, "saver")).submit(() -> { }).get();
	}

	public static Object getStaticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static Object getField(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		// getDeclaredField sees only a class's own fields, so the search climbs the superclasses.
		// After Object it throws.
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	/** A finger's tap: down, then up, at one point of the view. */
	public static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		touch(view, MotionEvent.ACTION_UP, 10, 10);
	}

	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** What the screen does once the game's surface is there: lays the table out and draws a frame. */
	public static void showTable(AbstractPoolGameUI ui) throws Exception {
		// Lays the table out on an 800 by 480 surface. tableRect is polled because it is not set
		// at once.
		ui.surfaceChanged(ui.getHolder(), 0, 800, 480);
		waitFor(() -> AbstractPoolGameUI.tableRect != null);
		drawFrame(ui);
	}

	public static void drawFrame(AbstractPoolGameUI ui) throws Exception {
		ui.drawScene(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Turns the stick with a finger dragged around the white, so that the white sends the target
	 * to the mouth of the pocket it can reach with the smallest cut.
	 */
	public static void aimAtPocket(AbstractPoolGameUI ui, AbstractPoolGame game, Ball target) {
		Ball white = AbstractPoolGame.bijela;
		double bestCut = Math.PI, aimX = 0, aimY = 0;
		for (Ball hole : AbstractPoolGame.crneRupe) {
			IBVector intoHole = game.getDirectionToHole(hole);
			// The target point is the pocket mouth: the hole's center moved back by its radius
			// against the direction into the hole.
			double ux = hole.position.x - intoHole.i * hole.radius - target.position.x;
			double uy = hole.position.y - intoHole.j * hole.radius - target.position.y;
			double length = Math.hypot(ux, uy);
			// Ghost ball: where the white's center must be at contact, two target radii behind the
			// target along that line.
			double ghostX = target.position.x - ux / length * 2 * target.radius;
			double ghostY = target.position.y - uy / length * 2 * target.radius;
			double ax = ghostX - white.position.x, ay = ghostY - white.position.y;
			// The cut is the angle between the white's path and the target's path, from 0 to π,
			// found as atan2 of cross and dot.
			double cut = Math.abs(Math.atan2(ux * ay - uy * ax, ux * ax + uy * ay));
			if (cut < bestCut) {
				bestCut = cut;
				aimX = ax;
				aimY = ay;
			}
		}
		// The stick is turned to point against the aim vector, measured from its current
		// direction.
		double turn = Math.atan2(-aimY, -aimX) - Math.atan2(game.stick.direction.j, game.stick.direction.i);
		// factor turns table units into screen pixels.
		float cx = (float) (white.position.x * AbstractPoolGameUI.factor);
		float cy = (float) (white.position.y * AbstractPoolGameUI.factor);
		// The finger stays on a 60 px circle around the white, so only its angle changes, by
		// exactly the turn.
		double start = -Math.PI / 2 + 0.3;
		touch(ui, MotionEvent.ACTION_DOWN, cx + 60 * (float) Math.cos(start), cy + 60 * (float) Math.sin(start));
		touch(ui, MotionEvent.ACTION_MOVE, cx + 60 * (float) Math.cos(start + turn), cy + 60 * (float) Math.sin(start + turn));
		touch(ui, MotionEvent.ACTION_UP, cx + 60 * (float) Math.cos(start + turn), cy + 60 * (float) Math.sin(start + turn));
	}

	/** Pulls the stick slider by the given part of its track and lets go. */
	public static void shoot(AbstractPoolGameUI ui, float pull) throws Exception {
		float min = (Float) getStaticField(AbstractPoolGameUI.class, "drawStickMinBtnCenterX");
		float max = (Float) getStaticField(AbstractPoolGameUI.class, "drawStickMaxBtnCenterX");
		float y = (Float) getStaticField(AbstractPoolGameUI.class, "controlsY");
		touch(ui, MotionEvent.ACTION_DOWN, min, y);
		// A pull of 0 is the slider's start and 1 its end, so 0.5 is halfway along the track.
		touch(ui, MotionEvent.ACTION_MOVE, min + (max - min) * pull, y);
		touch(ui, MotionEvent.ACTION_UP, min + (max - min) * pull, y);
	}

	/** Runs the main looper until the condition gives a value other than null or false. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		// Gives up after 60 seconds. The looper is idled each round so posted work can run.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			// Any value other than null or FALSE ends the wait and is returned, so callers can use
			// it, such as an intent.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting");
	}

	public static Intent waitForStartedActivity(android.app.Activity activity) throws Exception {
		return waitFor(() -> shadowOf(activity).getNextStartedActivity());
	}
}
