/*
 * Shows the pre-login screen with buttons for account login, a second login route, guest play and
 * going back. Each login route hands off to its own activity. The class also owns the static
 * credit sync used by other screens. For a logged-in player, a background task sends the locally
 * counted offline reward tokens and any purchased package id to the credits server in a signed
 * request. On success it stores the returned credit total and clears those local counters.
 */
package com.galvitix.mbilliard.online;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

public class PlayerProfileActivity extends MBilliardBasicActivity {
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prelogin);

        findViewById(R.id.login)
            .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MBilliard.playClickSound();
                login();
            }
        });

        findViewById(R.id.login2)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MBilliard.playClickSound();
                        fbLogin();
                    }
                });

        findViewById(R.id.preloginbacktomm)
            .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MBilliard.playClickSound();
                PlayerProfileActivity.this.finish();
            }
        });

        findViewById(R.id.guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MBilliard.playClickSound();
                guestLogin();
            }
        });
    }

    /**
     * Each login route starts its screen and finishes this one, so pressing back there does not
     * return to this chooser.
     */
    private void login() {
        Intent loginIntent = new Intent(this, GalvitixLoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    public void fbLogin() {
        Intent fbLoginIntent = new Intent(this, FBLoginActivity.class);
        startActivity(fbLoginIntent);
        finish();
    }

    public void guestLogin() {
        Intent guestLoginActivity = new Intent(this, GuestLoginActivity.class);
        startActivity(guestLoginActivity);
        finish();
    }

    /**
     * Returns at once with no result to the caller, and the new credit total appears only later on
     * the stored player object.
     */
    public static void updateCredits() {
        new UpdateCreditsTask().execute();
    }

    private static class UpdateCreditsTask extends AsyncTask<Integer, Integer, Boolean> {
    
        protected Boolean doInBackground(Integer... incommingParams) {
            // With no logged-in player nothing is sent, and the pending tokens stay stored for a
            // later call.
            UserInfo loggedInPlayer = MBilliardSettings.getSettings().getLoggedInPlayer();
            if (loggedInPlayer != null) {
                final String url = MBilliardSettings.creditsServerUrl + "//android/updateCredits";
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", "" + loggedInPlayer.userId);
                params.put("authToken", loggedInPlayer.authToken);
                MBilliardSettings settings = MBilliardSettings.getSettings();
                int creditsToAdd = settings.getOfflineRewardedTokens();

                params.put("creditsToAdd", "" + creditsToAdd);
                // A fresh 20-character random value makes each request's signature differ, even
                // when the same credits are sent twice.
                params.put("random", RandomStringUtils.randomAlphanumeric(20));
                // The signature covers userId, authToken, creditsToAdd and random, joined in that
                // order without separators. packageId is added afterwards and is not part of it.
                String signatureBase = params.get("userId") + params.get("authToken") 
                    + params.get("creditsToAdd") + params.get("random");
                String signature = MultiPlayerUtil.getMD5Signature(signatureBase);
                params.put("signature", signature);
                if (settings.getPurchasedPackageId() != null) {
                    params.put("packageId", settings.getPurchasedPackageId().toString());
                }

                try {
                    JSONObject jsonData = MultiPlayerUtil.getJsonData(url, params);
                    String result = jsonData.getString("result");
                    // Only a SUCCESS result clears the local tokens and package id. On any other
                    // result or an exception they are kept, so the next call sends them again.
                    if (result != null && result.equals("SUCCESS")) {
                        loggedInPlayer.credits = jsonData.getInt("credits");
                        settings.resetOfflineRewardedTokens(true);
                        settings.setPurchasedPackageId(null, true);
                    }
                } catch (Exception e) {
                    Log.e("PlayerProfileActivity", "Failed to parse updateCredits response!", e);
                }
            }

            // The return value is always true and does not report whether the update worked.
            return true;
        }

    }

    /**
     * Passes span clicks to an ordinary view listener, so text spans can reuse normal click
     * handlers.
     */
    static class InternalURLSpan extends ClickableSpan {
        View.OnClickListener mListener;
        public InternalURLSpan(View.OnClickListener listener) {
            mListener = listener;
        }
        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }

}
