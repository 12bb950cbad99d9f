/*
 * Posts the daily reminder notifications and schedules the alarms that trigger them. scheduleAll
 * registers up to three daily repeating alarms, one PendingIntent per slot, that broadcast back to
 * onReceive. onReceive reads the retention keys from preferences, picks a message for the slot and
 * posts it through showNotification. Boot, time, timezone and app-update broadcasts only rebuild
 * the alarms, since alarms do not survive a reboot.
 */
package com.zentavel.neonsurvivors;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * Local-time notification receiver for daily rewards, mission nudges and
 * swarm alerts, scheduled locally through AlarmManager.
 */
public class RetentionNotificationReceiver extends BroadcastReceiver {
    public static final String CHANNEL_ID = "ags_neon_horde_retention";
    private static final int BASE_REQ_CODE = 3400;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        SharedPreferences prefs = context.getSharedPreferences("ags_neon_survivors_v1", Context.MODE_PRIVATE);
        int notifPerDay = prefs.getInt("ret_notif_per_day", 3);
        int[] hours = new int[]{
            prefs.getInt("ret_pref_h0", 9),
            prefs.getInt("ret_pref_h1", 13),
            prefs.getInt("ret_pref_h2", 20)
        };
        int sector = Math.max(1, prefs.getInt("unlocked_sector", 1));
        int streak = prefs.getInt("ret_streak_cur", 0);
        // The reward is ready when the stored claim day differs from today's local key, matching
        // RetentionEngine.isDailyRewardAvailable.
        boolean dailyReady = !RetentionEngine.localDayKey(0).equals(prefs.getString("ret_daily_claimed_day", ""));

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || "android.intent.action.MY_PACKAGE_REPLACED".equals(action)) {
            scheduleAll(context, notifPerDay, hours, sector, streak, dailyReady);
            return;
        }

        // A frequency of 0 suppresses any alarm that still fires.
        if (notifPerDay <= 0) return;
        long lastPlayed = prefs.getLong("ret_last_played_ms", 0L);
        // Skip if the player was active within the last 3 hours.
        if (System.currentTimeMillis() - lastPlayed < 3L * 60L * 60L * 1000L) return;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Posts only from 07:00 to 21:59 local time, since inexact repeating alarms can drift from
        // their set time.
        if (hour < 22 && hour >= 7) {
            // Slot 0 is the reward or streak nudge, 1 the quest reminder and any other value the
            // swarm alert; the slot also sets the notification id, so a newer post for a slot
            // replaces the older one.
            int slot = intent != null ? intent.getIntExtra("notif_slot", 0) : 0;
            String title;
            String text;
            if (slot == 0) {
                title = dailyReady ? "Your Cyber Supply Drop is Ready!" : "Neon Horde: Keep Your " + Math.max(1, streak) + "-Day Streak!";
                text = "Claim up to +220 AGS & evolve Orbital Plasma Blades in Sector " + sector + ".";
            } else if (slot == 1) {
                title = "3 Daily Survivor Missions Active";
                text = "Eliminate Cyber Drones & upgrade Weapons to earn quick AGS bonuses!";
            } else {
                title = "Omega Swarm Alert · Sector " + sector;
                text = "Your Cyber Hero is charged! Jump into a quick horde run before daily reset.";
            }
            showNotification(context, BASE_REQ_CODE + slot, slot, title, text);
        }
    }

    /**
     * Each slot gets a PendingIntent with request code BASE_REQ_CODE + slot and
     * FLAG_UPDATE_CURRENT, so rescheduling replaces that slot's alarm and unused slots are
     * cancelled. With 2 per day the slots use hours[0] and hours[2]; e.g. hours 9, 13, 20 give
     * alarms at 09:00 and 20:17.
     */
    public static void scheduleAll(Context context, int notifPerDay, int[] hours, int sector, int streak, boolean dailyReady) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        int[] toUse;
        if (notifPerDay <= 0) toUse = new int[0];
        else if (notifPerDay == 2) toUse = new int[]{hours[0], hours[2]};
        else toUse = new int[]{hours[0], hours[1], hours[2]};

        for (int slot = 0; slot < 3; slot++) {
            Intent out = new Intent(context, RetentionNotificationReceiver.class);
            out.putExtra("notif_slot", slot);
            out.putExtra("sector", sector);
            out.putExtra("streak", streak);
            out.putExtra("dailyReady", dailyReady);
            PendingIntent pi = PendingIntent.getBroadcast(context, BASE_REQ_CODE + slot, out,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            if (slot >= toUse.length) {
                am.cancel(pi);
                continue;
            }
            Calendar cal = Calendar.getInstance();
            // Hours are clamped to 7..21 and slots get minute 0, 17 or 34, so slots sharing an
            // hour fire apart.
            int h = Math.max(7, Math.min(21, toUse[slot]));
            cal.set(Calendar.HOUR_OF_DAY, h);
            cal.set(Calendar.MINUTE, (slot * 17) % 60);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // A time already past or within the next minute moves to tomorrow, so the first alarm
            // does not fire at once.
            if (cal.getTimeInMillis() <= System.currentTimeMillis() + 60000L) cal.add(Calendar.DAY_OF_YEAR, 1);
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        }
    }

    private static void showNotification(Context context, int reqCode, int slot, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist only on API 26 and up; creating one that already exists is harmless, so
        // it is done before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Neon Horde Daily Missions & Swarms", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Daily streak drops, mission resets & swarm alerts tuned to your local timezone.");
            nm.createNotificationChannel(ch);
        }
        Intent launch = new Intent(context, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tap intent carries the slot and a from-notification flag for the launched activity.
        launch.putExtra("ags_from_notif", true);
        launch.putExtra("notif_slot", slot);
        PendingIntent tap = PendingIntent.getActivity(context, reqCode, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(tap);
        // A SecurityException from notify, such as when posting is not permitted, is swallowed so
        // the broadcast finishes normally.
        try { nm.notify(reqCode, builder.build()); } catch (SecurityException ignored) { }
    }
}
