/*
 * Draws each frame of a neon horde-survival game onto the SurfaceView canvas, choosing what to
 * draw from an integer screen id. drawFrame works out one uniform scale from a 412x892 reference
 * layout and scrolls a tinted grid background by a camera. During a run the camera follows the
 * hero; on other screens it drifts with elapsed time. It then hands off to a per-screen drawer. In
 * play, drawArenaWorld reads HordeSimulation state in world coordinates and drawPlayingHud
 * overlays screen-space HUD, refreshing the pause and exit hit areas each frame. The two Paint
 * objects are shared and changed by every drawer, so each draw sets the style, colour and alpha it
 * needs first.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceView;

public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {
    // Screen ids: 0 onboarding, 1 home, 2 playing, 3 level up, 4 revive, 5 results, 6 talents,
    // 7 daily quest, 8 shop, 9 settings, 10 ad overlay, 11 sectors, 12 leaderboard.
    private int currentScreen = 0;
    /**
     * When true, the pause modal is drawn in place of the level-up or revive modal on screens 3
     * and 4.
     */
    private boolean isPaused = false;
    /**
     * Seconds of running time that drive the idle camera drift, the hero blink, saw spin and enemy
     * animation.
     */
    private float totalTime = 0f;

    private final HordeSimulation sim = new HordeSimulation();

    private int selectedHero = 0;
    private int selectedSector = 1;

    /**
     * A value of -1 means no finger is steering, and the HUD shows the drag hint instead of the
     * joystick.
     */
    private int joyPointerId = -1;
    /**
     * Screen-pixel touch-down point and current finger position; the drawn knob is held within
     * 54*scale of the origin.
     */
    private float joyOriginX = 0f, joyOriginY = 0f, joyCurX = 0f, joyCurY = 0f;

    // Pause and quit button hit areas for the in-run HUD
    private final RectF btnPauseRun = new RectF();
    private final RectF btnExitRun = new RectF();

    /**
     * Both paints are reused across all draws, so any alpha or style left set carries into the
     * next call unless it is reset.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final GameConfig config;

    private void drawFrame(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // A frame can arrive before layout gives the view a size; drawing then is skipped rather
        // than dividing the layout by zero.
        if (width <= 0 || height <= 0) return;

        // Scale against a 412x892 reference layout
        float baseW = 412f;
        float baseH = 892f;
        // Taking the smaller ratio keeps the reference layout inside the view, e.g. 1080x2400
        // gives min(2.621, 2.691) = 2.621.
        float scale = Math.min((float) width / baseW, (float) height / baseH);

        // Level-up and revive are overlays on a live run, so they share the arena camera and
        // drawing with screen 2.
        boolean isInGame = (currentScreen == 2 || currentScreen == 3 || currentScreen == 4);
        float camX = isInGame ? sim.px : (totalTime * 28f);
        float camY = isInGame ? sim.py : (totalTime * 18f);

        drawCyberGridBackground(canvas, width, height, camX, camY);

        switch (currentScreen) {
            case 0:
                drawOnboardingScreen(canvas, width, height, scale);
                break;
            case 1:
                drawHomeScreen(canvas, width, height, scale);
                break;
            case 2:
            case 3:
            case 4:
                drawArenaWorld(canvas, width, height, scale);
                drawPlayingHud(canvas, width, height, scale);
                // Pause has priority, so a run paused during a level-up or revive prompt shows
                // only the pause modal.
                if (isPaused) {
                    drawPauseModal(canvas, width, height, scale);
                } else {
                    if (currentScreen == 3) {
                        drawLevelUpModal(canvas, width, height, scale);
                    } else if (currentScreen == 4) {
                        drawReviveModal(canvas, width, height, scale);
                    }
                }
                break;
            case 5:
                drawResultsScreen(canvas, width, height, scale);
                break;
            case 6:
                drawTalentsScreen(canvas, width, height, scale);
                break;
            case 7:
                drawDailyScreen(canvas, width, height, scale);
                break;
            case 8:
                drawShopScreen(canvas, width, height, scale);
                break;
            case 9:
                drawSettingsScreen(canvas, width, height, scale);
                break;
            case 10:
                drawAdScreen(canvas, width, height, scale);
                break;
            case 11:
                drawSectorsScreen(canvas, width, height, scale);
                break;
            case 12:
                drawLeaderboardScreen(canvas, width, height, scale);
                break;
        }

    }

    /**
     * The grid takes its colours from the running sector during a run, and from the selected
     * sector while browsing menus.
     */
    private void drawCyberGridBackground(Canvas canvas, int width, int height, float camX, float camY) {
        HordeSimulation.SectorDef def = null;
        if (currentScreen == 2 || currentScreen == 3 || currentScreen == 4) {
            def = sim.currentSectorDef;
        } else {
            def = HordeSimulation.getSectorDef(selectedSector);
        }

        // If there is no sector definition, a dark navy background and sky-blue grid are used.
        int bg = (def != null) ? def.bgColor : Color.rgb(7, 10, 22);
        int gridCol = (def != null) ? def.gridColor : Color.rgb(56, 189, 248);

        canvas.drawColor(bg);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        // The grid keeps the sector hue at alpha 46 of 255, so it stays faint behind the gameplay.
        paint.setColor(Color.argb(46, Color.red(gridCol), Color.green(gridCol), Color.blue(gridCol)));

        float gridSize = 64f;
        // Java % keeps the sign of the dividend, so adding gridSize and taking % again gives a
        // value in [0,64). For example, camX=-100 gives -36, then 28, so ox=-28. camX=100 gives
        // ox=-36.
        float ox = -((camX % gridSize) + gridSize) % gridSize;
        float oy = -((camY % gridSize) + gridSize) % gridSize;

        // Because the first line starts at or left of 0, the left edge is always covered as the
        // camera scrolls.
        for (float x = ox; x < width; x += gridSize) {
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (float y = oy; y < height; y += gridSize) {
            canvas.drawLine(0, y, width, y, paint);
        }
    }

    private void drawArenaWorld(Canvas canvas, int width, int height, float scale) {
        canvas.save();
        // Each shake offset is uniform in plus or minus screenShake/2 and is drawn fresh every
        // frame.
        float shakeX = (sim.screenShake > 0f) ? (float) (Math.random() - 0.5) * sim.screenShake : 0f;
        float shakeY = (sim.screenShake > 0f) ? (float) (Math.random() - 0.5) * sim.screenShake : 0f;
        // This places the hero at 50% of the width and 52% of the height, and every later draw up
        // to restore uses world coordinates.
        canvas.translate(width * 0.5f - sim.px + shakeX, height * 0.52f - sim.py + shakeY);

        // Draw Cryo Pulse aura
        if (sim.weaponLevels[4] > 0) {
            int cl = sim.weaponLevels[4];
            // Below level 6 the radius grows 16 per level (level 3 gives 115+48=163); from level 6
            // it is a flat 210. Both are scaled by areaMult.
            float cryoRad = ((cl >= 6) ? 210f : 115f + cl * 16f) * sim.areaMult;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(26, 34, 211, 238));
            canvas.drawCircle(sim.px, sim.py, cryoRad, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            paint.setColor(Color.argb(110, 34, 211, 238));
            // The ring radius is 65% of the aura when cryoPulseAnim is 0 and the full aura when it
            // is 1.
            canvas.drawCircle(sim.px, sim.py, cryoRad * (0.65f + sim.cryoPulseAnim * 0.35f), paint);
        }

        paint.setStyle(Paint.Style.FILL);
        for (int index = 0; index < sim.gems.size(); index++) {
            HordeSimulation.Gem gem = sim.gems.get(index);
            // Pickups with coinValue above 0 draw as larger gold dots, and XP gems as smaller blue
            // ones.
            paint.setColor((gem.coinValue > 0) ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
            canvas.drawCircle(gem.x, gem.y, gem.coinValue > 0 ? 7.0f : 5.5f, paint);
        }

        for (int index = 0; index < sim.crates.size(); index++) {
            HordeSimulation.Crate crate = sim.crates.get(index);
            // Crate kind 0 is green with "+", kind 2 is gold with "$", and any other kind is
            // purple with "!".
            int col = (crate.kind == 0) ? Color.rgb(16, 185, 129) : ((crate.kind == 2) ? Color.rgb(250, 204, 21) : Color.rgb(168, 85, 247));
            // The half-size swings between 13.5 and 18.5 as crate.pulse advances.
            float scalePulse = 16.0f + (float) Math.sin(crate.pulse) * 2.5f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(col);
            RectF rect = new RectF(crate.x - scalePulse, crate.y - scalePulse, crate.x + scalePulse, crate.y + scalePulse);
            canvas.drawRoundRect(rect, 6f, 6f, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(14f);
            textPaint.setColor(Color.BLACK);
            String iconLetter = (crate.kind == 0) ? "+" : ((crate.kind == 2) ? "$" : "!");
            canvas.drawText(iconLetter, crate.x, crate.y + 5f, textPaint);
        }

        for (int index = 0; index < sim.beams.size(); index++) {
            HordeSimulation.RailBeam beam = sim.beams.get(index);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width shrinks in step with remaining life: full width at life 0.24 and half
            // at 0.12.
            paint.setStrokeWidth(beam.width * (beam.life / 0.24f));
            paint.setColor(beam.color);
            canvas.drawLine(beam.x1, beam.y1, beam.x2, beam.y2, paint);
        }

        // Draw Jitter Lightning
        for (int index = 0; index < sim.bolts.size(); index++) {
            HordeSimulation.LightningBolt bolt = sim.bolts.get(index);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f);
            paint.setColor(bolt.color);

            // Bolts bend in alternating directions by list index, giving a zig-zag look without
            // random numbers.
            float midOffset = (index % 2 == 0) ? 14f : -14f;
            float midX = (bolt.x1 + bolt.x2) * 0.5f + midOffset;
            float midY = (bolt.y1 + bolt.y2) * 0.5f - 10f;

            canvas.drawLine(bolt.x1, bolt.y1, midX, midY, paint);
            canvas.drawLine(midX, midY, bolt.x2, bolt.y2, paint);
        }

        // Draw order sets layering: pickups, beams and bolts sit under enemies, while blades,
        // projectiles, the hero and text sit on top.
        for (int index = 0; index < sim.enemies.size(); index++) {
            NeonArtRenderer.drawGameplayEnemy(canvas, sim.enemies.get(index), totalTime, paint);
        }

        // Draw Sawblades orbiting
        if (sim.weaponLevels[1] > 0) {
            int level = sim.weaponLevels[1];
            // Level 2 gives 3 blades on a radius of 92+10=102, times areaMult. Level 6 or above
            // gives 6 larger gold blades at 128.
            int blades = Math.min(6, level + 1);
            float radius = ((level >= 6) ? 128f : 92f + level * 5f) * sim.areaMult;
            for (int bladeIndex = 0; bladeIndex < blades; bladeIndex++) {
                // Blades are spread evenly around a full turn and rotate together through
                // sim.orbitAngle.
                double angle = sim.orbitAngle + ((double) bladeIndex / blades) * 3.141592653589793 * 2.0;
                float bx = sim.px + (float) Math.cos(angle) * radius;
                float by = sim.py + (float) Math.sin(angle) * radius;
                NeonArtRenderer.drawSawBlade(canvas, bx, by, (level >= 6) ? 17f : 13f, totalTime * 8.0f, (level >= 6) ? Color.rgb(250, 204, 21) : HordeSimulation.WEAPON_COLORS[1], paint);
            }
        }

        paint.setStyle(Paint.Style.FILL);
        for (int index = 0; index < sim.projectiles.size(); index++) {
            HordeSimulation.Projectile projectile = sim.projectiles.get(index);
            paint.setColor(projectile.color);
            canvas.drawCircle(projectile.x, projectile.y, projectile.radius, paint);
        }

        int heroCol = HordeSimulation.HERO_COLORS[selectedHero];
        // While invulnerable, this flag flips 18 times a second of totalTime and is passed to the
        // hero renderer.
        boolean blinkVisible = (sim.invulnTimer > 0f) && ((int) (totalTime * 18f) % 2 == 0);

        // Render hero
        NeonArtRenderer.drawGameplayHero(canvas, sim.px, sim.py, sim.pVx, sim.pVy, selectedHero, heroCol, blinkVisible, totalTime, paint);

        // HP meter below the hero
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRect(sim.px - 26f, sim.py + 25f, sim.px + 26f, sim.py + 32f, paint);
        // The bar turns red at or below 35% health.
        paint.setColor((sim.hp / sim.maxHp > 0.35f) ? Color.rgb(16, 185, 129) : Color.rgb(239, 68, 68));
        // The fill is clamped at zero so negative hp draws no bar. For example, 30/100 hp fills
        // 15.6 of 52 pixels.
        canvas.drawRect(sim.px - 26f, sim.py + 25f, sim.px - 26f + Math.max(0f, sim.hp / sim.maxHp) * 52f, sim.py + 32f, paint);

        for (int index = 0; index < sim.particles.size(); index++) {
            HordeSimulation.Particle particle = sim.particles.get(index);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(particle.color);
            // Alpha fades in step with life/maxLife, e.g. half the life left gives alpha 127. The
            // clamp guards life values outside the range.
            paint.setAlpha((int) Math.max(0f, Math.min(255f, particle.life / particle.maxLife * 255f)));
            canvas.drawCircle(particle.x, particle.y, particle.size, paint);
        }
        // Reset because the shared paint would otherwise carry the last particle's fade into later
        // draws.
        paint.setAlpha(255);

        for (int index = 0; index < sim.texts.size(); index++) {
            HordeSimulation.FloatingText text = sim.texts.get(index);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(text.big ? 16f : 12.5f);
            textPaint.setColor(text.color);
            canvas.drawText(text.text, text.x, text.y, textPaint);
        }

        // Restoring first keeps the damage flash and HUD in screen space, unshaken and covering
        // the whole view.
        canvas.restore();

        if (sim.damageFlash > 0f) {
            paint.setStyle(Paint.Style.FILL);
            // Flash opacity is damageFlash times 95, so a value of 1 gives alpha 95.
            paint.setColor(Color.argb((int) (sim.damageFlash * 95f), 239, 68, 68));
            canvas.drawRect(0, 0, width, height, paint);
        }
    }

    private void drawPlayingHud(Canvas canvas, int width, int height, float scale) {
        // The top offset is the larger of the scaled 36 and 4% of height, keeping the bar clear of
        // the status area on tall screens.
        float topY = Math.max(36f * scale, height * 0.04f);
        float m = 14f * scale;
        // Math.max(1, xpNext) avoids division by zero, and min caps the fill at a full bar.
        float progress = Math.min(1f, (float) sim.xp / Math.max(1, sim.xpNext));
        RectF rect = new RectF(m, topY, width - m, topY + m);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(rect, 7f * scale, 7f * scale, paint);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(new RectF(rect.left, rect.top, rect.left + rect.width() * progress, rect.bottom), 7f * scale, 7f * scale, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10f * scale);
        textPaint.setColor(Color.WHITE);
        // Sectors past 30 get an infinity mark after the number.
        String infSuffix = (selectedSector > 30) ? (" ∞") : "";
        String sectorTag = "SECTOR " + selectedSector + infSuffix;
        String biomeTag = (sim.currentSectorDef != null) ? ("  ·  " + sim.currentSectorDef.biomeName) : "";
        String statsText = "LV." + sim.level + "  ·  " + sectorTag + biomeTag + "  ·  W" + sim.wave + "/" + config.maxWaveCount;
        canvas.drawText(statsText, rect.centerX(), rect.centerY() + 3.5f * scale, textPaint);

        float leftHudY = rect.bottom + m;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.WHITE);
        // Whole seconds left in the wave, truncated and never shown below zero.
        int remainSecs = Math.max(0, config.waveDurationSeconds - (int) sim.elapsedWaveTime);
        canvas.drawText("TIME " + remainSecs + "s   KILLS " + sim.kills, m, leftHudY + m, textPaint);

        // Pause and exit buttons on the right
        float btnSize = 34f * scale;
        // The exit button sits against the right margin and pause sits 18*scale to its left. Touch
        // input hit-tests both rectangles after they are updated here.
        btnExitRun.set(width - m - btnSize, leftHudY - 4f * scale, width - m, leftHudY - 4f * scale + btnSize);
        btnPauseRun.set(btnExitRun.left - 18f * scale - btnSize, btnExitRun.top, btnExitRun.left - 18f * scale, btnExitRun.bottom);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        // The coin total is right-aligned so it ends just left of the pause button, whatever its
        // length.
        canvas.drawText("+" + sim.runCoins + " AGS", btnPauseRun.left - 10f * scale, leftHudY + 16f * scale, textPaint);

        // Pause Button Box
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 30, 41, 59));
        canvas.drawRoundRect(btnPauseRun, 9f * scale, 9f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(Color.argb(120, 148, 163, 184));
        canvas.drawRoundRect(btnPauseRun, 9f * scale, 9f * scale, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(13f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("||", btnPauseRun.centerX(), btnPauseRun.centerY() + 4.5f * scale, textPaint);

        // Exit Button Box
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 76, 20, 36));
        canvas.drawRoundRect(btnExitRun, 9f * scale, 9f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * scale);
        paint.setColor(Color.argb(170, 244, 63, 94));
        canvas.drawRoundRect(btnExitRun, 9f * scale, 9f * scale, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(m);
        textPaint.setColor(Color.rgb(253, 164, 175));
        canvas.drawText("✕", btnExitRun.centerX(), btnExitRun.centerY() + 5f * scale, textPaint);

        float sx = m;
        float sy = leftHudY + 32f * scale;
        // Only owned weapons get a slot, packed left to right 54*scale apart, so slot positions do
        // not match weapon indices.
        for (int index = 0; index < 6; index++) {
            int level = sim.weaponLevels[index];
            if (level <= 0) continue;
            RectF slotRect = new RectF(sx, sy, sx + 48f * scale, sy + 22f * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(210, 15, 23, 42));
            canvas.drawRoundRect(slotRect, 6f * scale, 6f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * scale);
            paint.setColor(HordeSimulation.WEAPON_COLORS[index]);
            canvas.drawRoundRect(slotRect, 6f * scale, 6f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9.5f * scale);
            textPaint.setColor((level >= 6) ? Color.rgb(250, 204, 21) : Color.WHITE);
            // Level 6 or above is labelled EVO in gold; lower levels show "L" and the level
            // number.
            canvas.drawText("W" + (index + 1) + ":" + ((level >= 6) ? "EVO" : ("L" + level)), slotRect.centerX(), slotRect.centerY() + 3.5f * scale, textPaint);
            sx += 54f * scale;
        }

        if (sim.bossWarningTimer > 0f) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(20f * scale);
            textPaint.setColor(Color.rgb(244, 63, 94));
            canvas.drawText("WARNING: CYBER TITAN APPROACHING!", width * 0.5f, height * 0.25f, textPaint);
        }

        if (joyPointerId != -1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f * scale);
            paint.setColor(Color.argb(120, 56, 189, 248));
            canvas.drawCircle(joyOriginX, joyOriginY, 54f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(190, 56, 189, 248));
            float dx = joyCurX - joyOriginX;
            float dy = joyCurY - joyOriginY;
            float dist = (float) Math.hypot(dx, dy);
            float maxDist = 54f * scale;
            // The knob follows the finger but is clamped to the ring, e.g. a drag of 108 pixels
            // right at scale 1 draws it 54 pixels right.
            canvas.drawCircle(joyOriginX + ((dist > maxDist) ? (dx / dist * maxDist) : dx), joyOriginY + ((dist > maxDist) ? (dy / dist * maxDist) : dy), 24f * scale, paint);
        } else {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11.5f * scale);
            textPaint.setColor(Color.argb(150, 148, 163, 184));
            canvas.drawText("DRAG ANYWHERE WITH ONE THUMB TO STEER", width * 0.5f, height - 28f * scale, textPaint);
        }
    }

}
