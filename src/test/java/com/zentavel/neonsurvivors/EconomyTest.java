package com.zentavel.neonsurvivors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.View;
import org.junit.Test;

/** Talents, daily streak and quests, and the shop, played by taps. */
public class EconomyTest extends GameHarness {

    private void fastAds() {
        this.<GameConfig>get(view, "config").interstitialDurationSeconds = 1f;
    }

    private void press(int button) {
        ((AlertDialog) lastDialog()).getButton(button).performClick();
        lastDialog();
    }

    /** A level costs upgradeBaseCoins * (level + 1), stops at 8, opens the shop when short. */
    @Test
    public void talentsCostCapShopAndNextRun() {
        prefs().edit().putInt("wallet_coins", 500).putInt("upg_armor", 8).putInt("upg_speed", 6).commit();
        launchHome();
        tap("btnDockTalents");
        tap("btnTalents", 0);
        tap("btnTalents", 0);
        assertEquals(2, prefs().getInt("upg_might", 0));
        assertEquals(500 - 35 - 70, wallet());
        tap("btnTalents", 1);
        assertEquals(8, prefs().getInt("upg_armor", 0));
        assertEquals(395, wallet());
        tap("btnTalents", 2);
        assertEquals(395 - 35 * 7, wallet());
        assertEquals(6, screen());
        tap("btnTalents", 2);
        assertEquals(8, screen());
        assertEquals(7, prefs().getInt("upg_speed", 0));
        assertEquals(150, wallet());

        activity.onBackPressed();
        await(1);
        tap("btnPlay");
        await(2);
        assertEquals(1f + 2 * 0.14f + 0.10f, sim().mightMult, 1e-4f);
        assertEquals(110f + 8 * 16f, sim().maxHp, 0f);
        assertEquals(235f * (1f + 7 * 0.08f), sim().moveSpeed, 1e-3f);
    }

    /** The streak reward once a day; the next day's doubled through an ad. */
    @Test
    public void dailyStreakOncePerDayAndDoubledByAd() {
        launchHome();
        tap("btnHomeDaily");
        RectF claim = new RectF(this.<RectF>get(view, "btnDaily1x"));
        tap("btnDaily1x");
        assertEquals(120 + RetentionEngine.STREAK_REWARDS[0], wallet());
        assertEquals(1, prefs().getInt("ret_streak_cur", 0));
        frames(1);
        assertTrue(this.<RectF>get(view, "btnDaily1x").isEmpty());
        tap(claim.centerX(), claim.centerY());
        frames(1);
        assertEquals(145, wallet());

        closeGame();
        String yesterday = RetentionEngine.localDayKey(-1);
        prefs().edit().putString("ret_daily_claimed_day", yesterday)
                .putString("ret_last_streak_day", yesterday).commit();
        launchHome();
        fastAds();
        tap("btnHomeDaily");
        tap("btnDaily2x");
        assertEquals(10, screen());
        assertEquals(145, wallet());
        watchAd();
        assertEquals(7, screen());
        assertEquals(145 + 2 * RetentionEngine.STREAK_REWARDS[1], prefs().getInt("wallet_coins", 0));
        assertEquals(2, prefs().getInt("ret_streak_cur", 0));
    }

    /** Reaching level 5 in a run fills a quest, claimed once from the daily screen. */
    @Test
    public void questFilledByRunThenClaimedOnce() {
        launchHome();
        tap("btnPlay");
        await(2);
        synchronized (lock()) {
            sim().level = 4;
        }
        levelUpSoon();
        tap("btnDraftCards", 0);
        tap("btnPauseRun");
        tap("btnPauseExit");
        tap("btnHomeDaily");
        tap("btnDailyQuests", 2);
        assertEquals(120, wallet());
        tap("btnDailyQuests", 1);
        assertEquals(120 + RetentionEngine.QUEST_REWARDS[1], wallet());
        assertTrue(prefs().getBoolean("ret_q_claim_1", false));
        tap("btnDailyQuests", 1);
        assertEquals(150, prefs().getInt("wallet_coins", 0));
    }

    /** Packs through checkout credit and record; No-Ads for coins, refused when short. */
    @Test
    public void coinPacksCheckoutAndNoAdsForCoinsHidesBanner() {
        launchHome();
        assertEquals(View.VISIBLE, banner().getVisibility());
        tap("btnHomeShop");
        tap("btnShopPacks", 1);
        assertEquals(120, wallet());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(640, prefs().getInt("wallet_coins", 0));
        assertEquals(1, prefs().getInt("ret_iap_count", 0));
        assertEquals(499, prefs().getInt("ret_iap_cents", 0));

        tap("btnShopNoAds");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Need 560 more AGS!", lastToast());
        assertEquals(640, wallet());
        assertEquals(View.VISIBLE, banner().getVisibility());

        tap("btnShopPacks", 2);
        press(DialogInterface.BUTTON_POSITIVE);
        tap("btnShopNoAds");
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1790 - 1200, prefs().getInt("wallet_coins", 0));
        assertTrue(prefs().getBoolean("iap_ads_removed", false));
        assertEquals(View.GONE, banner().getVisibility());
        assertEquals(2, prefs().getInt("ret_iap_count", 0));
    }

    /** Free coins through a rewarded ad while under the daily cap, refused past it. */
    @Test
    public void freeCoinsAdWithinDailyCap() {
        prefs().edit().putString("ads_reward_day", RetentionEngine.localDayKey(0))
                .putInt("ads_rewarded_today", 5).commit();
        launchHome();
        fastAds();
        tap("btnDockStore");
        tap("btnShopWatchAd");
        assertEquals(10, screen());
        watchAd();
        assertEquals(8, screen());
        assertEquals(140, prefs().getInt("wallet_coins", 0));
        assertEquals(6, prefs().getInt("ads_rewarded_today", 0));

        tap("btnShopWatchAd");
        assertEquals("Daily free ad limit reached — resets tomorrow!", lastToast());
        assertEquals(8, screen());
        assertEquals(140, wallet());
    }
}
