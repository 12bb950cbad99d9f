/*
 * Draws three menu screens (talent upgrades, daily streak and quests, coin shop) onto a Canvas,
 * with every size multiplied by the scale factor s. The screens read the wallet and upgrade-level
 * fields, retention, monetization and config, but never change them. While drawing, each screen
 * writes its buttons' bounds into the shared RectF fields, so those fields always hold the layout
 * of the most recently drawn frame. The two Paint objects are shared by every element, so each
 * element sets its own align, size and colour before drawing.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceView;

public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {

    /**
     * The order of these names matches the upgLevels array built in drawTalentsScreen (might,
     * armor, speed, magnet, greed, regen), and index i also selects btnTalents[i].
     */
    private static final String[] TALENT_NAMES = {"PLASMA MIGHT (+14% DMG)", "CARBON ARMOR (+16 HP)",
            "THRUSTER JETS (+8% SPD)", "FLUX MAGNET (+24% PULL)", "GREED MATRIX (+16% AGS)", "NANO REPAIR (+1.1 HP/S)"};

    private final GameConfig config;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;
    // Menu button coordinates
    private final RectF[] btnTalents = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * These are set only while a daily reward can be claimed; otherwise drawDailyScreen collapses
     * them to empty rects.
     */
    private final RectF btnDaily1x = new RectF(), btnDaily2x = new RectF();
    /**
     * Index i matches the retention quest index used for progress, targets and rewards.
     */
    private final RectF[] btnDailyQuests = new RectF[]{new RectF(), new RectF(), new RectF()};

    private final RectF btnShopStarter = new RectF(), btnShopNoAds = new RectF();
    private final RectF[] btnShopPacks = new RectF[]{new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * btnBackHome is shared by all three screens, and whichever screen was drawn last decides its
     * bounds.
     */
    private final RectF btnShopWatchAd = new RectF(), btnBackHome = new RectF();

    /**
     * The wallet starts at 120 AGS; the talent screen compares it against each upgrade cost to
     * colour the price pill.
     */
    private int walletCoins = 120;
    /**
     * Upgrade levels are shown as "n / 8", and a level of 8 or more is treated as maxed.
     */
    private int upgMight = 0;
    private int upgArmor = 0;
    private int upgSpeed = 0;
    private int upgMagnet = 0;
    private int upgGreed = 0;
    private int upgRegen = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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

        for (int i = 0; i < 6; i++) {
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
        for (int i = 0; i < 3; i++) {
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

        for (int i = 0; i < 4; i++) {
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

}
