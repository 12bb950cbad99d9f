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

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SurfaceView render loop, touch controls, and menu/gameplay state machine.
 *
 * Gameplay control is a touch joystick anchored where the player first touches down.
 *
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
     * The order of these names matches the upgLevels array built in drawTalentsScreen (might,
     * armor, speed, magnet, greed, regen), and index i also selects btnTalents[i].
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
     * Indexed by weapon index 0 to 5, in the same order as HordeSimulation.WEAPON_NAMES,
     * WEAPON_EVO_NAMES and WEAPON_COLORS, which are looked up with the same index.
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
    /**
     * Plays click, level-up, gem and coin sounds, and holds the sound and music mute flags that
     * the settings screen toggles.
     */
    private final SoundEngine sound;

    /**
     * Supplies interstitialDurationSeconds, used to reset the ad countdown, and upgradeBaseCoins,
     * the base of the talent price formula.
     */
    private final GameConfig config;
    /**
     * Used here for the login check, online-session check, message reports, the invite dialog,
     * sign-out and rewarded-ad claims.
     */
    private final AgsApiClient api;
    /**
     * Decides whether rewarded ads can be watched and whether ads are removed, and supplies
     * reroll, revive and ad-coin amounts plus the purchase dialogs.
     */
    private final MonetizationManager monetization;
    /**
     * Holds daily reward and quest state and receives purchase, interstitial and rewarded-ad
     * events.
     */
    private final RetentionEngine retention;
    /**
     * Non-null only while a loop is started; resume sets it and pause clears it.
     */
    private Thread loopThread;
    /**
     * Screen id the loop branches on: 0 is the splash, 2 runs the simulation, 3 is set on
     * level-up, 4 on a first death, 5 after a run, 10 counts down an ad, 12 is the leaderboard.
     */
    private int currentScreen = SCREEN_ONBOARDING;
    /**
     * Read only while currentScreen is 2; the pause branch runs first and returns, so while paused
     * no joystick or other button handling happens.
     */
    private boolean isPaused = false;
    private float splashTimer = 0f;
    /**
     * While this is true, a touch on screen 0 matches no branch and is ignored; Replay Intro
     * clears it so the onboarding buttons respond.
     */
    private boolean splashMode = true;
    /**
     * Set and saved both by Next on the final onboarding step and by Skip.
     */
    private boolean onboardingDone = false;
    /**
     * Indexes the three-entry title, description and tip arrays and picks the accent color, so it
     * must stay between 0 and 2 or drawOnboardingScreen throws ArrayIndexOutOfBoundsException.
     */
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
    /**
     * Running clock that sets the phase of the champion card's colour pulse and is passed to the
     * hero portrait renderer.
     */
    private float totalTime = 0f;
    private long runStartMs = 0L;

    /**
     * Guards all state this handler changes; the deferred purchase and invite callbacks take it
     * again before they change walletCoins or the screen.
     */
    private final Object simLock = new Object();
    /**
     * Provides draft options, weapon upgrades, revives and runCoins for the level-up, death and
     * results flows.
     */
    private final HordeSimulation sim = new HordeSimulation();
    private boolean lv5QuestCredited = false;
    /**
     * Uptime of the first tap on the exit button; 0 means no exit confirmation is pending.
     */
    private long lastExitTapMs = 0L;
    private Bitmap bmpBrandLogo, bmpGameLogo;

    /**
     * One bitmap per hero, indexed by selectedHero.
     */
    private final Bitmap[] bmpHeroes = new Bitmap[HordeSimulation.NUM_HEROES];

    /**
     * Local coin balance. Sign-in merges cloud coins by taking the larger value, so logging in
     * never lowers it; for example, local 120 and cloud 80 keeps 120.
     */
    private int walletCoins = 120;
    /**
     * Index into bmpHeroes, unlockedHeroes and the HordeSimulation HERO_* arrays, so it must stay
     * within 0..3.
     */
    private int selectedHero = 0;
    /**
     * Only the first hero starts unlocked. This flag decides whether the home screen shows the
     * deploy button or the unlock button.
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
     * Compared against "DAILY", "MONTHLY" and "YEARLY" to pick the active tab and the champion
     * title; any other value gets the yearly title and no active tab.
     */
    private String lbPeriod = "DAILY";
    private boolean lbLoading = false, lbFromServer = false;
    /**
     * Wall-clock time of the last accepted manual refresh, used for a 15 second throttle.
     */
    private long lastManualLbSyncMs = 0L;
    /**
     * Initial champion values; with lbChampIsBot true and lbChampCanEdit false, neither the edit
     * button nor the report flag is drawn.
     */
    private String lbChampName = "NovaValkyrie";
    private int lbChampScore = 4850;
    private String lbChampMsg = "Clear Sector 30+ to claim the Cyber Crown!";
    private boolean lbChampCanEdit = false, lbChampIsBot = true;
    /**
     * May hold more than ten rows, but the drawing loop reads at most the first ten.
     */
    private final List<RankRow> lbTop10 = new ArrayList<>();
    private int lbTotalPlayers = 10, lbMyRank = 0, lbMyScore = 0, lbPointsToTop10 = 0;
    /**
     * Picks the rank card's accent colours and whether the detail line praises a Top 10 place or
     * shows lbPointsToTop10.
     */
    private boolean lbMyInTop10 = false;

    /**
     * One leaderboard entry; rank is printed for every row except the first, and isCurrentUser is
     * only highlighted during an online session.
     */
    private static class RankRow { String username; int score; boolean isBot, isCurrentUser; int rank; }

    private String potdName = "NovaValkyrie", potdMsg = "Clear Sector 30+ to claim the Cyber Crown!";
    private int potdScore = 4850;

    /**
     * Talent levels capped at 8 by the talent screen; a level costs upgradeBaseCoins times
     * (current level + 1).
     */
    private int upgMight = 0, upgArmor = 0, upgSpeed = 0, upgMagnet = 0, upgGreed = 0, upgRegen = 0;
    /**
     * Up to three draft entries. A value of 0 or more is a weapon index, and a negative value is a
     * reward card. An array shorter than three leaves the unused card slots empty.
     */
    private int[] draftOptions = {0, 1, 2};
    private boolean victoryAchieved = false, resultsDoubleClaimed = false;
    /**
     * A value of 5 selects the sponsored-break wording and the remove-ads offer. Any other value
     * shows the rewarded-video wording.
     */
    private int adModeType = 0; // 0 ad-coins, 1 results-double, 2 daily-double, 3 draft-reroll, 4 revive, 5 interstitial
    /**
     * Seconds left before Continue is accepted on screen 10; every ad entry resets it to
     * config.interstitialDurationSeconds.
     */
    private float adCountdown = 3.5f;
    /**
     * Reset to false each time screen 10 opens and set on the first accepted Continue, so the
     * watched-ad bookkeeping runs only once per ad.
     */
    private boolean adRewardGranted = false;

    /**
     * -1 means no finger currently drives the joystick; handleBackKey resets it so a held joystick
     * is dropped when pause toggles.
     */
    private int joyPointerId = -1;
    /**
     * Screen-pixel touch-down point and current finger position; the drawn knob is held within
     * 54*scale of the origin.
     */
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
     * Each of the 15 entries must already hold a RectF before drawing, because the loop calls set
     * on them in place and the array starts out filled with nulls.
     */
    private final RectF[] btnSectorTiles = new RectF[15];
    private final RectF btnSectorPagePrev = new RectF(), btnSectorPageNext = new RectF(), btnSectorDeploy = new RectF();
    private final RectF btnLbRefresh = new RectF(), btnLbTabs[] = {new RectF(), new RectF(), new RectF()};
    private final RectF btnLbSignIn = new RectF(), btnLbEditMsg = new RectF(), btnLbReportMsg = new RectF();
    private final RectF btnPauseRun = new RectF(), btnExitRun = new RectF();
    
    /**
     * Every draw call rewrites these bounds, so they always describe the last frame drawn.
     */
    private final RectF btnPauseResume = new RectF(), btnPauseRestart = new RectF(), btnPauseExit = new RectF();
    /**
     * Card i is paired with draftOptions[i].
     */
    private final RectF[] btnDraftCards = {new RectF(), new RectF(), new RectF()};
    private final RectF btnDraftRerollAd = new RectF(), btnDraftRerollCoins = new RectF();
    private final RectF btnReviveAd = new RectF(), btnReviveCoins = new RectF(), btnReviveEnd = new RectF();
    private final RectF btnResDouble = new RectF(), btnResAgain = new RectF(), btnResMenu = new RectF();
    /**
     * Order is might, armor, speed, magnet, greed, regen, matching the lvls snapshot and the
     * if/else chain in the talent branch.
     */
    private final RectF[] btnTalents = {new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * These are set only while a daily reward can be claimed; otherwise drawDailyScreen collapses
     * them to empty rects.
     */
    private final RectF btnDaily1x = new RectF(), btnDaily2x = new RectF();
    /**
     * Index i matches the retention quest index used for progress, targets and rewards.
     */
    private final RectF[] btnDailyQuests = {new RectF(), new RectF(), new RectF()};
    private final RectF btnShopStarter = new RectF(), btnShopNoAds = new RectF();
    /**
     * Button i buys MonetizationManager.COIN_PACKS[i].
     */
    private final RectF[] btnShopPacks = {new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF btnShopWatchAd = new RectF();
    private final RectF btnSetSound = new RectF(), btnSetMusic = new RectF(), btnSetHaptics = new RectF();
    private final RectF btnSetPush = new RectF(), btnSetAuth = new RectF(), btnSetSync = new RectF();
    private final RectF btnSetInvite = new RectF(), btnSetSignOut = new RectF();
    /**
     * btnBackHome is shared by all three screens, and whichever screen was drawn last decides its
     * bounds.
     */
    private final RectF btnReplayIntro = new RectF(), btnBackHome = new RectF();
    private final RectF btnAdContinue = new RectF(), btnAdRemoveAds = new RectF();
    private final RectF btnOnboardNext = new RectF(), btnOnboardSkip = new RectF();
    /**
     * Shared by every draw call, so style, colour, stroke width, text size, alignment and shader
     * must be set before each use rather than assumed from earlier calls.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Style, alignment, size, color and shader carry over between draws, which is why every block
     * sets what it needs first.
     */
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
        selectedHero = Math.max(0, Math.min(HordeSimulation.NUM_HEROES - 1, prefs.getInt("selected_hero", 0)));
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
        for (int i = 0; i < HordeSimulation.NUM_HEROES; i++) unlockedHeroes[i] = (i == 0) || prefs.getBoolean("hero_unlocked_" + i, false);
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
            for (int i = 0; i < HordeSimulation.NUM_HEROES; i++) if (unlockedHeroes[i]) mask |= (1 << i);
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
                for (int i = 0; i < HordeSimulation.NUM_HEROES; i++) if ((skinMask & (1 << i)) != 0) unlockedHeroes[i] = true;
                int skin = save.optInt("selectedSkin", selectedHero);
                // The cloud choice is used only if it is in range and unlocked after the merge;
                // otherwise the local choice stays.
                if (skin >= 0 && skin < HordeSimulation.NUM_HEROES && unlockedHeroes[skin]) selectedHero = skin;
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
        for (int i = 0; i < HordeSimulation.NUM_HEROES; i++) ed.putBoolean("hero_unlocked_" + i, unlockedHeroes[i]);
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
     * Stops the loop before stopping music entirely, unlike pause which only pauses it, and frees
     * the effects' pool.
     */
    public void stopAudio() {
        pause();
        sound.stopMusic();
        sound.release();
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

    /*
     * Runs the game's main loop and rankings screen on one SurfaceView: a background thread calls
     * run(), which advances state through update() and paints through drawFrame() while holding
     * simLock. HordeSimulation reports gameplay moments back through the Events callbacks, which play
     * sounds, credit quests, record stars and switch currentScreen. finishRun() banks rewards, reports
     * the run and chooses between the results screen and an interstitial countdown. The leaderboard
     * shows a cached or locally simulated table at once, then applies server JSON when it arrives.
     * Server callbacks take simLock before they touch any field the frame loop reads.
     */

    // ==========================================
    // RANKINGS
    // ==========================================

    private void openLeaderboard() {
        // Only the screen switch needs the lock; loadSpotlight takes it again itself.
        synchronized (simLock) {
            currentScreen = SCREEN_LEADERBOARD;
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

        if (currentScreen == SCREEN_ONBOARDING) {
            if (splashMode) {
                splashTimer += delta;
                // After 1.9 s the splash ends; without finished onboarding the screen stays 0, now
                // outside splash mode.
                if (splashTimer >= 1.9f) {
                    splashMode = false;
                    if (onboardingDone) {
                        currentScreen = SCREEN_HOME;
                    }
                }
            }
            return;
        }

        // The ad screen only counts down and returns early, so boss audio and the simulation are
        // left untouched.
        if (currentScreen == SCREEN_AD_INTERSTITIAL) {
            if (adCountdown > 0) {
                adCountdown = Math.max(0f, adCountdown - delta);
            }
            return;
        }

        sound.setBossIntensity(currentScreen == SCREEN_PLAYING && !isPaused && sim.hasLivingBoss());

        if (currentScreen == SCREEN_PLAYING && !isPaused) {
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
        currentScreen = SCREEN_LEVEL_UP;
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
            currentScreen = SCREEN_REVIVE;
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
            currentScreen = SCREEN_PLAYING;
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
            currentScreen = SCREEN_AD_INTERSTITIAL;
        } else {
            currentScreen = SCREEN_RESULTS;
        }
    }

    /*
     * Draws each frame of a neon horde-survival game onto the SurfaceView canvas, choosing what to
     * draw from an integer screen id. drawFrame works out one uniform scale from a 412x892 reference
     * layout and scrolls a tinted grid background by a camera. During a run the camera follows the
     * hero; on other screens it drifts with elapsed time. It then hands off to a per-screen drawer. In
     * play, drawArenaWorld reads HordeSimulation state in world coordinates and drawPlayingHud
     * overlays screen-space HUD, refreshing the pause and exit hit areas each frame. The two Paint
     * objects are shared and changed by every drawer, so each draw sets the style, colour and alpha it
     * needs first.
     */

    private void drawFrame(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A frame can arrive before layout gives the view a size; drawing then is skipped rather
        // than dividing the layout by zero.
        if (width <= 0 || height <= 0) return;

        // Scale against a 412x892 reference layout
        float baseW = 412f;
        float baseH = 892f;
        // Taking the smaller ratio keeps the reference layout inside the view, e.g. 1080x2400
        // gives min(2.621, 2.691) = 2.621.
        float scale = Math.min(width / baseW, height / baseH);

        // Level-up and revive are overlays on a live run, so they share the arena camera and
        // drawing with screen 2.
        boolean isInGame = (currentScreen == SCREEN_PLAYING || currentScreen == SCREEN_LEVEL_UP || currentScreen == SCREEN_REVIVE);
        float camX = isInGame ? sim.px : (totalTime * 28f);
        float camY = isInGame ? sim.py : (totalTime * 18f);

        drawCyberGridBackground(canvas, width, height, camX, camY);

        switch (currentScreen) {
            case SCREEN_ONBOARDING:
                drawOnboardingScreen(canvas, width, height, scale);
                break;
            case SCREEN_HOME:
                drawHomeScreen(canvas, width, height, scale);
                break;
            case SCREEN_PLAYING:
            case SCREEN_LEVEL_UP:
            case SCREEN_REVIVE:
                drawArenaWorld(canvas, width, height, scale);
                drawPlayingHud(canvas, width, height, scale);
                // Pause has priority, so a run paused during a level-up or revive prompt shows
                // only the pause modal.
                if (isPaused) {
                    drawPauseModal(canvas, width, height, scale);
                } else {
                    if (currentScreen == SCREEN_LEVEL_UP) {
                        drawLevelUpModal(canvas, width, height, scale);
                    } else if (currentScreen == SCREEN_REVIVE) {
                        drawReviveModal(canvas, width, height, scale);
                    }
                }
                break;
            case SCREEN_RESULTS:
                drawResultsScreen(canvas, width, height, scale);
                break;
            case SCREEN_TALENTS:
                drawTalentsScreen(canvas, width, height, scale);
                break;
            case SCREEN_DAILY:
                drawDailyScreen(canvas, width, height, scale);
                break;
            case SCREEN_SHOP:
                drawShopScreen(canvas, width, height, scale);
                break;
            case SCREEN_SETTINGS:
                drawSettingsScreen(canvas, width, height, scale);
                break;
            case SCREEN_AD_INTERSTITIAL:
                drawAdScreen(canvas, width, height, scale);
                break;
            case SCREEN_SECTORS:
                drawSectorsScreen(canvas, width, height, scale);
                break;
            case SCREEN_LEADERBOARD:
                drawLeaderboardScreen(canvas, width, height, scale);
                break;
        }

    }

    /**
     * The grid takes its colours from the running sector during a run, and from the selected
     * sector while browsing menus.
     */
    private void drawCyberGridBackground(Canvas canvas, int width, int height, float camX, float camY) {
        HordeSimulation.SectorDef def;
        if (currentScreen == SCREEN_PLAYING || currentScreen == SCREEN_LEVEL_UP || currentScreen == SCREEN_REVIVE) {
            def = sim.currentSectorDef;
        } else {
            def = HordeSimulation.getSectorDef(selectedSector);
        }

        // If there is no sector definition, a dark navy background and sky-blue grid are used.
        int bg = (def != null) ? def.bgColor : Color.rgb(7, 10, 22);
        int gridCol = (def != null) ? def.gridColor : Color.rgb(56, 189, 248);

        canvas.drawColor(bg);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        // The grid keeps the sector hue at alpha 46 of 255, so it stays faint behind the gameplay.
        paint.setColor(Color.argb(46, Color.red(gridCol), Color.green(gridCol), Color.blue(gridCol)));

        float gridSize = 64f;
        // Java % keeps the sign of the dividend, so adding gridSize and taking % again gives a
        // value in [0,64). For example, camX=-100 gives -36, then 28, so ox=-28. camX=100 gives
        // ox=-36.
        float ox = -((camX % gridSize) + gridSize) % gridSize;
        float oy = -((camY % gridSize) + gridSize) % gridSize;

        // Because the first line starts at or left of 0, the left edge is always covered as the
        // camera scrolls.
        for (float x = ox; x < width; x += gridSize) {
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (float y = oy; y < height; y += gridSize) {
            canvas.drawLine(0, y, width, y, paint);
        }
    }

    private void drawArenaWorld(Canvas canvas, int width, int height, float scale) {
        canvas.save();
        // Each shake offset is uniform in plus or minus screenShake/2 and is drawn fresh every
        // frame.
        float shakeX = (sim.screenShake > 0f) ? (float) (Math.random() - 0.5) * sim.screenShake : 0f;
        float shakeY = (sim.screenShake > 0f) ? (float) (Math.random() - 0.5) * sim.screenShake : 0f;
        // This places the hero at 50% of the width and 52% of the height, and every later draw up
        // to restore uses world coordinates.
        canvas.translate(width * 0.5f - sim.px + shakeX, height * 0.52f - sim.py + shakeY);

        // Draw Cryo Pulse aura
        if (sim.weaponLevels[4] > 0) {
            int cl = sim.weaponLevels[4];
            // Below level 6 the radius grows 16 per level (level 3 gives 115+48=163); from level 6
            // it is a flat 210. Both are scaled by areaMult.
            float cryoRad = ((cl >= 6) ? 210f : 115f + cl * 16f) * sim.areaMult;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(26, 34, 211, 238));
            canvas.drawCircle(sim.px, sim.py, cryoRad, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setColor(Color.argb(110, 34, 211, 238));
            // The ring radius is 65% of the aura when cryoPulseAnim is 0 and the full aura when it
            // is 1.
            canvas.drawCircle(sim.px, sim.py, cryoRad * (0.65f + sim.cryoPulseAnim * 0.35f), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        for (int index = 0; index < sim.gems.size(); index++) {
            HordeSimulation.Gem gem = sim.gems.get(index);
            // Pickups with coinValue above 0 draw as larger gold dots, and XP gems as smaller blue
            // ones.
            paint.setColor((gem.coinValue > 0) ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
            canvas.drawCircle(gem.x, gem.y, gem.coinValue > 0 ? 7.0f : 5.5f, paint);
        }

        for (int index = 0; index < sim.crates.size(); index++) {
            HordeSimulation.Crate crate = sim.crates.get(index);
            // Crate kind 0 is green with "+", kind 2 is gold with "$", and any other kind is
            // purple with "!".
            int col = (crate.kind == 0) ? Color.rgb(16, 185, 129) : ((crate.kind == 2) ? Color.rgb(250, 204, 21) : Color.rgb(168, 85, 247));
            // The half-size swings between 13.5 and 18.5 as crate.pulse advances.
            float scalePulse = 16.0f + (float) Math.sin(crate.pulse) * 2.5f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(col);
            RectF rect = new RectF(crate.x - scalePulse, crate.y - scalePulse, crate.x + scalePulse, crate.y + scalePulse);
            canvas.drawRoundRect(rect, 6f, 6f, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(14f);
            textPaint.setColor(Color.BLACK);
            String iconLetter = (crate.kind == 0) ? "+" : ((crate.kind == 2) ? "$" : "!");
            canvas.drawText(iconLetter, crate.x, crate.y + 5f, textPaint);
        }

        for (int index = 0; index < sim.beams.size(); index++) {
            HordeSimulation.RailBeam beam = sim.beams.get(index);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width shrinks in step with remaining life: full width at life 0.24 and half
            // at 0.12.
            paint.setStrokeWidth(beam.width * (beam.life / 0.24f));
            paint.setColor(beam.color);
            canvas.drawLine(beam.x1, beam.y1, beam.x2, beam.y2, paint);
        }

        // Draw Jitter Lightning
        for (int index = 0; index < sim.bolts.size(); index++) {
            HordeSimulation.LightningBolt bolt = sim.bolts.get(index);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f);
            paint.setColor(bolt.color);

            // Bolts bend in alternating directions by list index, giving a zig-zag look without
            // random numbers.
            float midOffset = (index % 2 == 0) ? 14f : -14f;
            float midX = (bolt.x1 + bolt.x2) * 0.5f + midOffset;
            float midY = (bolt.y1 + bolt.y2) * 0.5f - 10f;

            canvas.drawLine(bolt.x1, bolt.y1, midX, midY, paint);
            canvas.drawLine(midX, midY, bolt.x2, bolt.y2, paint);
        }

        // Draw order sets layering: pickups, beams and bolts sit under enemies, while blades,
        // projectiles, the hero and text sit on top.
        for (int index = 0; index < sim.enemies.size(); index++) {
            NeonArtRenderer.drawGameplayEnemy(canvas, sim.enemies.get(index), totalTime, paint);
        }

        // Draw Sawblades orbiting
        if (sim.weaponLevels[1] > 0) {
            int level = sim.weaponLevels[1];
            // Level 2 gives 3 blades on a radius of 92+10=102, times areaMult. Level 6 or above
            // gives 6 larger gold blades at 128.
            int blades = Math.min(6, level + 1);
            float radius = ((level >= 6) ? 128f : 92f + level * 5f) * sim.areaMult;
            for (int bladeIndex = 0; bladeIndex < blades; bladeIndex++) {
                // Blades are spread evenly around a full turn and rotate together through
                // sim.orbitAngle.
                double angle = sim.orbitAngle + ((double) bladeIndex / blades) * Math.PI * 2.0;
                float bx = sim.px + (float) Math.cos(angle) * radius;
                float by = sim.py + (float) Math.sin(angle) * radius;
                NeonArtRenderer.drawSawBlade(canvas, bx, by, (level >= 6) ? 17f : 13f, totalTime * 8.0f, (level >= 6) ? Color.rgb(250, 204, 21) : HordeSimulation.WEAPON_COLORS[1], paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        for (int index = 0; index < sim.projectiles.size(); index++) {
            HordeSimulation.Projectile projectile = sim.projectiles.get(index);
            paint.setColor(projectile.color);
            canvas.drawCircle(projectile.x, projectile.y, projectile.radius, paint);
        }

        int heroCol = HordeSimulation.HERO_COLORS[selectedHero];
        // While invulnerable, this flag flips 18 times a second of totalTime and is passed to the
        // hero renderer.
        boolean blinkVisible = (sim.invulnTimer > 0f) && ((int) (totalTime * 18f) % 2 == 0);

        // Render hero
        NeonArtRenderer.drawGameplayHero(canvas, sim.px, sim.py, sim.pVx, sim.pVy, selectedHero, heroCol, blinkVisible, totalTime, paint);

        // HP meter below the hero
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRect(sim.px - 26f, sim.py + 25f, sim.px + 26f, sim.py + 32f, paint);
        // The bar turns red at or below 35% health.
        paint.setColor((sim.hp / sim.maxHp > 0.35f) ? Color.rgb(16, 185, 129) : Color.rgb(239, 68, 68));
        // The fill is clamped at zero so negative hp draws no bar. For example, 30/100 hp fills
        // 15.6 of 52 pixels.
        canvas.drawRect(sim.px - 26f, sim.py + 25f, sim.px - 26f + Math.max(0f, sim.hp / sim.maxHp) * 52f, sim.py + 32f, paint);

        for (int index = 0; index < sim.particles.size(); index++) {
            HordeSimulation.Particle particle = sim.particles.get(index);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(particle.color);
            // Alpha fades in step with life/maxLife, e.g. half the life left gives alpha 127. The
            // clamp guards life values outside the range.
            paint.setAlpha((int) Math.max(0f, Math.min(255f, particle.life / particle.maxLife * 255f)));
            canvas.drawCircle(particle.x, particle.y, particle.size, paint);
        }
        // Reset because the shared paint would otherwise carry the last particle's fade into later
        // draws.
        paint.setAlpha(255);

        for (int index = 0; index < sim.texts.size(); index++) {
            HordeSimulation.FloatingText text = sim.texts.get(index);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(text.big ? 16f : 12.5f);
            textPaint.setColor(text.color);
            canvas.drawText(text.text, text.x, text.y, textPaint);
        }

        // Restoring first keeps the damage flash and HUD in screen space, unshaken and covering
        // the whole view.
        canvas.restore();

        if (sim.damageFlash > 0f) {
            paint.setStyle(Paint.Style.FILL);
            // Flash opacity is damageFlash times 95, so a value of 1 gives alpha 95.
            paint.setColor(Color.argb((int) (sim.damageFlash * 95f), 239, 68, 68));
            canvas.drawRect(0, 0, width, height, paint);
        }
    }

    private void drawPlayingHud(Canvas canvas, int width, int height, float scale) {
        // The top offset is the larger of the scaled 36 and 4% of height, keeping the bar clear of
        // the status area on tall screens.
        float topY = Math.max(36f * scale, height * 0.04f);
        float m = 14f * scale;
        // Math.max(1, xpNext) avoids division by zero, and min caps the fill at a full bar.
        float progress = Math.min(1f, (float) sim.xp / Math.max(1, sim.xpNext));
        RectF rect = new RectF(m, topY, width - m, topY + m);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(rect, 7f * scale, 7f * scale, paint);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(new RectF(rect.left, rect.top, rect.left + rect.width() * progress, rect.bottom), 7f * scale, 7f * scale, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10f * scale);
        textPaint.setColor(Color.WHITE);
        // Sectors past 30 get an infinity mark after the number.
        String infSuffix = (selectedSector > HordeSimulation.HANDCRAFTED_SECTORS) ? (" ∞") : "";
        String sectorTag = "SECTOR " + selectedSector + infSuffix;
        String biomeTag = (sim.currentSectorDef != null) ? ("  ·  " + sim.currentSectorDef.biomeName) : "";
        String statsText = "LV." + sim.level + "  ·  " + sectorTag + biomeTag + "  ·  W" + sim.wave + "/" + config.maxWaveCount;
        canvas.drawText(statsText, rect.centerX(), rect.centerY() + 3.5f * scale, textPaint);

        float leftHudY = rect.bottom + m;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.WHITE);
        // Whole seconds left in the wave, truncated and never shown below zero.
        int remainSecs = Math.max(0, config.waveDurationSeconds - (int) sim.elapsedWaveTime);
        canvas.drawText("TIME " + remainSecs + "s   KILLS " + sim.kills, m, leftHudY + m, textPaint);

        // Pause and exit buttons on the right
        float btnSize = 34f * scale;
        // The exit button sits against the right margin and pause sits 18*scale to its left. Touch
        // input hit-tests both rectangles after they are updated here.
        btnExitRun.set(width - m - btnSize, leftHudY - 4f * scale, width - m, leftHudY - 4f * scale + btnSize);
        btnPauseRun.set(btnExitRun.left - 18f * scale - btnSize, btnExitRun.top, btnExitRun.left - 18f * scale, btnExitRun.bottom);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        // The coin total is right-aligned so it ends just left of the pause button, whatever its
        // length.
        canvas.drawText("+" + sim.runCoins + " AGS", btnPauseRun.left - 10f * scale, leftHudY + 16f * scale, textPaint);

        // Pause Button Box
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 30, 41, 59));
        canvas.drawRoundRect(btnPauseRun, 9f * scale, 9f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(Color.argb(120, 148, 163, 184));
        canvas.drawRoundRect(btnPauseRun, 9f * scale, 9f * scale, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("||", btnPauseRun.centerX(), btnPauseRun.centerY() + 4.5f * scale, textPaint);

        // Exit Button Box
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 76, 20, 36));
        canvas.drawRoundRect(btnExitRun, 9f * scale, 9f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(Color.argb(170, 244, 63, 94));
        canvas.drawRoundRect(btnExitRun, 9f * scale, 9f * scale, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(m);
        textPaint.setColor(Color.rgb(253, 164, 175));
        canvas.drawText("✕", btnExitRun.centerX(), btnExitRun.centerY() + 5f * scale, textPaint);

        float sx = m;
        float sy = leftHudY + 32f * scale;
        // Only owned weapons get a slot, packed left to right 54*scale apart, so slot positions do
        // not match weapon indices.
        for (int index = 0; index < HordeSimulation.NUM_WEAPONS; index++) {
            int level = sim.weaponLevels[index];
            if (level <= 0) continue;
            RectF slotRect = new RectF(sx, sy, sx + 48f * scale, sy + 22f * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(210, 15, 23, 42));
            canvas.drawRoundRect(slotRect, 6f * scale, 6f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * scale);
            paint.setColor(HordeSimulation.WEAPON_COLORS[index]);
            canvas.drawRoundRect(slotRect, 6f * scale, 6f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9.5f * scale);
            textPaint.setColor((level >= 6) ? Color.rgb(250, 204, 21) : Color.WHITE);
            // Level 6 or above is labelled EVO in gold; lower levels show "L" and the level
            // number.
            canvas.drawText("W" + (index + 1) + ":" + ((level >= 6) ? "EVO" : ("L" + level)), slotRect.centerX(), slotRect.centerY() + 3.5f * scale, textPaint);
            sx += 54f * scale;
        }

        if (sim.bossWarningTimer > 0f) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(20f * scale);
            textPaint.setColor(Color.rgb(244, 63, 94));
            canvas.drawText("WARNING: CYBER TITAN APPROACHING!", width * 0.5f, height * 0.25f, textPaint);
        }

        if (joyPointerId != -1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f * scale);
            paint.setColor(Color.argb(120, 56, 189, 248));
            canvas.drawCircle(joyOriginX, joyOriginY, 54f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(190, 56, 189, 248));
            float dx = joyCurX - joyOriginX;
            float dy = joyCurY - joyOriginY;
            float dist = (float) Math.hypot(dx, dy);
            float maxDist = 54f * scale;
            // The knob follows the finger but is clamped to the ring, e.g. a drag of 108 pixels
            // right at scale 1 draws it 54 pixels right.
            canvas.drawCircle(joyOriginX + ((dist > maxDist) ? (dx / dist * maxDist) : dx), joyOriginY + ((dist > maxDist) ? (dy / dist * maxDist) : dy), 24f * scale, paint);
        } else {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11.5f * scale);
            textPaint.setColor(Color.argb(150, 148, 163, 184));
            canvas.drawText("DRAG ANYWHERE WITH ONE THUMB TO STEER", width * 0.5f, height - 28f * scale, textPaint);
        }
    }

    /*
     * Draws the game's home menu onto a Canvas and records the bounds of every tappable area in RectF
     * fields as it goes, so hit areas always match the last frame drawn. The layout is built from both
     * ends. Header pills, the title, the pulsing player-of-the-day card and the daily-missions bar
     * stack downward from the top margin. The dock tabs, the deploy or unlock button and the sector
     * selector stack upward from the bottom margin. The hero card then fills whatever height is left
     * between the two stacks. All sizes scale with scaleFactor, and the shared paint objects are
     * reconfigured before each drawing step.
     */

    /**
     * Must run each frame before the button rectangles are read, since it is the only place in
     * this code where they are set.
     */
    private void drawHomeScreen(Canvas canvas, int screenWidth, int screenHeight, float scaleFactor) {
        float topMarginBase = 40f * scaleFactor;
        // Takes the larger of a scaled constant and a share of screen height. For example,
        // scaleFactor 2 and height 1920 give max(80, 92.16) = 92.16.
        float topMargin = Math.max(topMarginBase, 0.048f * screenHeight);
        float bottomMarginBase = 24f * scaleFactor;
        // With the same numbers this gives max(48, 57.6) = 57.6.
        float bottomMargin = Math.max(bottomMarginBase, 0.03f * screenHeight);
        float pillHeight = 36f * scaleFactor;
        float padding = 16f * scaleFactor;

        btnHomeAccount.set(padding, topMargin, screenWidth * 0.52f, topMargin + pillHeight);
        // Signed-in users see their name cut to 14 characters on a green pill. Everyone else sees
        // a purple sign-in prompt.
        drawPill(canvas, btnHomeAccount, api.isLoggedIn() ? "@" + truncate(api.getUsername(), 14) : "SIGN IN · CLOUD", api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(168, 85, 247), scaleFactor);

        btnHomeShop.set(screenWidth * 0.56f, topMargin, screenWidth - padding, topMargin + pillHeight);
        drawPill(canvas, btnHomeShop, walletCoins + " AGS  +", Color.rgb(245, 158, 11), scaleFactor);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(21f * scaleFactor);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("NEON HORDE: CYBER SURVIVORS", screenWidth * 0.5f, topMargin + (64f * scaleFactor), textPaint);

        textPaint.setTextSize(11f * scaleFactor);
        textPaint.setColor(Color.rgb(56, 189, 248));
        // Up to sector 30 the line reads "n / 30+∞". Past 30 it shows the sector number with an
        // infinity mark.
        String sectorStr = unlockedSector > HordeSimulation.HANDCRAFTED_SECTORS ? "SECTOR " + unlockedSector + " ∞" : "SECTOR " + unlockedSector + " / 30+∞";
        canvas.drawText("BEST KILLS: " + bestKills + "  ·  SCORE: " + bestScore + "  ·  " + sectorStr, screenWidth * 0.5f, topMargin + (82f * scaleFactor), textPaint);

        float flashY = topMargin + (92f * scaleFactor);
        btnHomeChampFlash.set(padding, flashY, screenWidth - padding, flashY + (52f * scaleFactor));
        // Oscillates between 0 and 1, repeating about every 1.96 seconds (2π / 3.2).
        float flashPulse = 0.5f + 0.5f * (float) Math.sin(totalTime * 3.2f);
        // The green channel sweeps 188 to 222 and blue sweeps 21 to 76, so the card glows between
        // amber and a paler yellow.
        int flashColor = Color.rgb(250, (int) (188 + 34 * flashPulse), (int) (21 + 55 * flashPulse));
        drawCard(canvas, btnHomeChampFlash, flashColor, scaleFactor);
        drawKingCrown(canvas, btnHomeChampFlash.left + (24f * scaleFactor), btnHomeChampFlash.centerY() + (1f * scaleFactor), 13f * scaleFactor);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11f * scaleFactor);
        textPaint.setColor(Color.rgb(253, 224, 71));
        canvas.drawText("PLAYER OF THE DAY · " + truncate(potdName, 11) + " · " + potdScore, btnHomeChampFlash.left + (44f * scaleFactor), btnHomeChampFlash.top + (21f * scaleFactor), textPaint);
        textPaint.setTextSize(10f * scaleFactor);
        textPaint.setColor(Color.rgb(226, 232, 240));
        canvas.drawText("\"" + truncate(potdMsg, 32) + "\"", btnHomeChampFlash.left + (44f * scaleFactor), btnHomeChampFlash.bottom - (10f * scaleFactor), textPaint);

        // A 66-unit-wide badge sits inside the champion card's right edge, vertically centred on
        // it.
        RectF leaderboardBadge = new RectF(btnHomeChampFlash.right - (74f * scaleFactor), btnHomeChampFlash.centerY() - (13f * scaleFactor), btnHomeChampFlash.right - (8f * scaleFactor), btnHomeChampFlash.centerY() + (13f * scaleFactor));
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(leaderboardBadge.left, leaderboardBadge.top, leaderboardBadge.right, leaderboardBadge.bottom, Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(leaderboardBadge, 8f * scaleFactor, 8f * scaleFactor, paint);
        // Clears the gradient so later fills on the shared paint use plain colours again.
        paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10f * scaleFactor);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("TOP 10 ▸", leaderboardBadge.centerX(), leaderboardBadge.centerY() + (3.5f * scaleFactor), textPaint);

        float nxtY = flashY + (52f * scaleFactor) + (8f * scaleFactor);
        btnHomeDaily.set(padding, nxtY, screenWidth - padding, nxtY + (34f * scaleFactor));
        // When any badges are unclaimed, the bar switches to amber colours and appends a "READY"
        // count.
        int badgeCnt = retention.getUnclaimedBadgeCount();
        drawGradientBtn(canvas, btnHomeDaily, "STREAK " + retention.getCurrentStreak() + "D  ·  DAILY MISSIONS" + (badgeCnt > 0 ? " (" + badgeCnt + " READY)" : ""), badgeCnt > 0 ? Color.rgb(180, 83, 9) : Color.rgb(30, 41, 59), badgeCnt > 0 ? Color.rgb(245, 158, 11) : Color.rgb(15, 23, 42), scaleFactor);

        float confAreaH = 48f * scaleFactor;
        float confAreaY = screenHeight - bottomMargin - confAreaH;
        // Splits the width left after the side padding and three 8-unit gaps into four equal tabs.
        // With width 1080 and scaleFactor 2: (1080 − 32 − 32 − 48) / 4 = 242.
        float quarterW = (screenWidth - 2 * padding - 3 * (8f * scaleFactor)) / 4.0f;

        btnDockTalents.set(padding, confAreaY, padding + quarterW, confAreaY + confAreaH);
        btnDockStore.set(padding + quarterW + (8f * scaleFactor), confAreaY, padding + 2 * quarterW + (8f * scaleFactor), confAreaY + confAreaH);
        btnDockDaily.set(padding + 2 * (quarterW + (8f * scaleFactor)), confAreaY, padding + 3 * quarterW + 2 * (8f * scaleFactor), confAreaY + confAreaH);
        // The last tab ends exactly at the right padding, so any float rounding is absorbed there.
        btnDockSettings.set(padding + 3 * (quarterW + (8f * scaleFactor)), confAreaY, screenWidth - padding, confAreaY + confAreaH);

        drawDockTab(canvas, btnDockTalents, "TALENTS", Color.rgb(16, 185, 129), scaleFactor);
        drawDockTab(canvas, btnDockStore, "STORE", Color.rgb(250, 204, 21), scaleFactor);
        drawDockTab(canvas, btnDockDaily, "DAILY", Color.rgb(244, 63, 94), scaleFactor);
        drawDockTab(canvas, btnDockSettings, "SETTINGS", Color.rgb(56, 189, 248), scaleFactor);

        HordeSimulation.SectorDef curSec = HordeSimulation.getSectorDef(selectedSector);
        float dplBtnH = 54f * scaleFactor;
        // The deploy or unlock button sits 10 units above the dock.
        float dplBtnY = confAreaY - (10f * scaleFactor) - dplBtnH;

        // Exactly one of the two action buttons is given real bounds. The other is collapsed to
        // zero so a tap on that spot can match only the visible one.
        if (unlockedHeroes[selectedHero]) {
            btnPlay.set(padding, dplBtnY, screenWidth - padding, dplBtnY + dplBtnH);
            btnUnlockHero.set(0, 0, 0, 0);
            String actionText = "DEPLOY TO SECTOR " + selectedSector + (curSec.isInfinite ? " ∞" : "") + "  ▶";
            drawGradientBtn(canvas, btnPlay, actionText, curSec.isInfinite ? Color.rgb(168, 85, 247) : Color.rgb(14, 165, 233), curSec.isInfinite ? Color.rgb(107, 33, 168) : Color.rgb(124, 58, 237), scaleFactor);
        } else {
            btnUnlockHero.set(padding, dplBtnY, screenWidth - padding, dplBtnY + dplBtnH);
            btnPlay.set(0, 0, 0, 0);
            String upgradeLabel = "UNLOCK " + HordeSimulation.HERO_NAMES[selectedHero] + " (" + HordeSimulation.HERO_COSTS[selectedHero] + " AGS)";
            drawGradientBtn(canvas, btnUnlockHero, upgradeLabel, Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), scaleFactor);
        }

        // The sector selector stacks 8 units above the action button and is as tall as the dock.
        float secGroupY = dplBtnY - (8f * scaleFactor) - confAreaH;
        RectF secGroup = new RectF(padding, secGroupY, screenWidth - padding, secGroupY + confAreaH);
        drawCard(canvas, secGroup, curSec.isInfinite ? Color.rgb(192, 132, 252) : curSec.gridColor, scaleFactor);

        // Each arrow is inset 6 units on its outer edges and is about confAreaH − 6 wide, which
        // makes it close to square.
        btnSectorPrev.set(secGroup.left + (6f * scaleFactor), secGroup.top + (6f * scaleFactor), secGroup.left + confAreaH, secGroup.bottom - (6f * scaleFactor));
        btnSectorNext.set(secGroup.right - confAreaH, secGroup.top + (6f * scaleFactor), secGroup.right - (6f * scaleFactor), secGroup.bottom - (6f * scaleFactor));
        btnSectorBrowse.set(btnSectorPrev.right + (4f * scaleFactor), secGroup.top, btnSectorNext.left - (4f * scaleFactor), secGroup.bottom);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(30, 41, 59));
        canvas.drawRoundRect(btnSectorPrev, 9f * scaleFactor, 9f * scaleFactor, paint);
        canvas.drawRoundRect(btnSectorNext, 9f * scaleFactor, 9f * scaleFactor, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * scaleFactor);
        // Greyed when no lower sector exists. The right arrow below is greyed when selectedSector
        // has reached unlockedSector.
        textPaint.setColor(selectedSector > 1 ? Color.WHITE : Color.rgb(100, 116, 139));
        canvas.drawText("◀", btnSectorPrev.centerX(), secGroup.centerY() + (5f * scaleFactor), textPaint);
        textPaint.setColor(selectedSector < unlockedSector ? Color.WHITE : Color.rgb(100, 116, 139));
        canvas.drawText("▶", btnSectorNext.centerX(), secGroup.centerY() + (5f * scaleFactor), textPaint);

        textPaint.setTextSize(12.5f * scaleFactor);
        textPaint.setColor(curSec.isInfinite ? Color.rgb(233, 213, 255) : Color.WHITE);
        // Titles are upper-cased with Locale.US and cut to 16 characters so they fit between the
        // arrows.
        canvas.drawText("SECTOR " + selectedSector + (curSec.isInfinite ? " ∞" : "") + " · " + truncate(curSec.title.toUpperCase(Locale.US), 16), secGroup.centerX(), secGroup.top + (20f * scaleFactor), textPaint);
        textPaint.setTextSize(9.5f * scaleFactor);
        textPaint.setColor(curSec.gridColor);
        canvas.drawText(curSec.biomeName + "  ·  30 + ∞ SECTORS MAP ▸", secGroup.centerX(), secGroup.bottom - (9f * scaleFactor), textPaint);

        // The hero card takes all vertical space between the daily bar and the sector selector, so
        // its height shrinks on short screens.
        float hCardY = nxtY + (34f * scaleFactor) + (8f * scaleFactor);
        RectF hCard = new RectF(padding, hCardY, screenWidth - padding, secGroupY - (8f * scaleFactor));
        int selHeroCol = HordeSimulation.HERO_COLORS[selectedHero];
        drawCard(canvas, hCard, selHeroCol, scaleFactor);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11f * scaleFactor);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("CYBER HERO  " + (selectedHero + 1) + " / 4", hCard.left + padding, hCard.top + (22f * scaleFactor), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(unlockedHeroes[selectedHero] ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21));
        canvas.drawText(unlockedHeroes[selectedHero] ? "READY TO DEPLOY ✓" : "LOCKED · " + HordeSimulation.HERO_COSTS[selectedHero] + " AGS", hCard.right - padding, hCard.top + (22f * scaleFactor), textPaint);

        float portY = hCard.top + (28f * scaleFactor);
        // The portrait size is capped at 24% of the card width. Otherwise it uses 44% of the free
        // height above the bottom 96-unit text area, but never less than 40 units times
        // scaleFactor.
        float portH = Math.min(hCard.width() * 0.24f, Math.max(topMarginBase, (hCard.bottom - (96f * scaleFactor) - portY) * 0.44f));
        // Centred halfway between the card's header line and the top of the bottom text area.
        float portCY = (portY + (hCard.bottom - (96f * scaleFactor))) * 0.5f;
        // Passes the inverse of the unlock flag so the renderer can draw a locked hero
        // differently.
        NeonArtRenderer.drawHeroPortrait(canvas, bmpHeroes[selectedHero], selectedHero, hCard.centerX(), portCY, portH, totalTime, selHeroCol, !unlockedHeroes[selectedHero], paint);

        float arrowSize = 42f * scaleFactor;
        btnHeroPrev.set(hCard.left + 12f * scaleFactor, portCY - 25f * scaleFactor, hCard.left + 12f * scaleFactor + arrowSize, portCY + 25f * scaleFactor);
        btnHeroNext.set(hCard.right - 12f * scaleFactor - arrowSize, portCY - 25f * scaleFactor, hCard.right - 12f * scaleFactor, portCY + 25f * scaleFactor);
        // Draws each hero arrow as a dark filled rounded box, then outlines it in the hero colour
        // at alpha 150.
        for (int side = 0; side < 2; side++) {
            RectF ar = (side == 0 ? btnHeroPrev : btnHeroNext);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 30, 41, 59));
            canvas.drawRoundRect(ar, 12f * scaleFactor, 12f * scaleFactor, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * scaleFactor);
            paint.setColor(Color.argb(150, Color.red(selHeroCol), Color.green(selHeroCol), Color.blue(selHeroCol)));
            canvas.drawRoundRect(ar, 12f * scaleFactor, 12f * scaleFactor, paint);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(17f * scaleFactor);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("◀", btnHeroPrev.centerX(), btnHeroPrev.centerY() + (6f * scaleFactor), textPaint);
        canvas.drawText("▶", btnHeroNext.centerX(), btnHeroNext.centerY() + (6f * scaleFactor), textPaint);

        // Page-indicator dots sit 4 units below the top of the bottom text block.
        float hY = hCard.bottom - (96f * scaleFactor) + 4f * scaleFactor;
        // Starting 24 units left of centre with a 16-unit spacing puts the four dots at −24, −8,
        // +8 and +24, which is symmetric about the card centre.
        float hX = hCard.centerX() - 3 * (8f * scaleFactor);
        for (int k = 0; k < HordeSimulation.NUM_HEROES; k++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(k == selectedHero ? selHeroCol : Color.rgb(51, 65, 85));
            // The selected hero's dot is drawn as a 14-unit pill in the hero colour. The others
            // are 3.5-unit circles.
            if (k == selectedHero)
                canvas.drawRoundRect(new RectF(hX + k * (16f * scaleFactor) - 7f * scaleFactor, hY - 3.5f * scaleFactor, hX + k * (16f * scaleFactor) + 7f * scaleFactor, hY + 3.5f * scaleFactor), 3.5f * scaleFactor, 3.5f * scaleFactor, paint);
            else
                canvas.drawCircle(hX + k * (16f * scaleFactor), hY, 3.5f * scaleFactor, paint);
        }

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(19f * scaleFactor);
        textPaint.setColor(Color.WHITE);
        // The name and perk line fill the bottom text area, 66 and 48 units above the card's
        // bottom edge.
        canvas.drawText(HordeSimulation.HERO_NAMES[selectedHero], hCard.centerX(), hCard.bottom - 66f * scaleFactor, textPaint);
        textPaint.setTextSize(11f * scaleFactor);
        textPaint.setColor(selHeroCol);
        canvas.drawText(HordeSimulation.HERO_PERKS[selectedHero], hCard.centerX(), hCard.bottom - 48f * scaleFactor, textPaint);

        // Stat bars take the last row, inset 18 units on each side and 26 units above the bottom.
        NeonArtRenderer.drawHeroStatBars(canvas, hCard.left + 18f * scaleFactor, hCard.right - 18f * scaleFactor, hCard.bottom - 26f * scaleFactor, selectedHero, selHeroCol, scaleFactor, paint, textPaint);
    }

    /*
     * Draws the game's modal overlays (the level-up upgrade draft, the revive offer and the pause
     * menu) and the end-of-run results screen onto a Canvas. Run figures such as level, weapon levels,
     * wave, kills, score and run coins come from the HordeSimulation. The MonetizationManager decides
     * whether rewarded-ad buttons appear and supplies the coin prices. Each draw method sizes
     * everything from the screen size and a scale factor. It also writes each button's current bounds
     * into the shared RectF fields and empties any button it does not show. Two shared Paint objects
     * carry their state between calls, so every block sets the style, colour, shader and text settings
     * it needs.
     */

    /**
     * Dims the whole screen, draws a header with the current level, then stacks up to three
     * upgrade cards and a row of two reroll buttons below them. All positions are offsets from
     * headerY, which is 14% of the screen height. Each card's bounds are stored in btnDraftCards.
     */
    private void drawLevelUpModal(Canvas canvas, int screenW, int screenH, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(215, 4, 7, 18));
        canvas.drawRect(0, 0, screenW, screenH, paint);

        float padding = 18 * scale;
        float headerY = screenH * 0.14f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("LEVEL " + sim.level + " OVERCLOCK", screenW * 0.5f, headerY, textPaint);

        textPaint.setTextSize(12.5f * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("Select 1 cyber module upgrade", screenW * 0.5f, headerY + 24 * scale, textPaint);

        float cardH = 98 * scale, cardY = headerY + 46 * scale;
        for (int i = 0; i < btnDraftCards.length; i++) {
            // When draftOptions has fewer than three entries, the slot's rect is emptied, and
            // RectF.contains never matches an empty rect.
            if (i >= draftOptions.length) {
                btnDraftCards[i].setEmpty();
                continue;
            }

            // Negative options are non-weapon rewards: -1 overdrive, -2 repair kit, any other a coin supply
            int weaponIdx = draftOptions[i];
            // A reward card shows level 0 and is never an evolve card. A weapon card becomes an
            // evolve card only when its current level is exactly 5.
            boolean isReward = weaponIdx < 0;
            int currLv = isReward ? 0 : sim.weaponLevels[weaponIdx];
            boolean isEvolve = !isReward && currLv == 5;
            // Repair kit (-2) is green, and the other rewards and evolve cards are gold. Ordinary
            // weapons take their colour from HordeSimulation.WEAPON_COLORS.
            int themeCol = isReward ? (weaponIdx == HordeSimulation.OPT_NANO_REPAIR ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21)) : (isEvolve ? Color.rgb(250, 204, 21) : HordeSimulation.WEAPON_COLORS[weaponIdx]);

            btnDraftCards[i].set(padding, cardY, screenW - padding, cardY + cardH);
            paint.setStyle(Paint.Style.FILL);
            // A new vertical-to-diagonal gradient is built to fit each card's own bounds.
            paint.setShader(new LinearGradient(btnDraftCards[i].left, btnDraftCards[i].top, btnDraftCards[i].right, btnDraftCards[i].bottom, Color.argb(245, 22, 34, 62), Color.argb(245, 13, 21, 40), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(btnDraftCards[i], 14 * scale, 14 * scale, paint);
            // The shader must be cleared here, or the coloured outline and every later fill on
            // this shared paint would be painted with the gradient.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f * scale);
            paint.setColor(themeCol);
            canvas.drawRoundRect(btnDraftCards[i], 14 * scale, 14 * scale, paint);

            // The icon box is 60*scale wide and inset 19*scale from the card's top and bottom,
            // which makes it 60*scale tall on a 98*scale card.
            RectF iconRect = new RectF(btnDraftCards[i].left + 12 * scale, cardY + 19 * scale, btnDraftCards[i].left + 72 * scale, cardY + cardH - 19 * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(10, 16, 32));
            canvas.drawRoundRect(iconRect, 12 * scale, 12 * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * scale);
            paint.setColor(themeCol);
            canvas.drawRoundRect(iconRect, 12 * scale, 12 * scale, paint);

            // Reward indices are mapped onto icon slots and clamped to 0 to 5. For example, -1
            // maps to 0, -2 to 1, -3 to 2, and -7 would map to 6 and be clamped to 5.
            NeonArtRenderer.drawWeaponIcon(canvas, Math.max(0, Math.min(5, weaponIdx < 0 ? -weaponIdx - 1 : weaponIdx)), iconRect.centerX(), iconRect.centerY(), 19 * scale, totalTime, themeCol, paint);

            float contentX = iconRect.right + 12 * scale;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(15 * scale);
            textPaint.setColor(Color.WHITE);
            // Any negative value other than -1 and -2 is shown as the coin supply card. An evolve
            // card puts the "EVO: " prefix on the evolved name.
            String name = isReward ? (weaponIdx == HordeSimulation.OPT_OVERDRIVE ? "CYBER OVERDRIVE" : (weaponIdx == HordeSimulation.OPT_NANO_REPAIR ? "NANO-REPAIR KIT" : "+18 AGS SUPPLY")) : (isEvolve ? "EVO: " + HordeSimulation.WEAPON_EVO_NAMES[weaponIdx] : HordeSimulation.WEAPON_NAMES[weaponIdx]);
            canvas.drawText(name, contentX, cardY + 32 * scale, textPaint);

            // The post-increment prints the current level and then the next one. With currLv 3,
            // the text is "UPGRADE  LV.3 -> LV.4". A level of 0 is shown as a new module instead.
            String levelDesc = isReward ? (weaponIdx == HordeSimulation.OPT_OVERDRIVE ? "LIMIT BREAK \u00b7 MAXED ARSENAL" : (weaponIdx == HordeSimulation.OPT_NANO_REPAIR ? "EMERGENCY RECOVERY" : "CLOUD LEDGER BONUS")) : (currLv == 0 ? "NEW MODULE \u00b7 LV.1" : (isEvolve ? "SYNERGY FUSION \u2605" : "UPGRADE  LV." + currLv++ + " -> LV." + currLv));
            textPaint.setTextSize(11.5f * scale);
            textPaint.setColor(themeCol);
            canvas.drawText(levelDesc, contentX, cardY + 54 * scale, textPaint);

            textPaint.setTextSize(10.5f * scale);
            textPaint.setColor(Color.rgb(148, 163, 184));
            String desc = isReward ? (weaponIdx == HordeSimulation.OPT_OVERDRIVE ? "+12% Damage & +15 Max HP permanently" : (weaponIdx == HordeSimulation.OPT_NANO_REPAIR ? "Full HP heal + magnetic XP crystal sweep" : "Instant AGS payout for your stash")) : WEAPON_DESCS[weaponIdx];
            canvas.drawText(desc, contentX, cardY + 75 * scale, textPaint);

            // The badge is 72*scale wide, sits 12*scale in from the card's right edge, and is
            // 36*scale tall on a 98*scale card. It is amber for evolve cards and green otherwise.
            RectF badgeRect = new RectF(btnDraftCards[i].right - 84 * scale, cardY + 31 * scale, btnDraftCards[i].right - 12 * scale, cardY + cardH - 31 * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isEvolve ? Color.rgb(245, 158, 11) : Color.rgb(16, 185, 129));
            canvas.drawRoundRect(badgeRect, 9 * scale, 9 * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11.5f * scale);
            textPaint.setColor(Color.BLACK);
            canvas.drawText(isEvolve ? "EVOLVE \u25b8" : "SELECT \u25b8", badgeRect.centerX(), badgeRect.centerY() + 4 * scale, textPaint);
            // Each card moves the next one down by its height plus a 12*scale gap, so after three
            // cards cardY sits 330*scale below the first card's top.
            cardY += cardH + 12 * scale;
        }

        // Each reroll button takes half the width left after the side padding and a 10*scale gap.
        // For example, with screenW 1080 and scale 3, the width is (1080 - 108 - 30) / 2 = 471.
        float rerollY = cardY + 8 * scale, btnW = (screenW - (2 * padding) - (10 * scale)) * 0.5f;
        btnDraftRerollAd.set(padding, rerollY, padding + btnW, rerollY + 56 * scale);
        btnDraftRerollCoins.set(padding + btnW + 10 * scale, rerollY, screenW - padding, rerollY + 56 * scale);

        // The ad reroll is drawn only when a rewarded ad can be watched. Otherwise its rect is
        // emptied so bounds from an earlier frame cannot be matched. The coin reroll is always
        // drawn.
        if (monetization.canWatchRewardedAd())
            drawGradientBtn(canvas, btnDraftRerollAd, "REROLL (WATCH AD)", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), scale);
        else {
            btnDraftRerollAd.setEmpty();
        }
        drawGradientBtn(canvas, btnDraftRerollCoins, "REROLL (" + monetization.getRerollCoinsCost() + " AGS)", Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), scale);
    }

    /**
     * Draws a red-themed card over the middle half of the screen and stacks up to three full-width
     * buttons inside it, each 66*scale below the last.
     */
    private void drawReviveModal(Canvas canvas, int screenW, int screenH, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(220, 12, 7, 18));
        canvas.drawRect(0, 0, screenW, screenH, paint);

        RectF card = new RectF(22 * scale, screenH * 0.25f, screenW - 22 * scale, screenH * 0.75f);
        drawCard(canvas, card, Color.rgb(244, 63, 94), scale);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(24 * scale);
        textPaint.setColor(Color.rgb(244, 63, 94));
        canvas.drawText("SYSTEM CRITICAL!", card.centerX(), card.top + 52 * scale, textPaint);

        textPaint.setTextSize(13 * scale);
        textPaint.setColor(Color.rgb(203, 213, 225));
        canvas.drawText("Reboot at 100% HP + Clear Nearby Swarm!", card.centerX(), card.top + 82 * scale, textPaint);

        float btnY = card.top + 114 * scale;
        // When the ad button is shown, it takes the first slot and pushes the coin button down by
        // 66*scale. Without it, the coin button moves up into that first slot.
        if (monetization.canWatchRewardedAd()) {
            btnReviveAd.set(card.left + 16 * scale, btnY, card.right - 16 * scale, btnY + 54 * scale);
            drawGradientBtn(canvas, btnReviveAd, "REVIVE + NUKE (WATCH AD)", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), scale);
            btnY += 66 * scale;
        } else {
            btnReviveAd.setEmpty();
        }
        btnReviveCoins.set(card.left + 16 * scale, btnY, card.right - 16 * scale, btnY + 54 * scale);
        drawGradientBtn(canvas, btnReviveCoins, "REVIVE (" + monetization.getReviveCoinsCost() + " AGS)", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), scale);

        btnY += 66 * scale;
        btnReviveEnd.set(card.left + 16 * scale, btnY, card.right - 16 * scale, btnY + 48 * scale);
        // The end-run label shows the coins collected this run, read from sim.runCoins.
        drawGradientBtn(canvas, btnReviveEnd, "END RUN & BANK +" + sim.runCoins + " AGS", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), scale);
    }

    /**
     * Draws a card from 28% to 70% of the screen height with the title and three buttons, spaced
     * 64*scale apart from 78*scale below the card top.
     */
    private void drawPauseModal(Canvas canvas, int w, int h, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(210, 4, 7, 18));
        canvas.drawRect(0, 0, w, h, paint);
        RectF ov = new RectF(28 * scale, h * 0.28f, w - 28 * scale, h * 0.70f);
        drawCard(canvas, ov, Color.rgb(56, 189, 248), scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("MISSION PAUSED", ov.centerX(), ov.top + 48 * scale, textPaint);
        float y = ov.top + 78 * scale;
        btnPauseResume.set(ov.left + 16 * scale, y, ov.right - 16 * scale, y + 52 * scale);
        drawGradientBtn(canvas, btnPauseResume, "RESUME", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), scale);
        y += 64 * scale;
        btnPauseRestart.set(ov.left + 16 * scale, y, ov.right - 16 * scale, y + 52 * scale);
        drawGradientBtn(canvas, btnPauseRestart, "RESTART RUN", Color.rgb(59, 130, 246), Color.rgb(37, 99, 235), scale);
        y += 64 * scale;
        btnPauseExit.set(ov.left + 16 * scale, y, ov.right - 16 * scale, y + 50 * scale);
        drawGradientBtn(canvas, btnPauseExit, "EXIT TO BASE", Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), scale);
    }

    /**
     * Draws the title, the star line, a 2x2 stats grid, an earned-coins panel and up to three
     * bottom buttons. Safe margins keep the title and buttons clear of the screen edges.
     */
    private void drawResultsScreen(Canvas canvas, int screenW, int screenH, float physicalScale) {
        // The top margin is the larger of a fixed scaled amount and 5.5% of the height. For
        // example, screenH 2400 with scale 3 gives max(144, 132) = 144.
        float topSafe = Math.max(48 * physicalScale, screenH * 0.055f);
        float bottomSafe = Math.max(28 * physicalScale, screenH * 0.034f);
        float pad = 18 * physicalScale;
        int themeColor = victoryAchieved ? Color.rgb(16, 185, 129) : Color.rgb(244, 63, 94);
        // Sectors past 30 are labelled with an infinity mark, for example "31 ∞".
        String sectorLabel = selectedSector > HordeSimulation.HANDCRAFTED_SECTORS ? (selectedSector + " \u221e") : String.valueOf(selectedSector);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(25 * physicalScale);
        textPaint.setColor(themeColor);
        canvas.drawText(victoryAchieved ? "SECTOR " + sectorLabel + " CLEARED!" : "CYBER RUN ENDED", screenW * 0.5f, topSafe + 34 * physicalScale, textPaint);

        textPaint.setTextSize(12 * physicalScale);
        textPaint.setColor(victoryAchieved ? Color.rgb(250, 204, 21) : Color.rgb(148, 163, 184));
        // Stars are filled up to lastEarnedStars, so 2 gives "★ ★ ☆". Clearing sector 30 replaces
        // the unlock text with the endless-sectors message.
        String subText = victoryAchieved ? ((lastEarnedStars >= 1 ? "\u2605" : "\u2606") + " " + (lastEarnedStars >= 2 ? "\u2605" : "\u2606") + " " + (lastEarnedStars >= 3 ? "\u2605" : "\u2606") + "  \u00b7  " + (selectedSector == HordeSimulation.HANDCRAFTED_SECTORS ? "\u221e ENDLESS SECTORS UNLOCKED!" : "SECTOR " + unlockedSector + (unlockedSector > HordeSimulation.HANDCRAFTED_SECTORS ? " \u221e" : "") + " UNLOCKED")) : "CHOOSE AN ACTION BELOW TO CONTINUE";
        canvas.drawText(subText, screenW * 0.5f, topSafe + 56 * physicalScale, textPaint);

        RectF statsCard = new RectF(pad, topSafe + 76 * physicalScale, screenW - pad, topSafe + 312 * physicalScale);
        drawCard(canvas, statsCard, themeColor, physicalScale);

        // The 36*scale taken off covers a 12*scale left margin, a 12*scale gap between columns and
        // a 12*scale right margin, and what remains is split between the two columns.
        float cardW = (statsCard.width() - 36 * physicalScale) * 0.5f, cardH = 62 * physicalScale;
        String[] labels = {"WAVE REACHED", "CYBER KILLS", "RUN SCORE", "HERO LEVEL"};
        String[] vals = {sim.wave + " / " + config.maxWaveCount, String.valueOf(sim.kills), String.valueOf(sim.score), "LV." + sim.level};
        int[] cols = {Color.rgb(56, 189, 248), Color.rgb(244, 63, 94), Color.rgb(168, 85, 247), Color.rgb(16, 185, 129)};

        for (int i = 0; i < 4; i++) {
            // The index fills the grid by rows. For example, i = 3 gives column 1 and row 1, the
            // bottom-right cell.
            int col = i % 2, row = i / 2;
            float cellX = statsCard.left + 12 * physicalScale + col * (cardW + 12 * physicalScale), cellY = statsCard.top + 14 * physicalScale + row * (cardH + 10 * physicalScale);
            RectF subCard = new RectF(cellX, cellY, cellX + cardW, cellY + cardH);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawRoundRect(subCard, 10 * physicalScale, 10 * physicalScale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * physicalScale);
            // The cell outline uses the stat's own colour at alpha 90, so it shows more faintly
            // than the value text.
            paint.setColor(Color.argb(90, Color.red(cols[i]), Color.green(cols[i]), Color.blue(cols[i])));
            canvas.drawRoundRect(subCard, 10 * physicalScale, 10 * physicalScale, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(10 * physicalScale);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText(labels[i], subCard.centerX(), subCard.top + 21 * physicalScale, textPaint);
            textPaint.setTextSize(18 * physicalScale);
            textPaint.setColor(cols[i]);
            canvas.drawText(vals[i], subCard.centerX(), subCard.top + 48 * physicalScale, textPaint);
        }

        // The coins panel is 60*scale tall and anchored 12*scale above the bottom of the stats
        // card, under the two grid rows.
        RectF coinsCard = new RectF(statsCard.left + 12 * physicalScale, statsCard.bottom - 72 * physicalScale, statsCard.right - 12 * physicalScale, statsCard.bottom - 12 * physicalScale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(60, 245, 158, 11));
        canvas.drawRoundRect(coinsCard, 12 * physicalScale, 12 * physicalScale, paint);
        CoinArtRenderer.drawPackArt(canvas, coinsCard.left + 32 * physicalScale, coinsCard.centerY(), 22 * physicalScale, 1);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(18 * physicalScale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("+" + sim.runCoins + " AGS EARNED", coinsCard.left + 64 * physicalScale, coinsCard.centerY() - 2 * physicalScale, textPaint);
        textPaint.setTextSize(11.5f * physicalScale);
        textPaint.setColor(Color.rgb(203, 213, 225));
        canvas.drawText("Wallet Balance: " + walletCoins + " AGS", coinsCard.left + 64 * physicalScale, coinsCard.centerY() + 17 * physicalScale, textPaint);

        // The buttons are laid out from the bottom up. The menu button sits above the bottom
        // margin, deploy-again sits 12*scale above it, and the ad button, when shown, sits
        // 12*scale above that.
        float menuBtnH = 54 * physicalScale, menuBtnY = screenH - bottomSafe - menuBtnH, againBtnY = menuBtnY - 12 * physicalScale - menuBtnH;
        // The doubling offer appears only when the run earned coins, the double has not yet been
        // claimed and a rewarded ad is available. In every other case its rect is emptied.
        if (sim.runCoins > 0 && !resultsDoubleClaimed && monetization.canWatchRewardedAd()) {
            float adBtnY = againBtnY - 12 * physicalScale - menuBtnH;
            btnResDouble.set(pad, adBtnY, screenW - pad, adBtnY + menuBtnH);
            drawGradientBtn(canvas, btnResDouble, "\u25b6  WATCH AD: DOUBLE TO +" + (sim.runCoins * 2) + " AGS", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), physicalScale);
        } else {
            btnResDouble.setEmpty();
        }
        btnResAgain.set(pad, againBtnY, screenW - pad, againBtnY + menuBtnH);
        drawGradientBtn(canvas, btnResAgain, "DEPLOY AGAIN  \u25b6", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), physicalScale);
        btnResMenu.set(pad, menuBtnY, screenW - pad, menuBtnY + menuBtnH);
        drawGradientBtn(canvas, btnResMenu, "BACK TO CYBER BASE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), physicalScale);
    }

    /*
     * Draws three menu screens (talent upgrades, daily streak and quests, coin shop) onto a Canvas,
     * with every size multiplied by the scale factor s. The screens read the wallet and upgrade-level
     * fields, retention, monetization and config, but never change them. While drawing, each screen
     * writes its buttons' bounds into the shared RectF fields, so those fields always hold the layout
     * of the most recently drawn frame. The two Paint objects are shared by every element, so each
     * element sets its own align, size and colour before drawing.
     */
    private void drawTalentsScreen(Canvas c, int w, int h, float s) {
        // Each margin is the larger of a fixed scaled size and a share of the height; with s=2 and
        // h=2000, topY = max(80, 96) = 96.
        float topY = Math.max(40f * s, h * 0.048f);
        float bottomY = Math.max(24f * s, h * 0.030f);
        float pad = 16f * s;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22f * s);
        textPaint.setColor(Color.WHITE);
        c.drawText("CYBER ARMORY & TALENTS", w * 0.5f, topY + 26f * s, textPaint);

        textPaint.setTextSize(13f * s);
        textPaint.setColor(Color.rgb(250, 204, 21));
        c.drawText("WALLET: " + walletCoins + " AGS", w * 0.5f, topY + 48f * s, textPaint);

        int[] upgLevels = {upgMight, upgArmor, upgSpeed, upgMagnet, upgGreed, upgRegen};
        float cardY = topY + 66f * s;
        float cardH = 66f * s;

        for (int i = 0; i < btnTalents.length; i++) {
            // The cost rises linearly with the level; with upgradeBaseCoins 40, a talent at level
            // 3 costs 40 * 4 = 160.
            int cost = config.upgradeBaseCoins * (upgLevels[i] + 1);
            btnTalents[i].set(pad, cardY, w - pad, cardY + cardH);
            // Maxed talents get a green accent, and all others get a blue one.
            drawCard(c, btnTalents[i], (upgLevels[i] >= 8) ? Color.rgb(16, 185, 129) : Color.rgb(56, 189, 248), s);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(14f * s);
            textPaint.setColor(Color.WHITE);
            c.drawText(TALENT_NAMES[i], pad + 14f * s, cardY + 26f * s, textPaint);

            textPaint.setTextSize(11.5f * s);
            textPaint.setColor(Color.rgb(148, 163, 184));
            c.drawText("Level " + upgLevels[i] + " / 8", pad + 14f * s, cardY + 48f * s, textPaint);

            // The price pill is anchored to the card's right edge, 84s wide and inset 15s from the
            // top and bottom.
            RectF costPill = new RectF(w - pad - 96f * s, cardY + 15f * s, w - pad - 12f * s, cardY + cardH - 15f * s);
            paint.setStyle(Paint.Style.FILL);
            // Colour priority is maxed (green), then affordable (amber), then unaffordable
            // (slate).
            paint.setColor(upgLevels[i] >= 8 ? Color.rgb(16, 185, 129) : (walletCoins >= cost ? Color.rgb(245, 158, 11) : Color.rgb(51, 65, 85)));
            c.drawRoundRect(costPill, 9f * s, 9f * s, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12f * s);
            // White text appears only on the slate pill, meaning not maxed and not affordable; the
            // other pills use black.
            textPaint.setColor(walletCoins < cost && upgLevels[i] < 8 ? Color.WHITE : Color.BLACK);
            c.drawText(upgLevels[i] >= 8 ? "MAX" : cost + " AGS", costPill.centerX(), costPill.centerY() + 4f * s, textPaint);

            // Cards step down by 76s, so the six cards span 6*66 + 5*10 = 446s below topY + 66s.
            cardY += cardH + 10f * s;
        }
        // The back button is pinned 54s tall above the bottom margin.
        btnBackHome.set(pad, h - bottomY - 54f * s, w - pad, h - bottomY);
        drawGradientBtn(c, btnBackHome, "BACK TO BASE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
    }

    private void drawDailyScreen(Canvas c, int w, int h, float s) {
        float topY = Math.max(40f * s, h * 0.048f);
        float bottomY = Math.max(24f * s, h * 0.030f);
        float pad = 16f * s;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22f * s);
        textPaint.setColor(Color.rgb(250, 204, 21));
        c.drawText("DAILY STREAK & MISSIONS", w * 0.5f, topY + 26f * s, textPaint);

        textPaint.setTextSize(12f * s);
        textPaint.setColor(Color.rgb(148, 163, 184));
        c.drawText("Streak: " + retention.getCurrentStreak() + " Days  ·  Best: " + retention.getBestStreak() + " Days", w * 0.5f, topY + 48f * s, textPaint);

        float streakY = topY + 62f * s;
        RectF streakCard = new RectF(pad, streakY, w - pad, streakY + 148f * s);
        drawCard(c, streakCard, retention.isDailyRewardAvailable() ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248), s);

        // nextIdx is compared against day boxes 0..6 to decide each box's state.
        int nextIdx = retention.getNextStreakRewardDayIndex();
        boolean canClaim = retention.isDailyRewardAvailable();
        // Box width is the card width minus 12s padding on each side and six 6s gaps, split seven
        // ways; a 300px card at s=1 gives (300-24-36)/7 ≈ 34.3.
        float boxW = (streakCard.width() - 24f * s - 36f * s) / 7f;

        for (int i = 0; i < 7; i++) {
            float bxLeft = streakCard.left + 12f * s + i * (boxW + 6f * s);
            RectF box = new RectF(bxLeft, streakY + 14f * s, bxLeft + boxW, streakY + 78f * s);

            // With nextIdx = 2 and a claim available, D1 and D2 show as done and D3 as the goal;
            // once the claim is used, D1 to D3 all show as done.
            boolean isGoalDay = canClaim && (i == nextIdx);
            boolean isDoneDay = (i < nextIdx) || (!canClaim && i == nextIdx);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isGoalDay ? Color.rgb(245, 158, 11) : (isDoneDay ? Color.rgb(16, 185, 129) : Color.rgb(30, 41, 59)));
            c.drawRoundRect(box, 8f * s, 8f * s, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9.5f * s);
            textPaint.setColor(isGoalDay || isDoneDay ? Color.BLACK : Color.rgb(148, 163, 184));
            c.drawText("D" + (i + 1), box.centerX(), box.top + 20f * s, textPaint);

            textPaint.setTextSize(11f * s);
            textPaint.setColor(isGoalDay || isDoneDay ? Color.BLACK : Color.WHITE);
            // STREAK_REWARDS is read at indices 0..6, so it must hold at least seven entries.
            c.drawText("+" + RetentionEngine.STREAK_REWARDS[i], box.centerX(), box.top + 44f * s, textPaint);
        }

        float claimY = streakY + 90f * s;
        if (canClaim) {
            int loot = retention.getDailyRewardCoins();
            boolean adsLeft = monetization.canWatchRewardedAd();
            // The 34s removed is the 12s margin on each side plus the 10s gap between the two
            // claim buttons.
            float claimW = (streakCard.width() - 34f * s) * 0.5f;
            btnDaily1x.set(streakCard.left + 12f * s, claimY, streakCard.left + 12f * s + claimW, claimY + 44f * s);
            btnDaily2x.set(btnDaily1x.right + 10f * s, claimY, streakCard.right - 12f * s, claimY + 44f * s);

            drawGradientBtn(c, btnDaily1x, "CLAIM +" + loot + " AGS", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s);
            // The doubled amount is shown only while a rewarded ad can be watched; otherwise the
            // button turns grey with a zero-left label.
            drawGradientBtn(c, btnDaily2x, adsLeft ? "2X AD (+" + (loot * 2) + " AGS)" : "2X AD (0 LEFT)",
                    adsLeft ? Color.rgb(245, 158, 11) : Color.rgb(51, 65, 85),
                    adsLeft ? Color.rgb(217, 119, 6) : Color.rgb(30, 41, 59), s);
        } else {
            // Emptying these rects clears the bounds left from an earlier claimable frame; an
            // empty RectF contains no point.
            btnDaily1x.set(0, 0, 0, 0);
            btnDaily2x.set(0, 0, 0, 0);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12.5f * s);
            textPaint.setColor(Color.rgb(16, 185, 129));
            c.drawText("TODAY'S DROP CLAIMED · RETURN TOMORROW!", streakCard.centerX(), claimY + 26f * s, textPaint);
        }

        // Quest cards start 24s below the streak card and step by 84s (74s card plus 10s gap).
        float qStartY = streakCard.bottom + 24f * s;
        float qCardH = 74f * s;
        for (int i = 0; i < btnDailyQuests.length; i++) {
            RectF qRect = new RectF(pad, qStartY + i * (qCardH + 10f * s), w - pad, qStartY + i * (qCardH + 10f * s) + qCardH);
            boolean ready = retention.isQuestReadyToClaim(i);
            boolean claimed = retention.isQuestClaimed(i);
            int prog = retention.getQuestProgress(i);
            int goal = RetentionEngine.QUEST_TARGETS[i];
            int pay = RetentionEngine.QUEST_REWARDS[i];

            // Card colour priority is claimed (green), then ready (gold), then in progress
            // (slate).
            drawCard(c, qRect, claimed ? Color.rgb(16, 185, 129) : (ready ? Color.rgb(250, 204, 21) : Color.rgb(51, 65, 85)), s);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(13f * s);
            textPaint.setColor(Color.WHITE);
            c.drawText(RetentionEngine.QUEST_TITLES[i], qRect.left + 14f * s, qRect.top + 26f * s, textPaint);

            textPaint.setTextSize(11f * s);
            textPaint.setColor(Color.rgb(148, 163, 184));
            c.drawText(prog + " / " + goal + "  ·  Reward +" + pay + " AGS", qRect.left + 14f * s, qRect.top + 50f * s, textPaint);

            // The button is inset vertically by pad (16s), so on a 74s card it is 42s tall.
            btnDailyQuests[i].set(qRect.right - 96f * s, qRect.top + pad, qRect.right - 12f * s, qRect.bottom - pad);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(claimed ? Color.rgb(30, 41, 59) : (ready ? Color.rgb(245, 158, 11) : Color.rgb(30, 58, 138)));
            c.drawRoundRect(btnDailyQuests[i], 10f * s, 10f * s, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11.5f * s);
            textPaint.setColor(claimed ? Color.rgb(16, 185, 129) : (ready ? Color.BLACK : Color.WHITE));
            // The label shows DONE after claiming, CLAIM when ready, and otherwise a preview of
            // the reward.
            c.drawText(claimed ? "DONE" : (ready ? "CLAIM" : "+" + pay), btnDailyQuests[i].centerX(), btnDailyQuests[i].centerY() + 4f * s, textPaint);
        }
        btnBackHome.set(pad, h - bottomY - 54f * s, w - pad, h - bottomY);
        drawGradientBtn(c, btnBackHome, "BACK TO BASE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
    }

    private void drawShopScreen(Canvas c, int w, int h, float s) {
        float topY = Math.max(40f * s, h * 0.048f);
        float bottomY = Math.max(24f * s, h * 0.030f);
        float pad = 16f * s;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22f * s);
        textPaint.setColor(Color.rgb(250, 204, 21));
        c.drawText("AGS CYBER STORE", w * 0.5f, topY + 24f * s, textPaint);

        textPaint.setTextSize(13f * s);
        textPaint.setColor(Color.WHITE);
        c.drawText("WALLET: " + walletCoins + " AGS", w * 0.5f, topY + 46f * s, textPaint);

        float starterY = topY + 60f * s;
        btnShopStarter.set(pad, starterY, w - pad, starterY + 60f * s);
        // The +450 amount is fixed text; only the price label comes from STARTER_BUNDLE.
        drawGradientBtn(c, btnShopStarter, "STARTER BUNDLE: +450 AGS (" + MonetizationManager.STARTER_BUNDLE.priceLabel + ")", Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), s);

        float noAdsY = starterY + 70f * s;
        btnShopNoAds.set(pad, noAdsY, w - pad, noAdsY + 66f * s);
        // Label and colour switch on areAdsRemoved; when ads are not yet removed, the label shows
        // both the real-money price and the coin price from config.
        drawGradientBtn(c, btnShopNoAds,
                monetization.areAdsRemoved() ? "NO ADS FOREVER PASS · ACTIVE" : "NO ADS FOREVER + " + config.removeAdsBonusCoins + " AGS (" + config.removeAdsPriceLabel + " or " + config.removeAdsCoinsCost + " AGS)",
                monetization.areAdsRemoved() ? Color.rgb(6, 78, 59) : Color.rgb(88, 28, 135),
                Color.rgb(30, 41, 88), s);

        // The layout below the no-ads button is built bottom-up: the back button sits on the
        // bottom margin, and the watch-ad button sits 10s above it.
        float bottomNavTop = h - bottomY - (54f * s);
        float adBtnTop = bottomNavTop - (10f * s) - (54f * s);
        float packStartY = noAdsY + 76f * s;
        float packGap = 10f * s;
        float packW = (w - 2 * pad - packGap) * 0.5f;
        // Two pack rows share the space from packStartY to 14s above the ad button, less one gap,
        // with a 104s floor; at s=1 with adBtnTop 600 and packStartY 230, packH = (586-230-10)/2 =
        // 173.
        float packH = Math.max(104f * s, ((adBtnTop - 14f * s) - packStartY - packGap) * 0.5f);

        for (int i = 0; i < btnShopPacks.length; i++) {
            // Packs form a 2x2 grid, with i % 2 picking the column and i / 2 the row.
            float px = pad + (i % 2) * (packW + packGap);
            float py = packStartY + (i / 2) * (packH + packGap);
            btnShopPacks[i].set(px, py, px + packW, py + packH);

            MonetizationManager.CoinPack pInfo = MonetizationManager.COIN_PACKS[i];
            // Pack index 2 is given the gold accent; the other packs use blue.
            drawCard(c, btnShopPacks[i], (i == 2) ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248), s);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12f * s);
            textPaint.setColor(Color.WHITE);
            c.drawText(pInfo.title, btnShopPacks[i].centerX(), py + 20f * s, textPaint);
            // The art radius is capped at 30s but shrinks to 21% of the pack height on short
            // cards.
            float artR = Math.min(30f * s, packH * 0.21f);
            CoinArtRenderer.drawPackArt(c, btnShopPacks[i].centerX(), py + packH * 0.46f, artR, i);

            textPaint.setTextSize(15.5f * s);
            textPaint.setColor(Color.rgb(250, 204, 21));
            c.drawText("+" + pInfo.agcAmount + " AGS", btnShopPacks[i].centerX(), py + packH - 28f * s, textPaint);

            textPaint.setTextSize(12f * s);
            textPaint.setColor(Color.rgb(52, 211, 153));
            c.drawText("BUY " + pInfo.priceLabel, btnShopPacks[i].centerX(), py + packH - 10f * s, textPaint);
        }

        btnShopWatchAd.set(pad, adBtnTop, w - pad, adBtnTop + 54f * s);
        // The same canWatchRewardedAd check drives the label, both gradient colours and the
        // remaining-count text.
        boolean adUp = monetization.canWatchRewardedAd();
        drawGradientBtn(c, btnShopWatchAd,
                adUp ? "FREE +" + monetization.getRewardedAdCoins() + " AGS (WATCH AD · " + monetization.getRemainingRewardedToday() + " LEFT)" : "DAILY FREE AD LIMIT REACHED (0 LEFT)",
                adUp ? Color.rgb(16, 185, 129) : Color.rgb(51, 65, 85),
                adUp ? Color.rgb(5, 150, 105) : Color.rgb(30, 41, 59), s);

        btnBackHome.set(pad, bottomNavTop, w - pad, bottomNavTop + 54f * s);
        drawGradientBtn(c, btnBackHome, "BACK TO BASE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
    }

    /*
     * Draws three full-screen overlays onto a Canvas: the settings and cloud account screen, an ad
     * break, and the splash and onboarding guide. Sizes come from the scale factor s and from
     * fractions of the frame width and height. Each draw method also places the RectF hit areas in the
     * fields. Buttons that are not drawn are set to an empty rectangle, so contains checks against
     * them always fail. Both Paint fields are shared, so text alignment, size and color are reset
     * before each piece of text. The state fields decide what each screen shows.
     */

    private void drawSettingsScreen(Canvas c, int fW, int fH, float s) {
        // Top and bottom padding take the larger of a scaled minimum and a share of the height.
        // For fH=2000 and s=3, pT = max(120, 96) = 120.
        float pT = Math.max(40 * s, fH * 0.048f), pB = Math.max(24 * s, fH * 0.03f), p = 16 * s;
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(22*s); textPaint.setColor(Color.WHITE);
        c.drawText("SETTINGS & CLOUD ACCOUNT", fW*0.5f, pT + 26*s, textPaint);
        // Each settings row advances y by btnH+gap, which is 56*s, so the four rows end at
        // pT+46*s+3*56*s.
        float y = pT + 46*s, btnH = 48*s, gap = 8*s;
        btnSetSound.set(p, y, fW-p, y+btnH);
        drawSettingRow(c, btnSetSound, "SFX AUDIO", sound.isMuted()? "MUTED" : "ACTIVE", !sound.isMuted(), s);
        y += btnH+gap; btnSetMusic.set(p, y, fW-p, y+btnH);
        drawSettingRow(c, btnSetMusic, "CYBER SYNTH BGM", sound.isMusicMuted()? "MUTED" : "PLAYING", !sound.isMusicMuted(), s);
        y += btnH+gap; btnSetHaptics.set(p, y, fW-p, y+btnH);
        drawSettingRow(c, btnSetHaptics, "HAPTIC FEEDBACK", hapticsEnabled?"ENABLED":"OFF", hapticsEnabled, s);
        y += btnH+gap; btnSetPush.set(p, y, fW-p, y+btnH);
        // The alerts row is highlighted only when at least one notification per day is configured.
        drawSettingRow(c, btnSetPush, "SMART ALERTS ("+retention.getPreferredHoursLabel()+")", retention.notifFrequencyLabel(), retention.getNotifPerDay()>0, s);

        // Account card fills the space above the bottom button row, capped at 190dp
        float ay = y + btnH + 14*s, ah = Math.min(190*s, (fH-pB) - ay - 54*s - 12*s);
        // Worked example with s=1 and fH=800: pT=40 and pB=24, so y ends at 254 and ay=316. The
        // height is then ah = min(190, 776-316-66) = 190.
        RectF accountCard = new RectF(p, ay, fW-p, ay+ah);
        drawCard(c, accountCard, api.isLoggedIn() ? Color.rgb(16,185,129) : Color.rgb(250,204,21), s);

        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTextSize(15*s); textPaint.setColor(Color.WHITE);
        c.drawText("AGS UNIFIED CLOUD WALLET", accountCard.left+p, accountCard.top+30*s, textPaint);
        // The two branches lay out disjoint button sets and empty the other set, so only the
        // visible account buttons can be hit.
        if (api.isLoggedIn()) {
            textPaint.setTextSize(13*s); textPaint.setColor(Color.rgb(16,185,129));
            c.drawText("CONNECTED: @"+api.getUsername()+" ("+api.getEmail()+")", accountCard.left+p, accountCard.top+58*s, textPaint);
            textPaint.setColor(Color.rgb(250,204,21));
            c.drawText("AGS BALANCE: "+walletCoins+" AGS · INVITE: "+api.getReferralCode(), accountCard.left+p, accountCard.top+82*s, textPaint);

            // The card width loses 2p (32*s) of padding and two 10*s gaps, which totals 52*s; the
            // rest is split into three equal buttons. The sign-out button stretches to the inner
            // right edge.
            float btnW = (accountCard.width()-52*s)/3f;
            btnSetSync.set(accountCard.left+p, accountCard.bottom-62*s, accountCard.left+p+btnW, accountCard.bottom-14*s);
            btnSetInvite.set(btnSetSync.right+10*s, accountCard.bottom-62*s, btnSetSync.right+10*s+btnW, accountCard.bottom-14*s);
            btnSetSignOut.set(btnSetInvite.right+10*s, accountCard.bottom-62*s, accountCard.right-p, accountCard.bottom-14*s);
            btnSetAuth.set(0,0,0,0);
            drawGradientBtn(c, btnSetSync, "SYNC", Color.rgb(14,165,233), Color.rgb(37,99,235), s);
            drawGradientBtn(c, btnSetInvite, "INVITE/WEB", Color.rgb(5,150,105), Color.rgb(16,185,129), s);
            drawGradientBtn(c, btnSetSignOut, "SIGN OUT", Color.rgb(239,68,68), Color.rgb(185,28,28), s);
        } else {
            textPaint.setTextSize(12.5f*s); textPaint.setColor(Color.rgb(148,163,184));
            c.drawText("Connect Google/Email to sync saves & invite friends!", accountCard.left+p, accountCard.top+60*s, textPaint);
            btnSetAuth.set(accountCard.left+p, accountCard.bottom-66*s, accountCard.right-p, accountCard.bottom-14*s);
            btnSetSync.set(0,0,0,0); btnSetInvite.set(0,0,0,0); btnSetSignOut.set(0,0,0,0);
            drawGradientBtn(c, btnSetAuth, "CONNECT AGS ACCOUNT", Color.rgb(14,165,233), Color.rgb(124,58,237), s);
        }

        // The bottom row's width minus the 10*s gap is split 42% for the intro button. The back
        // button takes the remainder up to the right padding.
        float rowW = fW - p*2 - 10*s;
        btnReplayIntro.set(p, fH-pB-54*s, p + rowW*0.42f, fH-pB);
        drawGradientBtn(c, btnReplayIntro, "STUDIO INTRO", Color.rgb(14,165,233), Color.rgb(37,99,235), s);
        btnBackHome.set(btnReplayIntro.right+10*s, btnReplayIntro.top, fW-p, btnReplayIntro.bottom);
        drawGradientBtn(c, btnBackHome, "BACK TO BASE", Color.rgb(51,65,85), Color.rgb(30,41,59), s);
    }

    private void drawAdScreen(Canvas c, int fW, int fH, float s) {
        // A nearly opaque backdrop (alpha 242) covers the whole frame before the ad card is drawn.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(242,6,10,24)); c.drawRect(0,0,fW,fH,paint);
        // The card is centered horizontally with 20*s margins. Its top sits at 24% of the height
        // and it takes 46% of it.
        float aw = fW-40*s, aHi = fH*0.46f, rx = (fW-aw)*0.5f, ry = fH*0.24f;
        RectF adCard = new RectF(rx, ry, rx+aw, ry+aHi); drawCard(c, adCard, Color.rgb(245,158,11), s);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(19*s); textPaint.setColor(Color.rgb(250,204,21));
        c.drawText(adModeType==5 ? "SPONSORED BREAK" : "REWARDED VIDEO AD", adCard.centerX(), adCard.top+46*s, textPaint);
        textPaint.setTextSize(13*s); textPaint.setColor(Color.WHITE); c.drawText("Anso Games Studio AdMob Placement", adCard.centerX(), adCard.top+82*s, textPaint);

        textPaint.setTextSize(16*s); textPaint.setColor(Color.rgb(56,189,248));
        // Math.ceil keeps the count at 1 or more while any time remains, so 0.2s left still reads
        // "1s".
        if (adModeType==5) c.drawText(adCountdown>0?"Sponsored Break · Continue in "+(int)Math.ceil(adCountdown)+"s":"Sponsored Break Complete", adCard.centerX(), adCard.centerY()+10*s, textPaint);
        else c.drawText(adCountdown>0?"Reward ready in "+(int)Math.ceil(adCountdown)+"s...":"REWARD UNLOCKED!", adCard.centerX(), adCard.centerY()+10*s, textPaint);

        // The continue button exists only once the countdown is at or below zero. Until then it is
        // emptied and cannot be tapped.
        if (adCountdown <= 0) {
            btnAdContinue.set(adCard.left+16*s, adCard.bottom-72*s, adCard.right-16*s, adCard.bottom-18*s);
            drawGradientBtn(c, btnAdContinue, adModeType==5?"CONTINUE":"CLAIM & CONTINUE", Color.rgb(16,185,129), Color.rgb(5,150,105), s);
        } else btnAdContinue.set(0,0,0,0);

        // The remove-ads button sits 14*s below the ad card. It is offered only for sponsored
        // breaks, and only while ads have not been removed.
        if (!monetization.areAdsRemoved() && adModeType==5) {
            btnAdRemoveAds.set(rx, ry+aHi+14*s, rx+aw, ry+aHi+62*s);
            drawGradientBtn(c, btnAdRemoveAds, "REMOVE ALL ADS FOREVER ("+config.removeAdsPriceLabel+")", Color.rgb(124,58,237), Color.rgb(88,28,135), s);
        } else btnAdRemoveAds.set(0,0,0,0);
    }

    private void drawOnboardingScreen(Canvas c, int fW, int fH, float s) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(232,4,7,18)); c.drawRect(0,0,fW,fH,paint);
        // Splash mode empties both onboarding buttons and returns early, so no guide content or
        // taps are live during it.
        if (splashMode) {
            btnOnboardNext.set(0,0,0,0); btnOnboardSkip.set(0,0,0,0);
            // The shader is cleared and alpha reset so that leftovers from earlier draws on the
            // shared paint do not tint or mask the logo. The logo is skipped while the bitmap is
            // null.
            float logoSize=114*s; if (bmpBrandLogo!=null) { paint.setShader(null); paint.setAlpha(255);
                c.drawBitmap(bmpBrandLogo, null, new RectF(fW*0.5f-logoSize*0.5f, fH*0.36f-logoSize*0.5f, fW*0.5f+logoSize*0.5f, fH*0.36f+logoSize*0.5f), paint);
            }
            textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(24*s); textPaint.setColor(Color.WHITE);
            c.drawText("ANSO GAMES STUDIO", fW*0.5f, fH*0.54f, textPaint);
            textPaint.setTextSize(13*s); textPaint.setColor(Color.rgb(56,189,248));
            c.drawText("PRESENTS NEON HORDE: CYBER SURVIVORS", fW*0.5f, fH*0.58f, textPaint);
            return;
        }
        float p = 20*s, cardH = 0.59f*fH, cx=p, cy=fH*0.14f, cW=fW-2*p;
        RectF card = new RectF(cx, cy, cx+cW, cy+cardH);
        // Accent colors for steps 0 and 1 are fixed; any other step uses the third color.
        int accColor = onboardingStep==0 ? Color.rgb(56,189,248) : onboardingStep==1 ? Color.rgb(168,85,247) : Color.rgb(245,158,11);
        drawCard(c, card, accColor, s);
        float badgeW = 62*s, badgeH=24*s;
        // The badge is 124*s wide, centered on the card, 14*s below its top edge.
        RectF badge = new RectF(card.centerX()-badgeW, card.top+14*s, card.centerX()+badgeW, card.top+14*s+badgeH);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(30,41,59)); c.drawRoundRect(badge, 12*s, 12*s, paint);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(11*s); textPaint.setColor(accColor);
        c.drawText("GUIDE  "+(onboardingStep+1)+" / 3", badge.centerX(), badge.centerY()+4*s, textPaint);

        // Scene area spans from below the badge down to the text block at the card's bottom
        float sx=cx+14*s, sy=badge.bottom+14*s;
        // The scene stops 134*s above the card bottom to leave room for the title, description,
        // tip and page dots.
        RectF scene = new RectF(sx, sy, card.right-14*s, card.bottom-134*s);
        NeonArtRenderer.drawOnboardingScene(c, onboardingStep, scene, totalTime, s, paint, textPaint);

        String[] titles = {"ONE-THUMB SURVIVAL", "EVOLVE 6 CYBER WEAPONS", "BOSSES & AGS WALLET"};
        String[] descs = {"Drag anywhere to steer your Cyber Hero.", "Collect XP crystals to unlock 6 cyber modules.", "Defeat Sector Bosses & collect supply crates."};
        String[] tips = {"Weapons auto-fire and shred cyber swarms!", "Upgrade any module to Lv.5 for EVO Fusion!", "Complete 7-day streaks synced with AGS Cloud."};

        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(20*s); textPaint.setColor(Color.WHITE);
        c.drawText(titles[onboardingStep], card.centerX(), scene.bottom+32*s, textPaint);
        textPaint.setTextSize(13*s); textPaint.setColor(Color.rgb(203,213,225));
        c.drawText(descs[onboardingStep], card.centerX(), scene.bottom+58*s, textPaint);
        c.drawText(tips[onboardingStep], card.centerX(), scene.bottom+78*s, textPaint);

        // Page indicator: current step as a pill, others as dots
        float dotY = card.bottom-20*s;
        for(int di=0; di<3; di++) {
            // The three indicators sit at -18*s, 0 and +18*s from the card center. The current
            // step is drawn as a 16*s-wide pill, the others as circles.
            float dx = card.centerX()+(di-1)*18*s;
            paint.setStyle(Paint.Style.FILL); paint.setColor(di==onboardingStep?accColor:Color.rgb(51,65,85));
            if (di==onboardingStep) c.drawRoundRect(new RectF(dx-8*s,dotY-4*s,dx+8*s,dotY+4*s), 4*s, 4*s, paint);
            else c.drawCircle(dx, dotY, 4*s, paint);
        }

        // The next button spans the card width at 76% of the frame height, below the card, which
        // ends at 73%.
        btnOnboardNext.set(p, fH*0.76f, p+cW, fH*0.76f+56*s);
        // On the last step (onboardingStep 2) the label changes to entering the base.
        drawGradientBtn(c, btnOnboardNext, onboardingStep<2 ? "NEXT STEP  ▸" : "ENTER CYBER BASE  ▸", Color.rgb(14,165,233), Color.rgb(124,58,237), s);
        // The skip area has a hit rectangle but only its label is drawn, centered in it.
        btnOnboardSkip.set(fW*0.3f, btnOnboardNext.bottom+14*s, fW*0.7f, btnOnboardNext.bottom+14*s+30*s);
        textPaint.setTextSize(12.5f*s); textPaint.setColor(Color.rgb(148,163,184));
        c.drawText("SKIP TUTORIAL", btnOnboardSkip.centerX(), btnOnboardSkip.centerY()+4*s, textPaint);
    }

    /*
     * Draws the sector-selection screen: a back button, a banner with page and star progress, a 3×5
     * grid of sector tiles, a briefing card for the selected sector, page controls and a deploy
     * button. Layout runs top to bottom from the canvas size and scale, with each element's y taken
     * from the one above it. A compact factor shrinks heights on short screens. Tile and button
     * rectangles are written into fields as they are drawn, so they always hold the latest frame's
     * bounds. Sector state comes from the selected, unlocked and page fields plus per-sector stars,
     * and HordeSimulation supplies each sector's definition.
     */

    private void drawSectorsScreen(Canvas canvas, int width, int height, float scale) {
        // Takes whichever is larger, a scaled minimum or a share of the height. For example, scale
        // 2 and height 2000 give max(80, 96) = 96.
        float headerY = Math.max(40f * scale, height * 0.048f);
        float spacing = Math.max(18f * scale, height * 0.022f);
        float pad = 14f * scale;
        // When ads are shown, 54·scale of extra room is kept free at the bottom for the ad banner
        // drawn last.
        float bottomReserve = monetization.areAdsRemoved() ? spacing : spacing + 54f * scale;
        btnSubBack.set(pad, headerY, pad + 78f * scale, headerY + 36f * scale);
        drawCard(canvas, btnSubBack, Color.rgb(120, 138, 164), scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("← BACK", btnSubBack.centerX(), btnSubBack.centerY() + 4f * scale, textPaint);
        textPaint.setTextSize(16f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("CYBER SECTORS (30 + ∞)", width * 0.54f, headerY + 36f * scale * 0.65f, textPaint);
        float gridTop = headerY + 36f * scale + 10f * scale;
        // Never drops below 420·scale, so on very short screens the layout can run past the bottom
        // instead of collapsing.
        float availableGridHeight = Math.max(420f * scale, height - bottomReserve - gridTop - 6f * scale);
        // Shrinks the layout vertically when the screen is too short for it.
        float compact = Math.min(1f, availableGridHeight / (670f * scale));
        // For page 1, first = 16 and last = 30. Pages from 2 on start above 30, which is what
        // makes them endless pages.
        int first = sectorBrowserPage * 15 + 1;
        int last = first + 15 - 1;
        boolean endlessPage = first > HordeSimulation.HANDCRAFTED_SECTORS;
        boolean endlessUnlocked = unlockedSector > HordeSimulation.HANDCRAFTED_SECTORS;
        // The banner height shrinks with compact, while its width always spans the screen minus
        // padding on both sides.
        RectF banner = new RectF(pad, gridTop, width - pad, gridTop + 56f * scale * compact);
        drawCard(canvas, banner, endlessPage ? Color.rgb(192, 132, 252) : Color.rgb(250, 204, 21), scale);
        String pageTitle = endlessPage
                ? ("∞  ENDLESS CYBER SECTORS · " + first + "–" + last)
                : ("HANDCRAFTED CAMPAIGN · SECTORS " + first + "–" + last);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12.5f * scale * compact);
        textPaint.setColor(endlessPage ? Color.rgb(233, 213, 255) : Color.rgb(253, 224, 71));
        canvas.drawText(pageTitle, banner.centerX(), banner.top + 22f * scale * compact, textPaint);

        String progressLine = endlessUnlocked
                ? ("★ " + getTotalStars() + " STARS  ·  UNLOCKED SECTOR " + unlockedSector + " (∞ ACTIVE!)")
                : ("★ " + getTotalStars() + " / 90 STARS  ·  CLEAR SECTOR 30 FOR ∞ ENDLESS");
        textPaint.setTextSize(10f * scale * compact);
        textPaint.setColor(Color.rgb(203, 213, 225));
        canvas.drawText(progressLine, banner.centerX(), banner.bottom - 12f * scale * compact, textPaint);
        float tileGap = 8f * scale;
        float gridY = banner.bottom + 10f * scale * compact;
        float gridGap = tileGap * compact;
        // Three columns share the width left after two side pads and two inner gaps. For example,
        // width 1080 and scale 2 give (1080 − 56 − 32) / 3 ≈ 330.7.
        float tileW = (width - pad * 2f - tileGap * 2f) / 3f;
        float tileH = 74f * scale * compact;
        // Tiles fill row by row: i = 7 gives row 2 and column 1, showing sector first + 7.
        for (int i = 0; i < btnSectorTiles.length; i++) {
            int row = i / 3;
            int col = i % 3;
            int sector = first + i;
            float x = pad + col * (tileW + tileGap);
            // The vertical gap is multiplied by compact, but the horizontal gap is not, so only
            // the vertical spacing tightens on short screens.
            float y = gridY + row * (tileH + gridGap);
            btnSectorTiles[i].set(x, y, x + tileW, y + tileH);
            boolean unlocked = sector <= unlockedSector;
            boolean fresh = sector == unlockedSector;
            boolean selected = sector == selectedSector;
            boolean isInf = sector > HordeSimulation.HANDCRAFTED_SECTORS;
            int starCount = getStageStars(sector);
            HordeSimulation.SectorDef def = HordeSimulation.getSectorDef(sector);
            // The colour is chosen by priority: selected first, then locked grey, then endless
            // purple, then the fresh yellow, and otherwise the sector's own grid colour.
            int tileColor = selected ? Color.rgb(56, 189, 248) : (!unlocked ? Color.rgb(51, 65, 85) : (isInf ? Color.rgb(192, 132, 252) : (fresh ? Color.rgb(250, 204, 21) : def.gridColor)));
            drawCard(canvas, btnSectorTiles[i], tileColor, scale);
            if (selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.6f * scale);
                paint.setColor(Color.rgb(125, 211, 252));
                canvas.drawRoundRect(btnSectorTiles[i], 16f * scale, 16f * scale, paint);
            }
            // The ∞ badge takes precedence, so an endless sector that is also the newest unlocked
            // shows ∞ and never NEW.
            if (isInf) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(11f * scale * compact);
                textPaint.setColor(unlocked ? Color.rgb(216, 180, 254) : Color.rgb(100, 116, 139));
                canvas.drawText("∞", btnSectorTiles[i].right - 13f * scale, btnSectorTiles[i].top + 15f * scale * compact, textPaint);
            } else if (fresh) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(8.5f * scale * compact);
                textPaint.setColor(Color.rgb(253, 224, 71));
                canvas.drawText("NEW", btnSectorTiles[i].right - 18f * scale, btnSectorTiles[i].top + 14f * scale * compact, textPaint);
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
            if (unlocked) {
                textPaint.setTextSize(18f * scale * compact);
                textPaint.setColor(selected ? Color.rgb(125, 211, 252) : Color.WHITE);
                canvas.drawText(String.valueOf(sector), btnSectorTiles[i].centerX(), btnSectorTiles[i].top + 27f * scale * compact, textPaint);
                textPaint.setTextSize(8.8f * scale * compact);
                textPaint.setColor(Color.rgb(186, 204, 230));
                canvas.drawText(truncate(def.title, 13), btnSectorTiles[i].centerX(), btnSectorTiles[i].top + 44f * scale * compact, textPaint);
                // Builds three symbols that fill in up to the star count. For example, 2 gives "★
                // ★ ☆", and any count above 3 still shows three filled stars.
                String stars = (starCount >= 1 ? "★" : "☆") + " " + (starCount >= 2 ? "★" : "☆") + " " + (starCount >= 3 ? "★" : "☆");
                textPaint.setTextSize(12f * scale * compact);
                textPaint.setColor(starCount > 0 ? Color.rgb(250, 204, 21) : Color.rgb(100, 116, 139));
                canvas.drawText(stars, btnSectorTiles[i].centerX(), btnSectorTiles[i].bottom - 9f * scale * compact, textPaint);
            } else {
                textPaint.setTextSize(17f * scale * compact);
                textPaint.setColor(Color.rgb(100, 116, 139));
                canvas.drawText(String.valueOf(sector), btnSectorTiles[i].centerX(), btnSectorTiles[i].top + 30f * scale * compact, textPaint);
                textPaint.setTextSize(9.5f * scale * compact);
                textPaint.setColor(Color.rgb(100, 116, 139));
                canvas.drawText("LOCKED", btnSectorTiles[i].centerX(), btnSectorTiles[i].bottom - 14f * scale * compact, textPaint);
            }
        }

        // Places the briefing card below all five tile rows, each row taking its height plus one
        // gap.
        float briefingY = gridY + (tileH + gridGap) * 5f + 4f * scale * compact;
        RectF briefing = new RectF(pad, briefingY, width - pad, briefingY + 54f * scale * compact);
        HordeSimulation.SectorDef selectedDef = HordeSimulation.getSectorDef(selectedSector);
        drawCard(canvas, briefing, selectedDef.isInfinite ? Color.rgb(192, 132, 252) : selectedDef.gridColor, scale);
        // Locale.US keeps the uppercasing independent of the device language, for example avoiding
        // Turkish dotted-i rules.
        String sectorTitle = "SECTOR " + selectedDef.sectorNum + (selectedDef.isInfinite ? " ∞" : "") + " · " + selectedDef.title.toUpperCase(Locale.US);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13f * scale * compact);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(sectorTitle, briefing.centerX(), briefing.top + 22f * scale * compact, textPaint);
        // The modifier segment is left out when the name is null or empty. The null check comes
        // first, so isEmpty is never called on null.
        String subtitle = selectedDef.biomeName + (selectedDef.modifierName == null || selectedDef.modifierName.isEmpty() ? "" : "  ·  " + selectedDef.modifierName) + "  ·  +" + selectedDef.bonusCoins + " AGS";
        textPaint.setTextSize(10f * scale * compact);
        textPaint.setColor(Color.rgb(253, 224, 71));
        canvas.drawText(subtitle, briefing.centerX(), briefing.bottom - 11f * scale * compact, textPaint);
        float controlsY = briefing.bottom + gridGap;
        float controlH = 40f * scale * compact;
        // Allows at least pages 0–2, growing as sectors unlock. For example, unlockedSector 47
        // gives 47/15 + 1 = 4.
        int maxVisiblePage = Math.max(2, (unlockedSector / 15) + 1);
        float controlW = 96f * scale;
        btnSectorPagePrev.set(pad, controlsY, pad + controlW, controlsY + controlH);
        btnSectorPageNext.set(width - pad - controlW, controlsY, width - pad, controlsY + controlH);
        boolean prevEnabled = sectorBrowserPage > 0;
        // Next stays enabled while the page is below maxVisiblePage. Only the colours change here;
        // this method does not block the tap.
        boolean nextEnabled = sectorBrowserPage < maxVisiblePage;
        drawGradientBtn(canvas, btnSectorPagePrev, "◀ PREV", prevEnabled ? Color.rgb(71, 85, 105) : Color.rgb(30, 41, 59), prevEnabled ? Color.rgb(41, 53, 72) : Color.rgb(19, 27, 46), scale);
        // Campaign pages show a fixed "/ 2 + ∞" total, while endless pages show only their
        // one-based number.
        String pageText = endlessPage ? ("∞ PAGE " + (sectorBrowserPage + 1)) : ("PAGE " + (sectorBrowserPage + 1) + " / 2 + ∞");
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * scale * compact);
        textPaint.setColor(endlessPage ? Color.rgb(216, 180, 254) : Color.WHITE);
        canvas.drawText(pageText, width * 0.5f, controlsY + controlH * 0.62f, textPaint);
        // Page 1 is the last campaign page, so its Next button is labelled as leading into the
        // endless sectors.
        drawGradientBtn(canvas, btnSectorPageNext, sectorBrowserPage == 1 ? "∞ NEXT ▶" : "NEXT ▶", nextEnabled ? Color.rgb(139, 92, 246) : Color.rgb(30, 41, 59), nextEnabled ? Color.rgb(88, 28, 135) : Color.rgb(19, 27, 46), scale);
        float deployY = controlsY + controlH + gridGap;
        float deployH = 46f * scale * compact;
        btnSectorDeploy.set(pad, deployY, width - pad, deployY + deployH);
        String action = "▶  DEPLOY TO SECTOR " + selectedDef.sectorNum + (selectedDef.isInfinite ? " ∞" : "");
        drawGradientBtn(canvas, btnSectorDeploy, action,
                selectedDef.isInfinite ? Color.rgb(168, 85, 247) : Color.rgb(16, 185, 129),
                selectedDef.isInfinite ? Color.rgb(107, 33, 168) : Color.rgb(5, 150, 105),
                scale);
        // The ad banner is drawn after everything else. The earlier bottomReserve keeps the grid
        // out of its strip unless ads are removed.
        drawSubScreenAdBanner(canvas, width, height, pad, scale);
    }

    /*
     * Draws the leaderboard sub-screen: a header with back and sync buttons, three period tabs, a
     * champion card with a quoted message, the viewer's rank card or a sign-in prompt, up to ten
     * ranked rows, a freshness line and, unless ads are removed, a bottom ad banner. All geometry
     * comes from the canvas width, height and a scale factor, with vertical sizes also multiplied by a
     * compact factor so the whole stack fits above the space kept for the banner. Each tappable area
     * is written into a RectF field as it is drawn, and areas not shown in the current state are
     * emptied. The lb* fields hold the state read while drawing, and the two shared Paint objects are
     * reconfigured before each draw call.
     */

    private void drawLeaderboardScreen(Canvas canvas, int w, int h, float scale) {
        // Top padding and gap grow with screen height once it exceeds the scaled minimum; at scale
        // 1 and h = 800, pad = max(40, 38.4) = 40 and bottomGap = max(18, 17.6) = 18.
        float pad = Math.max(40f * scale, h * 0.048f);
        float bottomGap = Math.max(18f * scale, h * 0.022f);
        float marginX = 14f * scale;
        // Space reserved at the bottom: just the gap when ads are removed, otherwise the gap plus
        // 54 * scale for the banner.
        float bottomCtaHeight = monetization.areAdsRemoved() ? bottomGap : (bottomGap + (54f * scale));
        float contentBottom = h - bottomCtaHeight;
        float availableHeight = contentBottom - pad;
        // Shrinks vertical sizes when the content area is shorter than 740 * scale and never
        // enlarges them; at scale 1, h = 800 with ads shown, contentBottom = 728, availableHeight
        // = 688 and compact ≈ 0.93.
        float compact = Math.min(1f, availableHeight / (740f * scale));

        float backWidth = 74f * scale;
        // Only the height is compacted; widths and horizontal offsets use scale alone, so narrow
        // heights squash rows without changing the layout across the screen.
        float backHeight = 36f * scale * compact;
        btnSubBack.set(marginX, pad, marginX + backWidth, pad + backHeight);
        drawCard(canvas, btnSubBack, Color.rgb(120, 138, 164), scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11f * scale * compact);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("← BACK", btnSubBack.centerX(), btnSubBack.centerY() + (4f * scale * compact), textPaint);

        textPaint.setTextSize(14.5f * scale * compact);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("CHAMPIONS & TOP 10", w * 0.5f, pad + (backHeight * 0.65f), textPaint);

        float syncW = 74f * scale;
        // Mirrors the back button on the right edge; while lbLoading it shows "..." with darker
        // colours.
        btnLbRefresh.set(w - marginX - syncW, pad, w - marginX, pad + backHeight);
        drawGradientBtn(canvas, btnLbRefresh, lbLoading ? "..." : "↻ SYNC",
                lbLoading ? Color.rgb(51, 65, 85) : Color.rgb(14, 165, 233),
                lbLoading ? Color.rgb(30, 41, 59) : Color.rgb(3, 105, 161), scale);

        float y = pad + backHeight + (8f * scale * compact);
        float tabHeight = 32f * scale * compact;
        float tabGap = 12f * scale;
        // With w = 400 and scale 1: available width 372, tabWidth = (372 - 12) / 3 = 120, so tabs
        // start at 14, 140 and 266 and the last ends at 386, exactly w - marginX.
        float availableTabsWidth = w - marginX * 2f;
        // three tabs separated by two gaps of 6 * scale
        float tabWidth = (availableTabsWidth - tabGap) / 3f;
        String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
        String[] labels = {"TODAY", "MONTH", "YEAR"};
        for (int i = 0; i < btnLbTabs.length; i++) {
            float left = marginX + (i * (tabWidth + (6f * scale)));
            btnLbTabs[i].set(left, y, left + tabWidth, y + tabHeight);
            // The active tab is drawn as a gradient button; the others get a plain card with muted
            // centred text.
            boolean isActive = periods[i].equals(lbPeriod);
            if (isActive) {
                drawGradientBtn(canvas, btnLbTabs[i], labels[i], Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), scale);
            } else {
                drawCard(canvas, btnLbTabs[i], Color.rgb(71, 85, 105), scale);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(12f * scale * compact);
                textPaint.setColor(Color.rgb(186, 200, 224));
                canvas.drawText(labels[i], btnLbTabs[i].centerX(), btnLbTabs[i].centerY() + (4f * scale * compact), textPaint);
            }
        }

        y += tabHeight + (8f * scale * compact);
        // Champion card sits 8 * scale * compact below the tabs and is 88 * scale * compact tall.
        RectF champCard = new RectF(marginX, y, w - marginX, y + (88f * scale * compact));
        drawCard(canvas, champCard, Color.rgb(250, 204, 21), scale);

        float crownCx = champCard.left + (32f * scale);
        float crownCy = champCard.top + (32f * scale * compact);
        float champTitleSize = 10.5f * scale * compact;
        float champNameSize = 14.5f * scale * compact;
        float crownScale = 16f * scale * compact;
        drawKingCrown(canvas, crownCx, crownCy, crownScale);
        // Any period other than DAILY or MONTHLY falls through to the yearly title.
        String champTitle = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY"
                : "MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR";
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(champTitleSize);
        textPaint.setColor(Color.rgb(253, 224, 71));
        canvas.drawText(champTitle, champCard.left + (58f * scale), champCard.top + (22f * scale * compact), textPaint);

        textPaint.setTextSize(champNameSize);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(
                truncate(lbChampName, 14) + "  ·  " + lbChampScore + " pts",
                champCard.left + (58f * scale),
                champCard.top + (43f * scale * compact),
                textPaint
        );

        // Space to the right of the message bubble: 74 * scale for the edit button, 42 * scale for
        // the report flag shown for non-bot champions, and only 10 * scale for a bot champion,
        // which gets neither.
        float editReserveWidth = lbChampCanEdit ? (74f * scale) : (lbChampIsBot ? (10f * scale) : (42f * scale));
        float msgL = champCard.left + (10f * scale);
        float msgR = champCard.right - editReserveWidth - (6f * scale);
        // The bubble fills the bottom strip of the champion card, 8 to 32 * scale * compact above
        // its bottom edge.
        float msgT = champCard.bottom - (32f * scale * compact);
        float msgB = champCard.bottom - (8f * scale * compact);
        RectF msgBubble = new RectF(msgL, msgT, msgR, msgB);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(22, 32, 60));
        canvas.drawRoundRect(msgBubble, 8f * scale, 8f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(Color.argb(95, 250, 204, 21));
        canvas.drawRoundRect(msgBubble, 8f * scale, 8f * scale, paint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.2f * scale * compact);
        textPaint.setColor(Color.rgb(254, 249, 195));
        canvas.drawText("\"" + truncate(lbChampMsg, 38) + "\"", msgBubble.left + (8f * scale), msgBubble.centerY() + (3.5f * scale * compact),
                textPaint);

        // Exactly one of three states holds: the viewer may edit (edit button, no report), a real
        // player holds the title (report flag, no edit), or a bot holds it (both hit areas
        // emptied).
        if (lbChampCanEdit) {
            btnLbEditMsg.set(msgBubble.right + (6f * scale), msgBubble.top, champCard.right - (10f * scale), msgBubble.bottom);
            drawGradientBtn(canvas, btnLbEditMsg, "✎ EDIT", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), scale);
            btnLbReportMsg.setEmpty();
        } else if (!lbChampIsBot) {
            btnLbEditMsg.setEmpty();
            btnLbReportMsg.set(msgBubble.right + (6f * scale), msgBubble.top, champCard.right - (10f * scale), msgBubble.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(56, 24, 34));
            canvas.drawRoundRect(btnLbReportMsg, 8f * scale, 8f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * scale);
            paint.setColor(Color.rgb(244, 63, 94));
            canvas.drawRoundRect(btnLbReportMsg, 8f * scale, 8f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11f * scale * compact);
            textPaint.setColor(Color.rgb(253, 164, 175));
            canvas.drawText("⚑", btnLbReportMsg.centerX(), btnLbReportMsg.centerY() + (4f * scale * compact), textPaint);
        } else {
            btnLbEditMsg.setEmpty();
            btnLbReportMsg.setEmpty();
        }

        y = champCard.bottom + (8f * scale * compact);
        RectF rankCard = new RectF(marginX, y, w - marginX, y + (54f * scale * compact));
        // Online sessions show the viewer's rank, name and score; otherwise the whole card becomes
        // the sign-in area.
        if (api.isOnlineSession()) {
            btnLbSignIn.setEmpty();
            drawCard(canvas, rankCard, lbMyInTop10 ? Color.rgb(52, 211, 153) : Color.rgb(250, 204, 21), scale);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(13f * scale * compact);
            textPaint.setColor(lbMyInTop10 ? Color.rgb(110, 231, 183) : Color.rgb(253, 224, 71));
            canvas.drawText("YOUR RANK:  #" + lbMyRank + "  ·  " + truncate(api.getUsername(), 14), rankCard.left + (12f * scale),
                    rankCard.top + (22f * scale * compact), textPaint);
            // Message depends only on lbMyInTop10; lbTotalPlayers and lbPointsToTop10 are shown as
            // stored, with no arithmetic here.
            String detailText = lbMyInTop10
                    ? ("You are in the Top 10 out of " + lbTotalPlayers + " players!")
                    : ("Need +" + lbPointsToTop10 + " pts to break into the Top 10!");
            textPaint.setTextSize(10f * scale * compact);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText(detailText, rankCard.left + (12f * scale), rankCard.bottom - (10f * scale * compact), textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(14f * scale * compact);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(lbMyScore + " pts", rankCard.right - (12f * scale), rankCard.centerY() + (5f * scale * compact), textPaint);
        } else {
            // The hit area is the full rank card, while signBtn below is drawn only as a visual
            // button inside it.
            btnLbSignIn.set(rankCard);
            drawCard(canvas, rankCard, Color.rgb(56, 189, 248), scale);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(12f * scale * compact);
            textPaint.setColor(Color.rgb(125, 211, 252));
            canvas.drawText("SIGN IN TO SEE YOUR POSITION", rankCard.left + (12f * scale), rankCard.top + (22f * scale * compact), textPaint);
            textPaint.setTextSize(9.5f * scale * compact);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText("Connect Google or Email to join rankings & claim #1", rankCard.left + (12f * scale), rankCard.bottom - (10f * scale * compact),
                    textPaint);
            RectF signBtn = new RectF(rankCard.right - (84f * scale), rankCard.centerY() - (14f * scale * compact),
                    rankCard.right - (10f * scale), rankCard.centerY() + (14f * scale * compact));
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(signBtn.left, signBtn.top, signBtn.right, signBtn.bottom,
                    Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(signBtn, 8f * scale, 8f * scale, paint);
            // Cleared at once because the paint is shared; otherwise later fills would keep the
            // gradient.
            paint.setShader(null);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(10.5f * scale * compact);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("SIGN IN ▸", signBtn.centerX(), signBtn.centerY() + (3.5f * scale * compact), textPaint);
        }

        y = rankCard.bottom + (8f * scale * compact);
        // Stops the spotlight 26 * scale * compact above contentBottom so the freshness line,
        // drawn 15 * scale * compact below it, fits before the reserved bottom space.
        float spotlightBottom = contentBottom - (22f * scale * compact) - (4f * scale * compact);
        RectF spotlight = new RectF(marginX, y, w - marginX, spotlightBottom);
        drawCard(canvas, spotlight, Color.rgb(56, 189, 248), scale);

        // Draws up to ten rows; with fewer entries the remaining slots stay empty.
        int rowCount = Math.min(10, lbTop10.size());
        float rowsStartY = spotlight.top + (8f * scale * compact);
        float rowsAvailableHeight = Math.max(160f * scale, spotlight.height() - (crownScale));
        // Rows are spaced as if ten always exist, e.g. 300 px of height gives a 30 px gap even for
        // three rows; the height never drops below 160 * scale.
        float rowGap = rowsAvailableHeight / 10f;
        // Row height is the gap minus a small margin but at least 18 * scale, so on a cramped
        // screen rows can touch or overlap.
        float rowHeight = Math.max(18f * scale, rowGap - (4f * scale * compact));
        boolean onlineSession = api.isOnlineSession();
        for (int i = 0; i < rowCount; i++) {
            RankRow row = lbTop10.get(i);
            float ry = rowsStartY + (i * rowGap);
            RectF rowRect = new RectF(spotlight.left + (8f * scale), ry, spotlight.right - (8f * scale), ry + rowHeight);
            // A row counts as the viewer's only during an online session, so a stale isCurrentUser
            // flag is ignored when signed out.
            boolean isMe = onlineSession && row.isCurrentUser;
            int podiumColor;
            // Rows 0 to 2 get their own podium colours; all others share one accent.
            if (i == 0) {
                podiumColor = Color.rgb(250, 204, 21);
            } else if (i == 1) {
                podiumColor = Color.rgb(203, 213, 225);
            } else if (i == 2) {
                podiumColor = Color.rgb(251, 146, 60);
            } else {
                podiumColor = Color.rgb(56, 189, 248);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isMe ? Color.rgb(16, 66, 56) : Color.rgb(19, 29, 58));
            canvas.drawRoundRect(rowRect, 8f * scale, 8f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((isMe ? 1.8f : 1f) * scale);
            paint.setColor(isMe ? Color.rgb(52, 211, 153)
                    : Color.argb(95, Color.red(podiumColor), Color.green(podiumColor), Color.blue(podiumColor)));
            canvas.drawRoundRect(rowRect, 8f * scale, 8f * scale, paint);

            // Text is capped at 12.5 * scale but shrinks to 48% of the row height on short rows;
            // textY moves the baseline down so the text looks vertically centred.
            float rowTextSize = Math.min(12.5f * scale, rowHeight * 0.48f);
            float textY = rowRect.centerY() + (rowTextSize * 0.35f);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(rowTextSize);
            // The first row always shows a small crown and the literal "#1", shifted right to
            // clear the crown; other rows print row.rank.
            if (i == 0) {
                drawKingCrown(canvas, rowRect.left + (16f * scale), rowRect.centerY() + (0.5f * scale),
                        Math.min(8f * scale, rowHeight * 0.28f));
                textPaint.setColor(podiumColor);
                canvas.drawText("#1", rowRect.left + (30f * scale), textY, textPaint);
            } else {
                textPaint.setColor(podiumColor);
                canvas.drawText("#" + row.rank, rowRect.left + (12f * scale), textY, textPaint);
            }
            // The viewer's name is cut to 14 characters to leave room for " (YOU)"; other names
            // get 16.
            String rowName = isMe ? (truncate(row.username, 14) + " (YOU)") : truncate(row.username, 16);
            textPaint.setColor(isMe ? Color.rgb(110, 231, 183) : Color.WHITE);
            canvas.drawText(rowName, rowRect.left + (62f * scale), textY, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // Scores on podium rows use the podium colour; the rest use a single highlight colour.
            textPaint.setColor(i < 3 ? podiumColor : Color.rgb(253, 224, 71));
            canvas.drawText(row.score + " pts", rowRect.right - (10f * scale), textY, textPaint);
        }

        // Sync time is looked up per period, so switching tabs can change the footer even when the
        // rows are unchanged.
        long spotlightSyncMs = api.getSpotlightLastUpdatedMs(lbPeriod);
        String freshness;
        if (lbFromServer && spotlightSyncMs > 0L) {
            // Clamped at zero so a sync time in the future never yields a negative age; 150000 ms
            // gives 2 minutes ("2m ago"), and anything under 60000 ms reads "just now".
            long ageMs = Math.max(0L, System.currentTimeMillis() - spotlightSyncMs);
            long ageMins = ageMs / 60000L;
            String ageLabel = ageMins == 0L ? "just now" : ageMins + "m ago";
            freshness = "Synced " + ageLabel + " · Auto-syncs 4×/day · Tap ↻ SYNC anytime";
        } else {
            freshness = "Auto-syncs 4×/day · Tap ↻ SYNC to refresh live rankings";
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9.2f * scale * compact);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(freshness, w * 0.5f, spotlightBottom + (15f * scale * compact), textPaint);

        // Drawn last so the banner sits on top, and called every frame so its hit area is
        // refreshed or emptied.
        drawSubScreenAdBanner(canvas, w, h, marginX, scale);
    }

    /**
     * Draws the ad banner pinned near the bottom of the screen and records its bounds in
     * btnSubAdBanner; when ads are removed it empties that area and draws nothing.
     */
    private void drawSubScreenAdBanner(Canvas canvas, int w, int h, float marginX, float scale) {
        if (monetization.areAdsRemoved()) {
            btnSubAdBanner.setEmpty();
            return;
        }
        // At scale 1 and h = 800 the gap is max(16, 16) = 16, so the banner spans y 740 to 784,
        // inside the 72 px the leaderboard reserves below contentBottom = 728.
        float bannerHeight = 44f * scale;
        float bannerBottomGap = Math.max(16f * scale, h * 0.02f);
        float bannerTop = h - bannerBottomGap - bannerHeight;
        btnSubAdBanner.set(marginX, bannerTop, w - marginX, bannerTop + bannerHeight);
        drawCard(canvas, btnSubAdBanner, Color.rgb(71, 85, 105), scale);

        RectF label = new RectF(btnSubAdBanner.left + (8f * scale), btnSubAdBanner.centerY() - (10f * scale),
                btnSubAdBanner.left + (32f * scale), btnSubAdBanner.centerY() + (10f * scale));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(51, 65, 85));
        canvas.drawRoundRect(label, 5f * scale, 5f * scale, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9f * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("AD", label.centerX(), label.centerY() + (3f * scale), textPaint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11f * scale);
        textPaint.setColor(Color.rgb(226, 232, 240));
        // The bonus coin count is read from config on every draw, so a changed value shows on the
        // next frame.
        canvas.drawText("Go Ad-Free + " + config.removeAdsBonusCoins + " AGS", label.right + (8f * scale), btnSubAdBanner.centerY() + (4f * scale),
                textPaint);

        // The NO ADS button is only drawn; the whole banner rectangle is the recorded hit area.
        RectF cta = new RectF(btnSubAdBanner.right - (92f * scale), btnSubAdBanner.centerY() - (13f * scale),
                btnSubAdBanner.right - (8f * scale), btnSubAdBanner.centerY() + (13f * scale));
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(cta.left, cta.top, cta.right, cta.bottom, Color.rgb(124, 58, 237), Color.rgb(88, 28, 135),
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(cta, 8f * scale, 8f * scale, paint);
        // Reset for the same reason as in the sign-in button: the gradient shader must not leak
        // into later fills on the shared paint.
        paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("NO ADS ▸", cta.centerX(), cta.centerY() + (3.5f * scale), textPaint);
    }

    /*
     * Routes every touch on the game's SurfaceView through a screen state machine keyed by the integer
     * currentScreen, changing progression, simulation and ad state while holding simLock. Every screen
     * except gameplay reacts only to touch-downs; gameplay tracks a floating joystick owned by one
     * pointer id, so other fingers can press buttons. Work that shows dialogs, toasts, sounds or
     * network calls is stored in a single Runnable and run only after the lock is released, and the
     * purchase and invite callbacks take simLock again themselves. Ad flows set adModeType, reset
     * adRewardGranted and the countdown, and switch to screen 10, whose Continue button pays out for
     * that mode and returns to the screen that started it.
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action drops the pointer index bits, so ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP match for any finger.
        int action = event.getActionMasked();
        // For pointer down and up this is the finger that changed; for ACTION_MOVE it is 0, which
        // is why the move case looks the joystick pointer up by id.
        int idx = event.getActionIndex();
        float tx = event.getX(idx);
        float ty = event.getY(idx);
        // When set, a click sound plays after the lock is released.
        boolean consume = false;
        // At most one deferred action per touch; a later assignment in the same branch would
        // replace an earlier one.
        Runnable afterSyncUiAction = null;
        synchronized (simLock) {
            // Pause overlay owns the screen; the joystick does not capture touches while it is shown.
            if (currentScreen == SCREEN_PLAYING && isPaused) {
                // Non-down events are swallowed with an early return, so neither the click nor a
                // deferred action runs.
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnPauseResume.contains(tx, ty)) {
                    isPaused = false;
                } else if (btnPauseRestart.contains(tx, ty)) {
                    startNewRun();
                } else if (btnPauseExit.contains(tx, ty)) {
                    isPaused = false;
                    currentScreen = SCREEN_HOME;
                }
                return true;
            }
            // Champion page: back, ad banner, leaderboard refresh, sign-in, message edit and
            // report, and the period tabs.
            if (currentScreen == SCREEN_LEADERBOARD) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnSubBack.contains(tx, ty)) {
                    currentScreen = SCREEN_HOME;
                    consume = true;
                } else if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                    // walletCoins is read when the Runnable runs; the callback adds coinsAwarded,
                    // records the purchase only when fromAgs is true and coins were awarded, and
                    // saves, all under the lock, then plays the sound and syncs outside it.
                    afterSyncUiAction = () -> monetization.showNoAdsPurchaseDialog(getContext(), walletCoins, (coinsAwarded, fromAgs) -> {
                        synchronized (simLock) {
                            walletCoins += coinsAwarded;
                            if (fromAgs && coinsAwarded > 0) retention.onIapPurchase(899, "com.zentavel.neonsurvivors.no_ads_forever");
                            saveState();
                        }
                        sound.playLevelUp();
                        syncCloudProgress(true, false);
                    });
                    consume = true;
                } else if (btnLbRefresh.contains(tx, ty) && !lbLoading) {
                    long refreshNow = System.currentTimeMillis();
                    // Example: 4200 ms after the last refresh, (15999 - 4200) / 1000 = 11, so
                    // "11s" is shown; the 15999 rounds the wait up, and max(1, ...) never shows 0.
                    if (refreshNow - lastManualLbSyncMs < 15000L) {
                        long remaining = Math.max(1L, (15999L - (refreshNow - lastManualLbSyncMs)) / 1000L);
                        // The throttled path leaves consume false, so only the toast appears, with
                        // no click.
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Refresh available in " + remaining + "s", Toast.LENGTH_SHORT).show();
                    } else {
                        // The timestamp is taken before the load, so repeated taps are throttled
                        // even while that load is running.
                        lastManualLbSyncMs = refreshNow;
                        afterSyncUiAction = () -> loadSpotlight(lbPeriod, true, true);
                        consume = true;
                    }
                } else if (!btnLbSignIn.isEmpty() && btnLbSignIn.contains(tx, ty)) {
                    afterSyncUiAction = this::openAuthDialog;
                    consume = true;
                } else if (!btnLbEditMsg.isEmpty() && btnLbEditMsg.contains(tx, ty)) {
                    afterSyncUiAction = this::openEditChampionMessageDialog;
                    consume = true;
                } else if (!btnLbReportMsg.isEmpty() && btnLbReportMsg.contains(tx, ty)) {
                    // The period is copied under the lock so the report uses the tab shown at tap
                    // time.
                    String reportPeriod = lbPeriod;
                    afterSyncUiAction = () -> {
                        // The toast waits for the server's answer, so a failed report is not
                        // shown as sent.
                        api.reportChampionMessage(reportPeriod, "player_report", new AgsApiClient.ApiCallback() {
                            @Override public void onSuccess(JSONObject data) {
                                Toast.makeText(getContext(), "Champion message reported for review.", Toast.LENGTH_SHORT).show();
                            }
                            @Override public void onError(String error) {
                                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                            }
                        });
                    };
                    consume = true;
                } else {
                    // Tab i loads periods[i]; lbPeriod itself is not changed in this branch.
                    String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
                    for (int i = 0; i < btnLbTabs.length; i++) {
                        if (btnLbTabs[i].contains(tx, ty)) {
                            String selectedPeriod = periods[i];
                            afterSyncUiAction = () -> loadSpotlight(selectedPeriod, false, false);
                            consume = true;
                            break;
                        }
                    }
                }
            } else if (currentScreen == SCREEN_SECTORS) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnSubBack.contains(tx, ty)) {
                    currentScreen = SCREEN_HOME;
                    consume = true;
                } else if (!monetization.areAdsRemoved() && !btnSubAdBanner.isEmpty() && btnSubAdBanner.contains(tx, ty)) {
                    afterSyncUiAction = () -> monetization.showNoAdsPurchaseDialog(getContext(), walletCoins, (coinsAwarded, fromAgs) -> {
                        synchronized (simLock) {
                            walletCoins += coinsAwarded;
                            if (fromAgs && coinsAwarded > 0) retention.onIapPurchase(899, "com.zentavel.neonsurvivors.no_ads_forever");
                            saveState();
                        }
                        sound.playLevelUp();
                        syncCloudProgress(true, false);
                    });
                    consume = true;
                } else if (btnSectorPagePrev.contains(tx, ty)) {
                    // Paging back stops at page 0; a tap there makes no click.
                    if (sectorBrowserPage > 0) {
                        sectorBrowserPage--;
                        consume = true;
                    }
                } else if (btnSectorPageNext.contains(tx, ty)) {
                    // Always allows browsing a couple of pages ahead of the unlocked sector.
                    int lastPage = Math.max(2, unlockedSector / 15 + 1);
                    // Example: with unlockedSector 40, lastPage = max(2, 40 / 15 + 1) = 3, so
                    // pages 0 to 3 (up to sector 60) can be reached; with sector 1 unlocked the
                    // cap is still page 2.
                    if (sectorBrowserPage < lastPage) {
                        sectorBrowserPage++;
                        consume = true;
                    }
                } else if (btnSectorDeploy.contains(tx, ty)) {
                    // Deploy needs the selected hero to be unlocked; otherwise a toast appears and
                    // the view returns to the main menu.
                    if (unlockedHeroes[selectedHero]) {
                        startNewRun();
                    } else {
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Unlock selected hero first!", Toast.LENGTH_SHORT).show();
                        currentScreen = SCREEN_HOME;
                    }
                } else {
                    // Example: page 2 starts at sector 31, so tile 4 is sector 35.
                    int firstSector = sectorBrowserPage * 15 + 1;
                    for (int i = 0; i < btnSectorTiles.length; i++) {
                        if (btnSectorTiles[i].contains(tx, ty)) {
                            int sector = firstSector + i;
                            // Locked tiles only toast, naming the previous sector as the one to
                            // clear; the selection and page do not change.
                            if (sector > unlockedSector) {
                                afterSyncUiAction = () -> Toast.makeText(getContext(), "Clear Sector " + (sector - 1) + " to unlock Sector " + sector + "!", Toast.LENGTH_SHORT).show();
                            } else {
                                selectedSector = sector;
                                saveState();
                                consume = true;
                            }
                            break;
                        }
                    }
                }
            } else if (currentScreen == SCREEN_ONBOARDING && !splashMode) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnOnboardNext.contains(tx, ty)) {
                    // Steps 0 and 1 advance; on step 2 Next behaves like Skip.
                    if (onboardingStep < 2) {
                        onboardingStep++;
                    } else {
                        onboardingDone = true;
                        saveState();
                        currentScreen = SCREEN_HOME;
                    }
                    consume = true;
                } else if (btnOnboardSkip.contains(tx, ty)) {
                    onboardingDone = true;
                    saveState();
                    currentScreen = SCREEN_HOME;
                    consume = true;
                }
            } else if (currentScreen == SCREEN_HOME) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                // Main menu: play, hero purchase and cycling, sector selection and the shortcuts
                // to the other screens.
                if (btnPlay.contains(tx, ty)) {
                    startNewRun();
                } else if (btnUnlockHero.contains(tx, ty)) {
                    // If the wallet covers the selected hero's cost it is deducted and the hero
                    // unlocked; otherwise the shortfall is toasted and the shop opens, for example
                    // cost 500 with 120 coins shows "Need 380".
                    int cost = HordeSimulation.HERO_COSTS[selectedHero];
                    if (walletCoins >= cost) {
                        walletCoins -= cost;
                        unlockedHeroes[selectedHero] = true;
                        saveState();
                        afterSyncUiAction = sound::playLevelUp;
                    } else {
                        int need = cost - walletCoins;
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Need " + need + " more AGS!", Toast.LENGTH_SHORT).show();
                        currentScreen = SCREEN_SHOP;
                    }
                } else if (btnHeroPrev.contains(tx, ty)) {
                    // Adding NUM_HEROES - 1 modulo NUM_HEROES steps back one hero without going
                    // negative: 0 becomes 3.
                    selectedHero = (selectedHero + HordeSimulation.NUM_HEROES - 1) % HordeSimulation.NUM_HEROES;
                    saveState();
                    consume = true;
                } else if (btnHeroNext.contains(tx, ty)) {
                    selectedHero = (selectedHero + 1) % HordeSimulation.NUM_HEROES;
                    saveState();
                    consume = true;
                } else if (btnSectorPrev.contains(tx, ty)) {
                    selectedSector = Math.max(1, selectedSector - 1);
                    // Keeps the browser page on the selected sector: sector 16 gives (16 - 1) / 15
                    // = page 1, and sector 1 gives page 0.
                    sectorBrowserPage = Math.max(0, (selectedSector - 1) / 15);
                    saveState();
                    consume = true;
                } else if (btnSectorNext.contains(tx, ty)) {
                    // Next never passes unlockedSector, so only unlocked sectors can be selected
                    // with the arrows.
                    selectedSector = Math.min(unlockedSector, selectedSector + 1);
                    sectorBrowserPage = Math.max(0, (selectedSector - 1) / 15);
                    saveState();
                    consume = true;
                } else if (btnSectorBrowse.contains(tx, ty)) {
                    sectorBrowserPage = Math.max(0, (selectedSector - 1) / 15);
                    currentScreen = SCREEN_SECTORS;
                    consume = true;
                } else if (btnHomeChampFlash.contains(tx, ty)) {
                    // The champion shortcut always opens the DAILY period, whatever tab was shown
                    // last.
                    lbPeriod = "DAILY";
                    afterSyncUiAction = this::openLeaderboard;
                    consume = true;
                } else if (btnHomeDaily.contains(tx, ty) || btnDockDaily.contains(tx, ty)) {
                    currentScreen = SCREEN_DAILY;
                    consume = true;
                } else if (btnHomeShop.contains(tx, ty) || btnDockStore.contains(tx, ty)) {
                    currentScreen = SCREEN_SHOP;
                    consume = true;
                } else if (btnDockTalents.contains(tx, ty)) {
                    currentScreen = SCREEN_TALENTS;
                    consume = true;
                } else if (btnDockSettings.contains(tx, ty)) {
                    currentScreen = SCREEN_SETTINGS;
                    consume = true;
                } else if (btnHomeAccount.contains(tx, ty)) {
                    // A logged-in player goes to settings; otherwise the auth dialog opens after
                    // the lock is released.
                    if (api.isLoggedIn()) {
                        currentScreen = SCREEN_SETTINGS;
                        consume = true;
                    } else {
                        afterSyncUiAction = this::openAuthDialog;
                        consume = true;
                    }
                }
            } else if (currentScreen == SCREEN_PLAYING) {
                // Exit and pause buttons take a plain touch-down; any other new pointer may claim the joystick.
                if (action == MotionEvent.ACTION_DOWN && btnExitRun.contains(tx, ty)) {
                    // Uptime is used for the double-tap window; the first tap stores the time and
                    // toasts, and a second tap within 2.5 s leaves the run.
                    long now = SystemClock.uptimeMillis();
                    if (now - lastExitTapMs > 2500L) {
                        lastExitTapMs = now;
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Tap X again to quit run", Toast.LENGTH_SHORT).show();
                    } else {
                        isPaused = false;
                        // The joystick is released so no stale pointer id carries into a later
                        // run.
                        joyPointerId = -1;
                        // Resetting to 0 means the next run again needs two taps to quit.
                        lastExitTapMs = 0L;
                        currentScreen = SCREEN_HOME;
                    }
                } else if (action == MotionEvent.ACTION_DOWN && btnPauseRun.contains(tx, ty)) {
                    isPaused = true;
                    // The joystick is dropped on pause, so the finger must touch down again after
                    // resuming.
                    joyPointerId = -1;
                } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    // Only the first free pointer claims the joystick; origin and current point
                    // start equal, so the stick starts centered.
                    if (joyPointerId == -1) {
                        joyPointerId = event.getPointerId(idx);
                        joyOriginX = tx;
                        joyOriginY = ty;
                        joyCurX = tx;
                        joyCurY = ty;
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // One move event carries every pointer, and indices can shift as fingers lift,
                    // so the owner is found by id.
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        if (event.getPointerId(i) == joyPointerId) {
                            joyCurX = event.getX(i);
                            joyCurY = event.getY(i);
                            break;
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Only the owning pointer lifting or a cancel releases the joystick; other
                    // fingers lifting leave it held.
                    if (action == MotionEvent.ACTION_CANCEL || event.getPointerId(idx) == joyPointerId) {
                        joyPointerId = -1;
                    }
                }
            } else if (currentScreen == SCREEN_LEVEL_UP) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                boolean picked = false;
                for (int i = 0; i < btnDraftCards.length; i++) {
                    // The length check keeps a shorter options array from being indexed past its
                    // end.
                    if (i < draftOptions.length && btnDraftCards[i].contains(tx, ty)) {
                        sim.applyWeaponUpgrade(draftOptions[i]);
                        currentScreen = SCREEN_PLAYING;
                        afterSyncUiAction = sound::playLevelUp;
                        picked = true;
                        break;
                    }
                }
                if (!picked) {
                    // Ad reroll opens screen 10 in mode 3, and the new options are drawn only when
                    // Continue is accepted.
                    if (btnDraftRerollAd.contains(tx, ty) && monetization.canWatchRewardedAd()) {
                        adModeType = 3;
                        adRewardGranted = false;
                        adCountdown = config.interstitialDurationSeconds;
                        currentScreen = SCREEN_AD_INTERSTITIAL;
                    } else if (btnDraftRerollCoins.contains(tx, ty)) {
                        // Coin reroll deducts the cost, saves and draws new options at once,
                        // staying on the draft screen.
                        int rc = monetization.getRerollCoinsCost();
                        if (walletCoins >= rc) {
                            walletCoins -= rc;
                            saveState();
                            draftOptions = sim.pickDraftOptions();
                            afterSyncUiAction = () -> sound.playGem(3);
                        } else {
                            afterSyncUiAction = () -> Toast.makeText(getContext(), "Need " + rc + " AGS!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (currentScreen == SCREEN_REVIVE) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnReviveAd.contains(tx, ty) && monetization.canWatchRewardedAd()) {
                    adModeType = 4;
                    adRewardGranted = false;
                    adCountdown = config.interstitialDurationSeconds;
                    currentScreen = SCREEN_AD_INTERSTITIAL;
                } else if (btnReviveCoins.contains(tx, ty)) {
                    // Coin revive deducts the cost, saves, revives through the simulation and
                    // returns straight to gameplay.
                    int rc = monetization.getReviveCoinsCost();
                    if (walletCoins >= rc) {
                        walletCoins -= rc;
                        saveState();
                        sim.reviveHeroWithNuke();
                        currentScreen = SCREEN_PLAYING;
                    } else {
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Need " + rc + " AGS!", Toast.LENGTH_SHORT).show();
                    }
                } else if (btnReviveEnd.contains(tx, ty)) {
                    finishRun(false);
                }
            } else if (currentScreen == SCREEN_RESULTS) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                // The double reward needs a rewarded ad and is offered only once per results
                // screen.
                if (btnResDouble.contains(tx, ty) && !resultsDoubleClaimed && monetization.canWatchRewardedAd()) {
                    adModeType = 1;
                    adRewardGranted = false;
                    adCountdown = config.interstitialDurationSeconds;
                    currentScreen = SCREEN_AD_INTERSTITIAL;
                } else if (btnResAgain.contains(tx, ty)) {
                    startNewRun();
                } else if (btnResMenu.contains(tx, ty)) {
                    currentScreen = SCREEN_HOME;
                }
            } else if (currentScreen == SCREEN_TALENTS) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnBackHome.contains(tx, ty)) {
                    currentScreen = SCREEN_HOME;
                } else {
                    // Snapshot of the levels so the cost and cap checks use a single index; the
                    // matching field is then raised through the if/else chain.
                    int[] lvls = {upgMight, upgArmor, upgSpeed, upgMagnet, upgGreed, upgRegen};
                    for (int i = 0; i < btnTalents.length; i++) {
                        if (btnTalents[i].contains(tx, ty)) {
                            // Example: with upgradeBaseCoins 50, a talent at level 2 costs 50 * 3
                            // = 150.
                            int cost = config.upgradeBaseCoins * (lvls[i] + 1);
                            // Level 8 is the cap: maxed talents ignore taps, and an affordable
                            // talent below the cap levels up.
                            if (lvls[i] < 8 && walletCoins >= cost) {
                                walletCoins -= cost;
                                if (i == 0) upgMight++;
                                else if (i == 1) upgArmor++;
                                else if (i == 2) upgSpeed++;
                                else if (i == 3) upgMagnet++;
                                else if (i == 4) upgGreed++;
                                else upgRegen++;
                                saveState();
                                afterSyncUiAction = sound::playLevelUp;
                            } else if (lvls[i] < 8) {
                                // A talent below the cap that the player cannot afford opens the
                                // shop instead.
                                currentScreen = SCREEN_SHOP;
                            }
                            break;
                        }
                    }
                }
            } else if (currentScreen == SCREEN_DAILY) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnBackHome.contains(tx, ty)) {
                    currentScreen = SCREEN_HOME;
                } else if (retention.isDailyRewardAvailable() && btnDaily1x.contains(tx, ty)) {
                    // A zero return adds nothing and plays no sound.
                    int reward = retention.claimDailyReward(false);
                    if (reward > 0) {
                        walletCoins += reward;
                        saveState();
                        afterSyncUiAction = sound::playCoinJingle;
                    }
                } else if (retention.isDailyRewardAvailable() && btnDaily2x.contains(tx, ty)) {
                    // The 2x claim goes through an ad in mode 2, and the doubled reward is claimed
                    // only when Continue is accepted.
                    if (monetization.canWatchRewardedAd()) {
                        adModeType = 2;
                        adRewardGranted = false;
                        adCountdown = config.interstitialDurationSeconds;
                        currentScreen = SCREEN_AD_INTERSTITIAL;
                    } else {
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Daily rewarded ad limit reached — resets tomorrow!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    for (int i = 0; i < btnDailyQuests.length; i++) {
                        // A tap on a quest claims it only once retention reports it ready; a zero
                        // reward adds nothing.
                        if (btnDailyQuests[i].contains(tx, ty) && retention.isQuestReadyToClaim(i)) {
                            int reward = retention.claimQuest(i);
                            if (reward > 0) {
                                walletCoins += reward;
                                saveState();
                                afterSyncUiAction = sound::playCoinJingle;
                            }
                            break;
                        }
                    }
                }
            } else if (currentScreen == SCREEN_SHOP) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnBackHome.contains(tx, ty)) {
                    currentScreen = SCREEN_HOME;
                } else {
                    // Starter bundle and coin packs set offer and share one purchase flow below;
                    // the no-ads and watch-ad buttons set their own deferred actions.
                    MonetizationManager.CoinPack offer = null;
                    if (btnShopStarter.contains(tx, ty)) {
                        offer = MonetizationManager.STARTER_BUNDLE;
                    } else if (btnShopNoAds.contains(tx, ty)) {
                        afterSyncUiAction = () -> monetization.showNoAdsPurchaseDialog(getContext(), walletCoins, (coinsAwarded, fromAgs) -> {
                            synchronized (simLock) {
                                walletCoins += coinsAwarded;
                                if (fromAgs && coinsAwarded > 0) retention.onIapPurchase(899, "com.zentavel.neonsurvivors.no_ads_forever");
                                saveState();
                            }
                            sound.playLevelUp();
                            syncCloudProgress(true, false);
                        });
                    } else if (btnShopWatchAd.contains(tx, ty)) {
                        if (monetization.canWatchRewardedAd()) {
                            adModeType = 0;
                            adRewardGranted = false;
                            adCountdown = config.interstitialDurationSeconds;
                            currentScreen = SCREEN_AD_INTERSTITIAL;
                        } else {
                            afterSyncUiAction = () -> Toast.makeText(getContext(), "Daily free ad limit reached — resets tomorrow!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        for (int i = 0; i < btnShopPacks.length; i++) {
                            if (btnShopPacks[i].contains(tx, ty)) {
                                offer = MonetizationManager.COIN_PACKS[i];
                                break;
                            }
                        }
                    }
                    if (offer != null) {
                        // The chosen pack is copied to a final local so the lambda can capture it.
                        MonetizationManager.CoinPack chosen = offer;
                        afterSyncUiAction = () -> monetization.showCoinPackPurchaseDialog(getContext(), chosen, (coinsAwarded, fromAgs) -> {
                            synchronized (simLock) {
                                walletCoins += coinsAwarded;
                                // Pack purchases record the pack's priceCents and sku whenever the
                                // callback runs, with no fromAgs check.
                                retention.onIapPurchase(chosen.priceCents, chosen.sku);
                                saveState();
                            }
                            sound.playCoinJingle();
                        });
                    }
                }
            } else if (currentScreen == SCREEN_SETTINGS) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnSetSound.contains(tx, ty)) {
                    // Sound and music flags flip on the sound engine and are then saved with the
                    // rest of the state.
                    sound.setMuted(!sound.isMuted());
                    saveState();
                    consume = true;
                } else if (btnSetMusic.contains(tx, ty)) {
                    sound.setMusicMuted(!sound.isMusicMuted());
                    saveState();
                    consume = true;
                } else if (btnSetHaptics.contains(tx, ty)) {
                    hapticsEnabled = !hapticsEnabled;
                    saveState();
                    // vibrate(25) runs after the lock is released, right after the flag flips.
                    afterSyncUiAction = () -> vibrate(25);
                    consume = true;
                } else if (btnSetPush.contains(tx, ty)) {
                    // Cycles the notification setting, passing unlockedSector to retention.
                    retention.cycleNotifFrequency(unlockedSector);
                    consume = true;
                } else if (btnSetAuth.contains(tx, ty)) {
                    afterSyncUiAction = this::openAuthDialog;
                } else if (btnSetInvite.contains(tx, ty)) {
                    // On success, coinsAwarded (0 if absent) is added under the lock and saved;
                    // errors are ignored.
                    afterSyncUiAction = () -> api.showInviteAndProfileDialog(getContext(), "neon-survivors", "Neon Horde", new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            synchronized (simLock) {
                                walletCoins += response.optInt("coinsAwarded", 0);
                                saveState();
                            }
                        }

                        @Override
                        public void onError(String error) {
                        }
                    });
                } else if (btnSetSync.contains(tx, ty)) {
                    // Manual cloud sync with both flags true, where the purchase flows pass true,
                    // false.
                    afterSyncUiAction = () -> syncCloudProgress(true, true);
                } else if (btnSetSignOut.contains(tx, ty)) {
                    afterSyncUiAction = () -> {
                        // After sign-out the spotlight is reloaded for the current period.
                        api.signOut();
                        loadSpotlight(lbPeriod, false, false);
                        Toast.makeText(getContext(), "Signed out", Toast.LENGTH_SHORT).show();
                    };
                } else if (btnReplayIntro.contains(tx, ty)) {
                    // Replay clears splashMode so the onboarding branch handles taps, and starts
                    // again at step 0.
                    splashMode = false;
                    onboardingStep = 0;
                    currentScreen = SCREEN_ONBOARDING;
                } else if (btnBackHome.contains(tx, ty)) {
                    currentScreen = SCREEN_HOME;
                }
            } else if (currentScreen == SCREEN_AD_INTERSTITIAL) {
                // Ad screen: remove-ads purchase, or Continue once the countdown ends.
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnAdRemoveAds.contains(tx, ty) && !monetization.areAdsRemoved()) {
                    // Captured under the lock; if ads are bought from an interstitial, the
                    // callback sends the view to results.
                    boolean closeInterstitial = adModeType == 5;
                    afterSyncUiAction = () -> monetization.showNoAdsPurchaseDialog(getContext(), walletCoins, (coinsAwarded, fromAgs) -> {
                        synchronized (simLock) {
                            walletCoins += coinsAwarded;
                            if (fromAgs && coinsAwarded > 0) retention.onIapPurchase(899, "com.zentavel.neonsurvivors.no_ads_forever");
                            saveState();
                            if (closeInterstitial) currentScreen = SCREEN_RESULTS;
                        }
                        sound.playLevelUp();
                        syncCloudProgress(true, false);
                    });
                } else if (btnAdContinue.contains(tx, ty) && adCountdown <= 0f) {
                    // Mode 5 is an interstitial with no reward: it is only recorded and the view
                    // goes to results.
                    if (adModeType == 5) {
                    retention.onInterstitialShown();
                    currentScreen = SCREEN_RESULTS;
                    } else {
                        // Bookkeeping runs once per ad: mark the ad watched, tell retention, and
                        // claim it on the server only in an online session, with no callback.
                        if (!adRewardGranted) {
                            adRewardGranted = true;
                            monetization.markRewardedAdWatched();
                            retention.onRewardedAdWatched();
                            if (api.isOnlineSession()) {
                                api.claimRewardedAd(null);
                            }
                        }
                        if (adModeType == 0) {
                            walletCoins += monetization.getRewardedAdCoins();
                            saveState();
                            currentScreen = SCREEN_SHOP;
                            afterSyncUiAction = sound::playCoinJingle;
                        } else if (adModeType == 1) {
                            // Example: with runCoins 40 the wallet gains 40 and sim.runCoins
                            // becomes 80.
                            walletCoins += sim.runCoins;
                            sim.runCoins *= 2;
                            resultsDoubleClaimed = true;
                            saveState();
                            currentScreen = SCREEN_RESULTS;
                            afterSyncUiAction = sound::playCoinJingle;
                        } else if (adModeType == 2) {
                            // claimDailyReward(true) returns the amount added here, and the view
                            // returns to the daily screen.
                            walletCoins += retention.claimDailyReward(true);
                            saveState();
                            currentScreen = SCREEN_DAILY;
                            afterSyncUiAction = sound::playCoinJingle;
                        } else if (adModeType == 3) {
                            // The ad reroll draws new options at no coin cost and reopens the
                            // draft.
                            draftOptions = sim.pickDraftOptions();
                            currentScreen = SCREEN_LEVEL_UP;
                        } else if (adModeType == 4) {
                            // Ad revive returns straight to gameplay.
                            sim.reviveHeroWithNuke();
                            currentScreen = SCREEN_PLAYING;
                        }
                    }
                }
            }
        }
        // The click plays outside the lock, only for branches that set consume.
        if (consume) {
            sound.playClick();
        }
        if (afterSyncUiAction != null) {
            // Runs on the calling thread after simLock is released, so dialogs and toasts never
            // run while the lock is held.
            afterSyncUiAction.run();
        }
        // Returning true for every event keeps the rest of each gesture coming to this view, which
        // the joystick's move and up handling needs.
        return true;
    }

    /*
     * Draws parts of the game's surface view and handles account sign-in. Two sign-in paths feed the
     * API client: an external redirect handler, and an email one-time-code dialog. On success, both
     * merge the cloud coin balance into the local wallet under simLock and save it, then start a cloud
     * sync and a leaderboard reload outside the lock. The canvas helpers share two Paint objects, so
     * each one sets the style, colour and shader it relies on before drawing. Vibration is gated by
     * hapticsEnabled and by the platform level.
     */

    /**
     * Returns at once for any URI the helper does not recognise as its redirect, so it can be
     * handed every incoming link. The wallet merge and save happen inside simLock; the sync,
     * leaderboard reload and toast happen after it is released.
     */
    public void handleOAuthRedirect(Uri uri) {
        if (!GoogleOAuthHelper.isGoogleRedirect(uri)) return;
        Context mainCtx = getContext();
        Toast.makeText(mainCtx, "Completing Google Sign-In...", Toast.LENGTH_SHORT).show();
        GoogleOAuthHelper.handleRedirectUri(uri, prefs, api, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) {
                synchronized (simLock) {
                    walletCoins = Math.max(walletCoins, api.getCloudCoins());
                    saveState();
                }
                syncCloudProgress(true, false);
                loadSpotlight(lbPeriod, true, false);
                Toast.makeText(mainCtx, "Signed in as @" + api.getUsername(), Toast.LENGTH_LONG).show();
            }
            @Override public void onError(String error) {
                Toast.makeText(mainCtx, "Google Sign-In failed: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the account dialog. The provider button starts external sign-in, and the email path
     * uses the send-code button to request a code and the positive button to verify it.
     */
    private void openAuthDialog() {
        final Context mainCtx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(mainCtx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Anso Games Studio Account");

        LinearLayout layout = new LinearLayout(mainCtx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(44, 24, 44, 16);

        // ── Google Sign-In Button ──
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        // dialogHolder is a one-element array so this callback can reach the dialog, which only
        // exists once builder.show() returns at the end of this method.
        LinearLayout googleBtn = GoogleOAuthHelper.buildGoogleButton(mainCtx, new Runnable() {
            @Override public void run() {
                // Dismisses only when sign-in is configured, so otherwise the dialog stays open
                // while startSignIn runs; the null check covers the holder not yet being filled.
                if (dialogHolder[0] != null && GoogleOAuthHelper.isConfigured()) {
                    dialogHolder[0].dismiss();
                }
                GoogleOAuthHelper.startSignIn(mainCtx, prefs);
            }
        });
        layout.addView(googleBtn);

        // ── Divider ──
        TextView divider = new TextView(mainCtx);
        divider.setText("\n— OR SIGN IN WITH EMAIL OTP —");
        divider.setTextColor(Color.rgb(148, 163, 184));
        divider.setTextSize(12f);
        divider.setGravity(Gravity.CENTER);
        layout.addView(divider);

        final EditText etEmail = new EditText(mainCtx);
        etEmail.setHint("Player Email");
        etEmail.setTextColor(Color.WHITE);
        etEmail.setHintTextColor(Color.GRAY);
        etEmail.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(etEmail);

        final EditText etCode = new EditText(mainCtx);
        etCode.setHint("6-Digit Email Code");
        etCode.setTextColor(Color.WHITE);
        etCode.setHintTextColor(Color.GRAY);
        etCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(etCode);

        android.widget.Button btnSendOtp = new android.widget.Button(mainCtx);
        btnSendOtp.setText("Send Verification Code");
        btnSendOtp.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // Trimmed and lowercased with a fixed locale, so case mapping does not change with
                // device language; the only validity check is that an @ is present.
                final String em = etEmail.getText().toString().trim().toLowerCase(Locale.US);
                if (!em.contains("@")) {
                    Toast.makeText(mainCtx, "Enter valid email", Toast.LENGTH_SHORT).show();
                    return;
                }
                api.requestLoginOtp(em, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        Toast.makeText(mainCtx, "6-digit OTP code sent!", Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String err) {
                        // No login possible: register with a username derived from the email
                        String rawUser = em.substring(0, em.indexOf('@')).replaceAll("[^a-zA-Z0-9_]", "");
                        // Names shorter than three characters fall back to runner_ plus a number
                        // from the email hash. The remainder is taken before abs, so the number
                        // lies in 0 to 9999; for example, a hash of -123456 gives -3456, then
                        // 3456.
                        if (rawUser.length() < 3) rawUser = "runner_" + Math.abs(em.hashCode() % 10000);
                        api.requestRegister(em, rawUser, new AgsApiClient.ApiCallback() {
                            @Override public void onSuccess(JSONObject data) {
                                Toast.makeText(mainCtx, "Account created & OTP sent!", Toast.LENGTH_LONG).show();
                            }
                            @Override public void onError(String regErr) {
                                Toast.makeText(mainCtx, regErr, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        layout.addView(btnSendOtp);

        builder.setView(layout);
        // The dialog closes when this button is pressed, before the verify call answers, so
        // success or failure reaches the player only as a toast.
        builder.setPositiveButton("Verify & Connect", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String em = etEmail.getText().toString().trim();
                String tk = etCode.getText().toString().trim();
                api.verifyOtpAndConnect(em, tk, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        synchronized (simLock) {
                            walletCoins = Math.max(walletCoins, api.getCloudCoins());
                            saveState();
                        }
                        syncCloudProgress(true, false);
                        loadSpotlight(lbPeriod, true, false);
                        // Plays the level-up sound only on the email-code path; the redirect path
                        // stays silent.
                        sound.playLevelUp();
                        Toast.makeText(mainCtx, "Connected @" + api.getUsername(), Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String err) {
                        Toast.makeText(mainCtx, err, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", null);
        // Filled only after show() so the sign-in button's callback can dismiss the live dialog.
        dialogHolder[0] = builder.show();
    }

    /**
     * Returns an empty string for null, and the text unchanged when it fits. Otherwise it keeps
     * maxLength-1 characters and adds an ellipsis, so the result is exactly maxLength long; for
     * example, runner_4321 with 6 gives runne…. For maxLength 0 or 1, one character is still kept
     * before the ellipsis.
     */
    private static String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, Math.max(1, maxLength - 1)) + "…";
    }

    /**
     * Draws a crown centred on cx, cy and scaled by size. A seven-point outline with three peaks
     * is filled with a vertical gold gradient and then stroked. A rounded band crosses its base,
     * pearls sit on the peak tips, and three gems sit on the body. Leaves paint in fill style with
     * no shader.
     */
    private void drawKingCrown(Canvas canvas, float cx, float cy, float size) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        // Width and height come from size; size 20 gives w 23 and h 17, so the outer peaks reach
        // 22.08 to either side of cx.
        float w = size * 1.15f;
        float h = size * 0.85f;
        Path p = new Path();
        p.moveTo(cx - w * 0.78f, cy + h * 0.52f);
        p.lineTo(cx - w * 0.96f, cy - h * 0.48f);
        p.lineTo(cx - w * 0.36f, cy + h * 0.04f);
        p.lineTo(cx, cy - h * 0.82f);
        p.lineTo(cx + w * 0.36f, cy + h * 0.04f);
        p.lineTo(cx + w * 0.96f, cy - h * 0.48f);
        p.lineTo(cx + w * 0.78f, cy + h * 0.52f);
        p.close();
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(cx, cy - h, cx, cy + h * 0.60f, Color.rgb(254, 240, 138), Color.rgb(217, 119, 6), Shader.TileMode.CLAMP));
        canvas.drawPath(p, paint);
        // Shader must be cleared here, otherwise the brown outline and the band would also be
        // painted with the gold gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke scales with size but never drops below 1.2; size 8 gives 0.8, which is raised to
        // 1.2.
        paint.setStrokeWidth(Math.max(1.2f, 0.10f * size));
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawPath(p, paint);
        RectF band = new RectF(cx - w * 0.78f, cy + h * 0.34f, cx + w * 0.78f, cy + h * 0.66f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(254, 249, 195));
        canvas.drawCircle(cx - w * 0.96f, cy - h * 0.52f, size * 0.14f, paint);
        canvas.drawCircle(cx, cy - h * 0.86f, size * 0.17f, paint);
        canvas.drawCircle(cx + w * 0.96f, cy - h * 0.52f, size * 0.14f, paint);
        paint.setColor(Color.rgb(244, 63, 94));
        canvas.drawCircle(cx, cy + h * 0.14f, size * 0.16f, paint);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawCircle(cx - w * 0.42f, cy + h * 0.22f, size * 0.11f, paint);
        paint.setColor(Color.rgb(52, 211, 153));
        canvas.drawCircle(cx + w * 0.42f, cy + h * 0.22f, size * 0.11f, paint);
    }

    /**
     * Fills a translucent dark rounded rectangle, then outlines it in the stroke colour. Radius
     * and stroke width scale with ui, and paint is left in stroke style.
     */
    private void drawCard(Canvas canvas, RectF rect, int stroke, float ui) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(232, 14, 20, 40));
        canvas.drawRoundRect(rect, 16f * ui, 16f * ui, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * ui);
        paint.setColor(stroke);
        canvas.drawRoundRect(rect, 16f * ui, 16f * ui, paint);
    }

    /**
     * Gradient runs diagonally from the top-left to the bottom-right corner. It is removed right
     * after the fill so helpers sharing paint draw flat colours again. The label sits 5*ui below
     * centre because drawText places its baseline there.
     */
    private void drawGradientBtn(Canvas canvas, RectF rect, String label, int c1, int c2, float ui) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 14f * ui, 14f * ui, paint);
        paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, rect.centerX(), rect.centerY() + 5f * ui, textPaint);
    }

    /**
     * Card outlined in the accent colour, with white centred text; the 4*ui drop sets the text
     * baseline near the middle.
     */
    private void drawPill(Canvas canvas, RectF rect, String text, int accent, float ui) {
        drawCard(canvas, rect, accent, ui);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(text, rect.centerX(), rect.centerY() + 4f * ui, textPaint);
    }

    /**
     * Same card as drawPill, but the text takes the accent colour and is slightly smaller.
     */
    private void drawDockTab(Canvas canvas, RectF rect, String text, int accent, float ui) {
        drawCard(canvas, rect, accent, ui);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11f * ui);
        textPaint.setColor(accent);
        canvas.drawText(text, rect.centerX(), rect.centerY() + 4f * ui, textPaint);
    }

    /**
     * Uses a green outline and green value text when enabled, and slate otherwise. The title is
     * left-aligned and the value right-aligned, each inset 14*ui from its edge.
     */
    private void drawSettingRow(Canvas canvas, RectF rect, String title, String valText, boolean enabled, float ui) {
        drawCard(canvas, rect, enabled ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105), ui);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12.5f * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(title, rect.left + 14f * ui, rect.centerY() + 4f * ui, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(11.5f * ui);
        textPaint.setColor(enabled ? Color.rgb(16, 185, 129) : Color.rgb(148, 163, 184));
        canvas.drawText(valText, rect.right - 14f * ui, rect.centerY() + 4f * ui, textPaint);
    }

    /**
     * Does nothing when haptics are off or no vibrator exists. Uses VibrationEffect on API 26 and
     * later and the older duration call before that, and swallows any Throwable, so a vibrator
     * failure never escapes into the caller.
     */
    private void vibrate(int ms) {
        if (!hapticsEnabled || vibrator == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(ms);
            }
        } catch (Throwable ignored) {}
    }
}
