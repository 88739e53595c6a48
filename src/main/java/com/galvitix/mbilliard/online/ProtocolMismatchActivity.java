/*
 * Tells the player the app must be updated, with one button that opens the store page and one that
 * returns to the main menu.
 */
package com.galvitix.mbilliard.online;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MainMenuActivity;

public class ProtocolMismatchActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protocolmismatch);

        findViewById(R.id.updateapp)
            .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MBilliard.playClickSound();
                Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                // The paid flag picks which store listing to open. This screen is not finished, so
                // backing out of the store lands here again.
                if (MBilliardSettings.paidVersion) {
                    updateIntent.setData(Uri.parse(MBilliardSettings.paidVersionMarketUrl));
                } else {
                    updateIntent.setData(Uri.parse(MBilliardSettings.freeVersionMarketUrl));
                }
                startActivity(updateIntent);
            }
        });

        findViewById(R.id.updatebacktomm)
            .setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MBilliard.playClickSound();
                // Starts the main menu explicitly rather than just finishing, then closes this
                // screen.
                Intent backToMM = new Intent(ProtocolMismatchActivity.this, MainMenuActivity.class);
                startActivity(backToMM);
                ProtocolMismatchActivity.this.finish();
            }
        });
    }

}
