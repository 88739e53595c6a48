/*
 * Serves as a base activity that sets up shared plumbing for each screen. On creation it applies
 * the saved language, wires the Facebook share dialog to a callback manager, registers a receiver
 * that finishes the activity on a logout broadcast, starts the notification service and begins
 * loading an interstitial ad. Ad listener callbacks are turned into messages on a handler, which
 * shows the interstitial as soon as it loads. One dialog field is shared by the progress, rating
 * and sharing dialogs, and each dismisses the previous one before storing its own. share() builds
 * a chooser that routes to a Facebook link post, a web tweet, or a direct send to a matched app.
 */
package com.galvitix.mbilliard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.online.MultiPlayerGameUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MBilliardBasicActivity extends Activity {

    /**
     * Message codes for the handler. Only AD_REQUEST_SUCCEEDED and AD_REQUEST_FAILED get handling;
     * the rest reach the default branch and are dropped.
     */
    public static final int AD_REQUEST_SUCCEEDED = 101;
    public static final int AD_REQUEST_FAILED = 102;
    public static final int ON_SHOW_MODAL_AD = 103;
    public static final int ON_DISMISS_MODAL_AD = 104;
    public static final int ON_LEAVE_APP = 105;
    public static final int ON_CLICK = 106;

    /**
     * Created in onCreate and fed every activity result in onActivityResult, so callbacks
     * registered on it receive share and login outcomes.
     */
    protected CallbackManager callbackManager;

    /**
     * The one tracked dialog. showProgress, showRateDialog and showFBShareProgress write it, and
     * dismissDialogIfActive clears it. onStop also dismisses it, so it does not outlive the
     * visible activity.
     */
    public Dialog dialog = null;
    private BroadcastReceiver logoutReceiver;
    private IMInterstitial interstitial;
    private AdInterstitialListener adInterstitialListener;
    private ShareDialog shareDialog;
    /**
     * Receives share outcomes from shareDialog through callbackManager. Cancel and error are only
     * logged.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("MBilliard", "Share Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("MBilliard", String.format("FB Share Error: %s", error.toString()));
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("MBilliard", "Success!");
            // The success alert appears only when the result carries a post id. With a null id the
            // share is logged as a success but no alert is shown.
            if (result.getPostId() != null) {
                showResult("Share", "Successfully shared to facebook!");
            }
        }

        private void showResult(String title, String alertMessage) {
            new AlertDialog.Builder(MBilliardBasicActivity.this)
                    .setTitle(title)
                    .setMessage(alertMessage)
                    .setPositiveButton("OK", null)
                    .show();
        }

    };

    /**
     * Created on the main thread during activity construction, so ad listener callbacks are
     * handled there. AD_REQUEST_FAILED expects an IMErrorCode in msg.obj, as set by
     * onInterstitialFailed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AD_REQUEST_FAILED:
                    Log.e("AdsError", ((IMErrorCode)msg.obj).toString());
                    break;
                case AD_REQUEST_SUCCEEDED:
                    // The ad is shown as soon as loading finishes, not at a moment chosen by the
                    // game.
                    if (interstitial != null) {
                        interstitial.show();
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume routing and the language update come first, so the layouts that follow are
        // inflated in the chosen language.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        updateLanguage(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        // Registering shareCallback on callbackManager is what lets results forwarded in
        // onActivityResult reach shareCallback.
        shareDialog.registerCallback(callbackManager, shareCallback);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galvitix.ACTION_LOGOUT");
        // Every live instance of this class or a subclass has its own receiver. So one logout
        // broadcast finishes all of them.
        logoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive", "Logout in progress");
                finish();
            }
        };

        registerReceiver(logoutReceiver, intentFilter);

        // Runs on each creation. Calling startService on a running service delivers another start
        // command rather than creating a second instance.
        startService(new Intent(this, NotificationService.class));

        InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
        interstitial = new IMInterstitial(this, "YOUR_INMOBI_APP_ID");
        adInterstitialListener = new AdInterstitialListener();
        interstitial.setIMInterstitialListener(adInterstitialListener);
        // Loading starts at once. When it finishes, onInterstitialLoaded posts
        // AD_REQUEST_SUCCEEDED and the handler shows the ad.
        interstitial.loadInterstitial();
    }

    /**
     * Builds a locale from the saved language code, split on underscore into a language and an
     * optional country. For example "pt_BR" gives language pt with country BR, while "de" gives
     * only language de. With no saved code the device default locale is kept. The method is static
     * so any context can apply the language.
     */
    public static void updateLanguage(Context context) {
        // Change application locale
        Locale locale = Locale.getDefault();
        if (MBilliardSettings.getSettings().getCurrentLanguage() != null) {
            String s[] = MBilliardSettings.getSettings().getCurrentLanguage().split("_");
            String language = s[0];
            String country = null;
            if (s.length > 1) {
                country = s[1];
            }
            if (country != null) {
                locale = new Locale(language, country);
            } else {
                locale = new Locale(language);
            }
        }
        // The resources are updated only when the locale has a non-blank display language.
        // Otherwise the current configuration stays as it is.
        if (locale.getDisplayLanguage() != null && locale.getDisplayLanguage().trim().length() > 0) {
            Resources res = context.getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = locale;
            res.updateConfiguration(conf, dm);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Tells the notification service which activity class is in front, each time one of these
        // screens resumes.
        NotificationService.setCurrentActivity(this.getClass());
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Applies the dimmed system UI to the root content view on every start, including a return
        // from the background.
        turnLightsOff(findViewById(android.R.id.content));
    }

    @Override
    protected void onStop() {
        // Dismissed before super.onStop, so a tracked dialog does not stay attached to a window
        // that is no longer shown.
        dismissDialogIfActive();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver registered in onCreate. The null check covers a creation that
        // stopped before registration.
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share and Facebook login results reach their callbacks through the callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Posts to the UI thread, so callers on any thread may use it. It replaces any tracked dialog
     * and shows nothing once the activity is finishing.
     */
    protected void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogIfActive();
                if (!isFinishing()) {
                    dialog = ProgressDialog.show(MBilliardBasicActivity.this, "", message);
                }
            }
        });
    }

    /**
     * Exceptions from dismiss are printed and swallowed, so lifecycle callers are not interrupted.
     * In that case the field still holds the old dialog.
     */
    public void dismissDialogIfActive() {
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Delegates to NotificationService, so no activity instance is needed.
     */
    public static void showToastMessage(String s) {
        NotificationService.showToastMessage(s);
    }

    /**
     * Builds the chooser list in a fixed order. A Facebook entry comes first, then each installed
     * plain-text send target whose package matches one of the two names checked below. A web
     * Twitter entry is added last, only if no Twitter app matched.
     */
    public void share() {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        List<ShareIntentListAdapter.ShareDestination> shareActivities = new ArrayList<ShareIntentListAdapter.ShareDestination>();

        Drawable icon = getPackageManager().getDrawable(getPackageName(), R.drawable.fbicon, getApplicationInfo());
        // The package name "facebook" is what the click handler matches with contains to choose
        // the SDK link post.
        ShareIntentListAdapter.ShareDestination fbDest = new ShareIntentListAdapter.ShareDestination(icon, "Facebook", "facebook", "Facebook");
        shareActivities.add(fbDest);
        boolean twitterAdded = false;

        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(sendIntent, 0);
        for (ResolveInfo info : activities) {
            boolean app_installed = false;
            // One package must match exactly, while the Twitter package only has to appear as a
            // substring, so any package containing it qualifies.
            app_installed =    info.activityInfo.packageName.equals("com.google.android.apps.plus")
                    || info.activityInfo.packageName.contains("com.twitter.android");
            if (app_installed) {
                ShareIntentListAdapter.ShareDestination dest = new ShareIntentListAdapter.ShareDestination(
                        info.activityInfo.applicationInfo.loadIcon(getPackageManager()),
                        info.activityInfo.applicationInfo.loadLabel(getPackageManager()).toString(), // Add the DisplayText of the item
                        info.activityInfo.packageName,
                        info.activityInfo.name);
                shareActivities.add(dest);
                // Any matched app whose package contains "twitter" suppresses the web fallback
                // entry.
                if (info.activityInfo.packageName.contains("twitter")) {
                    twitterAdded = true;
                }
            }
        }

        if (!twitterAdded) {
            Drawable twitterIcon = getPackageManager().getDrawable(getPackageName(), R.drawable.twitter, getApplicationInfo());
            // The pseudo package "twitterweb" is matched exactly in the click handler to open a
            // tweet URL instead of sending to an app.
            ShareIntentListAdapter.ShareDestination twDest = new ShareIntentListAdapter.ShareDestination(twitterIcon, "Twitter", "twitterweb", "Twitter");
            shareActivities.add(twDest);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MBilliardBasicActivity.this);
        builder.setTitle(R.string.game_victory_share_label);
        final ShareIntentListAdapter adapter = new ShareIntentListAdapter(MBilliardBasicActivity.this, shareActivities.toArray());
        builder.setAdapter(adapter, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Branches on packageName. One containing "facebook" goes to the SDK link
                    // share, and "twitterweb" opens the tweet URL. Anything else gets an explicit
                    // send to the chosen activity with subject and text extras.
                    ShareIntentListAdapter.ShareDestination info = (ShareIntentListAdapter.ShareDestination) adapter.getItem(which);

                    if (info.packageName.contains("facebook")) {
                            String subject = MBilliard.getL18nString(R.string.game_victory_share_subject);
                            // The Facebook message is formatted with an empty argument, because
                            // the store link travels as the content URL instead.
                            String message = MBilliard.getL18nString(R.string.game_victory_share_message, "");
                            postToFacebook(subject, message);
                    } else if(info.packageName.equals("twitterweb")) {
                        try {
                            // Create the URL
                            String message = MBilliard.getL18nString(R.string.game_victory_share_message,
                                    MBilliardSettings.freeVersionMarketUrl);
                            // The message is URL-encoded into the query.
                            String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(message);
                            // For example, a message "Win at pool" becomes text=Win%20at%20pool in
                            // the query.
                            Uri uri = Uri.parse(url);

                            // Start the Intent
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Naming the component sends straight to the chosen app without a second
                        // system chooser.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // set classname and packageName
                        intent.setClassName(info.packageName,
                                info.className);
                        intent.setType("text/plain");
                        // Application message
                        String subject = MBilliard.getL18nString(R.string.game_victory_share_subject);
                        String message = MBilliard.getL18nString(R.string.game_victory_share_message, MBilliardSettings.freeVersionMarketUrl);
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // A failure in any branch, such as no activity able to handle an intent, is
                    // logged here instead of escaping the click handler.
                    Log.e("MBilliard", "Share intent adapter error!", e);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void postToFacebook(String subject, String message) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(subject)
                .setContentDescription(message)
                .setContentUrl(Uri.parse(MBilliardSettings.freeVersionHttpUrl)).build();

        // Does nothing when the share dialog cannot show link content, so the user gets no
        // feedback in that case.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        }
    }
    
    /**
     * Offers the store page for the paid or the free build, depending on
     * MBilliardSettings.paidVersion. Both buttons clear the tracked dialog, and any earlier
     * tracked dialog is dismissed before this one replaces it.
     */
    public void showRateDialog() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MBilliardBasicActivity.this);
                    builder.setTitle(null);
                    builder.setMessage(MBilliard.getL18nString(R.string.rate_us_text));
                    builder.setPositiveButton(MBilliard.getL18nString(R.string.rate_us_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBilliardSettings.paidVersion ? MBilliardSettings.paidVersionMarketUrl : MBilliardSettings.freeVersionMarketUrl)));
                            dismissDialogIfActive();
                        }
                    });

                    builder.setNegativeButton(MBilliard.getL18nString(R.string.rate_us_skip), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dismissDialogIfActive();
                                }
                            }
                    );
                    dismissDialogIfActive();
                    dialog = builder.create();
                    dialog.show();
                }
            }
        });

    }

    /**
     * Shows a dialog with only a title and an icon and no buttons. It is stored as the tracked
     * dialog, so the next dialog call or onStop removes it.
     */
    private void showFBShareProgress() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MBilliardBasicActivity.this);
                    builder.setTitle("Sharing...");
                    builder.setIcon(R.drawable.fbicon);
                    dismissDialogIfActive();
                    dialog = builder.create();
                    dialog.show();
                }
            }
        });

    }

    @android.annotation.TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void turnLightsOff(final View view) {

        // System UI visibility flags exist only from Honeycomb on, so older versions skip the
        // whole block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            view
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int newVisibility) {
                            // A visibility of zero means the system bars came back. After 2000 ms
                            // the flags are set to visible and then to low profile again, so the
                            // bars dim two seconds after each reveal.
                            if (newVisibility == 0) {
                                Runnable runnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                                        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                    }
                                };
                                view.postDelayed(runnable, 2000);

                            }
                        }
                    });
        }

    }

    /**
     * Only decides whether a full-screen ad may be shown; it shows nothing itself. Paid builds
     * always get false. Free builds get true only when ads are enabled, and a multiplayer game
     * needs three or more matches played. For example, 2 matches with a MultiPlayerGameUI gives
     * false, while 3 gives whatever the ads setting is.
     */
    public boolean showFullScreenAd(AbstractPoolGameUI gameUI) {
        boolean ad = false;
        if (!MBilliardSettings.paidVersion) {
            MBilliardSettings settings = MBilliardSettings.getSettings();
            boolean showAds = settings.isAdsEnabled();
            // && binds tighter than ?:, so the condition reads (multiplayer and fewer than 3
            // matches). A non-multiplayer UI always starts as true here.
            ad = gameUI instanceof MultiPlayerGameUI && settings.getMatchesPlayed() < 3 ? false : true;
            ad &= showAds;
        }
        return ad;
    }

    /**
     * Forwards each ad event to handler as a message code, so the work runs on the handler's
     * thread. Interaction events are ignored.
     */
    class AdInterstitialListener implements IMInterstitialListener {

        @Override
        public void onLeaveApplication(IMInterstitial imInterstitial) {
            handler.sendEmptyMessage(ON_LEAVE_APP);
        }

        @Override
        public void onDismissInterstitialScreen(IMInterstitial imInterstitial) {
            handler.sendEmptyMessage(ON_DISMISS_MODAL_AD);
        }

        @Override
        public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode eCode) {
            // The error code rides in msg.obj, which the handler casts back to IMErrorCode for
            // logging.
            Message message = handler.obtainMessage(AD_REQUEST_FAILED);
            message.obj = eCode;
            handler.sendMessage(message);
        }

        @Override
        public void onInterstitialInteraction(IMInterstitial imInterstitial,
                                              Map<String, String> params) {

        }

        @Override
        public void onInterstitialLoaded(IMInterstitial imInterstitial) {
            handler.sendEmptyMessage(AD_REQUEST_SUCCEEDED);
        }

        @Override
        public void onShowInterstitialScreen(IMInterstitial imInterstitial) {
            handler.sendEmptyMessage(ON_SHOW_MODAL_AD);
        }
    }
}
