package com.zentavel.neonsurvivors;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the AdMob banner helper. The ad SDK is not served here, so no ads are loaded: the
 * "banner" is a plain dark TextView strip reading "AD" under the game view, shown while ads are
 * enabled and GONE while they are disabled (ads removed by the player).
 *
 * <p>The disabled state is kept in a static flag, so it may be set before the banner exists:
 * {@code MonetizationManager}'s constructor calls {@link #setAdsDisabled(boolean)} with the saved
 * state while {@code NeonSurvivorView} is built, which is before {@code MainActivity} calls
 * {@link #init} and {@link #wrapWithBanner}. The boolean those two take can only disable ads;
 * {@code false} ("nothing known yet") keeps the state already set.
 */
public final class AgsAdMobHelper {
    private static final int BANNER_HEIGHT_DP = 50;

    private static volatile boolean adsDisabled = false;
    /** The current banner stand-in; weak so a finished Activity is not kept alive. */
    private static WeakReference<View> bannerRef = new WeakReference<>(null);

    private AgsAdMobHelper() {}

    /** Would initialise the ad SDK; here it only records {@code disableAds} when it is true. */
    public static void init(Activity activity, boolean disableAds) {
        if (disableAds) adsDisabled = true;
    }

    /**
     * Returns a vertical LinearLayout holding {@code content} (taking all spare height) and under
     * it the banner stand-in, hidden if ads are disabled now or by {@code disableAds}.
     */
    public static View wrapWithBanner(Activity activity, View content, boolean disableAds) {
        if (disableAds) adsDisabled = true;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView banner = new TextView(activity);
        banner.setText("AD");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.rgb(17, 24, 39));
        banner.setTextColor(Color.rgb(229, 231, 235));
        banner.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BANNER_HEIGHT_DP, activity.getResources().getDisplayMetrics()));
        root.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        bannerRef = new WeakReference<>(banner);
        applyVisibility();
        return root;
    }

    /** Would resume the banner ad; here it re-applies the banner's visibility. */
    public static void onResume() {
        applyVisibility();
    }

    /** Hides the banner (GONE) while ads are disabled and shows it otherwise; any thread. */
    public static void setAdsDisabled(boolean disabled) {
        adsDisabled = disabled;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyVisibility();
        } else {
            new Handler(Looper.getMainLooper()).post(AgsAdMobHelper::applyVisibility);
        }
    }

    private static void applyVisibility() {
        View banner = bannerRef.get();
        if (banner != null) banner.setVisibility(adsDisabled ? View.GONE : View.VISIBLE);
    }
}
