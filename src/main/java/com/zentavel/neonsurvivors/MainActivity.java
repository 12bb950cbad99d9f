/*
 * Hosts the game view fullscreen and immersive inside the ad-banner wrapper, and forwards
 * lifecycle, back-key and intent events to NeonSurvivorView. Sessions are counted through
 * onAppSessionStarted and onAppSessionEnded; the pausedOnce flag keeps resume from counting a
 * start that onCreate or onNewIntent already counted. Redirect URIs from the launch intent or a
 * new intent go to handleOAuthRedirect and are then cleared from the intent.
 */
package com.zentavel.neonsurvivors;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class MainActivity extends Activity {

    private NeonSurvivorView gameView;
    /**
     * Set by onPause and cleared once a start is counted. It is false on the first onResume after
     * onCreate, which has already counted the start.
     */
    private boolean pausedOnce = false;

    /**
     * Only tags the notification-permission request passed to requestPermissions.
     */
    private static final int REQ_POST_NOTIFS = 4091;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, or requesting the window feature fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN |
                             WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cutout layout mode exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // The view is created first because wrapWithBanner takes it as the content under the
        // banner.
        gameView = new NeonSurvivorView(this);
        AgsAdMobHelper.init(this, false);
        setContentView(AgsAdMobHelper.wrapWithBanner(this, gameView, false));
        enableImmersiveMode();
        requestNotifPermissionIfNeeded();
        CloudSyncJobService.schedulePeriodic(this); // Schedule periodic background cloud sync
        Intent intent = getIntent();
        // A launch from a notification is flagged by this extra, defaulting to false.
        boolean fromNotif = intent != null && intent.getBooleanExtra("ags_from_notif", false);
        gameView.onAppSessionStarted(fromNotif);
        if (intent != null && intent.getData() != null) {
            gameView.handleOAuthRedirect(intent.getData());
            // Clearing the data keeps the stored intent from carrying the same redirect again.
            intent.setData(null);
        }
    }

    private void enableImmersiveMode() {
        View decor = getWindow().getDecorView();
        // These flags are reapplied from several callbacks, such as focus regain and resume.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            enableImmersiveMode();
        }
    }

    private void requestNotifPermissionIfNeeded() {
        // Runtime notification permission exists only from API 33; earlier versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        REQ_POST_NOTIFS);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see it rather than the launch intent.
        setIntent(intent);
        if (gameView != null && intent != null) {
            if (intent.getBooleanExtra("ags_from_notif", false)) {
                gameView.onAppSessionStarted(true);
                // The session start is counted here, so onResume must not count it again.
                pausedOnce = false;
            }
            if (intent.getData() != null) {
                gameView.handleOAuthRedirect(intent.getData());
                intent.setData(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AgsAdMobHelper.onResume();
        enableImmersiveMode();
        if (gameView != null) {
            gameView.resume();
            // Counts a new session only when a pause came before this resume.
            if (pausedOnce) {
                gameView.onAppSessionStarted(false);
                pausedOnce = false;
            }
        }
    }

    @Override
    protected void onPause() {
        // Set first so the next onResume knows a session ended.
        pausedOnce = true;
        if (gameView != null) {
            // The session is ended before the game view pauses.
            gameView.onAppSessionEnded();
            gameView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Audio is stopped before the activity is torn down.
        if (gameView != null) gameView.stopAudio();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The game view may consume the back key itself; default handling runs only when it
        // returns false.
        if (gameView != null && gameView.handleBackKey()) return;
        super.onBackPressed();
    }

}
