package com.zentavel.neonsurvivors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules: streaks, quests, preferred hours, ad pacing, sectors, waves, stars, rankings. */
public class RulesTest extends GameHarness {
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void startServer() {
        server();
    }

    @After
    public void restore() {
        TimeZone.setDefault(savedZone);
        System.setProperty("ags.api.url", server().baseUrl());
    }

    /** The streak continues only from yesterday, restarts after a gap, pays once a day and cycles every 7 days. */
    @Test
    public void dailyStreakContinuesRestartsAndCycles() {
        assertEquals(85, claim(-1, 3, false));
        assertEquals(4, prefs().getInt("ret_streak_cur", 0));
        RetentionEngine again = engine();
        assertFalse(again.isDailyRewardAvailable());
        assertEquals(0, again.claimDailyReward(false));

        assertEquals(25, claim(-2, 5, false));
        assertEquals(1, prefs().getInt("ret_streak_cur", 0));
        assertEquals(4, prefs().getInt("ret_streak_best", 0));
        assertEquals(440, claim(-1, 6, true));
        assertEquals(25, claim(-1, 7, false));
        assertEquals(8, prefs().getInt("ret_streak_cur", 0));
    }

    /** Quest progress is clamped to its target, ignores bad input, is claimed once and resets on a new day. */
    @Test
    public void questProgressClampedClaimedOnceAndDailyReset() {
        RetentionEngine e = engine();
        e.addQuestProgress(0, 140);
        e.addQuestProgress(0, 25);
        e.addQuestProgress(0, -50);
        e.addQuestProgress(3, 5);
        e.addQuestProgress(2, 1);
        assertEquals(150, e.getQuestProgress(0));
        assertTrue(e.isQuestReadyToClaim(0));
        assertFalse(e.isQuestReadyToClaim(2));
        assertEquals(2, e.getUnclaimedBadgeCount());
        assertEquals(35, e.claimQuest(0));
        assertEquals(0, e.claimQuest(0));
        assertEquals(1, e.getUnclaimedBadgeCount());

        assertEquals(150, engine().getQuestProgress(0));
        prefs().edit().putString("ret_quest_day", RetentionEngine.localDayKey(-1)).commit();
        RetentionEngine tomorrow = engine();
        assertEquals(0, tomorrow.getQuestProgress(0));
        assertFalse(tomorrow.isQuestClaimed(0));
    }

    /** Preferred hours come from the play-hour histogram (8-21 h, 3 h apart), defaults below 3 sessions. */
    @Test
    public void preferredHoursFromPlayHistogram() {
        localHour(3);
        RetentionEngine fresh = engine();
        fresh.onSessionStarted(1, false);
        assertEquals("09h, 13h, 20h", fresh.getPreferredHoursLabel());
        assertFalse(prefs().contains("ret_pref_h0"));

        prefs().edit().putInt("ret_hist_18", 1).putInt("ret_hist_19", 4).putInt("ret_hist_20", 2)
                .putInt("ret_hist_12", 3).commit();
        RetentionEngine e = engine();
        e.onSessionStarted(1, false);
        assertEquals("08h, 12h, 19h", e.getPreferredHoursLabel());
        assertEquals(8, prefs().getInt("ret_pref_h0", 0));
        assertEquals(19, prefs().getInt("ret_pref_h2", 0));
        assertEquals(2, prefs().getInt("ret_total_sessions", 0));
    }

    /** An interstitial every N runs (kept across launches), the daily rewarded cap and its rollover, no ads once removed. */
    @Test
    public void adPacingRewardedCapRolloverAndAdsRemoved() {
        GameConfig cfg = new GameConfig();
        cfg.interstitialEveryRuns = 3;
        cfg.rewardedAdDailyCap = 2;
        MonetizationManager m = new MonetizationManager(prefs(), cfg);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 4; i++) shown.append(m.recordRunShouldShowInterstitial() ? 'X' : '.');
        m = new MonetizationManager(prefs(), cfg);
        for (int i = 0; i < 2; i++) shown.append(m.recordRunShouldShowInterstitial() ? 'X' : '.');
        assertEquals("..X..X", shown.toString());

        m.markRewardedAdWatched();
        assertTrue(m.canWatchRewardedAd());
        m.markRewardedAdWatched();
        assertFalse(m.canWatchRewardedAd());
        assertEquals(0, new MonetizationManager(prefs(), cfg).getRemainingRewardedToday());
        set(m, "lastRewardDay", RetentionEngine.localDayKey(-1));
        assertEquals(2, m.getRemainingRewardedToday());
        m.markRewardedAdWatched();
        prefs().edit().putString("ads_reward_day", RetentionEngine.localDayKey(-1)).commit();
        assertEquals(2, new MonetizationManager(prefs(), cfg).getRemainingRewardedToday());

        m.unlockNoAds();
        for (int i = 0; i < 4; i++) assertFalse(m.recordRunShouldShowInterstitial());
        assertTrue(new MonetizationManager(prefs(), cfg).areAdsRemoved());
    }

    /** Sectors 1-30 follow the handcrafted table by biome; later ones are generated, repeatable and capped. */
    @Test
    public void sectorDefinitionsHandcraftedAndGenerated() {
        HordeSimulation.SectorDef first = HordeSimulation.getSectorDef(0);
        assertEquals(1, first.sectorNum);
        assertEquals("Grid Outpost", first.title);
        assertEquals(16, first.bonusCoins);
        assertEquals(1, HordeSimulation.getSectorDef(7).biomeIdx);
        HordeSimulation.SectorDef last = HordeSimulation.getSectorDef(30);
        assertEquals("Omega Citadel", last.title);
        assertEquals(4, last.biomeIdx);
        assertFalse(last.isInfinite);
        assertEquals(7.96f, last.hpScale, 0.001f);
        assertEquals(1.348f, last.speedMult, 0.001f);
        assertEquals(132, last.bonusCoins);

        HordeSimulation.SectorDef next = HordeSimulation.getSectorDef(31);
        assertTrue(next.isInfinite);
        assertTrue(next.hpScale > last.hpScale && next.bonusCoins > last.bonusCoins);
        HordeSimulation.SectorDef same = HordeSimulation.getSectorDef(31);
        assertEquals(next.title + next.modifierName + next.biomeIdx, same.title + same.modifierName + same.biomeIdx);
        assertFalse(next.modifierName.isEmpty());
        HordeSimulation.SectorDef far = HordeSimulation.getSectorDef(5000);
        assertTrue(far.speedMult <= 1.58f && far.spawnRateMult <= 1.88f && far.bonusCoins <= 135 + 300 + 28);
    }

    /** A living boss holds the wave; after maxWaveCount waves the sector is won once; revive restores and clears. */
    @Test
    public void wavesToVictoryAndRevive() {
        GameConfig cfg = new GameConfig();
        cfg.maxWaveCount = 3;
        cfg.waveDurationSeconds = 20;
        List<String> events = new ArrayList<>();
        HordeSimulation.Events listener = (HordeSimulation.Events) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HordeSimulation.Events.class}, (p, method, args) -> {
                    if (!method.getName().startsWith("onWeapon") && !method.getName().equals("onExplosion")) {
                        events.add(method.getName() + (args == null ? "" : args[0]));
                    }
                    return null;
                });
        HordeSimulation sim = new HordeSimulation();
        sim.startRun(0, 1, 0, 0, 0, 0, 0, 0, cfg, listener);
        for (int wave = 1; wave <= 3; wave++) {
            sim.elapsedWaveTime = 20f;
            sim.update(0.001f, 0f, 0f, cfg);
            assertEquals(wave, sim.wave);
            assertTrue(sim.hasLivingBoss());
            sim.enemies.clear();
            sim.update(0.001f, 0f, 0f, cfg);
        }
        assertEquals(List.of("onBossSpawned1", "onWaveCleared1", "onBossSpawned2", "onWaveCleared2",
                "onBossSpawned3", "onWaveCleared3", "onSectorVictory"), events);
        assertEquals(12 + 12 + (12 + 16), sim.runCoins);

        sim.startRun(3, 1, 0, 0, 0, 0, 0, 0, cfg, listener);
        assertEquals(155f, sim.maxHp, 0f);
        sim.hp = 0f;
        float time = sim.totalRunTime;
        sim.update(0.5f, 1f, 0f, cfg);
        assertEquals(time, sim.totalRunTime, 0f);
        sim.reviveHeroWithNuke();
        assertTrue(sim.reviveUsed);
        assertEquals(sim.maxHp, sim.hp, 0f);
        assertTrue(sim.enemies.isEmpty());
        sim.startRun(3, 1, 0, 0, 0, 0, 0, 0, cfg, listener);
        assertFalse(sim.reviveUsed);
    }

    /** Stars are 3 at 60% health without revive, 2 below, 1 after a revive; best stars kept; next sector unlocked once. */
    @Test
    public void starsFromHealthAndRevive() throws Exception {
        launchHome();
        tap("btnPlay");
        Object lock = get(view, "simLock");
        HordeSimulation sim = get(view, "sim");
        int[] earned = new int[3];
        for (int i = 0; i < 3; i++) {
            synchronized (lock) {
                sim.reviveUsed = i == 2;
                sim.hp = sim.maxHp * (i == 1 ? 0.59f : 0.6f);
                view.onSectorVictory();
                earned[i] = get(view, "lastEarnedStars");
            }
        }
        assertEquals("3 2 1", earned[0] + " " + earned[1] + " " + earned[2]);
        assertEquals(2, (int) get(view, "unlockedSector"));
        assertEquals(3, new JSONObject(prefs().getString("sector_stars_json", "{}")).getInt("1"));
    }

    /** The simulated table slots the online player by best score; the local estimate ranks from server rows or the gap. */
    @Test
    public void simulatedLeaderboardAndLocalRankEstimate() {
        String yearly = "{\"top10\":[{\"username\":\"A\",\"score\":9000},{\"username\":\"B\",\"score\":5000},"
                + "{\"username\":\"C\",\"score\":3000},{\"username\":\"D\",\"score\":1000}],\"totalPlayers\":50}";
        prefs().edit().putString("ags_session_email", "me@example.com").putString("ags_session_token", "t")
                .putString("ags_session_username", "Me").putInt("best_score", 3200)
                .putString("ags_spotlight_json_YEARLY", yearly)
                .putLong("ags_spotlight_ms_YEARLY", System.currentTimeMillis()).commit();
        System.setProperty("ags.api.url", "http://127.0.0.1:1/v1");
        launchHome();
        tap("btnHomeChampFlash");
        assertEquals(12, screen());
        List<?> rows = get(view, "lbTop10");
        assertEquals(10, rows.size());
        assertEquals("3190 3200 3680", get(rows.get(4), "score") + " " + get(rows.get(3), "score") + " "
                + get(rows.get(2), "score"));
        assertEquals("Me", get(rows.get(3), "username"));
        assertEquals(4, (int) get(rows.get(3), "rank"));
        assertEquals(1240, (int) get(rows.get(9), "score"));
        assertEquals("4 11", get(view, "lbMyRank") + " " + get(view, "lbTotalPlayers"));

        tap("btnLbTabs", 1);
        assertEquals("13 301 13", get(view, "lbMyRank") + " " + get(view, "lbPointsToTop10") + " "
                + get(view, "lbTotalPlayers"));
        assertFalse(this.<Boolean>get(view, "lbMyInTop10"));

        tap("btnLbTabs", 2);
        assertEquals("3 50", get(view, "lbMyRank") + " " + get(view, "lbTotalPlayers"));
        assertTrue(this.<Boolean>get(view, "lbMyInTop10"));
    }

    private RetentionEngine engine() {
        return new RetentionEngine(RuntimeEnvironment.getApplication(), prefs(), new AgsApiClient(prefs()));
    }

    /** Claims with the last claim lastDayOffset days ago at the given streak; the shown reward must match. */
    private int claim(int lastDayOffset, int streak, boolean doubled) {
        prefs().edit().putString("ret_last_streak_day", RetentionEngine.localDayKey(lastDayOffset))
                .putString("ret_daily_claimed_day", RetentionEngine.localDayKey(lastDayOffset))
                .putInt("ret_streak_cur", streak).commit();
        RetentionEngine e = engine();
        int shown = e.getDailyRewardCoins();
        int got = e.claimDailyReward(doubled);
        assertEquals(shown * (doubled ? 2 : 1), got);
        assertEquals(shown, e.getDailyRewardCoins());
        return got;
    }

    private void localHour(int h) {
        int utc = Instant.now().atZone(ZoneOffset.UTC).getHour();
        int offset = Math.floorMod(h - utc + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }
}
