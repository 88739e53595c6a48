/*
 * Runs a local match for two people sharing one device: each turn hands the stick to the named
 * player, and the end of a match plays a sound, counts the match, and shows either a rating dialog
 * or a full-screen ad.
 */
package com.galvitix.mbilliard.local;

import android.widget.Toast;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.online.UserInfo;

public class TwoPlayersGame extends LocalGame {
	
	public TwoPlayersGame (String player1Name, String player2Name) {
		player1.userName = player1Name;
		player2.userName = player2Name;
	}
	
	@Override
	void grantMove(UserInfo user, boolean whiteInHand) {
		stopRunning();
		this.whiteMoveable = whiteInHand;
		setStatusMessage(R.string.game_status_on_move, user.userName);
		if (this.whiteMoveable && this.gameUI != null) {
			String msg = this.gameUI.getContext().getString(R.string.twoplayers_white_moveable, user.userName);
			makeToast(msg, Toast.LENGTH_SHORT);
		}
		FinalHole finalHole = finalHoles.get(user);
		if (this.gameUI != null) {
			// playerOnTheMove still names the previous player until it is reassigned below, so a
			// change of player rings the bell and a repeated turn plays the notify sound.
			if (this.playerOnTheMove != user) {
				this.gameUI.playBellSound();
			} else {
				this.gameUI.playNotifySound();
			}
		}
		playerOnTheMove = user;
		restoreWhite();
		resetStick(true);
		timer.start();
		// A player who may still change the final hole must pick it before the stick is enabled.
		if (finalHole != null && finalHole.canChange) {
			disableStickControl();
			enableFinalHoleChange();
			setInfoMessage(R.string.game_choose_final_hole, ACTION_CHOSEN_FINAL_HOLE, false, null);
		} else {
			enableStickControl();
		}
		skipMoveFinish = false;
	}
	
	@Override
	void gameOver(UserInfo winner) {
		stopGame();
		MBilliardSettings settings = MBilliardSettings.getSettings();
		int matchesPlayed = settings.matchPlayed(false, winner == playerOnTheMove);
		if (this.gameUI != null) {
			if (winner == playerOnTheMove) {
				((LocalPoolGameUI) this.gameUI).playWinSound();
			} else {
				((LocalPoolGameUI) this.gameUI).playLooseSound();
			}
			// The rating dialog appears only when the settings return a count of exactly 5;
			// otherwise an ad is shown.
			if (matchesPlayed == 5) {
				((MBilliardBasicActivity) this.gameUI.getContext()).showRateDialog();
			} else {
				this.gameUI.showFullScreenAd();
			}
		}
		setInfoMessage(R.string.game_over, ACTION_START_GAME, winner == playerOnTheMove, winner);
		disableStickControl();
	}
	
}
