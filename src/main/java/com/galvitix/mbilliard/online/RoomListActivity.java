/*
 * Shows the list of online rooms for the logged-in player. Each time the activity starts, it
 * empties the adapter and runs LoginTask, whose background login() sends userId, authToken and
 * protocol version to the room-list server and reads a result code. A success fills the adapter
 * with RoomInfo rows and makes a click open RoomActivity. A protocol mismatch, a failed login or a
 * failed connection each lead to their own screen or dialog, and all of these are switched onto
 * the UI thread. onStop cancels the running task and disposes the coins refresher.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MainMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomListActivity extends OnlineMultiPlayerActivity
{
	/**
	 * Sent as protocolVersion in every room-list request; a PROTOCOL_MISMATCH reply sends the
	 * player to ProtocolMismatchActivity.
	 */
	private static String mBilliardProtocolVersion = "10";

	private ListView serverList = null;
	private RoomListAdapter adapter;

	/**
	 * Held so onStop can cancel a login still in progress; null before the first start and after
	 * each stop.
	 */
	private AsyncTask loginTask = null;
	private CoinsInfoRefreshTask coinsInfoRefreshTask;
	private ViewGroup adsLayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.roomlist);

		createUserMenu(true,true,true);

		adsLayer = (ViewGroup)findViewById(R.id.adsLayer);

		serverList = (ListView) findViewById(R.id.roomList);
		serverList.setScrollbarFadingEnabled(false); // disable fading

		// Starts with an empty list; rows are added only after a successful login reply.
		adapter = new RoomListAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<RoomInfo>());
		serverList.setAdapter(adapter);

		findViewById(R.id.menuicon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MBilliard.playClickSound();

				Intent menuActivity = new Intent(RoomListActivity.this, MainMenuActivity.class);
				RoomListActivity.this.startActivity(menuActivity);
				RoomListActivity.this.finish();
			}
		});

		// Without a logged-in account, ads count as enabled; otherwise the account's own
		// adsEnabled flag decides.
		boolean multiplayerAccountAdsEnabled = MBilliardSettings.getSettings().getLoggedInPlayer()== null ||
				MBilliardSettings.getSettings().getLoggedInPlayer().adsEnabled;

		Log.d("MBilliard", "Checking if Roomlist banner should be displayed, settings adsEnabled: " + MBilliardSettings.getSettings().isAdsEnabled() +
				", multiplayerAccountAdsEnabled: " + multiplayerAccountAdsEnabled);

		if (MBilliardSettings.getSettings().isAdsEnabled() && multiplayerAccountAdsEnabled)
		{
		}
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();

		// Cleared on every start, so coming back from a room reloads a fresh list instead of
		// appending the same rooms again.
		adapter.clear();
		adapter.notifyDataSetChanged();
		startLoginTask();

		coinsInfoRefreshTask = new CoinsInfoRefreshTask(this);
	}
	
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }

	/**
	 * Without a logged-in player there is no userId or authToken to send, so the activity closes
	 * instead of logging in. The retry button of the connection dialog also comes through here.
	 */
	private void startLoginTask()
	{
		if (MBilliardSettings.getSettings().getLoggedInPlayer() != null)
		{
			loginTask = new LoginTask().execute();
		}
		else
		{
			finish();
		}
	}

    @Override
	protected void onStop()
	{
		super.onStop();

        dismissDialogIfActive();

		// cancel(true) may interrupt the background request; dropping the reference lets the next
		// onStart create a new task.
		if(loginTask!=null)
		{
			if(!loginTask.isCancelled())
                loginTask.cancel(true);
			loginTask = null;
		}

		if (coinsInfoRefreshTask!=null)
		{
			coinsInfoRefreshTask.dispose();
			coinsInfoRefreshTask = null;
		}
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			// Any exception here is printed and ignored, so super.onDestroy still runs.
			adsLayer.removeAllViews();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		super.onDestroy();
		dismissDialogIfActive();
	}

	private void addRoom(final RoomInfo room)
	{
		// Called from the runnable in loginSuccess, which already runs on the UI thread, so the
		// add happens at once and rows keep the server's order.
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.add(room);
			}
		});
	}

	private void loginSuccess(final JSONArray servers)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Each server object needs name, url, port, playerCount and maxPlayers. A
					// missing key throws JSONException, which ends the loop and keeps the rooms
					// added so far.
					for(int i=0;i<servers.length();i++)
					{
						JSONObject srv = servers.getJSONObject(i);
						RoomInfo room = new RoomInfo();
						room.name = srv.getString("name");
						room.url = srv.getString("url");
						room.port = srv.getInt("port");
						room.playerCount = srv.getInt("playerCount");
						room.maxPlayers = srv.getInt("maxPlayers");
						addRoom(room);
					}

					serverList.setAdapter(adapter);
					serverList.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							RoomInfo room = adapter.getItem(position);
							// Clicks on full rooms are ignored.
							if(!room.isFull())
							{
								// RoomActivity receives the host, port and room name under the
								// keys server, port and roomName.
								Intent roomActivity = new Intent(RoomListActivity.this, RoomActivity.class);
								roomActivity.putExtra("server", room.url);
								roomActivity.putExtra("port", room.port);
								roomActivity.putExtra("roomName", room.name);
								RoomListActivity.this.startActivity(roomActivity);
							}
						}
					});
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}});
	}

	/**
	 * Runs on the LoginTask background thread. Any error from the request itself shows the retry
	 * dialog and returns; a reply without a result string throws JSONException up to
	 * doInBackground.
	 */
	private void login() throws JSONException
	{
        showProgress(getString(R.string.multiplayer_room_list_loading));

		String url = MBilliardSettings.roomListServerUrl + "/android/roomlist";
		JSONObject response;
		
		try
		{
			Map<String, String> params = new HashMap<String, String>();
			UserInfo loggedInUser = MBilliardSettings.getSettings().getLoggedInPlayer();
			
			params.put("userId", "" + loggedInUser.userId);
			params.put("authToken", loggedInUser.authToken);
			params.put("protocolVersion", mBilliardProtocolVersion);
			
			response = MultiPlayerUtil.getJsonData(url, params);
		}
		catch (Exception e)
		{
			showConnectionFailedDialog();
			e.printStackTrace();
			return;
		}
		
		String result = response.getString("result");

        // The progress dialog is closed once a reply has arrived, whatever its result.
        dismissDialogIfActive();
		
		if( result.equals("PROTOCOL_MISMATCH"))
		{
			showProtocolMismatchScreen();
		}
        else if (result.equals("SUCCESS"))
        {
			JSONArray servers = response.getJSONArray("servers");
			loginSuccess(servers);
        }
        else // Failed to login
        {
            // Any result other than the two known codes is treated as a failed login.
            showLoginFailedDialog();
        }

    }
	
	private void showProtocolMismatchScreen()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent protocolMismatch = new Intent(RoomListActivity.this, ProtocolMismatchActivity.class);
				RoomListActivity.this.startActivity(protocolMismatch);
				RoomListActivity.this.finish();
			}
			
		});
		
		
	}


	private void showConnectionFailedDialog()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
                dismissDialogIfActive();

	            AlertDialog alert = new AlertDialog.Builder(RoomListActivity.this).create();
			    alert.setMessage(getString(R.string.multiplayer_connection_failed));
	            // Retry starts a new LoginTask on this same activity; give up opens the player
	            // profile and leaves this activity open.
	            alert.setButton(getString(R.string.multiplayer_connection_retry), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
                    {
						dismissDialogIfActive();
						startLoginTask();
					}
				});
	            alert.setButton2(getString(R.string.multiplayer_connection_giveup), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dismissDialogIfActive();
						goToPlayerProfileActivity();
					}
				});
	            alert.show();
			}
		});
		
	}
	
	private void showLoginFailedDialog()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
                dismissDialogIfActive();

	            AlertDialog alert = new AlertDialog.Builder(RoomListActivity.this).create();
			    alert.setMessage(getString(R.string.multiplayer_login_failed));
	            alert.setButton(getString(R.string.multiplayer_login_btn_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
                    {
						// Unlike the give-up button of the connection dialog, this one also
						// finishes the room list before opening the profile.
						RoomListActivity.this.finish();
						goToPlayerProfileActivity();
					}
				});
	            alert.show();
			}
		});
	}

	private void goToPlayerProfileActivity()
	{
		Intent loginActivityIntent = new Intent(this, PlayerProfileActivity.class);
		startActivity(loginActivityIntent);	
	}



    private class LoginTask extends AsyncTask<String, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
			try
			{
				// Only JSONException reaches this handler, since request errors are handled inside
				// login(); a failed connection therefore still returns true.
				login();
			}
            catch (JSONException e)
			{
				e.printStackTrace();
				return false;
			}
            return true;
        }
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
		}
    }
}
