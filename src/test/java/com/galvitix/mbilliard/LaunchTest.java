/*
 * Covers start-up: with storage mounted, the splash shows the version, starts the main menu and
 * the notification service, finishes, and has loaded the table image and click sound; the menu's
 * button labels are then checked in layout order. Without storage, the no-storage screen's button
 * closes the splash and nothing is started.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: the launcher shows the splash, loads, starts the service and opens the main menu. */
public class LaunchTest extends AppTestBase {

	@Test
	public void splashOpensMainMenu() throws Exception {
		ActivityController<MBilliard> splash = Robolectric.buildActivity(MBilliard.class).setup();
		assertEquals("Version: 1.0", ((TextView) splash.get().findViewById(R.id.appVersion)).getText().toString());
		// Runs the main looper until the splash has started an activity, for up to 60 seconds.
		Intent menuIntent = waitForStartedActivity(splash.get());
		assertEquals(MainMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
		assertEquals(NotificationService.class.getName(), shadowOf(splash.get()).getNextStartedService().getComponent().getClassName());
		waitFor(() -> splash.get().isFinishing());
		// Side effects of loading: the table bitmap exists and the click sound id is not 0.
		assertTrue(AbstractPoolGameUI.poolTableImgOriginal != null && MBilliard.clickSound != 0);

		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
		StringBuilder words = new StringBuilder();
		// Buttons are collected from the parent of the single-play button, in child order, joined
		// with " | ".
		ViewGroup root = (ViewGroup) menu.findViewById(R.id.mm_single_play).getParent();
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof Button) {
				words.append(words.length() > 0 ? " | " : "").append(((Button) child).getText());
			}
		}
		System.out.println("Main menu: " + words);
		assertEquals("About | 1 Player | 2 Players | Online | Settings", words.toString());
	}

	@Test
	public void withoutStorageShowsNoSdCardScreen() {
		// Overrides the mounted state that AppTestBase sets before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MBilliard splash = Robolectric.buildActivity(MBilliard.class).setup().get();
		splash.findViewById(R.id.nosdcardbacktomm).performClick();
		assertTrue(splash.isFinishing());
		// A null intent means no activity was started.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
