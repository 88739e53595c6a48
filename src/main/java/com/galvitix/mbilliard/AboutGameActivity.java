/*
 * Shows the about screen and wires its three buttons, each of which first plays the shared click
 * sound through MBilliard.playClickSound. One button closes the activity, and the other two hand a
 * web address to the system as a view intent, so that an installed browser or app opens it.
 */
package com.galvitix.mbilliard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galvitix.billiards.pool.R;

public class AboutGameActivity extends MBilliardBasicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		
		findViewById(R.id.aboutbacktomm).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MBilliard.playClickSound();
				// finish returns to whatever activity started this one.
				finish();
			}});
		
		findViewById(R.id.playmbg).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MBilliard.playClickSound();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example"));
				startActivity(browserIntent);
			}});
			
		
		findViewById(R.id.playfb).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				MBilliard.playClickSound();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplegame"));
				startActivity(browserIntent);
			}});
	}

}
