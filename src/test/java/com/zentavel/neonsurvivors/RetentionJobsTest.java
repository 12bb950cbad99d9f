/*
 * Checks settings, back-key handling, GameConfig loading and clamping, the banner, and the
 * notification alarms with their receiver, mostly by launching the activity or broadcasting
 * intents to the app's receivers. Time-of-day rules are tested by moving the default time zone
 * with localHour, and restoreZone puts the saved zone back after each test. alarms and fire read
 * the shadow alarm manager and match alarms by their notif_slot extra, and notifications are
 * posted under id 3400 plus the slot. loadFrom gives GameConfig.load a one-file asset archive, so
 * broken or missing JSON can be tested.
 */
package com.zentavel.neonsurvivors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSoundPool;

/** Onboarding skip, settings, notifications, config, sound, banner. */
public class RetentionJobsTest extends GameHarness {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any localHour call changes the default.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Skip goes home; settings toggles saved and applied; push cycles the alarms; replay intro; back. */
    @Test
    public void skipOnboardingThenSettingsSavedAppliedAndReplayIntro() {
        launch();
        until(() -> !this.<Boolean>get(view, "splashMode"), 4000);
        tap("btnOnboardSkip");
        assertEquals(1, screen());
        assertTrue(prefs().getBoolean("onboarding_done", false));

        tap("btnDockSettings");
        assertEquals(9, screen());
        SoundEngine sound = get(view, "sound");
        // Turning off sound, music and haptics must update the engine and save all three flags.
        tap("btnSetSound");
        tap("btnSetMusic");
        tap("btnSetHaptics");
        assertTrue(sound.isMuted() && sound.isMusicMuted());
        assertTrue(prefs().getBoolean("sound_muted", false) && prefs().getBoolean("music_muted", false));
        assertFalse(prefs().getBoolean("haptics_on", true));

        // Three reminder alarms are scheduled by default; each push tap sets the per-day count to
        // 2, then 0, then back to 3, and the scheduled alarms follow that count.
        assertEquals(3, alarms().size());
        int[] cycle = {2, 0, 3};
        for (int perDay : cycle) {
            tap("btnSetPush");
            assertEquals(perDay, prefs().getInt("ret_notif_per_day", -1));
            assertEquals(perDay, alarms().size());
        }

        tap("btnReplayIntro");
        assertEquals(0, screen());
        tap("btnOnboardNext");
        // Replay intro restarts onboarding at step 0, so one Next reaches step 1.
        assertEquals(1, (int) get(view, "onboardingStep"));
        tap("btnOnboardSkip");
        assertEquals(1, screen());
        tap("btnDockSettings");
        tap("btnBackHome");
        assertEquals(1, screen());

        closeGame();
        launch();
        // After the relaunch, the new view's engine and haptics flag are read back from
        // preferences.
        sound = get(view, "sound");
        assertTrue(sound.isMuted() && sound.isMusicMuted());
        assertFalse(this.<Boolean>get(view, "hapticsEnabled"));
    }

    /** The back key leaves a sub-screen for home, toggles pause in a run, and is left to the system on home. */
    @Test
    public void backKeyReturnsHomeAndTogglesPauseInRun() {
        launchHome();
        tap("btnDockTalents");
        assertEquals(6, screen());
        activity.onBackPressed();
        assertEquals(1, screen());
        tap("btnSectorBrowse");
        assertEquals(11, screen());
        activity.onBackPressed();
        assertEquals(1, screen());

        tap("btnPlay");
        assertEquals(2, screen());
        activity.onBackPressed();
        assertTrue(this.<Boolean>get(view, "isPaused"));
        activity.onBackPressed();
        assertFalse(this.<Boolean>get(view, "isPaused"));
        assertEquals(2, screen());
        activity.onBackPressed();
        tap("btnPauseExit");
        assertEquals(1, screen());
        // On home the view declines the back key, which leaves it to the system.
        assertFalse(view.handleBackKey());
    }

    /** The shipped asset's values; broken or missing asset gives defaults; floors raise low values. */
    @Test
    public void gameConfigFromAssetDefaultsAndClamps() throws Exception {
        JSONObject shipped = new JSONObject(new String(app.getAssets().open("game-config.json").readAllBytes(),
                StandardCharsets.UTF_8));
        GameConfig cfg = GameConfig.load(app);
        int keys = 0;
        for (String section : new String[] {"ads", "economy", "gameplay"}) {
            JSONObject o = shipped.getJSONObject(section);
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                // Each key in the ads, economy and gameplay sections must equal the public field
                // of the same name, compared as text.
                assertEquals(key, String.valueOf(o.get(key)), String.valueOf(GameConfig.class.getField(key).get(cfg)));
                keys++;
            }
        }
        // Equal counts, with every key matched to a field, mean the asset sets every public field,
        // provided no key repeats across sections.
        assertEquals(GameConfig.class.getFields().length, keys);

        String defaults = dump(new GameConfig());
        // Both a truncated document and a missing asset leave every field at the value the
        // no-argument constructor gives.
        assertEquals(defaults, dump(loadFrom("{\"ads\": {\"interstitialEveryRuns\": 9")));
        assertEquals(defaults, dump(loadFrom(null)));

        GameConfig low = loadFrom("{\"ads\":{\"interstitialEveryRuns\":0,\"rewardedAdCoins\":0,\"rewardedAdDailyCap\":0,"
                + "\"interstitialDurationSeconds\":0.2,\"removeAdsCoinsCost\":10,\"removeAdsBonusCoins\":-5},"
                + "\"economy\":{\"baseCoinsPerWave\":0,\"bossBountyCoins\":1,\"reviveCoinsCost\":1,\"rerollCoinsCost\":1,"
                + "\"upgradeBaseCoins\":1,\"dailyLoginCoins\":1},"
                + "\"gameplay\":{\"maxWaveCount\":1,\"waveDurationSeconds\":5,\"magnetRadiusBase\":40.5}}");
        // Each value below its floor is raised, for example interstitialEveryRuns from 0 to 1,
        // interstitialDurationSeconds from 0.2 to 1.0, removeAdsCoinsCost from 10 to 50,
        // removeAdsBonusCoins from -5 to 0, maxWaveCount from 1 to 3 and magnetRadiusBase from
        // 40.5 to 70.0.
        assertEquals("1 1 1 1.0 50 0 1 5 10 5 15 5 3 20 70.0", low.interstitialEveryRuns + " " + low.rewardedAdCoins
                + " " + low.rewardedAdDailyCap + " " + low.interstitialDurationSeconds + " " + low.removeAdsCoinsCost
                + " " + low.removeAdsBonusCoins + " " + low.baseCoinsPerWave + " " + low.bossBountyCoins
                + " " + low.reviveCoinsCost + " " + low.rerollCoinsCost + " " + low.upgradeBaseCoins
                + " " + low.dailyLoginCoins + " " + low.maxWaveCount + " " + low.waveDurationSeconds
                + " " + low.magnetRadiusBase);

        GameConfig mixed = loadFrom("{\"ads\":{\"interstitialEveryRuns\":4,\"bannerEnabled\":false},\"economy\":\"x\","
                + "\"gameplay\":{\"maxWaveCount\":\"many\",\"waveDurationSeconds\":60}}");
        // Valid keys still apply, while an economy section that is not an object keeps its
        // defaults (baseCoinsPerWave 12) and the non-numeric maxWaveCount falls back to 5.
        assertEquals(4, mixed.interstitialEveryRuns);
        assertFalse(mixed.bannerEnabled);
        assertEquals(12, mixed.baseCoinsPerWave);
        assertEquals(5, mixed.maxWaveCount);
        assertEquals(60, mixed.waveDurationSeconds);
    }

    /** The AD strip under the game shows by default and is gone once ads are removed. */
    @Test
    public void bannerShownUnlessAdsRemoved() {
        launch();
        assertEquals("AD", ((TextView) banner()).getText().toString());
        assertEquals(View.VISIBLE, banner().getVisibility());
        closeGame();

        // With the removal flag saved before launch, the banner starts hidden.
        prefs().edit().putBoolean("iap_ads_removed", true).commit();
        launch();
        assertEquals(View.GONE, banner().getVisibility());
    }

    /** Boot and clock changes re-register the alarms at the saved hours, clamped 7-21, minutes by slot. */
    @Test
    public void bootReRegistersAlarmsAtClampedPreferredHours() {
        prefs().edit().putInt("ret_pref_h0", 5).putInt("ret_pref_h1", 13).putInt("ret_pref_h2", 23).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Saved hours 5, 13 and 23 clamp to 7, 13 and 21, and slots 0, 1 and 2 add 0, 17 and 34
        // minutes.
        assertEquals(List.of("0 07:00", "1 13:17", "2 21:34"), alarms());

        prefs().edit().putInt("ret_notif_per_day", 2).commit();
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // With two per day only slots 0 and 1 remain, and slot 1 now sits at 21:17 instead of its
        // saved hour of 13.
        assertEquals(List.of("0 07:00", "1 21:17"), alarms());

        prefs().edit().putInt("ret_notif_per_day", 0).commit();
        broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // A count of 0 leaves no reminder alarms at all.
        assertEquals(0, alarms().size());
    }

    /** Each slot's notification text, none right after play or outside 07-21 h; a tap opens the game and counts. */
    @Test
    public void alarmNotificationsPerSlotQuietRulesAndTapCountsOpen() {
        // 21 h is the last hour inside the 07-21 window.
        localHour(21);
        launchHome();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Straight after launch, firing slot 0 posts nothing.
        fire(0);
        assertEquals(0, shadowOf(nm).size());

        // Marking the last play as four hours ago lets all three slots post.
        prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 4 * 3600_000L).commit();
        fire(0);
        fire(1);
        fire(2);
        assertEquals("Your Cyber Supply Drop is Ready!", title(nm, 0));
        assertEquals("3 Daily Survivor Missions Active", title(nm, 1));
        assertEquals("Omega Swarm Alert · Sector 1", title(nm, 2));

        // Slot 0's notification has id 3400; its content intent targets MainActivity, and
        // delivering that intent counts one open.
        Notification n = shadowOf(nm).getNotification(3400);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        controller.newIntent(open);
        assertEquals(1, prefs().getInt("ret_notif_opens", 0));

        nm.cancelAll();
        prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 4 * 3600_000L).commit();
        localHour(22);
        fire(0);
        // 22 h and 6 h fall outside the window, so both slots stay silent, while 7 h lets slot 2
        // post.
        localHour(6);
        fire(1);
        assertEquals(0, shadowOf(nm).size());
        localHour(7);
        fire(2);
        assertEquals(1, shadowOf(nm).size());
    }

    /** Effects and music have separate mutes; a muted engine plays no click; music pauses with the activity. */
    @Test
    public void soundMutesAndMusicFollowsActivity() {
        launchHome();
        Object sound = get(view, "sound");
        MediaPlayer bgm = get(sound, "bgmPlayer");
        // Reaches into the engine's media player and sound pool to see what actually plays.
        ShadowSoundPool pool = shadowOf(this.<SoundPool>get(sound, "pool"));
        assertTrue(bgm.isPlaying());

        tap("btnDockSettings");
        pool.clearPlayed();
        tap("btnSetMusic");
        assertFalse(bgm.isPlaying());
        // Muting music stops it, yet the toggle tap still plays the click effect.
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_click));
        tap("btnSetMusic");
        assertTrue(bgm.isPlaying());

        tap("btnSetSound");
        pool.clearPlayed();
        tap("btnSetHaptics");
        // With effects muted, tapping haptics plays no click; the tap that unmutes effects does
        // play one.
        assertFalse(pool.wasResourcePlayed(R.raw.sfx_click));
        tap("btnSetSound");
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_click));

        controller.pause();
        // Pausing the activity pauses the music, and resuming starts it again.
        assertFalse(bgm.isPlaying());
        controller.resume();
        assertTrue(bgm.isPlaying());
    }

    /** Makes the local hour of day h by moving the default time zone. */
    private void localHour(int h) {
        int utc = Instant.now().atZone(ZoneOffset.UTC).getHour();
        // The offset is folded into the range -12 to 11 hours; for example, at 03 UTC with h 21,
        // floorMod(30, 24) - 12 gives -6, so GMT-06:00 makes the local hour 21.
        int offset = Math.floorMod(h - utc + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** Delivers a broadcast to the receiver the manifest declares. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled notification alarms as "slot HH:mm", checking each is the next such time. */
    private List<String> alarms() {
        TreeMap<Integer, String> bySlot = new TreeMap<>();
        long now = System.currentTimeMillis();
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Only alarms aimed at RetentionNotificationReceiver count; all others are skipped.
            if (!RetentionNotificationReceiver.class.getName().equals(i.getComponent().getClassName())) continue;
            // Each alarm must fire within the next day, with a minute of slack, and must repeat
            // daily.
            assertTrue(a.getTriggerAtMs() > now && a.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY + 60000L);
            assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(a.getTriggerAtMs());
            int slot = i.getIntExtra("notif_slot", -1);
            // A TreeMap keyed by slot makes the list come out in slot order, with one entry per
            // slot.
            bySlot.put(slot, String.format("%d %02d:%02d", slot, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        }
        return new ArrayList<>(bySlot.values());
    }

    private void fire(int slot) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Fires the first alarm whose saved intent carries this slot; if none matches, the
            // test fails.
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("notif_slot", -1) == slot) {
                broadcast(shadowOf(a.operation).getSavedIntent());
                return;
            }
        }
        throw new AssertionError("no alarm for slot " + slot);
    }

    private static String title(NotificationManager nm, int slot) {
        Notification n = shadowOf(nm).getNotification(3400 + slot);
        // Null when nothing is posted under id 3400 plus the slot.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** GameConfig.load over an asset set holding only the given game-config.json (none when null). */
    private GameConfig loadFrom(String json) throws Exception {
        File zip = File.createTempFile("cfg", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // For a null document another file is written, so the archive holds no
            // game-config.json at all.
            z.putNextEntry(new ZipEntry(json == null ? "assets/other.json" : "assets/game-config.json"));
            z.write((json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8));
        }
        AssetManager am = AssetManager.class.getDeclaredConstructor().newInstance();
        // addAssetPath is called by reflection to mount the archive as the only asset source.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, zip.getPath());
        // The wrapper changes only getAssets, so GameConfig.load reads this archive instead of the
        // app's own assets.
        return GameConfig.load(new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return am;
            }
        });
    }

    private static String dump(GameConfig c) throws IllegalAccessException {
        StringBuilder b = new StringBuilder();
        // Joins every public field as name=value, so two configs can be compared as a single
        // string.
        for (Field f : GameConfig.class.getFields()) b.append(f.getName()).append('=').append(f.get(c)).append(' ');
        return b.toString();
    }
}
