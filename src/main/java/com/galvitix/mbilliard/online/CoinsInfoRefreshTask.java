/*
 * Runs a background thread, started by the constructor, that every two seconds reads the logged-in
 * player from the settings. When a player exists, it posts a UI-thread update of the coinsInfo
 * text with that player's credits. dispose clears the running flag and interrupts the sleep so the
 * loop ends.
 */
package com.galvitix.mbilliard.online;

import android.app.Activity;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardSettings;

public class CoinsInfoRefreshTask extends Thread {
    private Activity activity;
    private boolean running = true;

    public CoinsInfoRefreshTask(Activity activity) {
        this.activity = activity;
        start();
    }
    @Override
    public void run() {
        while (running) {
            try {
                final UserInfo loggedInUser = MBilliardSettings.getSettings().getLoggedInPlayer();
                if (loggedInUser != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
						public void run() {
                            TextView tv = (TextView) activity.findViewById(R.id.coinsInfo);
                            tv.setText(MBilliard.getL18nString(R.string.multiplayer_currency_balance, loggedInUser.credits));
                        }
                    });
                }
                // An interrupt here lands in the empty catch and the loop re-checks running, so
                // the cleared flag, not the interrupt alone, stops the thread.
                Thread.sleep(2000);
            } catch (InterruptedException e) {

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public void dispose() {
        try {
            running = false;
            this.interrupt();
        } catch (Exception ex) {
        }
    }

}
