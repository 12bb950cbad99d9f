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
package com.zentavel.neonsurvivors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {
    /**
     * One leaderboard entry; rank is printed for every row except the first, and isCurrentUser is
     * only highlighted during an online session.
     */
    private static class RankRow {
        String username;
        int score;
        int rank;
        boolean isCurrentUser;
        boolean isBot;
    }

    /**
     * Compared against "DAILY", "MONTHLY" and "YEARLY" to pick the active tab and the champion
     * title; any other value gets the yearly title and no active tab.
     */
    private String lbPeriod = "DAILY";
    private boolean lbLoading = false;
    /**
     * Only when this is true, and the API also reports a positive sync time, does the footer show
     * how long ago the spotlight was synced.
     */
    private boolean lbFromServer = false;
    /**
     * Initial champion values; with lbChampIsBot true and lbChampCanEdit false, neither the edit
     * button nor the report flag is drawn.
     */
    private String lbChampName = "NovaValkyrie";
    private int lbChampScore = 4850;
    private String lbChampMsg = "Clear Sector 30+ to claim the Cyber Crown!";
    private boolean lbChampCanEdit = false;
    private boolean lbChampIsBot = true;
    /**
     * May hold more than ten rows, but the drawing loop reads at most the first ten.
     */
    private final List<RankRow> lbTop10 = new ArrayList<>();
    private int lbTotalPlayers = 10;
    private int lbMyRank = 0;
    private int lbMyScore = 0;
    /**
     * Picks the rank card's accent colours and whether the detail line praises a Top 10 place or
     * shows lbPointsToTop10.
     */
    private boolean lbMyInTop10 = false;
    private int lbPointsToTop10 = 0;

    private final MonetizationManager monetization;

    /**
     * Kept as fields rather than locals so their bounds remain after drawing; set to empty when
     * the matching control is hidden, so an empty rectangle contains no point.
     */
    private final RectF btnSubBack = new RectF();
    private final RectF btnSubAdBanner = new RectF();
    private final RectF btnLbRefresh = new RectF();
    /**
     * Index i matches the periods and labels arrays in drawLeaderboardScreen: 0 is DAILY, 1 is
     * MONTHLY, 2 is YEARLY.
     */
    private final RectF[] btnLbTabs = {new RectF(), new RectF(), new RectF()};
    private final RectF btnLbSignIn = new RectF();
    private final RectF btnLbEditMsg = new RectF();
    private final RectF btnLbReportMsg = new RectF();

    /**
     * Shared by every draw call, so style, colour, stroke width, text size, alignment and shader
     * must be set before each use rather than assumed from earlier calls.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GameConfig config;
    private final AgsApiClient api;

    private void drawLeaderboardScreen(Canvas canvas, int w, int h, float scale) {
        // Top padding and gap grow with screen height once it exceeds the scaled minimum; at scale
        // 1 and h = 800, pad = max(40, 38.4) = 40 and colGap = max(18, 17.6) = 18.
        float pad = Math.max(40f * scale, h * 0.048f);
        float colGap = Math.max(18f * scale, h * 0.022f);
        float marginX = 14f * scale;
        // Space reserved at the bottom: just the gap when ads are removed, otherwise the gap plus
        // 54 * scale for the banner.
        float bottomCtaHeight = monetization.areAdsRemoved() ? colGap : (colGap + (54f * scale));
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
        for (int i = 0; i < 3; i++) {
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
}
