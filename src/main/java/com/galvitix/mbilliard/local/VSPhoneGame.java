/*
 * Plays a match against the device: player1 is the human and player2 is driven by an inner AI. On
 * its turn the AI picks a ball and hole by path clearance, aims at the contact point, may add a
 * deliberate error depending on skill level, and shoots on its own thread. grantMove either
 * enables the stick for the human or starts the AI, and gameOver scores the result from the
 * human's side. Names start as fixed literals and are replaced by localized strings once a UI is
 * attached.
 */
package com.galvitix.mbilliard.local;

import android.widget.Toast;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.AbstractPoolGameUI;
import com.galvitix.mbilliard.Ball;
import com.galvitix.mbilliard.ControlMode;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.math.DPoint;
import com.galvitix.mbilliard.math.IBMath;
import com.galvitix.mbilliard.math.IBVector;
import com.galvitix.mbilliard.math.Segment;
import com.galvitix.mbilliard.online.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VSPhoneGame extends LocalGame {
	
	/**
	 * These are the same objects as the inherited player1 and player2, so renaming them renames
	 * those players.
	 */
	private UserInfo humanPlayer = player1;
	private UserInfo phonePlayer = player2;
	protected AIPlayer ai = new AIPlayer();
	private boolean moveGranted = false;
	
	private SkillLevel skillLevel = SkillLevel.MEDIUM;
	
	public VSPhoneGame (SkillLevel skillLevel) {
		this.skillLevel = skillLevel;
		humanPlayer.userName = "You";
		phonePlayer.userName = "Phone";
	}
	
	@Override
	void disableFinalHoleChange() {
		// While the phone holds the move, leaving final-hole selection switches input off instead
		// of back to aiming.
		this.controlMode = this.moveGranted ? ControlMode.AIMING_AND_SHOOTING : ControlMode.NONE;
	}
	
	@Override
	void grantMove(UserInfo user, boolean whiteInHand) {
		stopRunning();
		// The turn belongs to the human only when the user id matches player1's; everything below
		// branches on this flag.
		this.moveGranted = (user.userId == player1.userId);
		this.whiteMoveable = whiteInHand;
		int msgResId = (user == player1 ? R.string.game_status_you_on_move : R.string.game_status_on_move);
		setStatusMessage(msgResId, user.userName);
		if (this.whiteMoveable && user == player1 && this.gameUI != null) {
			String msg = this.gameUI.getContext().getString(R.string.singleplayer_white_moveable);
			makeToast(msg, Toast.LENGTH_SHORT);
		}
		FinalHole finalHole = finalHoles.get(user);
		playerOnTheMove = user;
		restoreWhite();
		resetStick(this.moveGranted);
		if (this.moveGranted) {
			if (this.gameUI != null) {
				this.gameUI.playNotifySound();
			}
			timer.start();
			if (finalHole != null && finalHole.canChange) {
				disableStickControl();
				enableFinalHoleChange();
				setInfoMessage(R.string.game_choose_final_hole, ACTION_CHOSEN_FINAL_HOLE, false, null);
			} else {
				enableStickControl();
			}
		} else {
			// On the phone's turn the stick is locked and the AI shoots from its own thread, so
			// this method returns before the shot is made.
			disableStickControl();
			ai.aimAndShoot();
		}
		skipMoveFinish = false;
	}
	
	@Override
	void gameOver(UserInfo winner) {
		stopGame();
		MBilliardSettings settings = MBilliardSettings.getSettings();
		int matchesPlayed = settings.matchPlayed(false, winner == this.humanPlayer);
		if (this.gameUI != null) {
			if (winner == player1) {
				((LocalPoolGameUI) this.gameUI).playWinSound();
			} else {
				((LocalPoolGameUI) this.gameUI).playLooseSound();
			}
			if (matchesPlayed == 5) {
				((MBilliardBasicActivity) this.gameUI.getContext()).showRateDialog();
			} else {
				this.gameUI.showFullScreenAd();
			}
		}
		int msgResId = winner == this.humanPlayer ? R.string.game_over_winner : R.string.game_over_looser;
		setInfoMessage(msgResId, ACTION_START_GAME, winner == this.humanPlayer, null);
		disableStickControl();
	}
	
	@Override
	public void setGameUI(AbstractPoolGameUI gameUI) {
		super.setGameUI(gameUI);
		// Requires a non-null UI, whose context supplies the localized names that replace the
		// constructor's literals.
		humanPlayer.userName = gameUI.getContext().getString(R.string.singleplayer_you);
		phonePlayer.userName = gameUI.getContext().getString(R.string.singleplayer_phone);
	}
	
	// ================== AI PLAYER ================== 
	
	class AIPlayer {
		
		/**
		 * Advances only when a target was found; its parity drives the medium-level mistakes.
		 */
		private int shotNo = 1;
		
		void aimAndShoot() {
			new Thread (new Runnable () {
				public void run() {
					// && binds tighter than ||, so EASY errs on every shot, MEDIUM only on even
					// shot numbers, and any other level never errs on purpose.
					boolean makeMistakeOnPurpose = (VSPhoneGame.this.skillLevel == SkillLevel.EASY || 
													VSPhoneGame.this.skillLevel == SkillLevel.MEDIUM && AIPlayer.this.shotNo % 2 == 0);
					BallPocketingProjection targetBall = selectTargetBall();
					if (targetBall != null) {
						if (targetBall.ball == crna) {
							// Aiming at crna registers the phone's final hole, taken from the
							// second character of the hole's name parsed as a single digit.
							int holeIndex = Integer.parseInt("" + targetBall.hole.bname.charAt(1));
							finalHoles.put(phonePlayer, new FinalHole(holeIndex, true));
						}
						// The entry point lies one hole radius back from the hole centre, and the
						// target lies two ball radii behind the ball, away from that point, where
						// bijela's centre must be at contact. For a ball at (10,0) with radius 1
						// and an entry point at (20,0), the direction is (1,0) and the target is
						// (8,0).
						IBVector holeDir = getDirectionToHole(targetBall.hole);
						DPoint holeEntryPoint = new DPoint (targetBall.hole.position.x - holeDir.i * targetBall.hole.radius,
															targetBall.hole.position.y - holeDir.j * targetBall.hole.radius);
						IBVector holeToBall = new Segment(targetBall.ball.position, holeEntryPoint).getDirectionVector().normalize();
						double targetX = targetBall.ball.position.x - holeToBall.i * targetBall.ball.radius * 2.0;
						double targetY = targetBall.ball.position.y - holeToBall.j * targetBall.ball.radius * 2.0;
						if (makeMistakeOnPurpose) {
							// make mistake on purpose
							IBVector perpend = new IBVector(targetX - bijela.position.x, targetY - bijela.position.y).normalize().getPerpenicularVector1().inverse();
							float mistakeMaximum = 0.15f;
							// Math.random() is in [0,1), so the offset falls in [-0.15, -0.075);
							// pushed 0.05 further from zero, it lies in [-0.2, -0.125).
							float offset = (float) (Math.random() * (mistakeMaximum/2) - mistakeMaximum);
							offset += offset < 0 ? -0.05f : 0.05f;
							targetX += perpend.i * offset;
							targetY += perpend.j * offset;
						}
						// The stick points opposite the shot, and the 2000 ms pause keeps the aim
						// on screen; an interrupt only shortens it. The shot then reverses the
						// stick direction and scales it by 50.
						stick.direction = new IBVector(targetX - bijela.position.x, targetY - bijela.position.y).normalize().inverse();
						updatePointer();
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
						bijela.direction = stick.direction.inverse();
						makeMove(bijela.direction.i * 50, bijela.direction.j * 50, false);
						shotNo++;
					} else {
						// Without a target, both components fall in [0, 50), so the shot always
						// heads toward growing x and y.
						makeMove(Math.random() * 50, Math.random() * 50, false);
					}
				}
			}).start();
		}
		
		private BallPocketingProjection selectTargetBall() {
			List<BallPocketingProjection> candidateBalls = new ArrayList<BallPocketingProjection>();
			// A storage holding 7 balls leaves only crna as a candidate. Otherwise every ball of
			// the phone's type, or any ball when no type is set, except bijela and crna, is scored
			// for each reachable hole. A candidate's score adds the clearance of the path to the
			// hole to the clearance of bijela's path to the contact point.
			if (getPlayerBallStorage(player2).balls.size() == 7) {
				// Phone player can only pocket black now
				List<BallPocketingProjection> targetHoles = getPossibleTargetHoles(crna);
				for (BallPocketingProjection th : targetHoles) {
					double bijelaPassagePercent = getBallToBallPathPassPercentage(bijela, crna, th.hole);
					BallPocketingProjection bpp = new BallPocketingProjection(crna, th.hole, th.successPercentage + bijelaPassagePercent);
					candidateBalls.add(bpp);
				}
			} else {
				String bt = getPlayerBallsType(player2);
				for (Ball next : kugleNaStolu) {
					if (next == bijela || next == crna || bt != null && !next.bname.startsWith(bt)) {
						continue;
					}
					List<BallPocketingProjection> targetHoles = getPossibleTargetHoles(next);
					for (BallPocketingProjection th : targetHoles) {
						double bijelaPassagePercent = getBallToBallPathPassPercentage(bijela, next, th.hole);
						BallPocketingProjection bpp = new BallPocketingProjection(next, th.hole, th.successPercentage + bijelaPassagePercent);
						candidateBalls.add(bpp);
					}
				}
			}
			Collections.sort(candidateBalls);
			BallPocketingProjection out = null;
			if (candidateBalls.size() > 0) {
				BallPocketingProjection bestCandidate = candidateBalls.get(0);
				// Only an exact top score of 4 triggers the tie-break, which keeps the candidate
				// at that score whose ball and hole lie at the smallest angle as seen from bijela.
				if (bestCandidate.successPercentage == 4) {
					// If there are multiple options with highest success percentage, select the one closest to purposed direction
					double smallestAngle = 360;
					for (BallPocketingProjection next : candidateBalls) {
						if (next.successPercentage < 4) {
							continue;
						}
						IBVector whiteToBall = new Segment(bijela.position, next.ball.position).getDirectionVector();
						IBVector whiteToHole = new Segment(bijela.position, next.hole.position).getDirectionVector();
						double angle = whiteToBall.getAngleWith(whiteToHole);
						if (angle < smallestAngle) {
							smallestAngle = angle;
							out = next;
						}
					}
				} else {
					out = bestCandidate;
				}
			}
			return out;
		}
		
		public List<BallPocketingProjection> getPossibleTargetHoles(Ball ball) {
			IBVector whiteToBall = new IBVector(ball.position.x - bijela.position.x, ball.position.y - bijela.position.y);
			List<BallPocketingProjection> targetHoles = new ArrayList<BallPocketingProjection>();
			for (Ball hole : crneRupe) {
				Segment ballToHole = new Segment(ball.position, hole.position);
				if (IBMath.toDegrees(Math.abs(whiteToBall.getAngleWith(ballToHole.getDirectionVector()))) < 90) {
					// Hole lies beyond the ball as seen from the white
					double pathPassagePerc = getBallToBallPathPassPercentage(ball, hole);
					targetHoles.add(new BallPocketingProjection(ball, hole, pathPassagePerc));
				}
			}
			return targetHoles;
		}
		
		/**
		 * Returns the smallest distance from any other ball to the path, capped at twice ball1's
		 * radius, so a clear path scores exactly that cap. When a hole is given, the path ends at
		 * the contact point behind ball2 instead of at ball2's centre.
		 */
		private double getBallToBallPathPassPercentage(Ball ball1, Ball ball2, Ball ... holeAr) {
			DPoint endPoint = ball2.position;
			if (holeAr != null && holeAr.length > 0) {
				Ball hole = holeAr[0];
				IBVector holeDir = getDirectionToHole(hole);
				DPoint holeEntryPoint = new DPoint (hole.position.x - holeDir.i * hole.radius,
						hole.position.y - holeDir.j * hole.radius);
				IBVector holeToBall = new Segment(ball2.position, holeEntryPoint).getDirectionVector().normalize();
				double targetX = ball2.position.x - holeToBall.i * ball2.radius * 2.0;
				double targetY = ball2.position.y - holeToBall.j * ball2.radius * 2.0;
				endPoint = new DPoint(targetX, targetY);
			}
			Segment ballToHole = new Segment(ball1.position, endPoint);
			double closestToPath = ball1.radius * 2.0;
			for (Ball other : kugleNaStolu) {
				if (other == ball1 || other == ball2) {
					continue;
				}
				double dist = other.position.getDistanceFromSegment(ballToHole);
				if (dist < closestToPath) {
					closestToPath = dist;
				}
			}
			return closestToPath;
		}
		
		class BallPocketingProjection implements Comparable {
			
			public Ball ball;
			public Ball hole;
			public double successPercentage = 0;
			
			BallPocketingProjection(Ball ball, Ball hole, double successPercentage) {
				this.ball = ball;
				this.hole = hole;
				this.successPercentage = successPercentage;
			}


			@Override
			public int compareTo(Object o) {
				BallPocketingProjection other = (BallPocketingProjection) o;
				// Sorts by descending score: with this at 3.5 and other at 3.9 the result is 3900
				// - 3500 = 400, so this goes later. Scores closer than 0.001 can compare equal
				// after truncation to int.
				return (int) (other.successPercentage * 1000 - this.successPercentage * 1000);
			}
			
		};
		
	}


	public SkillLevel getSkillLevel() {
		return skillLevel;
	}
	

	
}
