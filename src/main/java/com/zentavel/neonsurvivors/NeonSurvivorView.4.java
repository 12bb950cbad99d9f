/*
 * Draws the game's home menu onto a Canvas and records the bounds of every tappable area in RectF
 * fields as it goes, so hit areas always match the last frame drawn. The layout is built from both
 * ends. Header pills, the title, the pulsing player-of-the-day card and the daily-missions bar
 * stack downward from the top margin. The dock tabs, the deploy or unlock button and the sector
 * selector stack upward from the bottom margin. The hero card then fills whatever height is left
 * between the two stacks. All sizes scale with scaleFactor, and the shared paint objects are
 * reconfigured before each drawing step.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.SurfaceView;
import java.util.Locale;

public class NeonSurvivorView extends SurfaceView
        implements Runnable, HordeSimulation.Events {
    /**
     * Running clock that sets the phase of the champion card's colour pulse and is passed to the
     * hero portrait renderer.
     */
    private float totalTime = 0.0f;

    /**
     * One bitmap per hero, indexed by selectedHero.
     */
    private final Bitmap[] bmpHeroes = new Bitmap[4];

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
     * selectedSector is kept between 1 and unlockedSector. The sector arrows are drawn greyed when
     * it sits at either bound.
     */
    private int selectedSector = 1;
    private int unlockedSector = 1;
    private int bestKills = 0;
    private int bestScore = 0;
    private String potdName = "NovaValkyrie";
    private int potdScore = 4850;
    private String potdMsg = "Clear Sector 30+ to claim the Cyber Crown!";

    /**
     * Set to an empty rectangle whenever the selected hero is locked, so at most one of btnPlay
     * and btnUnlockHero has a non-zero area in a frame.
     */
    private final RectF btnPlay = new RectF();
    private final RectF btnUnlockHero = new RectF();
    private final RectF btnHeroPrev = new RectF();
    private final RectF btnHeroNext = new RectF();
    private final RectF btnSectorPrev = new RectF();
    private final RectF btnSectorNext = new RectF();

    /**
     * Spans the gap between the two sector arrows, covering the centre text of the sector card.
     */
    private final RectF btnSectorBrowse = new RectF();

    private final RectF btnHomeChampFlash = new RectF();
    private final RectF btnHomeDaily = new RectF();

    private final RectF btnHomeAccount = new RectF();
    private final RectF btnHomeShop = new RectF();

    private final RectF btnDockTalents = new RectF();
    private final RectF btnDockStore = new RectF();
    private final RectF btnDockDaily = new RectF();
    private final RectF btnDockSettings = new RectF();

    /**
     * Shared across all drawing. A shader set on paint must be cleared after use, or later fills
     * would inherit the gradient.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final AgsApiClient api;
    private final RetentionEngine retention;

    /**
     * Must run each frame before the button rectangles are read, since it is the only place in
     * this code where they are set.
     */
    private void drawHomeScreen(Canvas canvas, int screenWidth, int screenHeight, float scaleFactor) {
        float stockTopMargin40 = 40f * scaleFactor;
        // Takes the larger of a scaled constant and a share of screen height. For example,
        // scaleFactor 2 and height 1920 give max(80, 92.16) = 92.16.
        float stockTopMargin = Math.max(stockTopMargin40, 0.048f * screenHeight);
        float bottomMarginBase = 24f * scaleFactor;
        // With the same numbers this gives max(48, 57.6) = 57.6.
        float bottomMargin = Math.max(bottomMarginBase, 0.03f * screenHeight);
        float pillHeight = 36f * scaleFactor;
        float padding = 16f * scaleFactor;

        btnHomeAccount.set(padding, stockTopMargin, screenWidth * 0.52f, stockTopMargin + pillHeight);
        // Signed-in users see their name cut to 14 characters on a green pill. Everyone else sees
        // a purple sign-in prompt.
        drawPill(canvas, btnHomeAccount, api.isLoggedIn() ? "@" + truncate(api.getUsername(), 14) : "SIGN IN · CLOUD", api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(168, 85, 247), scaleFactor);

        btnHomeShop.set(screenWidth * 0.56f, stockTopMargin, screenWidth - padding, stockTopMargin + pillHeight);
        drawPill(canvas, btnHomeShop, walletCoins + " AGS  +", Color.rgb(245, 158, 11), scaleFactor);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(21f * scaleFactor);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("NEON HORDE: CYBER SURVIVORS", screenWidth * 0.5f, stockTopMargin + (64f * scaleFactor), textPaint);

        textPaint.setTextSize(11f * scaleFactor);
        textPaint.setColor(Color.rgb(56, 189, 248));
        // Up to sector 30 the line reads "n / 30+∞". Past 30 it shows the sector number with an
        // infinity mark.
        String sectorStr = unlockedSector > 30 ? "SECTOR " + unlockedSector + " ∞" : "SECTOR " + unlockedSector + " / 30+∞";
        canvas.drawText("BEST KILLS: " + bestKills + "  ·  SCORE: " + bestScore + "  ·  " + sectorStr, screenWidth * 0.5f, stockTopMargin + (82f * scaleFactor), textPaint);

        float flashY = stockTopMargin + (92f * scaleFactor);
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
        float portH = Math.min(hCard.width() * 0.24f, Math.max(stockTopMargin40, (hCard.bottom - (96f * scaleFactor) - portY) * 0.44f));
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
        for (int k = 0; k < 4; k++) {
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
}
