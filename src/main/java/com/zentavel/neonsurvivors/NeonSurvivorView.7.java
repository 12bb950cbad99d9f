/*
 * Draws three full-screen overlays onto a Canvas: the settings and cloud account screen, an ad
 * break, and the splash and onboarding guide. Sizes come from the scale factor s and from
 * fractions of the frame width and height. Each draw method also places the RectF hit areas in the
 * fields. Buttons that are not drawn are set to an empty rectangle, so contains checks against
 * them always fail. Both Paint fields are shared, so text alignment, size and color are reset
 * before each piece of text. The state fields decide what each screen shows.
 */
package com.zentavel.neonsurvivors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceView;

public class NeonSurvivorView extends SurfaceView implements Runnable, HordeSimulation.Events {

    // Screen state
    private boolean splashMode = true;
    /**
     * Indexes the three-entry title, description and tip arrays and picks the accent color, so it
     * must stay between 0 and 2 or drawOnboardingScreen throws ArrayIndexOutOfBoundsException.
     */
    private int onboardingStep = 0;
    private float totalTime = 0.0f;
    private int walletCoins = 120;
    private boolean hapticsEnabled = true;
    /**
     * A value of 5 selects the sponsored-break wording and the remove-ads offer. Any other value
     * shows the rewarded-video wording.
     */
    private int adModeType = 0;
    /**
     * Seconds left before the continue button appears. The on-screen count is rounded up, so 3.5
     * reads "4s".
     */
    private float adCountdown = 3.5f;

    // UI
    private final RectF btnSetSound = new RectF(), btnSetMusic = new RectF();
    private final RectF btnSetHaptics = new RectF(), btnSetPush = new RectF();
    private final RectF btnSetAuth = new RectF(), btnSetSync = new RectF();
    private final RectF btnSetInvite = new RectF(), btnSetSignOut = new RectF();
    private final RectF btnReplayIntro = new RectF(), btnBackHome = new RectF();
    private final RectF btnAdContinue = new RectF(), btnAdRemoveAds = new RectF();
    private final RectF btnOnboardNext = new RectF(), btnOnboardSkip = new RectF();

    /**
     * Style, alignment, size, color and shader carry over between draws, which is why every block
     * sets what it needs first.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Services
    private final SoundEngine sound;
    private final GameConfig config;
    private final AgsApiClient api;
    private final MonetizationManager monetization;
    private final RetentionEngine retention;
    private Bitmap bmpBrandLogo;

    private void drawSettingsScreen(Canvas c, int fW, int fH, float s) {
        // Top and bottom padding take the larger of a scaled minimum and a share of the height.
        // For fH=2000 and s=3, pT = max(120, 96) = 120.
        float pT = Math.max(40 * s, fH * 0.048f), pH = Math.max(24 * s, fH * 0.03f), p = 16 * s;
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(22*s); textPaint.setColor(Color.WHITE);
        c.drawText("SETTINGS & CLOUD ACCOUNT", fW*0.5f, pT + 26*s, textPaint);
        // Each settings row advances y by btnH+gap, which is 56*s, so the four rows end at
        // pT+46*s+3*56*s.
        float y = pT + 46*s, btnH = 48*s, gap = 8*s;
        btnSetSound.set(p, y, fW-p, y+btnH);
        drawSettingRow(c, btnSetSound, "SFX AUDIO", sound.isMuted()? "MUTED" : "ACTIVE", !sound.isMuted(), s);
        y += btnH+gap; btnSetMusic.set(p, y, fW-p, y+btnH);
        drawSettingRow(c, btnSetMusic, "CYBER SYNTH BGM", sound.isMusicMuted()? "MUTED" : "PLAYING", !sound.isMusicMuted(), s);
        y += btnH+gap; btnSetHaptics.set(p, y, fW-p, y+btnH);
        drawSettingRow(c, btnSetHaptics, "HAPTIC FEEDBACK", hapticsEnabled?"ENABLED":"OFF", hapticsEnabled, s);
        y += btnH+gap; btnSetPush.set(p, y, fW-p, y+btnH);
        // The alerts row is highlighted only when at least one notification per day is configured.
        drawSettingRow(c, btnSetPush, "SMART ALERTS ("+retention.getPreferredHoursLabel()+")", retention.notifFrequencyLabel(), retention.getNotifPerDay()>0, s);

        // Account card fills the space above the bottom button row, capped at 190dp
        float ay = y + btnH + 14*s, ah = Math.min(190*s, (fH-pH) - ay - 54*s - 12*s);
        // Worked example with s=1 and fH=800: pT=40 and pH=24, so y ends at 254 and ay=316. The
        // height is then ah = min(190, 776-316-66) = 190.
        RectF rD = new RectF(p, ay, fW-p, ay+ah);
        drawCard(c, rD, api.isLoggedIn() ? Color.rgb(16,185,129) : Color.rgb(250,204,21), s);

        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTextSize(15*s); textPaint.setColor(Color.WHITE);
        c.drawText("AGS UNIFIED CLOUD WALLET", rD.left+p, rD.top+30*s, textPaint);
        // The two branches lay out disjoint button sets and empty the other set, so only the
        // visible account buttons can be hit.
        if (api.isLoggedIn()) {
            textPaint.setTextSize(13*s); textPaint.setColor(Color.rgb(16,185,129));
            c.drawText("CONNECTED: @"+api.getUsername()+" ("+api.getEmail()+")", rD.left+p, rD.top+58*s, textPaint);
            textPaint.setColor(Color.rgb(250,204,21));
            c.drawText("AGS BALANCE: "+walletCoins+" AGS · INVITE: "+api.getReferralCode(), rD.left+p, rD.top+82*s, textPaint);

            // The card width loses 2p (32*s) of padding and two 10*s gaps, which totals 52*s; the
            // rest is split into three equal buttons. The sign-out button stretches to the inner
            // right edge.
            float btnW = (rD.width()-52*s)/3f;
            btnSetSync.set(rD.left+p, rD.bottom-62*s, rD.left+p+btnW, rD.bottom-14*s);
            btnSetInvite.set(btnSetSync.right+10*s, rD.bottom-62*s, btnSetSync.right+10*s+btnW, rD.bottom-14*s);
            btnSetSignOut.set(btnSetInvite.right+10*s, rD.bottom-62*s, rD.right-p, rD.bottom-14*s);
            btnSetAuth.set(0,0,0,0);
            drawGradientBtn(c, btnSetSync, "SYNC", Color.rgb(14,165,233), Color.rgb(37,99,235), s);
            drawGradientBtn(c, btnSetInvite, "INVITE/WEB", Color.rgb(5,150,105), Color.rgb(16,185,129), s);
            drawGradientBtn(c, btnSetSignOut, "SIGN OUT", Color.rgb(239,68,68), Color.rgb(185,28,28), s);
        } else {
            textPaint.setTextSize(12.5f*s); textPaint.setColor(Color.rgb(148,163,184));
            c.drawText("Connect Google/Email to sync saves & invite friends!", rD.left+p, rD.top+60*s, textPaint);
            btnSetAuth.set(rD.left+p, rD.bottom-66*s, rD.right-p, rD.bottom-14*s);
            btnSetSync.set(0,0,0,0); btnSetInvite.set(0,0,0,0); btnSetSignOut.set(0,0,0,0);
            drawGradientBtn(c, btnSetAuth, "CONNECT AGS ACCOUNT", Color.rgb(14,165,233), Color.rgb(124,58,237), s);
        }

        // The bottom row's width minus the 10*s gap is split 42% for the intro button. The back
        // button takes the remainder up to the right padding.
        float bx = fW - p*2 - 10*s;
        btnReplayIntro.set(p, fH-pH-54*s, p + bx*0.42f, fH-pH);
        drawGradientBtn(c, btnReplayIntro, "STUDIO INTRO", Color.rgb(14,165,233), Color.rgb(37,99,235), s);
        btnBackHome.set(btnReplayIntro.right+10*s, btnReplayIntro.top, fW-p, btnReplayIntro.bottom);
        drawGradientBtn(c, btnBackHome, "BACK TO BASE", Color.rgb(51,65,85), Color.rgb(30,41,59), s);
    }

    private void drawAdScreen(Canvas c, int fW, int fH, float s) {
        // A nearly opaque backdrop (alpha 242) covers the whole frame before the ad card is drawn.
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(242,6,10,24)); c.drawRect(0,0,fW,fH,paint);
        // The card is centered horizontally with 20*s margins. Its top sits at 24% of the height
        // and it takes 46% of it.
        float aw = fW-40*s, aHi = fH*0.46f, rx = (fW-aw)*0.5f, ry = fH*0.24f;
        RectF rA = new RectF(rx, ry, rx+aw, ry+aHi); drawCard(c, rA, Color.rgb(245,158,11), s);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(19*s); textPaint.setColor(Color.rgb(250,204,21));
        c.drawText(adModeType==5 ? "SPONSORED BREAK" : "REWARDED VIDEO AD", rA.centerX(), rA.top+46*s, textPaint);
        textPaint.setTextSize(13*s); textPaint.setColor(Color.WHITE); c.drawText("Anso Games Studio AdMob Placement", rA.centerX(), rA.top+82*s, textPaint);

        textPaint.setTextSize(16*s); textPaint.setColor(Color.rgb(56,189,248));
        // Math.ceil keeps the count at 1 or more while any time remains, so 0.2s left still reads
        // "1s".
        if (adModeType==5) c.drawText(adCountdown>0?"Sponsored Break · Continue in "+(int)Math.ceil(adCountdown)+"s":"Sponsored Break Complete", rA.centerX(), rA.centerY()+10*s, textPaint);
        else c.drawText(adCountdown>0?"Reward ready in "+(int)Math.ceil(adCountdown)+"s...":"REWARD UNLOCKED!", rA.centerX(), rA.centerY()+10*s, textPaint);

        // The continue button exists only once the countdown is at or below zero. Until then it is
        // emptied and cannot be tapped.
        if (adCountdown <= 0) {
            btnAdContinue.set(rA.left+16*s, rA.bottom-72*s, rA.right-16*s, rA.bottom-18*s);
            drawGradientBtn(c, btnAdContinue, adModeType==5?"CONTINUE":"CLAIM & CONTINUE", Color.rgb(16,185,129), Color.rgb(5,150,105), s);
        } else btnAdContinue.set(0,0,0,0);

        // The remove-ads button sits 14*s below the ad card. It is offered only for sponsored
        // breaks, and only while ads have not been removed.
        if (!monetization.areAdsRemoved() && adModeType==5) {
            btnAdRemoveAds.set(rx, ry+aHi+14*s, rx+aw, ry+aHi+62*s);
            drawGradientBtn(c, btnAdRemoveAds, "REMOVE ALL ADS FOREVER ("+config.removeAdsPriceLabel+")", Color.rgb(124,58,237), Color.rgb(88,28,135), s);
        } else btnAdRemoveAds.set(0,0,0,0);
    }

    private void drawOnboardingScreen(Canvas c, int fW, int fH, float s) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(232,4,7,18)); c.drawRect(0,0,fW,fH,paint);
        // Splash mode empties both onboarding buttons and returns early, so no guide content or
        // taps are live during it.
        if (splashMode) {
            btnOnboardNext.set(0,0,0,0); btnOnboardSkip.set(0,0,0,0);
            // The shader is cleared and alpha reset so that leftovers from earlier draws on the
            // shared paint do not tint or mask the logo. The logo is skipped while the bitmap is
            // null.
            float t=114*s; if (bmpBrandLogo!=null) { paint.setShader(null); paint.setAlpha(255);
                c.drawBitmap(bmpBrandLogo, null, new RectF(fW*0.5f-t*0.5f, fH*0.36f-t*0.5f, fW*0.5f+t*0.5f, fH*0.36f+t*0.5f), paint);
            }
            textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(24*s); textPaint.setColor(Color.WHITE);
            c.drawText("ANSO GAMES STUDIO", fW*0.5f, fH*0.54f, textPaint);
            textPaint.setTextSize(13*s); textPaint.setColor(Color.rgb(56,189,248));
            c.drawText("PRESENTS NEON HORDE: CYBER SURVIVORS", fW*0.5f, fH*0.58f, textPaint);
            return;
        }
        float p = 20*s, cardH = 0.59f*fH, cx=p, cy=fH*0.14f, cW=fW-2*p;
        RectF card = new RectF(cx, cy, cx+cW, cy+cardH);
        // Accent colors for steps 0 and 1 are fixed; any other step uses the third color.
        int accColor = onboardingStep==0 ? Color.rgb(56,189,248) : onboardingStep==1 ? Color.rgb(168,85,247) : Color.rgb(245,158,11);
        drawCard(c, card, accColor, s);
        float badgeW = 62*s, badgeH=24*s;
        // The badge is 124*s wide, centered on the card, 14*s below its top edge.
        RectF badge = new RectF(card.centerX()-badgeW, card.top+14*s, card.centerX()+badgeW, card.top+14*s+badgeH);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(30,41,59)); c.drawRoundRect(badge, 12*s, 12*s, paint);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(11*s); textPaint.setColor(accColor);
        c.drawText("GUIDE  "+(onboardingStep+1)+" / 3", badge.centerX(), badge.centerY()+4*s, textPaint);

        // Scene area spans from below the badge down to the text block at the card's bottom
        float sx=cx+14*s, sy=badge.bottom+14*s;
        // The scene stops 134*s above the card bottom to leave room for the title, description,
        // tip and page dots.
        RectF scene = new RectF(sx, sy, card.right-14*s, card.bottom-134*s);
        NeonArtRenderer.drawOnboardingScene(c, onboardingStep, scene, totalTime, s, paint, textPaint);

        String[] titles = {"ONE-THUMB SURVIVAL", "EVOLVE 6 CYBER WEAPONS", "BOSSES & AGS WALLET"};
        String[] descs = {"Drag anywhere to steer your Cyber Hero.", "Collect XP crystals to unlock 6 cyber modules.", "Defeat Sector Bosses & collect supply crates."};
        String[] tips = {"Weapons auto-fire and shred cyber swarms!", "Upgrade any module to Lv.5 for EVO Fusion!", "Complete 7-day streaks synced with AGS Cloud."};

        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTextSize(20*s); textPaint.setColor(Color.WHITE);
        c.drawText(titles[onboardingStep], card.centerX(), scene.bottom+32*s, textPaint);
        textPaint.setTextSize(13*s); textPaint.setColor(Color.rgb(203,213,225));
        c.drawText(descs[onboardingStep], card.centerX(), scene.bottom+58*s, textPaint);
        c.drawText(tips[onboardingStep], card.centerX(), scene.bottom+78*s, textPaint);

        // Page indicator: current step as a pill, others as dots
        float dotY = card.bottom-20*s;
        for(int di=0; di<3; di++) {
            // The three indicators sit at -18*s, 0 and +18*s from the card center. The current
            // step is drawn as a 16*s-wide pill, the others as circles.
            float dx = card.centerX()+(di-1)*18*s;
            paint.setStyle(Paint.Style.FILL); paint.setColor(di==onboardingStep?accColor:Color.rgb(51,65,85));
            if (di==onboardingStep) c.drawRoundRect(new RectF(dx-8*s,dotY-4*s,dx+8*s,dotY+4*s), 4*s, 4*s, paint);
            else c.drawCircle(dx, dotY, 4*s, paint);
        }

        // The next button spans the card width at 76% of the frame height, below the card, which
        // ends at 73%.
        btnOnboardNext.set(p, fH*0.76f, p+cW, fH*0.76f+56*s);
        // On the last step (onboardingStep 2) the label changes to entering the base.
        drawGradientBtn(c, btnOnboardNext, onboardingStep<2 ? "NEXT STEP  ▸" : "ENTER CYBER BASE  ▸", Color.rgb(14,165,233), Color.rgb(124,58,237), s);
        // The skip area has a hit rectangle but only its label is drawn, centered in it.
        btnOnboardSkip.set(fW*0.3f, btnOnboardNext.bottom+14*s, fW*0.7f, btnOnboardNext.bottom+14*s+30*s);
        textPaint.setTextSize(12.5f*s); textPaint.setColor(Color.rgb(148,163,184));
        c.drawText("SKIP TUTORIAL", btnOnboardSkip.centerX(), btnOnboardSkip.centerY()+4*s, textPaint);
    }

}
