/*
 * Plays against the phone from skill choice to leaving, and checks that leaving during the start
 * task opens no game. The skill slider's choice is stored in private preferences and shown again
 * by a new chooser, and play's started intent builds VSPhoneGameActivity, whose game is a static
 * field. The player breaks and shoots soft while the turn stays, the phone then plays until the
 * turn comes back or the game ends, and direct moveFinished calls then force a loss (with the rate
 * dialog) and a win (with the share button). The second test swaps in a game whose dispose blocks,
 * so the start task can be held while the skill screen stops.
 */
package com.galvitix.mbilliard.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGame;
import com.galvitix.mbilliard.AppTestBase;
import com.galvitix.mbilliard.Ball;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.MBilliardSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: skill chosen and stored, a rack against the phone, game over, rate dialog, leaving. */
public class SinglePlayerTest extends AppTestBase {

	/**
	 * The game is a static field of the activity, so it is disposed after each test to keep its
	 * frame thread from running into the next test.
	 */
	@After
	public void disposeGame() {
		VSPhoneGameActivity.disposeExistingGame();
	}

	@Test
	public void playAgainstThePhone() throws Exception {
		PhoneSkillActivity skill = Robolectric.buildActivity(PhoneSkillActivity.class).setup().get();
		PhoneSkillView slider = (PhoneSkillView) ((ViewGroup) skill.findViewById(R.id.chooserpanel)).getChildAt(0);
		assertEquals(SkillLevel.MEDIUM, slider.getSkillLevel());
		// The slider is drawn on a 400 by 200 bitmap before it is touched; the touch at x = 1, at
		// the left edge, then has to select EASY.
		slider.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
		touch(slider, MotionEvent.ACTION_UP, 1, 100);
		assertEquals(SkillLevel.EASY, slider.getSkillLevel());
		skill.findViewById(R.id.play).performClick();
		// Play starts the game screen from a background task (initTask, used by the second test),
		// so the started intent is waited for, not read at once.
		Intent gameIntent = waitForStartedActivity(skill);
		// The level is stored by name under the settings key plus ".vsphone", which is the store
		// the new chooser below reads back.
		assertEquals("EASY", skill.getSharedPreferences(MBilliardSettings.settingsKey + ".vsphone", Context.MODE_PRIVATE).getString("level", null));
		PhoneSkillActivity skillAgain = Robolectric.buildActivity(PhoneSkillActivity.class).setup().get();
		assertEquals(SkillLevel.EASY, ((PhoneSkillView) ((ViewGroup) skillAgain.findViewById(R.id.chooserpanel)).getChildAt(0)).getSkillLevel());

		VSPhoneGameActivity screen = Robolectric.buildActivity(VSPhoneGameActivity.class, gameIntent).setup().get();
		VSPhoneGame game = VSPhoneGameActivity.game;
		assertEquals(SkillLevel.EASY, game.getSkillLevel());
		LocalPoolGameUI ui = (LocalPoolGameUI) ((ViewGroup) screen.findViewById(R.id.gameHolder)).getChildAt(0);
		showTable(ui);
		// The tap leaves the start message; the player then moves first with aiming and shooting
		// enabled.
		tap(ui);
		assertEquals(game.player1, game.playerOnTheMove);
		assertEquals(ControlMode.AIMING_AND_SHOOTING, game.controlMode);

		// The player breaks, aiming a ball at a pocket, and plays soft shots while the turn stays;
		// the phone then aims and shoots back until the turn comes back.
		Ball target = ((java.util.List<Ball>) getField(game, "kugleNaStolu")).get(0);
		// The break aims the first ball on the table at a pocket and is shot at 0.9; the later
		// shots are softer.
		aimAtPocket(ui, game, target);
		shoot(ui, 0.9f);
		// Up to five more soft shots are played while the player keeps the turn. Each wait ends
		// when either the phone is on the move or the controls are back with the player, and the
		// loop stops once the phone is on the move.
		for (int shot = 0; shot < 5; shot++) {
			waitFor(() -> game.playerOnTheMove == game.player2 || game.controlMode != ControlMode.NONE);
			if (game.playerOnTheMove == game.player2) {
				break;
			}
			shoot(ui, 0.4f);
		}
		// After the break and at most five more shots the turn must have passed to the phone.
		assertEquals(game.player2, game.playerOnTheMove);
		// The phone plays on its own thread; this waits until the controls return to the player or
		// the game ends.
		waitFor(() -> game.playerOnTheMove == game.player1 && game.controlMode != ControlMode.NONE
				|| game.infoMessageAction == LocalGame.ACTION_START_GAME);

		// Four extra recorded matches come before the forced loss, and the test expects the rate
		// dialog to follow that loss.
		for (int i = 0; i < 4; i++) {
			MBilliardSettings.getSettings().matchPlayed(false, false);
		}
		// Putting the player on the move makes the black potted before the group count as the
		// player's loss.
		game.playerOnTheMove = game.player1;
		game.moveFinished("crna-h2;", game.getBallsOnTable(), "crna");
		assertEquals(R.string.game_over_looser, game.infoMessageResId);
		assertEquals(LocalGame.ACTION_START_GAME, game.infoMessageAction);
		AlertDialog rate = (AlertDialog) screen.dialog;
		assertEquals(screen.getString(R.string.rate_us_text), shadowOf(rate).getMessage().toString());
		// Dismissing the rate dialog keeps it from being confused with the confirmation that the
		// back press shows later.
		rate.dismiss();

		// The phone pockets the black before its group on its own move: the player wins, and may share it.
		game.playerOnTheMove = game.player2;
		// The same shot made on the phone's move now loses for the phone, so the player wins and
		// may share.
		game.moveFinished("crna-h2;", game.getBallsOnTable(), "crna");
		assertEquals(R.string.game_over_winner, game.infoMessageResId);
		assertTrue(game.showShareButton);

		// Back asks for confirmation first, and only the positive button finishes the screen.
		screen.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingWhileTheGameIsBuiltOpensNoGame() throws Exception {
		// building opens once the start task has entered dispose; left is released only after the
		// skill screen has stopped.
		CountDownLatch building = new CountDownLatch(1), left = new CountDownLatch(1);
		// This game sits in the static field before play is clicked, so the start task calls its
		// blocking dispose and stalls there.
		VSPhoneGameActivity.game = new VSPhoneGame(SkillLevel.EASY) {
			@Override
			public void dispose() { // the start task disposes the earlier game first
				building.countDown();
				try {
					// The wait is bounded at 10 seconds so the task cannot hang the test, and an
					// interrupt from leaving ends it early.
					left.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// leaving cancels the task with an interrupt
				}
			}
		};
		ActivityController<PhoneSkillActivity> skill = Robolectric.buildActivity(PhoneSkillActivity.class).setup();
		skill.get().findViewById(R.id.play).performClick();
		// The start task is private, so it is read by reflection to wait for its end.
		AsyncTask<?, ?, ?> start = (AsyncTask<?, ?, ?>) getField(skill.get(), "initTask");
		building.await();
		// The skill screen is paused and stopped while the task is held inside dispose, which is
		// the leaving this test is about.
		skill.pause().stop();
		left.countDown();
		waitFor(() -> start.getStatus() == AsyncTask.Status.FINISHED);
		// The task has ended after the screen stopped, so no game screen may have started and the
		// skill screen is not finishing.
		assertNull(shadowOf(skill.get()).getNextStartedActivity());
		assertFalse(skill.get().isFinishing());
	}
}
