/*
 * Checks the sharing and rating paths of MainMenuActivity. chooseFromShareList opens the share
 * list, checks that Facebook comes first and the Twitter web entry second, then clicks one of
 * them. Facebook sharing starts an activity for a result with the share dialog's action; the test
 * then feeds it two results, one without a post id (no new dialog) and one with a post id (a
 * success message). Twitter opens a tweet page through ACTION_VIEW, and the rate dialog's positive
 * button opens the free version's market URL.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.facebook.share.widget.ShareDialog;
import com.galvitix.billiards.pool.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: the share list, Facebook through the share dialog and its answer, Twitter's page, and rating. */
public class ShareTest extends AppTestBase {

	/**
	 * Both the helper and the tests use this screen, and each test assigns it before calling
	 * chooseFromShareList.
	 */
	private MainMenuActivity screen;

	/**
	 * which is the list position: 0 picks Facebook and 1 picks the Twitter web entry, the order
	 * the two asserts below require.
	 */
	private void chooseFromShareList(int which) {
		screen.share();
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter items = list.getListView().getAdapter();
		assertEquals("Facebook", ((ShareIntentListAdapter.ShareDestination) items.getItem(0)).name);
		assertEquals("twitterweb", ((ShareIntentListAdapter.ShareDestination) items.getItem(1)).packageName);
		shadowOf(list).clickOnItem(which);
		// The item click is handled through the main looper, so the looper is idled before the
		// test looks at started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void facebookAndTwitterShares() {
		screen = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		chooseFromShareList(0);
		Intent facebook = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ShareDialog.ACTION_SHARE, facebook.getAction());
		assertEquals(screen.getString(R.string.game_victory_share_subject), facebook.getStringExtra(ShareDialog.EXTRA_TITLE));
		assertEquals(MBilliardSettings.freeVersionHttpUrl, facebook.getStringExtra(ShareDialog.EXTRA_LINK));

		// The share list is captured before the results arrive, so assertSame can show that a
		// result with no post id opens no new dialog.
		AlertDialog shareList = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(screen).receiveResult(facebook, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(shareList, ShadowAlertDialog.getLatestAlertDialog());
		// Only a result carrying EXTRA_POST_ID counts as a finished share and shows the success
		// message.
		shadowOf(screen).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra(ShareDialog.EXTRA_POST_ID, "1234_5678"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Successfully shared to facebook!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		chooseFromShareList(1);
		Intent twitter = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		// The market link is percent-encoded inside the text parameter, after the tweet wording.
		assertEquals("https://twitter.com/intent/tweet?text=I%20won%20a%20game%20of%208-ball%20pool!%20"
				+ "market%3A%2F%2Fdetails%3Fid%3Dcom.galvitix.billiards.pool", twitter.getDataString());
	}

	@Test
	public void rateDialogOpensTheStorePage() {
		screen = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// The test clicks the positive button directly, without checking the dialog's text.
		screen.showRateDialog();
		((AlertDialog) screen.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MBilliardSettings.freeVersionMarketUrl, shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
