/*
 * Draws the sector-selection screen: a back button, a banner with page and star progress, a 3×5
 * grid of sector tiles, a briefing card for the selected sector, page controls and a deploy
 * button. Layout runs top to bottom from the canvas size and scale, with each element's y taken
 * from the one above it. A compact factor shrinks heights on short screens. Tile and button
 * rectangles are written into fields as they are drawn, so they always hold the latest frame's
 * bounds. Sector state comes from the selected, unlocked and page fields plus per-sector stars,
 * and HordeSimulation supplies each sector's definition.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceView;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {

    /**
     * Sector number shown in the briefing card and targeted by the deploy button; it gets the
     * highlight colour and outline in the grid.
     */
    private int selectedSector = 1;
    /**
     * Highest unlocked sector. Every sector numbered at or below it counts as unlocked, and the
     * one equal to it is drawn as the fresh sector.
     */
    private int unlockedSector = 1;
    /**
     * Zero-based page index with 15 sectors per page, so page 0 covers 1–15 and page 2 covers
     * 31–45.
     */
    private int sectorBrowserPage = 0;
    private final Map<Integer, Integer> stageStars = new HashMap<>();

    private final RectF btnSubBack = new RectF();
    /**
     * Each of the 15 entries must already hold a RectF before drawing, because the loop calls set
     * on them in place and the array starts out filled with nulls.
     */
    private final RectF[] btnSectorTiles = new RectF[15];
    private final RectF btnSectorPagePrev = new RectF();
    private final RectF btnSectorPageNext = new RectF();
    private final RectF btnSectorDeploy = new RectF();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final MonetizationManager monetization;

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
        boolean endlessPage = first > 30;
        boolean endlessUnlocked = unlockedSector > 30;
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
        for (int i = 0; i < 15; i++) {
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
            boolean isInf = sector > 30;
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

}
