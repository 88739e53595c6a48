/*
 * Lets the player pick the opponent skill for a game against the phone, then builds that game off
 * the UI thread and opens the game activity. The chooser view starts at the level saved in private
 * preferences, MEDIUM by default. Play starts one background task, which saves the chosen level,
 * replaces the static game held by VSPhoneGameActivity and initializes it, then launches the game
 * and closes this screen unless it was cancelled. initTask blocks a second task while one exists,
 * and onStop cancels and clears it.
 */
package com.galvitix.mbilliard.local;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;

public class PhoneSkillActivity extends MBilliardBasicActivity {
	
	private PhoneSkillView chooser = null;
	private AsyncTask initTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phoneskill);
		
		chooser = new PhoneSkillView(this);
		String level = getSharedPreferences(MBilliardSettings.settingsKey+".vsphone", MODE_PRIVATE).getString("level", SkillLevel.MEDIUM.name());
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		SkillLevel skillLevel = SkillLevel.valueOf(level);
		chooser.setSkillLevel(skillLevel);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.chooserpanel);
		layout.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		chooser.setLayoutParams(lp);
		layout.addView(chooser);
		
		findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The null check makes repeated taps start only one task.
				if (initTask == null) {
					MBilliard.playClickSound();
					initTask = new StartVSPhoneGameTask().execute();
				}
			}
			
		});
		
		findViewById(R.id.vsphonebacktomm).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MBilliard.playClickSound();
				finish();
			}
			
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling flags the task; doInBackground then builds its game but does not start the
		// game activity. A tap on Play after coming back starts a new task.
		if (initTask != null) {
			initTask.cancel(true);
			initTask = null;
		}
	}
	
	private class StartVSPhoneGameTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Any previous game is disposed before the static reference is replaced.
			if (VSPhoneGameActivity.game != null) {
				VSPhoneGameActivity.game.dispose();
			}
			
			String level = chooser.getSkillLevel().name();
			// commit writes synchronously, which is acceptable here because this runs on the
			// background thread.
			getSharedPreferences(MBilliardSettings.settingsKey+".vsphone", MODE_PRIVATE).edit().putString("level", level).commit();
			
			SkillLevel skillLevel = SkillLevel.valueOf(level);
			
			VSPhoneGameActivity.game = new VSPhoneGame(skillLevel);
			VSPhoneGameActivity.game.init();
			// Cancellation is checked only after init has finished, so a cancelled task still
			// builds its game.
			if (isCancelled()) {
				return false;
			}
			
			Intent singlePlayIntent = new Intent(PhoneSkillActivity.this, VSPhoneGameActivity.class);
			startActivity(singlePlayIntent);
			finish();
 			
			return true;
		}
	}

}
