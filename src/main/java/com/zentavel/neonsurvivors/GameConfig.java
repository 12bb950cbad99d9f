/*
 * Holds tuning values for ads, the coin economy and gameplay, each with a built-in default. load
 * starts from those defaults and overlays whatever the "ads", "economy" and "gameplay" objects in
 * the bundled asset provide, raising each number to a fixed floor. The fields are public and
 * mutable, so callers read them directly after load.
 */
package com.zentavel.neonsurvivors;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GameConfig {
    // Defaults when assets/game-config.json is missing or broken.
    public int interstitialEveryRuns = 2;
    public boolean bannerEnabled = true;
    public int rewardedAdCoins = 20;
    public int rewardedAdDailyCap = 6;
    public float interstitialDurationSeconds = 3.5f;
    /**
     * This label is display text and is not used in any calculation, so it gets no bounds check
     * when loaded.
     */
    public String removeAdsPriceLabel = "$8.99";
    public int removeAdsCoinsCost = 1200;
    public int removeAdsBonusCoins = 150;
    public int baseCoinsPerWave = 12;
    public int bossBountyCoins = 25;
    public int reviveCoinsCost = 30;
    public int rerollCoinsCost = 15;
    public int upgradeBaseCoins = 35;
    public int dailyLoginCoins = 25;
    public int maxWaveCount = 5;
    public int waveDurationSeconds = 45;
    public float magnetRadiusBase = 130f;

    /**
     * Any exception, such as a missing asset or malformed JSON, returns the untouched defaults.
     * The throwing steps (opening, reading, parsing) all come before any field is assigned, so a
     * failure never leaves the values half-applied.
     */
    public static GameConfig load(Context context) {
        GameConfig config = new GameConfig();
        try {
            InputStream inputStream = context.getAssets().open("game-config.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators; JSON does not need the line breaks, so
                // parsing is unaffected.
                builder.append(line);
            }
            reader.close();

            JSONObject root = new JSONObject(builder.toString());
            // Each section is optional: if it is absent, every field in it keeps its default.
            // Within a section, a missing key falls back to the current field value through the
            // opt* default argument.
            JSONObject ads = root.optJSONObject("ads");
            if (ads != null) {
                // Each Math.max sets a floor but no ceiling. For example, interstitialEveryRuns of
                // 0 becomes 1, and removeAdsCoinsCost of 20 becomes 50, while arbitrarily large
                // values pass through unchanged.
                config.interstitialEveryRuns = Math.max(1, ads.optInt("interstitialEveryRuns", config.interstitialEveryRuns));
                config.bannerEnabled = ads.optBoolean("bannerEnabled", config.bannerEnabled);
                config.rewardedAdCoins = Math.max(1, ads.optInt("rewardedAdCoins", config.rewardedAdCoins));
                config.rewardedAdDailyCap = Math.max(1, ads.optInt("rewardedAdDailyCap", config.rewardedAdDailyCap));
                config.interstitialDurationSeconds = Math.max(1f, (float) ads.optDouble("interstitialDurationSeconds", config.interstitialDurationSeconds));
                config.removeAdsPriceLabel = ads.optString("removeAdsPriceLabel", config.removeAdsPriceLabel);
                config.removeAdsCoinsCost = Math.max(50, ads.optInt("removeAdsCoinsCost", config.removeAdsCoinsCost));
                config.removeAdsBonusCoins = Math.max(0, ads.optInt("removeAdsBonusCoins", config.removeAdsBonusCoins));
            }
            JSONObject economy = root.optJSONObject("economy");
            if (economy != null) {
                config.baseCoinsPerWave = Math.max(1, economy.optInt("baseCoinsPerWave", config.baseCoinsPerWave));
                config.bossBountyCoins = Math.max(5, economy.optInt("bossBountyCoins", config.bossBountyCoins));
                config.reviveCoinsCost = Math.max(10, economy.optInt("reviveCoinsCost", config.reviveCoinsCost));
                config.rerollCoinsCost = Math.max(5, economy.optInt("rerollCoinsCost", config.rerollCoinsCost));
                config.upgradeBaseCoins = Math.max(15, economy.optInt("upgradeBaseCoins", config.upgradeBaseCoins));
                config.dailyLoginCoins = Math.max(5, economy.optInt("dailyLoginCoins", config.dailyLoginCoins));
            }
            JSONObject gameplay = root.optJSONObject("gameplay");
            if (gameplay != null) {
                config.maxWaveCount = Math.max(3, gameplay.optInt("maxWaveCount", config.maxWaveCount));
                config.waveDurationSeconds = Math.max(20, gameplay.optInt("waveDurationSeconds", config.waveDurationSeconds));
                // The int floor 70 is promoted to double for the comparison, so a configured 55.5
                // becomes 70.0 and 150.5 stays as is before the cast to float.
                config.magnetRadiusBase = (float) Math.max(70, gameplay.optDouble("magnetRadiusBase", config.magnetRadiusBase));
            }
            return config;
        } catch (Exception ignored) {
            return config;
        }
    }
}
