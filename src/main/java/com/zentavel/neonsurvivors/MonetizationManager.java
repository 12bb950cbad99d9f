/*
 * Tracks ad pacing and daily rewarded-ad limits in SharedPreferences, and shows dialog-based
 * checkout flows for removing ads and buying coin packs. The constructor loads the saved flag and
 * counters, resets the rewarded count when the stored day key is not today, and pushes the
 * ads-removed flag to AgsAdMobHelper. Every method that changes state writes all four persisted
 * fields together through saveState. The purchase dialogs never touch a coin balance themselves;
 * they report a signed coin change through PurchaseCallback for the caller to apply. Caps,
 * intervals, costs and price labels all come from GameConfig.
 */
package com.zentavel.neonsurvivors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Ad pacing, rewarded-ad daily caps and simulated Play Checkout dialogs for the in-app SKUs. */
public class MonetizationManager {
    private final SharedPreferences prefs;
    private final GameConfig config;

    /**
     * Once true it is never set back to false by this class, and it is persisted under
     * "iap_ads_removed".
     */
    private boolean adsRemoved;
    /**
     * Rewarded ads counted for the day held in lastRewardDay; only meaningful while that day key
     * matches today.
     */
    private int rewardedToday;
    private String lastRewardDay;
    /**
     * Completed runs since the last interstitial, reset to 0 when one is due or ads are removed.
     */
    private int runsSinceAd;

    public interface PurchaseCallback {
        /**
         * coins is a signed delta: positive for bonuses and packs, negative when the no-ads pass
         * is paid from the wallet, so the caller adds it as is.
         */
        void onCoinsGranted(int coins, boolean unlockedNoAds);
    }

    /**
     * Immutable catalog entry; priceCents mirrors priceLabel in cents, e.g. 199 for "$1.99", and
     * an empty badge means no badge.
     */
    public static class CoinPack {
        public final String sku;
        public final String title;
        public final String subtitle;
        public final int agcAmount;
        public final String priceLabel;
        public final String badge;
        public final int priceCents;

        public CoinPack(String sku, String title, String subtitle, int agcAmount, String priceLabel, String badge, int priceCents) {
            this.sku = sku;
            this.title = title;
            this.subtitle = subtitle;
            this.agcAmount = agcAmount;
            this.priceLabel = priceLabel;
            this.badge = badge;
            this.priceCents = priceCents;
        }
    }

    // In-app product SKUs
    public static final String SKU_NO_ADS = "com.zentavel.neonsurvivors.no_ads_forever";
    
    public static final CoinPack STARTER_BUNDLE = new CoinPack(
        "com.zentavel.neonsurvivors.starter_199", "STARTER CYBER BUNDLE", "450 AGS + Instant Talent Surge (75% OFF)", 450, "$1.99", "LIMITED 75% OFF", 199
    );

    public static final CoinPack[] COIN_PACKS = new CoinPack[]{
        new CoinPack("com.zentavel.neonsurvivors.agc_100", "CYBER POUCH", "100 AGS · Rerolls & Talents", 100, "$0.99", "", 99),
        new CoinPack("com.zentavel.neonsurvivors.agc_520", "REACTOR CRATE", "520 AGS (+20% Bonus)", 520, "$4.99", "POPULAR", 499),
        new CoinPack("com.zentavel.neonsurvivors.agc_1150", "OMEGA VAULT", "1,150 AGS (+35% Bonus)", 1150, "$9.99", "BEST VALUE", 999),
        new CoinPack("com.zentavel.neonsurvivors.agc_2600", "OVERLORD PASS", "2,600 AGS (+50% Bonus)", 2600, "$19.99", "PRO PASS", 1999)
    };

    public MonetizationManager(SharedPreferences prefs, GameConfig config) {
        this.prefs = prefs;
        // A null config falls back to a default GameConfig, so getters below never dereference
        // null.
        this.config = config == null ? new GameConfig() : config;
        this.adsRemoved = prefs.getBoolean("iap_ads_removed", false);
        AgsAdMobHelper.setAdsDisabled(adsRemoved);
        this.runsSinceAd = prefs.getInt("ads_runs_counter", 0);
        String today = dayKey();
        // With no stored day the default is today, so a first launch takes the else branch and
        // reads a rewarded count of 0.
        this.lastRewardDay = prefs.getString("ads_reward_day", today);
        // A day change resets the count in memory only; it reaches prefs on the next saveState.
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
        } else {
            rewardedToday = prefs.getInt("ads_rewarded_today", 0);
        }
    }

    private String dayKey() { return RetentionEngine.localDayKey(0); }

    private void saveState() {
        prefs.edit()
                .putBoolean("iap_ads_removed", adsRemoved)
                .putInt("ads_runs_counter", runsSinceAd)
                .putInt("ads_rewarded_today", rewardedToday)
                .putString("ads_reward_day", lastRewardDay)
                .apply();
    }

    public boolean areAdsRemoved() { return adsRemoved; }

    public void unlockNoAds() {
        // The helper is re-synced before the early return, so calling this when already unlocked
        // still disables ads there.
        AgsAdMobHelper.setAdsDisabled(true);
        if (adsRemoved) {
            return;
        }
        adsRemoved = true;
        saveState();
    }

    public int getRewardedAdCoins() { return config.rewardedAdCoins; }
    public int getReviveCoinsCost() { return config.reviveCoinsCost; }
    public int getRerollCoinsCost() { return config.rerollCoinsCost; }

    public int getRemainingRewardedToday() {
        String today = dayKey();
        // Rollover here is saved immediately, unlike the one in the constructor.
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0;
            lastRewardDay = today;
            saveState();
        }
        // Clamped at 0 because rewardedToday can exceed the cap; with a cap of 3 and 5 recorded
        // this returns 0, not -2.
        return Math.max(0, config.rewardedAdDailyCap - rewardedToday);
    }

    public boolean canWatchRewardedAd() { return getRemainingRewardedToday() > 0; }

    public void markRewardedAdWatched() {
        // Rolls the daily counter over if the day has changed; the count is recorded either way
        canWatchRewardedAd();
        rewardedToday++;
        saveState();
    }

    /**
     * Returns whether an interstitial is due after this run; callers should call it once per
     * finished run.
     */
    public boolean recordRunShouldShowInterstitial() {
        // With ads removed the counter is neither advanced nor saved.
        if (adsRemoved) {
            return false;
        }

        runsSinceAd++;
        // With interstitialEveryRuns of 3, runs one and two return false and run three returns
        // true and resets to 0; a value of 1 or less makes every run show one.
        boolean show = runsSinceAd >= config.interstitialEveryRuns;
        if (show) {
            runsSinceAd = 0;
        }
        saveState();
        return show;
    }

    /** Simulates real Google Play checkout for NO ADS Pass */
    public void showNoAdsPurchaseDialog(Context ctx, int currentWalletCoins, PurchaseCallback cb) {
        // Returns before building any dialog, so the callback is not invoked.
        if (adsRemoved) {
            Toast.makeText(ctx, "NO ADS Forever Pass already active!", Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Remove All Ads Forever");
        
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not density-scaled.
        l.setPadding(44, 24, 44, 16);
        
        TextView tv = new TextView(ctx);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14f);
        String msg = "NO ADS FOREVER PASS (" + config.removeAdsPriceLabel + ")\n\n" +
            "• Removes all Banners & Post-Run Interstitial Ads\n" +
            "• Option 1: Pay " + config.removeAdsPriceLabel + " (+" + config.removeAdsBonusCoins + " AGS Bonus)\n" +
            "• Option 2: Redeem " + config.removeAdsCoinsCost + " AGS (Wallet: " + currentWalletCoins + " AGS)\n\n" +
            "SKU: " + SKU_NO_ADS + " [Play Store Test Checkout]";
        tv.setText(msg);
        l.addView(tv);
        b.setView(l);

        // The pay option unlocks immediately and credits removeAdsBonusCoins; unlockedNoAds is
        // true so the caller knows the pass is now active.
        b.setPositiveButton("Unlock for " + config.removeAdsPriceLabel, (d, w) -> {
            adsRemoved = true;
            // Clearing the run counter keeps a stale count from carrying over if ad state is ever
            // inspected again.
            runsSinceAd = 0;
            saveState();
            AgsAdMobHelper.setAdsDisabled(true);
            Toast.makeText(ctx, "NO ADS Activated! +" + config.removeAdsBonusCoins + " AGS credited!", Toast.LENGTH_LONG).show();
            if (cb != null) cb.onCoinsGranted(config.removeAdsBonusCoins, true);
        });

        b.setNeutralButton("Use " + config.removeAdsCoinsCost + " AGS", (d, w) -> {
            // Checks the wallet value captured when the dialog was opened, not a live balance; on
            // shortfall the dialog closes with no state change.
            if (currentWalletCoins < config.removeAdsCoinsCost) {
                Toast.makeText(ctx, "Need " + (config.removeAdsCoinsCost - currentWalletCoins) + " more AGS!", Toast.LENGTH_SHORT).show();
                return;
            }
            adsRemoved = true;
            runsSinceAd = 0;
            saveState();
            AgsAdMobHelper.setAdsDisabled(true);
            Toast.makeText(ctx, "NO ADS unlocked with " + config.removeAdsCoinsCost + " AGS!", Toast.LENGTH_LONG).show();
            // Passes the cost as a negative delta so the caller deducts it from the wallet.
            if (cb != null) cb.onCoinsGranted(-config.removeAdsCoinsCost, true);
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }

    /** Simulates real Google Play checkout for Coin Packs */
    public void showCoinPackPurchaseDialog(Context ctx, CoinPack pack, PurchaseCallback cb) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Google Play Checkout");
        
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(44, 24, 44, 16);
        
        TextView tv = new TextView(ctx);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14f);
        String msg = pack.title + " — " + pack.priceLabel + "\n\n" +
            "• Instant Credit: +" + pack.agcAmount + " AGS Coins\n" +
            "• Unlock Cyber Heroes, Talents & Boss Revives\n\n" +
            "SKU: " + pack.sku + " [Play Store Test Checkout]";
        tv.setText(msg);
        l.addView(tv);
        b.setView(l);

        // Nothing here is saved or remembered; the caller must apply and persist the granted
        // coins, and unlockedNoAds is false.
        b.setPositiveButton("Buy " + pack.priceLabel, (d, w) -> {
            Toast.makeText(ctx, "+" + pack.agcAmount + " AGS added to Wallet!", Toast.LENGTH_LONG).show();
            if (cb != null) cb.onCoinsGranted(pack.agcAmount, false);
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }
}
