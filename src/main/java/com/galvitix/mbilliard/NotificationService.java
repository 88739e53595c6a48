/*
 * Runs as an Android service whose background thread wakes every ten seconds. It refreshes the
 * coin balance while an online multiplayer screen is current, and posts a one-off reminder
 * notification once the app has gone unused for three days. Static fields are shared between the
 * thread and the rest of the app: setCurrentActivity records the visible screen, and
 * removeNotification resets the unused-time clock and the shown flag. The service instance stored
 * in onStartCommand backs the static string and toast helpers, which work only after a start
 * command has arrived.
 */
package com.galvitix.mbilliard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.online.OnlineMultiPlayerActivity;
import com.galvitix.mbilliard.online.PlayerProfileActivity;

import java.util.Locale;

public class NotificationService extends Service {


    /**
     * Set when the class loads and again in removeNotification; the thread measures the three-day
     * gap from it.
     */
    private static long lastAppStartTime = System.currentTimeMillis();
    private static boolean notificationShown = false;
    /**
     * The service instance recorded on start. It stays null until onStartCommand runs, and until
     * then the helpers below fall back or do nothing.
     */
    private static NotificationService me = null;
    private static Class currentActivity = null;


    private static boolean messagesCheckInProgress = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private Thread notificationThread = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run many times for one service; the null check keeps a single polling
        // thread per instance.
        if (notificationThread == null) {
            notificationThread = new NotificationThread();
            notificationThread.start();
        }
        if (me != this) {
            me = this;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt ends the thread's loop, so a destroyed service leaves no thread behind.
        if (notificationThread != null && notificationThread.isAlive()) {
            notificationThread.interrupt();
        }
    }

    public static void removeNotification(Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
        // Resetting the clock and the flag together re-arms the reminder, so it can fire again
        // three days after this call.
        lastAppStartTime = System.currentTimeMillis();
        notificationManager.cancelAll();
        notificationShown = false;
    }

    /**
     * Formats a string resource through the running service. Without a running service it returns
     * a fixed placeholder string instead of throwing.
     */
    public static String getL18nString(int resId, Object... args) {
        if (me != null) {
            return me.getString(resId, args);
        } else {
            return "!-!-!-!-!-!-!-!";

        }
    }

    /**
     * Being static synchronized, concurrent calls are serialized on the NotificationService class
     * lock before delegating to PlayerProfileActivity.updateCredits.
     */
    public synchronized static void checkAndUpdateCoinsBalance() {
        PlayerProfileActivity.updateCredits();
    }

    /**
     * Does nothing when no service is running; any failure is logged rather than thrown.
     */
    public static void showToastMessage(String s) {
        try {
            if (me != null) {
                Toast.makeText(me, s, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e("MBilliard", "Failed to show toast message");
        }
    }
    class NotificationThread extends Thread {
        public void run() {
            while (true) {
                try {
                    // Only an interrupt during this sleep ends the loop. An interrupt arriving
                    // while the body runs leaves the flag set, so the next sleep throws at once
                    // and the thread returns.
                    sleep(10000);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    // Matches screens whose direct superclass is OnlineMultiPlayerActivity; a
                    // deeper subclass would not match.
                    if (currentActivity != null && currentActivity.getSuperclass().equals(OnlineMultiPlayerActivity.class)) {
                        checkAndUpdateCoinsBalance();
                    }
                    // 1000*60*60*24*3 is 259,200,000 ms, which is three days and fits in an int.
                    // notificationShown limits this to one notification per reset.
                    if (System.currentTimeMillis() - lastAppStartTime > 1000*60*60*24*3 && !notificationShown) {
                        // Applied first so the strings fetched below come from the language the
                        // user picked in settings.
                        setupLanguage();

                        int icon = R.drawable.mabugaicon;
                        CharSequence tickerText = getString(R.string.notification_status_message);
                        long when = System.currentTimeMillis();

                        Notification notification = new Notification(icon, tickerText, when);
                        Context context = getApplicationContext();
                        CharSequence contentTitle = getString(R.string.notification_title);
                        CharSequence contentText = getString(R.string.notification_text);
                        Intent notificationIntent = new Intent(NotificationService.this, MBilliard.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        PendingIntent contentIntent = PendingIntent.getActivity(NotificationService.this, 0, notificationIntent, 0);
                        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                        String ns = Context.NOTIFICATION_SERVICE;
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
                        // With the fixed id 1, a later post replaces the same notification, and
                        // cancelAll in removeNotification clears it.
                        mNotificationManager.notify(1, notification);
                        // The offline token reward is granted together with the notification, once
                        // per reset.
                        MBilliardSettings.getSettings().addOfflineRewardedTokens(3, true);
                        notificationShown = true;
                    }
                } catch (Exception e) {
                    // A failure in one pass is only logged, and the loop continues with the next
                    // ten-second cycle.
                    Log.e("NotificationService", "Error occured", e);
                }
            }
        }
    }

    /**
     * Builds a Locale from the stored language string and pushes it into this service's resource
     * configuration. Without a stored language, the device locale stays in effect.
     */
    private void setupLanguage() {
        try {
            if (MBilliardSettings.getSettings().getCurrentLanguage() != null) {
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = new Locale(MBilliardSettings.getSettings().getCurrentLanguage());
                res.updateConfiguration(conf, dm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Class getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Class currentActivity) {
        NotificationService.currentActivity = currentActivity;
    }

}
