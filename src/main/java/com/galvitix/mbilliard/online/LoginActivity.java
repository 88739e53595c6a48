/*
 * Drives the login request off the UI thread. login stores its parameters and starts a LoginTask.
 * The facebookLogin flag picks both the parameter layout (a single access token, or a name and
 * password) and the LoginManager call. On success the task stores the player, refreshes credits,
 * opens the room list and finishes this screen. On failure it shows a retry-or-give-up dialog.
 * Retries reuse the stored parameters, and onDestroy cancels the last task. Subclasses set
 * guestLogin and facebookLogin before calling login.
 */
package com.galvitix.mbilliard.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.online.MBilliardLoginResult.LoginResultCode;

public class LoginActivity extends MBilliardBasicActivity {
  /**
   * Holds only the most recent task, because each retry replaces it. onDestroy cancels whichever
   * task this holds.
   */
  private AsyncTask loginTask = null;
  /**
   * Chooses where a successful login's credentials are remembered, and the private preference key
   * ("guestPassword" instead of "lastPassword").
   */
  protected boolean guestLogin = false;
  /**
   * When true, loginParams holds one element (the access token); otherwise it holds two (user
   * name, password).
   */
  protected boolean facebookLogin = false;
  
  /**
   * Kept so the retry buttons can rerun the login without rereading the form. It is null until
   * login is called, so startLoginTask must not run before that.
   */
  private String[] loginParams = null;

  /**
   * The activity finishes so that Back from the room list does not land on the login screen again.
   */
  private void loadRoomList() {
    Intent roomListActivity = new Intent(this, RoomListActivity.class);
    startActivity(roomListActivity);
    finish();
  }

  private void showConnectionFailedDialog() {
    // Called from the background task, so the dialog is built on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissDialogIfActive();

        // No dialog is shown once the activity is finishing, because its window may already be
        // going away.
        if (!isFinishing()) {
          AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).create();
          alert.setMessage(getString(R.string.multiplayer_connection_failed));
          alert.setButton(getString(R.string.multiplayer_connection_retry),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dismissDialogIfActive();
                      // Every kind of login tries again with the same parameters.
                      startLoginTask();
                    }
                  });

          alert.setButton2(getString(R.string.multiplayer_connection_giveup),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dismissDialogIfActive();
                      finish();
                    }
                  });

          dialog = alert;
          alert.show();
        }
      }
    });

  }
  
  private void showLoginFailedDialog() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissDialogIfActive();

        if (!isFinishing()) {
          AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).create();
          alert.setMessage(getString(R.string.multiplayer_login_failed));
          alert.setButton(getString(R.string.multiplayer_connection_retry),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dismissDialogIfActive();
                      
                      // For a name-and-password failure, retry only closes the dialog so the user
                      // can correct the fields and submit again. A Facebook failure reruns with
                      // the same token.
                      if(facebookLogin) {
                        startLoginTask();
                      }
                    }
                  });

          alert.setButton2(getString(R.string.multiplayer_connection_giveup),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dismissDialogIfActive();
                      finish();
                    }
                  });

          dialog = alert;
          alert.show();
        }
      }
    });

  }

  /**
   * Each call replaces the previous parameters, and any later retry uses these.
   */
  protected void login(String... params) {
    loginParams = params;
    startLoginTask();
  }

  /**
   * A fresh LoginTask is created on every attempt, because an AsyncTask instance can be executed
   * only once.
   */
  private void startLoginTask() {
    if (facebookLogin) {
      String fbAccessToken = loginParams[0];
      loginTask = new LoginTask().execute(fbAccessToken);
    }

    else {
      String userName = loginParams[0];
      String password = loginParams[1];
      loginTask = new LoginTask().execute(userName, password);
    }
  }

  /**
   * A private preferences file named after settingsKey with ".online" appended, separate from the
   * MBilliardSettings storage.
   */
  protected SharedPreferences getSettings() {
    return getSharedPreferences(MBilliardSettings.settingsKey + ".online",
            Activity.MODE_PRIVATE);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    if (loginTask != null && !loginTask.isCancelled()) {
      // cancel(true) asks for the background thread to be interrupted while the task is still
      // running.
      loginTask.cancel(true);
    }
  }
  
  private class LoginTask extends AsyncTask<String, Integer, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
      if (facebookLogin) {
        String accessToken = params[0];
        MBilliardLoginResult result = LoginManager.facebookLogin(accessToken);

        // CONNECTION_FAILED covers both a request that threw and a response that could not be
        // parsed, so either one offers the connection retry dialog.
        if (result.getCode() == LoginResultCode.CONNECTION_FAILED) {
          showConnectionFailedDialog();
        }
        
        else if (result.getCode() == LoginResultCode.FAILED) {
          showLoginFailedDialog();
        }
        
        else if (result.getCode() == LoginResultCode.SUCCESS) {
          // The player is stored first, then credits are refreshed, and then the room list is
          // opened and this screen finishes.
          MBilliardSettings.getSettings().setLoggedInPlayer(result.getUserInfo());
          PlayerProfileActivity.updateCredits();
          loadRoomList();
        }
      }
      
      else { // user name and password login
        String userName = params[0];
        String password = params[1];
        
        // Only the name-and-password path shows a progress message; the success branch dismisses
        // the active dialog at its end.
        showProgress(MBilliard.getL18nString(R.string.common_please_wait));
        MBilliardLoginResult result = LoginManager.galvitixLogin(userName, password);
        if(result.getCode() == LoginResultCode.CONNECTION_FAILED) {
          showConnectionFailedDialog();
        }
        
        else if (result.getCode() == LoginResultCode.FAILED) {
          showLoginFailedDialog();
        }
        
        else if(result.getCode() == LoginResultCode.SUCCESS) {
          MBilliardSettings.getSettings().setLoggedInPlayer(result.getUserInfo());

          // Guest accounts and regular accounts are remembered in separate slots, so a guest login
          // does not overwrite the last regular credentials.
          if(guestLogin) {
            MBilliardSettings.getSettings().rememberGuestLogin(userName, password);
          }
          
          else {
            MBilliardSettings.getSettings().rememberLastCredentials(userName, password);
          }
          // The password is kept in private preferences, never in the shared settings file.
          getSettings().edit().putString(guestLogin ? "guestPassword" : "lastPassword", password).commit();
          PlayerProfileActivity.updateCredits();
          loadRoomList();
          dismissDialogIfActive();
        }
      }
      
      // The value is ignored, since onPostExecute is empty.
      return true;
    }
    
    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(Boolean result) {
      
    }
  }
}
