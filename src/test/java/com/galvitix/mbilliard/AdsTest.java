/*
 * Two ad tests: one wraps the About screen's interstitial listener with a recorder that forwards
 * to it and checks that load, show and dismiss happen in that order; the other checks when
 * showFullScreenAd agrees for a local and an online game UI.
 */
package com.galvitix.mbilliard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvitix.mbilliard.local.LocalPoolGameUI;
import com.galvitix.mbilliard.local.TwoPlayersGame;
import com.galvitix.mbilliard.online.GameInfo;
import com.galvitix.mbilliard.online.MultiPlayerGame;
import com.galvitix.mbilliard.online.MultiPlayerGameUI;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 11: each screen shows the interstitial once loaded; showFullScreenAd decides. */
public class AdsTest extends AppTestBase {

	@Test
	public void loadedInterstitialIsShown() throws Exception {
		ActivityController<AboutGameActivity> controller = Robolectric.buildActivity(AboutGameActivity.class).create();
		// Both private fields are read by reflection; getField walks up the superclasses until it
		// finds the name.
		IMInterstitial interstitial = (IMInterstitial) getField(controller.get(), "interstitial");
		final IMInterstitialListener app = (IMInterstitialListener) getField(controller.get(), "adInterstitialListener");
		final List<String> events = new ArrayList<String>();
		// The recorder forwards loaded, shown and dismissed to the screen's own listener, so the
		// screen still reacts to the load by showing the ad; failures are only recorded.
		interstitial.setIMInterstitialListener(new IMInterstitialListener() {
			public void onInterstitialLoaded(IMInterstitial ad) { events.add("loaded"); app.onInterstitialLoaded(ad); }
			public void onInterstitialFailed(IMInterstitial ad, IMErrorCode code) { events.add("failed"); }
			public void onShowInterstitialScreen(IMInterstitial ad) { events.add("shown"); app.onShowInterstitialScreen(ad); }
			public void onDismissInterstitialScreen(IMInterstitial ad) { events.add("dismissed"); app.onDismissInterstitialScreen(ad); }
			public void onInterstitialInteraction(IMInterstitial ad, Map<String, String> params) { }
			public void onLeaveApplication(IMInterstitial ad) { }
		});
		// Running the pending main-looper tasks lets the queued ad callbacks happen before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[loaded, shown, dismissed]", events.toString());
	}

	@Test
	public void fullScreenAdDependsOnBuildSettingsAndMatches() {
		MBilliardBasicActivity screen = Robolectric.buildActivity(MBilliardBasicActivity.class).setup().get();
		TwoPlayersGame localGame = new TwoPlayersGame("Anna", "Bert");
		// A null session works here because the constructor does not use it and update checks
		// session before isMyMove.
		MultiPlayerGame onlineGame = new MultiPlayerGame(null, new GameInfo(1, "table"));
		try {
			LocalPoolGameUI localUI = new LocalPoolGameUI(screen, localGame, false);
			MultiPlayerGameUI onlineUI = new MultiPlayerGameUI(screen, onlineGame, false);
			MBilliardSettings settings = MBilliardSettings.getSettings();
			assertTrue(screen.showFullScreenAd(localUI));
			// Before any online matches are recorded, the online UI gets no ad while the local one
			// does.
			assertFalse(screen.showFullScreenAd(onlineUI));
			// Three recorded online losses are enough for the online UI to get an ad.
			for (int i = 0; i < 3; i++) {
				settings.matchPlayed(true, false);
			}
			assertTrue(screen.showFullScreenAd(onlineUI));
			// Turning ads off blocks the ad, and so does paidVersion even with ads back on.
			settings.setAdsEnabled(false, true);
			assertFalse(screen.showFullScreenAd(localUI));
			settings.setAdsEnabled(true, true);
			MBilliardSettings.paidVersion = true;
			assertFalse(screen.showFullScreenAd(localUI));
		} finally {
			// Restored in finally so a failed assertion does not leave the paid flag or the two
			// games' frame threads to later tests.
			MBilliardSettings.paidVersion = false;
			localGame.dispose();
			onlineGame.dispose();
		}
	}
}
