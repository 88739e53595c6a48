/*
 * Base activity for the online screens. Every start sends any pending offline credits to the
 * server. Subclasses call createUserMenu to make the title view open a menu of navigation and
 * logout commands. The menu is rebuilt on each tap, and each choice is handled by its command id
 * rather than its list position. The title also shows the logged-in player's name when the
 * settings hold one.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardBasicActivity;
import com.galvitix.mbilliard.MBilliardSettings;
import com.galvitix.mbilliard.MainMenuActivity;
import com.galvitix.mbilliard.UserMenuListAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnlineMultiPlayerActivity extends MBilliardBasicActivity {

    @Override
    protected void onStart() {
        super.onStart();
        PlayerProfileActivity.updateCredits();
    }

    /**
     * Subclasses choose which optional commands appear, and logout is always added, so the menu is
     * never empty. Call it after the layout holding R.id.title is set, because otherwise
     * findViewById returns null and setting the listener throws.
     */
    protected void createUserMenu(final boolean addCsores, final boolean addBack, final boolean addMainManu) {
        View userNameLabel = findViewById(R.id.title);
        userNameLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OnlineMultiPlayerActivity.this);
                List<UserMenuListAdapter.Command> actions = new ArrayList<UserMenuListAdapter.Command>();

                // Commands are appended in a fixed order: scores, back, main menu, logout. With
                // addCsores false and addBack true, back sits at index 0 but still carries id 2.
                if (addCsores) {
                    actions.add(new UserMenuListAdapter.Command(R.drawable.scoresicon,
                            MBilliard.getL18nString(R.string.multiplayer_game_scores), 1));
                }
                if (addBack) {
                    actions.add(new UserMenuListAdapter.Command(R.drawable.menuicon,
                            MBilliard.getL18nString(R.string.multiplayer_game_back), 2));
                }
                if (addMainManu) {
                    actions.add(new UserMenuListAdapter.Command(R.drawable.menuicon,
                            MBilliard.getL18nString(R.string.multiplayer_game_mainmenu), 3));
                }
                actions.add(new UserMenuListAdapter.Command(R.drawable.menuicon,
                        MBilliard.getL18nString(R.string.multiplayer_game_logout), 4));

                final UserMenuListAdapter  adapter = new UserMenuListAdapter(OnlineMultiPlayerActivity.this, actions.toArray());
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The tapped position is mapped back to its command, and the branch is
                            // chosen on actionId because positions shift when optional entries are
                            // left out.
                            UserMenuListAdapter.Command command = (UserMenuListAdapter.Command) adapter.getItem(which);
                            if (command.actionId == 1) {
                                Intent scoresActivity = new Intent(OnlineMultiPlayerActivity.this, ScoresActivity.class);
                                startActivity(scoresActivity);
                            } else if  (command.actionId == 2) {
                                OnlineMultiPlayerActivity.this.finish();
                            } else if  (command.actionId == 3) {
                                Intent mainMenuActivity = new Intent(OnlineMultiPlayerActivity.this, MainMenuActivity.class);
                                OnlineMultiPlayerActivity.this.startActivity(mainMenuActivity);
                                // Finishing after starting the main menu removes this screen from
                                // the back stack.
                                OnlineMultiPlayerActivity.this.finish();
                            } else if  (command.actionId == 4) {
                                MBilliardSettings.getSettings().setLoggedInPlayer(null);
                                Intent mainMenuActivity = new Intent(OnlineMultiPlayerActivity.this, MainMenuActivity.class);
                                OnlineMultiPlayerActivity.this.startActivity(mainMenuActivity);
                                OnlineMultiPlayerActivity.this.finish();
                            }
                        } catch (Exception e) {
                            Log.e("MBilliard", "User menu error!", e);
                        }

                    }

                });
                builder.create().show();
            }
        });

        UserInfo loggedInUser = MBilliardSettings.getSettings().getLoggedInPlayer();
        // With no logged-in player the title keeps its layout text, though tapping it still opens
        // the menu.
        if (loggedInUser != null) {
            ((TextView)findViewById(R.id.title)).setText(loggedInUser.userName);
        }
    }

}
