/*
 * Checks that each main menu button starts its screen, that single play goes through the tutorial
 * with PhoneSkillActivity as the next screen until the tutorial is marked finished, and that back
 * asks before quitting and a yes closes every open screen.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.local.PhoneSkillActivity;
import com.galvitix.mbilliard.local.TwoPlayersGameIntroActivity;
import com.galvitix.mbilliard.online.PlayerProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the main menu's buttons, the tutorial first while it is unfinished, and exit. */
public class MainMenuTest extends AppTestBase {

	/**
	 * Returns the class name of the activity the click started; a click that starts nothing makes
	 * getNextStartedActivity null, and this throws NullPointerException.
	 */
	private String clickAndGetStarted(MainMenuActivity menu, int buttonId) {
		menu.findViewById(buttonId).performClick();
		return shadowOf(menu).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void buttonsOpenTheirScreens() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(AboutGameActivity.class.getName(), clickAndGetStarted(menu, R.id.mmlogo));

		menu.findViewById(R.id.mm_single_play).performClick();
		Intent tutorial = shadowOf(menu).getNextStartedActivity();
		assertEquals(InteractiveTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		// The extra names the screen the tutorial goes on to afterwards.
		assertEquals(PhoneSkillActivity.class, tutorial.getExtras().get("nextActivityClass"));

		// Once the settings record a finished tutorial, the same button opens PhoneSkillActivity
		// directly.
		MBilliardSettings.getSettings().setTutorialFinished();
		assertEquals(PhoneSkillActivity.class.getName(), clickAndGetStarted(menu, R.id.mm_single_play));
		assertEquals(TwoPlayersGameIntroActivity.class.getName(), clickAndGetStarted(menu, R.id.mm_two_players));
		assertEquals(PlayerProfileActivity.class.getName(), clickAndGetStarted(menu, R.id.mm_multi_play));
		assertEquals(SettingsActivity.class.getName(), clickAndGetStarted(menu, R.id.settingsbtn));
		// Checked only after all the clicks, so this does not show which button finished the menu.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void backAsksAndYesClosesEveryScreen() {
		// The About screen is opened first so the test can show that quitting finishes it as well.
		AboutGameActivity about = Robolectric.buildActivity(AboutGameActivity.class).setup().get();
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Do you want to quit the game?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the dialog's dismissal run before its state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(menu.isFinishing());

		menu.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(menu).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(menu.isFinishing());
		assertTrue(about.isFinishing());
	}
}
