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
package com.zentavel.neonsurvivors;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.Toast;
import org.json.JSONObject;

/**
 * SurfaceView render loop, touch controls, and menu/gameplay state machine.
 *
 * Gameplay control is a touch joystick anchored where the player first touches down.
 */
public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {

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
     * Plays click, level-up, gem and coin sounds, and holds the sound and music mute flags that
     * the settings screen toggles.
     */
    private final SoundEngine sound;

    // States: 0 intro, 1 main menu, 2 gameplay, 3 level-up, 4 death,
    // 5 results, 6 talent forge, 7 daily rewards, 8 shop, 9 settings, 10 ad, 11 sectors, 12 champion page
    private int currentScreen = 0;
    /**
     * Read only while currentScreen is 2; the pause branch runs first and returns, so while paused
     * no joystick or other button handling happens.
     */
    private boolean isPaused = false;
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
     * Runs from 0 to 2; Next on steps 0 and 1 advances, and Next on step 2 finishes onboarding and
     * opens the main menu.
     */
    private int onboardingStep = 0;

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
    /**
     * Uptime of the first tap on the exit button; 0 means no exit confirmation is pending.
     */
    private long lastExitTapMs = 0L;

    // Progression state.
    private int walletCoins = 120;
    /**
     * Index 0 to 3 into unlockedHeroes and HordeSimulation.HERO_COSTS; the hero arrows wrap it
     * with modulo 4.
     */
    private int selectedHero = 0;
    /**
     * Only hero 0 starts unlocked; buying a hero sets its entry and saves state.
     */
    private final boolean[] unlockedHeroes = {true, false, false, false};
    /**
     * 1-based sector number; the arrows and tile taps keep it between 1 and unlockedSector.
     */
    private int selectedSector = 1;
    /**
     * Highest playable sector; it caps the Next arrow, rejects locked tiles and sets how far the
     * browser can page.
     */
    private int unlockedSector = 1;
    /**
     * Zero-based page of 15 sectors, so page p shows sectors 15p+1 through 15p+15.
     */
    private int sectorBrowserPage = 0;
    private boolean hapticsEnabled = true;
    /**
     * Holds DAILY, MONTHLY or YEARLY; the champion shortcut resets it to DAILY, and refresh,
     * report and sign-out use its current value.
     */
    private String lbPeriod = "DAILY";
    /**
     * While true, a tap on the refresh button matches nothing and falls through to the later
     * checks.
     */
    private boolean lbLoading = false;
    /**
     * Wall-clock time of the last accepted manual refresh, used for a 15 second throttle.
     */
    private long lastManualLbSyncMs = 0L;
    /**
     * Talent levels capped at 8 by the talent screen; a level costs upgradeBaseCoins times
     * (current level + 1).
     */
    private int upgMight = 0, upgArmor = 0, upgSpeed = 0, upgMagnet = 0, upgGreed = 0, upgRegen = 0;
    /**
     * Weapon upgrade ids shown on the three level-up cards; card i applies draftOptions[i].
     */
    private int[] draftOptions = {0, 1, 2};
    /**
     * Set after the results double is granted, so the double button then stops matching.
     */
    private boolean resultsDoubleClaimed = false;

    // Ads.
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

    // Touch joystick state; the owning pointer id is tracked to allow multitouch.
    private int joyPointerId = -1;
    /**
     * Point where the owning pointer went down.
     */
    private float joyOriginX = 0f, joyOriginY = 0f;
    /**
     * Latest position of the owning pointer, updated from ACTION_MOVE events.
     */
    private float joyCurX = 0f, joyCurY = 0f;

    // Hit rects for on-screen buttons.
    private final RectF btnPlay = new RectF();
    private final RectF btnUnlockHero = new RectF();
    private final RectF btnHeroPrev = new RectF(), btnHeroNext = new RectF();
    private final RectF btnSectorPrev = new RectF(), btnSectorNext = new RectF(), btnSectorBrowse = new RectF();
    private final RectF btnHomeChampFlash = new RectF(), btnHomeDaily = new RectF(), btnHomeAccount = new RectF(), btnHomeShop = new RectF();
    private final RectF btnDockTalents = new RectF(), btnDockStore = new RectF(), btnDockDaily = new RectF(), btnDockSettings = new RectF();
    private final RectF btnSubBack = new RectF();
    private final RectF btnSubAdBanner = new RectF();
    /**
     * One tile per sector on the current browser page; tile i maps to sector sectorBrowserPage *
     * 15 + 1 + i.
     */
    private final RectF[] btnSectorTiles = new RectF[15];
    private final RectF btnSectorPagePrev = new RectF(), btnSectorPageNext = new RectF(), btnSectorDeploy = new RectF();
    private final RectF btnLbRefresh = new RectF();
    /**
     * Tab order matches the periods array below: DAILY, MONTHLY, YEARLY.
     */
    private final RectF[] btnLbTabs = {new RectF(), new RectF(), new RectF()};
    private final RectF btnLbSignIn = new RectF();
    private final RectF btnLbEditMsg = new RectF();
    private final RectF btnLbReportMsg = new RectF();
    private final RectF btnPauseRun = new RectF(), btnExitRun = new RectF();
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
    private final RectF btnDaily1x = new RectF(), btnDaily2x = new RectF();
    /**
     * Button i claims quest index i through retention.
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
    private final RectF btnReplayIntro = new RectF();
    private final RectF btnBackHome = new RectF();
    private final RectF btnAdContinue = new RectF(), btnAdRemoveAds = new RectF();
    private final RectF btnOnboardNext = new RectF(), btnOnboardSkip = new RectF();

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
            if (currentScreen == 2 && isPaused) {
                // Non-down events are swallowed with an early return, so neither the click nor a
                // deferred action runs.
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnPauseResume.contains(tx, ty)) {
                    isPaused = false;
                } else if (btnPauseRestart.contains(tx, ty)) {
                    startNewRun();
                } else if (btnPauseExit.contains(tx, ty)) {
                    isPaused = false;
                    currentScreen = 1;
                }
                return true;
            }
            // Champion page: back, ad banner, leaderboard refresh, sign-in, message edit and
            // report, and the period tabs.
            if (currentScreen == 12) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnSubBack.contains(tx, ty)) {
                    currentScreen = 1;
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
                        // No callback is passed, and the toast appears right away whatever the
                        // request's outcome.
                        api.reportChampionMessage(reportPeriod, "player_report", null);
                        Toast.makeText(getContext(), "Champion message reported for review.", Toast.LENGTH_SHORT).show();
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
            } else if (currentScreen == 11) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnSubBack.contains(tx, ty)) {
                    currentScreen = 1;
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
                        currentScreen = 1;
                    }
                } else {
                    // Example: page 2 starts at sector 31, so tile 4 is sector 35.
                    int firstSector = sectorBrowserPage * 15 + 1;
                    for (int i = 0; i < 15; i++) {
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
            } else if (currentScreen == 0 && !splashMode) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnOnboardNext.contains(tx, ty)) {
                    // Steps 0 and 1 advance; on step 2 Next behaves like Skip.
                    if (onboardingStep < 2) {
                        onboardingStep++;
                    } else {
                        onboardingDone = true;
                        saveState();
                        currentScreen = 1;
                    }
                    consume = true;
                } else if (btnOnboardSkip.contains(tx, ty)) {
                    onboardingDone = true;
                    saveState();
                    currentScreen = 1;
                    consume = true;
                }
            } else if (currentScreen == 1) {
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
                        currentScreen = 8;
                    }
                } else if (btnHeroPrev.contains(tx, ty)) {
                    // Adding 3 modulo 4 steps back one hero without going negative: 0 becomes 3.
                    selectedHero = (selectedHero + 3) % 4;
                    saveState();
                    consume = true;
                } else if (btnHeroNext.contains(tx, ty)) {
                    selectedHero = (selectedHero + 1) % 4;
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
                    currentScreen = 11;
                    consume = true;
                } else if (btnHomeChampFlash.contains(tx, ty)) {
                    // The champion shortcut always opens the DAILY period, whatever tab was shown
                    // last.
                    lbPeriod = "DAILY";
                    afterSyncUiAction = this::openLeaderboard;
                    consume = true;
                } else if (btnHomeDaily.contains(tx, ty) || btnDockDaily.contains(tx, ty)) {
                    currentScreen = 7;
                    consume = true;
                } else if (btnHomeShop.contains(tx, ty) || btnDockStore.contains(tx, ty)) {
                    currentScreen = 8;
                    consume = true;
                } else if (btnDockTalents.contains(tx, ty)) {
                    currentScreen = 6;
                    consume = true;
                } else if (btnDockSettings.contains(tx, ty)) {
                    currentScreen = 9;
                    consume = true;
                } else if (btnHomeAccount.contains(tx, ty)) {
                    // A logged-in player goes to settings; otherwise the auth dialog opens after
                    // the lock is released.
                    if (api.isLoggedIn()) {
                        currentScreen = 9;
                        consume = true;
                    } else {
                        afterSyncUiAction = this::openAuthDialog;
                        consume = true;
                    }
                }
            } else if (currentScreen == 2) {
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
                        currentScreen = 1;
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
                    if (event.getPointerId(idx) == joyPointerId) {
                        joyPointerId = -1;
                    }
                }
            } else if (currentScreen == 3) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                boolean picked = false;
                for (int i = 0; i < 3; i++) {
                    // The length check keeps a shorter options array from being indexed past its
                    // end.
                    if (i < draftOptions.length && btnDraftCards[i].contains(tx, ty)) {
                        sim.applyWeaponUpgrade(draftOptions[i]);
                        currentScreen = 2;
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
                        currentScreen = 10;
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
            } else if (currentScreen == 4) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnReviveAd.contains(tx, ty) && monetization.canWatchRewardedAd()) {
                    adModeType = 4;
                    adRewardGranted = false;
                    adCountdown = config.interstitialDurationSeconds;
                    currentScreen = 10;
                } else if (btnReviveCoins.contains(tx, ty)) {
                    // Coin revive deducts the cost, saves, revives through the simulation and
                    // returns straight to gameplay.
                    int rc = monetization.getReviveCoinsCost();
                    if (walletCoins >= rc) {
                        walletCoins -= rc;
                        saveState();
                        sim.reviveHeroWithNuke();
                        currentScreen = 2;
                    } else {
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Need " + rc + " AGS!", Toast.LENGTH_SHORT).show();
                    }
                } else if (btnReviveEnd.contains(tx, ty)) {
                    finishRun(false);
                }
            } else if (currentScreen == 5) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                // The double reward needs a rewarded ad and is offered only once per results
                // screen.
                if (btnResDouble.contains(tx, ty) && !resultsDoubleClaimed && monetization.canWatchRewardedAd()) {
                    adModeType = 1;
                    adRewardGranted = false;
                    adCountdown = config.interstitialDurationSeconds;
                    currentScreen = 10;
                } else if (btnResAgain.contains(tx, ty)) {
                    startNewRun();
                } else if (btnResMenu.contains(tx, ty)) {
                    currentScreen = 1;
                }
            } else if (currentScreen == 6) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnBackHome.contains(tx, ty)) {
                    currentScreen = 1;
                } else {
                    // Snapshot of the levels so the cost and cap checks use a single index; the
                    // matching field is then raised through the if/else chain.
                    int[] lvls = {upgMight, upgArmor, upgSpeed, upgMagnet, upgGreed, upgRegen};
                    for (int i = 0; i < 6; i++) {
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
                                currentScreen = 8;
                            }
                            break;
                        }
                    }
                }
            } else if (currentScreen == 7) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnBackHome.contains(tx, ty)) {
                    currentScreen = 1;
                } else if (retention.isDailyRewardAvailable() && btnDaily1x.contains(tx, ty)) {
                    // A zero return adds nothing and plays no sound.
                    int gGain = retention.claimDailyReward(false);
                    if (gGain > 0) {
                        walletCoins += gGain;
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
                        currentScreen = 10;
                    } else {
                        afterSyncUiAction = () -> Toast.makeText(getContext(), "Daily rewarded ad limit reached — resets tomorrow!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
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
            } else if (currentScreen == 8) {
                if (action != MotionEvent.ACTION_DOWN) return true;
                if (btnBackHome.contains(tx, ty)) {
                    currentScreen = 1;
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
                            currentScreen = 10;
                        } else {
                            afterSyncUiAction = () -> Toast.makeText(getContext(), "Daily free ad limit reached — resets tomorrow!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        for (int i = 0; i < 4; i++) {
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
            } else if (currentScreen == 9) {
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
                    currentScreen = 0;
                } else if (btnBackHome.contains(tx, ty)) {
                    currentScreen = 1;
                }
            } else if (currentScreen == 10) {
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
                            if (closeInterstitial) currentScreen = 5;
                        }
                        sound.playLevelUp();
                        syncCloudProgress(true, false);
                    });
                } else if (btnAdContinue.contains(tx, ty) && adCountdown <= 0f) {
                    // Mode 5 is an interstitial with no reward: it is only recorded and the view
                    // goes to results.
                    if (adModeType == 5) {
                    retention.onInterstitialShown();
                    currentScreen = 5;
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
                            currentScreen = 8;
                            afterSyncUiAction = sound::playCoinJingle;
                        } else if (adModeType == 1) {
                            // Example: with runCoins 40 the wallet gains 40 and sim.runCoins
                            // becomes 80.
                            walletCoins += sim.runCoins;
                            sim.runCoins *= 2;
                            resultsDoubleClaimed = true;
                            saveState();
                            currentScreen = 5;
                            afterSyncUiAction = sound::playCoinJingle;
                        } else if (adModeType == 2) {
                            // claimDailyReward(true) returns the amount added here, and the view
                            // returns to the daily screen.
                            int extra = retention.claimDailyReward(true);
                            walletCoins += extra;
                            saveState();
                            currentScreen = 7;
                            afterSyncUiAction = sound::playCoinJingle;
                        } else if (adModeType == 3) {
                            // The ad reroll draws new options at no coin cost and reopens the
                            // draft.
                            draftOptions = sim.pickDraftOptions();
                            currentScreen = 3;
                        } else if (adModeType == 4) {
                            // Ad revive returns straight to gameplay.
                            sim.reviveHeroWithNuke();
                            currentScreen = 2;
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

}
