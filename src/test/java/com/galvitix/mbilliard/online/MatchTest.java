/*
 * Plays online pool matches end to end on one screen, with a SecondSeat connected to the local
 * game server acting as the opponent. Each test first calls seatAliceAndBob, which opens a table
 * from the room, has the seat join it and opens the match screen, and most then call startMatch to
 * get the first nextmove. After that a test alternates local touches with the seat's messages,
 * reading the seat's replies with bob.await and waiting for the screen's changes with waitFor.
 * seatAliceAndBob fills table, screen, ui and game, and fullTime closes the seat after each test.
 */
package com.galvitix.mbilliard.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.text.StaticLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGame;
import com.galvitix.mbilliard.AbstractPoolGameUI;
import com.galvitix.mbilliard.Ball;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MatchLimitActivity;
import com.galvitix.mbilliard.MessageFactory;
import com.galvitix.mbilliard.Stick;
import com.galvitix.mbilliard.Timer;
import com.galvitix.mbilliard.math.DPoint;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 20: an online match played on alice's screen against bob's seat through the stand-in. */
public class MatchTest extends OnlineTestBase {

	private SecondSeat bob;
	/**
	 * The game id from the game_created message the seat receives; every message the seat sends
	 * about this match carries it.
	 */
	private long table;
	private MultiPlayerGameActivity screen;
	private MultiPlayerGameUI ui;
	private MultiPlayerGame game;

	@Before
	public void creditRefreshesInStep() {
		// Runs AsyncTask work at once on the calling thread, so tasks the match screen starts have
		// finished before the test's next step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void fullTime() throws Exception {
		// totalTime is static and some tests cut it to 1 to force a timeout, so it is reset here
		// or the next test would time out at once. bob is null if seatAliceAndBob failed before
		// creating it.
		Timer.totalTime = 30;
		if (bob != null) {
			bob.close();
		}
	}

	@Test
	public void playAMatchAndARematch() throws Exception {
		seatAliceAndBob();
		assertEquals(screen.getString(R.string.game_start), game.infoMessage);
		assertEquals(MultiPlayerGame.ACTION_START_GAME, game.infoMessageAction);
		assertEquals(ControlMode.NONE, game.getControlMode());
		Element next = startMatch();
		assertEquals("alice", next.getAttributeValue("player"));
		// Starting the match cost one credit: 10 down to 9, and the rematch below takes it to 8.
		assertEquals(9, server.credits("alice"));
		assertEquals(screen.getString(R.string.game_status_you_on_move), game.statusMessage);
		assertNull(game.infoMessage);
		// More than 25 of the 30 seconds left shows the timer was just restarted for this move.
		assertTrue(game.timer.getTimeLeft() > 25);

		// Alice breaks at a pocket; bob's seat gets her stick and her shot, then she plays on while
		// she keeps the table.
		aimAtPocket(ui, game, balls().get(0));
		Stick stick = (Stick) getField(game, "stick");
		// The seat gets the stick as an angle in radians, which must equal atan2 of the stick's
		// (i, j) direction.
		double rot = Double.parseDouble(bob.await("stickmotion").getAttributeValue("rot"));
		assertEquals(Math.atan2(stick.direction.j, stick.direction.i), rot, 1e-9);
		shoot(ui, 0.9f);
		// timeout false marks a played shot rather than one sent when the timer ran out.
		assertEquals("false", bob.await("move").getAttributeValue("timeout"));
		next = bob.await("nextmove");
		// At most eight more weak shots while the turn stays local. The bound stops a long run
		// from looping forever, and the assert after the loop fails if the turn still has not
		// passed.
		for (int shot = 0; shot < 8 && "alice".equals(next.getAttributeValue("player")); shot++) {
			waitFor(() -> game.getControlMode() == ControlMode.AIMING_AND_SHOOTING);
			shoot(ui, 0.4f);
			next = bob.await("nextmove");
		}
		assertEquals("bob", next.getAttributeValue("player"));
		awaitTurn(next);
		assertEquals(ControlMode.NONE, game.getControlMode());

		// Bob's phone reports the black down before his group: he loses, alice wins 10 points.
		bob.send(MessageFactory.createMessageMoveFinished(moveNo(next), table, "crna-h2;", game.getBallsOnTable(), "crna"));
		assertEquals("alice", bob.await("gameover").getAttributeValue("winner"));
		// The start action coming back shows that the screen has handled the gameover.
		waitFor(() -> game.infoMessageAction == MultiPlayerGame.ACTION_START_GAME);
		assertTrue(game.latestMatchResult.won);
		assertEquals(MultiPlayerGame.GAME_RESULT_POINTS_UPDATED, game.latestMatchResult.gameResult);
		assertEquals("bob", game.latestMatchResult.opponent);
		assertEquals(10, server.points("alice"));
		assertEquals(1, MBilliardSettings.getSettings().getMatchesPlayed());
		assertEquals(screen.getString(R.string.game_start), game.infoMessage);
		// The frame lays out the info box, so the StaticLayout read below holds the result text.
		drawFrame(ui);
		assertEquals("You won the match!\nYou earned 10 points.", layoutText("lastMatchInfoText"));

		// The rematch: a new rack, which bob breaks; alice's table replays his shot.
		next = startMatch();
		assertEquals("bob", next.getAttributeValue("player"));
		assertEquals(8, server.credits("alice"));
		assertEquals(16, balls().size());
		// A null group shows that the new rack has no groups assigned yet.
		assertNull(game.bs1.ballsType);
		// The ball is read from AbstractPoolGame's private static field bijela.
		Ball white = (Ball) getStaticField(AbstractPoolGame.class, "bijela");
		// A point one unit off the ball's y, so the wait below can see both the angle and the
		// position of the stick message applied.
		double sx = white.position.x, sy = white.position.y - 1;
		bob.send(MessageFactory.createMessageStickMoved(table, 0.05, sx, sy));
		waitFor(() -> Math.abs(Math.atan2(stick.direction.j, stick.direction.i) - 0.05) < 1e-6 && white.position.y == sy);
		assertTrue(stick.visible);
		DPoint from = white.position.getCopy();
		// The shot vector points against the stick angle at strength 60: (-cos 0.05 · 60, -sin
		// 0.05 · 60) ≈ (-59.93, -3.00).
		bob.send(MessageFactory.createMessageMoveMade(-Math.cos(0.05) * 60, -Math.sin(0.05) * 60, moveNo(next), table, false));
		// Waits until the replay is over: stick hidden, ball moved, simulation stopped and no
		// balls still arriving. Reading positions earlier would catch balls still in motion.
		waitFor(() -> !stick.visible && !white.position.isSameAs(from) && !(Boolean) getField(game, "running")
				&& ((List<?>) getField(game, "arrivingBalls")).isEmpty());
		String positions = game.getBallsOnTable();
		// Reports exactly what the local table computed, so the positions in the next nextmove
		// should echo them.
		bob.send(MessageFactory.createMessageMoveFinished(moveNo(next), table, (String) getField(game, "pocketedBalls"), positions, (String) getField(game, "firstHit")));
		Element after = bob.await("nextmove");
		assertEquals(positions, after.getChildText("positions"));
		// The local move number must catch up before the positions are compared.
		waitFor(() -> (Integer) getField(game, "moveNo") == moveNo(after));
		assertEquals(positions, game.getBallsOnTable());
	}

	@Test
	public void timeoutBallInHandAndFinalHole() throws Exception {
		seatAliceAndBob();
		// A one-second turn makes the first move time out almost at once.
		Timer.totalTime = 1;
		startMatch();
		// Alice's time runs out: her timeout shot goes out and bob gets the white in hand.
		assertEquals("true", bob.await("move").getAttributeValue("timeout"));
		Element next = bob.await("nextmove");
		// Restored before the seat's turn, so later turns do not time out.
		Timer.totalTime = 30;
		assertEquals("bob", next.getAttributeValue("player"));
		assertEquals("true", next.getAttributeValue("whiteMoveable"));
		awaitTurn(next);

		// Bob places the white, pockets o1 (his group now, alice's the p balls) and names his pocket.
		Ball white = (Ball) getStaticField(AbstractPoolGame.class, "bijela");
		double sx = white.position.x - 5, sy = white.position.y + 3;
		bob.send(MessageFactory.createMessageWhiteMoved(table, sx, sy));
		waitFor(() -> white.position.x == sx && white.position.y == sy);
		// The positions are reported with o1 removed, as pocketed.
		next = bobReports(next, "o1-h0;", without(game.getBallsOnTable(), "o1"), "o1");
		assertEquals("bob", next.getAttributeValue("player"));
		// After o1 is pocketed, bs2 (the seat's side) holds group o and bs1 holds group p.
		waitFor(() -> "p".equals(game.bs1.ballsType) && "o".equals(game.bs2.ballsType));
		bob.send(MessageFactory.createMessageChangeFinalHole(3, table));
		waitFor(() -> game.currentFinalHoleIndex == 3);

		// He scratches: alice has the white in hand, drags it and is done.
		next = bobReports(next, "bijela-h1;", without(game.getBallsOnTable(), "bijela"), "o2");
		assertEquals("alice", next.getAttributeValue("player"));
		awaitTurn(next);
		assertEquals(ControlMode.MOVE_WHITE, game.getControlMode());
		DPoint spot = white.position.getCopy();
		// A drag from x 400 to 370 is 30 pixels left on screen, which is 30 / factor in table
		// units. The 10 pixels in y are not checked.
		touch(ui, MotionEvent.ACTION_DOWN, 400, 200);
		touch(ui, MotionEvent.ACTION_MOVE, 370, 210);
		touch(ui, MotionEvent.ACTION_UP, 370, 210);
		assertEquals(spot.x - 30 / AbstractPoolGameUI.factor, white.position.x, 1e-6);
		Element moved = bob.await("whitemoved");
		assertEquals(white.position.x, Double.parseDouble(moved.getAttributeValue("sx")), 1e-9);
		assertEquals(white.position.y, Double.parseDouble(moved.getAttributeValue("sy")), 1e-9);
		// doneBtnRect is read from a private static field.
		RectF done = (RectF) getStaticField(AbstractPoolGameUI.class, "doneBtnRect");
		tapAt(done.centerX(), done.centerY());
		assertEquals(ControlMode.AIMING_AND_SHOOTING, game.getControlMode());

		// Her time runs out again; bob then pockets all her balls, so she names the pocket for the black.
		Timer.totalTime = 1;
		assertEquals("true", bob.await("move").getAttributeValue("timeout"));
		next = bob.await("nextmove");
		Timer.totalTime = 30;
		assertEquals("bob", next.getAttributeValue("player"));
		awaitTurn(next);
		// All seven p entries are pocketed and removed from the positions, which leaves the local
		// side to name a pocket.
		next = bobReports(next, "p1-h0;p2-h0;p3-h1;p4-h1;p5-h2;p6-h3;p7-h4;",
				without(game.getBallsOnTable(), "p1", "p2", "p3", "p4", "p5", "p6", "p7"), "o2");
		assertEquals("true", next.getAttributeValue("chooseFinalHole"));
		String choose = screen.getString(R.string.game_choose_final_hole);
		waitFor(() -> choose.equals(game.infoMessage));
		assertEquals(ControlMode.CHOOSE_HOLE, game.getControlMode());
		assertEquals(4, game.currentFinalHoleIndex);
		RectF tableRect = (RectF) getStaticField(AbstractPoolGameUI.class, "tableRect");
		Ball hole = AbstractPoolGame.crneRupe.get(0);
		// The hole's table position times factor, plus tableRect's top-left corner, gives its
		// screen pixel.
		tapAt(tableRect.left + (float) (hole.position.x * AbstractPoolGameUI.factor), tableRect.top + (float) (hole.position.y * AbstractPoolGameUI.factor));
		// Tapping the first hole in crneRupe sends holeIndex 0 to the seat.
		assertEquals("0", bob.await("changefinalhole").getChildText("holeIndex"));
		assertEquals(0, game.currentFinalHoleIndex);
		// The frame sets currentMsgRect; tapping inside it dismisses the message and hands back
		// aiming.
		drawFrame(ui);
		RectF box = (RectF) getField(ui, "currentMsgRect");
		tapAt(box.centerX(), box.centerY());
		assertEquals(ControlMode.AIMING_AND_SHOOTING, game.getControlMode());
		assertNull(game.infoMessage);
	}

	@Test
	public void chatBackAndDroppedConnection() throws Exception {
		seatAliceAndBob();
		startMatch();
		// Chat both ways; a message arriving while the chat is closed makes its button blink.
		bob.send(MessageFactory.createGameChatMessage(table, "good luck"));
		ListView chat = screen.findViewById(R.id.gameChatMsgs);
		waitFor(() -> chat.getCount() == 1);
		assertEquals("bob: good luck", chatLine(chat, 0));
		// The message arrived while the chat was closed, so the unread count is 1 and a blinker is
		// running.
		assertEquals(1, getField(screen, "unreadMsgs"));
		assertTrue(getField(screen, "chatIndicatorBlinker") != null);
		screen.findViewById(R.id.gameChatLaunchBtn).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.gameChatHolder).getVisibility());
		assertNull(getField(screen, "chatIndicatorBlinker"));
		EditText input = screen.findViewById(R.id.gameChatInput);
		input.setText("thanks");
		// Pressing Enter in the input sends the text.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("thanks", bob.await("chat").getChildText("text"));
		waitFor(() -> chat.getCount() == 2);
		assertEquals("alice: thanks", chatLine(chat, 1));

		// Back asks first; No stays in the match.
		screen.onBackPressed();
		AlertDialog ask = (AlertDialog) screen.dialog;
		assertEquals(screen.getString(R.string.game_exit_match_question), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main looper so the dialog's dismissal is processed before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(screen.isFinishing());

		// Alice's connection drops mid-match: bob wins, and her screen says the connection failed.
		((Socket) getField(RoomActivity.gameServerSession, "socket")).close();
		assertEquals("bob", bob.await("gameover").getAttributeValue("winner"));
		assertEquals(10, server.points("bob"));
		// The lambda returns null until a showing AlertDialog exists, so waitFor keeps polling
		// until the failure dialog appears.
		AlertDialog dropped = waitFor(() -> screen.dialog instanceof AlertDialog && screen.dialog.isShowing() ? (AlertDialog) screen.dialog : null);
		assertEquals(screen.getString(R.string.multiplayer_connection_failed), shadowOf(dropped).getMessage().toString());
		assertEquals(GameServerSessionState.DISCONNECTED, RoomActivity.gameServerSession.state);
		dropped.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void startWithoutCreditsOpensTheMatchLimitScreen() throws Exception {
		seatAliceAndBob();
		// With zero credits on the server, starting must fail.
		server.setCredits("alice", 0);
		tapAt(10, 10); // the corner: no share button before a won match
		// Instead of starting, the screen opens MatchLimitActivity and finishes.
		Intent limit = waitForStartedActivity(screen);
		assertEquals(MatchLimitActivity.class.getName(), limit.getComponent().getClassName());
		waitFor(screen::isFinishing);
	}

	@Test
	public void gameOverTextForEachResult() throws Exception {
		seatAliceAndBob();
		String[] won = { "You earned 10 points.", "No points earned: too many matches against the same player.",
				"No points earned: both players are on the same network.", "No points earned: daily limit of 3 matches reached." };
		String[] lost = { "You lost points.", "No points lost: too many matches against the same player.",
				"No points lost: both players are on the same network.", "No points lost: daily limit of 4 matches reached." };
		// result runs from 1 to 4 and indexes the arrays at result - 1. The 10, 3 and 4 given to
		// LatestMatchResult appear in the texts as the points and the two daily limits.
		for (int result = 1; result <= 4; result++) {
			game.setInfoMessage(screen.getString(R.string.game_start), MultiPlayerGame.ACTION_START_GAME, new LatestMatchResult("bob", true, result, 10, 3, 4));
			// prepareInfoMessage rebuilds the layouts directly, without drawing a frame.
			ui.prepareInfoMessage();
			assertEquals("You won the match!\n" + won[result - 1], layoutText("lastMatchInfoText"));
			assertEquals(screen.getString(R.string.game_start), layoutText("actionInfoText"));
			game.setInfoMessage(screen.getString(R.string.game_start), MultiPlayerGame.ACTION_START_GAME, new LatestMatchResult("bob", false, result, 10, 3, 4));
			ui.prepareInfoMessage();
			assertEquals("You lost the match.\n" + lost[result - 1], layoutText("lastMatchInfoText"));
		}
	}

	/** Alice opens a new table in the room, bob's seat joins it, and alice's match screen opens. */
	private void seatAliceAndBob() throws Exception {
		// The seat connects to the same game port before the local room opens.
		bob = new SecondSeat(server.gamePort(), LoginManager.register("bob", "secret").getUserInfo());
		MBilliardSettings.getSettings().setLoggedInPlayer(LoginManager.register("alice", "secret").getUserInfo());
		ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class, RoomTest.roomIntent(server.gamePort())).setup();
		// The room shows no dialog once it is ready, and only then is the new game button tapped.
		waitFor(() -> room.get().dialog == null);
		room.get().findViewById(R.id.newgamebtn).performClick();
		Intent match = waitForStartedActivity(room.get());
		// Pausing and stopping the room matches what a real switch to the match screen would do.
		room.pause().stop();
		// The id comes from the game_created message the seat receives for the new table.
		table = Long.parseLong(bob.await("game_created").getChild("game").getAttributeValue("id"));
		bob.send(MessageFactory.createMessageGameJoin(table, "player"));
		bob.await("game_joined");
		screen = Robolectric.buildActivity(MultiPlayerGameActivity.class, match).setup().get();
		ui = (MultiPlayerGameUI) ((ViewGroup) screen.findViewById(R.id.gameHolder)).getChildAt(0);
		game = RoomActivity.gameServerSession.currentGame;
		// Waits until the local session has taken in the seat's join.
		waitFor(() -> "bob".equals(game.gameInfo.player2));
		showTable(ui);
	}

	/** Alice taps her table to start, away from the share button, then bob starts too. */
	private Element startMatch() throws Exception {
		tapAt(750, 450);
		// The waiting text shows the start was sent while the opponent has not started yet.
		assertEquals(screen.getString(R.string.multiplayer_game_waiting_opponent_start), game.infoMessage);
		bob.send(MessageFactory.createMessageGameStart(table));
		Element next = bob.await("nextmove");
		awaitTurn(next);
		return next;
	}

	/** Waits until alice's screen has taken in the move: her controls on, or bob named on the status line. */
	private void awaitTurn(Element next) throws Exception {
		// On a local turn the controls leave NONE; otherwise the status line must name the
		// opponent.
		if ("alice".equals(next.getAttributeValue("player"))) {
			waitFor(() -> game.getControlMode() != ControlMode.NONE);
		} else {
			String bobsTurn = screen.getString(R.string.game_status_on_move, "bob");
			waitFor(() -> bobsTurn.equals(game.statusMessage));
		}
	}

	private void tapAt(float x, float y) {
		touch(ui, MotionEvent.ACTION_DOWN, x, y);
		touch(ui, MotionEvent.ACTION_UP, x, y);
	}

	/** Bob's phone reports how his shot ended; the stand-in sends both seats the next move. */
	private Element bobReports(Element next, String pocketed, String positions, String firstHit) throws Exception {
		bob.send(MessageFactory.createMessageMoveFinished(moveNo(next), table, pocketed, positions, firstHit));
		return bob.await("nextmove");
	}

	/**
	 * positions is a list of '#'-separated entries. An entry is dropped when the part before its
	 * first ':' is one of names, so "a:1#o1:2" without o1 gives "a:1". Every entry must contain
	 * ':'.
	 */
	private static String without(String positions, String... names) {
		List<String> kept = new ArrayList<String>();
		for (String entry : positions.split("#")) {
			if (!Arrays.asList(names).contains(entry.substring(0, entry.indexOf(':')))) {
				kept.add(entry);
			}
		}
		return String.join("#", kept);
	}

	private static String chatLine(ListView chat, int row) {
		// getView with no convertView builds a fresh row, and the row's usertxt text is read.
		return ((TextView) chat.getAdapter().getView(row, null, chat).findViewById(R.id.usertxt)).getText().toString();
	}

	private static int moveNo(Element next) {
		return Integer.parseInt(next.getAttributeValue("moveNo"));
	}

	@SuppressWarnings("unchecked")
	private List<Ball> balls() throws Exception {
		// kugleNaStolu is a private field read by reflection.
		return (List<Ball>) getField(game, "kugleNaStolu");
	}

	private String layoutText(String field) throws Exception {
		// Reads the text of the ui's private StaticLayout field.
		return ((StaticLayout) getField(ui, field)).getText().toString();
	}
}
