package com.ralvenix.ad.internal;

import android.app.Activity;
import android.view.View;

/**
 * A placer whose advert is a view in an AdLayout frame. The frame shows while the advert is shown
 * and visible; the game hears of it through the request's requestHasResult.
 */
public abstract class FramedAdvertPlacer extends AdvertPlacer {
    protected AdLayout frame;
    private boolean visible = true;

    public FramedAdvertPlacer(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * Called once with the frame, on the main thread, for the caller to add it to its layout.
     */
    protected abstract void advertBannerCreated(View advertBannerLayout);

    /**
     * Makes the frame and hands it on; subclasses then put their MoPub view in it.
     */
    @Override
    protected void create() {
        frame = new AdLayout(activity);
        frame.setVisibility(View.GONE);
        advertBannerCreated(frame);
    }

    public AdLayout getFrame() {
        return frame;
    }

    /**
     * Called on the main thread.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        updateFrame();
    }

    private void updateFrame() {
        if (frame == null) return;
        frame.setVisibility(visible && isAdvertShown() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void show() {
        updateFrame();
        ((BannersPendingRequest) getPendingRequest()).notifyShown();
        onShown();
    }

    @Override
    protected void hide() {
        frame.setVisibility(View.GONE);
        ((BannersPendingRequest) getPendingRequest()).notifyHidden();
    }
}
