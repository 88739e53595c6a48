/*
 * Logs in as a guest without asking for input. onCreate starts a background task that reuses the
 * stored guest credentials, or, when no guest name is stored, registers a new random guest account
 * and then logs in with it. If registration fails, a dialog is shown whose OK button closes the
 * activity. Login, progress display and dialog dismissal use the inherited login, showProgress and
 * dismissDialogIfActive, with the inherited guestLogin flag set to true first.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardSettings;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public class GuestLoginActivity extends LoginActivity {
  
  private String guestUserName = null;
  private String guestPassword = null;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    guestLogin = true;

    setContentView(R.layout.simplemsg);

    new GuestLoginTask().execute();

  }

  @Override
  protected void onStop() {
    super.onStop();

    // Closes any open dialog whenever the activity stops being visible.
    dismissDialogIfActive();
  }

  /**
   * shows dialog telling that the connection failed, with an OK button that closes the activity
   */
  private void showRegistrationFailedDialog() {
    // This is called from the background task, and dialogs must be built on the UI thread.
    runOnUiThread(new Runnable() {
      public void run() {
        dismissDialogIfActive();

        // No dialog is shown if the activity is already closing.
        if (!isFinishing()) {
          AlertDialog alert = new AlertDialog.Builder(GuestLoginActivity.this).create();
          alert.setMessage(getString(R.string.multiplayer_connection_failed));

          alert.setButton(getString(R.string.multiplayer_login_btn_ok),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  dismissDialogIfActive();
                  finish();
                }
              });
          // Kept in the inherited field so that dismissDialogIfActive and onStop can close it.
          GuestLoginActivity.this.dialog = alert;
          alert.show();
        }
      }
    });
  }

  private class GuestLoginTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * The name comes from the global settings; the password comes from this activity's
     * "guestPassword" preference and falls back to the settings value. A null or blank name leads
     * to registration. The task returns true on every path.
     */
    @Override
    protected Boolean doInBackground(String... params) {
      
      guestUserName = MBilliardSettings.getSettings().guestUserName;
      guestPassword = getSettings().getString("guestPassword", MBilliardSettings.getSettings().guestPassword);
      
      if (guestUserName == null || guestUserName.trim().length() == 0) {
        
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Ten characters picked at random from the device's ANDROID_ID, each accepted only if it
        // is a letter or a digit, after the "Guest:" prefix.
        guestUserName = "Guest:" + RandomStringUtils.random(10, 0, androidId.length(), true, true,
            androidId.toCharArray());
        // The password is 10 random letters and digits from SecureRandom.
        guestPassword = RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());

        showProgress(MBilliard.getL18nString(R.string.common_please_wait));
        RegisterResult result = LoginManager.register(guestUserName, guestPassword);
        // The progress dialog is dismissed before branching so that it closes after both success
        // and failure.
        dismissDialogIfActive();

        if (result.getCode() == RegisterResult.RegisterResultCode.SUCCESS) {
          // try to login
          login(guestUserName, guestPassword);
        } else {
          showRegistrationFailedDialog();
        }
      } else {
        login(guestUserName, guestPassword);
      }

      return true;
    }

  }

}
