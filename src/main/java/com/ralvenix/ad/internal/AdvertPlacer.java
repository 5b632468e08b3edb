package com.ralvenix.ad.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads one MoPub ad unit and shows it for a pending request. Its methods may be called from any
 * thread; the MoPub objects and views are made and changed on the main thread. The on... methods
 * report the advert's states and are called on the main thread.
 */
public abstract class AdvertPlacer {
    protected final Activity activity;
    protected final String adUnitId;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private PendingRequest pendingRequest;
    // 0 until content first arrives.
    private volatile long updatedAtTime = 0;
    private volatile long shownAtTime = 0;
    private volatile boolean contentReady = false;
    private volatile boolean shown = false;

    public AdvertPlacer(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                create();
                load();
            }
        });
    }

    /**
     * Makes the MoPub object, on the main thread.
     */
    protected abstract void create();

    /**
     * Asks MoPub for an advert, on the main thread.
     */
    protected abstract void load();

    /**
     * Shows the loaded advert, on the main thread.
     */
    protected abstract void show();

    /**
     * Hides the shown advert, on the main thread.
     */
    protected abstract void hide();

    public abstract void destroy();

    public abstract void onReadyState();

    public abstract void onFailState(String err);

    public abstract void onShown();

    public abstract void onClicked();

    public abstract void onDismissed();

    /**
     * Called by subclasses when MoPub delivers content.
     */
    protected void contentLoaded() {
        updatedAtTime = System.currentTimeMillis();
        contentReady = true;
        onReadyState();
    }

    /**
     * Called by subclasses when the shown advert is gone.
     */
    protected void dismissed() {
        if (!shown) return;
        shown = false;
        onDismissed();
    }

    /**
     * Shows the advert if content is loaded and not shown yet; returns whether it does.
     */
    public synchronized boolean place() {
        if (!contentReady || shown) return false;
        contentReady = false;
        shown = true;
        shownAtTime = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
        return true;
    }

    public void reloadContent() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        });
    }

    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shown) {
                    hide();
                    dismissed();
                }
            }
        });
    }

    public long getUpdatedAtTime() {
        return updatedAtTime;
    }

    public long getShownAtTime() {
        return shownAtTime;
    }

    public boolean isAdvertShown() {
        return shown;
    }

    public String getPlaceName() {
        return pendingRequest != null ? pendingRequest.placeName : null;
    }

    public void setPendingRequest(PendingRequest pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    public PendingRequest getPendingRequest() {
        return pendingRequest;
    }
}
