/*
 * Plays one whole room session against the game server. SecondSeat logs bob in over a raw socket
 * and creates a table before alice opens RoomActivity, so her table list starts with one row. The
 * test then checks the players and chat tabs, the credit check that sends her to
 * MatchLimitActivity, and joining bob's table into MultiPlayerGameActivity and leaving it. It ends
 * by opening a new table. The session and its current game live in the static
 * RoomActivity.gameServerSession, which ties the room and the match screens together.
 */
package com.galvitix.mbilliard.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MatchLimitActivity;
import com.galvitix.mbilliard.MessageFactory;

import org.jdom2.Element;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 19: the room logs in, shows tables, players and chat, and a joined or new table opens the match. */
public class RoomTest extends OnlineTestBase {

	@Before
	public void creditRefreshesInStep() {
		// AsyncTask work runs at once on the calling thread, so whatever a task updates is done
		// before the next assertion reads it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void tablesPlayersChatAndJoining() throws Exception {
		// The constructor returns only after login_ok, so bob is logged in before he creates the
		// table.
		SecondSeat bob = new SecondSeat(server.gamePort(), LoginManager.register("bob", "secret").getUserInfo());
		bob.send(MessageFactory.createMessageGameCreate(false));
		// Waiting for game_joined ensures bob's table exists before alice's room asks for the
		// table list.
		bob.await("game_joined");
		UserInfo me = LoginManager.register("alice", "secret").getUserInfo();
		MBilliardSettings.getSettings().setLoggedInPlayer(me);

		// The controller is kept so the room can be paused, stopped and restarted around the
		// match, as when another screen covers it.
		ActivityController<RoomActivity> controller = Robolectric.buildActivity(RoomActivity.class, roomIntent(server.gamePort()));
		RoomActivity room = controller.setup().get();
		ListView games = room.findViewById(R.id.gameList);
		// A null dialog together with one table means the login and the table list have both
		// arrived.
		waitFor(() -> room.dialog == null && games.getCount() == 1);
		assertEquals(GameServerSessionState.LOGGED_IN, RoomActivity.gameServerSession.state);
		assertEquals("Stand-in room", ((TextView) room.findViewById(R.id.rName)).getText().toString());
		View row = games.getAdapter().getView(0, null, games);
		assertEquals("bob", ((TextView) row.findViewById(R.id.player2name)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.youplay).getVisibility());

		// Switching to the players tab hides the table list and the new-table button.
		room.findViewById(R.id.tabplayers).performClick();
		ListView users = room.findViewById(R.id.userList);
		waitFor(() -> users.getCount() == 2);
		assertEquals(View.VISIBLE, users.getVisibility());
		assertEquals(View.GONE, games.getVisibility());
		assertEquals(View.GONE, room.findViewById(R.id.newgamebtn).getVisibility());
		assertEquals("alice", users.getAdapter().getItem(0).toString());
		assertEquals("bob", users.getAdapter().getItem(1).toString());

		room.findViewById(R.id.tabchat).performClick();
		assertEquals(View.VISIBLE, room.findViewById(R.id.chatContent).getVisibility());
		EditText input = room.findViewById(R.id.chatInput);
		input.setText("hello bob");
		// Enter sends the chat line and clears the input.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", input.getText().toString());
		// await skips any frames that arrive before bob's copy, which comes as
		// server_custom_message with the chat inside its content.
		Element chat = bob.await("server_custom_message").getChild("content").getChild("chat");
		assertEquals("alice", chat.getChild("sender").getChildText("name"));
		assertEquals("hello bob", chat.getChildText("text"));
		ListView chatList = room.findViewById(R.id.chatMsgs);
		waitFor(() -> chatList.getCount() == 1);
		TextView line = chatList.getAdapter().getView(0, null, chatList).findViewById(R.id.usertxt);
		// Alice's own line is shown back to her as "sender: text".
		assertEquals("alice: hello bob", line.getText().toString());

		room.findViewById(R.id.tabtables).performClick();
		assertEquals(View.VISIBLE, games.getVisibility());
		// With credits at zero, both joining and creating a table open MatchLimitActivity instead
		// of a match.
		me.credits = 0;
		games.performItemClick(row, 0, 0);
		assertEquals(MatchLimitActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());
		room.findViewById(R.id.newgamebtn).performClick();
		assertEquals(MatchLimitActivity.class.getName(), shadowOf(room).getNextStartedActivity().getComponent().getClassName());

		// Joining bob's table opens the match; leaving it brings back the room.
		me.credits = 10;
		// With credits back at 10 the join goes through, and bob sees himself paired with alice in
		// game_changed.
		games.performItemClick(row, 0, 0);
		Intent match = waitForStartedActivity(room);
		assertEquals("alice", bob.await("game_changed").getChild("game").getChild("properties").getAttributeValue("player2"));
		controller.pause().stop();
		// The match screen is built from the intent the room started and attaches to the session's
		// current game.
		ActivityController<MultiPlayerGameActivity> game = Robolectric.buildActivity(MultiPlayerGameActivity.class, match).setup();
		MultiPlayerGame joined = RoomActivity.gameServerSession.currentGame;
		assertEquals("bob", joined.gameInfo.player1);
		assertEquals("alice", joined.gameInfo.player2);
		assertEquals(room.getString(R.string.game_start), joined.infoMessage);
		assertTrue(joined.isUIAttached());
		game.get().onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the confirm button posted before the finishing
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.get().isFinishing());
		game.pause().stop().destroy();
		// The room comes back after the match screen is destroyed; it then clears currentGame and
		// dismisses its dialog.
		controller.restart().start().resume();
		waitFor(() -> RoomActivity.gameServerSession.currentGame == null && room.dialog == null);
		// Once alice has left, bob's table shows an empty string for player2, not a missing
		// attribute.
		assertEquals("", bob.await("game_changed").getChild("game").getChild("properties").getAttributeValue("player2"));

		// A new table seats alice and opens its match as well.
		room.findViewById(R.id.newgamebtn).performClick();
		match = waitForStartedActivity(room);
		// Bob's table plus alice's new one make two rows.
		waitFor(() -> games.getCount() == 2);
		assertEquals(MultiPlayerGameActivity.class.getName(), match.getComponent().getClassName());
		assertEquals("alice", RoomActivity.gameServerSession.currentGame.gameInfo.player1);
		// Nobody has joined the new table, so its second seat is null.
		assertNull(RoomActivity.gameServerSession.currentGame.gameInfo.player2);
		bob.close();
	}

	/**
	 * Static and package-private; it builds the same extras RoomListTest expects the room list to
	 * send.
	 */
	static Intent roomIntent(int port) {
		return new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class)
				.putExtra("roomName", "Stand-in room").putExtra("server", "127.0.0.1").putExtra("port", port);
	}
}
