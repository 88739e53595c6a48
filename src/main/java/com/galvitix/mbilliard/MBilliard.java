/*
 * Splash activity that checks external storage, loads shared game assets and then opens the main
 * menu. onCreate shows the normal layout when writable storage exists, or otherwise a no-storage
 * layout whose button closes the activity. onStart then runs SplashTimeoutTask, which loads
 * settings, sounds and bitmaps into static fields of AbstractPoolGameUI and MultiPlayerGameUI. The
 * task waits one second, starts MainMenuActivity and finishes the activity, while onStop cancels
 * it. The static helpers route all sound loading and playing through one shared SoundPool, and
 * turn drawables into bitmaps.
 */
package com.galvitix.mbilliard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.local.SkillLevel;
import com.galvitix.mbilliard.local.VSPhoneGame;
import com.galvitix.mbilliard.online.MultiPlayerGameUI;

public class MBilliard 
extends Activity {
	
    public static boolean soundsOn = true;
    
    /**
     * Set in onCreate only when storage is usable; otherwise it stays 0.
     */
    public static long appStartTime = 0;
    
    /**
     * A single pool with at most 3 sounds playing at once; every ID from loadSound refers to this
     * pool.
     */
    private static SoundPool soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
    
    /**
     * Stays 0 until the background task loads the click sound, so playClickSound passes 0 before
     * then.
     */
    public static int clickSound = 0;
    
	/**
	 * ARGB_8888 keeps alpha at 4 bytes per pixel, while RGB_565 has no alpha and uses 2 bytes; the
	 * one-argument loadBitmap uses the 565 format.
	 */
	public final static Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

	public final static Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
    
    
    private SplashTimeoutTask splashTimeoutTask = null;
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Requires write access, so read-only storage shows the no-storage screen.
    	if(hasStorage(true)) {
    		setContentView(R.layout.main);  	
			appStartTime = System.currentTimeMillis();
    	}
    	else {
    		setContentView(R.layout.nosdcard);  	
			findViewById(R.id.nosdcardbacktomm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MBilliard.this.finish();
				}
			});
    	}
    	PackageInfo pInfo;
		try {
			// Any failure here is only printed, including a null view when the current layout
			// lacks appVersion.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);	  
			((TextView)findViewById(R.id.appVersion)).setText("Version: " + pInfo.versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    

    @Override
    protected void onStart() {
    	super.onStart();
        // The same check as onCreate, so no loading starts behind the no-storage screen.
        if(hasStorage(true)) {
	    	splashTimeoutTask = new SplashTimeoutTask();
	    	splashTimeoutTask.execute();            
        }
    }
    
    
    @Override
    protected void onStop() {
    	super.onStop();
        // Stopping cancels loading. cancel(true) interrupts the worker, so its one-second sleep
        // ends early and the main menu is not opened; the next start loads again.
        if(splashTimeoutTask != null && !splashTimeoutTask.isCancelled()) {
        	splashTimeoutTask.cancel(true);
        	splashTimeoutTask = null;
        }        	
    }
    
	/**
	 * Loads resources in the background, then opens the main menu.
	 *
	 */
	private class SplashTimeoutTask
	extends AsyncTask<String, Integer, Boolean> {
			
		
		/**
		 * Settings are read before any sound is loaded, and all assets are stored in static fields
		 * before the main menu opens, so later screens can assume they exist.
		 */
		protected Boolean doInBackground(String... msg) { 
			try {				
				NotificationService.removeNotification(MBilliard.this);
				
				startService(new Intent(MBilliard.this, NotificationService.class));

			    MBilliardSettings.getSettings();
			    clickSound = soundPool.load(MBilliard.this, R.raw.click, 1);	    	
		    	// The table goes through loadBitmap and so has no transparency; the other images
		    	// keep the decoder's default format.
		    	AbstractPoolGameUI.poolTableImgOriginal = loadBitmap(getResources().getDrawable(R.drawable.table));    	
		    	AbstractPoolGameUI.sliderTrack = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.sliderbg);    
		    	AbstractPoolGameUI.sliderThumb = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.slider);
		    	AbstractPoolGameUI.rotLeft = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.rotateleft);    
		    	AbstractPoolGameUI.rotRight = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.rotateright);
		    	AbstractPoolGameUI.moveWhite = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.move);    
		    	AbstractPoolGameUI.doneBtn = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.done);    
		    	AbstractPoolGameUI.stickImg = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.stap);
		    	AbstractPoolGameUI.fullBallsIcon = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.pune);
		    	AbstractPoolGameUI.stripedBallsIcon = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.sarene);
		    	AbstractPoolGameUI.bgGreenImg = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.bg_green);
		    	MultiPlayerGameUI.timerBgImg = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.timerbg);
		    	MultiPlayerGameUI.timerBarImg = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.timerbar);
		    	MultiPlayerGameUI.timerIconImg = BitmapFactory.decodeResource(MBilliard.this.getResources(), R.drawable.timericon);
		    	
		    	MultiPlayerGameUI.soundWin = MBilliard.loadSound(MBilliard.this, R.raw.applause);
		    	MultiPlayerGameUI.soundLose = MBilliard.loadSound(MBilliard.this, R.raw.aaa);
		    	AbstractPoolGameUI.soundRebound = MBilliard.loadSound(MBilliard.this, R.raw.rebound2);
		    	AbstractPoolGameUI.soundBallHit = MBilliard.loadSound(MBilliard.this, R.raw.hitotherball2);
		    	AbstractPoolGameUI.soundBallDrop = MBilliard.loadSound(MBilliard.this, R.raw.balldropin);
		    	AbstractPoolGameUI.soundWhiteHit = MBilliard.loadSound(MBilliard.this, R.raw.hitwhiteball2);
		    	AbstractPoolGameUI.soundNotify = MBilliard.loadSound(MBilliard.this, R.raw.blop);
		    	AbstractPoolGameUI.soundBell = MBilliard.loadSound(MBilliard.this, R.raw.ding);
		    	
		    	// The object is created and disposed right away and is not kept.
		    	VSPhoneGame phoneGameObj = new VSPhoneGame(SkillLevel.EASY);
		    	phoneGameObj.dispose();
		    	
				try {
					// Adds a fixed one-second pause after loading; an interrupt from cancel(true)
					// lands in the empty catch.
					Thread.sleep(1000);
				}
				catch(Exception e) {
					//ignore
				}
				// Checked after the pause, so a cancel during loading or sleeping skips opening
				// the menu.
				if (isCancelled()) {
					return false;
				}
				// startActivity and finish are called from the background thread. Unless cancelled,
				// the result is true, even after an error.
				Intent mainMenu = new Intent(MBilliard.this, MainMenuActivity.class);
				startActivity(mainMenu);
				MBilliard.this.finish();
			}
			catch(Exception e) {
				Log.e("MBilliard", "Error starting app!", e);
				// On any error the splash closes without opening the main menu.
				MBilliard.this.finish();
			}
			return true;
				
		}
		protected void onProgressUpdate(Integer... progress) {			
		}
		
		protected void onPostExecute(Boolean result) {			
		}				
	}
	
    /**
     * SoundPool loads asynchronously, so playing the returned ID straight away may stay silent
     * until loading completes.
     */
    public static int loadSound(Context ctx, int resId) {
    	return soundPool.load(ctx, resId, 1);    	
    }
    
    /**
     * Plays with priority 1, loop 0 (once) and rate 1f (normal speed); nothing plays while
     * MBilliardSettings.soundsOn is false.
     */
    public static void playSound(int soundId, float volLeft, float volRight) {
    	if(MBilliardSettings.soundsOn) {
    		soundPool.play(soundId, volLeft, volRight, 1, 0, 1f);
    	}
    }
    
    

	/**
	 * Check is the the external storage usable
	 * 
	 * @param requireWriteAccess - whether the storage must be writable
	 * @return true if the external storage is mounted (read-only counts only if requireWriteAccess==false), false otherwise.
	 */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means readable and writable, while MEDIA_MOUNTED_READ_ONLY is accepted
        // only when requireWriteAccess is false.
        return Environment.MEDIA_MOUNTED.equals(state) ||(!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
    
    
	/**
	 * Play click sound
	 * 
	 */
    public static void playClickSound() {
    	playSound(clickSound, 1, 1);
    }
    

	/**
	 * Get localized string
	 * 
	 */
    public static String getL18nString(int resId, Object ... args) {
    	return NotificationService.getL18nString(resId, args);	
    }
    
	
	/**
	 * Helper for loading bitmap from sprite
	 * 
	 * @param sprite
	 * @param bitmapConfig
	 */
    public static Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {    	
    	// The bitmap takes the drawable's intrinsic size; a drawable without one reports -1, and
    	// createBitmap then throws.
    	int width = sprite.getIntrinsicWidth();
    	int height = sprite.getIntrinsicHeight();  
    	Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
    	Canvas canvas = new Canvas(bitmap);
    	// Bounds must be set before drawing, or the drawable would not fill the new bitmap.
    	sprite.setBounds(0, 0, width, height);
    	sprite.draw(canvas);
    	return bitmap;
    }
    
    

	/**
	 * Helper for loading bitmap from sprite
	 * 
	 * @param sprite
	 */
    public static Bitmap loadBitmap(Drawable sprite) { 	
    	return loadBitmap(sprite, FAST_BITMAP_CONFIG);	    
    }
    
    
}
