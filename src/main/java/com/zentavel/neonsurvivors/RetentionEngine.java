/*
 * Tracks a daily login streak, three daily quests and play-habit counters in SharedPreferences,
 * and reports them as telemetry that can retune reminder times. The constructor loads or creates
 * all state. Claim and progress methods change the in-memory fields and write them back at once,
 * while session, ad and purchase hooks bump counters and post events. A successful event or
 * habit-sync reply may carry recommended hours, which overwrite preferredHours and reschedule
 * alarms through RetentionNotificationReceiver.scheduleAll. Days are compared as local yyyy-MM-dd
 * strings from localDayKey.
 */
package com.zentavel.neonsurvivors;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retention brain for Neon Horde Survivors: local daily streaks + daily quests
 * + AGS telemetry sync with data-driven local-time notification scheduling.
 */
public class RetentionEngine {
    public static final String GAME_SLUG = "neon-survivors";

    /**
     * Coins per streak day, indexed by (streak - 1) modulo 7, so day 7 pays 220 and day 8 wraps
     * back to 25.
     */
    public static final int[] STREAK_REWARDS = {25, 40, 60, 85, 115, 150, 220};
    /**
     * QUEST_TITLES, QUEST_TARGETS and QUEST_REWARDS are parallel arrays where index i describes
     * one quest, and QUEST_TARGETS.length sizes the progress and claim arrays.
     */
    public static final String[] QUEST_TITLES = {
        "Eliminate 150 Cyber Drones",
        "Reach Level 5 or Evolve a Weapon",
        "Survive 2 Arena Waves"
    };
    public static final int[] QUEST_TARGETS = {150, 1, 2};
    public static final int[] QUEST_REWARDS = {35, 30, 40};

    private final Context ctx;
    private final SharedPreferences prefs;
    private final AgsApiClient api;

    private String deviceId;
    private int currentStreak;
    private int bestStreak;
    /**
     * Local day keys of the last streak day and the last daily claim; claimDailyReward sets both
     * to the same day, and an empty string means no claim yet.
     */
    private String lastStreakDay;
    private String dailyClaimedDay;
    /**
     * cycleNotifFrequency only produces 3, 2 or 0; scheduleAll gives no alarms for 0 or less, two
     * for 2 and three for any other value.
     */
    private int notifPerDay;
    /**
     * Reminder hours read by scheduleAll; the local recompute stores them ascending, but server
     * replies are stored as received.
     */
    private final int[] preferredHours = {9, 13, 20};
    private final int[] questProgress = new int[QUEST_TARGETS.length];
    private final boolean[] questClaimed = new boolean[QUEST_TARGETS.length];
    private String questDay;
    /**
     * Wall-clock start of the open session, or 0 when none is open, so an onSessionEnded call
     * without a matching start is ignored.
     */
    private long sessionStartMs = 0L;

    public RetentionEngine(Context context, SharedPreferences prefs, AgsApiClient apiClient) {
        // Keeping the application context rather than the one passed in avoids holding an activity
        // alive through this object.
        this.ctx = context.getApplicationContext();
        this.prefs = prefs;
        this.api = apiClient;
        load();
    }

    private void load() {
        deviceId = prefs.getString("ret_device_id", "");
        if (deviceId.isEmpty()) {
            deviceId = "NHD-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
            prefs.edit().putString("ret_device_id", deviceId).apply();
        }
        currentStreak = prefs.getInt("ret_streak_cur", 0);
        bestStreak = prefs.getInt("ret_streak_best", 0);
        lastStreakDay = prefs.getString("ret_last_streak_day", "");
        dailyClaimedDay = prefs.getString("ret_daily_claimed_day", "");
        notifPerDay = prefs.getInt("ret_notif_per_day", 3);
        preferredHours[0] = prefs.getInt("ret_pref_h0", 9);
        preferredHours[1] = prefs.getInt("ret_pref_h1", 13);
        preferredHours[2] = prefs.getInt("ret_pref_h2", 20);

        String today = localDayKey(0);
        questDay = prefs.getString("ret_quest_day", "");
        // A stored quest day other than today means the saved progress belongs to an earlier day,
        // so it is zeroed and the new day is saved instead of reading the old counters.
        if (!today.equals(questDay)) {
            questDay = today;
            for (int i = 0; i < QUEST_TARGETS.length; i++) {
                questProgress[i] = 0;
                questClaimed[i] = false;
            }
            saveQuests();
        } else {
            for (int i = 0; i < QUEST_TARGETS.length; i++) {
                questProgress[i] = prefs.getInt("ret_q_prog_" + i, 0);
                questClaimed[i] = prefs.getBoolean("ret_q_claim_" + i, false);
            }
        }
    }

    /**
     * Offset -1 gives yesterday's key for the streak checks; adding to DAY_OF_YEAR rolls correctly
     * across month and year ends.
     */
    public static String localDayKey(int offsetDays) {
        Calendar cal = Calendar.getInstance();
        if (offsetDays != 0) cal.add(Calendar.DAY_OF_YEAR, offsetDays);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(cal.getTimeInMillis()));
    }

    private void saveQuests() {
        SharedPreferences.Editor ed = prefs.edit().putString("ret_quest_day", questDay);
        for (int i = 0; i < QUEST_TARGETS.length; i++) {
            ed.putInt("ret_q_prog_" + i, questProgress[i]);
            ed.putBoolean("ret_q_claim_" + i, questClaimed[i]);
        }
        ed.apply();
    }

    public int getCurrentStreak() { return currentStreak; }
    public int getBestStreak() { return bestStreak; }
    public int getNotifPerDay() { return notifPerDay; }
    public String getPreferredHoursLabel() {
        return String.format(Locale.US, "%02dh, %02dh, %02dh", preferredHours[0], preferredHours[1], preferredHours[2]);
    }

    /**
     * Returns the reward index shown to the player. After today's claim it is the index just paid,
     * e.g. streak 3 gives 2. Before the claim it is the index the claim will pay: streak 3 with a
     * claim yesterday gives 3, while a broken streak gives 0. Math.max turns the streak-0 result
     * of -1 into 0.
     */
    public int getNextStreakRewardDayIndex() {
        if (localDayKey(0).equals(dailyClaimedDay)) return Math.max(0, (currentStreak - 1) % STREAK_REWARDS.length);
        return localDayKey(-1).equals(lastStreakDay) ? currentStreak % STREAK_REWARDS.length : 0;
    }

    public boolean isDailyRewardAvailable() { return !localDayKey(0).equals(dailyClaimedDay); }
    public int getDailyRewardCoins() { return STREAK_REWARDS[getNextStreakRewardDayIndex()]; }

    public int claimDailyReward(boolean doubled) {
        String today = localDayKey(0);
        if (today.equals(dailyClaimedDay)) return 0;

        // The streak continues only if the last claim was exactly yesterday; a first claim or a
        // gap of two or more days restarts it at 1.
        if (localDayKey(-1).equals(lastStreakDay)) currentStreak++;
        else currentStreak = 1;
        if (currentStreak > bestStreak) bestStreak = currentStreak;
        lastStreakDay = today;
        dailyClaimedDay = today;

        // Example: streak 9 gives index (9 - 1) % 7 = 1, so 40 coins, or 80 when doubled.
        int idx = (currentStreak - 1) % STREAK_REWARDS.length;
        int reward = STREAK_REWARDS[idx] * (doubled ? 2 : 1);

        prefs.edit()
            .putInt("ret_streak_cur", currentStreak)
            .putInt("ret_streak_best", bestStreak)
            .putString("ret_last_streak_day", lastStreakDay)
            .putString("ret_daily_claimed_day", dailyClaimedDay)
            .apply();

        sendEvent("DAILY_STREAK_CLAIM", 0, reward, 0, 0);
        // Rescheduling lets the alarms see the new streak and that today's reward is no longer
        // available.
        rescheduleNotifications(prefs.getInt("unlocked_sector", 1));
        return reward;
    }

    public void addQuestProgress(int questIndex, int delta) {
        String today = localDayKey(0);
        // Repeats the rollover from load for an engine that stays alive past midnight.
        if (!today.equals(questDay)) {
            questDay = today;
            for (int i = 0; i < QUEST_TARGETS.length; i++) { questProgress[i] = 0; questClaimed[i] = false; }
        }
        if (questIndex < 0 || questIndex >= QUEST_TARGETS.length) return;
        // Negative deltas count as 0 and progress is capped at the target, e.g. 140 + 30 on the
        // 150-kill quest stores 150.
        questProgress[questIndex] = Math.min(QUEST_TARGETS[questIndex], questProgress[questIndex] + Math.max(0, delta));
        saveQuests();
    }

    public int getQuestProgress(int questIndex) {
        return questIndex >= 0 && questIndex < QUEST_TARGETS.length ? questProgress[questIndex] : 0;
    }

    public boolean isQuestReadyToClaim(int questIndex) {
        return questIndex >= 0 && questIndex < QUEST_TARGETS.length && !questClaimed[questIndex] && questProgress[questIndex] >= QUEST_TARGETS[questIndex];
    }

    public boolean isQuestClaimed(int questIndex) {
        return questIndex >= 0 && questIndex < QUEST_TARGETS.length && questClaimed[questIndex];
    }

    /**
     * One for an unclaimed daily reward plus one per finished but unclaimed quest, so the result
     * is 0 to 4.
     */
    public int getUnclaimedBadgeCount() {
        int count = isDailyRewardAvailable() ? 1 : 0;
        for (int i = 0; i < QUEST_TARGETS.length; i++) if (isQuestReadyToClaim(i)) count++;
        return count;
    }

    /**
     * Returns the coins granted, or 0 when the index is invalid, the quest is unfinished or it was
     * already claimed.
     */
    public int claimQuest(int questIndex) {
        if (!isQuestReadyToClaim(questIndex)) return 0;
        questClaimed[questIndex] = true;
        saveQuests();
        int total = prefs.getInt("ret_total_quests", 0) + 1;
        prefs.edit().putInt("ret_total_quests", total).apply();
        sendEvent("QUEST_CLAIM", 0, QUEST_REWARDS[questIndex], 0, 0);
        return QUEST_REWARDS[questIndex];
    }

    public void cycleNotifFrequency(int sector) {
        // Cycles 3 to 2 to 0 and back to 3; any other stored value also returns to 3.
        if (notifPerDay == 3) notifPerDay = 2;
        else if (notifPerDay == 2) notifPerDay = 0;
        else notifPerDay = 3;
        prefs.edit().putInt("ret_notif_per_day", notifPerDay).apply();
        rescheduleNotifications(sector);
        syncFullHabits();
    }

    public String notifFrequencyLabel() {
        if (notifPerDay == 3) return "SMART PUSH: 3x / DAY";
        if (notifPerDay == 2) return "SMART PUSH: 2x / DAY";
        return "SMART PUSH: MUTED";
    }

    public void onSessionStarted(int sector, boolean fromNotification) {
        sessionStartMs = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        // One counter per local hour 0 to 23 forms the histogram used by
        // recomputeLocalPreferredHours and syncFullHabits.
        String key = "ret_hist_" + cal.get(Calendar.HOUR_OF_DAY);
        int count = prefs.getInt(key, 0) + 1;
        int sessions = prefs.getInt("ret_total_sessions", 0) + 1;
        int notifOpens = prefs.getInt("ret_notif_opens", 0) + (fromNotification ? 1 : 0);
        prefs.edit()
            .putLong("ret_last_played_ms", sessionStartMs)
            .putInt(key, count)
            .putInt("ret_total_sessions", sessions)
            .putInt("ret_notif_opens", notifOpens)
            .apply();
        // Recomputing before rescheduling lets the alarms use a histogram that includes this
        // session.
        recomputeLocalPreferredHours();
        rescheduleNotifications(sector);
        if (fromNotification) sendEvent("NOTIF_OPENED", sector, 0, 0, 0);
        sendEvent("SESSION_START", sector, 0, 0, 0);
    }

    public void onSessionEnded(int sector) {
        if (sessionStartMs <= 0) return;
        long now = System.currentTimeMillis();
        // Whole seconds clamped to 1..14400, e.g. a 90 ms session records 1 and a session left
        // open overnight records 14400.
        int sec = (int) Math.max(1, Math.min(14400, (now - sessionStartMs) / 1000));
        sessionStartMs = 0;
        int total = prefs.getInt("ret_total_play_sec", 0) + sec;
        prefs.edit().putLong("ret_last_played_ms", now).putInt("ret_total_play_sec", total).apply();
        sendEvent("SESSION_END", sector, 0, sec, 0);
        syncFullHabits();
    }

    public void onRunFinished(int sector, boolean won, int score, int durationSec) {
        sendEvent(won ? "STAGE_WIN" : "STAGE_FAIL", sector, score, durationSec, 0);
    }

    public void onRewardedAdWatched() {
        int count = prefs.getInt("ret_rewarded_ads", 0) + 1;
        prefs.edit().putInt("ret_rewarded_ads", count).apply();
        sendEvent("AD_REWARDED", 0, 0, 0, 0);
    }

    public void onInterstitialShown() {
        int count = prefs.getInt("ret_interstitials", 0) + 1;
        prefs.edit().putInt("ret_interstitials", count).apply();
        sendEvent("AD_INTERSTITIAL", 0, 0, 0, 0);
    }

    public void onIapPurchase(int revenueCents, String productId) {
        int purchases = prefs.getInt("ret_iap_count", 0) + 1;
        int cents = prefs.getInt("ret_iap_cents", 0) + Math.max(0, revenueCents);
        prefs.edit().putInt("ret_iap_count", purchases).putInt("ret_iap_cents", cents).apply();
        sendEvent("IAP_PURCHASE", 0, 0, 0, revenueCents);
    }

    /**
     * Picks three reminder hours from the play histogram. With fewer than three recorded sessions
     * the defaults 9, 13 and 20 are kept. Otherwise each of three rounds scans hours 8 to 21,
     * skips hours within 2 of an earlier pick, and takes the highest score, the earlier hour
     * winning ties; the picks are then sorted and saved.
     */
    private void recomputeLocalPreferredHours() {
        int[] hist = new int[24];
        int total = 0;
        for (int h = 0; h < 24; h++) {
            hist[h] = prefs.getInt("ret_hist_" + h, 0);
            total += hist[h];
        }
        if (total < 3) {
            preferredHours[0] = 9;
            preferredHours[1] = 13;
            preferredHours[2] = 20;
            return;
        }
        boolean[] used = new boolean[24];
        int[] top = {-1, -1, -1};
        for (int k = 0; k < 3; k++) {
            int best = -1;
            double bestScore = -1;
            for (int h = 8; h <= 21; h++) {
                boolean blocked = false;
                for (int t = 0; t < k; t++) {
                    if (top[t] >= 0 && Math.abs(top[t] - h) < 3) {
                        blocked = true;
                        break;
                    }
                }
                if (used[h] || blocked) continue;
                // Play in the following hour weighs more than play in the preceding one. Example:
                // counts 2 at 18h, 4 at 19h and 1 at 20h give hour 19 a score of 0.5 + 4 + 0.65 =
                // 5.15.
                double score = hist[(h + 23) % 24] * 0.25 + hist[h] + hist[(h + 1) % 24] * 0.65;
                if (score > bestScore) {
                    bestScore = score;
                    best = h;
                }
            }
            if (best < 0) best = k == 0 ? 9 : (k == 1 ? 13 : 20);
            top[k] = best;
            used[best] = true;
        }
        Arrays.sort(top);
        System.arraycopy(top, 0, preferredHours, 0, 3);
        prefs.edit().putInt("ret_pref_h0", preferredHours[0]).putInt("ret_pref_h1", preferredHours[1]).putInt("ret_pref_h2", preferredHours[2]).apply();
    }

    public void rescheduleNotifications(int sector) {
        RetentionNotificationReceiver.scheduleAll(ctx, notifPerDay, preferredHours, sector, currentStreak, isDailyRewardAvailable());
    }

    /**
     * Posts one event with local hour, weekday and UTC offset; zero sector, score, duration and
     * revenue fields are left out. Exceptions while building the body are swallowed and error
     * callbacks do nothing, so a telemetry failure does not reach the caller.
     */
    private void sendEvent(String type, int sector, int score, int durationSec, int revenueCents) {
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            // getOffset gives milliseconds including daylight saving at this instant, e.g. 3600000
            // becomes 60 minutes.
            int utcOffset = tz.getOffset(cal.getTimeInMillis()) / 60000;
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // Maps Calendar's Sunday=1..Saturday=7 to Sunday=0..Saturday=6.
            int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) + 6) % 7;
            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId);
            body.put("gameSlug", GAME_SLUG);
            body.put("eventType", type);
            body.put("timezone", tz.getID());
            body.put("utcOffsetMinutes", utcOffset);
            body.put("localHour", hour);
            body.put("dayOfWeek", dayOfWeek);
            if (sector > 0) body.put("stageNumber", sector);
            if (score > 0) body.put("score", score);
            if (durationSec > 0) body.put("durationSec", durationSec);
            if (revenueCents > 0) body.put("revenueCents", revenueCents);
            body.put("currentStreak", currentStreak);
            body.put("bestStreak", bestStreak);
            body.put("notificationsPerDay", notifPerDay);
            api.postTelemetry("/telemetry/event", body, new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject resp) { applyServerRecommendedHours(resp); }
                @Override public void onError(String error) { }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Sends the 24-hour histogram and lifetime counters as one snapshot; failures are ignored as
     * in sendEvent.
     */
    private void syncFullHabits() {
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            JSONArray hist = new JSONArray();
            for (int h = 0; h < 24; h++) hist.put(prefs.getInt("ret_hist_" + h, 0));
            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId);
            body.put("gameSlug", GAME_SLUG);
            body.put("timezone", tz.getID());
            body.put("utcOffsetMinutes", tz.getOffset(cal.getTimeInMillis()) / 60000);
            body.put("hourlyHistogram", hist);
            body.put("notificationsPerDay", notifPerDay);
            body.put("totalSessions", prefs.getInt("ret_total_sessions", 0));
            body.put("totalPlaySeconds", prefs.getInt("ret_total_play_sec", 0));
            body.put("currentStreak", currentStreak);
            body.put("bestStreak", bestStreak);
            body.put("lastStreakDay", lastStreakDay);
            body.put("questsCompleted", prefs.getInt("ret_total_quests", 0));
            body.put("rewardedAdsWatched", prefs.getInt("ret_rewarded_ads", 0));
            body.put("interstitialsShown", prefs.getInt("ret_interstitials", 0));
            body.put("iapPurchasesCount", prefs.getInt("ret_iap_count", 0));
            body.put("estimatedRevenueCents", prefs.getInt("ret_iap_cents", 0));
            body.put("notifOpenedCount", prefs.getInt("ret_notif_opens", 0));
            api.postTelemetry("/telemetry/habits/sync", body, new AgsApiClient.ApiCallback() {
                @Override public void onSuccess(JSONObject resp) { applyServerRecommendedHours(resp); }
                @Override public void onError(String error) { }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Takes up to three hours from recommendedNotifHours; absent entries, or ones that can't be
     * read as an int, keep the current value, e.g. [10] changes only the first hour. These values
     * are not sorted or clamped here; scheduleAll clamps them to 7..21.
     */
    private void applyServerRecommendedHours(JSONObject resp) {
        if (resp == null) return;
        JSONArray arr = resp.optJSONArray("recommendedNotifHours");
        if (arr == null || arr.length() == 0) return;
        int h0 = arr.optInt(0, preferredHours[0]);
        int h1 = arr.length() > 1 ? arr.optInt(1, preferredHours[1]) : preferredHours[1];
        int h2 = arr.length() > 2 ? arr.optInt(2, preferredHours[2]) : preferredHours[2];
        preferredHours[0] = h0;
        preferredHours[1] = h1;
        preferredHours[2] = h2;
        prefs.edit().putInt("ret_pref_h0", h0).putInt("ret_pref_h1", h1).putInt("ret_pref_h2", h2).apply();
        rescheduleNotifications(prefs.getInt("unlocked_sector", 1));
    }
}
