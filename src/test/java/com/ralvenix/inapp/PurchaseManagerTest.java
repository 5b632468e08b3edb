/*
 * Drives purchase flows through a Robolectric-built main activity and checks what reached the game
 * through GameCalls.take(), which returns the calls recorded since its last use. For that reason
 * each test drains it before acting, so only its own calls are checked. Under Robolectric billing
 * answers as unavailable, so purchases fail and a restore finds nothing. Deep links are checked
 * both in the launch intent and in later intents. Price lookups are checked without an activity
 * and fall back to USD defaults.
 */
package com.ralvenix.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;

import org.cocos2dx.lib.GameCalls;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private ActivityController<WLMainActivity> controller;

    /**
     * RunningApp.isRunningNow is a static flag shared by every test in the process, so each start
     * resets it to false. A null intent launches the activity with no intent. Idling the main
     * looper runs the work posted during setup before the test goes on.
     */
    private void start(Intent intent) {
        RunningApp.isRunningNow = false;
        controller = intent == null
                ? Robolectric.buildActivity(WLMainActivity.class)
                : Robolectric.buildActivity(WLMainActivity.class, intent);
        controller.setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // The price test never calls start and leaves controller null, so teardown skips it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void buyingWithBillingUnavailableTellsTheGameItFailed() {
        start(null);
        GameCalls.take();

        assertTrue(running.startInappPurchaseProcess("rwlaus13month"));
        assertTrue(running.buySubscription("rwcfwt69niyt5awnpc"));
        ShadowLooper.idleMainLooper();

        String calls = GameCalls.take();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of failure calls: one for each of the two purchase attempts.
        assertEquals(2, calls.split("failedToProcessPurchase\\(Failure\\)", -1).length - 1);
        assertFalse(calls.contains("purchaseCompleted"));
    }

    @Test
    public void deepLinkPurchaseReachesTheGame() {
        GameCalls.take();
        start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rrweightloss://inapppurchase?purchaseid=rwlaus13month&banId=42")));
        assertTrue(GameCalls.take().contains("purchaseComeFromDeepLinking(rwlaus13month, 42)"));

        // This link has no banId, so the game receives null for it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rrweightloss://inapppurchase?purchaseid=rwlaus1year")));
        ShadowLooper.idleMainLooper();
        assertTrue(GameCalls.take().contains("purchaseComeFromDeepLinking(rwlaus1year, null)"));

        // Another host of the app's scheme, or a scheme not starting with "rr", buys nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rrweightloss://somewhere?purchaseid=rwlaus1year&banId=1")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("weightloss://inapppurchase?purchaseid=rwlaus1year&banId=1")));
        ShadowLooper.idleMainLooper();
        assertFalse(GameCalls.take().contains("purchaseComeFromDeepLinking"));
    }

    @Test
    public void pricesFallBackToUsdDefaultsWithoutStoreDetails() {
        // getProgramPrice gives a per-month price: 39.99 / 12 = 3.3325 shows as $3.33, and 29.99 /
        // 3 = 9.9967 shows as $10.00. The monthly product's price equals its full price, and
        // rwlifetime has no default, so it yields null.
        assertEquals("$12.99", running.getProgramPrice("rwlaus13month"));
        assertEquals("$3.33", running.getProgramPrice("rwlaus1year"));
        assertEquals("$10.00", running.getProgramPrice("rwlaus3months"));
        assertNull(running.getProgramPrice("rwlifetime"));

        assertEquals("$12.99", running.getFullProgramPrice("rwlaus13month"));
        assertEquals("$39.99", running.getFullProgramPrice("rwlaus1year"));
        assertEquals("$29.99", running.getFullProgramPrice("rwlaus3months"));
        assertNull(running.getFullProgramPrice("rwlifetime"));

        // 74% matches 1 − 3.33 / 12.99 ≈ 0.744 with the default monthly prices above.
        assertEquals("74%", running.getDiscountComparingSubs("rwlaus13month", "rwlaus1year"));
    }

    @Test
    public void restoreOnResumeWithNoPurchasesPostsNothingToTheGame() {
        start(null);
        GameCalls.take();
        ShadowLog.clear();

        // Pausing and then resuming is what triggers the query for owned purchases checked in the
        // log below.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        // Owned purchases were asked for, and billing answered BILLING_UNAVAILABLE (3).
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream()
                .anyMatch(item -> item.msg.contains("Response code: 3")));
        // With nothing owned, the restore reports neither a completed purchase nor a failure.
        String calls = GameCalls.take();
        assertFalse(calls.contains("purchaseCompleted"));
        assertFalse(calls.contains("failedToProcessPurchase"));
    }
}
