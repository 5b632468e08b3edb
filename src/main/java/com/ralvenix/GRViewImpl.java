/*
 * Static helpers that move, clip, show, hide, fade and resize views. Each change is queued with
 * View.post so it runs on the UI thread. Most of them ignore a null view. A shared adsVisible flag
 * keeps AdLayout views invisible whenever ads are switched off, whatever visibility is asked for.
 * Clipping is set on the view's parent, not on the view itself.
 */
package com.ralvenix;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.ralvenix.ad.internal.AdLayout;

public final class GRViewImpl {

    private static String TAG = "GRViewImpl";
    /**
     * Read when a queued visibility change runs, not when it was requested.
     */
    private static boolean adsVisible = true;

    public static void setAdsVisible(boolean value) {
        adsVisible = value;
    }

    /**
     * x and y give the centre; a 100-wide view at x=300 gets its left edge at 250, and the size is
     * read inside the posted task.
     */
    static void setPosition(View view, float x, float y){
        if (view == null) return;
        view.post(()->{
            int width = view.getWidth();
            int height = view.getHeight();
            view.setX(x - width /2);
            view.setY(y - height /2);
            view.bringToFront();
        });
    }

    static void setClipBounds(View view, float x, float y, float w, float h){
        // Each value is truncated separately; x=10, y=20, w=100, h=50 gives Rect(10, 20, 110, 70).
        setParentClip(view, new Rect((int)x, (int)y, (int)x + (int)w, (int)y + (int)h));
    }

    private static void setParentClip(View view, Rect rect) {
        if (view != null) {
            view.post(()-> {
                View parent = (View) view.getParent();
                if (parent != null) {
                    ViewCompat.setClipBounds(parent, rect);
                }
            });
        }
    }

    static void addView(View view){
        setVisible(view, true);
    }

    static void removeView(final View view){
        // A null clip removes the parent's clipping, and GONE also frees the layout space that
        // INVISIBLE would keep.
        setParentClip(view, null);
        view.post(()-> view.setVisibility(View.GONE));
    }

    static void setVisible(View view, boolean visible) {
        if (view == null) return;

        // VISIBLE only when it is requested and the view is not an AdLayout while ads are off;
        // otherwise INVISIBLE, which keeps its layout space.
        view.post(()-> view.setVisibility(
                !(view instanceof AdLayout && !adsVisible) && visible
                        ? View.VISIBLE
                        : View.INVISIBLE));
    }

    static void setOpacity(View view, float opacity) {
        if (view == null) return;
        view.post(()-> view.setAlpha(opacity));
    }

    static void setContentSize(View view, final int width, final int height) {
        if (view == null) return;
        view.post(()-> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            params.width = width;
            view.setLayoutParams(params);
        });
    }

    /**
     * Moves only the right edge of the parent's current clip to the absolute coordinate width, so
     * clip (10,20,110,70) with width 60 becomes (10,20,60,70); nothing changes if no clip is set.
     */
    static void setVisibleWidth(View view, final int width) {
        if (view == null) return;
        view.post(()-> {
            View parent = (View) view.getParent();
            if (parent != null) {
                Rect rect = ViewCompat.getClipBounds(parent);
                if (rect != null) {
                    rect.set(rect.left, rect.top, width, rect.bottom);
                    ViewCompat.setClipBounds(parent, rect);
                }
            }
        });
    }
}
