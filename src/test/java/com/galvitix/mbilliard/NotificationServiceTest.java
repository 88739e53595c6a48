/*
 * Tests NotificationService: localized strings before and after the service starts, toasts, and a
 * single reminder notification that grants 3 offline tokens once the last app start is set four
 * days back. It also checks that no second reminder appears over the next 11 seconds and that
 * destroying the service stops its thread.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.galvitix.billiards.pool.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Job 12: localized strings and toasts, and one reminder with 3 tokens after three days away. */
public class NotificationServiceTest extends AppTestBase {

	@Test
	public void stringsToastsAndTheThreeDayReminder() throws Exception {
		// With the static instance cleared, getL18nString does not return the translated text;
		// once the service starts it does.
		setStatic(NotificationService.class, "me", null);
		assertEquals("!-!-!-!-!-!-!-!", MBilliard.getL18nString(R.string.game_exit_yes));
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 2);
		assertEquals("Yes", MBilliard.getL18nString(R.string.game_exit_yes));
		NotificationService.showToastMessage("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int tokens = MBilliardSettings.getSettings().getOfflineRewardedTokens();
		// Four days back is 4 × 86,400,000 = 345,600,000 ms, more than the three-day gap the
		// reminder needs.
		setStatic(NotificationService.class, "lastAppStartTime", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		assertEquals(tokens + 3, MBilliardSettings.getSettings().getOfflineRewardedTokens());
		// Waits 11 seconds so a second reminder or token grant, if one came, would show up in the
		// checks below.
		Thread.sleep(11000);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals(tokens + 3, MBilliardSettings.getSettings().getOfflineRewardedTokens());

		// Destroying the service ends its thread.
		Thread worker = (Thread) getField(service.get(), "notificationThread");
		service.destroy();
		// Waits at most 5 seconds for the worker to end before checking it.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
