package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galvitix.billiards.pool.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The three ends of the tutorial's shot: scratch, miss, and the target pocketed. */
public class TutorialOutcomesTest extends AppTestBase {

	private Activity activity;
	private InteractiveTutorial tutorial;

	/**
	 * The earlier tutorial is disposed to stop its frame thread, so a test that starts twice never
	 * runs two threads on the same static balls.
	 */
	private InteractiveTutorial start() {
		if (tutorial != null) tutorial.dispose();
		tutorial = new InteractiveTutorial();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		tutorial.setGameUI(new InteractiveTutorialUI(activity, tutorial, null));
		tutorial.startAimPractice();
		return tutorial;
	}

	/**
	 * The frame thread would otherwise outlive the test and move balls during the next one.
	 */
	@After
	public void stopFrameThread() {
		tutorial.dispose();
	}

	/**
	 * Balls are searched first, then the holes (h0 and the others), so one lookup serves both.
	 * "bijela" is the white.
	 */
	private Ball ball(String name) {
		for (Ball b : AbstractPoolGame.kugle) {
			if (b.bname.equals(name)) return b;
		}
		for (Ball hole : AbstractPoolGame.crneRupe) {
			if (hole.bname.equals(name)) return hole;
		}
		throw new AssertionError("no ball " + name);
	}

	/** A real shot of the white towards a point, run by the tutorial's frame thread until it ends. */
	private void shootTowards(Ball target, double speed) throws Exception {
		Ball white = ball("bijela");
		double dx = target.position.x - white.position.x, dy = target.position.y - white.position.y;
		double len = Math.hypot(dx, dy);
		// This is a unit direction times speed times 15; speed 3 gives an impulse of length 45.
		tutorial.hitWhite(dx / len * speed * 15, dy / len * speed * 15);
		// The shot counts as ended once the tutorial sets a message again.
		waitFor(() -> tutorial.infoMessageResId != -1);
	}

	private void assertAimPracticeAgain() {
		assertEquals(R.string.tutorial_aim, tutorial.infoMessageResId);
		assertEquals(ControlMode.AIMING, tutorial.controlMode);
		assertFalse(MBilliardSettings.getSettings().isTutorialFinished());
		// Neither a scratch nor a miss may finish the tutorial or give tokens.
		assertEquals(0, MBilliardSettings.getSettings().getOfflineRewardedTokens());
	}

	// A real scratch: the white drops in and is put back, with no finish and no reward.
	@Test
	public void pocketedWhiteIsRestoredForAnotherTry() throws Exception {
		start();
		shootTowards(ball("h2"), 3); // straight into the top right pocket, away from p5
		assertAimPracticeAgain();
		assertTrue(ball("bijela").visible);
		assertTrue(tutorial.kugleNaStolu.contains(ball("bijela")));
	}

	@Test
	public void missedTargetMeansAimAgain() throws Exception {
		start();
		shootTowards(ball("h4"), 0.3); // a soft roll that stops short of everything
		// Only the white and the target are on the table, and neither has fallen.
		assertEquals(2, tutorial.kugleNaStolu.size());
		assertAimPracticeAgain();
	}

	/** Ends a shot that pocketed p5: the ball leaves the table at once, as in the physics. */
	private void potTarget() {
		Ball p5 = ball("p5");
		// The ball is removed from the table before it is stored, in the same order the physics
		// uses.
		tutorial.kugleNaStolu.remove(p5);
		tutorial.putBallAway(p5, ball("h0"), false);
		// Each pocketed entry has the form "ball-hole;".
		tutorial.moveFinished("p5-h0;", tutorial.getBallsOnTable(), "p5");
		assertEquals(InteractiveTutorial.ACTION_EXIT, tutorial.infoMessageAction);
	}

	@Test
	public void pocketedTargetFinishesAndRewardsOnlyTheFirstTime() {
		start();
		potTarget();
		assertEquals(R.string.tutorial_finish_rewarded, tutorial.infoMessageResId);
		assertTrue(MBilliardSettings.getSettings().isTutorialFinished());
		// The first finish gives 10 tokens.
		assertEquals(10, MBilliardSettings.getSettings().getOfflineRewardedTokens());
		long now = SystemClock.uptimeMillis();
		// Any tap on the finish message takes ACTION_EXIT.
		tutorial.gameUI.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue("a tap on the finish message leaves", activity.isFinishing());

		// The tutorial is already finished, so this run shows the unrewarded message and the
		// tokens stay at 10.
		start(); // played again from the settings screen
		potTarget();
		assertEquals(R.string.tutorial_finish_nonrewarded, tutorial.infoMessageResId);
		assertEquals(10, MBilliardSettings.getSettings().getOfflineRewardedTokens());
	}
}
