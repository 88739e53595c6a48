/*
 * Collects a user name and a password typed twice, checks that the two passwords match, then
 * registers the account on a background task. A successful registration stores the returned player
 * as logged in, starts a credit sync and moves on to the room list. Failures are reported in a
 * status line on the form.
 */
package com.galvitix.mbilliard.online;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;

public class RegistrationActivity extends MBilliardBasicActivity {

    private AsyncTask registerTask = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        findViewById(R.id.regbtn)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleSubmit();
                }
            });

        findViewById(R.id.regcancel)
            .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RegistrationActivity.this.finish();
                }
            });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels a running registration, interrupting its thread.
        if (registerTask != null && !registerTask.isCancelled()) {
            registerTask.cancel(true);
        }
    }

    private void handleSubmit() {
        String userName = ((EditText) findViewById(R.id.regusername)).getText().toString();
        String password = ((EditText) findViewById(R.id.regpassword)).getText().toString();
        String passwordConfirm = ((EditText) findViewById(R.id.regpasswordconfirm)).getText().toString();
        // The comparison is exact and case-sensitive. Empty fields are not rejected here and go to
        // register as they are.
        if (password.equals(passwordConfirm)) {
            // Only the latest task is kept in registerTask, so that is the one onStop cancels.
            registerTask = new RegisterTask().execute(userName, password);
        } else {
            setStatusLine(MBilliard.getL18nString(R.string.multiplayer_register_password_mismatch));
        }
    }

    private void setStatusLine(final String text) {
        // Posts to the UI thread because it is called from doInBackground, where views must not be
        // touched.
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView)findViewById(R.id.registerstatus))
                    .setText(text);
            }
        });
    }

    private SharedPreferences getSettings() {
        // Preferences file named by the shared settings key plus ".online", private to the app.
        return getSharedPreferences(MBilliardSettings.settingsKey + ".online", MODE_PRIVATE);
    }

    private class RegisterTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String userName = params[0];
            String password = params[1];

            // Progress is shown before the blocking register call and dismissed right after it,
            // whatever the result code.
            showProgress(getString(R.string.common_please_wait));

            RegisterResult registerResult = LoginManager.register(userName, password);

            dismissDialogIfActive();
            // CONNECTION_FAILED shows a fixed message, while FAILED shows the message carried by
            // the result.
            if (registerResult.getCode() == RegisterResult.RegisterResultCode.CONNECTION_FAILED) {
                setStatusLine("Request failed!");
            } else if (registerResult.getCode() == RegisterResult.RegisterResultCode.FAILED) {
                setStatusLine(registerResult.getErrorMessage());
            } else if (registerResult.getCode() == RegisterResult.RegisterResultCode.SUCCESS) {
                // The player must be stored before updateCredits runs, because the credit task
                // reads the logged-in player from the settings.
                MBilliardSettings.getSettings().setLoggedInPlayer(registerResult.getUserInfo());

                PlayerProfileActivity.updateCredits();

                Intent roomListActivity = new Intent(RegistrationActivity.this, RoomListActivity.class);
                startActivity(roomListActivity);
                RegistrationActivity.this.finish();
            }
            return true;
        }

        /**
         * Both callbacks are empty because every UI update is posted from doInBackground.
         */
        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Boolean result) {
        }

    }

}
