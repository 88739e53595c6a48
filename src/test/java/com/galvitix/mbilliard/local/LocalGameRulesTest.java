package com.galvitix.mbilliard.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGame;
import com.galvitix.mbilliard.AppTestBase;
import com.galvitix.mbilliard.Ball;
import com.galvitix.mbilliard.BallState;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.online.UserInfo;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** LocalGame's 8-ball decisions, fed the end-of-shot report the physics gives moveFinished. */
public class LocalGameRulesTest extends AppTestBase {

	private TwoPlayersGame game;
	private UserInfo anna, bert;

	@Before
	public void rack() {
		game = new TwoPlayersGame("Anna", "Bert");
		game.startGame();
		anna = game.player1;
		bert = game.player2;
		assertSame("the first rack is broken by player 1", anna, game.playerOnTheMove);
	}

	/**
	 * Each game runs a frame thread that must be stopped between tests.
	 */
	@After
	public void stopFrameThread() {
		game.dispose();
	}

	@SuppressWarnings("unchecked")
	private Ball ball(String name) throws Exception {
		for (Ball b : (List<Ball>) getField(game, "kugle")) {
			if (b.bname.equals(name)) return b;
		}
		for (Ball hole : AbstractPoolGame.crneRupe) {
			if (hole.bname.equals(name)) return hole;
		}
		throw new AssertionError("no ball " + name);
	}

	/** Ends a shot as the physics does: pocketed balls leave the table and are stored, then moveFinished. */
	@SuppressWarnings("unchecked")
	private void shot(String pocketed, String firstHit) throws Exception {
		// "".split(";") gives one empty entry, which the next line skips. A trailing ";" adds no
		// entry.
		for (String entry : pocketed.split(";")) {
			if (entry.isEmpty()) continue;
			Ball ball = ball(entry.split("-")[0]);
			((List<Ball>) getField(game, "kugleNaStolu")).remove(ball);
			// The white is only hidden, so the game can put it back.
			if (ball.bname.equals(LocalGame.WHITE_BALL)) {
				ball.visible = false; // the white is only hidden, never stored
			} else {
				game.putBallAway(ball, ball(entry.split("-")[1]), false);
			}
		}
		// firstHit is the ball the white touched first; the foul rules read it.
		game.moveFinished(pocketed, game.getBallsOnTable(), firstHit);
	}

	private void assertMove(UserInfo player, boolean whiteInHand) {
		assertSame(player, game.playerOnTheMove);
		// White in hand also means MOVE_WHITE control; otherwise the player aims and shoots.
		assertEquals("white in hand", whiteInHand, game.whiteMoveable);
		assertEquals(whiteInHand ? ControlMode.MOVE_WHITE : ControlMode.AIMING_AND_SHOOTING, game.controlMode);
	}

	private void assertWinner(UserInfo winner) {
		assertEquals(R.string.game_over, game.infoMessageResId);
		assertSame(winner, game.infoMessageArgs[0]);
		assertEquals(LocalGame.ACTION_START_GAME, game.infoMessageAction);
		assertEquals(ControlMode.NONE, game.controlMode);
	}

	/** Anna pockets her whole group (last ball in h3) on one shot. */
	private void annaClearsFullBalls() throws Exception {
		// p1 to p7 are Anna's whole full group. The last ball, p7, falls in h3, which becomes the
		// proposed final hole.
		shot("p1-h0;p2-h0;p3-h1;p4-h1;p5-h2;p6-h4;p7-h3;", "p1");
	}

	@Test
	public void blackOnTheBreakIsADraw() throws Exception {
		// On the break, the black counts as a draw even with a full ball pocketed.
		shot("p2-h1;crna-h2;", "p1");
		assertEquals(R.string.game_over_remi, game.infoMessageResId);
		assertEquals(LocalGame.ACTION_START_GAME, game.infoMessageAction);
		assertEquals(ControlMode.NONE, game.controlMode);
	}

	@Test
	public void firstGroupGoesToTheShooterOwnBallKeepsTheMoveOthersPassIt() throws Exception {
		// An empty break passes the turn with no foul.
		shot("", "p1"); // nothing on the break
		assertMove(bert, false);
		shot("o2-h3;", "o2"); // Bert's stripe decides the groups
		assertEquals("o", game.bs2.ballsType);
		assertEquals("p", game.bs1.ballsType);
		assertMove(bert, false);
		// Anna's ball falls on Bert's shot: the turn passes, and the ball is still stored for
		// Anna.
		shot("p4-h0;", "o3"); // only Anna's ball falls
		assertMove(anna, false);
		assertEquals("p4 is stored for Anna", 1, game.bs1.balls.size());
	}

	@Test
	public void firstHitOnTheOpponentsGroupOrOnTheEarlyBlackIsAFoul() throws Exception {
		shot("p1-h0;", "p1"); // Anna takes the full balls
		// Hitting the opponent's group first is a foul even when an own ball falls. The foul gives
		// white in hand.
		shot("p2-h1;", "o2"); // her own ball falls, but she hit a stripe first
		assertMove(bert, true);
		shot("o3-h5;", "o3"); // Bert's first stripe: his storage, his move
		assertEquals(1, game.bs2.balls.size());
		// The black hit first while the shooter's group is still on the table is a foul.
		shot("", "crna"); // Bert hits the black with six stripes still out
		assertMove(anna, true);
	}

	@Test
	public void pocketedWhitePassesTheTurnEvenWithAnOwnBallAndIsPutBack() throws Exception {
		// A scratch passes the turn without white in hand; the white is put back on the table.
		shot("p2-h1;bijela-h4;", "p1");
		assertMove(bert, false);
		assertTrue("the white is back on the table", ball("bijela").visible
				&& game.getBallsOnTable().contains("bijela"));
	}

	@Test
	public void clearedGroupChoosesAFinalHoleAndTheBlackThereWins() throws Exception {
		annaClearsFullBalls();
		assertSame(anna, game.playerOnTheMove);
		// Index 3 is h3, where p7 fell.
		assertEquals("the 7th ball's hole is proposed", 3, game.finalHoles.get(anna).holeIndex);
		assertEquals(ControlMode.CHOOSE_HOLE, game.controlMode);
		assertEquals(R.string.game_choose_final_hole, game.infoMessageResId);

		// The choice is replaced with h5, as a tap on that hole does.
		game.finalHoles.put(anna, new FinalHole(5, true)); // as a tap on h5 does
		game.finalHoleChoosingFinished();
		shot("crna-h5;", "crna");
		assertWinner(anna);
	}

	@Test
	public void blackInAnotherHoleLoses() throws Exception {
		annaClearsFullBalls();
		// Without a new choice the final hole stays h3, so the black in h0 loses.
		game.finalHoleChoosingFinished(); // keeps h3
		shot("crna-h0;", "crna");
		assertWinner(bert);
	}

	@Test
	public void blackWithTheWhiteLoses() throws Exception {
		annaClearsFullBalls();
		game.finalHoleChoosingFinished();
		shot("crna-h3;bijela-h1;", "crna");
		assertWinner(bert);
	}

	@Test
	public void blackBeforeTheGroupIsClearedLoses() throws Exception {
		shot("p3-h2;", "p3");
		shot("crna-h2;", "p1");
		assertWinner(bert);
	}

	// A real shot: the groups are decided once the pocketed ball is stored.
	@Test
	public void aBallPottedInARealShotGivesTheShooterItsGroup() throws Exception {
		Ball hole = ball("h1"), p1 = ball("p1");
		// The direction runs from the table centre to h1. The white sits 12 units short of the
		// hole and p1 5 units short, both on that line.
		double dx = hole.position.x - AbstractPoolGame.tableCenter.x, dy = hole.position.y - AbstractPoolGame.tableCenter.y;
		double len = Math.hypot(dx, dy);
		dx /= len;
		dy /= len;
		game.setupNextMove("bijela:" + (hole.position.x - 12 * dx) + ";" + (hole.position.y - 12 * dy)
				+ "#p1:" + (hole.position.x - 5 * dx) + ";" + (hole.position.y - 5 * dy), "");
		game.hitWhite(30 * dx, 30 * dy); // straight through p1 into h1 at speed 2
		// Groups are decided only once p1 is stored; moveNo 2 is the move after the shot.
		waitFor(() -> (Integer) getField(game, "moveNo") == 2 && p1.ballState == BallState.STORED);
		assertSame(anna, game.playerOnTheMove);
		assertEquals("p", game.bs1.ballsType);
		assertEquals("o", game.bs2.ballsType);

		// The table is restored from the strings the shot produced ("p1-h1;" among the pocketed).
		game.setupNextMove(game.getBallsOnTable(), (String) getField(game, "pocketedBalls"));
		// Restoring from "p1-h1;" must keep p1 stored and not put it back on the table.
		assertEquals(BallState.STORED, p1.ballState);
	}

	@Test
	public void mixedFirstPotByPlayerTwoGivesEachStorageItsOwnBall() throws Exception {
		shot("", "p1");
		// The turn still passes to Anna, and each pocketed ball goes to its own group's storage.
		shot("o2-h3;p4-h0;", "o2"); // Bert's first pot holds one ball of each group
		assertMove(anna, false);
		assertEquals("o", game.bs2.ballsType);
		assertEquals(1, game.bs2.balls.size());
		assertEquals("p", game.bs1.ballsType);
		assertEquals(1, game.bs1.balls.size());
	}
}
