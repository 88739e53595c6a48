/*
 * Applies the rules of a local two-player pool game on top of AbstractPoolGame. When a shot ends,
 * moveFinished wraps the pocketed list, remaining balls and first-hit ball in a MoveFinishState.
 * handleMove then turns that state into a MOVERESULT code, and moveFinished maps the code to a
 * win, loss, draw or a grantMove for the same or the other player. putBallAway sorts each pocketed
 * ball into bs1 or bs2, and the first pot of a coloured ball fixes the ball types. handleMove also
 * records each player's final hole once seven balls are stored. startGame resets the storages,
 * racks the balls and hands over the first move; resetStick, enableStickControl and
 * disableStickControl keep the stick and controlMode in step.
 */
package com.galvitix.mbilliard.local;

import android.content.Context;
import android.util.Log;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGame;
import com.galvitix.mbilliard.AbstractPoolGameUI;
import com.galvitix.mbilliard.Ball;
import com.galvitix.mbilliard.BallHolePair;
import com.galvitix.mbilliard.BallStorage;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.Timer;
import com.galvitix.mbilliard.online.UserInfo;

import java.util.HashMap;
import java.util.Map;

public abstract class LocalGame extends AbstractPoolGame {

	/**
	 * Codes kept in infoMessageAction that tell the UI which step follows the info message.
	 */
	public static int ACTION_NONE = 0, ACTION_START_GAME = 1, 
			ACTION_CHOSEN_FINAL_HOLE = 2;
	
	/**
	 * Players are compared by reference everywhere, so getOpponent and getPlayerBallStorage treat
	 * any instance other than player1, including null, as the second player.
	 */
	protected UserInfo player1 = new UserInfo(1, "Player 1"),
			player2 = new UserInfo(2, "Player 2"), 
			playerOnTheMove = null;
	private boolean gameInProgress = false;
	/**
	 * Filled only by assignFinalHoleIfPossible and cleared by startGame.
	 */
	protected Map<UserInfo, FinalHole> finalHoles = new HashMap<UserInfo, FinalHole>();
	/**
	 * While moveNo is 1, pocketing the black ball ends in a draw rather than a loss.
	 */
	private int moveNo = 1;
	/**
	 * Makes enableStickControl choose MOVE_WHITE instead of AIMING_AND_SHOOTING.
	 */
	boolean whiteMoveable = false;
	/**
	 * A value of -1 means no message, as getStatusMessage shows for the status fields.
	 */
	protected int infoMessageResId = -1;
	protected Object[] infoMessageArgs = null;
	public int infoMessageAction = ACTION_NONE;
	Timer timer = new Timer();
	protected int statusMessageResId = -1;
	protected Object[] statusMsgArgs = null;
	protected boolean showShareButton = false; 
	
	/**
	 * Prefixes searched for in ball names and in the pocketed list; a storage's ballsType is the
	 * first character of a ball name.
	 */
	public static final String EMPTY_BALLS = "o", FULL_BALLS = "p",
			BLACK_BALL = "crna", WHITE_BALL = "bijela";
	
	
	
	/**
	 * Codes returned by handleMove and acted on by moveFinished.
	 */
	public static final int MOVERESULT_NEXTPLAYER = 1,
			MOVERESULT_GAMEOVERLOOSE = 2, MOVERESULT_GAMEOVERWIN = 3,
			MOVERESULT_GAMEOVERREMI = 4, MOVERESULT_INVALIDMOVE = 5,
			MOVERESULT_SAMEPLAYER = 6;
	
	/**
	 * Racks the balls with no offset and locks the stick until the start action is taken from the
	 * info message.
	 */
	public void init() {
		resetBalls(0, 0);
		disableStickControl();
		setInfoMessage(R.string.game_start, ACTION_START_GAME, false, null);
	}
	
	
	
	/**
	 * One finished shot; handleMove trims trailing semicolons from upadnute in place.
	 */
	class MoveFinishState {
		String ballsOnTable, firstHit, upadnute;

		MoveFinishState(String ballsOnTable, String firstHit, String upadnute) {
			super();
			this.ballsOnTable = ballsOnTable;
			this.firstHit = firstHit;
			this.upadnute = upadnute;
		}
		
		
	}
	
	
	/**
	 * Clearing whiteMoveable first makes enableStickControl, called from resetStick, pick
	 * AIMING_AND_SHOOTING.
	 */
	protected void whiteBallMovingFinished() {
		whiteMoveable = false;
		resetStick(stick.movable);
	}
	
	@Override
	public void moveFinished(String upadnute, String ballsOnTable, String firstHit) {
	    Log.d("LocalGame", "move finished: upadnute: " + upadnute + " first  hit: " + firstHit);
	    MoveFinishState mfs = new MoveFinishState(ballsOnTable, firstHit, upadnute);
		// handleMove also assigns ball types and final holes as side effects, whatever result it
		// returns.
		int moveResult = handleMove(mfs, playerOnTheMove);

		UserInfo nextPlayer;
		
		if (moveResult==MOVERESULT_GAMEOVERREMI) {
			gameOverRemi();
		} else if (moveResult==MOVERESULT_GAMEOVERWIN) {
			UserInfo playerInveted = getOpponent(playerOnTheMove);
			if (playerOnTheMove!=null && playerInveted!=null) {
				gameOver(playerOnTheMove);
			}
		} else if (moveResult==MOVERESULT_GAMEOVERLOOSE) {
			UserInfo oponent = getOpponent(playerOnTheMove);
			if (playerOnTheMove!=null && oponent!=null) {
				gameOver(oponent);
			}
		} else if (moveResult == MOVERESULT_NEXTPLAYER || moveResult == MOVERESULT_INVALIDMOVE) {
			if (gameInProgress) {
				moveNo++;
				nextPlayer = getOpponent(playerOnTheMove);
				grantMove(nextPlayer, moveResult == MOVERESULT_INVALIDMOVE);
			}
		} else if (moveResult == MOVERESULT_SAMEPLAYER) {
			if (gameInProgress) {
				moveNo++;
				nextPlayer = playerOnTheMove;
				grantMove(nextPlayer, false);
			}
		}
	}
	
	
	
	@Override
	public void setGameUI(AbstractPoolGameUI gameUI) {
		super.setGameUI(gameUI);
		if (gameUI != null) {
			// A newly attached UI gets its stick state from controlMode, since it has not seen
			// earlier enable or disable calls.
			if (controlMode == ControlMode.AIMING_AND_SHOOTING || controlMode == ControlMode.MOVE_WHITE) {
				gameUI.enableStickControl();
			} else {
				gameUI.disableStickControl();
			}
		}
	}
	
	void makeToast(String message, int duration) {
		if (gameUI != null) {
			gameUI.makeToast(message, duration);
		}
	}
	
	void setStatusMessage(int resId, Object... args) {
		statusMessageResId = resId;
		statusMsgArgs = args;
	}
	
	/**
	 * Formats the stored resource with the stored args, or returns null while the id is -1.
	 */
	String getStatusMessage(Context context) {
		return statusMessageResId==-1?null
				:context.getString(statusMessageResId, statusMsgArgs);
	}
	
	
	@Override
	protected String getPlayerOnTheMoveName() {
		return playerOnTheMove != null? playerOnTheMove.userName : null;
	}
	
	
	/**
	 * disableFinalHoleChange sets AIMING_AND_SHOOTING, then resetStick(true) sets controlMode
	 * again through enableStickControl.
	 */
	protected void finalHoleChoosingFinished() {
		disableFinalHoleChange();
		resetStick(true);
		setInfoMessage(-1, ACTION_NONE, false, null);
	}
	
	void resetStick(boolean movable) {
		// The pull distance is zeroed before updatePointer so the pointer is updated for a stick
		// that is not drawn back.
		stick.pullDistance = 0;
		updatePointer();

		stick.movable = movable;
		if (movable) {
			enableStickControl();
		} else {
			disableStickControl();
		}
		stick.visible = true;
	}
	
	void disableStickControl() {
		stick.movable = false;
		if (gameUI!=null) {
			gameUI.disableStickControl();
		}
		controlMode = ControlMode.NONE;
	}
	
	void enableStickControl() {
		stick.movable = true;
		if (gameUI!=null) {
			gameUI.enableStickControl();
		}
		controlMode = whiteMoveable?ControlMode.MOVE_WHITE:ControlMode.AIMING_AND_SHOOTING;
	}

	
	/**
	 * Subclasses decide how the given player takes over the next shot.
	 */
	abstract void grantMove(UserInfo player, boolean toWhiteBall);	
		
	
	private int handleMove(MoveFinishState mfs, UserInfo player) {
		// Null until the first coloured ball has been pocketed and the types are assigned.
		String oponentsBalls = getPlayerBallsType(getOpponent(player));
		boolean invalidFirstHitBlackBall, invalidFirstHitOponentsBall,
			blackBallIn, emptyBallIn, fullBallIn, whiteBallIn, opponentsBallIn
			, areAllBallsIn;
		int moveResult;
		
		//trim trailing ";";
		while (mfs.upadnute.endsWith(";")) {
			mfs.upadnute = mfs.upadnute.substring(0, mfs.upadnute.length()-1);
		}
		
		
		areAllBallsIn = areAllBallsIn(player);
		
		//first strike is black before all balls are in
		invalidFirstHitBlackBall = BLACK_BALL.equals(mfs.firstHit) 
				&& !areAllBallsIn;
			
		//first strike is opponents ball
		invalidFirstHitOponentsBall = oponentsBalls != null 
				&& mfs.firstHit != null
				&& mfs.firstHit.startsWith(oponentsBalls);
		
		blackBallIn = mfs.upadnute.indexOf(BLACK_BALL) > -1;
		whiteBallIn = mfs.upadnute.indexOf(WHITE_BALL)>-1;
		emptyBallIn = mfs.upadnute.indexOf(EMPTY_BALLS)>-1; 
		fullBallIn = mfs.upadnute.indexOf(FULL_BALLS)>-1; 
		
		
		if (blackBallIn) {
			// A black ball pocketed on the break is a draw, whatever else happened.
			if (moveNo == 1) {
				moveResult = MOVERESULT_GAMEOVERREMI;
			} else {
				// Pocketing the white as well, or first hitting an opponent's ball, turns a black
				// pot into a loss.
				if (whiteBallIn || invalidFirstHitOponentsBall) {
					moveResult = MOVERESULT_GAMEOVERLOOSE;
				} else {
					//hole index of the black ball follows its name in the pocketed list
					int start = mfs.upadnute.indexOf(BLACK_BALL + '-');
					// Steps over "crna-" and the hole's "h": "crna-h3" gives the digit 3.
					start +=5;
					String idxStr = mfs.upadnute.substring(start+1,start+2);
					int holeIndex = Integer.parseInt(idxStr);
					
					// Any of the opponent's balls pocketed on the same shot as the black loses the
					// game.
					opponentsBallIn = oponentsBalls!=null && 
							mfs.upadnute.indexOf(oponentsBalls)>-1;
					FinalHole finalHole = finalHoles.get(player);
					boolean pocketedInRightHole = finalHole != null && holeIndex == finalHole.holeIndex;
					// Example: with seven balls stored and a final hole of 3, the black in hole 3
					// wins, while the black in hole 4, or with no FinalHole recorded, loses.
					if (areAllBallsIn && !opponentsBallIn && pocketedInRightHole) {
						moveResult = MOVERESULT_GAMEOVERWIN;
					} else {
						moveResult = MOVERESULT_GAMEOVERLOOSE;
					}
				}
			}
		} else {
			// Without the black going down, hitting the black first before clearing, or hitting an
			// opponent's ball first, passes the turn as a foul.
			if (invalidFirstHitBlackBall || invalidFirstHitOponentsBall) { 
				moveResult = MOVERESULT_INVALIDMOVE;
			} else {
				// Pocketing the white, or both ball types, passes the turn even if the player's
				// own ball went down.
				if ((whiteBallIn || fullBallIn && emptyBallIn)) {
					moveResult = MOVERESULT_NEXTPLAYER;
				} else if (fullBallIn || emptyBallIn){
							
					// Only one type was pocketed. The player shoots again if no type is assigned
					// yet or the type matches; for example, a player assigned "p" who pockets only
					// "o" balls loses the turn.
					String b = fullBallIn?FULL_BALLS:EMPTY_BALLS;
					//type of balls to be pocketed to right player
					String ballAssignedToPlayer = getPlayerBallsType(player);
					moveResult = ballAssignedToPlayer == null 
							|| b.equals(ballAssignedToPlayer)
							? MOVERESULT_SAMEPLAYER : MOVERESULT_NEXTPLAYER; 
				} else {
					//nothing is pocketed
					moveResult = MOVERESULT_NEXTPLAYER;
				}
			}
		}

		//if balls are pocketed assign the type tho the other player:
		if (fullBallIn || emptyBallIn) {
			// The opponent gets the other type from the player on the move, or FULL_BALLS when the
			// player on the move still has no type.
			BallStorage opponentsBallStorage = 
					getPlayerBallStorage(getOpponent(playerOnTheMove));
			if (opponentsBallStorage.ballsType==null) {
				opponentsBallStorage.ballsType = FULL_BALLS.equals(
						getPlayerBallsType(playerOnTheMove))?EMPTY_BALLS:FULL_BALLS;
			}
			
			//any assigned player can be granted final hole now
			assignFinalHoleIfPossible(playerOnTheMove);
			// The opponent is checked too, because the shot may have pocketed the opponent's
			// seventh ball.
			assignFinalHoleIfPossible(getOpponent(playerOnTheMove));
		} 
		return moveResult;
	}

	void enableFinalHoleChange() {
		controlMode = ControlMode.CHOOSE_HOLE;
		
	}

	void disableFinalHoleChange() {
		controlMode = ControlMode.AIMING_AND_SHOOTING;
	}
	
	@Override
	protected void putBallAway(Ball ball, Ball rupa, boolean direct) {
        ball.speed = 0;
        BallStorage bs = null;
		// Any ball whose name does not start with 'p' or 'o' goes to the storage of the player on
		// the move, or to bs2 when no player is on the move.
		if (ball.bname.charAt(0) != 'p' && ball.bname.charAt(0) != 'o') { //black or white ball goes to the player on the move
			bs = playerOnTheMove!=null && playerOnTheMove==player1?bs1:bs2;
		} else {
			if (bs1.ballsType!=null) {
				// Once a type is known, a ball matching bs1's prefix goes to bs1 and every other
				// coloured ball goes to bs2.
				bs = ball.bname.startsWith(bs1.ballsType)?bs1:bs2;
			} else if (bs2.ballsType!=null) {
				// The same when player 2's first pot decided bs2's type before bs1 has one.
				bs = ball.bname.startsWith(bs2.ballsType)?bs2:bs1;
			} else {
				//first pocketed ball decides the player's ball type
				bs = playerOnTheMove==player1?bs1:bs2;
				// Example: if player 2 pots a ball named "p..." first, bs2.ballsType becomes "p".
				bs.ballsType = "" + ball.bname.charAt(0);
			}
		}
		if (bs != null) {
			bs.storeBall(ball, rupa);
		}
		// The base-class storeBall is called for every ball, in addition to the player's storage.
		storeBall(ball, rupa, direct);
	}

	
			
	/**
	 * Counts as cleared only when exactly seven balls sit in the player's storage.
	 */
	private boolean areAllBallsIn(UserInfo player) {
		BallStorage bs = player==player1?bs1:bs2; 
		//balls 1 to 7
		int stored = bs.balls.size();
		return stored==7;
	}
	
	private void assignFinalHoleIfPossible(UserInfo player) {
		// A final hole is recorded once per player per game; the later calls keep the existing
		// entry.
		if (finalHoles.get(player)==null) {
			BallStorage playerBallStorage = getPlayerBallStorage(player);
			
			if (playerBallStorage!=null && playerBallStorage.balls.size()==7) {
			
				//Record last pocketed ball and remember its hole index
				
							
				BallHolePair bhp = playerBallStorage.balls.get(6);
				// The hole is the one that took the seventh stored ball, read from the second
				// character of its name; for example, "h5" gives 5.
				int holeIndex = Integer.parseInt("" + bhp.hole.bname.charAt(1));
				FinalHole fh = new FinalHole(holeIndex, true);
										
				finalHoles.put(player, fh);
			}
		}
		
	}
	
	
	/**
	 * With gameInProgress false, moveFinished stops granting moves.
	 */
	public void stopGame() {
		gameInProgress = false;
	}
	
	@Override
	protected void makeMove(double dirX, double dirY, boolean timeOut) {
		super.makeMove(dirX, dirY, timeOut);
		// Clears the status message as soon as a shot is made.
		setStatusMessage(-1, null);
	}
	
	
	void gameOver(UserInfo winner) {
		// The share button is offered only when player1 wins and a UI is attached.
		boolean showShareButton = false;
		stopGame();
		if (gameUI!=null) {
			if (winner==player1) {
				((LocalPoolGameUI)gameUI).playWinSound();
				showShareButton = true;
			} else {
				((LocalPoolGameUI)gameUI).playLooseSound();
			}
		}
		// The winner is passed as the message argument, and the local flag is written into the
		// field.
		setInfoMessage(R.string.game_over, ACTION_START_GAME, showShareButton, winner);
		disableStickControl();
	}
	
	void gameOverRemi() {
		stopGame();
		setInfoMessage(R.string.game_over_remi, ACTION_START_GAME, false, null);
		disableStickControl();
	}
	
	/**
	 * A single null passed as args is taken as a null array, so infoMessageArgs becomes null.
	 */
	protected void setInfoMessage(int resId, int nextActionId, boolean showShareButton, Object... args) {
		this.infoMessageResId = resId;
		this.infoMessageAction = nextActionId;
		this.showShareButton = showShareButton;
		this.infoMessageArgs = args;
	}
	
	private UserInfo getOpponent(UserInfo player) {
		// Every player other than player1, including null, gets player1 as the opponent.
		return player==player1?player2:player1;
	}
	

	
	@Override
	protected String getBallsType(String playerName) {
		// A name matching neither player gives null, which getPlayerBallStorage maps to bs2.
		UserInfo player = getPlayerByName(playerName);
		return getPlayerBallsType(player);
	}
	
	
	protected String getPlayerBallsType(UserInfo player) {
		BallStorage bs = getPlayerBallStorage(player);
		return bs!=null?bs.ballsType:null;
	}
	
	BallStorage getPlayerBallStorage(UserInfo player) {
		// Null and unknown players map to bs2.
		return player==player1?bs1
				:bs2;
	}
	
	private UserInfo getPlayerByName(String name) {
		return player1!=null && player1.userName.equals(name)?player1
				:player2!=null && player2.userName.equals(name)?player2:null;
	}
	
	public void startGame() {
			moveNo = 1;
			finalHoles.clear();
			bs1.reset();
			bs2.reset();
			
			float xoffset, yoffset;
			
			// Each offset falls between 0.01 and 0.02, so every rack differs slightly.
			xoffset = (float) (0.01 + Math.random()*0.01);
			yoffset = (float) (0.01 + Math.random()*0.01);
			

			//reset game is not a move
			resetBalls(xoffset, yoffset);
			
			// The move goes to the opponent of the last player on the move; in the first game
			// playerOnTheMove is null, so player1 breaks.
			grantMove(playerOnTheMove==player1?player2:player1, false);
			//start the game on the opposite side
			
			gameInProgress = true;
			
			// gameInProgress is set after grantMove, and the start message is then cleared.
			setInfoMessage(-1, ACTION_NONE, false, null);
	}
}
