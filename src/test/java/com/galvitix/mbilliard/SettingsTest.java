/*
 * Drives SettingsActivity through Robolectric: the version label, the language spinner, the sound
 * checkbox, and the tutorial and back buttons. Spinner selections reach their listener through the
 * main looper, so the language test idles the looper around setSelection. The sound test loads the
 * click into MBilliard's static SoundPool and uses its shadow to see whether playClickSound
 * actually played anything.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSoundPool;

/** Job 4: language, sounds, tutorial, back and version on the settings screen. */
public class SettingsTest extends AppTestBase {

	@Test
	public void languageIsStoredAppliedAndScreenReopened() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("GP 1.0", ((TextView) settings.findViewById(R.id.appVersion)).getText().toString());
		Spinner languages = (Spinner) settings.findViewById(R.id.languages);
		// This runs the pending work from setup first, so the idle after setSelection delivers
		// only the callback for the new choice.
		shadowOf(Looper.getMainLooper()).idle();
		languages.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1 in the spinner stands for zh_TW. The activity is then expected to finish and
		// start itself again so the new locale takes effect.
		assertEquals("zh_TW", MBilliardSettings.getSettings().getCurrentLanguage());
		assertEquals(Locale.TRADITIONAL_CHINESE, settings.getResources().getConfiguration().locale);
		assertTrue(settings.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void soundsSwitchIsStoredAndObeyed() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The pool is a private static, so it is read by reflection and checked through its
		// Robolectric shadow.
		SoundPool pool = (SoundPool) getStaticField(MBilliard.class, "soundPool");
		ShadowSoundPool sounds = shadowOf(pool);
		// Loading the click into the pool gives playClickSound a sound to play, and the shadow
		// records each play under its resource id.
		MBilliard.clickSound = MBilliard.loadSound(settings, R.raw.click);
		CheckBox soundsBox = (CheckBox) settings.findViewById(R.id.soundtCb);
		assertTrue(soundsBox.isChecked());

		// The box starts checked, so this first click turns sounds off, and the click played
		// afterwards must not reach the pool.
		soundsBox.performClick();
		assertFalse(MBilliardSettings.soundsOn);
		MBilliard.playClickSound();
		assertFalse(sounds.wasResourcePlayed(R.raw.click));

		// The second click turns sounds on again, so now the same call has to be recorded as
		// played.
		soundsBox.performClick();
		MBilliard.playClickSound();
		assertTrue(sounds.wasResourcePlayed(R.raw.click));
	}

	@Test
	public void tutorialAndBackButtons() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.tutorialBtn).performClick();
		assertEquals(InteractiveTutorialActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.settingsbacktomm).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}
