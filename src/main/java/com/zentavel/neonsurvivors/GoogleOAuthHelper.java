/*
 * Runs Google's OAuth authorization-code sign-in with PKCE through the browser and turns the
 * returning redirect into a game session. startSignIn saves a random verifier and state in
 * SharedPreferences, then opens the consent page. handleRedirectUri later checks and deletes those
 * saved values and exchanges the code for an ID token on a background thread. It passes the token
 * to AgsApiClient.loginWithGoogleIdToken and falls back to a local session built from the token's
 * claims if that login fails. startSignIn must have run against the same prefs first, or the
 * redirect is rejected. buildGoogleButton and the nested icon view only draw the button.
 */
package com.zentavel.neonsurvivors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GoogleOAuthHelper {
    public static final String ANDROID_CLIENT_ID = "YOUR_ANDROID_CLIENT_ID.apps.googleusercontent.com";
    /**
     * The scheme is the reversed client id: the suffix is dropped and the rest is prefixed, so
     * "123-abc.apps.googleusercontent.com" gives "com.googleusercontent.apps.123-abc". An empty id
     * falls back to the package name.
     */
    public static final String REDIRECT_SCHEME = ANDROID_CLIENT_ID.isEmpty()
            ? "com.zentavel.neonsurvivors"
            : "com.googleusercontent.apps." + ANDROID_CLIENT_ID.replace(".apps.googleusercontent.com", "");
    /**
     * The auth request and the token exchange both send this exact string.
     */
    public static final String REDIRECT_URI = REDIRECT_SCHEME + ":/oauth2redirect";

    /**
     * These preference keys hold the PKCE verifier and state between startSignIn and
     * handleRedirectUri.
     */
    private static final String PREF_VERIFIER = "ags_google_pkce_verifier";
    private static final String PREF_STATE = "ags_google_oauth_state";

    private GoogleOAuthHelper() {
    }

    /**
     * Only checks that the client id string is non-empty.
     */
    public static boolean isConfigured() {
        return !ANDROID_CLIENT_ID.isEmpty();
    }

    /**
     * Sizes are given in dp and multiplied by display density. onClick may be null, in which case
     * a tap does nothing.
     */
    public static LinearLayout buildGoogleButton(Context ctx, final Runnable onClick) {
        final float dp = ctx.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        row.setPadding((int) (14 * dp), (int) (12 * dp), (int) (16 * dp), (int) (12 * dp));
        row.setClickable(true);
        row.setFocusable(true);

        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.WHITE);
        btnBg.setCornerRadius(12 * dp);
        // Clamped to at least 1 px so the border stays visible when density is below 1.
        btnBg.setStroke(Math.max(1, (int) dp), Color.rgb(218, 220, 224));
        row.setBackground(btnBg);

        View icon = new GoogleGIconView(ctx);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                (int) (22 * dp), (int) (22 * dp));
        iconLp.rightMargin = (int) (12 * dp);
        row.addView(icon, iconLp);

        TextView tv = new TextView(ctx);
        // Only the label reflects the configuration; the click still runs onClick either way, and
        // startSignIn does its own check.
        tv.setText(isConfigured() ? "Continue with Google" : "Continue with Google (Setup Required)");
        tv.setTextColor(Color.rgb(31, 31, 31));
        tv.setTextSize(14.5f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(tv);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClick != null) onClick.run();
            }
        });
        return row;
    }

    public static void startSignIn(Context ctx, SharedPreferences prefs) {
        if (!isConfigured()) {
            Toast.makeText(ctx,
                    "Register Game 04 Android Client ID in Cloud Console or use Email Sign-In below!",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // PKCE verifier and anti-CSRF state, kept until the redirect comes back
            String verifier = randomUrlSafe(64);
            String state = randomUrlSafe(24);
            // commit() writes synchronously, so both values are stored before the browser takes
            // over and the process may be killed.
            prefs.edit()
                    .putString(PREF_VERIFIER, verifier)
                    .putString(PREF_STATE, state)
                    .commit();

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The S256 challenge is base64url(SHA-256(ASCII verifier)) without padding: 32 digest
            // bytes become 43 characters.
            byte[] challenge = sha.digest(verifier.getBytes(StandardCharsets.US_ASCII));
            String codeChallenge = Base64.encodeToString(challenge,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            Uri authUri = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
                    .appendQueryParameter("client_id", ANDROID_CLIENT_ID)
                    .appendQueryParameter("redirect_uri", REDIRECT_URI)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", "openid email profile")
                    .appendQueryParameter("code_challenge", codeChallenge)
                    .appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("state", state)
                    .appendQueryParameter("prompt", "select_account")
                    .build();

            // The result does not come back here; it arrives later as an intent whose URI uses
            // REDIRECT_SCHEME.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, authUri));
        } catch (Exception e) {
            // Any failure here, such as no app to open the URL, shows a toast instead of
            // propagating.
            Toast.makeText(ctx, "Google Sign-In error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isGoogleRedirect(Uri data) {
        // Only the scheme is compared; the path and query are not checked.
        return data != null && REDIRECT_SCHEME.equals(data.getScheme());
    }

    public static void handleRedirectUri(Uri data, final SharedPreferences prefs, final AgsApiClient api,
                                         final AgsApiClient.ApiCallback cb) {
        // Non-matching URIs return silently, so callers can pass any intent data through.
        if (!isGoogleRedirect(data) || !isConfigured()) return;

        String err = data.getQueryParameter("error");
        if (err != null && !err.isEmpty()) {
            if (cb != null) cb.onError("Google Sign-In canceled or refused: " + err);
            return;
        }

        final String code = data.getQueryParameter("code");
        String inboundState = data.getQueryParameter("state");
        String expectedState = prefs.getString(PREF_STATE, "");
        String verifier = prefs.getString(PREF_VERIFIER, "");
        // The saved values are removed before validation, so each verifier and state pair serves
        // one redirect; a repeated redirect finds nothing stored and fails the check below.
        prefs.edit().remove(PREF_STATE).remove(PREF_VERIFIER).apply();

        // Rejects a missing code, a missing stored verifier, or a state that differs from the
        // stored one, including an absent inbound state.
        if (code == null || code.isEmpty() || verifier.isEmpty() || !expectedState.equals(inboundState)) {
            if (cb != null) cb.onError("Invalid Google OAuth session state. Please try again.");
            return;
        }

        // This single-use executor is shut down in the finally block once its one task ends.
        final ExecutorService tokenExec = Executors.newSingleThreadExecutor();
        tokenExec.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The system property lets the token endpoint be overridden; otherwise
                    // Google's endpoint is used.
                    URL url = new URL(System.getProperty("ags.google.tokenUrl", "https://oauth2.googleapis.com/token"));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);

                    String body = "code=" + URLEncoder.encode(code, "UTF-8")
                            + "&client_id=" + URLEncoder.encode(ANDROID_CLIENT_ID, "UTF-8")
                            + "&code_verifier=" + URLEncoder.encode(verifier, "UTF-8")
                            + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8")
                            + "&grant_type=authorization_code";
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }

                    int status = conn.getResponseCode();
                    // Non-2xx replies are read from the error stream, which can be null, hence the
                    // check.
                    InputStream is = status >= 200 && status < 300
                            ? conn.getInputStream() : conn.getErrorStream();
                    StringBuilder sb = new StringBuilder();
                    if (is != null) {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = br.readLine()) != null) sb.append(line);
                        }
                    }
                    // An empty or non-JSON body throws here and is reported by the catch below as
                    // a network error.
                    JSONObject out = new JSONObject(sb.toString());
                    if (status < 200 || status >= 300) {
                        // Prefers error_description, then error, then a generic message.
                        final String msg = out.optString("error_description", out.optString("error", "Token exchange failed"));
                        // Both failure paths in this task route the callback through
                        // api.postToMain.
                        api.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (cb != null) cb.onError(msg);
                            }
                        });
                        return;
                    }

                    final String idToken = out.optString("id_token", "");
                    if (idToken.isEmpty()) {
                        api.postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (cb != null) cb.onError("Google did not return an ID token.");
                            }
                        });
                        return;
                    }

                    // This callback's results are passed to cb directly, not through postToMain.
                    api.loginWithGoogleIdToken(idToken, new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            if (cb != null) cb.onSuccess(data);
                        }

                        @Override
                        public void onError(String message) {
                            // Server login failed: fall back to a local session built from the token claims
                            JSONObject localSession = tryOfflineJwtSession(api, idToken);
                            if (localSession != null && cb != null) {
                                cb.onSuccess(localSession);
                            } else if (cb != null) {
                                cb.onError(message);
                            }
                        }
                    });
                } catch (final Exception e) {
                    api.postToMain(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onError("Network error completing Google Sign-In: " + e.getMessage());
                        }
                    });
                } finally {
                    // This also runs on the early returns above. Disconnecting happens once
                    // loginWithGoogleIdToken has returned, not when its callback fires.
                    if (conn != null) conn.disconnect();
                    tokenExec.shutdown();
                }
            }
        });
    }

    /**
     * Splits the JWT on dots and base64url-decodes the second segment as JSON claims. It returns
     * null on fewer than two segments, a missing email, or any exception. Otherwise it returns
     * whatever saveOfflineGoogleSession gives for email, name and sub.
     */
    private static JSONObject tryOfflineJwtSession(AgsApiClient api, String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) return null;
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String email = claims.optString("email", "");
            if (email.isEmpty()) return null;
            return api.saveOfflineGoogleSession(
                    email,
                    claims.optString("name", ""),
                    claims.optString("sub", "")
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * n random bytes yield ceil(4n/3) unpadded URL-safe characters with no line breaks.
     */
    private static String randomUrlSafe(int bytes) {
        byte[] raw = new byte[bytes];
        new SecureRandom().nextBytes(raw);
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Draws a four-colour "G" mark with arcs and a bar, scaled to the view's size.
     */
    private static final class GoogleGIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        GoogleGIconView(Context c) {
            super(c);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // Sizes follow the smaller side. At 22 dp and density 2 (44 px), inset is about 6.2 px
            // and stroke is 8.8 px.
            float s = Math.min(w, h);
            float inset = s * 0.14f;
            float stroke = s * 0.20f;
            oval.set(inset, inset, w - inset, h - inset);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setColor(Color.rgb(234, 67, 53));
            // Angles run clockwise from 3 o'clock. Red covers −145° to −45°, yellow 145° to 215°,
            // green 45° to 145° and blue −5° to 47°, leaving the upper-right gap of the G open.
            canvas.drawArc(oval, -145f, 100f, false, paint);
            paint.setColor(Color.rgb(251, 188, 5));
            canvas.drawArc(oval, 145f, 70f, false, paint);
            paint.setColor(Color.rgb(52, 168, 83));
            canvas.drawArc(oval, 45f, 100f, false, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawArc(oval, -5f, 52f, false, paint);

            paint.setStyle(Paint.Style.FILL);
            float barH = stroke * 0.45f;
            // The bar is 0.9 stroke tall, centred vertically, and runs from the centre slightly
            // past the ring's right edge. It reuses the blue colour still set on the paint.
            float barY = h * 0.5f - barH;
            canvas.drawRect(w * 0.5f, barY, w - inset + stroke * 0.2f, barY + barH * 2f, paint);
        }
    }
}
