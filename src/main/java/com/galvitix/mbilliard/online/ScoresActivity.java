/*
 * Runs the online scores screen, which has three tabs: the player's own score, a world top list
 * and a country top list. When the screen starts, it builds two empty list adapters and, if a
 * player is logged in, starts LoadDataTask. That task fetches the scores JSON on a background
 * thread using the player's id and auth token. On a SUCCESS result it passes the optional parts to
 * loadSuccess, which fills the lists, ranks and trophies on the UI thread. Failures show dialogs
 * that either start a new task or finish the screen, and the shared dialog field holds the current
 * dialog so each new one dismisses the last.
 */
package com.galvitix.mbilliard.online;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.DateDifference;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoresActivity extends OnlineMultiPlayerActivity {

    private ListView topList = null;
    /**
     * Holds the most recently started load; a retry replaces it, so onStop cancels only the latest
     * task.
     */
    private AsyncTask loadDataTask = null;
    private UserRankAdapter adapter;
    private UserRankAdapter countryTLAdapter;
    /**
     * Created fresh on every onStart and disposed and cleared in onStop, so one instance lives per
     * visible period.
     */
    private CoinsInfoRefreshTask coinsInfoRefreshTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scores);
        createUserMenu(false, true, true);
        // Tab numbers 1, 2 and 3 stand for my score, world list and country list, matching the
        // branches in switchTab.
        findViewById(R.id.tabmyscore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(1);
            }
        });
        findViewById(R.id.tabworldlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(2);
            }
        });
        findViewById(R.id.tabcountrylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchTab(3);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The adapters are recreated with empty lists on every onStart, so coming back to the
        // screen reloads from scratch instead of appending to old rows.
        topList = (ListView)findViewById(R.id.contentworldtl);
        topList.setScrollbarFadingEnabled(false);

        adapter = new UserRankAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<UserRank>());
        topList.setAdapter(adapter);

        final ListView countryTopList = (ListView)findViewById(R.id.contentcountrytl);
        countryTopList.setScrollbarFadingEnabled(false);

        countryTLAdapter = new UserRankAdapter(this, android.R.layout.simple_list_item_1, new ArrayList<UserRank>());
        countryTopList.setAdapter(countryTLAdapter);

        final UserInfo userInfo = MBilliardSettings.getSettings().getLoggedInPlayer();
        // Without a logged-in player the screen closes at once; LoadDataTask reads the same player
        // and depends on this check having passed.
        if(userInfo != null) {
            startLoadDataTask();
        } else {
            finish();
        }

        // This runs even after finish() was requested; onStop still disposes it.
        coinsInfoRefreshTask = new CoinsInfoRefreshTask(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A load still running is cancelled when the screen stops.
        if(loadDataTask != null && !loadDataTask.isCancelled()) {
            loadDataTask.cancel(true);
        }

        if(coinsInfoRefreshTask != null) {
            coinsInfoRefreshTask.dispose();
            coinsInfoRefreshTask = null;
        }
    }

    /**
     * Shows exactly one content view and hides the other two, gives the chosen tab the tab_on
     * background with black text and the others tab_off with white. Any number other than 1 to 3
     * changes nothing.
     */
    private void switchTab(int tabNo) {
        if(tabNo == 1) {
            findViewById(R.id.contentmyscore).setVisibility(View.VISIBLE);
            findViewById(R.id.contentworldtl).setVisibility(View.GONE);
            findViewById(R.id.contentcountrytl).setVisibility(View.GONE);

            findViewById(R.id.tabmyscore).setBackgroundResource(R.drawable.tab_on);
            findViewById(R.id.tabworldlist).setBackgroundResource(R.drawable.tab_off);
            findViewById(R.id.tabcountrylist).setBackgroundResource(R.drawable.tab_off);

            ((Button)findViewById(R.id.tabmyscore)).setTextColor(Color.BLACK);
            ((Button)findViewById(R.id.tabworldlist)).setTextColor(Color.WHITE);
            ((Button)findViewById(R.id.tabcountrylist)).setTextColor(Color.WHITE);
        } else if(tabNo == 2) {
            findViewById(R.id.contentmyscore).setVisibility(View.GONE);
            findViewById(R.id.contentworldtl).setVisibility(View.VISIBLE);
            findViewById(R.id.contentcountrytl).setVisibility(View.GONE);

            findViewById(R.id.tabmyscore).setBackgroundResource(R.drawable.tab_off);
            findViewById(R.id.tabworldlist).setBackgroundResource(R.drawable.tab_on);
            findViewById(R.id.tabcountrylist).setBackgroundResource(R.drawable.tab_off);

            ((Button)findViewById(R.id.tabmyscore)).setTextColor(Color.WHITE);
            ((Button)findViewById(R.id.tabworldlist)).setTextColor(Color.BLACK);
            ((Button)findViewById(R.id.tabcountrylist)).setTextColor(Color.WHITE);
        } else if(tabNo == 3) {
            findViewById(R.id.contentmyscore).setVisibility(View.GONE);
            findViewById(R.id.contentworldtl).setVisibility(View.GONE);
            findViewById(R.id.contentcountrytl).setVisibility(View.VISIBLE);

            findViewById(R.id.tabmyscore).setBackgroundResource(R.drawable.tab_off);
            findViewById(R.id.tabworldlist).setBackgroundResource(R.drawable.tab_off);
            findViewById(R.id.tabcountrylist).setBackgroundResource(R.drawable.tab_on);

            ((Button)findViewById(R.id.tabmyscore)).setTextColor(Color.WHITE);
            ((Button)findViewById(R.id.tabworldlist)).setTextColor(Color.WHITE);
            ((Button)findViewById(R.id.tabcountrylist)).setTextColor(Color.BLACK);
        }
    }

    private void startLoadDataTask() {
        // execute returns the task itself, which is kept so onStop can cancel it.
        loadDataTask = new LoadDataTask().execute();
    }

    /**
     * Called from the background task; all adapter and view changes are posted to the UI thread
     * because Android views may only be touched there. Rows are appended to the adapters and never
     * cleared here.
     */
    private void loadSuccess(final JSONObject cycle, final JSONArray topList, final JSONArray countryTopList, final JSONObject userRank, final JSONArray trophies) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Date now = new Date();
                    // A null cycle is skipped; one without "finish" throws here, and the catch below
                    // then skips the rest of the screen update, including the lists and trophies.
                    if (cycle != null) {
                        Date finish = new Date(cycle.getLong("finish"));

                        DateDifference df = new DateDifference(now, finish);

                        df.getDays();
                        df.getHours();
                    }

                    // A null world list leaves the list empty.
                    for (int i = 0; topList != null && i < topList.length(); ++i) {
                        final JSONObject jsonRank = topList.getJSONObject(i);
                        final Long userId = jsonRank.getLong("id");
                        final String userName = jsonRank.getString("userName");
                        final String userCountry = jsonRank.isNull("userCountry") ? null : jsonRank.getString("userCountry");
                        final int userPts = jsonRank.getInt("points");
                        final UserRank rankEntry = new UserRank(userId, userName, userPts);
                        rankEntry.countryCode = userCountry;
                        adapter.add(rankEntry);
                    }

                    // Without a country list the country tab button is hidden entirely, so the
                    // user cannot switch to an empty list.
                    if(countryTopList != null) {
                        for (int i = 0; i < countryTopList.length(); ++i) {
                            final JSONObject jsonRank = countryTopList.getJSONObject(i);
                            final Long userId = jsonRank.getLong("id");
                            final String userName = jsonRank.getString("userName");
                            final String userCountry = jsonRank.isNull("userCountry") ? null : jsonRank.getString("userCountry");
                            final int userPts = jsonRank.getInt("points");
                            final UserRank rankEntry = new UserRank(userId, userName, userPts);
                            rankEntry.countryCode = userCountry;
                            countryTLAdapter.add(rankEntry);
                        }

                        findViewById(R.id.tabcountrylist).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.tabcountrylist).setVisibility(View.GONE);
                    }

                    // Positions get a trailing period, so a position of 5 shows as "5."; a missing
                    // "points" or "position" throws and ends the update.
                    if (userRank != null) {
                        String ptsTxt = userRank.getString("points");
                        String rankWTxt = userRank.getString("position")+".";
                        String rankCTxt = userRank.isNull("countryPosition") ? null : userRank.getString("countryPosition")+".";

                        ((TextView) findViewById(R.id.mypts)).setText(ptsTxt);
                        ((TextView) findViewById(R.id.myrnkw)).setText(rankWTxt);
                        if(rankCTxt != null) {
                            ((TextView) findViewById(R.id.myrnkc)).setText(rankCTxt);
                        } else {
                            ((TextView) findViewById(R.id.myrnkc)).setText("N/A");
                        }
                    } else {
                        ((TextView) findViewById(R.id.mypts)).setText("0");
                        ((TextView) findViewById(R.id.myrnkw)).setText("N/A");
                        ((TextView) findViewById(R.id.myrnkc)).setText("N/A");
                    }

                    final LinearLayout trophyContainer = ((LinearLayout) findViewById(R.id.trophybox));
                    // Cleared first so rebuilding the trophy row never shows duplicates.
                    trophyContainer.removeAllViews();

                    // Counts are keyed by type; if the server sends the same type twice, the later
                    // entry overwrites the earlier one.
                    Map<TrophyType, Integer> tropyTypeCount = new HashMap<TrophyType, Integer>();
                    if(trophies != null) {
                        for (int i = 0; i < trophies.length(); ++i) {
                            final JSONObject trophy = trophies.getJSONObject(i);

                            try {
                                // valueOf throws for a type name not in TrophyType, and getInt
                                // throws for a missing count; both only skip that one entry.
                                final TrophyType trophyType = TrophyType.valueOf(trophy.getString("type"));
                                tropyTypeCount.put(trophyType, trophy.getInt("count"));
                            } catch(Exception ignore) {
                                // Skip unknown trophy types
                            }
                        }
                    }

                    // Display all trophies
                    for(int trophyIndex = 0; trophyIndex<TrophyType.values().length; trophyIndex++) {
                        final TrophyType trophyType = TrophyType.values()[trophyIndex];
                        Integer count = tropyTypeCount.get(trophyType);
                        if(count == null) {
                            count = 0;
                        }

                        final TrophyView trophyView = new TrophyView(ScoresActivity.this, trophyType, count);

                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        float logicalDensity = metrics.density;
                        // The icon is 54 dp square with 8 dp side margins converted to pixels; at
                        // density 2.0 that is 108 px with 16 px margins.
                        int trophyWH = (int) (54 * logicalDensity);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(trophyWH, trophyWH);
                        int trophyMargin = (int) (8 * logicalDensity);
                        lp.setMargins(trophyMargin, 0, trophyMargin, 0);
                        trophyView.setLayoutParams(lp);

                        trophyContainer.addView(trophyView);

                        // The listener captures the loop's final trophyType, so each view opens
                        // the info for its own type.
                        trophyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showTrophyInfo(trophyType);
                            }
                        });
                    }

                } catch (JSONException e) {
                    // Only logged; views changed before the failing field stay as they were, and
                    // no dialog is shown.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * FIRST_GAME and any type not matched below fall back to the new-player title and description.
     */
    private void showTrophyInfo(TrophyType trophyType) {
        String title = getString(R.string.multiplayer_score_trophy_newplayer_title);
        String message = getString(R.string.multiplayer_score_trophy_newplayer_description);

        if(trophyType == TrophyType.ALL_TIME_WINNER) {
            title = getString(R.string.multiplayer_score_trophy_master_title);
            message = getString(R.string.multiplayer_score_trophy_master_description);
        } else if(trophyType == TrophyType.DOMINATION) {
            title = getString(R.string.multiplayer_score_trophy_domination_title);
            message = getString(R.string.multiplayer_score_trophy_domination_description);
        } else if(trophyType == TrophyType.NEXT_LEVEL) {
            title = getString(R.string.multiplayer_score_trophy_milestone_title);
            message = getString(R.string.multiplayer_score_trophy_milestone_description);
        } else if(trophyType == TrophyType.TOP_TEN_SOCIETY) {
            title = getString(R.string.multiplayer_score_trophy_top10_title);
            message = getString(R.string.multiplayer_score_trophy_top10_description);
        } else if(trophyType == TrophyType.WINNER_OF_THE_WEEK) {
            title = getString(R.string.multiplayer_score_trophy_weekly_title);
            message = getString(R.string.multiplayer_score_trophy_weekly_description);
        }

        final String finalMessage = message;
        final String finalTitle = title;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes any progress or earlier dialog first, and shows no new dialog once the
                // activity is finishing.
                dismissDialogIfActive();

                if(isFinishing()) return;

                AlertDialog alert = new AlertDialog.Builder(ScoresActivity.this).create();
                alert.setTitle(finalTitle);
                alert.setMessage(finalMessage);
                alert.setButton(MBilliard.getL18nString(R.string.multiplayer_score_trophy_info_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialogIfActive();
                    }
                });

                // Stored in the shared field so the next dismissDialogIfActive call closes it.
                dialog = alert;
                alert.show();
            }
        });
    }

    /**
     * Shown for network, exception or parse failures; retry closes the dialog and starts a new
     * LoadDataTask, while give up closes the screen.
     */
    private void showConnectionFailedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogIfActive();

                if(isFinishing()) return;

                AlertDialog alert = new AlertDialog.Builder(ScoresActivity.this).create();
                alert.setMessage(getString( R.string.multiplayer_connection_failed));
                alert.setButton(getString( R.string.multiplayer_connection_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialogIfActive();
                        startLoadDataTask();
                    }
                });
                alert.setButton2(getString(R.string.multiplayer_connection_giveup), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dismissDialogIfActive();
                        finish();
                    }
                });

                dialog = alert;
                alert.show();
            }
        });
    }

    /**
     * Shown when the server answers with a result other than SUCCESS. Unlike the other dialogs, it
     * is not stored in the dialog field, so dismissDialogIfActive does not close it, and its
     * buttons rely on AlertDialog closing itself on click.
     */
    private void showLoadFailedDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogIfActive();

                AlertDialog alert = new AlertDialog.Builder(ScoresActivity.this).create();
                alert.setMessage(getString( R.string.multiplayer_score_load_failed));
                alert.setButton(getString( R.string.multiplayer_connection_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startLoadDataTask();
                    }
                });
                alert.setButton2(getString(R.string.multiplayer_connection_giveup), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Does the network request off the UI thread and reports only through the dialog and
     * loadSuccess calls; its Boolean result is ignored because onPostExecute is empty.
     */
    private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Boolean doInBackground(String... args) {

            // Assumes a logged-in player.
            UserInfo userInfo = MBilliardSettings.getSettings().getLoggedInPlayer();
            String userId = ""+userInfo.userId;
            String authToken = userInfo.authToken;

            try {
                // The loading progress stays up until the SUCCESS branch or a failure dialog
                // dismisses it.
                showProgress(getString(R.string.multiplayer_score_loading));

                final String url = MBilliardSettings.scoresServerUrl + "/android/scores";
                JSONObject jsonData;

                // Any exception from the request, not just JSONException, leads to the
                // connection-failed dialog and ends the task.
                try {
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("userId", userId);
                    parameters.put("authToken", authToken);

                    jsonData = MultiPlayerUtil.getJsonData(url, parameters);
                } catch(Exception ex) {
                    showConnectionFailedDialog();
                    ex.printStackTrace();
                    return false;
                }

                // A reply without "result" throws JSONException and is treated like a connection
                // failure by the outer catch.
                final String result = jsonData.getString("result");

                // Only the exact string SUCCESS counts; any other value shows the load-failed
                // dialog.
                if (result.equals("SUCCESS")) {
                    dismissDialogIfActive();

                    // Each part is optional; a null value is passed on as null and loadSuccess
                    // decides how to show it.
                    final JSONArray topList = jsonData.isNull("topList") ? null : jsonData.getJSONArray("topList");
                    final JSONObject userRank = jsonData.isNull("userRank") ? null : jsonData.getJSONObject("userRank");
                    final JSONArray trophies = jsonData.isNull("trophies") ? null : jsonData.getJSONArray("trophies");
                    final JSONArray countryTopList = jsonData.isNull("countryTopList") ? null : jsonData.getJSONArray("countryTopList");
                    final JSONObject cycle = jsonData.isNull("cycle") ? null : jsonData.getJSONObject("cycle");

                    loadSuccess(cycle, topList, countryTopList, userRank, trophies);
                } else {
                    // Returns true even though loading failed; nothing reads the value.
                    showLoadFailedDialog();
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showConnectionFailedDialog();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }
}
