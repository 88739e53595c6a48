/*
 * Checks that offline reward tokens reach the server and that the credit balance on screen follows
 * the server's. The first test logs in through the login screen and then waits for the pending
 * offline tokens to drop to zero before it reads the server and local balances. The second opens
 * the room list for a logged-in player, then changes the server balance and expects the label and
 * the player object to catch up. Both poll with waitFor, because the uploads and refreshes finish
 * off the test thread.
 */
package com.galvitix.mbilliard.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 22 and the online half of job 12: credits sent to the server and refreshed. */
public class CreditsTest extends OnlineTestBase {

	/**
	 * Compares the coins label's whole text, so a label still showing an older balance reads as
	 * false, and waitFor keeps polling it.
	 */
	private static boolean coinsShown(RoomListActivity list, int credits) {
		return ((TextView) list.findViewById(R.id.coinsInfo)).getText().toString().equals("Tokens: " + credits);
	}

	@Test
	public void offlineRewardTokensAreSentAtLoginAndTheBalanceShown() throws Exception {
		LoginManager.register("gina", "pw");
		MBilliardSettings.getSettings().setTutorialFinished(); // the tutorial's reward: 10 tokens
		assertEquals(10, MBilliardSettings.getSettings().getOfflineRewardedTokens());

		GalvitixLoginActivity login = Robolectric.buildActivity(GalvitixLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.loginname)).setText("gina");
		((EditText) login.findViewById(R.id.loginpass)).setText("pw");
		login.findViewById(R.id.loginbtn).performClick();
		Intent roomList = waitForStartedActivity(login);
		// The pending count returning to zero is the sign that login has sent the tokens. The 20
		// is these 10 plus the account's 10 before login; the next test's 10 + 1 = 11 fits the
		// same start.
		waitFor(() -> MBilliardSettings.getSettings().getOfflineRewardedTokens() == 0);
		assertEquals(20, server.credits("gina"));
		assertEquals(20, MBilliardSettings.getSettings().getLoggedInPlayer().credits);

		RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class, roomList).setup().get();
		waitFor(() -> coinsShown(list, 20));
		// Checking the server again after the list shows 20 proves that opening the list did not
		// add the tokens a second time.
		assertEquals(20, server.credits("gina"));
	}

	@Test
	public void notificationServiceRefreshesCreditsWhileAnOnlineScreenIsInFront() throws Exception {
		UserInfo player = LoginManager.register("hank", "pw").getUserInfo();
		MBilliardSettings.getSettings().setLoggedInPlayer(player);
		// One queued token, so the screen should show 10 + 1 = 11 once it is sent.
		MBilliardSettings.getSettings().addOfflineRewardedTokens(1, true);
		RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class).setup().get();
		assertEquals(RoomListActivity.class, NotificationService.getCurrentActivity());
		// The screen's own refresh on start sends the token; what comes after is the service's.
		waitFor(() -> MBilliardSettings.getSettings().getOfflineRewardedTokens() == 0 && coinsShown(list, 11));

		server.setCredits("hank", 42); // e.g. a purchase
		waitFor(() -> coinsShown(list, 42)); // the service wakes every 10 s
		// The same UserInfo handed to setLoggedInPlayer is updated in place, so the refresh writes
		// into the logged-in player object itself.
		assertEquals(42, player.credits);
	}
}
