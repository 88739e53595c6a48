/*
 * Checks the two-player intro and game screens. Names are rejected below three characters, with
 * surrounding spaces not counted, and the status text names the field at fault. Once both names
 * pass, the game screen starts, the second name is stored in private preferences, and a tap on the
 * start message gives the first player the move. After leaving through the back confirmation, the
 * static game is disposed and the screen is built again from the same intent, and it has to
 * restore both names from storage.
 */
package com.galvitix.mbilliard.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AppTestBase;
import com.galvitix.mbilliard.MBilliardSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: two names of three or more characters, stored, then the game for two. */
public class TwoPlayersTest extends AppTestBase {

	/**
	 * The game is a static field of the activity, so disposing it after the test keeps its thread
	 * and state out of later tests.
	 */
	@After
	public void disposeGame() {
		TwoPlayersGameActivity.disposeExistingGame();
	}

	@Test
	public void namesAreCheckedStoredAndTheGameStarts() throws Exception {
		TwoPlayersGameIntroActivity intro = Robolectric.buildActivity(TwoPlayersGameIntroActivity.class).setup().get();
		TextView player1 = (TextView) intro.findViewById(R.id.player1);
		TextView player2 = (TextView) intro.findViewById(R.id.player2);
		TextView status = (TextView) intro.findViewById(R.id.twoplayersstatus);
		// " Al " is four characters with its spaces, yet it is expected to be illegal, so only the
		// trimmed name counts toward the minimum of three.
		player1.setText(" Al ");
		intro.findViewById(R.id.twoplayersstart).performClick();
		assertEquals(intro.getString(R.string.twoplayers_player1_illegal), status.getText().toString());
		player1.setText("Alice");
		player2.setText("Bo");
		intro.findViewById(R.id.twoplayersstart).performClick();
		assertEquals(intro.getString(R.string.twoplayers_player2_illegal), status.getText().toString());
		player2.setText("Bob");
		intro.findViewById(R.id.twoplayersstart).performClick();

		// The game screen is started asynchronously, so the test waits for the intent and then
		// uses it to build that screen.
		Intent gameIntent = waitForStartedActivity(intro);
		assertEquals(TwoPlayersGameActivity.class.getName(), gameIntent.getComponent().getClassName());
		// The names go into private preferences under the settings key plus ".twoplayers"; the
		// rebuild at the end reads them from there.
		assertEquals("Bob", intro.getSharedPreferences(MBilliardSettings.settingsKey + ".twoplayers", Context.MODE_PRIVATE).getString("player2", null));

		TwoPlayersGameActivity screen = Robolectric.buildActivity(TwoPlayersGameActivity.class, gameIntent).setup().get();
		TwoPlayersGame game = TwoPlayersGameActivity.game;
		assertEquals(R.string.game_start, game.infoMessageResId);
		// The tap leaves the start message, and the first name entered then has the move.
		tap(((ViewGroup) screen.findViewById(R.id.gameHolder)).getChildAt(0));
		assertEquals("Alice", game.playerOnTheMove.userName);
		assertEquals("Alice's turn", game.getStatusMessage(screen));

		// Back asks for confirmation, and the positive button finishes the screen.
		screen.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// The system opens the game screen again in a new process: the game is built from the stored names.
		TwoPlayersGameActivity.disposeExistingGame();
		// With the static game cleared, setup has to build a new game, and the only source left
		// for the names is the stored preferences.
		Robolectric.buildActivity(TwoPlayersGameActivity.class, gameIntent).setup();
		assertEquals("Alice", TwoPlayersGameActivity.game.player1.userName);
		assertEquals("Bob", TwoPlayersGameActivity.game.player2.userName);
	}
}
