/*
 * Draws the illustration for a coin pack, picked by an integer tier, onto an Android Canvas around
 * a centre point and a scale. drawPackArt paints a radial glow and then one of four arrangements
 * built from the private helpers, and every position and radius is a fraction of the given size,
 * so the art scales uniformly. All helpers share one static Paint. Each helper sets the style,
 * colour and shader it needs before drawing, and clears any shader afterwards, rather than relying
 * on earlier state. Shapes are painted in call order, so later shapes cover earlier ones.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

public final class CoinArtRenderer {
    /**
     * The single Paint is mutated by every helper, so all drawing through this class has to happen
     * one call at a time. A shader left set would override setColor for the next shape, which is
     * why each gradient fill is followed by setShader(null).
     */
    private static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CoinArtRenderer() {}

    /**
     * Negative tiers take the same glow and pouch layout as tier 0, and any tier above 3 gets the
     * same glow and chest layout as tier 3, so out-of-range values still draw something.
     */
    public static void drawPackArt(Canvas canvas, float cx, float cy, float size, int tier) {
        canvas.save();
        int glowOuter = tier >= 3 ? Color.argb(120, 250, 204, 21)
            : tier == 2 ? Color.argb(100, 245, 158, 11)
                : tier == 1 ? Color.argb(85, 56, 189, 248)
                : Color.argb(70, 251, 191, 36);
        sharedPaint.setStyle(Paint.Style.FILL);
        // The gradient and the circle share the radius 1.15 × size, so the glow reaches full
        // transparency exactly at the circle's rim and leaves no hard edge.
        sharedPaint.setShader(new RadialGradient(cx, cy, size * 1.15f, glowOuter, Color.argb(0, 15, 23, 42), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, size * 1.15f, sharedPaint);
        sharedPaint.setShader(null);

        // Within each branch, items drawn first sit behind later ones: the pouch is drawn before
        // its coins, so the coins appear in front of it.
        if (tier <= 0) {
            drawPouch(canvas, cx - size * 0.16f, cy + size * 0.04f, size * 0.52f);
            drawCoin(canvas, cx + size * 0.34f, cy + size * 0.28f, size * 0.23f);
            drawCoin(canvas, cx + size * 0.14f, cy + size * 0.38f, size * 0.21f);
            drawCoin(canvas, cx + size * 0.48f, cy + size * 0.06f, size * 0.18f);
        } else if (tier == 1) {
            drawCoinStack(canvas, cx - size * 0.42f, cy + size * 0.42f, size * 0.25f, 4);
            drawCoinStack(canvas, cx + size * 0.02f, cy + size * 0.45f, size * 0.27f, 6);
            drawCoinStack(canvas, cx + size * 0.44f, cy + size * 0.4f, size * 0.23f, 5);
            drawSparkle(canvas, cx - size * 0.56f, cy - size * 0.36f, size * 0.14f, Color.rgb(254, 240, 138));
            drawSparkle(canvas, cx + size * 0.54f, cy - size * 0.28f, size * 0.13f, Color.rgb(125, 211, 252));
        } else if (tier == 2) {
            drawTreasureVase(canvas, cx - size * 0.08f, cy + size * 0.08f, size * 0.62f);
            drawCoinStack(canvas, cx + size * 0.46f, cy + size * 0.44f, size * 0.21f, 5);
            drawCoinStack(canvas, cx - size * 0.52f, cy + size * 0.45f, size * 0.2f, 3);
            drawSparkle(canvas, cx + size * 0.38f, cy - size * 0.48f, size * 0.17f, Color.rgb(253, 224, 71));
            drawSparkle(canvas, cx - size * 0.44f, cy - size * 0.35f, size * 0.14f, Color.WHITE);
        } else {
            // The side stacks go down before the chest so the chest covers their inner edges. With
            // size 100, a stack spans x from cx ± 39 to cx ± 81, while the chest body (half-width
            // 0.76 × 66 ≈ 50) reaches cx ± 50, so about 11 px of each stack is hidden.
            drawCoinStack(canvas, cx - size * 0.6f, cy + size * 0.44f, size * 0.21f, 6);
            drawCoinStack(canvas, cx + size * 0.6f, cy + size * 0.44f, size * 0.21f, 6);
            drawRoyalChest(canvas, cx, cy + size * 0.12f, size * 0.66f);
            drawCoin(canvas, cx - size * 0.22f, cy + size * 0.48f, size * 0.18f);
            drawCoin(canvas, cx + size * 0.22f, cy + size * 0.48f, size * 0.18f);
            drawSparkle(canvas, cx, cy - size * 0.62f, size * 0.19f, Color.rgb(103, 232, 249));
            drawSparkle(canvas, cx - size * 0.58f, cy - size * 0.46f, size * 0.15f, Color.rgb(253, 224, 71));
            drawSparkle(canvas, cx + size * 0.58f, cy - size * 0.46f, size * 0.15f, Color.rgb(253, 224, 71));
        }
        canvas.restore();
    }

    /**
     * The body is three quadratic curves that bulge out to ±0.92 × size and are then closed across
     * the top. The body gets a gradient fill and a stroked outline, and a tie and a rounded band
     * are laid over the neck.
     */
    private static void drawPouch(Canvas canvas, float cx, float cy, float size) {
        Path pouch = new Path();
        pouch.moveTo(cx - size * 0.36f, cy - size * 0.58f);
        pouch.quadTo(cx - size * 0.92f, cy + size * 0.1f, cx - size * 0.68f, cy + size * 0.72f);
        pouch.quadTo(cx, cy + size * 0.92f, cx + size * 0.68f, cy + size * 0.72f);
        pouch.quadTo(cx + size * 0.92f, cy + size * 0.1f, cx + size * 0.36f, cy - size * 0.58f);
        pouch.close();

        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setShader(new LinearGradient(cx - size, cy - size, cx + size, cy + size, Color.rgb(180, 83, 9), Color.rgb(120, 53, 15), Shader.TileMode.CLAMP));
        canvas.drawPath(pouch, sharedPaint);
        sharedPaint.setShader(null);
        sharedPaint.setStyle(Paint.Style.STROKE);
        // The stroke width scales with size but never drops below 1.5 px: size 20 gives 1.6, while
        // size 10 would give 0.8 and is raised to 1.5.
        sharedPaint.setStrokeWidth(Math.max(1.5f, size * 0.08f));
        sharedPaint.setColor(Color.rgb(251, 191, 36));
        canvas.drawPath(pouch, sharedPaint);

        Path tie = new Path();
        tie.moveTo(cx - size * 0.35f, cy - size * 0.56f);
        tie.lineTo(cx - size * 0.52f, cy - size * 0.92f);
        tie.lineTo(cx, cy - size * 0.76f);
        tie.lineTo(cx + size * 0.52f, cy - size * 0.92f);
        tie.lineTo(cx + size * 0.35f, cy - size * 0.56f);
        tie.close();
        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setColor(Color.rgb(217, 119, 6));
        canvas.drawPath(tie, sharedPaint);

        sharedPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(new RectF(cx - size * 0.42f, cy - size * 0.62f, cx + size * 0.42f, cy - size * 0.46f), size * 0.08f, size * 0.08f, sharedPaint);
    }

    /**
     * The three coins are drawn first so the vase covers their lower halves. With size 100, the
     * left coin at cy − 68 with radius 22 reaches down to cy − 46, below the vase mouth at cy −
     * 58.
     */
    private static void drawTreasureVase(Canvas canvas, float cx, float cy, float size) {
        drawCoin(canvas, cx - size * 0.24f, cy - size * 0.68f, size * 0.22f);
        drawCoin(canvas, cx + size * 0.22f, cy - size * 0.66f, size * 0.22f);
        drawCoin(canvas, cx, cy - size * 0.78f, size * 0.25f);

        Path vase = new Path();
        vase.moveTo(cx - size * 0.42f, cy - size * 0.58f);
        vase.lineTo(cx - size * 0.30f, cy - size * 0.30f);
        // The left and right cubics mirror each other around cx, so the outline is symmetric.
        vase.cubicTo(cx - size * 0.92f, cy - size * 0.04f, cx - size * 0.76f, cy + size * 0.62f, cx - size * 0.32f, cy + size * 0.78f);
        vase.lineTo(cx + size * 0.32f, cy + size * 0.78f);
        vase.cubicTo(cx + size * 0.76f, cy + size * 0.62f, cx + size * 0.92f, cy - size * 0.04f, cx + size * 0.30f, cy - size * 0.30f);
        vase.lineTo(cx + size * 0.42f, cy - size * 0.58f);
        vase.close();

        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setShader(new LinearGradient(cx - size * 0.6f, cy - size * 0.4f, cx + size * 0.6f, cy + size * 0.7f, Color.rgb(253, 224, 71), Color.rgb(180, 83, 9), Shader.TileMode.CLAMP));
        canvas.drawPath(vase, sharedPaint);
        sharedPaint.setShader(null);
        sharedPaint.setStyle(Paint.Style.STROKE);
        sharedPaint.setStrokeWidth(Math.max(1.5f, size * 0.07f));
        sharedPaint.setColor(Color.rgb(254, 249, 195));
        canvas.drawPath(vase, sharedPaint);

        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setColor(Color.rgb(14, 165, 233));
        // The band and the translucent oval come after the outline stroke, so they sit on top of
        // both the fill and its edge.
        canvas.drawRoundRect(new RectF(cx - size * 0.6f, cy + size * 0.04f, cx + size * 0.6f, cy + size * 0.2f), size * 0.06f, size * 0.06f, sharedPaint);
        sharedPaint.setColor(Color.argb(120, 255, 255, 255));
        canvas.drawOval(new RectF(cx - size * 0.44f, cy - size * 0.14f, cx - size * 0.22f, cy + size * 0.42f), sharedPaint);
    }

    /**
     * Layering runs lid, then coins, then body, then lock. The body top is at cy − 0.14 × size,
     * while the lower coins (centre −0.22, radius 0.20) reach to −0.02, so the body hides their
     * bottoms and they seem to sit inside the chest.
     */
    private static void drawRoyalChest(Canvas canvas, float cx, float cy, float size) {
        Path lid = new Path();
        lid.moveTo(cx - size * 0.78f, cy - size * 0.18f);
        lid.lineTo(cx - size * 0.68f, cy - size * 0.76f);
        lid.quadTo(cx, cy - size * 0.92f, cx + size * 0.68f, cy - size * 0.76f);
        lid.lineTo(cx + size * 0.78f, cy - size * 0.18f);
        lid.close();
        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setColor(Color.rgb(124, 45, 18));
        canvas.drawPath(lid, sharedPaint);
        sharedPaint.setStyle(Paint.Style.STROKE);
        sharedPaint.setStrokeWidth(Math.max(1.8f, size * 0.08f));
        sharedPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawPath(lid, sharedPaint);

        drawCoin(canvas, cx - size * 0.38f, cy - size * 0.22f, size * 0.20f);
        drawCoin(canvas, cx + size * 0.38f, cy - size * 0.22f, size * 0.20f);
        drawCoin(canvas, cx - size * 0.14f, cy - size * 0.30f, size * 0.22f);
        drawCoin(canvas, cx + size * 0.14f, cy - size * 0.30f, size * 0.22f);
        drawCoin(canvas, cx, cy - size * 0.40f, size * 0.22f);

        RectF chestBody = new RectF(cx - size * 0.76f, cy - size * 0.14f, cx + size * 0.76f, cy + size * 0.62f);
        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setShader(new LinearGradient(chestBody.left, chestBody.top, chestBody.right, chestBody.bottom, Color.rgb(146, 64, 14), Color.rgb(88, 28, 135), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(chestBody, size * 0.12f, size * 0.12f, sharedPaint);
        sharedPaint.setShader(null);
        sharedPaint.setStyle(Paint.Style.STROKE);
        sharedPaint.setStrokeWidth(Math.max(2f, size * 0.09f));
        sharedPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(chestBody, size * 0.12f, size * 0.12f, sharedPaint);

        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setColor(Color.rgb(34, 211, 238));
        RectF lock = new RectF(cx - size * 0.15f, cy - size * 0.22f, cx + size * 0.15f, cy + size * 0.14f);
        canvas.drawRoundRect(lock, size * 0.06f, size * 0.06f, sharedPaint);
    }

    /**
     * Coins are drawn from index 0 at bottomY upward, each one raised by 0.32 × radius, so every
     * new coin overlaps the one below. With radius 10, depth is 4.2 and the offset is 3.2, so a
     * stack of 6 has its top coin centred 16 px above bottomY. A coin count of zero or less draws
     * nothing.
     */
    private static void drawCoinStack(Canvas canvas, float cx, float bottomY, float radius, int coins) {
        float depth = radius * 0.42f;
        float offset = radius * 0.32f;
        for (int index = 0; index < coins; index++) {
            float y = bottomY - index * offset;
            sharedPaint.setStyle(Paint.Style.FILL);
            sharedPaint.setColor(Color.rgb(180, 83, 9));
            // The rounded rectangle reaches 0.9 × depth below the face but only 0.2 × depth above
            // it, so it shows as the coin's edge beneath the oval face.
            RectF side = new RectF(cx - radius, y - depth * 0.2f, cx + radius, y + depth * 0.9f);
            canvas.drawRoundRect(side, depth * 0.45f, depth * 0.45f, sharedPaint);
            sharedPaint.setShader(new LinearGradient(cx - radius, y - depth, cx + radius, y + depth, Color.rgb(254, 240, 138), Color.rgb(245, 158, 11), Shader.TileMode.CLAMP));
            canvas.drawOval(new RectF(cx - radius, y - depth, cx + radius, y + depth), sharedPaint);
            sharedPaint.setShader(null);
            sharedPaint.setStyle(Paint.Style.STROKE);
            sharedPaint.setStrokeWidth(Math.max(1.2f, radius * 0.1f));
            sharedPaint.setColor(Color.rgb(255, 251, 235));
            // The inner ring is 72% of the face in both axes, so it follows the face's flattened
            // oval shape.
            canvas.drawOval(new RectF(cx - radius * 0.72f, y - depth * 0.68f, cx + radius * 0.72f, y + depth * 0.68f), sharedPaint);
        }
    }

    private static void drawCoin(Canvas canvas, float cx, float cy, float radius) {
        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setColor(Color.rgb(180, 83, 9));
        // The darker disc is shifted by (0.08, 0.12) × radius and drawn first, so it reads as a
        // shadow to the lower right of the face.
        canvas.drawCircle(cx + radius * 0.08f, cy + radius * 0.12f, radius, sharedPaint);
        sharedPaint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius, Color.rgb(254, 240, 138), Color.rgb(234, 179, 8), Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, sharedPaint);
        sharedPaint.setShader(null);
        sharedPaint.setStyle(Paint.Style.STROKE);
        sharedPaint.setStrokeWidth(Math.max(1.3f, radius * 0.14f));
        sharedPaint.setColor(Color.rgb(255, 251, 235));
        canvas.drawCircle(cx, cy, radius * 0.74f, sharedPaint);
        // The diamond is narrower (0.28 × radius) than it is tall (0.42 × radius) and fits inside
        // the ring at 0.74 × radius.
        Path diamond = new Path();
        diamond.moveTo(cx, cy - radius * 0.42f);
        diamond.lineTo(cx + radius * 0.28f, cy);
        diamond.lineTo(cx, cy + radius * 0.42f);
        diamond.lineTo(cx - radius * 0.28f, cy);
        diamond.close();
        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setColor(Color.rgb(180, 83, 9));
        canvas.drawPath(diamond, sharedPaint);
    }

    /**
     * The path alternates between four tips at full size on the axes and four inner points at 0.24
     * × size on the diagonals, which gives a thin four-pointed star.
     */
    private static void drawSparkle(Canvas canvas, float cx, float cy, float size, int color) {
        Path star = new Path();
        star.moveTo(cx, cy - size);
        star.lineTo(cx + size * 0.24f, cy - size * 0.24f);
        star.lineTo(cx + size, cy);
        star.lineTo(cx + size * 0.24f, cy + size * 0.24f);
        star.lineTo(cx, cy + size);
        star.lineTo(cx - size * 0.24f, cy + size * 0.24f);
        star.lineTo(cx - size, cy);
        star.lineTo(cx - size * 0.24f, cy - size * 0.24f);
        star.close();
        sharedPaint.setStyle(Paint.Style.FILL);
        sharedPaint.setColor(color);
        canvas.drawPath(star, sharedPaint);
    }
}
