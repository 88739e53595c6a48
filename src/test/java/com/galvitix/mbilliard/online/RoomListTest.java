/*
 * Drives the room list screen under Robolectric against the server from OnlineTestBase, and
 * follows each of its exits. A room row opens RoomActivity, and a full room opens nothing. Each
 * user menu item and the menu icon are checked, a protocol version the server rejects leads to
 * ProtocolMismatchActivity, and a refused connection or an unknown token offers retry or a way
 * back. The tests share the static MBilliardSettings URLs and a static protocol field, so each
 * case sets these before opening a screen and puts back what later code expects.
 */
package com.galvitix.mbilliard.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MainMenuActivity;
import com.galvitix.mbilliard.UserMenuListAdapter;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 18: the room list, the update screen on PROTOCOL_MISMATCH, failures, the user menu and the coins. */
public class RoomListTest extends OnlineTestBase {

	/**
	 * Registered afresh before every test; the failure test later gives it a token the server does
	 * not know.
	 */
	private UserInfo player;

	@Before
	public void logIn() {
		// Logging in through the settings singleton comes first, because the room list is opened
		// as this player and the log-out case checks that the same object is cleared.
		player = LoginManager.register("dana", "pw").getUserInfo();
		MBilliardSettings.getSettings().setLoggedInPlayer(player);
	}

	private static RoomListActivity openRoomList() {
		// setup() runs the activity through create, start and resume, so its loading begins before
		// this returns.
		return Robolectric.buildActivity(RoomListActivity.class).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The latest alert shown, once it is one with the given message. */
	private static AlertDialog waitForAlert(String message) throws Exception {
		// The supplier yields null until the condition holds. ProgressDialog is an AlertDialog
		// subclass, so it is ruled out, or a showing progress dialog would be returned instead;
		// the message must match exactly.
		return waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && !(alert instanceof ProgressDialog) && alert.isShowing()
					&& message.equals(shadowOf(alert).getMessage().toString()) ? alert : null;
		});
	}

	/**
	 * Opens the user menu from the title, checks the item labels, clicks the item at the given
	 * index, and returns the class name of the activity that click started, or null when it
	 * started none.
	 */
	private static String chooseFromUserMenu(RoomListActivity list, int item) {
		list.findViewById(R.id.title).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		String[] labels = new String[items.getCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((UserMenuListAdapter.Command) items.getItem(i)).label;
		}
		// The fixed label order is what makes the indexes the callers pass meaningful: 0 Scores, 1
		// Back, 2 Main menu, 3 Log out.
		assertEquals("Scores|Back|Main menu|Log out", String.join("|", labels));
		shadowOf(menu).clickOnItem(item);
		// getNextStartedActivity takes the intent off the shadow's queue, so each started activity
		// is seen once.
		Intent next = shadowOf(list).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void roomsFromTheServerCoinsAndUserMenu() throws Exception {
		RoomListActivity list = openRoomList();
		ListView rooms = list.findViewById(R.id.roomList);
		// Waits until the adapter holds exactly the one room the server lists; the cast gives
		// access to getItem later.
		RoomListAdapter adapter = (RoomListAdapter) waitFor(() -> rooms.getAdapter().getCount() == 1 ? rooms.getAdapter() : null);
		assertEquals("dana", text(list.findViewById(R.id.title)));
		// The token count arrives on its own, so it is waited for instead of asserted at once.
		waitFor(() -> text(list.findViewById(R.id.coinsInfo)).equals("Tokens: 10"));

		// A row built by the adapter shows the same name and player count the list would draw.
		View row = adapter.getView(0, null, rooms);
		assertEquals("Stand-in room", text(row.findViewById(R.id.roomname)));
		assertEquals("0", text(row.findViewById(R.id.roomplayercount)));
		rooms.performItemClick(row, 0, 0);
		Intent room = shadowOf(list).getNextStartedActivity();
		assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
		// These three extras are the ones RoomTest.roomIntent supplies when it builds the room
		// screen directly.
		assertEquals("127.0.0.1", room.getStringExtra("server"));
		assertEquals(server.gamePort(), room.getIntExtra("port", 0));
		assertEquals("Stand-in room", room.getStringExtra("roomName"));

		// A room whose seats are all taken is marked full and does not open.
		RoomInfo full = adapter.getItem(0);
		// Changing the adapter's own RoomInfo is enough; the row has to be rebuilt by getView
		// before it shows the new count.
		full.playerCount = full.maxPlayers;
		row = adapter.getView(0, null, rooms);
		assertEquals("Stand-in room (full)", text(row.findViewById(R.id.roomname)));
		rooms.performItemClick(row, 0, 0);
		// Null means the click on a full room started no activity.
		assertNull(shadowOf(list).getNextStartedActivity());

		assertEquals(ScoresActivity.class.getName(), chooseFromUserMenu(list, 0));
		// Scores opens on top of the list, which stays alive, while the menu icon below replaces
		// it with the main menu.
		assertFalse(list.isFinishing());
		list.findViewById(R.id.menuicon).performClick();
		assertEquals(MainMenuActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());

		// Each remaining item gets a fresh screen because the one before has finished.
		RoomListActivity back = openRoomList();
		// Back starts nothing and only finishes the list.
		assertNull(chooseFromUserMenu(back, 1));
		assertTrue(back.isFinishing());
		RoomListActivity mainMenu = openRoomList();
		assertEquals(MainMenuActivity.class.getName(), chooseFromUserMenu(mainMenu, 2));
		assertTrue(mainMenu.isFinishing());
		// Going to the main menu keeps the login; logging out below clears it.
		assertEquals(player, MBilliardSettings.getSettings().getLoggedInPlayer());
		RoomListActivity logout = openRoomList();
		assertEquals(MainMenuActivity.class.getName(), chooseFromUserMenu(logout, 3));
		assertTrue(logout.isFinishing());
		assertNull(MBilliardSettings.getSettings().getLoggedInPlayer());
	}

	@Test
	public void protocolMismatchOpensTheUpdateScreen() throws Exception {
		// With the static version set to "9" the server answers with a mismatch, and the list
		// starts the update screen and finishes.
		setStatic(RoomListActivity.class, "mBilliardProtocolVersion", "9");
		try {
			RoomListActivity list = openRoomList();
			Intent update = waitForStartedActivity(list);
			assertEquals(ProtocolMismatchActivity.class.getName(), update.getComponent().getClassName());
			assertTrue(list.isFinishing());

			// The update screen is built from the very intent the list started.
			ProtocolMismatchActivity screen = Robolectric.buildActivity(ProtocolMismatchActivity.class, update).setup().get();
			screen.findViewById(R.id.updateapp).performClick();
			Intent store = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals(MBilliardSettings.freeVersionMarketUrl, store.getDataString());
			screen.findViewById(R.id.updatebacktomm).performClick();
			assertEquals(MainMenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			assertTrue(screen.isFinishing());
		} finally {
			// Restored in finally because the static field outlives this test and an assertion may
			// have failed.
			setStatic(RoomListActivity.class, "mBilliardProtocolVersion", "10");
		}
	}

	@Test
	public void failuresOfferRetryAndGiveUp() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port; closing the socket at once leaves a port where
		// connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// With this URL the load fails with a "Connection failed." alert.
		MBilliardSettings.roomListServerUrl = "http://127.0.0.1:" + closedPort;
		RoomListActivity list = openRoomList();
		AlertDialog failed = waitForAlert("Connection failed.");
		// The URL is switched back before Retry is pressed, so the retry reaches the server and
		// the list fills with its one room.
		MBilliardSettings.roomListServerUrl = server.httpUrl();
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Retry
		waitFor(() -> ((ListView) list.findViewById(R.id.roomList)).getAdapter().getCount() == 1);

		MBilliardSettings.roomListServerUrl = "http://127.0.0.1:" + closedPort;
		RoomListActivity second = openRoomList();
		// The negative button gives up, and the list goes to the player profile instead.
		waitForAlert("Connection failed.").getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Give up
		assertEquals(PlayerProfileActivity.class.getName(), waitForStartedActivity(second).getComponent().getClassName());

		// A token the server does not know: login failed, and OK goes back to the profile.
		MBilliardSettings.roomListServerUrl = server.httpUrl();
		// The server knows no such token, so the room list answers with "Login failed." instead of
		// a connection error.
		player.authToken = "stale";
		RoomListActivity third = openRoomList();
		waitForAlert("Login failed.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(PlayerProfileActivity.class.getName(), waitForStartedActivity(third).getComponent().getClassName());
		assertTrue(third.isFinishing());
	}
}
