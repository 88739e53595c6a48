/*
 * Runs a one-player match against the phone, keeping the VSPhoneGame in a static field so it
 * outlives activity instances. onCreate builds and initialises the game only when none exists,
 * onStart attaches a fresh LocalPoolGameUI to it, and onResume/onPause toggle its paused flag. The
 * game is disposed and cleared only through disposeExistingGame, which the exit dialog's confirm
 * button calls before finishing the activity.
 */
package com.galvitix.mbilliard.local;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;

public class VSPhoneGameActivity extends MBilliardBasicActivity {

	/**
	 * Shared across activity instances; null means no match is in progress.
	 */
	public static VSPhoneGame game = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		this.setContentView(R.layout.game);

		// One Player vs. Phone
		if (game == null) {
			SharedPreferences preferences = getSharedPreferences(MBilliardSettings.settingsKey
					+ ".vsphone", Context.MODE_PRIVATE);
			String levelStr = preferences.getString("level", SkillLevel.MEDIUM.name());
			// valueOf throws IllegalArgumentException if the stored text is not a SkillLevel
			// constant name; with no stored value MEDIUM is used.
			SkillLevel level = SkillLevel.valueOf(levelStr);
			game = new VSPhoneGame(level);
			game.init();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();


		LocalPoolGameUI gameUI = new LocalPoolGameUI(this, game,
				MBilliardSettings.getSettings().isShotGuideEnabled());
		game.setGameUI(gameUI);


		RelativeLayout rl = (RelativeLayout) findViewById(R.id.gameHolder);
		// Clearing first keeps a single UI view in the holder when onStart runs again after a
		// stop.
		rl.removeAllViews();
		rl.addView(gameUI);
	}


	@Override
	protected void onResume() {
		super.onResume();


		if (game != null)
            game.paused = false;
	}


	@Override
	protected void onPause() {
		super.onPause();


		if (game != null)
            game.paused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();


	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (game != null)
            game.paused = true;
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
	
	private void showExitDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips showing a dialog on an activity that is already closing.
				if (!isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							VSPhoneGameActivity.this);
					builder.setTitle(null);
					builder.setMessage(MBilliard
							.getL18nString(R.string.game_exit_match_question));
					builder.setPositiveButton(MBilliard
							.getL18nString(R.string.game_exit_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dismissDialogIfActive();
									// the match ends with this screen
									disposeExistingGame();
									VSPhoneGameActivity.this.finish();
								}
							});
					builder.setNegativeButton(MBilliard
							.getL18nString(R.string.game_exit_no),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dismissDialogIfActive();
								}
							});
					// Closes any previously shown dialog so only one is open at a time.
					dismissDialogIfActive();
					dialog = builder.create();
					dialog.show();
				}
			}
		});
	}
}
