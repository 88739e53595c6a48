/*
 * Hosts the two-player match screen. The game lives in a static field so it outlives this
 * activity, the view built in onStart is attached to it, and the lifecycle callbacks only flip its
 * paused flag. The game is discarded only through disposeExistingGame, which the exit dialog calls
 * before finishing.
 */
package com.galvitix.mbilliard.local;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;

public class TwoPlayersGameActivity extends MBilliardBasicActivity {
	
	/**
	 * This static field holds the game between activities; the intro activity's background task
	 * creates it before this activity starts, or onCreate when the process was started anew.
	 */
	public static TwoPlayersGame game = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);

		// A new process has no game: it is built again from the names the intro stored.
		if (game == null) {
			// The preference file name and the player1/player2 keys must match the ones the intro
			// activity writes; otherwise the default names from resources are used.
			SharedPreferences names = getSharedPreferences(MBilliardSettings.settingsKey + ".twoplayers", MODE_PRIVATE);
			game = new TwoPlayersGame(names.getString("player1", getString(R.string.twoplayers_player1_name)),
					names.getString("player2", getString(R.string.twoplayers_player2_name)));
			game.init();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A fresh view is built on every start and replaces whatever the holder contained, so the
		// holder keeps a single game view bound to the current activity.
		LocalPoolGameUI gameUI = new LocalPoolGameUI(this, game, MBilliardSettings.getSettings().isShotGuideEnabled());
		game.setGameUI(gameUI);
		RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.gameHolder);
		rl.removeAllViews();
		rl.addView(gameUI);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (game != null) {
			game.paused = false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (game != null) {
			game.paused = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy() {
		// Destroying the activity only pauses the game; the game stays in the static field until
		// disposeExistingGame runs.
		super.onDestroy();
		if (game != null) {
			game.paused = true;
		}
	}
	
	public static void disposeExistingGame() {
		if (game != null) {
			game.dispose();
			game = null;
		}
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}
	
	private void showExitDialog () {
		// The dialog is posted to the UI thread and skipped while the activity is finishing. Any
		// open dialog is dismissed before the new one is stored in the shared dialog field, so
		// only one is shown.
		this.runOnUiThread (new Runnable () {
			public void run () {
				if (!isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TwoPlayersGameActivity.this);
					builder.setTitle(null);
					builder.setMessage(MBilliard.getL18nString(R.string.game_exit_match_question));
					builder.setPositiveButton(MBilliard.getL18nString(R.string.game_exit_yes), new DialogInterface.OnClickListener () {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dismissDialogIfActive();
							disposeExistingGame(); // the match ends with this screen
							finish();
						}
					});
					builder.setNegativeButton(MBilliard.getL18nString(R.string.game_exit_no), new DialogInterface.OnClickListener () {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							dismissDialogIfActive();
						}
					});
					dismissDialogIfActive();
					dialog = builder.create();
					dialog.show();
				}
			}
		});
	}
}
