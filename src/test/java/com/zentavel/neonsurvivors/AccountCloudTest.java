/*
 * Drives the real activity and game view through taps, typed text and dialog buttons against the
 * `server` object, and checks what players see alongside the client's stored prefs and the
 * server's own state. Each test creates its own account from a fresh email and sets preconditions
 * directly over HTTP with http. It then waits with until, because AgsApiClient answers on its NET
 * thread and posts callbacks to the main looper. withServerDown points the ags.api.url property at
 * a port nothing listens on to exercise network failures, and drainNet waits for queued requests
 * to finish.
 */
package com.zentavel.neonsurvivors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;

/** Studio account and cloud sync played through settings, dialogs and the leaderboard. */
public class AccountCloudTest extends GameHarness {

    /** Bad addresses, unknown email registers, wrong code refused, right code connects and merges cloud coins. */
    @Test
    public void emailSignInRegistersRefusesWrongCodeAndMergesCloudCoins() throws Exception {
        // Five local coins before sign-in; the final check expects 20, the cloud balance, not 25.
        prefs().edit().putInt("wallet_coins", 5).commit();
        launchHome();
        tap("btnDockSettings");
        tap("btnSetAuth");
        type("Email", "@");
        press("Send Verification Code");
        // Two malformed addresses are refused, with different messages, before the real one is
        // tried.
        until(() -> "Enter a valid email address.".equals(lastToast()), 5000);
        type("Email", "nobody.example.com");
        press("Send Verification Code");
        assertEquals("Enter valid email", lastToast());
        String email = mail();
        type("Email", email);
        press("Send Verification Code");
        // An unknown email is registered and sent a code in one step.
        until(() -> "Account created & OTP sent!".equals(lastToast()), 5000);
        String code = server.lastCode();
        // Makes the code wrong by raising its first digit mod 10, e.g. 482913 becomes 582913 and a
        // leading 9 becomes 0.
        type("Code", (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        press("Verify & Connect");
        until(() -> lastToast().startsWith("Invalid or expired code"), 5000);
        assertFalse(api().isOnlineSession());

        // Meanwhile the account earns 20 cloud coins on another device.
        http("POST", "/auth/otp/request", "{\"email\":\"" + email + "\"}", null);
        // Signs in directly over HTTP as another device would, then claims two rewarded ads worth
        // 20 cloud coins.
        String token = http("POST", "/auth/otp/verify", otp(email), null).getString("token");
        http("POST", "/ads/rewarded/claim", "{}", token);
        http("POST", "/ads/rewarded/claim", "{}", token);

        tap("btnSetAuth");
        type("Email", email);
        press("Send Verification Code");
        // A known email now gets the login message rather than the registration one.
        until(() -> "6-digit OTP code sent!".equals(lastToast()), 5000);
        type("Code", server.lastCode());
        press("Verify & Connect");
        until(() -> api().isOnlineSession() && lastToast().startsWith("Connected @"), 5000);
        assertEquals("Connected @" + api().getUsername(), lastToast());
        // The wallet takes the cloud's 20 rather than adding the local 5.
        assertEquals(20, (int) this.<Integer>get(view, "walletCoins"));
        // Connecting also triggers a cloud sync and a DAILY spotlight fetch; each one stamps prefs
        // when its reply arrives.
        until(() -> prefs().getLong("ags_last_sync_ms", 0) > 0 && api().getSpotlightLastUpdatedMs("DAILY") > 0, 5000);
        frames(1);
        // One frame lets settings lay out again: the sign-in button is gone and the sync button is
        // shown.
        assertTrue(this.<RectF>get(view, "btnSetAuth").isEmpty());
        assertFalse(this.<RectF>get(view, "btnSetSync").isEmpty());
    }

    /** PKCE browser flow; error and state mismatch reported; studio refusal keeps an offline session; success signs in. */
    @Test
    public void googleSignInReportsErrorsFallsBackOfflineThenSignsIn() throws Exception {
        launchHome();
        tap("btnDockSettings");
        // The browser URI must use the S256 PKCE challenge; its state is replayed in the redirects
        // below.
        Uri auth = startGoogle();
        assertEquals("S256", auth.getQueryParameter("code_challenge_method"));
        String state = auth.getQueryParameter("state");
        // A redirect carrying an error with the right state reports the refusal.
        redirect(GoogleOAuthHelper.REDIRECT_URI + "?error=access_denied&state=" + state);
        assertEquals("Google Sign-In failed: Google Sign-In canceled or refused: access_denied", lastToast());
        // A code whose state is one character off is rejected, and nothing is signed in.
        redirect(GoogleOAuthHelper.REDIRECT_URI + "?code=4/x&state=" + state + "x");
        assertTrue(lastToast().contains("Invalid Google OAuth session state"));
        assertFalse(api().isLoggedIn());

        String email = mail();
        String location = authorize(startGoogle(), email);
        // With the studio login refused, the Google result still gives a local offline session:
        // logged in, not online, same email.
        server.refuseGoogleLogin = true;
        try {
            redirect(location);
            until(() -> lastToast().startsWith("Signed in as @"), 5000);
        } finally {
            // Reset in finally so a failed wait does not leave the server refusing logins for
            // later tests.
            server.refuseGoogleLogin = false;
        }
        assertTrue(api().isLoggedIn());
        assertFalse(api().isOnlineSession());
        assertEquals(email, api().getEmail());

        // After signing out, the same Google flow with the server accepting gives an online
        // session.
        tap("btnSetSignOut");
        redirect(authorize(startGoogle(), email));
        until(() -> lastToast().startsWith("Signed in as @"), 5000);
        assertTrue(api().isOnlineSession());
        assertEquals(email, api().getEmail());
        assertEquals("Signed in as @" + api().getUsername(), lastToast());
    }

    /** Manual sync from settings merges the server save and never lowers local progress. */
    @Test
    public void manualSyncMergesServerSaveWithoutLoweringProgress() throws Exception {
        String token = signedIn(mail());
        // Server save: sector 5, high score 3000, upgMight 3, 10 coins and stars {1:3}.
        http("POST", "/cloud/sync", "{\"saveData\":{\"unlockedStage\":5,\"highScore\":3000,\"upgMight\":3,"
                + "\"localCoins\":10,\"stageStars\":{\"1\":3}}}", token);
        // Local save: sector 2, best 5000, wallet 700, upg_might 1, stars {1:1, 2:2}; the sync
        // time is set to now so the launch does not auto-sync.
        prefs().edit().putInt("unlocked_sector", 2).putInt("best_score", 5000).putInt("wallet_coins", 700)
                .putInt("upg_might", 1).putString("sector_stars_json", "{\"1\":1,\"2\":2}")
                .putLong("ags_last_sync_ms", System.currentTimeMillis()).commit();
        launchHome();
        tap("btnDockSettings");
        // Still the local sector, before the manual sync.
        assertEquals(2, (int) this.<Integer>get(view, "unlockedSector"));
        tap("btnSetSync");
        until(() -> String.valueOf(lastToast()).startsWith("Cloud synced"), 5000);
        // The merge keeps the higher value of each field: sector 5 and upgMight 3 from the server,
        // best 5000 and wallet 700 from the device, and stars per sector 1=3, 2=2.
        assertEquals("Cloud synced: 700 AGS · Sector 5", lastToast());
        assertEquals(5000, (int) this.<Integer>get(view, "bestScore"));
        assertEquals(3, (int) this.<Integer>get(view, "upgMight"));
        assertEquals("{1=3, 2=2}", get(view, "stageStars").toString());
        assertEquals(5, prefs().getInt("unlocked_sector", 0));
        // The server's save is raised to the device's 5000, so the merged result was also
        // uploaded.
        assertEquals(5000, serverSave(token).getInt("highScore"));
    }

    /** Auto sync at launch, flush when leaving, a failed flush stays owed and the periodic job sends it. */
    @Test
    public void cloudSaveSyncsAtLaunchFlushesOnLeaveAndFromBackgroundJob() throws Throwable {
        String token = signedIn(mail());
        // signedIn's storeSession cleared the last-sync time, so this launch auto-syncs and
        // uploads 4321.
        prefs().edit().putInt("best_score", 4321).commit();
        launchHome();
        until(() -> prefs().getLong("ags_last_sync_ms", 0) > 0, 5000);
        assertEquals(4321, serverSave(token).getInt("highScore"));
        JobInfo job = ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getPendingJob(CloudSyncJobService.JOB_ID);
        // The launch also scheduled the periodic background job.
        assertTrue(job.isPeriodic());

        // The next hero selects skin 1; pausing flushes the save, and the wait ends when the owed
        // flag clears.
        tap("btnHeroNext");
        controller.pause();
        until(() -> !api().shouldFlushOnStop(), 5000);
        assertEquals(1, serverSave(token).getInt("selectedSkin"));

        controller.resume();
        tap("btnHeroNext");
        // With the server unreachable the pause flush fails; drainNet waits for that failed
        // request so the owed flag is checked after it.
        withServerDown(() -> {
            controller.pause();
            drainNet();
        });
        assertTrue(api().shouldFlushOnStop());
        CloudSyncJobService service = Robolectric.setupService(CloudSyncJobService.class);
        // onStartJob returns true because a snapshot is owed and its sync is in flight; the job
        // finishes when the reply arrives and the flush clears.
        assertTrue(service.onStartJob(null));
        until(() -> shadowOf(service).getIsJobFinished(), 5000);
        assertFalse(api().shouldFlushOnStop());
        assertEquals(2, serverSave(token).getInt("selectedSkin"));
    }

    /** The server's table is shown and cached; reopened within six hours it is reused, older refetched; tabs; refresh throttled. */
    @Test
    public void leaderboardShowsServerTableCachedSixHoursWithTabsAndThrottledRefresh() throws Exception {
        launchHome();
        tap("btnHomeChampFlash");
        assertEquals(12, screen());
        // Opening the leaderboard fetches DAILY from the server and caches it.
        until(() -> lbFromServer() && api().getSpotlightLastUpdatedMs("DAILY") > 0, 5000);
        drainNet();
        assertServerTable("DAILY");
        long cached = api().getSpotlightLastUpdatedMs("DAILY");
        tap("btnSubBack");
        tap("btnHomeChampFlash");
        // Reopened within six hours: drainNet lets any request finish, yet the cache time is
        // unchanged, so nothing was refetched.
        drainNet();
        assertEquals(cached, api().getSpotlightLastUpdatedMs("DAILY"));

        // Backdating the cache by seven hours, past the six-hour limit, makes the next opening
        // refetch.
        prefs().edit().putLong("ags_spotlight_ms_DAILY", cached - 7 * 3600_000L).commit();
        tap("btnSubBack");
        tap("btnHomeChampFlash");
        until(() -> api().getSpotlightLastUpdatedMs("DAILY") >= cached, 5000);

        // The third tab, index 2, shows YEARLY from the server.
        tap("btnLbTabs", 2);
        until(() -> "YEARLY".equals(get(view, "lbPeriod")) && lbFromServer() && !this.<Boolean>get(view, "lbLoading"), 5000);
        assertServerTable("YEARLY");

        tap("btnLbRefresh");
        until(() -> "Rankings refreshed!".equals(lastToast()), 5000);
        tap("btnLbRefresh");
        // A second refresh right after the first is throttled, with 10 to 15 seconds left.
        assertTrue(lastToast().matches("Refresh available in 1[0-5]s"));
    }

    /** With the server unreachable a simulated table is shown, the refresh says so, and the rank card offers sign-in. */
    @Test
    public void leaderboardIsSimulatedWhenServerIsDown() throws Throwable {
        withServerDown(() -> {
            launchHome();
            tap("btnHomeChampFlash");
            until(() -> !this.<Boolean>get(view, "lbLoading"), 5000);
            assertFalse(lbFromServer());
            // With the server unreachable the table still fills ten rows, and the top row's score
            // is checked exactly.
            assertEquals(10, this.<List<?>>get(view, "lbTop10").size());
            assertEquals(4850, (int) get(row(0), "score"));
            tap("btnLbRefresh");
            until(() -> "Offline preview shown (server unreachable)".equals(lastToast()), 5000);
            tap("btnLbSignIn");
            // In the offline view the rank card's sign-in button opens the account dialog.
            assertTrue(lastDialog().isShowing());
        });
    }

    /** The #1 edits the slogan (empty, over 60 chars and links refused) and publishes it; a viewer reports it, and hears when that fails. */
    @Test
    public void championPublishesSloganWithinRulesAndViewerReportsIt() throws Throwable {
        String token = signedIn(mail());
        // A score of two billion, just under Integer.MAX_VALUE (2,147,483,647), puts this account
        // first so it can edit the slogan.
        http("POST", "/runs", "{\"score\":2000000000}", token);
        launchHome();
        tap("btnHomeChampFlash");
        until(() -> this.<Boolean>get(view, "lbChampCanEdit"), 5000);
        // Blank, 61-character and link slogans are refused with the toasts shown; each call opens
        // the edit dialog again.
        slogan("  ");
        assertEquals("Enter 1 to 60 characters.", lastToast());
        slogan("x".repeat(61));
        assertEquals("Enter 1 to 60 characters.", lastToast());
        slogan("see www.neon.example");
        assertEquals("Links/URLs are not allowed in Champion slogans.", lastToast());
        slogan("Neon forever");
        until(() -> "Champion message published live!".equals(lastToast()), 5000);
        // Read straight from the server's spotlight, so the message really was published.
        assertEquals("Neon forever", spotlight("DAILY").getJSONObject("champion").getString("message"));

        tap("btnSubBack");
        tap("btnDockSettings");
        // Signed out, the viewer is no longer the champion; reporting needs no session.
        tap("btnSetSignOut");
        tap("btnBackHome");
        tap("btnHomeChampFlash");
        until(() -> lbFromServer() && !this.<Boolean>get(view, "lbLoading"), 5000);
        // A live reference to the server's report list, read by reflection, so its size after the
        // tap counts the new report.
        List<?> reports = get(server, "reports");
        int before = reports.size();
        tap("btnLbReportMsg");
        until(() -> "Champion message reported for review.".equals(lastToast()), 5000);
        assertEquals(before + 1, reports.size());

        // With the server down the report fails and the viewer sees the network error.
        withServerDown(() -> {
            tap("btnLbReportMsg");
            until(() -> lastToast().startsWith("Network error"), 5000);
        });
    }

    /** A finished online run is reported; the cloud balance raises the wallet and the spotlight reloads with the score. */
    @Test
    public void finishedOnlineRunRaisesWalletFromCloudAndReloadsSpotlight() throws Exception {
        String token = signedIn(mail());
        // Three rewarded claims give the account 30 cloud coins.
        for (int i = 0; i < 3; i++) http("POST", "/ads/rewarded/claim", "{}", token);
        // Wallet 5 and a fresh sync time, so the launch does not auto-sync and the wallet stays 5
        // until the run.
        prefs().edit().putInt("wallet_coins", 5).putLong("ags_last_sync_ms", System.currentTimeMillis()).commit();
        launchHome();
        until(() -> api().getSpotlightLastUpdatedMs("DAILY") > 0, 5000);
        // Marking the DAILY cache as written at 1 ms makes it stale, so it is fetched again after
        // the run.
        prefs().edit().putLong("ags_spotlight_ms_DAILY", 1L).commit();
        assertEquals(5, wallet());
        tap("btnPlay");
        HordeSimulation sim = get(view, "sim");
        // The simulation's fields are set under simLock, ending the run with 2500 points and no
        // run coins.
        synchronized (this.<Object>get(view, "simLock")) {
            sim.score = 2500;
            sim.runCoins = 0;
            sim.hp = 0f;
            view.onPlayerDied();
        }
        tap("btnReviveEnd");
        assertEquals(5, screen());
        // Reporting the run returns the cloud balance, which lifts the wallet from 5 to 30.
        until(() -> wallet() == 30, 5000);
        // The reloaded spotlight shows the current user's row with the new score of 2500.
        until(() -> {
            for (Object r : this.<List<?>>get(view, "lbTop10")) {
                if (this.<Boolean>get(r, "isCurrentUser") && (int) get(r, "score") == 2500) return true;
            }
            return false;
        }, 5000);
    }

    /** A rewarded ad watched from the shop is claimed on the studio server. */
    @Test
    public void rewardedAdWatchedFromShopIsClaimedOnServer() throws Exception {
        String token = signedIn(mail());
        launchHome();
        tap("btnDockStore");
        tap("btnShopWatchAd");
        assertEquals(10, screen());
        until(() -> !this.<RectF>get(view, "btnAdContinue").isEmpty(), 6000);
        tap("btnAdContinue");
        assertEquals(8, screen());
        // The claim adds 10 to the stored cloud balance, and the server's own sync reply agrees.
        until(() -> api().getCloudCoins() == 10, 5000);
        assertEquals(10, http("POST", "/cloud/sync", "{}", token).getInt("gameCoins"));
    }

    /** Settings invite dialog: the own code is refused, a friend's code adds coinsAwarded to the wallet. */
    @Test
    public void inviteDialogRefusesOwnCodeAndRedeemsFriendsCode() throws Exception {
        String friend = mail();
        http("POST", "/auth/register", "{\"email\":\"" + friend + "\"}", null);
        // The friend's invite code comes from the verify reply.
        String code = http("POST", "/auth/otp/verify", otp(friend), null).getString("referralCode");
        signedIn(mail());
        prefs().edit().putInt("wallet_coins", 50).commit();
        launchHome();
        tap("btnDockSettings");
        tap("btnSetInvite");
        // Typing the account's own code is refused locally, with no request.
        type("invite code", api().getReferralCode());
        press("Redeem Code");
        assertEquals("You cannot redeem your own invite code.", lastToast());
        // Lower case still redeems because the dialog upper-cases the code before sending it.
        type("invite code", code.toLowerCase());
        press("Redeem Code");
        until(() -> "Invite redeemed: +100 AGS".equals(lastToast()), 5000);
        // The wallet rises from 50 by the 100 coins awarded, and the dialog closes.
        assertEquals(150, wallet());
        assertFalse(lastDialog().isShowing());
    }

    /** Session telemetry reaches the server; the habits sync on leaving applies the server's hours. */
    @Test
    public void telemetryReachesServerAndItsRecommendedHoursAreApplied() {
        server();
        int before = get(server, "telemetryEvents");
        // Seeds ret_hist_10, ret_hist_11 and ret_hist_12 with 5, 4 and 3 before launch.
        prefs().edit().putInt("ret_hist_10", 5).putInt("ret_hist_11", 4).putInt("ret_hist_12", 3).commit();
        launchHome();
        until(() -> this.<Integer>get(server, "telemetryEvents") > before, 5000);
        controller.pause();
        // After the pause, the habits sync stores the hours 10, 11 and 12 as ret_pref_h0 to
        // ret_pref_h2.
        until(() -> prefs().getInt("ret_pref_h1", 0) == 11, 5000);
        assertEquals(10, prefs().getInt("ret_pref_h0", 0));
        assertEquals(12, prefs().getInt("ret_pref_h2", 0));
    }

    // ---- helpers ----

    private boolean lbFromServer() {
        return get(view, "lbFromServer");
    }

    private Object row(int i) {
        return this.<List<?>>get(view, "lbTop10").get(i);
    }

    /**
     * Fetched directly, with no gameSlug and no token.
     */
    private static JSONObject spotlight(String period) throws Exception {
        return http("GET", "/leaderboard/spotlight?period=" + period, null, null);
    }

    /** The rows shown are the server's top 10 for the period. */
    private void assertServerTable(String period) throws Exception {
        // Both sides are flattened to 'name score ' strings, so order and values are compared in
        // one assertion.
        JSONArray top = spotlight(period).getJSONArray("top10");
        StringBuilder want = new StringBuilder();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < top.length(); i++) {
            want.append(top.getJSONObject(i).getString("username")).append(top.getJSONObject(i).getInt("score")).append(' ');
        }
        for (Object r : this.<List<?>>get(view, "lbTop10")) {
            shown.append(this.<String>get(r, "username")).append((int) get(r, "score")).append(' ');
        }
        assertEquals(want.toString(), shown.toString());
    }

    /** Opens the champion's edit dialog, types the slogan and presses PUBLISH. */
    private void slogan(String text) {
        tap("btnLbEditMsg");
        type("e.g.", text);
        press("PUBLISH");
    }

    /** A studio account, signed in through the client as the sign-in dialog does (precondition); its token. */
    private String signedIn(String email) throws Exception {
        // Registering sends a code; the client then verifies it as the dialog does and stores the
        // session on its network thread, hence the wait.
        http("POST", "/auth/register", "{\"email\":\"" + email + "\"}", null);
        AgsApiClient client = new AgsApiClient(prefs());
        client.verifyOtpAndConnect(email, server.lastCode(), null);
        until(client::isOnlineSession, 5000);
        return prefs().getString("ags_session_token", "");
    }

    private static JSONObject serverSave(String token) throws Exception {
        return http("POST", "/cloud/sync", "{}", token).getJSONObject("saveData");
    }

    /** A base URL where nothing listens. */
    /** Runs body with the client pointed at a closed port, then back at the stand-in server. */
    private static void withServerDown(ThrowingRunnable body) throws Throwable {
        String url = System.getProperty("ags.api.url");
        // ags.api.url is read per request, so the change applies to every request that runs inside
        // body.
        System.setProperty("ags.api.url", closedUrl());
        try {
            body.run();
        } finally {
            // Restored in finally, even when body fails.
            System.setProperty("ags.api.url", url);
        }
    }

    private static String closedUrl() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes when the try block ends.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + s.getLocalPort() + "/v1";
        }
    }

    /** Opens the account dialog from settings and taps the Google button: the browser's URI. */
    private Uri startGoogle() {
        tap("btnSetAuth");
        press("Continue with Google");
        assertFalse(lastDialog().isShowing());
        // The Google button starts a browser VIEW intent whose data is the authorization URI.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        return browse.getData();
    }

    /** The browser's part: the stand-in Google signs EMAIL in and answers with the redirect. */
    private static String authorize(Uri auth, String email) throws Exception {
        URL url = new URL(server.googleAuthUrl() + "?" + auth.getEncodedQuery() + "&login_hint=" + email);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the Location header is the redirect URI carrying the code
        // and state.
        c.setInstanceFollowRedirects(false);
        return c.getHeaderField("Location");
    }

    private void redirect(String uri) {
        // Delivers the redirect to the running activity as a new intent, then runs the main-looper
        // tasks it posted.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the client's queued requests are done and their callbacks delivered. */
    private void drainNet() throws Exception {
        // NET runs tasks one at a time in order, so an empty task finishing means every earlier
        // request has finished; idling the main looper then delivers their posted callbacks.
        this.<ExecutorService>get(api(), "NET").submit(() -> { }).get(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AgsApiClient api() {
        return get(view, "api");
    }

    private static String mail() {
        // nanoTime makes each address unique, so every test gets a fresh account.
        return "p" + System.nanoTime() + "@neon.test";
    }

    private static String otp(String email) {
        // Uses the most recent code the server issued, so the code request for this email must
        // come just before.
        return "{\"email\":\"" + email + "\",\"code\":\"" + server.lastCode() + "\"}";
    }

    /** Calls the stand-in server directly, for preconditions and checks; fails on an error reply. */
    protected static JSONObject http(String method, String path, String body, String token) throws Exception {
        // Bypasses AgsApiClient and its base URL property, always reaching server().baseUrl().
        HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream is = status < 300 ? c.getInputStream() : c.getErrorStream()) {
            String text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            // Any status of 300 or more fails the test with the path and the reply text.
            if (status >= 300) throw new AssertionError(path + ": " + text);
            return new JSONObject(text);
        }
    }

}
