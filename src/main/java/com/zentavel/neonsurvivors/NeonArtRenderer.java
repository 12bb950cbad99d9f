/*
 * Static helpers that draw every piece of procedural art for the game onto an Android Canvas: hero
 * portraits and showcases, stat bars, weapon icons, saw blades, in-game hero and enemy sprites,
 * and the panels of an onboarding scene. Callers own the Canvas and Paint objects. The methods
 * leave those Paints with whatever style, colour, stroke width and text settings they last
 * applied, so a caller should set what it needs before its own drawing. Local translations,
 * rotations and clips are wrapped in save/restore pairs so the caller's canvas matrix comes back
 * unchanged. Animation comes only from the time argument fed into sine, cosine and modulo terms.
 * drawHeroPortrait falls back to drawHeroShowcase when no bitmap is given. drawOnboardingScene
 * reuses drawGameplayHero, drawWeaponIcon and CoinArtRenderer.drawPackArt. Every filled or stroked
 * outline goes through drawPolygon.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Non-instantiable holder of static drawing routines that share no mutable state; the only fields
 * are constant lookup tables.
 */
public final class NeonArtRenderer {
    /**
     * One row per hero kind, as used by drawHeroStatBars after it clamps the kind to 0..3. The
     * three columns follow the STAT_LABELS order, and each value is how many of the five bar cells
     * are lit, so entries must stay within 0..5.
     */
    private static final int[][] HERO_STATS = new int[][]{
            {4, 4, 3},
            {5, 4, 2},
            {3, 5, 3},
            {2, 4, 5}
    };

    /**
     * Column captions for HERO_STATS. The order must match the table's columns, because
     * drawHeroStatBars indexes both arrays with the same loop variable.
     */
    private static final String[] STAT_LABELS = new String[]{"SPEED", "POWER", "ARMOR"};

    /**
     * Blocks construction, since every member is static.
     */
    private NeonArtRenderer() {
    }

    /**
     * Draws a hero avatar from a bitmap, cropped to a circle that bobs over time. Behind it sit a
     * radial glow and three rotating arc segments, and in front sit a coloured rim and a thin
     * white rim. When heroBitmap is null it delegates entirely to drawHeroShowcase with the same
     * arguments. The locked flag lowers the glow and bitmap opacity, adds a dark overlay and turns
     * the rim grey. The passed Paint ends up in STROKE style with filter-bitmap turned on.
     */
    public static void drawHeroPortrait(
            Canvas canvas,
            Bitmap heroBitmap,
            int kind,
            float cx,
            float cy,
            float radius,
            float time,
            int accent,
            boolean locked,
            Paint paint
    ) {
        if (heroBitmap == null) {
            drawHeroShowcase(canvas, kind, cx, cy, radius, time, accent, locked, paint);
            return;
        }

        // The vertical bob amplitude is 4% of the radius; for example, radius 100 gives a swing of
        // ±4 px. Every later element is centred on heroCy, so the glow, arcs, image and rims all
        // move together.
        float bob = (float) Math.sin(time * 2.2f) * (radius * 0.04f);
        float heroCy = cy + bob;
        float imageRadius = radius * 0.84f;

        paint.setStyle(Paint.Style.FILL);
        // The glow reaches 1.18 × radius, beyond the 0.98 arc orbit, and fades to transparent by
        // the edge. At the centre its alpha is 120, or 60 when locked; it drops to 26 at 62% of
        // the radius.
        paint.setShader(new RadialGradient(
                cx,
                heroCy,
                radius * 1.18f,
                new int[]{
                        Color.argb(locked ? 60 : 120, Color.red(accent), Color.green(accent), Color.blue(accent)),
                        Color.argb(26, Color.red(accent), Color.green(accent), Color.blue(accent)),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.62f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(cx, heroCy, radius * 1.18f, paint);
        // Clears the gradient so the arc and rim strokes below use a flat colour instead of the
        // shader.
        paint.setShader(null);

        RectF orbit = new RectF(cx - radius * 0.98f, heroCy - radius * 0.98f, cx + radius * 0.98f, heroCy + radius * 0.98f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, radius * 0.032f));
        paint.setColor(Color.argb(185, Color.red(accent), Color.green(accent), Color.blue(accent)));
        // The arcs turn 36 degrees per unit of time. The modulo keeps the start angle within
        // 0..360 even for large time values.
        float rotation = (time * 36f) % 360f;
        // Three 70° arcs spaced 120° apart leave three 50° gaps around the orbit.
        for (int i = 0; i < 3; i++) {
            canvas.drawArc(orbit, rotation + i * 120f, 70f, false, paint);
        }

        // This save is undone by the restore after the bitmap and overlay, so the circular clip
        // below applies only to the image and the locked tint.
        canvas.save();
        Path clip = new Path();
        clip.addCircle(cx, heroCy, imageRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        // The whole bitmap is scaled into a square of side 2 × imageRadius. A non-square bitmap is
        // stretched to fit rather than cropped.
        Rect src = new Rect(0, 0, heroBitmap.getWidth(), heroBitmap.getHeight());
        RectF dst = new RectF(cx - imageRadius, heroCy - imageRadius, cx + imageRadius, heroCy + imageRadius);
        paint.setFilterBitmap(true);
        // Locked heroes draw the bitmap at alpha 130 instead of fully opaque, and the alpha is set
        // back to 255 right after the bitmap call.
        paint.setAlpha(locked ? 130 : 255);
        canvas.drawBitmap(heroBitmap, src, dst, paint);
        paint.setAlpha(255);
        // The translucent dark fill is still inside the circular clip, so it tints only the image
        // disc.
        if (locked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(95, 2, 6, 23));
            canvas.drawCircle(cx, heroCy, imageRadius, paint);
        }
        canvas.restore();

        // The rims are drawn after restore so the stroke is not halved by the clip path. Otherwise
        // the outer half of the line would fall outside the clipped circle and be cut off.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2.4f, radius * 0.042f));
        paint.setColor(locked ? Color.rgb(100, 116, 139) : accent);
        canvas.drawCircle(cx, heroCy, imageRadius, paint);

        // The inner highlight ring sits at 96% of the image radius, just inside the main rim.
        paint.setStrokeWidth(Math.max(1f, radius * 0.016f));
        paint.setColor(Color.argb(160, 255, 255, 255));
        canvas.drawCircle(cx, heroCy, imageRadius * 0.96f, paint);
    }

    /**
     * Draws a hero figure built from shapes, selected by kind. It shows kinds 0, 1 and 2 as three
     * distinct designs, and any other value, negative included, as a fourth. Behind the figure it
     * draws a glow, a fixed ring, three rotating arcs and a floor shadow. A padlock badge is added
     * when the hero is locked. Only the glow and the figure follow the bob offset; the ring, arcs,
     * shadow and badge stay anchored on cy.
     */
    public static void drawHeroShowcase(
            Canvas canvas,
            int kind,
            float cx,
            float cy,
            float radius,
            float time,
            int accent,
            boolean locked,
            Paint paint
    ) {
        // The bob here is stronger than in drawHeroPortrait: 5.5% of the radius at frequency 2.4,
        // versus 4% at 2.2.
        float bob = (float) Math.sin(time * 2.4f) * (radius * 0.055f);
        float heroCy = cy + bob;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(
                cx,
                heroCy,
                radius * 1.15f,
                new int[]{
                        Color.argb(locked ? 52 : 95, Color.red(accent), Color.green(accent), Color.blue(accent)),
                        Color.argb(24, Color.red(accent), Color.green(accent), Color.blue(accent)),
                        Color.TRANSPARENT
                },
                new float[]{0f, 0.58f, 1f},
                Shader.TileMode.CLAMP
        ));
        canvas.drawCircle(cx, heroCy, radius * 1.15f, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.5f, radius * 0.024f));
        paint.setColor(Color.argb(110, Color.red(accent), Color.green(accent), Color.blue(accent)));
        // The ring and the arc orbit use cy rather than heroCy, so they stay still while the
        // figure and glow bob inside them.
        canvas.drawCircle(cx, cy, radius * 0.92f, paint);

        RectF orbitRect = new RectF(cx - radius * 0.78f, cy - radius * 0.78f, cx + radius * 0.78f, cy + radius * 0.78f);
        paint.setStrokeWidth(Math.max(2f, radius * 0.032f));
        paint.setColor(Color.argb(180, Color.red(accent), Color.green(accent), Color.blue(accent)));
        // Arc rotation advances 38 degrees per time unit and wraps at 360, giving three 68° arcs
        // spaced 120° apart.
        float rotation = (time * 38f) % 360f;
        for (int i = 0; i < 3; i++) {
            canvas.drawArc(orbitRect, rotation + i * 120f, 68f, false, paint);
        }

        // Floor shadow under the hero
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(120, Color.red(accent), Color.green(accent), Color.blue(accent)));
        // The shadow ellipse spans 0.88 × radius across and runs from 0.62 to 0.78 × radius below
        // the static centre.
        canvas.drawOval(new RectF(cx - radius * 0.44f, cy + radius * 0.62f, cx + radius * 0.44f, cy + radius * 0.78f), paint);

        // Translating to the bobbing centre lets each figure be written in local coordinates
        // around the origin. The matching restore comes after the kind branches.
        canvas.save();
        canvas.translate(cx, heroCy);
        // Every figure coordinate is a multiple of s, so the figure scales with the radius; for
        // example, radius 100 gives s = 54, and a vertex at 1.05 × s lies 56.7 px from centre.
        float s = radius * 0.54f;

        if (kind == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 23, 42));
            // The same seven-point outline is filled dark first and then stroked in accent. The
            // stroke must come second so the fill does not cover it.
            drawPolygon(canvas, paint, new float[]{
                    -1.05f * s, -0.05f * s,
                    -0.35f * s, -0.42f * s,
                    0.35f * s, -0.42f * s,
                    1.05f * s, -0.05f * s,
                    0.62f * s, 0.52f * s,
                    0f, 0.25f * s,
                    -0.62f * s, 0.52f * s
            });
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.08f);
            paint.setColor(accent);
            drawPolygon(canvas, paint, new float[]{
                    -1.05f * s, -0.05f * s,
                    -0.35f * s, -0.42f * s,
                    0.35f * s, -0.42f * s,
                    1.05f * s, -0.05f * s,
                    0.62f * s, 0.52f * s,
                    0f, 0.25f * s,
                    -0.62f * s, 0.52f * s
            });

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(190, 56, 189, 248));
            // Two mirrored triangles, one per side, whose x coordinates differ only in sign.
            drawPolygon(canvas, paint, new float[]{-0.92f * s, -0.02f * s, -1.28f * s, -0.48f * s, -0.52f * s, -0.32f * s});
            drawPolygon(canvas, paint, new float[]{0.92f * s, -0.02f * s, 1.28f * s, -0.48f * s, 0.52f * s, -0.32f * s});

            paint.setColor(Color.rgb(30, 41, 59));
            canvas.drawRoundRect(new RectF(-0.38f * s, -0.36f * s, 0.38f * s, 0.62f * s), s * 0.16f, s * 0.16f, paint);

            paint.setColor(accent);
            canvas.drawCircle(0f, 0.15f * s, s * 0.16f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0.15f * s, s * 0.08f, paint);

            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawCircle(0f, -0.56f * s, s * 0.32f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.07f);
            paint.setColor(accent);
            canvas.drawCircle(0f, -0.56f * s, s * 0.32f, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(125, 211, 252));
            // This four-point polygon is concave: the fourth point sits between the first and
            // third, above the second.
            drawPolygon(canvas, paint, new float[]{
                    -0.24f * s, -0.62f * s,
                    0f, -0.45f * s,
                    0.24f * s, -0.62f * s,
                    0f, -0.53f * s
            });

            // Two dots orbit half a turn apart, at angle offset i × π, on an ellipse 1.32s wide by
            // 0.58s tall. The white circle is drawn first and the smaller accent circle is laid
            // over its centre.
            for (int i = 0; i < 2; i++) {
                double angle = time * 2.8 + i * Math.PI;
                float ex = (float) Math.cos(angle) * s * 1.32f;
                float ey = (float) Math.sin(angle) * s * 0.58f;
                paint.setColor(Color.WHITE);
                canvas.drawCircle(ex, ey, s * 0.11f, paint);
                paint.setColor(accent);
                canvas.drawCircle(ex, ey, s * 0.06f, paint);
            }
        } else if (kind == 1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.11f);
            paint.setColor(Color.rgb(226, 232, 240));
            // Both crossing lines are drawn twice with the same endpoints. The wide light stroke
            // goes first and the thinner accent stroke is painted along its middle.
            canvas.drawLine(-0.88f * s, -0.92f * s, 0.68f * s, 0.55f * s, paint);
            canvas.drawLine(0.88f * s, -0.92f * s, -0.68f * s, 0.55f * s, paint);
            paint.setStrokeWidth(s * 0.05f);
            paint.setColor(accent);
            canvas.drawLine(-0.88f * s, -0.92f * s, 0.68f * s, 0.55f * s, paint);
            canvas.drawLine(0.88f * s, -0.92f * s, -0.68f * s, 0.55f * s, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(190, 18, 60));
            // clothFlap shifts only the second and third vertices, so the polygon stays attached
            // at its inner points while its outer edge moves up and down.
            float clothFlap = (float) Math.sin(time * 5.2f) * s * 0.14f;
            drawPolygon(canvas, paint, new float[]{
                    -0.25f * s, -0.35f * s,
                    -1.05f * s, -0.05f * s + clothFlap,
                    -0.72f * s, 0.36f * s + clothFlap,
                    -0.18f * s, -0.12f * s
            });
            paint.setColor(Color.rgb(15, 23, 42));
            drawPolygon(canvas, paint, new float[]{
                    -0.45f * s, -0.35f * s,
                    0.45f * s, -0.35f * s,
                    0.32f * s, 0.58f * s,
                    -0.32f * s, 0.58f * s
            });
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.06f * s);
            paint.setColor(accent);
            drawPolygon(canvas, paint, new float[]{
                    -0.45f * s, -0.35f * s,
                    0.45f * s, -0.35f * s,
                    0.32f * s, 0.58f * s,
                    -0.32f * s, 0.58f * s
            });

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawCircle(0f, -0.56f * s, s * 0.31f, paint);
            paint.setColor(accent);
            canvas.drawRect(-0.22f * s, -0.6f * s, 0.22f * s, -0.5f * s, paint);

            // Three blades sit 120° apart on an ellipse of 1.25s by 0.62s. They spin by time × 8,
            // which drawSawBlade treats as radians and converts to degrees.
            for (int i = 0; i < 3; i++) {
                double angle = time * 3.0 + i * (Math.PI * 2.0 / 3.0);
                drawSawBlade(
                        canvas,
                        (float) Math.cos(angle) * s * 1.25f,
                        (float) Math.sin(angle) * s * 0.62f,
                        s * 0.2f,
                        time * 8f,
                        accent,
                        paint
                );
            }
        } else if (kind == 2) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.07f);
            paint.setColor(Color.argb(180, 192, 132, 252));
            canvas.drawCircle(0f, -0.55f * s, s * 0.55f, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(46, 16, 101));
            drawPolygon(canvas, paint, new float[]{
                    0f, -0.92f * s,
                    -0.74f * s, 0.62f * s,
                    0.74f * s, 0.62f * s
            });
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.06f);
            paint.setColor(accent);
            drawPolygon(canvas, paint, new float[]{
                    0f, -0.92f * s,
                    -0.74f * s, 0.62f * s,
                    0.74f * s, 0.62f * s
            });

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawCircle(0f, -0.5f * s, s * 0.28f, paint);
            paint.setColor(Color.rgb(216, 180, 254));
            canvas.drawCircle(-0.11f * s, -0.52f * s, s * 0.06f, paint);
            canvas.drawCircle(0.11f * s, -0.52f * s, s * 0.06f, paint);

            // For i = 0 the side is −s (left) and for i = 1 it is +s (right). The sine phase
            // differs by 2 radians, so the two orbs bob out of step.
            for (int i = 0; i < 2; i++) {
                float side = i == 0 ? -s : s;
                float ox = side * 0.95f;
                float oy = (float) Math.sin(time * 3.6f + i * 2f) * s * 0.16f - s * 0.15f;
                paint.setColor(accent);
                canvas.drawCircle(ox, oy, s * 0.18f, paint);
                paint.setColor(Color.WHITE);
                canvas.drawCircle(ox, oy, s * 0.08f, paint);
                // The style switches to STROKE for the two line segments and back to FILL at the
                // end of the loop. Without that reset, the next iteration's orb circles would be
                // drawn as outlines.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s * 0.05f);
                paint.setColor(Color.rgb(216, 180, 254));
                // The two segments form a bent line from near the body at x = ±0.3s to the orb.
                // The bend point is at 65% of the orb's x offset, raised by 0.12s.
                canvas.drawLine(side * 0.3f, 0f, ox * 0.65f, oy - s * 0.12f, paint);
                canvas.drawLine(ox * 0.65f, oy - s * 0.12f, ox, oy, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        } else {
            // Reached for any kind other than 0, 1 or 2.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(51, 65, 85));
            canvas.drawRoundRect(new RectF(-0.98f * s, -0.68f * s, -0.44f * s, -0.08f * s), s * 0.1f, s * 0.1f, paint);
            canvas.drawRoundRect(new RectF(0.44f * s, -0.68f * s, 0.98f * s, -0.08f * s), s * 0.1f, s * 0.1f, paint);
            paint.setColor(accent);
            // Each side panel gets a 2 × 2 grid of dots: columns 0.22s apart and rows 0.24s apart,
            // starting at y = −0.5s.
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    float dx = j * s * 0.22f;
                    float dy = -0.5f * s + i * s * 0.24f;
                    canvas.drawCircle(-0.82f * s + dx, dy, s * 0.07f, paint);
                    canvas.drawCircle(0.6f * s + dx, dy, s * 0.07f, paint);
                }
            }

            paint.setColor(Color.rgb(30, 41, 59));
            drawPolygon(canvas, paint, new float[]{
                    -0.62f * s, -0.34f * s,
                    0.62f * s, -0.34f * s,
                    0.52f * s, 0.58f * s,
                    -0.52f * s, 0.58f * s
            });
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(s * 0.08f);
            paint.setColor(accent);
            drawPolygon(canvas, paint, new float[]{
                    -0.62f * s, -0.34f * s,
                    0.62f * s, -0.34f * s,
                    0.52f * s, 0.58f * s,
                    -0.52f * s, 0.58f * s
            });

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(accent);
            canvas.drawCircle(0f, 0.1f * s, s * 0.22f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0.1f * s, s * 0.1f, paint);

            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawRoundRect(new RectF(-0.34f * s, -0.82f * s, 0.34f * s, -0.26f * s), s * 0.16f, s * 0.16f, paint);
            paint.setColor(accent);
            canvas.drawRect(-0.22f * s, -0.6f * s, 0.22f * s, -0.48f * s, paint);
        }

        // Restoring here drops the figure translation, so the badge below is placed in the
        // caller's coordinates.
        canvas.restore();

        // Padlock badge for locked heroes
        if (locked) {
            // The badge sits below and to the right of centre, anchored on cy, so it does not bob
            // with the figure. Its size is 16% of the radius.
            float lockX = cx + radius * 0.62f;
            float lockY = cy + radius * 0.42f;
            float lockSize = radius * 0.16f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 15, 23, 42));
            canvas.drawCircle(lockX, lockY, lockSize, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, lockSize * 0.16f));
            paint.setColor(Color.rgb(250, 204, 21));
            canvas.drawCircle(lockX, lockY, lockSize, paint);
            // The arc sweeps from 180° to 360°, which is the upper half of its ellipse and forms
            // the shackle above the lock body.
            canvas.drawArc(new RectF(lockX - lockSize * 0.34f, lockY - lockSize * 0.54f, lockX + lockSize * 0.34f, lockY + lockSize * 0.12f), 180f, 180f, false, paint);

            paint.setStyle(Paint.Style.FILL);
            // The body reuses the yellow colour set for the outline, since only the style changes
            // between these draws.
            canvas.drawRoundRect(new RectF(lockX - lockSize * 0.42f, lockY - lockSize * 0.12f, lockX + lockSize * 0.42f, lockY + lockSize * 0.46f), lockSize * 0.14f, lockSize * 0.14f, paint);
        }
    }

    /**
     * Draws three labelled rows of five rounded cells side by side between startX and endX. The
     * first HERO_STATS[kind][column] cells of each row are filled with the given colour and the
     * rest with a dark fill. All sizes, gaps and text sizes are multiplied by scale. The text
     * paint is left left-aligned at 10 × scale.
     */
    public static void drawHeroStatBars(
            Canvas canvas,
            float startX,
            float endX,
            float y,
            int kind,
            int color,
            float scale,
            Paint paint,
            Paint textPaint
    ) {
        // Clamps kind into the table range; for example, 7 maps to 3 and −1 maps to 0.
        int safeKind = Math.max(0, Math.min(HERO_STATS.length - 1, kind));
        int[] stats = HERO_STATS[safeKind];
        // Worked example: with startX 0, endX 318 and scale 1, the two 9 px gaps between columns
        // take 18, so each colWidth is 100. Each cell is then (100 − 12) / 5 = 17.6, because the
        // four 3 px gaps inside a column total 12.
        float colWidth = (endX - startX - 18f * scale) / 3f;
        float cellWidth = (colWidth - 12f * scale) / 5f;
        float barHeight = 7f * scale;

        for (int s = 0; s < 3; s++) {
            // Each column starts one column width plus a 9 × scale gap after the previous one,
            // matching the 18 × scale subtracted above.
            float sx = startX + s * (colWidth + 9f * scale);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(10f * scale);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText(STAT_LABELS[s], sx, y, textPaint);

            // The label is drawn with its baseline at y, and the cells start 6 × scale below that
            // baseline.
            float barY = y + 6f * scale;
            for (int i = 0; i < 5; i++) {
                float x = sx + i * (cellWidth + 3f * scale);
                paint.setStyle(Paint.Style.FILL);
                // Cells with an index below the stat value use the hero colour; for example, a
                // stat of 3 lights cells 0 to 2.
                paint.setColor(i < stats[s] ? color : Color.rgb(30, 41, 59));
                RectF bar = new RectF(x, barY, x + cellWidth, barY + barHeight);
                canvas.drawRoundRect(bar, 2.5f * scale, 2.5f * scale, paint);
            }
        }
    }

    /**
     * Draws a small weapon glyph centred at (cx, cy) within roughly the given radius. Kinds 0 to 4
     * have their own shapes, and any other value gets a fifth default design. Only kind 1 uses
     * time, to spin its saw blade. The outer save/restore undoes both the translation and any
     * branch rotation.
     */
    public static void drawWeaponIcon(
            Canvas canvas,
            int kind,
            float cx,
            float cy,
            float radius,
            float time,
            int color,
            Paint paint
    ) {
        canvas.save();
        canvas.translate(cx, cy);
        paint.setStyle(Paint.Style.FILL);

        if (kind == 0) {
            paint.setColor(color);
            // Tilts the whole glyph by −28 degrees. Later draws in this branch inherit the
            // rotation until the final restore.
            canvas.rotate(-28f);
            RectF barrel = new RectF(-radius * 0.72f, -radius * 0.34f, radius * 0.72f, -radius * 0.08f);
            canvas.drawRoundRect(barrel, radius * 0.14f, radius * 0.14f, paint);
            canvas.drawRoundRect(new RectF(-radius * 0.54f, radius * 0.08f, radius * 0.82f, radius * 0.34f), radius * 0.14f, radius * 0.14f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(radius * 0.56f, -radius * 0.21f, radius * 0.12f, paint);
            canvas.drawCircle(radius * 0.66f, radius * 0.21f, radius * 0.12f, paint);
        } else if (kind == 1) {
            drawSawBlade(canvas, 0f, 0f, radius * 0.85f, time * 3.5f, color, paint);
        } else if (kind == 2) {
            paint.setColor(color);
            // A six-point zigzag is filled in colour, and a smaller copy with the same shape is
            // drawn over it in white as an inner highlight.
            drawPolygon(canvas, paint, new float[]{
                    0.18f * radius, -0.84f * radius,
                    -0.44f * radius, 0.05f * radius,
                    0f, 0.05f * radius,
                    -0.22f * radius, 0.86f * radius,
                    0.48f * radius, -0.08f * radius,
                    0.04f * radius, -0.08f * radius
            });
            paint.setColor(Color.WHITE);
            drawPolygon(canvas, paint, new float[]{
                    0.1f * radius, -0.52f * radius,
                    -0.2f * radius, 0f,
                    0.02f * radius, 0f,
                    -0.1f * radius, 0.52f * radius,
                    0.22f * radius, -0.04f * radius,
                    0.02f * radius, -0.04f * radius
            });
        } else if (kind == 3) {
            // Rotates −42 degrees, so the pointed five-point body and the yellow triangle below it
            // are tilted together.
            canvas.rotate(-42f);
            paint.setColor(color);
            drawPolygon(canvas, paint, new float[]{
                    0f, -0.85f * radius,
                    0.34f * radius, -0.2f * radius,
                    0.34f * radius, 0.48f * radius,
                    -0.34f * radius, 0.48f * radius,
                    -0.34f * radius, -0.2f * radius
            });
            paint.setColor(Color.rgb(250, 204, 21));
            drawPolygon(canvas, paint, new float[]{
                    -0.2f * radius, 0.48f * radius,
                    0f, 0.88f * radius,
                    0.2f * radius, 0.48f * radius
            });
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, -0.25f * radius, radius * 0.13f, paint);
        } else if (kind == 4) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, radius * 0.18f));
            paint.setColor(color);
            // Three full-length strokes rotated 0°, 60° and 120° cross at the centre to make six
            // spokes. Each gets its own save/restore, so the rotations do not add up.
            for (int i = 0; i < 3; i++) {
                canvas.save();
                canvas.rotate(i * 60f);
                canvas.drawLine(0f, -radius * 0.8f, 0f, radius * 0.8f, paint);
                canvas.restore();
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0f, radius * 0.24f, paint);
        } else {
            paint.setColor(Color.rgb(51, 65, 85));
            canvas.drawRoundRect(new RectF(-radius * 0.82f, -radius * 0.32f, -radius * 0.12f, radius * 0.32f), radius * 0.1f, radius * 0.1f, paint);
            paint.setColor(color);
            canvas.drawRect(-radius * 0.12f, -radius * 0.14f, radius * 0.86f, radius * 0.14f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(-radius * 0.12f, -radius * 0.05f, radius * 0.86f, radius * 0.05f, paint);
            canvas.drawCircle(-radius * 0.14f, 0f, radius * 0.26f, paint);
        }

        canvas.restore();
    }

    /**
     * Draws a spinning blade centred at (cx, cy): six teeth, a disc in the given colour, a dark
     * hub and a white centre dot. rot is in radians and is converted to degrees for Canvas.rotate.
     * Callers therefore pass values like time × 8 rather than angles in degrees.
     */
    public static void drawSawBlade(Canvas canvas, float cx, float cy, float radius, float rot, int color, Paint paint) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate((float) Math.toDegrees(rot));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // Teeth are placed every 360 / 6 = 60 degrees. Each tooth has its own save/restore so that
        // each rotation is measured from the blade's base orientation.
        int teeth = 6;
        for (int i = 0; i < teeth; i++) {
            canvas.save();
            canvas.rotate((360f / teeth) * i);
            drawPolygon(canvas, paint, new float[]{
                    0f, -1.15f * radius,
                    0.34f * radius, -0.62f * radius,
                    -0.22f * radius, -0.68f * radius
            });
            canvas.restore();
        }

        // The body disc at 0.72 × radius covers the teeth's inner vertices at 0.62 to 0.68 ×
        // radius, so only the tooth tips beyond the rim remain visible.
        canvas.drawCircle(0f, 0f, radius * 0.72f, paint);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawCircle(0f, 0f, radius * 0.36f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(0f, 0f, radius * 0.16f, paint);
        canvas.restore();
    }

    /**
     * Draws the in-play hero sprite at (x, y) in fixed pixel sizes: a pulsing ring, optional
     * thrust flames, a body and a cockpit. Callers that want a different size must scale the
     * canvas first, as drawOnboardingScene does. Kind 3 uses a rounded-rectangle body and every
     * other kind uses a pentagon. When gold is true the outline and head are white instead of the
     * hero colour.
     */
    public static void drawGameplayHero(
            Canvas canvas,
            float x,
            float y,
            float vx,
            float vy,
            int kind,
            int color,
            boolean gold,
            float time,
            Paint paint
    ) {
        // Face the movement direction only when moving fast enough
        float rot = (Math.abs(vx) + Math.abs(vy)) > 5f ? (float) Math.toDegrees(Math.atan2(vy, vx)) + 90f : 0f;

        canvas.save();
        canvas.translate(x, y);
        // The body's nose points to −y, so 90° is added to the atan2 heading. For example, vx = 30
        // and vy = 0 gives 0° + 90° = 90°, turning the nose toward +x. When |vx| + |vy| is 5 or
        // less the sprite stays upright at 0°.
        canvas.rotate(rot);

        int outline = gold ? Color.WHITE : color;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.argb(120, Color.red(color), Color.green(color), Color.blue(color)));
        // The ring radius pulses between 24.5 and 27.5 px at six radians per time unit.
        canvas.drawCircle(0f, 0f, 26f + (float) Math.sin(time * 6f) * 1.5f, paint);

        // Flames appear only above 10 speed, which is stricter than the 5 needed to turn. They are
        // drawn before the body, so the body covers their overlap. The flame offset ranges from 1
        // to 7, which puts the circles at y 18 to 24, below the body's lowest edge at 16.4.
        if ((Math.abs(vx) + Math.abs(vy)) > 10f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(250, 204, 21));
            float flame = 4f + (float) Math.sin(time * 28f) * 3f;
            canvas.drawCircle(-7f, 17f + flame, 4.5f, paint);
            canvas.drawCircle(7f, 17f + flame, 4.5f, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(15, 23, 42));
        // The fill and the outline use the same shape test on kind, so both passes draw an
        // identical outline.
        if (kind == 3) {
            canvas.drawRoundRect(new RectF(-20f, -14.400001f, 20f, 15.599999f), 7f, 7f, paint);
        } else {
            drawPolygon(canvas, paint, new float[]{
                    0f, -22f,
                    19.199999f, 10.4f,
                    7f, 16.4f,
                    -7f, 16.4f,
                    -19.199999f, 10.4f
            });
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.8f);
        paint.setColor(outline);
        if (kind == 3) {
            canvas.drawRoundRect(new RectF(-20f, -14.400001f, 20f, 15.599999f), 7f, 7f, paint);
        } else {
            drawPolygon(canvas, paint, new float[]{
                    0f, -22f,
                    19.199999f, 10.4f,
                    7f, 16.4f,
                    -7f, 16.4f,
                    -19.199999f, 10.4f
            });
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(outline);
        // The head is filled with the outline colour, so it turns white along with the outline
        // when gold is set.
        canvas.drawCircle(0f, -2.8f, 8.8f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(-6.3999996f, -11f, 6.3999996f, -5f), 4f, 4f, paint);

        canvas.restore();
    }

    /**
     * Draws one enemy at its position with a shape chosen by type. Types 0, 1 and 2 have their own
     * shapes, and every other type uses the large shape with the yellow halo. While hitFlash is
     * positive the base colour is white, overriding the type colour. A health bar is added above
     * the sprite only for type 3.
     */
    public static void drawGameplayEnemy(
            Canvas canvas,
            HordeSimulation.Enemy enemy,
            float time,
            Paint paint
    ) {
        // A type outside 1 to 3 gets the colour in the last branch below, even though its shape
        // comes from the final else of the shape branches.
        int base;
        if (enemy.hitFlash > 0f) {
            base = Color.WHITE;
        } else if (enemy.type == 3) {
            base = Color.rgb(225, 29, 72);
        } else if (enemy.type == 2) {
            base = Color.rgb(168, 85, 247);
        } else if (enemy.type == 1) {
            base = Color.rgb(251, 146, 60);
        } else {
            base = Color.rgb(244, 63, 94);
        }

        canvas.save();
        canvas.translate(enemy.x, enemy.y);
        float r = enemy.radius;

        if (enemy.type == 0) {
            // The sprite faces its velocity, with the same +90° nose correction as the hero. With
            // zero velocity, atan2 returns 0, so a stationary enemy points toward +x.
            canvas.rotate((float) Math.toDegrees(Math.atan2(enemy.vy, enemy.vx)) + 90f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(30, 14, 28));
            drawPolygon(canvas, paint, new float[]{
                    0f, -1.1f * r,
                    0.95f * r, 0.2f * r,
                    0f, 0.82f * r,
                    -0.95f * r, 0.2f * r
            });
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.4f);
            paint.setColor(base);
            drawPolygon(canvas, paint, new float[]{
                    0f, -1.1f * r,
                    0.95f * r, 0.2f * r,
                    0f, 0.82f * r,
                    -0.95f * r, 0.2f * r
            });
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(0f, -0.08f * r, r * 0.34f, paint);
        } else if (enemy.type == 1) {
            canvas.rotate((float) Math.toDegrees(Math.atan2(enemy.vy, enemy.vx)) + 90f);
            // While telegraphTimer is positive, a yellow ring 8 px outside the body is drawn under
            // the body.
            if (enemy.telegraphTimer > 0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2.5f);
                paint.setColor(Color.argb(190, 250, 204, 21));
                canvas.drawCircle(0f, 0f, r + 8f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(base);
            drawPolygon(canvas, paint, new float[]{
                    -0.85f * r, -1.05f * r,
                    -0.2f * r, -0.25f * r,
                    0.2f * r, -0.25f * r,
                    0.85f * r, -1.05f * r,
                    0.95f * r, 0.45f * r,
                    0f, 0.95f * r,
                    -0.95f * r, 0.45f * r
            });
            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawCircle(0f, 0.1f * r, r * 0.36f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(0f, 0.1f * r, r * 0.16f, paint);
        } else if (enemy.type == 2) {
            // Type 2 spins at 55 degrees per time unit, regardless of movement.
            canvas.rotate(time * 55f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(24, 16, 48));
            drawPolygon(canvas, paint, new float[]{
                    0f, -r,
                    0.88f * r, -0.5f * r,
                    0.88f * r, 0.5f * r,
                    0f, r,
                    -0.88f * r, 0.5f * r,
                    -0.88f * r, -0.5f * r
            });
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.6f);
            paint.setColor(base);
            drawPolygon(canvas, paint, new float[]{
                    0f, -r,
                    0.88f * r, -0.5f * r,
                    0.88f * r, 0.5f * r,
                    0f, r,
                    -0.88f * r, 0.5f * r,
                    -0.88f * r, -0.5f * r
            });
            paint.setStyle(Paint.Style.FILL);
            // Three dots sit 120° apart at half the radius. They keep the base colour left from
            // the outline stroke.
            for (int i = 0; i < 3; i++) {
                double a = i * (Math.PI * 2.0 / 3.0);
                canvas.drawCircle((float) Math.cos(a) * r * 0.5f, (float) Math.sin(a) * r * 0.5f, r * 0.24f, paint);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.2f);
            paint.setColor(Color.rgb(250, 204, 21));
            // This yellow halo sits 9 px beyond the radius and is drawn before the body, so the
            // body covers its inner side.
            canvas.drawCircle(0f, 0f, r + 9f, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(20, 15, 36));
            drawPolygon(canvas, paint, new float[]{
                    -0.9f * r, -0.6f * r,
                    0f, -1.05f * r,
                    0.9f * r, -0.6f * r,
                    1.05f * r, 0.4f * r,
                    0.5f * r, 0.95f * r,
                    -0.5f * r, 0.95f * r,
                    -1.05f * r, 0.4f * r
            });
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3.5f);
            paint.setColor(base);
            drawPolygon(canvas, paint, new float[]{
                    -0.9f * r, -0.6f * r,
                    0f, -1.05f * r,
                    0.9f * r, -0.6f * r,
                    1.05f * r, 0.4f * r,
                    0.5f * r, 0.95f * r,
                    -0.5f * r, 0.95f * r,
                    -1.05f * r, 0.4f * r
            });

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(base);
            canvas.drawCircle(0f, 0.1f * r, r * 0.44f, paint);
            paint.setColor(Color.rgb(250, 204, 21));
            canvas.drawRect(-0.44f * r, -0.34f * r, r * 0.44f, -0.14f * r, paint);
        }

        // Restoring before the bar means it is laid out in world coordinates from enemy.x and
        // enemy.y.
        canvas.restore();

        // Boss health bar above the enemy
        if (enemy.type == 3) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawRoundRect(new RectF(enemy.x - 42f, enemy.y - r - 22f, enemy.x + 42f, enemy.y - r - 12f), 5f, 5f, paint);
            paint.setColor(Color.rgb(250, 204, 21));
            // The remaining-health fraction is clamped to 0..1 so the fill never runs past the 84
            // px track. For example, hp 150 of maxHp 300 gives 0.5, which fills 42 px.
            float frac = Math.max(0f, Math.min(1f, enemy.hp / enemy.maxHp));
            canvas.drawRoundRect(new RectF(enemy.x - 42f, enemy.y - r - 22f, enemy.x - 42f + frac * 84f, enemy.y - r - 12f), 5f, 5f, paint);
        }
    }

    /**
     * Draws one illustrated tutorial panel inside rect: a rounded background, a border and a 24 ×
     * scale grid. Step 0 shows an animated hero, moving bullets, enemies and a joystick, step 1
     * shows weapon icons circling an evolution disc, and any other step shows pack art, a star
     * badge and a streak card. Drawing is clipped to rect, and all sizes are multiplied by scale.
     * The text paint is left centre-aligned with the last size and colour used.
     */
    public static void drawOnboardingScene(
            Canvas canvas,
            int step,
            RectF rect,
            float time,
            float scale,
            Paint paint,
            Paint textPaint
    ) {
        // This save pairs with the final restore, which removes the clipRect below as well.
        canvas.save();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(10, 18, 36));
        canvas.drawRoundRect(rect, 14f * scale, 14f * scale, paint);

        // The border is stroked before clipping, so its outer half is not cut off at the panel
        // edge.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * scale);
        paint.setColor(Color.argb(90, 56, 189, 248));
        canvas.drawRoundRect(rect, 14f * scale, 14f * scale, paint);

        canvas.clipRect(rect);
        paint.setStrokeWidth(1f * scale);
        paint.setColor(Color.argb(35, 56, 189, 248));
        // Grid lines begin one step inside the left and top edges, so no line lies on the border.
        // step24 is also reused as the radius of the centre disc in step 1.
        float step24 = 24f * scale;
        for (float gx = rect.left + step24; gx < rect.right; gx += step24) {
            canvas.drawLine(gx, rect.top, gx, rect.bottom, paint);
        }
        for (float gy = rect.top + step24; gy < rect.bottom; gy += step24) {
            canvas.drawLine(rect.left, gy, rect.right, gy, paint);
        }

        float cx = rect.centerX();
        float cy = rect.centerY();

        if (step == 0) {
            // The hero circles on a 20 × 14 ellipse (scaled) around a point 28 × scale left of
            // centre.
            float hx = cx - 28f * scale + (float) Math.cos(time * 2.1f) * 20f * scale;
            float hy = cy + (float) Math.sin(time * 2.1f) * 14f * scale;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(56, 189, 248));
            float bulletRange = 100f;
            // bulletOffset is a sawtooth from 0 up to 100 at 130 units per time, multiplied by 0.6
            // × scale for travel. The second bullet is 50 units later in the cycle; for example,
            // at time 1 the offsets are 30 and 80.
            float bulletOffset = (time * 130f) % bulletRange;
            canvas.drawRoundRect(new RectF(hx + 20f * scale + bulletOffset * 0.6f * scale, hy - 8f * scale, hx + 36f * scale + bulletOffset * 0.6f * scale, hy - 2f * scale), 3f * scale, 3f * scale, paint);
            bulletOffset = (bulletOffset + 50f) % bulletRange;
            canvas.drawRoundRect(new RectF(hx + 20f * scale + bulletOffset * 0.6f * scale, hy + 4f * scale, hx + 36f * scale + bulletOffset * 0.6f * scale, hy + 10f * scale), 3f * scale, 3f * scale, paint);

            for (int i = 0; i < 3; i++) {
                // (i × 24 % 48) gives 0, 24 and 0 for i = 0, 1, 2. The middle enemy sits 24 ×
                // scale further left, and the enemies are spaced 32 × scale apart vertically.
                float ex = rect.right - 36f * scale - (i * 24f % 48f) * scale;
                float ey = cy + (i - 1) * 32f * scale + (float) Math.sin(time * 3f + i) * 6f * scale;
                paint.setColor(Color.rgb(244, 63, 94));
                drawPolygon(canvas, paint, new float[]{
                        ex - 11f * scale, ey,
                        ex + 9f * scale, ey - 10f * scale,
                        ex + 5f * scale, ey,
                        ex + 9f * scale, ey + 10f * scale
                });
            }

            // Translating and scaling lets drawGameplayHero's fixed pixel sprite be drawn at the
            // origin at 1.1 × scale. Passing vx = 30 turns it toward +x and, being above 10, shows
            // its flames.
            canvas.save();
            canvas.translate(hx, hy);
            canvas.scale(1.1f * scale, 1.1f * scale);
            drawGameplayHero(canvas, 0f, 0f, 30f, 0f, 0, Color.rgb(56, 189, 248), false, time, paint);
            canvas.restore();

            // Virtual joystick hint
            float jx = rect.left + 46f * scale;
            float jy = rect.bottom - 38f * scale;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setColor(Color.argb(170, 56, 189, 248));
            canvas.drawCircle(jx, jy, 22f * scale, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(210, 56, 189, 248));
            // The knob moves with the same 2.1 frequency, cosine and sine as the hero, so the
            // joystick hint and the hero move in step.
            canvas.drawCircle(jx + (float) Math.cos(time * 2.1f) * 10f * scale, jy + (float) Math.sin(time * 2.1f) * 8f * scale, 9f * scale, paint);
        } else if (step == 1) {
            // The orbit radius is the smaller of 28% of the width and 34% of the height, so the
            // icons and their 17 × scale discs stay inside most panel shapes.
            float orbit = Math.min(rect.width() * 0.28f, rect.height() * 0.34f);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setColor(Color.argb(140, 250, 204, 21));
            canvas.drawCircle(cx, cy, orbit, paint);

            // Each weapon slot is 60° further round the orbit, so six slots complete the circle.
            // WEAPON_COLORS must have at least NUM_WEAPONS entries, and indices beyond 4 get
            // drawWeaponIcon's default glyph.
            for (int i = 0; i < HordeSimulation.NUM_WEAPONS; i++) {
                double angle = time * 0.45 + i * (Math.PI / 3.0);
                float ix = cx + (float) Math.cos(angle) * orbit;
                float iy = cy + (float) Math.sin(angle) * orbit;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(15, 23, 42));
                canvas.drawCircle(ix, iy, 17f * scale, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.8f * scale);
                paint.setColor(HordeSimulation.WEAPON_COLORS[i]);
                canvas.drawCircle(ix, iy, 17f * scale, paint);
                drawWeaponIcon(canvas, i, ix, iy, 10f * scale, time, HordeSimulation.WEAPON_COLORS[i], paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawCircle(cx, cy, step24, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12f * scale);
            textPaint.setColor(Color.BLACK);
            canvas.drawText("EVO ★", cx, cy + 4.5f * scale, textPaint);
        } else {
            // The pack art is placed 58 × scale left of centre at size 34 × scale, using variant
            // 2.
            CoinArtRenderer.drawPackArt(canvas, cx - 58f * scale, cy, 34f * scale, 2);

            float badgeX = cx + 6f * scale;
            // The badge bobs by ±4 × scale over time, and its 36 × scale square is both filled and
            // outlined at the same bounds.
            float badgeY = cy + (float) Math.sin(time * 3f) * 4f * scale;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(16, 185, 129));
            canvas.drawRoundRect(new RectF(badgeX - 18f * scale, badgeY - 18f * scale, badgeX + 18f * scale, badgeY + 18f * scale), 6f * scale, 6f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(badgeX - 18f * scale, badgeY - 18f * scale, badgeX + 18f * scale, badgeY + 18f * scale), 6f * scale, 6f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(16f * scale);
            textPaint.setColor(Color.BLACK);
            canvas.drawText("★", badgeX, badgeY + 5.5f * scale, textPaint);

            // The card runs from just right of the badge to 16 × scale inside the panel's right
            // edge, and its height is fixed at 56 × scale around the centre.
            RectF streakCard = new RectF(cx + 38f * scale, cy - 28f * scale, rect.right - 16f * scale, cy + 28f * scale);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(220, 30, 41, 59));
            canvas.drawRoundRect(streakCard, 10f * scale, 10f * scale, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f * scale);
            paint.setColor(Color.rgb(250, 204, 21));
            canvas.drawRoundRect(streakCard, 10f * scale, 10f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(10.5f * scale);
            textPaint.setColor(Color.rgb(250, 204, 21));
            canvas.drawText("7D STREAK", streakCard.centerX(), streakCard.centerY() - 3f * scale, textPaint);
            textPaint.setColor(Color.rgb(16, 185, 129));
            canvas.drawText("+AGS WALLET", streakCard.centerX(), streakCard.centerY() + 13f * scale, textPaint);
        }

        canvas.restore();
    }

    // Draws a closed polygon from consecutive x,y pairs; needs at least three points.
    private static void drawPolygon(Canvas canvas, Paint paint, float[] points) {
        // Fewer than three x,y pairs draws nothing. The array is read in pairs, so callers pass an
        // even number of values.
        if (points.length < 6) {
            return;
        }
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        // Closing the path adds the edge back to the first point, so stroked outlines have no gap.
        path.close();
        canvas.drawPath(path, paint);
    }
}
