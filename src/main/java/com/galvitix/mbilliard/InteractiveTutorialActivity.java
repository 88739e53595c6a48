/*
 * Shows an initialising message and builds the InteractiveTutorial on an AsyncTask worker. Then,
 * on the UI thread, it wraps the tutorial in an InteractiveTutorialUI and makes that the content
 * view. The interactiveTutorial field is shared by the worker, the UI-thread runnable and
 * onDestroy, which cancels the task and disposes the tutorial, so each side checks the field or
 * the cancel flag before using it.
 */
package com.galvitix.mbilliard;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

public class InteractiveTutorialActivity extends MBilliardBasicActivity {

	private InteractiveTutorial interactiveTutorial;
	private InteractiveTutorialUI tutorialUI;

	private AsyncTask startTutorialTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simplemsg);
		((TextView)findViewById(R.id.msgtxt)).setText(MBilliard.getL18nString(R.string.tutorial_initializing));
		
		startTutorialTask = new StartTutorialTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(startTutorialTask != null){
			if(!startTutorialTask.isCancelled())
				startTutorialTask.cancel(true);
			startTutorialTask = null;
		}
		
		if(interactiveTutorial != null){
			interactiveTutorial.dispose();
			interactiveTutorial = null;	
		}
	}

	private class StartTutorialTask extends AsyncTask<String, Integer, Boolean> {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected Boolean doInBackground(String... params) {

			Class nextActivityClass = null;
			
			try{
			// An optional nextActivityClass extra is passed on to the tutorial UI; without it,
			// null is passed.
			if(getIntent().getExtras() != null
					&& getIntent().getExtras().containsKey("nextActivityClass"))
				nextActivityClass = (Class) getIntent().getExtras().get("nextActivityClass");

			InteractiveTutorial tutorial = new InteractiveTutorial();
			interactiveTutorial = tutorial;
			// Built after onDestroy cancelled the task: disposed here, as onDestroy could not.
			if (isCancelled()) {
				tutorial.dispose();
				return false;
			}

			final Class finalNextActivityClass = nextActivityClass;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (interactiveTutorial == null) return; // the activity is destroyed
					tutorialUI = new InteractiveTutorialUI(InteractiveTutorialActivity.this,
							interactiveTutorial, finalNextActivityClass);
					interactiveTutorial.setGameUI(tutorialUI);
					setContentView(tutorialUI);
					// Stick control starts disabled; InteractiveTutorial.startAimPractice is what
					// enables it.
					tutorialUI.disableStickControl();
				}
			});
			} catch(Exception e){
				e.printStackTrace();
			}
			// Returns true even when the try block failed; the exception is only printed.
			return true;
		}
	}
}
