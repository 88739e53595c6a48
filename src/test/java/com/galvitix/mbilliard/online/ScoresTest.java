/*
 * Checks the scores screen against two HTTP answers. The first test starts on a refused port,
 * presses Retry after pointing scoresServerUrl at the test server, and then reads own points and
 * ranks, the country and world lists and the trophies. The second test uses a local server whose
 * every answer holds only a SUCCESS result, and checks that the screen still fills with fallbacks.
 * A trophy box holding one child per TrophyType is taken as the sign that loading has finished.
 */
package com.galvitix.mbilliard.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliardSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 21: own points and ranks, the world and country lists, trophies with their info, and retry after a failure. */
public class ScoresTest extends OnlineTestBase {

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void ownRanksWorldListTrophiesAndRetry() throws Exception {
		// Erin and finn share the country "hr" and gina has none set, so the world list holds
		// three players and the country list two; finn, logged in, ranks second in both.
		LoginManager.register("erin", "pw");
		MBilliardSettings.getSettings().setLoggedInPlayer(LoginManager.register("finn", "pw").getUserInfo());
		LoginManager.register("gina", "pw");
		server.setCountry("erin", "hr");
		server.setCountry("finn", "hr");
		// The socket closes before the screen starts, so the first request is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			MBilliardSettings.scoresServerUrl = "http://127.0.0.1:" + closed.getLocalPort();
		}
		ScoresActivity scores = Robolectric.buildActivity(ScoresActivity.class).setup().get();
		// Waits for the first showing alert that is not a progress dialog.
		AlertDialog failed = waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && !(alert instanceof ProgressDialog) && alert.isShowing() ? alert : null;
		});
		assertEquals("Connection failed.", shadowOf(failed).getMessage().toString());
		// Switched before Retry so the retry reaches the test server.
		MBilliardSettings.scoresServerUrl = server.httpUrl();
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry

		LinearLayout trophies = scores.findViewById(R.id.trophybox);
		// Trophies are only added once the answer is in, so this wait also covers the points and
		// ranks asserted next.
		waitFor(() -> trophies.getChildCount() == TrophyType.values().length);
		assertEquals("0", text(scores.findViewById(R.id.mypts)));
		assertEquals("2.", text(scores.findViewById(R.id.myrnkw)));
		assertEquals("2.", text(scores.findViewById(R.id.myrnkc)));

		scores.findViewById(R.id.tabcountrylist).performClick();
		ListView country = scores.findViewById(R.id.contentcountrytl);
		assertEquals(View.VISIBLE, country.getVisibility());
		assertEquals(2, country.getAdapter().getCount());
		// Position 1 is finn, since erin comes first in the country list.
		assertEquals("finn", text(country.getAdapter().getView(1, null, country).findViewById(R.id.tlusrname)));

		scores.findViewById(R.id.tabworldlist).performClick();
		ListView world = scores.findViewById(R.id.contentworldtl);
		assertEquals(View.VISIBLE, world.getVisibility());
		// Opening the world tab hides the own-score content, which the own-score tab brings back
		// below.
		assertEquals(View.GONE, scores.findViewById(R.id.contentmyscore).getVisibility());
		assertEquals(3, world.getAdapter().getCount());
		View first = world.getAdapter().getView(0, null, world);
		assertEquals("1.", text(first.findViewById(R.id.tlusrrank)));
		assertEquals("erin", text(first.findViewById(R.id.tlusrname)));
		assertEquals("0", text(first.findViewById(R.id.tlusrpoints)));
		// No flag picture is shipped for a country, so the flag is hidden.
		assertEquals(View.GONE, first.findViewById(R.id.tlusrcountry).getVisibility());
		scores.findViewById(R.id.tabmyscore).performClick();
		assertEquals(View.VISIBLE, scores.findViewById(R.id.contentmyscore).getVisibility());

		// No trophy earned yet: each shows its disabled image, and a tap explains it.
		TrophyView firstGame = (TrophyView) trophies.getChildAt(TrophyType.FIRST_GAME.ordinal());
		// Trophy views are looked up by ordinal, so the box's children follow TrophyType's
		// declaration order.
		assertEquals(R.drawable.trophyfirsta, shadowOf(firstGame.getDrawable()).getCreatedFromResId());
		trophies.getChildAt(TrophyType.WINNER_OF_THE_WEEK.ordinal()).performClick();
		// The info dialog is kept in the screen's dialog field, from which the test reads it.
		AlertDialog info = (AlertDialog) scores.dialog;
		assertEquals("Winner of the week", shadowOf(info).getTitle().toString());
		assertEquals("Awarded to the best player of the week.", shadowOf(info).getMessage().toString());
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// OK dismisses the dialog, which is waited for rather than asserted at once.
		waitFor(() -> !info.isShowing());
	}

	@Test
	public void anAnswerWithoutCycleOrListsStillShowsTheScreen() throws Exception {
		MBilliardSettings.getSettings().setLoggedInPlayer(LoginManager.register("finn", "pw").getUserInfo());
		// Bound to loopback port 0 so the system picks a free port; every path gets the same bare
		// answer.
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bare.createContext("/", exchange -> {
			byte[] body = "{\"result\":\"SUCCESS\"}".getBytes(StandardCharsets.UTF_8);
			// The body length is sent as a fixed Content-Length before the bytes are written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bare.start();
		try {
			MBilliardSettings.scoresServerUrl = "http://127.0.0.1:" + bare.getAddress().getPort();
			ScoresActivity scores = Robolectric.buildActivity(ScoresActivity.class).setup().get();
			LinearLayout trophies = scores.findViewById(R.id.trophybox);
			waitFor(() -> trophies.getChildCount() == TrophyType.values().length);
			// Without ranks the world rank shows "N/A", and the world list stays empty.
			assertEquals("N/A", text(scores.findViewById(R.id.myrnkw)));
			assertEquals(0, ((ListView) scores.findViewById(R.id.contentworldtl)).getAdapter().getCount());
		} finally {
			// Stopped in finally with no delay, so the server goes away even when an assertion
			// fails.
			bare.stop(0);
		}
	}
}
