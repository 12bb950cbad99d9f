/*
 * Drives the game view through GameHarness taps, drags and frame steps, then checks the screen
 * number, view and simulation fields read by name, and the saved preferences. Most tests call
 * launchHome and then play, and steer the run by writing simulation fields inside lock() before
 * letting frames advance. dieSoon and levelUpSoon push the run into the death or draft screens,
 * and ad flows pass through screen 10 and come back through watchAd. Several coin asserts assume a
 * wallet of 120 at the start of a run, since the reroll, revive and victory checks subtract from
 * or add to that figure.
 */
package com.zentavel.neonsurvivors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** Home, sector browser, a run, the level-up draft, death and the run's end, played by taps. */
public class HomeAndRunTest extends GameHarness {

    private GameConfig config() {
        // Reads the view's config object by name; tests change its timings in place so that ads
        // finish within a second.
        return get(view, "config");
    }

    /** Precondition: a deadly enemy sits on a hero with 1 HP. */
    private void dieSoon() {
        HordeSimulation s = sim();
        synchronized (lock()) {
            s.hp = 1f;
            s.invulnTimer = 0f;
            HordeSimulation.Enemy e = new HordeSimulation.Enemy();
            e.x = s.px;
            e.y = s.py;
            e.radius = 20f;
            // Damage of 100 against 1 HP kills on first contact, and a million HP keeps the hero's
            // weapons from clearing the enemy before it touches.
            e.dmg = 100f;
            e.maxHp = e.hp = 1e6f;
            s.enemies.add(e);
        }
        // Waits until the run screen (2) is left, either for the revive offer (4) or straight for
        // results (5) once the revive is spent; the two extra frames let the new screen lay out
        // its buttons.
        until(() -> screen() != 2, 4000);
        frames(2);
    }

    /** Starts a run; precondition: no natural level-up (about 4 s in) interrupts the test. */
    private void play() {
        tap("btnPlay");
        await(2);
        synchronized (lock()) {
            // 1 << 20 is 1,048,576 XP, far beyond what a short test earns, so no draft opens on
            // its own.
            sim().xpNext = 1 << 20;
        }
    }

    /** Hero arrows wrap; a hero is bought with enough coins, else a toast and the shop. */
    @Test
    public void heroArrowsWrapAndUnlockPaysOrOpensShop() {
        prefs().edit().putInt("wallet_coins", 400).commit();
        launchHome();
        // Stepping back from hero 0 wraps to index 3, and one step forward returns to 0.
        tap("btnHeroPrev");
        assertEquals(3, (int) get(view, "selectedHero"));
        tap("btnHeroNext");
        assertEquals(0, (int) get(view, "selectedHero"));
        tap("btnHeroNext");
        // Hero 1 is still locked, so the play button's rectangle is empty, which is how the view
        // hides it.
        assertTrue(this.<RectF>get(view, "btnPlay").isEmpty());
        tap("btnUnlockHero");
        assertEquals(400 - HordeSimulation.HERO_COSTS[1], wallet());
        assertTrue(prefs().getBoolean("hero_unlocked_1", false));
        // The unlock button's rectangle is only cleared when the next frame is drawn.
        frames(1);
        assertTrue(this.<RectF>get(view, "btnUnlockHero").isEmpty());

        tap("btnHeroNext");
        tap("btnUnlockHero");
        // The purchase left 80 coins (400 minus HERO_COSTS[1]), so the toast names the shortfall
        // against hero 2's price, and the view opens screen 8, the shop, without charging
        // anything.
        assertEquals("Need " + (HordeSimulation.HERO_COSTS[2] - 80) + " more AGS!", lastToast());
        assertEquals(8, screen());
        assertEquals(80, wallet());
        assertFalse(prefs().getBoolean("hero_unlocked_2", false));
    }

    /** Sector arrows stop at the unlocked sector; champion, daily and dock open screens. */
    @Test
    public void sectorArrowsCappedAndShortcutsOpenTheirScreens() {
        prefs().edit().putInt("unlocked_sector", 2).putInt("selected_sector", 1).commit();
        launchHome();
        // Sector 2 is the highest unlocked, so the second forward tap changes nothing, and the
        // selection is saved to preferences at once.
        tap("btnSectorNext");
        tap("btnSectorNext");
        assertEquals(2, prefs().getInt("selected_sector", 0));
        tap("btnSectorPrev");
        // Likewise, the second back tap stops at sector 1.
        tap("btnSectorPrev");
        assertEquals(1, (int) get(view, "selectedSector"));

        String[] buttons = {"btnHomeChampFlash", "btnHomeDaily", "btnHomeShop",
            "btnDockTalents", "btnDockStore", "btnDockDaily", "btnDockSettings"};
        // Expected screen for each button, index for index; shop and store share 8, and both daily
        // buttons share 7.
        int[] screens = {12, 7, 8, 6, 8, 7, 9};
        for (int i = 0; i < buttons.length; i++) {
            tap(buttons[i]);
            assertEquals(buttons[i], screens[i], screen());
            activity.onBackPressed();
            // Back returns home before the next button is tapped, and the wait lets that screen
            // settle.
            await(1);
        }
    }

    /** Pages, a locked tile's toast, choosing a tile, deploying into that sector. */
    @Test
    public void sectorBrowserPagesLockedTileChoiceAndDeploy() {
        prefs().edit().putInt("unlocked_sector", 3).putInt("selected_sector", 1).commit();
        launchHome();
        tap("btnSectorBrowse");
        assertEquals(11, screen());
        // Four forward taps stop at page 2, so the last page caps the count; three back taps then
        // settle on page 0.
        for (int i = 0; i < 4; i++) tap("btnSectorPageNext");
        assertEquals(2, (int) get(view, "sectorBrowserPage"));
        tap("btnSectorPagePrev");
        tap("btnSectorPagePrev");
        tap("btnSectorPagePrev");
        assertEquals(0, (int) get(view, "sectorBrowserPage"));

        // On page 0, tile indices count from sector 1, so index 3 is sector 4, one past the
        // unlocked sector 3, and the selection stays put.
        tap("btnSectorTiles", 3);
        assertEquals("Clear Sector 3 to unlock Sector 4!", lastToast());
        assertEquals(1, (int) get(view, "selectedSector"));
        tap("btnSectorTiles", 2);
        // Index 2 selects sector 3, which is saved immediately.
        assertEquals(3, prefs().getInt("selected_sector", 0));
        tap("btnSectorDeploy");
        assertEquals(2, screen());
        // Deploy starts the run in the chosen sector rather than in sector 1.
        assertEquals(3, sim().sectorNumber);
    }

    /** The joystick moves the hero; pause freezes; resume, restart and exit; back key. */
    @Test
    public void joystickMovesHeroPauseModalAndBackKey() {
        launchHome();
        play();
        float x0 = sim().px;
        float y0 = sim().py;
        // A 120-pixel rightward drag over 0.6 s acts as the joystick; the hero must gain more than
        // 30 in x while y moves by less than 5.
        drag(400, 900, 520, 900, 0.6);
        assertTrue(sim().px > x0 + 30);
        assertEquals(y0, sim().py, 5f);

        tap("btnPauseRun");
        assertTrue(get(view, "isPaused"));
        float t = sim().totalRunTime;
        frames(5);
        // Paused frames must not add even a fraction to the run clock, so the expected difference
        // is zero.
        assertEquals(t, sim().totalRunTime, 0f);
        tap("btnPauseResume");
        frames(5);
        assertTrue(sim().totalRunTime > t);

        // The back key also pauses a running game.
        activity.onBackPressed();
        assertTrue(get(view, "isPaused"));
        frames(1);
        tap("btnPauseRestart");
        assertFalse(get(view, "isPaused"));
        // Restart builds a fresh run: its clock falls below the value saved before, and the hero
        // is back at x 0.
        assertTrue(sim().totalRunTime < t);
        assertEquals(0f, sim().px, 0f);

        activity.onBackPressed();
        // The first back pauses and the second resumes, so the run is unpaused again.
        activity.onBackPressed();
        assertFalse(get(view, "isPaused"));
        tap("btnPauseRun");
        tap("btnPauseExit");
        assertEquals(1, screen());
    }

    /** One tap on X only warns; a second tap within 2.5 s leaves the run. */
    @Test
    public void exitNeedsDoubleTapWithinWindow() {
        launchHome();
        play();
        tap("btnExitRun");
        assertEquals("Tap X again to quit run", lastToast());
        assertEquals(2, screen());
        // Three seconds exceed the 2.5 s window, so this tap only warns again and opens a new
        // window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        tap("btnExitRun");
        assertEquals(2, screen());
        // Two seconds later this tap falls inside the window opened by the previous tap, so the
        // run ends and home (1) shows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        tap("btnExitRun");
        assertEquals(1, screen());
    }

    /** A pick upgrades that weapon; reroll for coins, refused when short; ad reroll. */
    @Test
    public void levelUpPickAndRerolls() {
        launchHome();
        config().interstitialDurationSeconds = 1f;
        play();
        levelUpSoon();
        int[] options = get(view, "draftOptions");
        // Records the weapon offered on the second card and its level, so the pick can be checked
        // to raise exactly that weapon by one.
        int w = options[1];
        int before = sim().weaponLevels[w];
        tap("btnDraftCards", 1);
        assertEquals(2, screen());
        assertEquals(before + 1, sim().weaponLevels[w]);

        levelUpSoon();
        int[] first = get(view, "draftOptions");
        tap("btnDraftRerollCoins");
        assertEquals(3, screen());
        // The reroll charges 15 from a wallet of 120 and produces a new options array, while the
        // draft (3) stays open.
        assertEquals(120 - 15, prefs().getInt("wallet_coins", 0));
        assertNotSame(first, get(view, "draftOptions"));

        // Drops the wallet below the reroll price so that the next paid reroll is refused.
        synchronized (lock()) {
            set(view, "walletCoins", 10);
        }
        int[] kept = get(view, "draftOptions");
        tap("btnDraftRerollCoins");
        assertEquals("Need 15 AGS!", lastToast());
        assertEquals(10, wallet());
        // A refused reroll keeps the same options array instance.
        assertSame(kept, get(view, "draftOptions"));

        tap("btnDraftRerollAd");
        assertEquals(10, screen());
        // The ad screen's continue button stays hidden until the ad has run.
        assertTrue(this.<RectF>get(view, "btnAdContinue").isEmpty());
        watchAd();
        assertEquals(3, screen());
        assertNotSame(kept, get(view, "draftOptions"));
        assertEquals(1, prefs().getInt("ads_rewarded_today", 0));
        // An ad reroll counts one rewarded ad for the day and costs no coins.
        assertEquals(10, wallet());
    }

    /** Revive for coins (once per run), through an ad, or end the run and bank it. */
    @Test
    public void deathReviveForCoinsOrAdOrEndRun() {
        launchHome();
        config().interstitialDurationSeconds = 1f;
        // An interval of 100 runs keeps an interstitial from landing on any run end in this test.
        config().interstitialEveryRuns = 100;
        play();
        dieSoon();
        assertEquals(4, screen());
        tap("btnReviveCoins");
        assertEquals(2, screen());
        // The coin revive costs 30 from 120 and refills HP to the maximum.
        assertEquals(120 - 30, wallet());
        assertEquals(sim().maxHp, sim().hp, 0f);
        assertTrue(sim().reviveUsed);
        dieSoon();
        // With the revive used, the next death skips the offer and goes straight to results.
        assertEquals(5, screen());

        tap("btnResAgain");
        await(2);
        dieSoon();
        tap("btnReviveAd");
        assertEquals(10, screen());
        watchAd();
        assertEquals(2, screen());
        assertEquals(sim().maxHp, sim().hp, 0f);
        assertEquals(1, prefs().getInt("ads_rewarded_today", 0));

        tap("btnPauseRun");
        tap("btnPauseRestart");
        synchronized (lock()) {
            // Seeds the run coins so that banking has a known lower bound; the assert below allows
            // only for more coins picked up before death.
            sim().runCoins = 42;
        }
        dieSoon();
        // The expected bank is read after death, because coins gathered up to then are banked too.
        int banked = wallet() + sim().runCoins;
        assertTrue(sim().runCoins >= 42);
        tap("btnReviveEnd");
        assertEquals(5, screen());
        assertEquals(banked, prefs().getInt("wallet_coins", 0));
        // Ending from the revive offer counts as a defeat, not a victory.
        assertFalse(get(view, "victoryAchieved"));
    }

    /** Victory after maxWaveCount waves: stars, next sector, bank and bests, ad double. */
    @Test
    public void victoryGivesStarsNextSectorBanksAndDoubles() {
        launchHome();
        config().interstitialDurationSeconds = 1f;
        play();
        HordeSimulation s = sim();
        synchronized (lock()) {
            // Puts the run at its last wave with the wave timer run out, the boss already spawned
            // and no enemies left, so the next frames end the run as a victory.
            s.kills = 7;
            s.score = 500;
            s.enemies.clear();
            s.wave = config().maxWaveCount;
            s.elapsedWaveTime = config().waveDurationSeconds;
            set(s, "bossSpawnedThisWave", true);
        }
        await(5);
        assertTrue(get(view, "victoryAchieved"));
        // A win on sector 1 stores three stars in the JSON map and unlocks sector 2.
        assertEquals("{\"1\":3}", prefs().getString("sector_stars_json", ""));
        assertEquals(2, prefs().getInt("unlocked_sector", 0));
        int run = s.runCoins;
        // Run coins include at least one wave's base payment plus sector 1's bonus.
        assertTrue(run >= config().baseCoinsPerWave + HordeSimulation.getSectorDef(1).bonusCoins);
        assertEquals(120 + run, prefs().getInt("wallet_coins", 0));
        assertEquals(500, prefs().getInt("best_score", 0));
        assertEquals(7, prefs().getInt("best_kills", 0));

        tap("btnResDouble");
        assertEquals(10, screen());
        watchAd();
        assertEquals(5, screen());
        // The ad doubles the banked amount, so the wallet now holds 120 plus twice the run coins;
        // the double button vanishes after the next frame.
        assertEquals(120 + 2 * run, prefs().getInt("wallet_coins", 0));
        frames(1);
        assertTrue(this.<RectF>get(view, "btnResDouble").isEmpty());

        tap("btnResMenu");
        assertEquals(1, screen());
        tap("btnSectorNext");
        // Back home, the newly unlocked sector 2 is now reachable.
        assertEquals(2, (int) get(view, "selectedSector"));
    }

    /** With one run already counted, ends the next run, which lands on the interstitial. */
    private void endRunOnInterstitial() {
        // The counter records one run as already ended, so the run ended here is the one that
        // brings the break.
        prefs().edit().putInt("ads_runs_counter", 1).commit();
        launchHome();
        play();
        dieSoon();
        tap("btnReviveEnd");
        assertEquals(10, screen());
    }

    /** Every interstitialEveryRuns-th run ends on a timed sponsored break. */
    @Test
    public void interstitialEverySecondRunCountsDownThenContinues() {
        endRunOnInterstitial();
        // The view is in ad mode 5, and this mode offers the remove-ads button.
        assertEquals(5, (int) get(view, "adModeType"));
        assertFalse(this.<RectF>get(view, "btnAdRemoveAds").isEmpty());
        wait(1.0);
        frames(1);
        // After one second the continue button is still hidden, so the countdown is not yet over.
        assertTrue(this.<RectF>get(view, "btnAdContinue").isEmpty());
        watchAd();
        assertEquals(5, screen());
        // Finishing the break records one interstitial shown.
        assertEquals(1, prefs().getInt("ret_interstitials", 0));

        tap("btnResAgain");
        await(2);
        dieSoon();
        tap("btnReviveEnd");
        // The next run's end lands straight on results, because the break reset the count.
        assertEquals(5, screen());
    }

    /** No-Ads bought for money from the interstitial credits its bonus, hides the banner, shows results. */
    @Test
    public void removeAdsFromInterstitialForMoney() {
        endRunOnInterstitial();
        int before = wallet();
        tap("btnAdRemoveAds");
        // The purchase dialog's button is pressed by its label.
        press("Unlock for $8.99");
        assertEquals(5, screen());
        // The purchase adds a bonus of 150 coins, records 899 cents spent and hides the banner at
        // once.
        assertEquals(before + 150, wallet());
        assertTrue(prefs().getBoolean("iap_ads_removed", false));
        assertEquals(899, prefs().getInt("ret_iap_cents", 0));
        assertEquals(View.GONE, banner().getVisibility());
    }
}
