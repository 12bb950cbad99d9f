/*
 * Talks JSON over HTTP to the AGS server and keeps the account's local state in the
 * SharedPreferences it is given. Each public call builds a body and hands it to request, which
 * checks the session and then queues the exchange on the single shared NET thread. After a 2xx
 * reply an optional Success hook writes prefs on that thread, and only then is the callback posted
 * to the main thread. Sign-in replies become a stored session through storeSession, and sync,
 * spotlight, run and ad replies update the last-sync time, the per-period spotlight cache or the
 * cloud coin balance. A session counts as online only with a non-empty token and no offline flag,
 * and calls marked as needing one fail fast without it.
 */
package com.zentavel.neonsurvivors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * REST client for the studio's AGS server: account sign-in, cloud save, leaderboard
 * spotlight, run reports, rewarded-ad claims, invites and telemetry. Requests run one at a time on
 * a background thread; every callback is delivered on the main thread. Session, pending save and
 * spotlight caches live in the SharedPreferences handed to the constructor.
 */
public class AgsApiClient {
    /**
     * Every request reports through exactly one of these methods, always on the main thread; a
     * null callback is allowed and simply skipped.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    /** Production server; the system property {@code ags.api.url} overrides it (read per request). */
    public static final String DEFAULT_BASE_URL = "https://api.zentavel.com/v1";
    /**
     * Read through System.getProperty when each request runs rather than when it is queued, so
     * changing it also redirects requests already waiting on NET.
     */
    public static final String BASE_URL_PROPERTY = "ags.api.url";
    private static final String GAME_SLUG = RetentionEngine.GAME_SLUG;

    /**
     * Cached spotlight tables older than six hours (21,600,000 ms) are due for an automatic
     * refresh.
     */
    private static final long SPOTLIGHT_MAX_AGE_MS = 6L * 60L * 60L * 1000L;
    /**
     * Thirty minutes (1,800,000 ms) since the last successful sync makes a launch-time sync due.
     */
    private static final long AUTO_SYNC_AFTER_MS = 30L * 60L * 1000L;
    /**
     * Applied to both connecting and reading, so a silent server fails a request after about ten
     * seconds in either phase.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Preference keys for the session; signOut removes all of them along with the flush flag,
     * last-sync time and spotlight caches, but keeps the pending snapshot.
     */
    private static final String K_TOKEN = "ags_session_token";
    private static final String K_USERNAME = "ags_session_username";
    private static final String K_EMAIL = "ags_session_email";
    private static final String K_REFERRAL = "ags_session_referral";
    private static final String K_CLOUD_COINS = "ags_cloud_coins";
    private static final String K_OFFLINE = "ags_session_offline";
    private static final String K_GOOGLE_SUB = "ags_session_google_sub";
    /**
     * Holds the latest snapshot as JSON text; each savePendingSnapshot call overwrites it, and
     * after a sync it is compared as text with what was sent.
     */
    private static final String K_PENDING = "ags_pending_snapshot";
    /**
     * True while a snapshot is owed to the server; a flush save sets it, and only a sync whose
     * sent text still matches the stored snapshot clears it.
     */
    private static final String K_PENDING_FLUSH = "ags_pending_flush";
    private static final String K_LAST_SYNC = "ags_last_sync_ms";
    /**
     * Prefixes completed with a period name, e.g. ags_spotlight_json_DAILY, so each period keeps
     * its own cached reply and timestamp.
     */
    private static final String K_SPOT_JSON = "ags_spotlight_json_";
    private static final String K_SPOT_MS = "ags_spotlight_ms_";
    /**
     * The periods whose caches are cleared on a session change; a spotlight for any other period
     * string is still cached under its own key but is not cleared here.
     */
    private static final String[] PERIODS = {"DAILY", "MONTHLY", "YEARLY"};

    /** One worker shared by every instance, so requests keep their order (save before sync). */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ags-api");
        // Daemon, so this worker alone does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    private final SharedPreferences prefs;
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    // ==========================================
    // SESSION
    // ==========================================

    public boolean isLoggedIn() {
        // Login is judged by a stored email alone, so an offline Google session also counts as
        // logged in.
        return !prefs.getString(K_EMAIL, "").isEmpty();
    }

    public boolean isOnlineSession() {
        // Example: an offline Google session has an email but offline=true and an empty token, so
        // it is logged in yet not online.
        return isLoggedIn() && !prefs.getBoolean(K_OFFLINE, false) && !prefs.getString(K_TOKEN, "").isEmpty();
    }

    public String getUsername() { return prefs.getString(K_USERNAME, ""); }
    public String getEmail() { return prefs.getString(K_EMAIL, ""); }
    public String getReferralCode() { return prefs.getString(K_REFERRAL, ""); }
    /**
     * The last balance the server reported: 0 until a reply carries gameCoins, and set to 0 for an
     * offline session.
     */
    public int getCloudCoins() { return prefs.getInt(K_CLOUD_COINS, 0); }

    public void signOut() {
        SharedPreferences.Editor ed = prefs.edit()
                .remove(K_TOKEN).remove(K_USERNAME).remove(K_EMAIL).remove(K_REFERRAL)
                .remove(K_CLOUD_COINS).remove(K_OFFLINE).remove(K_GOOGLE_SUB)
                .remove(K_PENDING_FLUSH).remove(K_LAST_SYNC);
        clearSpotlightCaches(ed);
        ed.apply();
    }

    /**
     * Public so callers can queue UI work on the same main-thread handler that delivers callbacks.
     */
    public void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    /** Stores the session from a login reply: token, username, email, referralCode, gameCoins. */
    private void storeSession(JSONObject data) {
        // Runs on the network thread as the Success hook; throwing here turns a tokenless 2xx
        // reply into onError through request's catch, and nothing is stored.
        if (data.optString("token", "").isEmpty()) throw new IllegalStateException("no session token in the reply");
        SharedPreferences.Editor ed = prefs.edit()
                .putString(K_TOKEN, data.optString("token", ""))
                .putString(K_USERNAME, data.optString("username", ""))
                .putString(K_EMAIL, data.optString("email", ""))
                .putString(K_REFERRAL, data.optString("referralCode", ""))
                .putInt(K_CLOUD_COINS, data.optInt("gameCoins", 0))
                .putBoolean(K_OFFLINE, false)
                .remove(K_GOOGLE_SUB)
                .remove(K_LAST_SYNC);
        // Cached tables carry the previous viewer's rank and edit rights.
        clearSpotlightCaches(ed);
        // commit writes synchronously on the network thread, so the session is persisted before
        // request posts onSuccess.
        ed.commit();
    }

    private void clearSpotlightCaches(SharedPreferences.Editor ed) {
        // Removes both the JSON and the timestamp of each period in PERIODS, on the caller's
        // editor, so they go in the same write as the session change.
        for (String p : PERIODS) ed.remove(K_SPOT_JSON + p).remove(K_SPOT_MS + p);
    }

    /** Any reply that carries the account's coins refreshes the stored balance. */
    private void refreshCloudCoins(JSONObject data) {
        if (data != null && data.has("gameCoins")) {
            // A reply without gameCoins leaves the balance as it is; an unreadable value makes
            // optInt fall back to the current balance.
            prefs.edit().putInt(K_CLOUD_COINS, data.optInt("gameCoins", getCloudCoins())).apply();
        }
    }

    // ==========================================
    // SIGN-IN
    // ==========================================

    public void requestLoginOtp(String email, ApiCallback cb) {
        JSONObject body = obj("email", normEmail(email));
        request("POST", "/auth/otp/request", body, false, cb, null);
    }

    public void requestRegister(String email, String username, ApiCallback cb) {
        JSONObject body = obj("email", normEmail(email));
        put(body, "username", username);
        request("POST", "/auth/register", body, false, cb, null);
    }

    public void verifyOtpAndConnect(String email, String code, ApiCallback cb) {
        JSONObject body = obj("email", normEmail(email));
        // A null code is sent as an empty string rather than left out; surrounding spaces are
        // trimmed.
        put(body, "code", code == null ? "" : code.trim());
        // Only this call and the Google login store a session, through storeSession on success.
        request("POST", "/auth/otp/verify", body, false, cb, this::storeSession);
    }

    public void loginWithGoogleIdToken(String idToken, ApiCallback cb) {
        request("POST", "/auth/google", obj("idToken", idToken), false, cb, this::storeSession);
    }

    /** Keeps a local-only session from Google's token claims when the studio server is unreachable. */
    public JSONObject saveOfflineGoogleSession(String email, String name, String sub) {
        String em = normEmail(email);
        String user = name == null ? "" : name.replaceAll("[^a-zA-Z0-9_]", "");
        if (user.length() < 3) user = em.contains("@") ? em.substring(0, em.indexOf('@')) : em;
        SharedPreferences.Editor ed = prefs.edit()
                .putString(K_TOKEN, "")
                .putString(K_USERNAME, user)
                .putString(K_EMAIL, em)
                .putString(K_REFERRAL, "")
                .putInt(K_CLOUD_COINS, 0)
                .putBoolean(K_OFFLINE, true)
                .putString(K_GOOGLE_SUB, sub == null ? "" : sub)
                .remove(K_LAST_SYNC);
        clearSpotlightCaches(ed);
        // The token stays empty and offline is true, so isLoggedIn holds but isOnlineSession does
        // not, and session-only requests are refused.
        ed.commit();
        JSONObject out = obj("email", em);
        put(out, "username", user);
        put(out, "sub", sub == null ? "" : sub);
        put(out, "offline", true);
        return out;
    }

    // ==========================================
    // CLOUD SAVE
    // ==========================================

    public void savePendingSnapshot(JSONObject snapshot, boolean flush) {
        // A null snapshot changes nothing, including the flush flag.
        if (snapshot == null) return;
        SharedPreferences.Editor ed = prefs.edit().putString(K_PENDING, snapshot.toString());
        // false never clears a flush still owed; only a successful sync does.
        if (flush) ed.putBoolean(K_PENDING_FLUSH, true);
        ed.apply();
    }

    /** The last stored snapshot, or null; used by the background sync job. */
    JSONObject getPendingSnapshot() {
        return storedJson(K_PENDING);
    }

    public boolean shouldFlushOnStop() {
        // Requires an online session, so a snapshot owed while offline or signed out is kept but
        // not reported as due.
        return isOnlineSession() && prefs.getBoolean(K_PENDING_FLUSH, false);
    }

    public boolean shouldAutoSyncOnLaunch() {
        if (!isOnlineSession()) return false;
        long last = prefs.getLong(K_LAST_SYNC, 0L);
        // Example: storeSession removes the last-sync time, so last reads 0 and the difference is
        // the whole epoch time, far over 30 minutes; the first launch after sign-in therefore
        // syncs.
        return prefs.getBoolean(K_PENDING_FLUSH, false) || System.currentTimeMillis() - last > AUTO_SYNC_AFTER_MS;
    }

    public void syncGameProgress(String gameSlug, JSONObject snapshot, ApiCallback cb) {
        // The exact text sent is kept so that, after the reply, the code can tell whether the
        // stored snapshot changed meanwhile.
        final String sent = snapshot == null ? "{}" : snapshot.toString();
        JSONObject body = obj("gameSlug", gameSlug);
        put(body, "saveData", snapshot == null ? new JSONObject() : snapshot);
        request("POST", "/cloud/sync", body, true, cb, data -> {
            SharedPreferences.Editor ed = prefs.edit().putLong(K_LAST_SYNC, System.currentTimeMillis());
            // A newer snapshot stored while this one was in flight stays owed.
            if (sent.equals(prefs.getString(K_PENDING, ""))) ed.putBoolean(K_PENDING_FLUSH, false);
            ed.apply();
            // A sync reply that carries gameCoins also refreshes the stored balance.
            refreshCloudCoins(data);
        });
    }

    // ==========================================
    // LEADERBOARD SPOTLIGHT
    // ==========================================

    public void fetchChampionSpotlight(final String period, int myBestScore, boolean forceRefresh, ApiCallback cb) {
        // Negative best scores are sent as 0, e.g. -5 becomes myBestScore=0; fresh=1 is added only
        // on a forced refresh, and GAME_SLUG and period are URL-encoded.
        String path = "/leaderboard/spotlight?gameSlug=" + enc(GAME_SLUG) + "&period=" + enc(period)
                + "&myBestScore=" + Math.max(0, myBestScore) + (forceRefresh ? "&fresh=1" : "");
        // Only a successful reply is cached, under the period string as given and with its arrival
        // time; a failure leaves the previous cache intact.
        request("GET", path, null, false, cb, data -> prefs.edit()
                .putString(K_SPOT_JSON + period, data.toString())
                .putLong(K_SPOT_MS + period, System.currentTimeMillis())
                .apply());
    }

    public JSONObject getCachedSpotlight(String period) {
        return storedJson(K_SPOT_JSON + period);
    }

    /** The JSON object stored under key, or null when there is none or it does not parse. */
    private JSONObject storedJson(String key) {
        String raw = prefs.getString(key, "");
        if (raw.isEmpty()) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    public long getSpotlightLastUpdatedMs(String period) {
        // Returns 0 when no JSON is cached for the period, even if a timestamp remains, so such a
        // period counts as never fetched.
        return prefs.getString(K_SPOT_JSON + period, "").isEmpty() ? 0L : prefs.getLong(K_SPOT_MS + period, 0L);
    }

    public boolean shouldAutoRefreshSpotlight(String period) {
        long at = getSpotlightLastUpdatedMs(period);
        // Example: a table cached seven hours ago is 25,200,000 ms old, over the 21,600,000 ms
        // limit, so it is due; one cached an hour ago is not.
        return at <= 0L || System.currentTimeMillis() - at > SPOTLIGHT_MAX_AGE_MS;
    }

    public void updateChampionMessage(String period, String message, ApiCallback cb) {
        JSONObject body = obj("gameSlug", GAME_SLUG);
        put(body, "period", period);
        put(body, "message", message);
        // Needs an online session; reporting below does not, so a signed-out viewer can still
        // report a message.
        request("POST", "/leaderboard/champion/message", body, true, cb, null);
    }

    public void reportChampionMessage(String period, String reason, ApiCallback cb) {
        JSONObject body = obj("gameSlug", GAME_SLUG);
        put(body, "period", period);
        put(body, "reason", reason);
        request("POST", "/leaderboard/champion/report", body, false, cb, null);
    }

    // ==========================================
    // RUNS, ADS, TELEMETRY, INVITES
    // ==========================================

    public void reportRunResult(int score, long durationMs, int wave, int kills, ApiCallback cb) {
        JSONObject body = obj("gameSlug", GAME_SLUG);
        put(body, "score", score);
        put(body, "durationMs", durationMs);
        put(body, "wave", wave);
        put(body, "kills", kills);
        // Requires an online session; the reply's gameCoins, when present, updates the stored
        // balance.
        request("POST", "/runs", body, true, cb, this::refreshCloudCoins);
    }

    public void claimRewardedAd(ApiCallback cb) {
        request("POST", "/ads/rewarded/claim", obj("gameSlug", GAME_SLUG), true, cb, this::refreshCloudCoins);
    }

    public void postTelemetry(String path, JSONObject body, ApiCallback cb) {
        // A null body is sent as {}, so the request is always a POST with a JSON body; path is
        // used as given under the base URL.
        request("POST", path, body == null ? new JSONObject() : body, false, cb, null);
    }

    /**
     * Profile card (name, email, invite code) with a field to redeem a friend's code. A redeem
     * reply carrying coinsAwarded goes to cb.onSuccess and closes the dialog; refusals are shown as
     * a toast and passed to cb.onError.
     */
    public void showInviteAndProfileDialog(final Context context, String gameSlug, String gameName, final ApiCallback cb) {
        // A null or empty slug falls back to this game's GAME_SLUG for the redeem request.
        final String slug = gameSlug == null || gameSlug.isEmpty() ? GAME_SLUG : gameSlug;
        final float dp = context.getResources().getDisplayMetrics().density;
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle((gameName == null || gameName.isEmpty() ? "AGS" : gameName) + " · Profile & Invites");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted with the screen density, e.g. 20 dp is 60 px at
        // density 3.0.
        int pad = (int) (20 * dp);
        layout.setPadding(pad, (int) (12 * dp), pad, (int) (8 * dp));

        TextView info = new TextView(context);
        info.setTextColor(Color.WHITE);
        info.setTextSize(14f);
        String code = getReferralCode();
        if (!isLoggedIn()) {
            info.setText("Not signed in.\nSign in to get your invite code and redeem a friend's.");
        } else {
            info.setText("Player: @" + getUsername() + "\nEmail: " + getEmail()
                    + "\nYour invite code: " + (code.isEmpty() ? "(sign in online to get one)" : code)
                    + "\n\nShare your code: friends who redeem it earn bonus AGS coins.");
        }
        layout.addView(info);

        final EditText etCode = new EditText(context);
        etCode.setHint("Friend's invite code");
        etCode.setTextColor(Color.WHITE);
        etCode.setHintTextColor(Color.GRAY);
        etCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        layout.addView(etCode);

        final Button btnRedeem = new Button(context);
        btnRedeem.setText("Redeem Code");
        layout.addView(btnRedeem);

        builder.setView(layout);
        builder.setNegativeButton("Close", null);
        // The redeem button is a plain view in the layout, not a dialog button, so pressing it
        // leaves the dialog open until a successful redeem dismisses it.
        final AlertDialog dialog = builder.show();

        btnRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes are upper-cased in Locale.US before they are compared and sent, so a
                // friend's code typed in lower case still matches.
                String entered = etCode.getText().toString().trim().toUpperCase(Locale.US);
                String refused = null;
                // The checks run in this order and only the first failure is shown; none of them
                // sends a request.
                if (!isOnlineSession()) refused = "Sign in online to redeem an invite code.";
                else if (entered.isEmpty()) refused = "Enter an invite code.";
                else if (entered.equalsIgnoreCase(getReferralCode())) refused = "You cannot redeem your own invite code.";
                if (refused != null) {
                    Toast.makeText(context, refused, Toast.LENGTH_SHORT).show();
                    if (cb != null) cb.onError(refused);
                    return;
                }
                // Disabled while the request is in flight so a second tap cannot send a duplicate
                // redeem; it is re-enabled only on error.
                btnRedeem.setEnabled(false);
                JSONObject body = obj("gameSlug", slug);
                put(body, "code", entered);
                // needsSession is true here, but the isOnlineSession check above has already
                // refused offline players with a clearer message.
                request("POST", "/referrals/redeem", body, true, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        int coins = data.optInt("coinsAwarded", 0);
                        Toast.makeText(context, "Invite redeemed: +" + coins + " AGS", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        if (cb != null) cb.onSuccess(data);
                    }

                    @Override
                    public void onError(String message) {
                        btnRedeem.setEnabled(true);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        if (cb != null) cb.onError(message);
                    }
                }, AgsApiClient.this::refreshCloudCoins);
            }
        });
    }

    // ==========================================
    // HTTP
    // ==========================================

    /** Runs on the network thread after a 2xx reply, before the callback is posted. */
    private interface Success {
        /**
         * An exception it throws becomes onError through request's catch, so onSuccess is then not
         * called.
         */
        void apply(JSONObject data);
    }

    private static String baseUrl() {
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        // An empty or blank property also falls back to the production URL.
        if (url == null || url.trim().isEmpty()) url = DEFAULT_BASE_URL;
        url = url.trim();
        // One trailing slash is cut, e.g. '.../v1/' becomes '.../v1', so joining it with a path
        // that starts with '/' gives a single slash.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private void request(final String method, final String path, final JSONObject body, final boolean needsSession,
                         final ApiCallback cb, final Success onOk) {
        // The token is read on the calling thread when the request is queued, not when it runs, so
        // a sign-in that completes in between is not used by this request.
        final String token = prefs.getString(K_TOKEN, "");
        // Fails fast without touching the network; the error is still posted, so the callback
        // never runs inside this call.
        if (needsSession && !isOnlineSession()) {
            deliverError(cb, "Sign in online first.");
            return;
        }
        NET.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // A path without a leading slash gets one, e.g. 'runs' becomes '/runs'.
                conn = (HttpURLConnection) new URL(baseUrl() + (path.startsWith("/") ? path : "/" + path)).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept", "application/json");
                // Any request carries the bearer token when one is stored, including sign-in and
                // telemetry calls.
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Fixed-length streaming sends the exact UTF-8 byte count as Content-Length
                    // instead of buffering or chunking.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(bytes);
                    }
                }
                int status = conn.getResponseCode();
                // Only 2xx counts as success; other codes read the error stream instead.
                boolean ok = status >= 200 && status < 300;
                String text = readAll(ok ? conn.getInputStream() : conn.getErrorStream());
                JSONObject json = null;
                try {
                    // Empty text becomes an empty object; text that does not parse leaves json
                    // null.
                    json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (Exception ignored) { }
                if (!ok) {
                    // An error reply's 'error' field is shown when present, otherwise a message
                    // such as 'Server error (HTTP 503)'.
                    String msg = json != null ? json.optString("error", "") : "";
                    deliverError(cb, msg.isEmpty() ? "Server error (HTTP " + status + ")" : msg);
                    return;
                }
                // A 2xx reply whose body is not JSON is an error, and the success hook is not run.
                if (json == null) {
                    deliverError(cb, "Unreadable server reply");
                    return;
                }
                // The hook runs on the network thread before the callback is posted, so prefs
                // written here are already visible in onSuccess.
                if (onOk != null) onOk.apply(json);
                final JSONObject data = json;
                postToMain(() -> {
                    if (cb != null) cb.onSuccess(data);
                });
            } catch (IOException e) {
                // Timeouts and refused connections are IOExceptions and get this fixed message;
                // any other failure, including one thrown by the success hook, falls to the next
                // catch.
                deliverError(cb, "Network error: cannot reach the AGS server. Check your connection.");
            } catch (Exception e) {
                deliverError(cb, "Request failed: " + e.getMessage());
            } finally {
                // Runs on every path, including the early returns after an error reply.
                if (conn != null) conn.disconnect();
            }
        });
    }

    private void deliverError(final ApiCallback cb, final String message) {
        postToMain(() -> {
            if (cb != null) cb.onError(message);
        });
    }

    private static String readAll(InputStream is) throws IOException {
        // getErrorStream can return null when there is no error body; that reads as empty text.
        if (is == null) return "";
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String normEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static JSONObject obj(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            // JSONObject.put throws JSONException for a null key or a non-finite number; such a
            // field is then left out silently.
            o.put(key, value);
        } catch (Exception ignored) { }
        return o;
    }
}
