/*
 * Logs the player in through Facebook. onCreate shows a wait message, registers a callback on the
 * shared callbackManager, then starts a login asking for publish permission. A successful result
 * stores the token and its expiry time in the settings and passes the token to the inherited login
 * method. A cancel closes the activity, and an error shows a failure dialog whose OK button closes
 * it.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.galvitix.billiards.pool.R;

import java.util.ArrayList;
import java.util.List;

public class FBLoginActivity extends LoginActivity {
	private String fbAccessToken = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the inherited facebookLogin flag before any login step starts.
		facebookLogin = true;
        
		setContentView(R.layout.simplemsg);
		TextView msgText = (TextView)findViewById(R.id.msgtxt);
		msgText.setText(R.string.common_please_wait);
	
		SharedPreferences settings = getSettings();
		fbAccessToken = settings.getString("fbAccessToken", null);
		settings.getLong("fbAccessTokenExpires", 0);
		
        // The callback is registered before the login call below, so a listener is in place when
        // the result arrives.
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
        		@Override
        		public void onSuccess(LoginResult loginResult) {
        			AccessToken accessToken = loginResult.getAccessToken();
        			// SharedPreferences editor
        			SharedPreferences.Editor editor =  getSettings().edit();
        			editor.putString("fbAccessToken", accessToken.getToken()); // Save the Access Token
        			editor.putLong("fbAccessTokenExpires", accessToken.getExpires().getTime()); // Save the Access Token expiration date
        			// commit writes the preferences synchronously, so the token and expiry are
        			// stored before login is called with the token.
        			editor.commit();
        			login(accessToken.getToken());
        		}

				@Override
				public void onCancel() {
					Log.d("MBilliard","Facebook login canceled!");
					finish();
				}

				@Override
				public void onError(FacebookException exception) {
					// Unlike onCancel, an error leaves the activity open until the user taps OK in
					// the dialog.
					showLoginFailedDialog();				
				}
        	}
        );
        List<String> permissions = new ArrayList<String>();
        permissions.add("publish_actions");
        // Starts the Facebook login requesting the publish_actions permission; the result returns
        // through MBilliardBasicActivity.onActivityResult.
        com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this, permissions);
	}
	
    private void showLoginFailedDialog() {
		// The dialog is built inside runOnUiThread so this method can be called from any thread;
		// the isFinishing check keeps a window from being shown for an activity that is already
		// closing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialogIfActive();
		        if (!isFinishing()) {
		        	AlertDialog alert = new AlertDialog.Builder(FBLoginActivity.this).create();
		            alert.setMessage(getString(R.string.multiplayer_connection_failed));
		            alert.setButton(getString(R.string.multiplayer_login_btn_ok), new  DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    dismissDialogIfActive();
		                    finish();
		                }
		            });
		            // Storing the alert in the inherited dialog field lets dismissDialogIfActive
		            // close it later, including from the OK handler.
		            dialog = alert;
		            alert.show();
		        }
			}
		});
    }
	
}
