package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.facebook.share.widget.ShareDialog;
import com.galvitix.billiards.pool.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 10: the share list, Facebook through the share dialog, Twitter's page, and rating. */
public class ShareTest extends AppTestBase {

	private MainMenuActivity screen;

	private void chooseFromShareList(int which) {
		screen.share();
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter items = list.getListView().getAdapter();
		assertEquals("Facebook", ((ShareIntentListAdapter.ShareDestination) items.getItem(0)).name);
		assertEquals("twitterweb", ((ShareIntentListAdapter.ShareDestination) items.getItem(1)).packageName);
		shadowOf(list).clickOnItem(which);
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

		chooseFromShareList(1);
		Intent twitter = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, twitter.getAction());
		assertEquals("https://twitter.com/intent/tweet?text="
				+ screen.getString(R.string.game_victory_share_message, MBilliardSettings.freeVersionMarketUrl), twitter.getDataString());
	}

	@Test
	public void rateDialogOpensTheStorePage() {
		screen = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		screen.showRateDialog();
		((AlertDialog) screen.dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MBilliardSettings.freeVersionMarketUrl, shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
