package com.zentavel.neonsurvivors;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.locks.ReentrantLock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display: Robolectric gives a SurfaceView no surface, so this shadow hands the
 * game a holder whose canvas draws on one Bitmap the size of the view. {@link #frames} counts the
 * posted frames and {@link #snapshot()} copies the last one.
 */
@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {
    private static final ReentrantLock LOCK = new ReentrantLock();
    private static Bitmap back;
    public static volatile int frames;

    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return realView.getWidth() > 0 && realView.getHeight() > 0;
        }
    };

    private final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            LOCK.lock();
            int w = realView.getWidth(), h = realView.getHeight();
            if (back == null || back.getWidth() != w || back.getHeight() != h) {
                back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
            LOCK.unlock();
        }
    };

    /** A copy of the last posted frame, or null before the first. */
    public static Bitmap snapshot() {
        LOCK.lock();
        try {
            return back == null ? null : back.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            LOCK.unlock();
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
