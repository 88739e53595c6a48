/*
 * Plays one online match by turning server game messages into table state and sending the local
 * player's actions back. gameMessageReceived dispatches on the name of the first child element:
 * nextmove sets up the balls and records who is on the move, the move number, the final hole and
 * whether the white may be moved, then enables or disables the stick; gameover builds a
 * LatestMatchResult and turns the controls off. A local shot goes through makeMove, which marks
 * shotSent, stops the timer and sends the move before playing it; moveFinished then reports the
 * result only on the shooter's side. The fields playerOnTheMove, moveNo, whiteMoveable and
 * shotSent are overwritten by each nextmove.
 */
package com.galvitix.mbilliard.online;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGame;
import com.galvitix.mbilliard.AbstractPoolGameUI;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MessageFactory;
import com.galvitix.mbilliard.Timer;
import com.galvitix.mbilliard.math.DPoint;
import com.galvitix.mbilliard.math.IBVector;
import com.galvitix.mbilliard.util.XMLUtil;

import org.jdom2.Element;

/**
 * One online match. The server decides the rules: it sends nextmove and gameover, and this side
 * only plays the shots, sends them and shows what the server decided.
 */
public class MultiPlayerGame extends AbstractPoolGame {

	/**
	 * Values for infoMessageAction; ACTION_START_GAME goes with the start-game prompt set in the
	 * constructor and again after gameover.
	 */
	public static final int ACTION_NONE = 0, ACTION_START_GAME = 1;

	/**
	 * Codes the server sends as gameResult in gameover; they are passed into LatestMatchResult
	 * unchanged.
	 */
	public static final int GAME_RESULT_POINTS_UPDATED = 1, GAME_RESULT_NOPOINTS_TOO_MANY_GAMES = 2,
			GAME_RESULT_NOPOINTS_SAME_IP = 3, GAME_RESULT_NOPOINTS_DAILY_LIMIT = 4;

	public GameInfo gameInfo;
	/**
	 * infoMessage, infoMessageAction and latestMatchResult are written together through
	 * setInfoMessage.
	 */
	public String infoMessage = null;
	public int infoMessageAction = ACTION_NONE;
	public String statusMessage = null;
	public LatestMatchResult latestMatchResult = null;
	/**
	 * Stays -1 until a nextmove, a changefinalhole message or a local setFinalHole gives a hole.
	 */
	public int currentFinalHoleIndex = -1;
	public Timer timer = new Timer();

	private GameServerSession session;
	/**
	 * Taken from the player attribute of each nextmove and set to null on gameover, after which
	 * isPlayerOnTheMove is false for every name.
	 */
	private String playerOnTheMove = null;
	/**
	 * Sent back in move and move-finished messages so they carry the number of the move the server
	 * announced.
	 */
	private int moveNo = 0;
	/**
	 * Chooses MOVE_WHITE over AIMING_AND_SHOOTING in enableStickControl; whiteBallMovingFinished
	 * clears it.
	 */
	private boolean whiteMoveable = false;
	/**
	 * Set by makeMove and cleared by nextmove, so update fires at most one timeout shot per move
	 * and moveFinished reports only a shot made here.
	 */
	private boolean shotSent = false;

	public MultiPlayerGame(GameServerSession session, GameInfo gameInfo) {
		this.session = session;
		this.gameInfo = gameInfo;
		stick.visible = false;
		controlMode = ControlMode.NONE;
		setInfoMessage(MBilliard.getL18nString(R.string.game_start), ACTION_START_GAME, null);
	}

	public GameInfo getData() {
		return gameInfo;
	}

	public void setData(GameInfo gameInfo) {
		this.gameInfo = gameInfo;
	}

	public boolean isUIAttached() {
		return gameUI != null;
	}

	@Override
	public void setGameUI(AbstractPoolGameUI gameUI) {
		super.setGameUI(gameUI);
		// On a non-null UI the stick touch handling is switched to match the current control mode,
		// so a UI attached mid-move starts in step with the game.
		if (gameUI != null) {
			if (controlMode == ControlMode.AIMING_AND_SHOOTING || controlMode == ControlMode.MOVE_WHITE) {
				gameUI.enableStickControl();
			} else {
				gameUI.disableStickControl();
			}
		}
	}

	public void setInfoMessage(String message, int action, LatestMatchResult matchResult) {
		infoMessage = message;
		infoMessageAction = action;
		latestMatchResult = matchResult;
	}

	public boolean isPlayerOnTheMove(String name) {
		// A null name, or no player on the move, gives false.
		return name != null && name.equals(playerOnTheMove);
	}

	private boolean isMyMove() {
		return isPlayerOnTheMove(session.userName);
	}

	private String getOpponentName() {
		// Any user name other than player1 yields player1, so the session user is expected to be
		// one of the two players.
		return session.userName.equals(gameInfo.player1) ? gameInfo.player2 : gameInfo.player1;
	}

	private void send(Element msg) {
		session.sendMessage(msg, true);
	}

	public void sendStartMessage() {
		send(MessageFactory.createMessageGameStart(gameInfo.id));
	}

	public void setFinalHole(int holeIndex) {
		// The local index is set before sending, so the chosen hole shows without waiting for the
		// server.
		currentFinalHoleIndex = holeIndex;
		send(MessageFactory.createMessageChangeFinalHole(holeIndex, gameInfo.id));
	}

	public void finalHoleChoosingFinished() {
		// Clears the choose-hole prompt; enableStickControl then picks MOVE_WHITE or
		// AIMING_AND_SHOOTING from whiteMoveable.
		setInfoMessage(null, ACTION_NONE, null);
		enableStickControl();
	}

	public void disconnected() {
		if (gameUI != null) {
			((MultiPlayerGameUI) gameUI).showDisconnectedDialog();
		}
	}

	public void pmNoCoins() {
		if (gameUI != null) {
			gameUI.showMatchLimitInfo();
		}
	}

	/** The touch handling is switched first, so a control mode once seen can be used at once. */
	private void enableStickControl() {
		stick.visible = true;
		stick.movable = true;
		updatePointer();
		if (gameUI != null) {
			gameUI.enableStickControl();
		}
		controlMode = whiteMoveable ? ControlMode.MOVE_WHITE : ControlMode.AIMING_AND_SHOOTING;
	}

	private void disableStickControl() {
		// The mode goes to NONE before the UI is told, so update's timeout check stops at once.
		controlMode = ControlMode.NONE;
		stick.movable = false;
		if (gameUI != null) {
			gameUI.disableStickControl();
		}
	}

	public void gameMessageReceived(Element content) {
		// Only the first child of content is read; a name matching none of the branches is
		// ignored.
		Element msg = XMLUtil.getFirstChild(content);
		String name = msg.getName();
		if (name.equals("nextmove")) {
			nextMove(msg);
		} else if (name.equals("gameover")) {
			gameOver(msg);
		} else if (name.equals("move")) {
			stick.visible = false;
			// Replays the opponent's shot from its direction components i and j; the stick is
			// hidden while the balls run.
			hitWhite(Double.parseDouble(msg.getChildText("i")), Double.parseDouble(msg.getChildText("j")));
		} else if (name.equals("stickmotion")) {
			// The angle in radians is rebuilt into a unit vector with cos and sin, the inverse of
			// the atan2 in stickMoved; for example rot 0 gives direction (1, 0).
			double rot = Double.parseDouble(msg.getAttributeValue("rot"));
			stick.direction = new IBVector(Math.cos(rot), Math.sin(rot)).normalize();
			stick.visible = true;
			moveWhiteTo(msg);
		} else if (name.equals("whitemoved")) {
			moveWhiteTo(msg);
		} else if (name.equals("changefinalhole")) {
			// parseInt throws if holeIndex is missing or not a number.
			currentFinalHoleIndex = Integer.parseInt(msg.getChildText("holeIndex"));
		} else if (name.equals("chat")) {
			if (gameUI != null) {
				((MultiPlayerGameActivity) gameUI.getContext()).addChatMessage(new ChatMessage(getOpponentName(), msg.getChildText("text")));
			}
		}
	}

	private void moveWhiteTo(Element msg) {
		// The new position is read from the sx and sy attributes; updatePointer redraws the aim
		// pointer from it.
		bijela.position = new DPoint(Double.parseDouble(msg.getAttributeValue("sx")), Double.parseDouble(msg.getAttributeValue("sy")));
		updatePointer();
	}

	private void nextMove(Element msg) {
		String positions = msg.getChildText("positions");
		// A missing or empty positions child means a fresh rack: balls are reset and both players'
		// ball states cleared.
		if (positions == null || positions.length() == 0) {
			stopRunning();
			resetBalls(0, 0);
			bs1.reset();
			bs2.reset();
		} else {
			setupNextMove(positions, msg.getChildText("falledin"));
		}
		String player1Balls = msg.getAttributeValue("player1Balls");
		String player2Balls = msg.getAttributeValue("player2Balls");
		// An empty or missing ball-type attribute is stored as null.
		bs1.ballsType = player1Balls == null || player1Balls.length() == 0 ? null : player1Balls;
		bs2.ballsType = player2Balls == null || player2Balls.length() == 0 ? null : player2Balls;
		playerOnTheMove = msg.getAttributeValue("player");
		// parseInt throws on a missing moveNo or finalHole, so every nextmove has to carry both.
		moveNo = Integer.parseInt(msg.getAttributeValue("moveNo"));
		currentFinalHoleIndex = Integer.parseInt(msg.getAttributeValue("finalHole"));
		// Only the exact string "true" allows moving the white; anything else, or no attribute,
		// means false.
		whiteMoveable = "true".equals(msg.getAttributeValue("whiteMoveable"));
		shotSent = false;
		setInfoMessage(null, ACTION_NONE, null);
		// Clears any pull left from the previous move.
		stick.pullDistance = 0;
		if (isMyMove()) {
			statusMessage = MBilliard.getL18nString(R.string.game_status_you_on_move);
			if (gameUI != null) {
				gameUI.playNotifySound();
			}
			timer.start();
			// disableStickControl sets the mode to NONE, so CHOOSE_HOLE has to be set after it;
			// the stick stays visible and finalHoleChoosingFinished later enables shooting.
			if ("true".equals(msg.getAttributeValue("chooseFinalHole"))) {
				disableStickControl();
				stick.visible = true;
				controlMode = ControlMode.CHOOSE_HOLE;
				setInfoMessage(MBilliard.getL18nString(R.string.game_choose_final_hole), ACTION_NONE, null);
			} else {
				enableStickControl();
			}
		} else {
			// The opponent is on the move: controls are off, but the stick stays visible so
			// incoming stickmotion can be shown.
			statusMessage = MBilliard.getL18nString(R.string.game_status_on_move, playerOnTheMove);
			disableStickControl();
			stick.visible = true;
		}
	}

	private void gameOver(Element msg) {
		String winner = msg.getAttributeValue("winner");
		// won is false when the winner attribute is missing or names someone else.
		boolean won = session.userName.equals(winner);
		// All four numeric attributes must be present; parseInt throws otherwise, before any of
		// the cleanup below runs.
		latestMatchResult = new LatestMatchResult(getOpponentName(), won,
				Integer.parseInt(msg.getAttributeValue("gameResult")),
				Integer.parseInt(msg.getAttributeValue("pointsEarned")),
				Integer.parseInt(msg.getAttributeValue("winnerDailyMatchLimit")),
				Integer.parseInt(msg.getAttributeValue("looserDailyMatchLimit")));
		stopRunning();
		playerOnTheMove = null;
		statusMessage = null;
		disableStickControl();
		stick.visible = false;
		// The returned count of played matches decides: at exactly 5 the rate dialog is shown
		// instead of the full-screen ad.
		int matchesPlayed = MBilliardSettings.getSettings().matchPlayed(true, won);
		if (gameUI != null) {
			if (won) {
				((MultiPlayerGameUI) gameUI).playWinSound();
			} else {
				((MultiPlayerGameUI) gameUI).playLooseSound();
			}
			if (matchesPlayed == 5) {
				((MBilliardBasicActivity) gameUI.getContext()).showRateDialog();
			} else {
				gameUI.showFullScreenAd();
			}
		}
		PlayerProfileActivity.updateCredits();
		// The start-game prompt comes back together with the result just built, so the UI can show
		// both.
		setInfoMessage(MBilliard.getL18nString(R.string.game_start), ACTION_START_GAME, latestMatchResult);
	}

	@Override
	public void update() {
		super.update();
		// When the time runs out on my move, an empty shot is made and marked as a timeout. The frame
		// thread starts in AbstractPoolGame's constructor, before session is set.
		if (session != null && isMyMove() && !shotSent && controlMode != ControlMode.NONE && timer.getTimeLeft() <= 0) {
			// This also fires while choosing the final hole, because CHOOSE_HOLE is not NONE; the
			// shot has zero direction and is flagged as a timeout.
			makeMove(0, 0, true);
		}
	}

	@Override
	protected void makeMove(double dirX, double dirY, boolean timeOut) {
		// shotSent and the timer stop come before sending, so update cannot fire a second timeout
		// shot for the same move.
		shotSent = true;
		timer.stop();
		// The move is sent before it is played locally.
		send(MessageFactory.createMessageMoveMade(dirX, dirY, moveNo, gameInfo.id, timeOut));
		super.makeMove(dirX, dirY, timeOut);
	}

	@Override
	public void moveFinished(String pocketedBalls, String positions, String firstHit) {
		// Only the shooter reports the result; the other side waits for the server's nextmove.
		if (shotSent && isMyMove()) {
			send(MessageFactory.createMessageMoveFinished(moveNo, gameInfo.id, pocketedBalls, positions, firstHit));
		}
	}

	@Override
	protected void stickMoved() {
		if (isMyMove()) {
			// Sent only on my move; the direction becomes one angle via atan2(j, i), alongside the
			// white's current position.
			send(MessageFactory.createMessageStickMoved(gameInfo.id, Math.atan2(stick.direction.j, stick.direction.i),
					bijela.position.x, bijela.position.y));
		}
	}

	@Override
	public DPoint repositionWhite(double bx, double by) {
		// The position returned by the superclass is what gets sent, not the raw bx and by.
		DPoint position = super.repositionWhite(bx, by);
		send(MessageFactory.createMessageWhiteMoved(gameInfo.id, position.x, position.y));
		return position;
	}

	@Override
	protected void whiteBallMovingFinished() {
		// Clearing the flag first makes enableStickControl pick AIMING_AND_SHOOTING.
		whiteMoveable = false;
		enableStickControl();
	}

	@Override
	protected String getPlayerOnTheMoveName() {
		return playerOnTheMove;
	}

	@Override
	protected String getBallsType(String playerName) {
		if (playerName == null) {
			return null;
		}
		// A name matching neither player gets null.
		return playerName.equals(gameInfo.player1) ? bs1.ballsType : playerName.equals(gameInfo.player2) ? bs2.ballsType : null;
	}
}
