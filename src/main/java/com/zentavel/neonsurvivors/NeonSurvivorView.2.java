/*
 * Runs the game's main loop and rankings screen on one SurfaceView: a background thread calls
 * run(), which advances state through update() and paints through drawFrame() while holding
 * simLock. HordeSimulation reports gameplay moments back through the Events callbacks, which play
 * sounds, credit quests, record stars and switch currentScreen. finishRun() banks rewards, reports
 * the run and chooses between the results screen and an interstitial countdown. The leaderboard
 * shows a cached or locally simulated table at once, then applies server JSON when it arrives.
 * Server callbacks take simLock before they touch any field the frame loop reads.
 */
package com.zentavel.neonsurvivors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {
    /**
     * Screen id the loop branches on: 0 is the splash, 2 runs the simulation, 3 is set on
     * level-up, 4 on a first death, 5 after a run, 10 counts down an ad, 12 is the leaderboard.
     */
    private int currentScreen = 0;
    private boolean isPaused = false;
    private float splashTimer = 0f;
    private boolean splashMode = true;
    private boolean onboardingDone = false;

    /**
     * Volatile so that clearing it from another thread ends the while loop in run().
     */
    private volatile boolean running = false;
    private long lastNanos = 0;
    private float totalTime = 0f;
    private long runStartMs = 0L;

    /**
     * Guards every field that the frame loop reads and that network callbacks or dialog handlers
     * write.
     */
    private final Object simLock = new Object();
    private final HordeSimulation sim = new HordeSimulation();

    private final SharedPreferences prefs;
    private final SoundEngine sound;
    private final GameConfig config;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;

    private int walletCoins = 120;
    private int selectedHero = 0;
    /**
     * Indexed by selectedHero; only hero 0 starts unlocked, and startNewRun refuses a locked
     * index.
     */
    private final boolean[] unlockedHeroes = {true, false, false, false};

    private int selectedSector = 1;
    private int unlockedSector = 1;
    private int lastEarnedStars = 0;
    /**
     * Best star count per sector number, kept only when a new result beats the stored one.
     */
    private final Map<Integer, Integer> stageStars = new HashMap<>();

    private int bestKills = 0;
    private int bestScore = 0;

    /**
     * One of "DAILY", "MONTHLY" or any other value, which buildLocalSimulatedSpotlight treats as
     * the third score table.
     */
    private String lbPeriod = "DAILY";
    private boolean lbLoading = false;
    private boolean lbFromServer = false;

    /**
     * Champion of the currently viewed period, distinct from the potd fields, which always hold
     * the daily champion.
     */
    private String lbChampName = "NovaValkyrie";
    private int lbChampScore = 4850;
    private String lbChampMsg = "Clear Sector 30+ to claim the Cyber Crown!";
    private boolean lbChampCanEdit = false;
    private boolean lbChampIsBot = true;

    private static class RankRow {
        int rank;
        String username;
        int score;
        boolean isCurrentUser;
        boolean isBot;
    }

    private final List<RankRow> lbTop10 = new ArrayList<>();
    private int lbTotalPlayers = 10;
    private int lbMyRank = 0;
    private int lbMyScore = 0;
    private boolean lbMyInTop10 = false;
    private int lbPointsToTop10 = 0;

    /**
     * Daily champion, updated from daily data whatever period is being viewed.
     */
    private String potdName = "NovaValkyrie";
    private int potdScore = 4850;
    private String potdMsg = "Clear Sector 30+ to claim the Cyber Crown!";

    private int upgMight = 0;
    private int upgArmor = 0;
    private int upgSpeed = 0;
    private int upgMagnet = 0;
    private int upgGreed = 0;
    private int upgRegen = 0;

    private int[] draftOptions = {0, 1, 2};
    private boolean victoryAchieved = false;
    private boolean resultsDoubleClaimed = false;
    private int adModeType = 0;
    /**
     * Seconds left on screen 10; update() lowers it to a floor of zero.
     */
    private float adCountdown = 3.5f;
    private boolean adRewardGranted = false;

    private boolean lv5QuestCredited = false;
    private long lastExitTapMs = 0L;

    /**
     * -1 means no finger drives the joystick; game events reset it so a held touch stops steering
     * when the screen changes.
     */
    private int joyPointerId = -1;
    private float joyOriginX = 0f, joyOriginY = 0f;
    private float joyCurX = 0f, joyCurY = 0f;

    // ==========================================
    // RANKINGS
    // ==========================================

    private void openLeaderboard() {
        // Only the screen switch needs the lock; loadSpotlight takes it again itself.
        synchronized (simLock) {
            currentScreen = 12;
        }
        loadSpotlight(lbPeriod, false, false);
    }

    private void loadSpotlight(String period, boolean forceRefresh, boolean showToast) {
        synchronized (simLock) {
            lbPeriod = period;
            // Cached or simulated data fills the table right away, so the screen is never blank
            // while a fetch runs.
            JSONObject cached = api.getCachedSpotlight(period);
            if (cached != null) {
                applySpotlightJson(cached, period);
            } else {
                buildLocalSimulatedSpotlight(period);
            }
        }

        // Without a forced refresh, the fetch is skipped whenever the client says the period needs
        // no auto refresh.
        if (!forceRefresh && !api.shouldAutoRefreshSpotlight(period)) {
            return;
        }

        int myBestScore;
        synchronized (simLock) {
            lbLoading = true;
            // The best score is copied under the lock so the request sends a consistent value.
            myBestScore = bestScore;
        }

        api.fetchChampionSpotlight(period, myBestScore, forceRefresh, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                synchronized (simLock) {
                    lbLoading = false;
                    // A response for a period the user has since left is still applied when it is
                    // DAILY, because that refreshes the potd fields; applySpotlightJson then stops
                    // before touching the table.
                    if (period.equals(lbPeriod) || "DAILY".equals(period)) {
                        applySpotlightJson(json, period);
                    }
                }
                if (showToast) {
                    sound.playCoinJingle();
                    Toast.makeText(getContext(), "Rankings refreshed!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                synchronized (simLock) {
                    lbLoading = false;
                    // A failed fetch keeps whatever table is shown and only builds the simulated
                    // one when nothing is there.
                    if (lbTop10.isEmpty()) {
                        buildLocalSimulatedSpotlight(period);
                    }
                }
                if (showToast) {
                    Toast.makeText(getContext(), "Offline preview shown (server unreachable)", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void applySpotlightJson(JSONObject root, String period) {
        if (root == null) {
            return;
        }

        // Expects a "champion" object for the requested period, an optional "champions.daily"
        // object, a "top10" array, "totalPlayers" and "myRank".
        JSONObject champObj = root.optJSONObject("champion");
        JSONObject champs = root.optJSONObject("champions");
        // The daily champion comes from "champions.daily" when present; otherwise "champion" is
        // used only for a DAILY response.
        if (champs != null) {
            JSONObject daily = champs.optJSONObject("daily");
            if (daily != null) {
                potdName = daily.optString("username", potdName);
                potdScore = daily.optInt("score", potdScore);
                potdMsg = daily.optString("message", potdMsg);
            }
        } else if ("DAILY".equals(period) && champObj != null) {
            potdName = champObj.optString("username", potdName);
            potdScore = champObj.optInt("score", potdScore);
            potdMsg = champObj.optString("message", potdMsg);
        }

        // Past this point only the period currently on screen is changed.
        if (!period.equals(lbPeriod)) {
            return;
        }

        boolean online = api.isOnlineSession();
        lbFromServer = true;

        if (champObj != null) {
            lbChampName = champObj.optString("username", "NovaValkyrie");
            lbChampScore = champObj.optInt("score", 4850);
            lbChampMsg = champObj.optString("message", "Clear Sector 30+ to claim the Cyber Crown!");
            // Edit rights and the current-user flag are honoured only in an online session,
            // whatever the server sends.
            lbChampCanEdit = online && champObj.optBoolean("canEdit", false);
            lbChampIsBot = champObj.optBoolean("isBot", false);
        }

        lbTop10.clear();
        JSONArray top10 = root.optJSONArray("top10");
        if (top10 != null) {
            // At most ten rows are read; null rows are skipped, and a missing rank falls back to
            // position plus one.
            for (int i = 0; i < Math.min(10, top10.length()); i++) {
                JSONObject row = top10.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                RankRow entry = new RankRow();
                entry.rank = row.optInt("rank", i + 1);
                entry.username = row.optString("username", "Runner");
                entry.score = row.optInt("score", 0);
                entry.isCurrentUser = online && row.optBoolean("isCurrentUser", false);
                entry.isBot = row.optBoolean("isBot", false);
                lbTop10.add(entry);
            }
        }

        // A response with no usable rows falls back to the simulated table, which also resets
        // lbFromServer to false.
        if (lbTop10.isEmpty()) {
            buildLocalSimulatedSpotlight(period);
            return;
        }

        // Never reports fewer players than rows shown: a "totalPlayers" of 3 with 10 rows gives
        // 10.
        lbTotalPlayers = Math.max(lbTop10.size(), root.optInt("totalPlayers", lbTop10.size()));

        if (online) {
            JSONObject myRank = root.optJSONObject("myRank");
            if (myRank != null) {
                lbMyRank = myRank.optInt("rank", lbTotalPlayers + 1);
                lbMyScore = myRank.optInt("score", bestScore);
                // When "inTop10" is absent it is derived from the rank, so rank 10 counts as
                // inside and 11 as outside.
                lbMyInTop10 = myRank.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = myRank.optInt("pointsToTop10", 0);
            } else {
                computeLocalMyRank();
            }
        } else {
            // Offline sessions show no personal rank and never allow champion edits.
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            lbChampCanEdit = false;
        }
    }

    /**
     * Builds a ten-row bot table from fixed scores for the period, slots the player in by best
     * score when online, and then fills the champion, potd and personal rank fields from it.
     */
    private void buildLocalSimulatedSpotlight(String period) {
        String[] names = {"NovaValkyrie", "Ronin_K", "VoltPulse", "TitanZero", "CyberSora",
                "NeonAmina", "KofiBlade", "Astra_X", "Tarek99", "LinaFlux"};
        int[] base;
        if ("DAILY".equals(period)) {
            base = new int[]{4850, 4210, 3680, 3190, 2740, 2310, 1920, 1580, 1240, 960};
        } else if ("MONTHLY".equals(period)) {
            base = new int[]{14200, 12400, 10800, 9450, 8200, 7100, 6050, 5100, 4250, 3500};
        } else {
            base = new int[]{32500, 28900, 25400, 22100, 19200, 16800, 14500, 12400, 10600, 8900};
        }

        // Rotates the bot names by a hash of the local day key plus the period, so the order holds
        // for a day and differs between periods.
        int offset = Math.abs((RetentionEngine.localDayKey(0) + period).hashCode()) % names.length;
        boolean online = api.isOnlineSession();
        String meName = online ? api.getUsername() : "";
        List<RankRow> merged = new ArrayList<>();

        for (int i = 0; i < 10; i++) {
            RankRow entry = new RankRow();
            entry.username = names[(offset + i) % names.length];
            entry.score = base[i];
            entry.isBot = true;
            entry.isCurrentUser = false;
            merged.add(entry);
        }

        if (online && bestScore > 0) {
            RankRow myRow = new RankRow();
            myRow.username = meName;
            myRow.score = bestScore;
            myRow.isBot = false;
            myRow.isCurrentUser = true;

            int insertAt = merged.size();
            // The player goes ahead of the first bot whose score is less than or equal to theirs;
            // with the daily table, 3200 first meets 3190 at index 3 and becomes rank 4, while
            // equal scores rank the player first.
            for (int i = 0; i < merged.size(); i++) {
                if (bestScore >= merged.get(i).score) {
                    insertAt = i;
                    break;
                }
            }
            merged.add(insertAt, myRow);
        }

        lbFromServer = false;
        lbTop10.clear();
        // Inserting the player makes eleven rows; only ten are kept and ranked, and lbTotalPlayers
        // reports 11.
        for (int i = 0; i < Math.min(10, merged.size()); i++) {
            RankRow row = merged.get(i);
            row.rank = i + 1;
            lbTop10.add(row);
        }
        lbTotalPlayers = Math.max(10, merged.size());

        RankRow top = lbTop10.get(0);
        lbChampName = top.username;
        lbChampScore = top.score;
        // Saved slogans are stored per period by the edit dialog and shown only while the online
        // player holds the top row.
        String savedMsg = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = online && top.isCurrentUser;
        lbChampIsBot = top.isBot;
        if (online && top.isCurrentUser && !savedMsg.isEmpty()) {
            lbChampMsg = savedMsg;
        } else {
            lbChampMsg = online && top.isCurrentUser
                    ? "Reigning #1 Champion! Tap Edit to set your quote!"
                    : "Clear Sector 30+ to claim the Cyber Crown!";
        }

        // The simulated daily champion also becomes the potd shown elsewhere.
        if ("DAILY".equals(period)) {
            potdName = lbChampName;
            potdScore = lbChampScore;
            potdMsg = lbChampMsg;
        }

        if (online) {
            computeLocalMyRank();
        } else {
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
        }
    }

    /**
     * Fills the personal rank from lbTop10 and bestScore when the server gives none: an exact row
     * match wins, otherwise the rank is estimated from the table's lowest score.
     */
    private void computeLocalMyRank() {
        lbMyScore = bestScore;
        lbMyInTop10 = false;
        // An empty table assumes a lowest score of 900.
        int lowestScore = lbTop10.isEmpty() ? 900 : lbTop10.get(lbTop10.size() - 1).score;

        for (int i = 0; i < lbTop10.size(); i++) {
            if (lbTop10.get(i).isCurrentUser) {
                lbMyRank = lbTop10.get(i).rank;
                lbMyInTop10 = true;
                lbPointsToTop10 = 0;
                return;
            }
        }

        int rankEstimate = 0;
        // Counts the rows that strictly beat the player's best score.
        for (RankRow row : lbTop10) {
            if (row.score > bestScore) {
                rankEstimate++;
            }
        }

        // Fewer than ten better rows puts the player in the top ten at that position; with the
        // daily scores, a best of 1000 is beaten by nine rows and becomes rank 10.
        if (rankEstimate < 10 && bestScore > 0) {
            lbMyRank = rankEstimate + 1;
            lbMyInTop10 = true;
            lbPointsToTop10 = 0;
        } else {
            // Outside the top ten the rank grows by one per 120 points of gap: lowest 960 and best
            // 500 give gap 460, rank 11 + 3 = 14, and 461 points needed. A best of 0 always lands
            // here.
            int gap = Math.max(1, lowestScore - bestScore);
            lbMyRank = 11 + gap / 120;
            lbPointsToTop10 = Math.max(1, lowestScore - bestScore + 1);
            lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank);
        }
    }

    private void openEditChampionMessageDialog() {
        final Context ctx = getContext();
        // Captures the period at open time so a later tab switch cannot redirect the save.
        final String activePeriod = lbPeriod;

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("\ud83d\udc51 Champion Slogan (" + activePeriod + ")");

        LinearLayout container = new LinearLayout(ctx);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(48, 24, 48, 12);

        TextView hint = new TextView(ctx);
        hint.setText("Displayed to all Neon Horde players while you hold #1!\nMax 60 characters \u00b7 No links or URLs.");
        hint.setTextColor(Color.rgb(253, 224, 71));
        hint.setPadding(0, 0, 0, 18);
        container.addView(hint);

        final EditText input = new EditText(ctx);
        input.setHint("e.g. Unstoppable Sector 50 Cyber Overlord!");
        // A bot champion's message is not offered as starting text.
        String existing = lbChampIsBot ? "" : lbChampMsg;
        input.setText(existing);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        input.setSingleLine(true);
        container.addView(input);

        builder.setView(container);
        builder.setPositiveButton("PUBLISH", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String msg = input.getText().toString().trim();
                // Length is checked after trimming, so surrounding spaces do not count towards the
                // 60 characters.
                if (msg.isEmpty() || msg.length() > 60) {
                    Toast.makeText(ctx, "Enter 1 to 60 characters.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String low = msg.toLowerCase(Locale.US);
                if (low.contains("http") || low.contains("www.") || low.contains(".com")
                        || low.contains(".fr") || low.contains(".net") || low.contains(".io")) {
                    Toast.makeText(ctx, "Links/URLs are not allowed in Champion slogans.", Toast.LENGTH_LONG).show();
                    return;
                }

                synchronized (simLock) {
                    // Saved locally first, so the slogan survives even when the online publish
                    // fails or there is no session.
                    prefs.edit().putString("local_champ_msg_" + activePeriod, msg).apply();
                    lbChampMsg = msg;
                    if ("DAILY".equals(activePeriod)) {
                        potdMsg = msg;
                    }
                }

                if (api.isOnlineSession()) {
                    api.updateChampionMessage(activePeriod, msg, new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            sound.playLevelUp();
                            Toast.makeText(ctx, "Champion message published live!", Toast.LENGTH_SHORT).show();
                            // A forced reload pulls the server's version of the champion row after
                            // publishing.
                            loadSpotlight(activePeriod, true, false);
                        }

                        @Override
                        public void onError(String error) {
                            Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    sound.playLevelUp();
                    Toast.makeText(ctx, "Saved locally! Sign in online to broadcast globally.", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    @Override
    public void run() {
        while (running) {
            long now = System.nanoTime();
            // Converts nanoseconds to seconds, then clamps: a 0.2 s stall becomes 0.05 s and a
            // 0.0005 s gap becomes 0.001 s, bounding the simulation step.
            float delta = (now - lastNanos) / 1_000_000_000f;
            delta = Math.min(0.05f, Math.max(0.001f, delta));
            lastNanos = now;

            synchronized (simLock) {
                update(delta);
            }

            SurfaceHolder holder = getHolder();
            // Drawing is skipped while the surface is not valid, but update() still runs.
            if (holder.getSurface().isValid()) {
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    try {
                        synchronized (simLock) {
                            drawFrame(canvas);
                        }
                    } finally {
                        // Posting in finally returns the locked canvas even if drawFrame throws.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }

            try {
                // The 12 ms pause comes on top of each frame's own work and is taken outside the
                // lock, giving other threads a chance to acquire it.
                Thread.sleep(12);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Advances the per-screen timers and, on screen 2 while unpaused, steps the simulation with
     * the joystick direction.
     */
    private void update(float delta) {
        totalTime += delta;

        if (currentScreen == 0) {
            if (splashMode) {
                splashTimer += delta;
                // After 1.9 s the splash ends; without finished onboarding the screen stays 0, now
                // outside splash mode.
                if (splashTimer >= 1.9f) {
                    splashMode = false;
                    if (onboardingDone) {
                        currentScreen = 1;
                    }
                }
            }
            return;
        }

        // The ad screen only counts down and returns early, so boss audio and the simulation are
        // left untouched.
        if (currentScreen == 10) {
            if (adCountdown > 0) {
                adCountdown = Math.max(0f, adCountdown - delta);
            }
            return;
        }

        sound.setBossIntensity(currentScreen == 2 && !isPaused && sim.hasLivingBoss());

        if (currentScreen == 2 && !isPaused) {
            float dirX = 0f;
            float dirY = 0f;
            if (joyPointerId != -1) {
                float dx = joyCurX - joyOriginX;
                float dy = joyCurY - joyOriginY;
                float mag = (float) Math.hypot(dx, dy);
                // Drags of 6 px or less count as no input; beyond that the offset is divided by
                // 95, so 47.5 px to the right gives dirX 0.5.
                if (mag > 6f) {
                    dirX = dx / 95f;
                    dirY = dy / 95f;
                }
            }
            sim.update(delta, dirX, dirY, config);
        }
    }

    @Override
    public void onWeaponFired(int weaponId) {
        if (weaponId == 2 || weaponId == 5) {
            sound.playZap();
        } else {
            sound.playLaser();
        }
    }

    @Override
    public void onExplosion() {
        sound.playBoom();
    }

    @Override
    public void onGemCollected(int pitch) {
        sound.playGem(pitch);
    }

    @Override
    public void onLevelUpReady() {
        sound.playLevelUp();
        vibrate(25);
        // The level-5 quest credit is paid once per run through this path; startNewRun clears the
        // flag.
        if (sim.level >= 5 && !lv5QuestCredited) {
            lv5QuestCredited = true;
            retention.addQuestProgress(1, 1);
        }
        draftOptions = sim.pickDraftOptions();
        joyPointerId = -1;
        currentScreen = 3;
    }

    @Override
    public void onBossSpawned(int bossId) {
        sound.playBossWarning();
        vibrate(60);
    }

    @Override
    public void onPlayerDamaged() {
        sound.playHit();
        vibrate(35);
    }

    @Override
    public void onPlayerDied() {
        joyPointerId = -1;
        // The first death of a run moves to screen 4 when the revive is still unused; otherwise
        // the run ends as a loss.
        if (!sim.reviveUsed) {
            currentScreen = 4;
        } else {
            finishRun(false);
        }
    }

    @Override
    public void onSectorVictory() {
        joyPointerId = -1;
        int stars;
        // Three stars need no revive and at least 60% health, so 60 of 100 gives 3 and 59 gives 2;
        // any revive gives 1.
        if (!sim.reviveUsed && sim.hp >= sim.maxHp * 0.6f) {
            stars = 3;
        } else if (!sim.reviveUsed) {
            stars = 2;
        } else {
            stars = 1;
        }
        lastEarnedStars = stars;

        int previousBest = getStageStars(selectedSector);
        if (stars > previousBest) {
            stageStars.put(selectedSector, stars);
        }
        // Only clearing the highest unlocked sector or beyond opens the next one: clearing 5 with
        // 5 unlocked opens 6, while replaying 3 changes nothing.
        if (selectedSector >= unlockedSector) {
            unlockedSector = selectedSector + 1;
        }
        finishRun(true);
    }

    @Override
    public void onQuestKillsIncrement(int kills) {
        retention.addQuestProgress(0, kills);
    }

    @Override
    public void onWeaponEvolved() {
        retention.addQuestProgress(1, 1);
        sound.playLevelUp();
    }

    @Override
    public void onWaveCleared(int wave) {
        retention.addQuestProgress(2, 1);
        // At level 5 or above, every cleared wave also adds progress to quest 1.
        if (sim.level >= 5) {
            retention.addQuestProgress(1, 1);
        }
        sound.playLevelUp();
    }

    private void startNewRun() {
        // A locked hero leaves the screen and all state unchanged.
        if (!unlockedHeroes[selectedHero]) {
            return;
        }
        synchronized (simLock) {
            isPaused = false;
            joyPointerId = -1;
            victoryAchieved = false;
            resultsDoubleClaimed = false;
            // Per-run flags are reset before sim.startRun, which receives this view as its event
            // listener.
            lv5QuestCredited = false;
            lastExitTapMs = 0L;
            runStartMs = System.currentTimeMillis();
            sim.startRun(selectedHero, selectedSector, upgMight, upgArmor, upgSpeed, upgMagnet, upgGreed, upgRegen, config, this);
            currentScreen = 2;
        }
        sound.playLevelUp();
    }

    private void finishRun(boolean won) {
        // Banks the run's coins and records, then reports and routes to the next screen.
        victoryAchieved = won;
        if (!won) {
            lastEarnedStars = 0;
        }

        walletCoins += sim.runCoins;
        if (sim.kills > bestKills) {
            bestKills = sim.kills;
        }
        if (sim.score > bestScore) {
            bestScore = sim.score;
        }
        saveState();

        // Survival time is measured from runStartMs with a floor of five seconds, so a 3 s run
        // reports 5.
        int survivedSec = (int) Math.max(5, (System.currentTimeMillis() - runStartMs) / 1000L);
        retention.onRunFinished(selectedSector, won, sim.score, survivedSec);

        if (won) {
            sound.playLevelUp();
        } else {
            sound.playHit();
        }

        if (api.isOnlineSession()) {
            api.reportRunResult(sim.score, survivedSec * 1000L, sim.wave, sim.kills, new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    synchronized (simLock) {
                        // Cloud coins can only raise the local wallet, never lower it.
                        int cloud = api.getCloudCoins();
                        if (cloud > walletCoins) {
                            walletCoins = cloud;
                        }
                        saveState();
                    }
                    loadSpotlight(lbPeriod, false, false);
                }

                @Override
                public void onError(String error) {
                }
            });
        } else {
            // Offline, the daily table is rebuilt so the new best score shows, unless server data
            // is already on display.
            if (!lbFromServer) {
                buildLocalSimulatedSpotlight("DAILY");
            }
        }

        // With ads not removed, the monetization manager decides per run; screen 10 then runs a
        // countdown of the configured length before the results.
        if (!monetization.areAdsRemoved() && monetization.recordRunShouldShowInterstitial()) {
            adModeType = 5;
            adRewardGranted = false;
            adCountdown = config.interstitialDurationSeconds;
            currentScreen = 10;
        } else {
            currentScreen = 5;
        }
    }
}
