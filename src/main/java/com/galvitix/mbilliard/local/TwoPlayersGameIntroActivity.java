/*
 * Collects the two player names and checks them, then a background task replaces the shared game,
 * saves the names and opens the match screen. The names are read from and written to the same
 * preference file that the match activity falls back on, so a restarted process rebuilds the game
 * with the last names. The task reference both blocks a second start and lets onStop cancel it.
 */
package com.galvitix.mbilliard.local;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;

public class TwoPlayersGameIntroActivity extends MBilliardBasicActivity {
	
	private AsyncTask initTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.twoplayers);
		SharedPreferences settings = this.getSettings();

		((TextView) this.findViewById(R.id.player1)).setText(settings.getString("player1", getString(R.string.twoplayers_player1_name)));
		((TextView) this.findViewById(R.id.player2)).setText(settings.getString("player2", getString(R.string.twoplayers_player2_name)));
		
		this.findViewById(R.id.twoplayersstart).setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				MBilliard.playClickSound();
				String player1 = ((TextView) TwoPlayersGameIntroActivity.this.findViewById(R.id.player1)).getText().toString();
				String player2 = ((TextView) TwoPlayersGameIntroActivity.this.findViewById(R.id.player2)).getText().toString();
				// Each name needs at least three characters once surrounding spaces are trimmed.
				// The first failing name is reported in the status view and nothing starts.
				if (player1 == null || player1.trim().length() < 3) {
					((TextView) TwoPlayersGameIntroActivity.this.findViewById(R.id.twoplayersstatus)).setText(TwoPlayersGameIntroActivity.this.getString(R.string.twoplayers_player1_illegal));	
				} else if (player2 == null || player2.trim().length() < 3) {
					((TextView) TwoPlayersGameIntroActivity.this.findViewById(R.id.twoplayersstatus)).setText(TwoPlayersGameIntroActivity.this.getString(R.string.twoplayers_player2_illegal));					
				} else {
					// The null check and the disabled button stop repeated taps from launching a
					// second task.
					if (TwoPlayersGameIntroActivity.this.initTask == null) {
						TwoPlayersGameIntroActivity.this.initTask = new StartTwoPlayersGameTask().execute(player1, player2);
						TwoPlayersGameIntroActivity.this.findViewById(R.id.twoplayersstart).setEnabled(false);
					}
				}
			}
		});
		
		this.findViewById(R.id.twoplayerscancel).setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				MBilliard.playClickSound();
				finish();
			}
		});
		
	}
	
	protected void onStop() {
		super.onStop();
		dismissStartTaskIfActive();
	}
	
	private void dismissStartTaskIfActive() {
		// cancel(true) can interrupt the task, but the task checks isCancelled only after the game
		// is built and the names are committed. A late cancel therefore still leaves the new game
		// in place without opening the screen.
		if (initTask != null) {
			initTask.cancel(true);
			initTask = null;
		}
	}
	
	private SharedPreferences getSettings() {
		return getSharedPreferences(MBilliardSettings.settingsKey + ".twoplayers", MBilliardBasicActivity.MODE_PRIVATE);
	}
	
	private class StartTwoPlayersGameTask extends AsyncTask<String, Integer, Boolean> {
			protected Boolean doInBackground(String... params) {
				// The old game is disposed before the static field is overwritten, and commit
				// writes the names synchronously before the match screen can read them.
				if(TwoPlayersGameActivity.game != null) {
					TwoPlayersGameActivity.game.dispose();
				}
				String player1Name = params[0];
				String player2Name = params[1];
				TwoPlayersGameActivity.game = new TwoPlayersGame(player1Name, player2Name);
				TwoPlayersGameActivity.game.init();
				Intent twoPlayersGameIntent = new Intent(TwoPlayersGameIntroActivity.this, TwoPlayersGameActivity.class);
				SharedPreferences settings = getSettings();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("player1", player1Name);
				editor.putString("player2", player2Name);
				editor.commit();
				if (isCancelled()) {
					return false;
				}
				startActivity(twoPlayersGameIntent);
				finish();
				return true;
			}
		}
}
