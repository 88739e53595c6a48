/*
 * Shows the running multiplayer game and an in-game chat panel. onStart builds a MultiPlayerGameUI
 * for the current game of the static RoomActivity.gameServerSession and attaches it to that game,
 * and onStop detaches it. Both activity and game rely on that session, so the activity finishes
 * when there is no session or no game. Chat sent from the input goes through the session and is
 * also added locally. addChatMessage may be called from any thread and posts to the UI thread.
 * While the panel is hidden, each new message counts as unread and a Timer blinks the launch
 * button until the panel is opened.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MessageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jdom2.Element;

public class MultiPlayerGameActivity extends OnlineMultiPlayerActivity {
  private MultiPlayerGameUI gameUI = null;
  private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
  private ChatMsgsListAdapter chatMsgsListAdapter;
  private EditText chatInput;
  private View chatContentView;
  private View chatLaunchView;
  private ImageView chatLaunchBtn;
  private Timer chatIndicatorBlinker;
  /**
   * When false, the input is disabled and addChatMessage drops incoming messages instead of
   * queuing them.
   */
  private boolean chatEnabled = true;
  /**
   * Incremented for each message that arrives while the chat panel is hidden, and reset to 0 when
   * the player sends a message.
   */
  private int unreadMsgs = 0;
  /**
   * Picks the icon shown on the next blink tick. It is reset to true on every start, so the first
   * tick shows the highlighted icon.
   */
  private boolean chatIndicatorOn = true;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.game);
    
    chatInput = (EditText) findViewById(R.id.gameChatInput);
    chatContentView = findViewById(R.id.gameChatHolder);
    chatLaunchView = findViewById(R.id.gameChatLaunchHolder);
    chatLaunchBtn = (ImageView) findViewById(R.id.gameChatLaunchBtn);
    
    findViewById(R.id.gameChatLaunchBtn).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            chatContentView.setVisibility(View.VISIBLE);
            chatLaunchView.setVisibility(View.GONE);
            chatLaunchBtn.setImageResource(R.drawable.chat);
            // Opening the panel restores the plain icon and stops the timer, so the button does
            // not keep blinking behind the open panel.
            stopChatIndicatorBlinking();
          }
        });
    
    findViewById(R.id.gameChatCloseBtn).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            chatContentView.setVisibility(View.GONE);
            chatLaunchView.setVisibility(View.VISIBLE);
          }
        });

    EditText chatInputTxt = (EditText) findViewById(R.id.gameChatInput);
    chatInputTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only an editor action that carries a KeyEvent is handled; an action without one sends
        // nothing.
        if(event != null) {
          if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
            String userText = v.getText().toString().trim();
            
            // Text that is empty after trimming is ignored and left in the field.
            if(userText==null || userText.length()<=0) {
              return false;
            }
            
            // The limit counts trimmed characters: 200 are sent, while 201 only show a toast and
            // stay in the input.
            if(userText.length()>200) {
              MBilliardBasicActivity.showToastMessage("Message to long!");
            }
            
            else {
              // This relies on the session and current game that onStart checked before attaching
              // the game UI.
              long gameId = (RoomActivity.gameServerSession.currentGame.gameInfo.id);
              Element chatMsg = MessageFactory.createGameChatMessage(gameId, userText);
              RoomActivity.gameServerSession.sendMessage(chatMsg, true);
              v.setText("");
              unreadMsgs=0;
              
              // The local copy is labelled with the logged-in player's name and goes through
              // addChatMessage like incoming messages.
              ChatMessage msg = new ChatMessage(MBilliardSettings.getSettings().getLoggedInPlayer().userName, userText);
              addChatMessage(msg);
            }
          }
        }
        
        // Returning false leaves the event unconsumed, so the default editor handling still runs.
        return false;
      }
    });

    final TextView gcEnabled = (TextView) findViewById(R.id.gameChatEnabled);
    findViewById(R.id.gameChatEnabled).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Turning chat off both blocks typing and discards incoming messages, and the checkbox
        // drawable at the right shows the new state.
        chatEnabled = !chatEnabled;
        chatInput.setEnabled(chatEnabled);
        Drawable d = chatEnabled ?
            getResources().getDrawable(R.drawable.checked) :
            getResources().getDrawable(R.drawable.unchecked);
        gcEnabled.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
      }
    });

    ListView chatMsgsList = (ListView) findViewById(R.id.gameChatMsgs);
    chatMsgsListAdapter = new ChatMsgsListAdapter(this, chatMsgsList);
    chatMsgsListAdapter.setDarkTheme(true);
  }
  
  /**
   * The chatEnabled check runs on the caller's thread, while the list, adapter and unread counter
   * are touched only on the UI thread.
   */
  public void addChatMessage(final ChatMessage msg) {
    if(chatEnabled) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          chatMessages.add(msg);
          chatMsgsListAdapter.addItem(msg);
          
          // Unread counting and blinking happen only while the panel is hidden; calling
          // startChatIndicatorBlinking while a timer already runs does nothing.
          if(chatContentView.getVisibility()!=View.VISIBLE) {
            unreadMsgs++;
            startChatIndicatorBlinking();
          }
        }
      });
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Without a session or a current game there is nothing to show, so the activity closes itself.
    if (RoomActivity.gameServerSession != null) {
      if (RoomActivity.gameServerSession.currentGame != null) {
        boolean multiplayerUserHasAdvancedPointer = false;
        
        // With no logged-in player the advanced pointer is treated as off, and the shot guide then
        // depends only on the settings.
        if(MBilliardSettings.getSettings().getLoggedInPlayer()!=null) {
          multiplayerUserHasAdvancedPointer = MBilliardSettings.getSettings().getLoggedInPlayer().advancePointer;
        }
        
        // The shot guide is shown for advanced pointer users or when enabled in the settings
        gameUI = new MultiPlayerGameUI(this, RoomActivity.gameServerSession.currentGame, multiplayerUserHasAdvancedPointer||MBilliardSettings.getSettings().isShotGuideEnabled() );
        
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.gameHolder);
        // onStart runs again after every onStop and creates a new game view each time, so the old
        // view is removed first to avoid stacking two.
        rl.removeAllViews();
        rl.addView(gameUI);
        
        // Linking the game to this view lets the game drive what is drawn; onStop breaks the link
        // by setting it to null.
        RoomActivity.gameServerSession.currentGame.setGameUI(gameUI);
        dismissDialogIfActive();
        chatLaunchView.setVisibility(View.VISIBLE);
      } else {
        finish();
      }
    } else {
      finish();
    }
  }

  @Override
  protected void onStop() {
    // Only detach the UI from the game; the game itself is kept
    Log.d("MultiplayerGameActivity", "MultiplayerGameActivity onStop step 0");
    super.onStop();
    Log.d("MultiplayerGameActivity", "MultiplayerGameActivity onStop step 1");

    // Both checks are needed because the session or its game may already be gone by the time the
    // activity stops.
    if (RoomActivity.gameServerSession != null && RoomActivity.gameServerSession.currentGame != null)
      RoomActivity.gameServerSession.currentGame.setGameUI(null);
    
    Log.d("MultiplayerGameActivity", "MultiplayerGameActivity onStop step 2");
  }

  @Override
  protected void onDestroy() {
    // Credits are refreshed when leaving the match, and the blink timer is stopped so it no longer
    // posts to a destroyed activity.
    PlayerProfileActivity.updateCredits();
    stopChatIndicatorBlinking();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back does not leave the match directly; it asks for confirmation first.
    showExitDialog();
  }

  private void showExitDialog() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!MultiPlayerGameActivity.this.isFinishing()) {
          AlertDialog.Builder builder = new AlertDialog.Builder(MultiPlayerGameActivity.this);
          builder.setTitle(null);

          builder.setMessage(MBilliard.getL18nString(R.string.game_exit_match_question));

          builder.setPositiveButton(MBilliard.getL18nString(R.string.game_exit_yes),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                  MultiPlayerGameActivity.this.dismissDialogIfActive();
                  finish();
                }
              });

          builder.setNegativeButton(MBilliard.getL18nString(R.string.game_exit_no),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                  MultiPlayerGameActivity.this.dismissDialogIfActive();
                }
              });

          // Any dialog already showing is closed before the dialog field is replaced, so it is not
          // left open without a reference.
          MultiPlayerGameActivity.this.dismissDialogIfActive();
          dialog = builder.create();
          dialog.show();
        }
      }
    });
  }
  
  /**
   * At most one timer exists at a time. It starts with no delay and ticks every 500 ms, so the
   * icon alternates between the highlighted and plain images every half second, a full cycle each
   * second.
   */
  private void startChatIndicatorBlinking() {
    if(chatIndicatorBlinker==null) {
      chatIndicatorBlinker = new Timer();
      chatIndicatorOn = true;
      chatIndicatorBlinker.scheduleAtFixedRate(new ChatBlink(), 0, 500);
    }
  }

  private void stopChatIndicatorBlinking() {
    if(chatIndicatorBlinker!=null) {
      chatIndicatorBlinker.cancel();
      // The field is cleared after cancelling because a cancelled Timer cannot be scheduled again;
      // the next start then creates a new one.
      chatIndicatorBlinker=null;
    }
  }
  
  /**
   * Runs on the Timer's own thread, so both the icon change and the flip of chatIndicatorOn are
   * posted to the UI thread.
   */
  class ChatBlink extends TimerTask {
    @Override
    public void run() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          chatLaunchBtn.setImageResource(chatIndicatorOn ? R.drawable.chat_ : R.drawable.chat);
          chatIndicatorOn = !chatIndicatorOn;
        }
      });
    }
  }
}
