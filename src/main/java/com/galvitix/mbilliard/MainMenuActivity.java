/*
 * Shows the main menu and routes each button to its screen. Each play option first checks whether
 * the tutorial is finished and, if not, opens the tutorial carrying the screen to reach
 * afterwards; online play goes to the room list only when a logged-in player is stored in settings
 * and to the player profile otherwise. Each start runs a background task that disposes any
 * leftover local games, and stopping cancels it. Back opens an exit dialog whose confirm button
 * sends the user to the home screen and broadcasts a logout action.
 */
package com.galvitix.mbilliard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.local.PhoneSkillActivity;
import com.galvitix.mbilliard.local.TwoPlayersGameActivity;
import com.galvitix.mbilliard.local.TwoPlayersGameIntroActivity;
import com.galvitix.mbilliard.local.VSPhoneGameActivity;
import com.galvitix.mbilliard.online.PlayerProfileActivity;
import com.galvitix.mbilliard.online.RoomListActivity;

/**
 * Activity for the main menu screen
 * 
 */
public class MainMenuActivity extends MBilliardBasicActivity {
	private ViewGroup adsLayer = null;
	/**
	 * Holds the running task so onStop can cancel it and drop the reference.
	 */
	private AsyncTask initTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		adsLayer = (ViewGroup) findViewById(R.id.adsLayer);
		findViewById(R.id.mmlogo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MBilliard.playClickSound();
				Intent aboutGame = new Intent(MainMenuActivity.this, AboutGameActivity.class);
				startActivity(aboutGame);
			}
		});
		findViewById(R.id.mm_single_play).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MBilliard.playClickSound();
						// starting a new one player game
						if(MBilliardSettings.getSettings().isTutorialFinished()) {
							Intent skillChoose = new Intent(
									MainMenuActivity.this,
									PhoneSkillActivity.class);
							startActivity(skillChoose);
						} else {
							startTutorial(PhoneSkillActivity.class);
						}

					}
				});

		findViewById(R.id.mm_two_players).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MBilliard.playClickSound();
				// starting a new two player game on the same device
				if(MBilliardSettings.getSettings().isTutorialFinished()) {
					Intent twoPlayersIntent = new Intent(MainMenuActivity.this, TwoPlayersGameIntroActivity.class);
					startActivity(twoPlayersIntent);
				} else {
					startTutorial(TwoPlayersGameIntroActivity.class);
				}
			}
		});

		findViewById(R.id.mm_multi_play).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MBilliard.playClickSound();
						if(MBilliardSettings.getSettings().isTutorialFinished()) {
							// A stored logged-in player from settings decides whether the room
							// list can open directly.
							if(MBilliardSettings.getSettings().getLoggedInPlayer() != null) {
								Intent roomListIntent = new Intent(MainMenuActivity.this, RoomListActivity.class);
								startActivity(roomListIntent);
							} else {
								Intent loginOptionsIntent = new Intent(MainMenuActivity.this, PlayerProfileActivity.class);
								startActivity(loginOptionsIntent);
							}
						} else {
							startTutorial(PlayerProfileActivity.class);
						}
					}
				});

		findViewById(R.id.settingsbtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MBilliard.playClickSound();
						// opening the settings screen
						Intent settingsActivity = new Intent(
								MainMenuActivity.this, SettingsActivity.class);
						startActivity(settingsActivity);
						// The menu finishes itself, so it does not stay beneath the settings
						// screen on the back stack.
						finish();
					}
				});
	}

	/**
	 * A Class object is Serializable, so it can travel as an intent extra; it names the screen to
	 * open after the tutorial.
	 */
	private void startTutorial(Class nextActivityClass) {
		Intent tutorialActivity = new Intent(this, InteractiveTutorialActivity.class);
		tutorialActivity.putExtra("nextActivityClass", nextActivityClass);
		startActivity(tutorialActivity);
	}

	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A fresh task each start means every return to the menu disposes games left over from an
		// earlier visit.
		initTask = new InitTask().execute();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(initTask != null) {
			initTask.cancel(true);
			initTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Failures while removing ad views are printed and ignored so that super.onDestroy still
		// runs.
		try {
			adsLayer.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void showExitDialog() {
		//asking if you want to quit game
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Building and showing a dialog on an activity that is already closing is skipped.
				if(!isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);

					builder.setTitle(null);
					builder.setMessage(MBilliard.getL18nString(R.string.game_exit_game_question));
					builder.setPositiveButton(MBilliard.getL18nString(R.string.game_exit_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dismissDialogIfActive();
							// Starting the home screen with CLEAR_TOP moves the user to the
							// launcher instead of finishing this activity.
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(startMain);

							Intent broadcastIntent = new Intent();
							// The custom logout action is broadcast so any receivers registered
							// for it elsewhere in the app can react to the exit.
							broadcastIntent.setAction("com.galvitix.ACTION_LOGOUT");
							sendBroadcast(broadcastIntent);
						}
					});
					builder.setNegativeButton(MBilliard.getL18nString(R.string.game_exit_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							dismissDialogIfActive();
						}
					});
					// Any dialog still held is dismissed before the field is replaced with the new
					// one.
					dismissDialogIfActive();
					dialog = builder.create();
					dialog.show();
				}
			}
		});
	}

	/**
	 * Disposes the existing two-player and versus-phone games on a background thread, keeping that
	 * work off the UI thread.
	 */
	private class InitTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			TwoPlayersGameActivity.disposeExistingGame();
			VSPhoneGameActivity.disposeExistingGame();
			return true;
		}

	}
}
