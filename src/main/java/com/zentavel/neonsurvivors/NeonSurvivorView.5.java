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
package com.zentavel.neonsurvivors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.SurfaceView;

/**
 * Besides drawing, the view is declared as a Runnable and as a listener for
 * HordeSimulation.Events.
 */
public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {
    /**
     * Indexed by weapon index 0 to 5, in the same order as HordeSimulation.WEAPON_NAMES,
     * WEAPON_EVO_NAMES and WEAPON_COLORS, which are looked up with the same index.
     */
    private static final String[] WEAPON_DESCS = {
            "Rapid plasma bolts pierce forward", "Spinning blades orbit & slice hordes",
            "Chain arcs shock random clusters", "Smart rockets lock & detonate foes",
            "Frost aura chills & damages nearby", "Piercing laser sweeps enemy lines"
    };

    private final GameConfig config;

    /**
     * Passed to the weapon-icon renderer as its time input, so the draft icons can animate from
     * frame to frame.
     */
    private float totalTime = 0.0f;

    private final HordeSimulation sim = new HordeSimulation();
    private final MonetizationManager monetization;

    /**
     * Starting balance of the coin wallet. The results screen shows it beside the coins earned in
     * the run.
     */
    private int walletCoins = 120;
    private int selectedSector = 1;
    private int unlockedSector = 1;
    private int lastEarnedStars = 0;
    
    /**
     * Up to three draft entries. A value of 0 or more is a weapon index, and a negative value is a
     * reward card. An array shorter than three leaves the unused card slots empty.
     */
    private int[] draftOptions = {0, 1, 2};
    private boolean victoryAchieved = false;
    /**
     * Once set, the results screen stops offering the ad that doubles the run coins.
     */
    private boolean resultsDoubleClaimed = false;
    
    /**
     * Every draw call rewrites these bounds, so they always describe the last frame drawn.
     */
    private final RectF btnPauseResume = new RectF(), btnPauseRestart = new RectF(), btnPauseExit = new RectF();
    private final RectF[] btnDraftCards = {new RectF(), new RectF(), new RectF()};
    private final RectF btnDraftRerollAd = new RectF(), btnDraftRerollCoins = new RectF();
    private final RectF btnReviveAd = new RectF(), btnReviveCoins = new RectF(), btnReviveEnd = new RectF();
    private final RectF btnResDouble = new RectF(), btnResAgain = new RectF(), btnResMenu = new RectF();
    
    /**
     * Both paints are shared by every method, so a setting left by one block, such as STROKE style
     * or a shader, stays in place until the next block changes it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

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
        for (int i = 0; i < 3; i++) {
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
            int themeCol = isReward ? (weaponIdx == -2 ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21)) : (isEvolve ? Color.rgb(250, 204, 21) : HordeSimulation.WEAPON_COLORS[weaponIdx]);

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
            String name = isReward ? (weaponIdx == -1 ? "CYBER OVERDRIVE" : (weaponIdx == -2 ? "NANO-REPAIR KIT" : "+18 AGS SUPPLY")) : (isEvolve ? "EVO: " + HordeSimulation.WEAPON_EVO_NAMES[weaponIdx] : HordeSimulation.WEAPON_NAMES[weaponIdx]);
            canvas.drawText(name, contentX, cardY + 32 * scale, textPaint);

            // The post-increment prints the current level and then the next one. With currLv 3,
            // the text is "UPGRADE  LV.3 -> LV.4". A level of 0 is shown as a new module instead.
            String levelDesc = isReward ? (weaponIdx == -1 ? "LIMIT BREAK \u00b7 MAXED ARSENAL" : (weaponIdx == -2 ? "EMERGENCY RECOVERY" : "CLOUD LEDGER BONUS")) : (currLv == 0 ? "NEW MODULE \u00b7 LV.1" : (isEvolve ? "SYNERGY FUSION \u2605" : "UPGRADE  LV." + currLv++ + " -> LV." + currLv));
            textPaint.setTextSize(11.5f * scale);
            textPaint.setColor(themeCol);
            canvas.drawText(levelDesc, contentX, cardY + 54 * scale, textPaint);

            textPaint.setTextSize(10.5f * scale);
            textPaint.setColor(Color.rgb(148, 163, 184));
            String desc = isReward ? (weaponIdx == -1 ? "+12% Damage & +15 Max HP permanently" : (weaponIdx == -2 ? "Full HP heal + magnetic XP crystal sweep" : "Instant AGS payout for your stash")) : WEAPON_DESCS[weaponIdx];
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
        String sectorLabel = selectedSector > 30 ? (selectedSector + " \u221e") : String.valueOf(selectedSector);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(25 * physicalScale);
        textPaint.setColor(themeColor);
        canvas.drawText(victoryAchieved ? "SECTOR " + sectorLabel + " CLEARED!" : "CYBER RUN ENDED", screenW * 0.5f, topSafe + 34 * physicalScale, textPaint);

        textPaint.setTextSize(12 * physicalScale);
        textPaint.setColor(victoryAchieved ? Color.rgb(250, 204, 21) : Color.rgb(148, 163, 184));
        // Stars are filled up to lastEarnedStars, so 2 gives "★ ★ ☆". Clearing sector 30 replaces
        // the unlock text with the endless-sectors message.
        String subText = victoryAchieved ? ((lastEarnedStars >= 1 ? "\u2605" : "\u2606") + " " + (lastEarnedStars >= 2 ? "\u2605" : "\u2606") + " " + (lastEarnedStars >= 3 ? "\u2605" : "\u2606") + "  \u00b7  " + (selectedSector == 30 ? "\u221e ENDLESS SECTORS UNLOCKED!" : "SECTOR " + unlockedSector + (unlockedSector > 30 ? " \u221e" : "") + " UNLOCKED")) : "CHOOSE AN ACTION BELOW TO CONTINUE";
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
        float menuBtnH = 54 * physicalScale, menuBtnY = screenH - bottomSafe - menuBtnH, scoreBtnY = menuBtnY - 12 * physicalScale - menuBtnH;
        // The doubling offer appears only when the run earned coins, the double has not yet been
        // claimed and a rewarded ad is available. In every other case its rect is emptied.
        if (sim.runCoins > 0 && !resultsDoubleClaimed && monetization.canWatchRewardedAd()) {
            float adBtnY = scoreBtnY - 12 * physicalScale - menuBtnH;
            btnResDouble.set(pad, adBtnY, screenW - pad, adBtnY + menuBtnH);
            drawGradientBtn(canvas, btnResDouble, "\u25b6  WATCH AD: DOUBLE TO +" + (sim.runCoins * 2) + " AGS", Color.rgb(245, 158, 11), Color.rgb(217, 119, 6), physicalScale);
        } else {
            btnResDouble.setEmpty();
        }
        btnResAgain.set(pad, scoreBtnY, screenW - pad, scoreBtnY + menuBtnH);
        drawGradientBtn(canvas, btnResAgain, "DEPLOY AGAIN  \u25b6", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), physicalScale);
        btnResMenu.set(pad, menuBtnY, screenW - pad, menuBtnY + menuBtnH);
        drawGradientBtn(canvas, btnResMenu, "BACK TO CYBER BASE", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), physicalScale);
    }
}
