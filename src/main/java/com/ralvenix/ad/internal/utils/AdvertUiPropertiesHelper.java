package com.ralvenix.ad.internal.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralvenix.ad.internal.AdvertPlacer;
import com.ralvenix.ad.internal.FramedAdvertPlacer;

/**
 * Size, place and visibility of the frame of a banner or native advert. Each takes null (no advert
 * at the place) and interstitials, which have no frame: nothing changes and sizes are 0.
 */
public class AdvertUiPropertiesHelper {

    public static View getAdvertView(AdvertPlacer placer) {
        if (placer instanceof FramedAdvertPlacer) {
            return ((FramedAdvertPlacer) placer).getFrame();
        }
        return null;
    }

    public static int getAdvertHeight(AdvertPlacer placer) {
        View view = getAdvertView(placer);
        return view != null ? view.getHeight() : 0;
    }

    public static int getAdvertWidth(AdvertPlacer placer) {
        View view = getAdvertView(placer);
        return view != null ? view.getWidth() : 0;
    }

    public static void changeVisibility(final AdvertPlacer placer, final boolean visible) {
        if (!(placer instanceof FramedAdvertPlacer)) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((FramedAdvertPlacer) placer).setVisible(visible);
            }
        });
    }

    /**
     * Puts the frame's top left corner at (x, y) in density-independent points.
     */
    public static void changeAdvertPosition(AdvertPlacer placer, final int x, final int y) {
        final View view = getAdvertView(placer);
        if (view == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                float density = view.getResources().getDisplayMetrics().density;
                view.setX(x * density);
                view.setY(y * density);
            }
        });
    }
}
