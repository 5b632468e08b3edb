/*
 * Checks, in one Robolectric run of the main activity, how GRViewImpl lays out plain views in the
 * ads layer and how it treats ad views while ads are hidden. The test stops MoPub's request queue,
 * places a small banner so an AdLayout exists, adds a 40 by 20 view to the ads layer, and then
 * drives the GRViewImpl calls for position, clip, opacity, size, removal and visibility. Each step
 * is followed by idle, because the calls post their work to the main looper and take effect only
 * once it runs.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.mopub.network.Networking;
import com.ralvenix.ad.RAdvert;
import com.ralvenix.ad.internal.AdLayout;
import com.ralvenix.ad.internal.AdvertInfoProvider.BannerType;
import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.data.RemoteData;
import com.ralvenix.running_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GRViewImplTest {

    private static void idle() {
        // Advancing the looper clock by 100 ms runs tasks that are posted with a short delay as
        // well as those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void theGamePlacesClipsSizesAndShowsViewsAndAdsStayHiddenWhenSwitchedOff() {
        RunningApp.isRunningNow = false;
        // No ad server is reachable: MoPub's requests stay in its queue.
        Networking.getRequestQueue(RunningApp.getApplication()).stop();
        ActivityController<WLMainActivity> controller = Robolectric.buildActivity(WLMainActivity.class).setup();
        RAdvert rAdvert = RunningApp.getApplication().getRAdvert();
        RemoteData.Values values = new RemoteData.Values();
        values.bannerAdUnits = Map.of("bottom", "banner-bottom");
        rAdvert.onRemoteDataUpdateReceived(values);
        idle();
        rAdvert.placeAdvert("bottom", BannerType.SMALL_BANNER.ordinal());
        idle();
        View ad = rAdvert.getAdvertView("bottom");
        assertTrue(ad instanceof AdLayout);
        ViewGroup layer = controller.get().findViewById(R.id.ads_layer);
        View view = new View(controller.get());
        layer.addView(view, new FrameLayout.LayoutParams(40, 20));
        idle();

        GRViewImpl.setPosition(view, 300, 200);
        GRViewImpl.setClipBounds(view, 10.7f, 5, 20.9f, 30);
        GRViewImpl.setOpacity(view, 0.5f);
        idle();
        // The position is the view's centre: 300 minus half the width of 40 gives x 280, and 200
        // minus half the height of 20 gives y 190.
        assertEquals(280, view.getX(), 0.01);
        assertEquals(190, view.getY(), 0.01);
        // The clip goes on the layer, not on the view: left 10.7 and width 20.9 are truncated to
        // 10 and 20, giving right 30, and top 5 with height 30 gives bottom 35.
        assertEquals(new Rect(10, 5, 30, 35), ViewCompat.getClipBounds(layer));
        assertEquals(0.5f, view.getAlpha(), 0.001);
        GRViewImpl.setVisibleWidth(view, 25);
        GRViewImpl.setContentSize(view, 60, 70);
        idle();
        // The visible width of 25 moves only the clip's right edge to 25; left, top and bottom
        // stay as before.
        assertEquals(new Rect(10, 5, 25, 35), ViewCompat.getClipBounds(layer));
        assertEquals(60, view.getWidth());
        assertEquals(70, view.getHeight());

        GRViewImpl.removeView(view);
        idle();
        assertEquals(View.GONE, view.getVisibility());
        // Removing the view also clears the clip it set on the layer, so the layer draws unclipped
        // again.
        assertNull(ViewCompat.getClipBounds(layer));
        GRViewImpl.addView(view);
        idle();
        assertEquals(View.VISIBLE, view.getVisibility());

        rAdvert.hideAdViews(true);
        GRViewImpl.setVisible(ad, true);
        GRViewImpl.setVisible(view, true);
        idle();
        // While ads are hidden, setVisible(true) leaves the ad view invisible but still shows an
        // ordinary view.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        rAdvert.hideAdViews(false);
        GRViewImpl.setVisible(ad, true);
        GRViewImpl.setVisible(view, false);
        idle();
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.INVISIBLE, view.getVisibility());
        controller.pause().stop().destroy();
    }
}
