package com.galvitix.mbilliard;

import android.os.Bundle;
import android.view.View;

import com.galvitix.billiards.pool.R;

/**
 * The activity is used once the user used his limits
 * 
 */
public class MatchLimitActivity extends MBilliardBasicActivity {

	/* Called when the activity is first created */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.matchlimit);
		// Going back only closes this screen and returns to whichever screen opened it.
		findViewById(R.id.limitbacktomm).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MBilliard.playClickSound();
						finish();
					}
				});

	}

}
