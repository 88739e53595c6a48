/*
 * Runs the lobby screen of one multiplayer room: it reads the room name, server and port from the
 * launching intent, builds three tabbed panels (tables, players, chat) and, on each resume, reuses
 * or opens the shared game server session on a background thread. The session reports changes
 * through the listener callbacks, and each callback re-reads the session's games, users or chat
 * messages into an adapter on the UI thread. Joining or creating a table needs the logged-in
 * player to have credits above zero; otherwise the match limit screen opens. The listener is
 * attached only after a successful connect and detached in onPause.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MainMenuActivity;
import com.galvitix.mbilliard.MatchLimitActivity;
import com.galvitix.mbilliard.MessageFactory;

import java.util.TreeSet;

import org.jdom2.Element;

public class RoomActivity extends OnlineMultiPlayerActivity implements GameServerSessionListener {

	/**
	 * Static, so it outlives this activity; connectGameServer reuses it when host, port and user
	 * match and it is LOGGED_IN, and otherwise disposes and replaces it.
	 */
	public static GameServerSession gameServerSession = null;

	private UserInfoListAdapter userListModel;
	private GameInfoListAdapter gameListModel;
	private ChatMsgsListAdapter chatMsgsListAdapter;

	private ListView gameList = null;
	private ListView userList = null;
	private ListView chatMsgList = null;

	private String roomName = "";
	/**
	 * Overwritten in onCreate by the "server" intent extra.
	 */
	private String server = "gs1";
	private int port = 0;
	private CoinsInfoRefreshTask coinsInfoRefreshTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras, or getExtras returns null and this line throws.
		roomName = getIntent().getExtras().getString("roomName");
		server = getIntent().getExtras().getString("server");
		port = getIntent().getExtras().getInt("port");

		setContentView(R.layout.room);
		createUserMenu(true, true, true);

		gameList = (ListView) findViewById(R.id.gameList);
		gameList.setVerticalScrollBarEnabled(true);
		gameList.setScrollbarFadingEnabled(false);

		final View chatTab = findViewById(R.id.chatContent);
		chatMsgList = (ListView) findViewById(R.id.chatMsgs);
		chatMsgList.setVerticalScrollBarEnabled(true);
		chatMsgList.setScrollbarFadingEnabled(false);

		gameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GameInfo game = (GameInfo) gameList.getAdapter().getItem(position);
				// Taps on tables that are not open are ignored, with no click sound.
				if (game.isOpen()) {
					MBilliard.playClickSound();
					// Zero or negative credits open MatchLimitActivity instead of sending a join
					// request.
					boolean hasTokens = MBilliardSettings.getSettings()
							.getLoggedInPlayer().credits > 0;
					if (!hasTokens) {

						Intent matchLimit = new Intent(RoomActivity.this,
								MatchLimitActivity.class);
						startActivity(matchLimit);

					} else {
						Element joinGameMsg = MessageFactory
								.createMessageGameJoin(game.id, "player");
						// Only the request is sent here; the game screen opens later, when the
						// server answers through gameJoined with the role "player".
						gameServerSession.sendMessage(joinGameMsg, true);
					}
				}
			}
		});

		userList = (ListView) findViewById(R.id.userList);
		userList.setVerticalScrollBarEnabled(true);
		userList.setScrollbarFadingEnabled(false);

			// All three tab handlers follow one pattern: show one panel, hide the other two, keep
			// the new game button only on the tables tab, and mark the active tab with tab_on and
			// black text.
			findViewById(R.id.tabtables).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gameList.setVisibility(View.VISIBLE);
					userList.setVisibility(View.GONE);
					chatTab.setVisibility(View.GONE);
					findViewById(R.id.newgamebtn).setVisibility(View.VISIBLE);
					findViewById(R.id.tabplayers).setBackgroundResource(R.drawable.tab_off);
					findViewById(R.id.tabchat).setBackgroundResource(R.drawable.tab_off);
					findViewById(R.id.tabtables).setBackgroundResource(R.drawable.tab_on);
					((Button)findViewById(R.id.tabchat)).setTextColor(Color.WHITE);
					((Button)findViewById(R.id.tabplayers)).setTextColor(Color.WHITE);
					((Button)findViewById(R.id.tabtables)).setTextColor(Color.BLACK);
				}
			});

		findViewById(R.id.tabplayers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gameList.setVisibility(View.GONE);
				chatTab.setVisibility(View.GONE);
				userList.setVisibility(View.VISIBLE);
				findViewById(R.id.newgamebtn).setVisibility(View.GONE);
				findViewById(R.id.tabplayers).setBackgroundResource(R.drawable.tab_on);
				findViewById(R.id.tabtables).setBackgroundResource(R.drawable.tab_off);
				findViewById(R.id.tabchat).setBackgroundResource(R.drawable.tab_off);
				((Button)findViewById(R.id.tabchat)).setTextColor(Color.WHITE);
				((Button)findViewById(R.id.tabplayers)).setTextColor(Color.BLACK);
				((Button)findViewById(R.id.tabtables)).setTextColor(Color.WHITE);

			}
		});


		findViewById(R.id.tabchat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gameList.setVisibility(View.GONE);
				userList.setVisibility(View.GONE);
				chatTab.setVisibility(View.VISIBLE);
				findViewById(R.id.newgamebtn).setVisibility(View.GONE);
				findViewById(R.id.tabplayers).setBackgroundResource(R.drawable.tab_off);
				findViewById(R.id.tabtables).setBackgroundResource(R.drawable.tab_off);
				findViewById(R.id.tabchat).setBackgroundResource(R.drawable.tab_on);
				((Button)findViewById(R.id.tabchat)).setTextColor(Color.BLACK);
				((Button)findViewById(R.id.tabplayers)).setTextColor(Color.WHITE);
				((Button)findViewById(R.id.tabtables)).setTextColor(Color.WHITE);

			}
		});





		findViewById(R.id.newgamebtn).setOnClickListener(new View.OnClickListener() {			public void onClick(View v) {
				MBilliard.playClickSound();
				boolean hasTokens = MBilliardSettings.getSettings()
						.getLoggedInPlayer().credits > 0;
				if (!hasTokens) {

					Intent matchLimit = new Intent(RoomActivity.this,
							MatchLimitActivity.class);
					startActivity(matchLimit);

				} else {
					Element msg = MessageFactory.createMessageGameCreate(true);
					gameServerSession.sendMessage(msg, true);
				}
			}

		});

		findViewById(R.id.menuicon).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MBilliard.playClickSound();
				Intent menuActivity = new Intent(RoomActivity.this,
						MainMenuActivity.class);
				startActivity(menuActivity);
				// Finishing here removes the room from the back stack, so back from the menu does
				// not return to it.
				RoomActivity.this.finish();
			}
		});

		((EditText) findViewById(R.id.chatInput))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Only key events with a non-null event and the Enter key code send;
						// editor actions that arrive without a KeyEvent are ignored. Returning
						// false leaves the default handling in place.
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							String userText = v.getText().toString().trim();
							if (userText != null && userText.length() > 0) {
								// The limit applies after trimming: a 201-character message shows
								// the toast and stays in the field, while 200 characters are sent.
								if (userText.length() > 200) {
									showToast("Message to long!", Toast.LENGTH_SHORT);
								} else {
									Element chatMsg = MessageFactory.createServerChatMessage(userText);
									gameServerSession.sendMessage(chatMsg, true);
									// The field is cleared only after a send, so rejected text
									// remains for editing.
									v.setText("");
								}
							}
						}
						return false;
					}
				});

		// Adapters are created last; the connect thread checks them for null before filling lists.
		gameListModel = new GameInfoListAdapter(this, gameList, new TreeSet<GameInfo>());
		userListModel = new UserInfoListAdapter(this, userList,
				android.R.layout.simple_list_item_1);
		chatMsgsListAdapter = new ChatMsgsListAdapter(this,
				chatMsgList);
	}

	protected void onStart() {
		super.onStart();
		PlayerProfileActivity.updateCredits();
		// The refresh task lives from onStart until onStop disposes it.
		coinsInfoRefreshTask = new CoinsInfoRefreshTask(this);
	}

	protected void onResume() {
		super.onResume();

		((TextView) findViewById(R.id.rName)).setText(roomName);

		UserInfo loggedInUser = MBilliardSettings.getSettings()
				.getLoggedInPlayer();

		// Without a logged-in player the activity closes and no connection is attempted.
		if (loggedInUser != null) {
			// The progress dialog is shown only while the activity is not finishing; it is kept in
			// the shared dialog field so later state changes and onPause can dismiss it.
			if (!isFinishing()) {
				dialog = ProgressDialog.show(RoomActivity.this, "",
						getString(R.string.multiplayer_room_entering), true);
			}
			connectGameServer();
		} else {
			finish();
		}

	}

	private void connectGameServer() {
		// Session setup runs off the UI thread; the list updates and the disconnected dialog post
		// their UI work back through runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				try {
					UserInfo loggedInUser = MBilliardSettings.getSettings()
							.getLoggedInPlayer();

					// Reuse needs all four to match: same host, same port, same user id and state
					// LOGGED_IN. A session for another port, for example, fails the check, is
					// disposed, and a new one is built with the player's id, name and auth token.
					boolean reusableSessionExists = (gameServerSession != null
							&& gameServerSession.host.equals(server)
							&& gameServerSession.port == port
							&& loggedInUser.userId == gameServerSession.userId && GameServerSessionState.LOGGED_IN == gameServerSession.state);

					if (!reusableSessionExists) {
						if (gameServerSession != null) {
							gameServerSession.dispose();
						}
						gameServerSession = new GameServerSession(server,
								port, loggedInUser.userId, loggedInUser.userName,
								loggedInUser.authToken);
					}

					// A session that is neither CONNECTED, LOGGING_IN nor LOGGED_IN right after
					// creation or reuse is treated as failed.
					if (gameServerSession.state != GameServerSessionState.CONNECTED
							&& gameServerSession.state != GameServerSessionState.LOGGING_IN
							&& gameServerSession.state != GameServerSessionState.LOGGED_IN) {
						showDisconnectedDialog();
					} else {

						gameServerSession.discardCurrentGame();

						if (gameListModel != null && gameServerSession != null) {
							updateGameList();
						}
						if (userListModel != null && gameServerSession != null) {
							updateUserList();
						}
						// The listener is set after the initial list fill, so the first contents
						// come from the session's collections and later changes come through the
						// callbacks.
						gameServerSession.setListener(RoomActivity.this);

						dismissDialogIfActive();
					}

				} // try
				catch (Exception e) {
					showDisconnectedDialog();
				}
			}
		})
				.start();
	}

	protected void onPause() {
		super.onPause();
		if (gameServerSession != null) {
			// Detaching stops callbacks from updating a paused screen; the next onResume attaches
			// the listener again through connectGameServer.
			gameServerSession.setListener(null);
		}
		dismissDialogIfActive();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (coinsInfoRefreshTask != null) {
			coinsInfoRefreshTask.dispose();
			coinsInfoRefreshTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void connectionStateChanged(final GameServerSessionState state) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}

					if (state == GameServerSessionState.CONNECTING) {
						if (!isFinishing()) {
							dialog = ProgressDialog
									.show(RoomActivity.this,
											"",
											getString(R.string.multiplayer_room_entering),
											true);
						}
					} else if (state == GameServerSessionState.CONNECTED) {
						if (!isFinishing()) {
							dialog = ProgressDialog
									.show(RoomActivity.this,
											"",
											getString(R.string.multiplayer_room_entered),
											true);
						}
					} else if (state == GameServerSessionState.LOGGED_IN) {
						if (dialog != null) {
							dialog.dismiss();
						}
					} else if (state == GameServerSessionState.DISCONNECTED) {
						showDisconnectedDialog();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posts itself to the UI thread, so the connect thread can call it; the exit button finishes
	 * the activity.
	 */
	private void showDisconnectedDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					final AlertDialog alert = new AlertDialog.Builder(
							RoomActivity.this).create();

					alert.setMessage(getString(R.string.multiplayer_connection_failed));
					alert.setButton(getString(R.string.multiplayer_room_exit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
					// Stored in the shared dialog field so later state changes or onPause can
					// dismiss it; a dialog still shown there, such as the entering progress, is
					// closed first.
					dismissDialogIfActive();
					dialog = alert;
					alert.show();
				}
			}
		});
	}

	/**
	 * The add, remove and change callbacks ignore their argument and reload the whole list from
	 * the session.
	 */
	@Override
	public void addGame(GameInfo gameInfo) {
		updateGameList();
	}

	@Override
	public void addUser(UserInfo userInfo) {
		updateUserList();
	}

	@Override
	public void removeUser(UserInfo userInfo) {
		updateUserList();
	}

	@Override
	public void removeGame(GameInfo gameInfo) {
		updateGameList();
	}

	/**
	 * The session's collection is read when the runnable runs on the UI thread, not when the
	 * update was requested.
	 */
	private void updateUserList() {
		runOnUiThread(new Runnable() {
			public void run() {
				userListModel.setItems(gameServerSession.users);
			}
		});
	}

	private void updateChatMsgsList() {
		runOnUiThread(new Runnable() {
			public void run() {
				chatMsgsListAdapter.setItems(gameServerSession.chatMsgs);
			}
		});
	}

	private void updateGameList() {
		runOnUiThread(new Runnable() {
			public void run() {
				gameListModel.setItems(gameServerSession.games);
			}
		});

	}

	@Override
	public void chatMessageReceived() {
		updateChatMsgsList();
	}

	/**
	 * Starts the game screen on the UI thread with no extras; the room activity is not finished
	 * and stays below it.
	 */
	private void openGame(GameInfo gameInfo) {
		runOnUiThread(new Runnable() {
			public void run() {
				Intent gameActivity = new Intent(RoomActivity.this,
						MultiPlayerGameActivity.class);
				startActivity(gameActivity);
			}
		});
	}

	@Override
	public void gameJoined(GameInfo gameInfo, String role) {
		try {
			if ("player".equals(role)) {
				openGame(gameInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void gameOverMessageReceived(String winer, String looser) {
		// do nothing in RoomActivity
	}

	@Override
	public void gameChanged(GameInfo gameInfo) {
		updateGameList();
	}

	@Override
	public void showToast(String message, int duration) {
		Toast.makeText(RoomActivity.this, message, duration).show();
	}

}
