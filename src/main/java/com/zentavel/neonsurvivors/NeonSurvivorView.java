/*
 * Hosts the game's drawing surface and owns all persistent player progress: coins, hero unlocks,
 * sector progress, per-sector stars, best scores, talent upgrade levels and settings. The
 * constructor wires up the sound, config, API, monetization and retention helpers, then loadState
 * reads preferences, merges a larger cloud coin balance and resets to the splash and onboarding
 * screen. Progress goes out through saveStateInternal, which writes preferences and hands a JSON
 * snapshot to the API client. It comes back through applyCloudProgress, which merges a server
 * reply by keeping the larger of each local and cloud value. resume starts a loop thread running
 * this view, pause stops it, and simLock serialises cloud merges, snapshots and back-key changes
 * across threads.
 */
package com.zentavel.neonsurvivors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Implements Runnable so the loop thread created in resume runs this object, and
 * HordeSimulation.Events so the simulation can report back to it.
 */
public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {

    /**
     * Values for currentScreen; exactly one is current at a time, and handleBackKey maps most
     * sub-screens back to SCREEN_HOME.
     */
    private static final int SCREEN_ONBOARDING = 0;
    private static final int SCREEN_HOME = 1;
    private static final int SCREEN_PLAYING = 2;
    private static final int SCREEN_LEVEL_UP = 3;
    private static final int SCREEN_REVIVE = 4;
    private static final int SCREEN_RESULTS = 5;
    private static final int SCREEN_TALENTS = 6;
    private static final int SCREEN_DAILY = 7;
    private static final int SCREEN_SHOP = 8;
    private static final int SCREEN_SETTINGS = 9;
    private static final int SCREEN_AD_INTERSTITIAL = 10;
    private static final int SCREEN_SECTORS = 11;
    private static final int SCREEN_LEADERBOARD = 12;

    /**
     * Six labels in the same order as the six upg fields and the six btnTalents hit areas.
     */
    private static final String[] TALENT_NAMES = {
        "PLASMA MIGHT (+14% DMG)",
        "CARBON ARMOR (+16 HP)",
        "THRUSTER JETS (+8% SPD)",
        "FLUX MAGNET (+24% PULL)",
        "GREED MATRIX (+16% AGS)",
        "NANO REPAIR (+1.1 HP/S)",
    };
    /**
     * Six weapon blurbs, kept parallel to the game's weapon indices.
     */
    private static final String[] WEAPON_DESCS = {
        "Rapid plasma bolts pierce forward",
        "Spinning blades orbit & slice hordes",
        "Chain arcs shock random clusters",
        "Smart rockets lock & detonate foes",
        "Frost aura chills & damages nearby",
        "Piercing laser sweeps enemy lines",
    };

    /**
     * Single preferences store for every local key in this class; the same instance is shared with
     * the API, monetization and retention helpers.
     */
    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    private final SoundEngine sound;
    private final GameConfig config;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;
    /**
     * Non-null only while a loop is started; resume sets it and pause clears it.
     */
    private Thread loopThread;

    private int currentScreen = SCREEN_ONBOARDING;
    private boolean isPaused = false;
    private float splashTimer = 0f;
    private boolean splashMode = true;
    private boolean onboardingDone = false;
    private int onboardingStep = 0;
    /**
     * Written by pause and resume and read from other threads, so volatile makes a false written
     * by pause visible to them without locking.
     */
    private volatile boolean running = false;
    /**
     * Taken in resume just before the loop thread starts.
     */
    private long lastNanos = 0L;
    private float totalTime = 0f;
    private long runStartMs = 0L;

    /**
     * Shared monitor held while cloud data is merged, a snapshot is built, or the back key changes
     * screen state.
     */
    private final Object simLock = new Object();
    private final HordeSimulation sim = new HordeSimulation();
    private boolean lv5QuestCredited = false;

    private long lastExitTapMs = 0L;
    private Bitmap bmpBrandLogo, bmpGameLogo;
    private final Bitmap[] bmpHeroes = new Bitmap[4];

    /**
     * 120 matches the default loadState uses when no saved balance exists.
     */
    private int walletCoins = 120;
    private int selectedHero = 0;
    /**
     * Index 0 is always unlocked; loadState forces it true whatever was saved.
     */
    private final boolean[] unlockedHeroes = {true, false, false, false};
    /**
     * Sectors are browsed in pages of 15, matching the 15 btnSectorTiles; for example, sector 16
     * is on page 1.
     */
    private int selectedSector = 1, unlockedSector = 1, sectorBrowserPage = 0;
    private int lastEarnedStars = 0;
    /**
     * Maps sector number to a star count of 1 to 3; a missing sector reads as 0 stars through
     * getStageStars.
     */
    private final Map<Integer, Integer> stageStars = new HashMap<>();
    private int bestKills = 0, bestScore = 0;
    private boolean hapticsEnabled = true;

    /**
     * Leaderboard state; the champion starts as a bot entry with a fixed score until other data
     * replaces it.
     */
    private String lbPeriod = "DAILY";
    private boolean lbLoading = false, lbFromServer = false;
    private long lastManualLbSyncMs = 0L;
    private String lbChampName = "NovaValkyrie";
    private int lbChampScore = 4850;
    private String lbChampMsg = "Clear Sector 30+ to claim the Cyber Crown!";
    private boolean lbChampCanEdit = false, lbChampIsBot = true;
    private final List<RankRow> lbTop10 = new ArrayList<>();
    private int lbTotalPlayers = 10, lbMyRank = 0, lbMyScore = 0, lbPointsToTop10 = 0;
    private boolean lbMyInTop10 = false;

    /**
     * Plain holder for one leaderboard row, collected in lbTop10.
     */
    private static class RankRow { String username; int score; boolean isBot, isCurrentUser; int rank; }

    private String potdName = "NovaValkyrie", potdMsg = "Clear Sector 30+ to claim the Cyber Crown!";
    private int potdScore = 4850;

    /**
     * Talent levels; cloud merges take the larger value, so a sync never lowers them.
     */
    private int upgMight = 0, upgArmor = 0, upgSpeed = 0, upgMagnet = 0, upgGreed = 0, upgRegen = 0;
    /**
     * Three offered choices, one per btnDraftCards slot.
     */
    private int[] draftOptions = {0, 1, 2};
    private boolean victoryAchieved = false, resultsDoubleClaimed = false;
    private int adModeType = 0;
    private float adCountdown = 3.5f;
    private boolean adRewardGranted = false;

    /**
     * -1 means no finger currently drives the joystick; handleBackKey resets it so a held joystick
     * is dropped when pause toggles.
     */
    private int joyPointerId = -1;
    private float joyOriginX = 0f, joyOriginY = 0f, joyCurX = 0f, joyCurY = 0f;

    /**
     * Hit rectangles are allocated once and reused, so touch tests compare against their latest
     * drawn bounds.
     */
    private final RectF btnPlay = new RectF(), btnUnlockHero = new RectF();
    private final RectF btnHeroPrev = new RectF(), btnHeroNext = new RectF();
    private final RectF btnSectorPrev = new RectF(), btnSectorNext = new RectF(), btnSectorBrowse = new RectF();
    private final RectF btnHomeChampFlash = new RectF();
    private final RectF btnHomeDaily = new RectF(), btnHomeAccount = new RectF(), btnHomeShop = new RectF();
    private final RectF btnDockTalents = new RectF(), btnDockStore = new RectF(), btnDockDaily = new RectF(), btnDockSettings = new RectF();
    private final RectF btnSubBack = new RectF(), btnSubAdBanner = new RectF();
    /**
     * Slots are null until the constructor loop fills each with a RectF.
     */
    private final RectF[] btnSectorTiles = new RectF[15];
    private final RectF btnSectorPagePrev = new RectF(), btnSectorPageNext = new RectF(), btnSectorDeploy = new RectF();
    private final RectF btnLbRefresh = new RectF(), btnLbTabs[] = {new RectF(), new RectF(), new RectF()};
    private final RectF btnLbSignIn = new RectF(), btnLbEditMsg = new RectF(), btnLbReportMsg = new RectF();
    private final RectF btnPauseRun = new RectF(), btnExitRun = new RectF();
    private final RectF btnPauseResume = new RectF(), btnPauseRestart = new RectF(), btnPauseExit = new RectF();
    private final RectF[] btnDraftCards = {new RectF(), new RectF(), new RectF()};
    private final RectF btnDraftRerollAd = new RectF(), btnDraftRerollCoins = new RectF();
    private final RectF btnReviveAd = new RectF(), btnReviveCoins = new RectF(), btnReviveEnd = new RectF();
    private final RectF btnResDouble = new RectF(), btnResAgain = new RectF(), btnResMenu = new RectF();
    private final RectF[] btnTalents = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF btnDaily1x = new RectF(), btnDaily2x = new RectF();
    private final RectF[] btnDailyQuests = {new RectF(), new RectF(), new RectF()};
    private final RectF btnShopStarter = new RectF(), btnShopNoAds = new RectF();
    private final RectF[] btnShopPacks = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF btnShopWatchAd = new RectF();
    private final RectF btnSetSound = new RectF(), btnSetMusic = new RectF(), btnSetHaptics = new RectF();
    private final RectF btnSetPush = new RectF(), btnSetAuth = new RectF(), btnSetSync = new RectF();
    private final RectF btnSetInvite = new RectF(), btnSetSignOut = new RectF();
    private final RectF btnReplayIntro = new RectF(), btnBackHome = new RectF();
    private final RectF btnAdContinue = new RectF(), btnAdRemoveAds = new RectF();
    private final RectF btnOnboardNext = new RectF(), btnOnboardSkip = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NeonSurvivorView(Context context) {
        super(context);
        // Private preferences file that holds all local progress keys below.
        prefs = context.getSharedPreferences("ags_neon_survivors_v1", Context.MODE_PRIVATE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        sound = new SoundEngine(context);
        config = GameConfig.load(context);
        api = new AgsApiClient(prefs);
        monetization = new MonetizationManager(prefs, config);
        retention = new RetentionEngine(context, prefs, api);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        for (int i = 0; i < btnSectorTiles.length; i++) btnSectorTiles[i] = new RectF();
        // Any failure while decoding is swallowed, so any logo or hero image not yet decoded stays
        // null.
        try {
            bmpBrandLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ags_brand_logo);
            bmpGameLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.neon_logo);
            bmpHeroes[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.hero_valkyrie);
            bmpHeroes[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.hero_ronin);
            bmpHeroes[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.hero_volt);
            bmpHeroes[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.hero_titan);
        } catch (Throwable ignored) {}
        // Runs last because it uses sound and api and may start a cloud sync that later needs
        // monetization.
        loadState();
    }

    /**
     * Returns 0 for sectors with no stored entry instead of unboxing a null.
     */
    private int getStageStars(int stage) { Integer s = stageStars.get(stage); return s != null ? s : 0; }
    /**
     * Sums positive counts only; for example {1:3, 2:2} gives 5.
     */
    private int getTotalStars() { int t = 0; for (Integer s : stageStars.values()) if (s != null && s > 0) t += s; return t; }

    private void loadState() {
        walletCoins = prefs.getInt("wallet_coins", 120);
        // Clamps into 0..3, so a stored 7 becomes 3; the unlock state of that hero is not checked
        // here.
        selectedHero = Math.max(0, Math.min(3, prefs.getInt("selected_hero", 0)));
        unlockedSector = Math.max(1, prefs.getInt("unlocked_sector", 1));
        // Forces the selection into 1..unlockedSector; with 5 unlocked, a stored 9 becomes 5 and a
        // stored 0 becomes 1.
        selectedSector = Math.min(unlockedSector, Math.max(1, prefs.getInt("selected_sector", unlockedSector)));
        // Integer division picks the browser page: sector 15 gives page 0, sector 16 gives page 1.
        sectorBrowserPage = Math.max(0, (selectedSector - 1) / 15);
        stageStars.clear();
        // A malformed JSON string or a non-numeric key ends the whole loop, keeping only the
        // entries read before it; star values are clamped to 0..3 and zeros are not stored.
        try {
            String raw = prefs.getString("sector_stars_json", "{}");
            JSONObject o = new JSONObject(raw);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                int st = Integer.parseInt(k);
                int stars = Math.max(0, Math.min(3, o.optInt(k, 0)));
                if (st >= 1 && stars > 0) stageStars.put(st, stars);
            }
        } catch (Throwable ignored) {}
        bestKills = prefs.getInt("best_kills", 0);
        bestScore = prefs.getInt("best_score", 0);
        sound.setMuted(prefs.getBoolean("sound_muted", false));
        sound.setMusicMuted(prefs.getBoolean("music_muted", false));
        hapticsEnabled = prefs.getBoolean("haptics_on", true);
        onboardingDone = prefs.getBoolean("onboarding_done", false);
        // Hero 0 is forced unlocked regardless of the saved flag.
        for (int i = 0; i < 4; i++) unlockedHeroes[i] = (i == 0) || prefs.getBoolean("hero_unlocked_" + i, false);
        upgMight = prefs.getInt("upg_might", 0);
        upgArmor = prefs.getInt("upg_armor", 0);
        upgSpeed = prefs.getInt("upg_speed", 0);
        upgMagnet = prefs.getInt("upg_magnet", 0);
        upgGreed = prefs.getInt("upg_greed", 0);
        upgRegen = prefs.getInt("upg_regen", 0);
        // Only ever raises the balance: the larger of the local and cloud coin counts wins.
        if (api.isOnlineSession() && api.getCloudCoins() > walletCoins) walletCoins = api.getCloudCoins();
        // Called with force false, so it goes ahead only because the auto-sync check already
        // passed; the server reply is merged later in the callback.
        if (api.isOnlineSession() && api.shouldAutoSyncOnLaunch()) syncCloudProgress(false, false);
        loadSpotlight("DAILY", false, false);

        // Every load restarts at the splash on the onboarding screen.
        splashMode = true;
        splashTimer = 0f;
        currentScreen = SCREEN_ONBOARDING;
    }

    /**
     * Builds the JSON sent to the cloud from current fields; callers hold simLock or run during
     * load and save.
     */
    private JSONObject buildProgressSnapshot() {
        JSONObject o = new JSONObject();
        try {
            o.put("unlockedStage", unlockedSector);
            o.put("selectedSector", selectedSector);
            o.put("highScore", bestScore);
            o.put("bestKills", bestKills);
            o.put("localCoins", walletCoins);
            o.put("selectedSkin", selectedHero);
            // Bit 0 starts set because hero 0 is always owned; with heroes 0 and 2 unlocked the
            // mask is 1 | 1 | 4 = 5.
            int mask = 1;
            for (int i = 0; i < 4; i++) if (unlockedHeroes[i]) mask |= (1 << i);
            o.put("unlockedSkinsMask", mask);
            o.put("upgMight", upgMight);
            o.put("upgArmor", upgArmor);
            o.put("upgSpeed", upgSpeed);
            o.put("upgMagnet", upgMagnet);
            o.put("upgGreed", upgGreed);
            o.put("upgRegen", upgRegen);
            // Both ad keys carry the same value, and applyCloudProgress accepts either one when
            // reading.
            boolean adsOff = monetization != null && monetization.areAdsRemoved();
            o.put("adsRemoved", adsOff);
            o.put("noAdsForever", adsOff);
            JSONObject stars = new JSONObject();
            for (Map.Entry<Integer, Integer> e : stageStars.entrySet()) {
                stars.put(String.valueOf(e.getKey()), e.getValue());
            }
            o.put("stageStars", stars);
        } catch (Throwable ignored) {}
        return o;
    }

    /**
     * Merges a server reply without ever lowering progress: counts take the maximum, hero bits are
     * only set, and stars only rise per sector.
     */
    private void applyCloudProgress(JSONObject data) {
        if (data == null) return;
        synchronized (simLock) {
            JSONObject save = data.optJSONObject("saveData");
            // Defaults to the current balance, so a reply without gameCoins leaves coins
            // unchanged.
            int cloudCoins = data.optInt("gameCoins", walletCoins);
            if (data.optBoolean("noAdsForever", false) || data.optBoolean("adsRemoved", false)) {
                if (monetization != null) monetization.unlockNoAds();
            }
            if (save != null) {
                unlockedSector = Math.max(unlockedSector, save.optInt("unlockedStage", unlockedSector));
                // The cloud selection is clamped to the merged unlockedSector, so it can never
                // point past what is unlocked.
                selectedSector = Math.min(unlockedSector, Math.max(1, save.optInt("selectedSector", selectedSector)));
                bestScore = Math.max(bestScore, save.optInt("highScore", bestScore));
                bestKills = Math.max(bestKills, save.optInt("bestKills", bestKills));
                // Takes the largest of local, gameCoins and saved localCoins; local 300, gameCoins
                // 250 and localCoins 400 give 400.
                walletCoins = Math.max(walletCoins, Math.max(cloudCoins, save.optInt("localCoins", cloudCoins)));
                // A missing mask defaults to 1 (hero 0 only); unlocked flags set locally are never
                // cleared here.
                int skinMask = save.optInt("unlockedSkinsMask", 1);
                for (int i = 0; i < 4; i++) if ((skinMask & (1 << i)) != 0) unlockedHeroes[i] = true;
                int skin = save.optInt("selectedSkin", selectedHero);
                // The cloud choice is used only if it is in range and unlocked after the merge;
                // otherwise the local choice stays.
                if (skin >= 0 && skin < 4 && unlockedHeroes[skin]) selectedHero = skin;
                upgMight = Math.max(upgMight, save.optInt("upgMight", upgMight));
                upgArmor = Math.max(upgArmor, save.optInt("upgArmor", upgArmor));
                upgSpeed = Math.max(upgSpeed, save.optInt("upgSpeed", upgSpeed));
                upgMagnet = Math.max(upgMagnet, save.optInt("upgMagnet", upgMagnet));
                upgGreed = Math.max(upgGreed, save.optInt("upgGreed", upgGreed));
                upgRegen = Math.max(upgRegen, save.optInt("upgRegen", upgRegen));
                if (save.optBoolean("adsRemoved", false) || save.optBoolean("noAdsForever", false)) {
                    if (monetization != null) monetization.unlockNoAds();
                }
                JSONObject stars = save.optJSONObject("stageStars");
                if (stars != null) {
                    Iterator<String> it = stars.keys();
                    while (it.hasNext()) {
                        // Each key has its own try, so one bad key skips only that sector, unlike
                        // the single try in loadState.
                        try {
                            String k = it.next();
                            int stage = Integer.parseInt(k);
                            int s = Math.max(0, Math.min(3, stars.optInt(k, 0)));
                            if (stage >= 1 && s > getStageStars(stage)) stageStars.put(stage, s);
                        } catch (Throwable ignored) {}
                    }
                }
            } else {
                // Without saveData only the coin balance is merged.
                walletCoins = Math.max(walletCoins, cloudCoins);
            }
            // Persists the merged result locally and passes flush false to the API snapshot.
            saveStateInternal(false);
        }
    }

    /**
     * Offline, it only shows an optional toast; otherwise it snapshots progress, stores it as
     * pending, sends it, and merges the reply through applyCloudProgress.
     */
    public void syncCloudProgress(boolean force, boolean showToast) {
        if (!api.isOnlineSession()) {
            if (showToast) Toast.makeText(getContext(), "Connect online to sync cloud save", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without force, it proceeds only when the API reports a launch auto-sync or a pending
        // stop flush.
        if (!force && !api.shouldAutoSyncOnLaunch() && !api.shouldFlushOnStop()) return;
        JSONObject snap;
        // Snapshot is taken under simLock so it matches a consistent set of fields.
        synchronized (simLock) { snap = buildProgressSnapshot(); }
        api.savePendingSnapshot(snap, false);
        api.syncGameProgress("neon-survivors", snap, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) {
                applyCloudProgress(data);
                // The toast reads the values after the merge, showing the merged coins and sector.
                if (showToast) {
                    sound.playLevelUp();
                    Toast.makeText(getContext(), "Cloud synced: " + walletCoins + " AGS · Sector " + unlockedSector, Toast.LENGTH_SHORT).show();
                }
            }
            @Override public void onError(String msg) {
                if (showToast) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Saves with the cloud flush flag set.
     */
    private void saveState() { saveStateInternal(true); }

    /**
     * Writes every key loadState reads, then hands a fresh snapshot to the API with the given
     * flush flag.
     */
    private void saveStateInternal(boolean flushCloud) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("wallet_coins", walletCoins);
        ed.putInt("selected_hero", selectedHero);
        ed.putInt("unlocked_sector", unlockedSector);
        ed.putInt("selected_sector", selectedSector);
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<Integer, Integer> e : stageStars.entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue());
            }
            ed.putString("sector_stars_json", o.toString());
        } catch (Throwable ignored) {}
        ed.putInt("best_kills", bestKills);
        ed.putInt("best_score", bestScore);
        ed.putBoolean("sound_muted", sound.isMuted());
        ed.putBoolean("music_muted", sound.isMusicMuted());
        ed.putBoolean("haptics_on", hapticsEnabled);
        ed.putBoolean("onboarding_done", onboardingDone);
        // All four flags are written, including hero 0's forced true.
        for (int i = 0; i < 4; i++) ed.putBoolean("hero_unlocked_" + i, unlockedHeroes[i]);
        ed.putInt("upg_might", upgMight);
        ed.putInt("upg_armor", upgArmor);
        ed.putInt("upg_speed", upgSpeed);
        ed.putInt("upg_magnet", upgMagnet);
        ed.putInt("upg_greed", upgGreed);
        ed.putInt("upg_regen", upgRegen);
        // Android's apply commits in memory at once and writes to disk in the background.
        ed.apply();
        if (api != null) api.savePendingSnapshot(buildProgressSnapshot(), flushCloud);
    }

    /**
     * Forwards the current unlocked sector and whether cloud data was restored to the retention
     * helper.
     */
    public void onAppSessionStarted(boolean cloudRestored) {
        if (retention != null) retention.onSessionStarted(unlockedSector, cloudRestored);
    }

    /**
     * Saves first so any sync started next sends the latest snapshot, then reports the session
     * end.
     */
    public void onAppSessionEnded() {
        saveState();
        if (api != null && api.shouldFlushOnStop()) syncCloudProgress(false, false);
        if (retention != null) retention.onSessionEnded(unlockedSector);
    }

    /**
     * Music is resumed on every call, but the running check ensures at most one loop thread is
     * started.
     */
    public void resume() {
        sound.startMusic();
        sound.setMusicPaused(false);
        if (running) return;
        running = true;
        lastNanos = System.nanoTime();
        loopThread = new Thread(this, "NeonHordeLoop");
        loopThread.start();
    }

    /**
     * Sets running false and waits up to 400 ms for the loop thread; loopThread is cleared even if
     * the thread has not finished by then.
     */
    public void pause() {
        sound.setMusicPaused(true);
        running = false;
        Thread t = loopThread;
        if (t != null) {
            try { t.join(400); } catch (InterruptedException ignored) {}
            loopThread = null;
        }
    }

    /**
     * Stops the loop before stopping music entirely, unlike pause which only pauses it.
     */
    public void stopAudio() {
        pause();
        sound.stopMusic();
    }

    /**
     * Returns true when it consumed the key; onboarding, home, level-up, revive and ad screens
     * return false, leaving the key to the caller.
     */
    public boolean handleBackKey() {
        synchronized (simLock) {
            if (currentScreen == SCREEN_PLAYING) {
                // In a run the back key toggles pause rather than leaving the screen.
                isPaused = !isPaused;
                joyPointerId = -1;
                return true;
            }
            if (currentScreen == SCREEN_TALENTS || currentScreen == SCREEN_SHOP ||
                currentScreen == SCREEN_DAILY || currentScreen == SCREEN_SETTINGS ||
                currentScreen == SCREEN_RESULTS || currentScreen == SCREEN_SECTORS ||
                currentScreen == SCREEN_LEADERBOARD) {
                currentScreen = SCREEN_HOME;
                return true;
            }
            return false;
        }
    }

}
