/*
 * Draws parts of the game's surface view and handles account sign-in. Two sign-in paths feed the
 * API client: an external redirect handler, and an email one-time-code dialog. On success, both
 * merge the cloud coin balance into the local wallet under simLock and save it, then start a cloud
 * sync and a leaderboard reload outside the lock. The canvas helpers share two Paint objects, so
 * each one sets the style, colour and shader it relies on before drawing. Vibration is gated by
 * hapticsEnabled and by the platform level.
 */
package com.zentavel.neonsurvivors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;
import org.json.JSONObject;

public class NeonSurvivorView extends SurfaceView implements
        Runnable,
        HordeSimulation.Events {

    /**
     * Guards walletCoins and the saveState call that stores it, because API callbacks change the
     * wallet alongside the view's own run loop.
     */
    private final Object simLock = new Object();

    /**
     * Local coin balance. Sign-in merges cloud coins by taking the larger value, so logging in
     * never lowers it; for example, local 120 and cloud 80 keeps 120.
     */
    private int walletCoins = 120;
    private boolean hapticsEnabled = true;
    private final SharedPreferences prefs;
    private final AgsApiClient api;

    /**
     * Leaderboard period passed to loadSpotlight after every successful sign-in.
     */
    private String lbPeriod = "DAILY";

    /**
     * Shared by every drawing helper below, so a helper cannot assume the style, colour or shader
     * a previous caller left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SoundEngine sound;
    private final Vibrator vibrator;

    /**
     * Returns at once for any URI the helper does not recognise as its redirect, so it can be
     * handed every incoming link. The wallet merge and save happen inside simLock; the sync,
     * leaderboard reload and toast happen after it is released.
     */
    public void handleOAuthRedirect(Uri uri) {
        if (!GoogleOAuthHelper.isGoogleRedirect(uri)) return;
        Context mainCtx = getContext();
        Toast.makeText(mainCtx, "Completing Google Sign-In...", Toast.LENGTH_SHORT).show();
        GoogleOAuthHelper.handleRedirectUri(uri, prefs, api, new AgsApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject data) {
                synchronized (simLock) {
                    walletCoins = Math.max(walletCoins, api.getCloudCoins());
                    saveState();
                }
                syncCloudProgress(true, false);
                loadSpotlight(lbPeriod, true, false);
                Toast.makeText(mainCtx, "Signed in as @" + api.getUsername(), Toast.LENGTH_LONG).show();
            }
            @Override public void onError(String error) {
                Toast.makeText(mainCtx, "Google Sign-In failed: " + error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the account dialog. The provider button starts external sign-in, and the email path
     * uses the send-code button to request a code and the positive button to verify it.
     */
    private void openAuthDialog() {
        final Context mainCtx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(mainCtx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Anso Games Studio Account");

        LinearLayout layout = new LinearLayout(mainCtx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(44, 24, 44, 16);

        // ── Google Sign-In Button ──
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        // dialogHolder is a one-element array so this callback can reach the dialog, which only
        // exists once builder.show() returns at the end of this method.
        android.widget.Button googleBtn = GoogleOAuthHelper.buildGoogleButton(mainCtx, new Runnable() {
            @Override public void run() {
                // Dismisses only when sign-in is configured, so otherwise the dialog stays open
                // while startSignIn runs; the null check covers the holder not yet being filled.
                if (dialogHolder[0] != null && GoogleOAuthHelper.isConfigured()) {
                    dialogHolder[0].dismiss();
                }
                GoogleOAuthHelper.startSignIn(mainCtx, prefs);
            }
        });
        layout.addView(googleBtn);

        // ── Divider ──
        TextView divider = new TextView(mainCtx);
        divider.setText("\n— OR SIGN IN WITH EMAIL OTP —");
        divider.setTextColor(Color.rgb(148, 163, 184));
        divider.setTextSize(12f);
        divider.setGravity(Gravity.CENTER);
        layout.addView(divider);

        final EditText etEmail = new EditText(mainCtx);
        etEmail.setHint("Player Email");
        etEmail.setTextColor(Color.WHITE);
        etEmail.setHintTextColor(Color.GRAY);
        etEmail.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(etEmail);

        final EditText etCode = new EditText(mainCtx);
        etCode.setHint("6-Digit Email Code");
        etCode.setTextColor(Color.WHITE);
        etCode.setHintTextColor(Color.GRAY);
        etCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        layout.addView(etCode);

        android.widget.Button btnSendOtp = new android.widget.Button(mainCtx);
        btnSendOtp.setText("Send Verification Code");
        btnSendOtp.setOnClickListener(new android.view.View.OnClickListener() {
            @Override public void onClick(android.view.View v) {
                // Trimmed and lowercased with a fixed locale, so case mapping does not change with
                // device language; the only validity check is that an @ is present.
                final String em = etEmail.getText().toString().trim().toLowerCase(Locale.US);
                if (!em.contains("@")) {
                    Toast.makeText(mainCtx, "Enter valid email", Toast.LENGTH_SHORT).show();
                    return;
                }
                api.requestLoginOtp(em, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        Toast.makeText(mainCtx, "6-digit OTP code sent!", Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String err) {
                        // No login possible: register with a username derived from the email
                        String rawUser = em.split("@")[0].replaceAll("[^a-zA-Z0-9_]", "");
                        // Names shorter than three characters fall back to runner_ plus a number
                        // from the email hash. The remainder is taken before abs, so the number
                        // lies in 0 to 9999; for example, a hash of -123456 gives -3456, then
                        // 3456.
                        if (rawUser.length() < 3) rawUser = "runner_" + Math.abs(em.hashCode() % 10000);
                        api.requestRegister(em, rawUser, new AgsApiClient.ApiCallback() {
                            @Override public void onSuccess(JSONObject data) {
                                Toast.makeText(mainCtx, "Account created & OTP sent!", Toast.LENGTH_LONG).show();
                            }
                            @Override public void onError(String regErr) {
                                Toast.makeText(mainCtx, regErr, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        layout.addView(btnSendOtp);

        builder.setView(layout);
        // The dialog closes when this button is pressed, before the verify call answers, so
        // success or failure reaches the player only as a toast.
        builder.setPositiveButton("Verify & Connect", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                String em = etEmail.getText().toString().trim();
                String tk = etCode.getText().toString().trim();
                api.verifyOtpAndConnect(em, tk, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        synchronized (simLock) {
                            walletCoins = Math.max(walletCoins, api.getCloudCoins());
                            saveState();
                        }
                        syncCloudProgress(true, false);
                        loadSpotlight(lbPeriod, true, false);
                        // Plays the level-up sound only on the email-code path; the redirect path
                        // stays silent.
                        sound.playLevelUp();
                        Toast.makeText(mainCtx, "Connected @" + api.getUsername(), Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String err) {
                        Toast.makeText(mainCtx, err, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", null);
        // Filled only after show() so the sign-in button's callback can dismiss the live dialog.
        dialogHolder[0] = builder.show();
    }

    /**
     * Returns an empty string for null, and the text unchanged when it fits. Otherwise it keeps
     * maxLength-1 characters and adds an ellipsis, so the result is exactly maxLength long; for
     * example, runner_4321 with 6 gives runne…. For maxLength 0 or 1, one character is still kept
     * before the ellipsis.
     */
    private static String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, Math.max(1, maxLength - 1)) + "…";
    }

    /**
     * Draws a crown centred on cx, cy and scaled by size. A seven-point outline with three peaks
     * is filled with a vertical gold gradient and then stroked. A rounded band crosses its base,
     * pearls sit on the peak tips, and three gems sit on the body. Leaves paint in fill style with
     * no shader.
     */
    private void drawKingCrown(Canvas canvas, float cx, float cy, float size) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        // Width and height come from size; size 20 gives w 23 and h 17, so the outer peaks reach
        // 22.08 to either side of cx.
        float w = size * 1.15f;
        float h = size * 0.85f;
        Path p = new Path();
        p.moveTo(cx - w * 0.78f, cy + h * 0.52f);
        p.lineTo(cx - w * 0.96f, cy - h * 0.48f);
        p.lineTo(cx - w * 0.36f, cy + h * 0.04f);
        p.lineTo(cx, cy - h * 0.82f);
        p.lineTo(cx + w * 0.36f, cy + h * 0.04f);
        p.lineTo(cx + w * 0.96f, cy - h * 0.48f);
        p.lineTo(cx + w * 0.78f, cy + h * 0.52f);
        p.close();
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(cx, cy - h, cx, cy + h * 0.60f, Color.rgb(254, 240, 138), Color.rgb(217, 119, 6), Shader.TileMode.CLAMP));
        canvas.drawPath(p, paint);
        // Shader must be cleared here, otherwise the brown outline and the band would also be
        // painted with the gold gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke scales with size but never drops below 1.2; size 8 gives 0.8, which is raised to
        // 1.2.
        paint.setStrokeWidth(Math.max(1.2f, 0.10f * size));
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawPath(p, paint);
        RectF band = new RectF(cx - w * 0.78f, cy + h * 0.34f, cx + w * 0.78f, cy + h * 0.66f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawRoundRect(band, size * 0.14f, size * 0.14f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(254, 249, 195));
        canvas.drawCircle(cx - w * 0.96f, cy - h * 0.52f, size * 0.14f, paint);
        canvas.drawCircle(cx, cy - h * 0.86f, size * 0.17f, paint);
        canvas.drawCircle(cx + w * 0.96f, cy - h * 0.52f, size * 0.14f, paint);
        paint.setColor(Color.rgb(244, 63, 94));
        canvas.drawCircle(cx, cy + h * 0.14f, size * 0.16f, paint);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawCircle(cx - w * 0.42f, cy + h * 0.22f, size * 0.11f, paint);
        paint.setColor(Color.rgb(52, 211, 153));
        canvas.drawCircle(cx + w * 0.42f, cy + h * 0.22f, size * 0.11f, paint);
    }

    /**
     * Fills a translucent dark rounded rectangle, then outlines it in the stroke colour. Radius
     * and stroke width scale with ui, and paint is left in stroke style.
     */
    private void drawCard(Canvas canvas, RectF rect, int stroke, float ui) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(232, 14, 20, 40));
        canvas.drawRoundRect(rect, 16f * ui, 16f * ui, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * ui);
        paint.setColor(stroke);
        canvas.drawRoundRect(rect, 16f * ui, 16f * ui, paint);
    }

    /**
     * Gradient runs diagonally from the top-left to the bottom-right corner. It is removed right
     * after the fill so helpers sharing paint draw flat colours again. The label sits 5*ui below
     * centre because drawText places its baseline there.
     */
    private void drawGradientBtn(Canvas canvas, RectF rect, String label, int c1, int c2, float ui) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, 14f * ui, 14f * ui, paint);
        paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, rect.centerX(), rect.centerY() + 5f * ui, textPaint);
    }

    /**
     * Card outlined in the accent colour, with white centred text; the 4*ui drop sets the text
     * baseline near the middle.
     */
    private void drawPill(Canvas canvas, RectF rect, String text, int accent, float ui) {
        drawCard(canvas, rect, accent, ui);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(text, rect.centerX(), rect.centerY() + 4f * ui, textPaint);
    }

    /**
     * Same card as drawPill, but the text takes the accent colour and is slightly smaller.
     */
    private void drawDockTab(Canvas canvas, RectF rect, String text, int accent, float ui) {
        drawCard(canvas, rect, accent, ui);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11f * ui);
        textPaint.setColor(accent);
        canvas.drawText(text, rect.centerX(), rect.centerY() + 4f * ui, textPaint);
    }

    /**
     * Uses a green outline and green value text when enabled, and slate otherwise. The title is
     * left-aligned and the value right-aligned, each inset 14*ui from its edge.
     */
    private void drawSettingRow(Canvas canvas, RectF rect, String title, String valText, boolean enabled, float ui) {
        drawCard(canvas, rect, enabled ? Color.rgb(16, 185, 129) : Color.rgb(71, 85, 105), ui);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12.5f * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(title, rect.left + 14f * ui, rect.centerY() + 4f * ui, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(11.5f * ui);
        textPaint.setColor(enabled ? Color.rgb(16, 185, 129) : Color.rgb(148, 163, 184));
        canvas.drawText(valText, rect.right - 14f * ui, rect.centerY() + 4f * ui, textPaint);
    }

    /**
     * Does nothing when haptics are off or no vibrator exists. Uses VibrationEffect on API 26 and
     * later and the older duration call before that, and swallows any Throwable, so a vibrator
     * failure never escapes into the caller.
     */
    private void vibrate(int ms) {
        if (!hapticsEnabled || vibrator == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(ms);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Plain mutable holder for one leaderboard row, with fields only and no behaviour.
     */
    private static class RankRow {
        int rank;
        String username;
        int score;
        boolean isCurrentUser;
        boolean isBot;
    }
}
