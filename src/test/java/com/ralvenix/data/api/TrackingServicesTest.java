/*
 * Checks that the tracking and event services build the right HTTP requests without sending any of
 * them. Each test calls a service method, takes the okhttp Request from the returned call with
 * request(), and compares its method, path, query parameters and headers. Both purchase endpoints
 * must carry the device, build version and app id parameters that assertCommonParameters compares
 * with the app's configuration. Product and transaction ids are sent as their String.hashCode
 * values, not as the raw strings.
 */
package com.ralvenix.data.api;

import static org.junit.Assert.assertEquals;

import com.ralvenix.common.running.RunningApp;
import com.ralvenix.data.AppConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import okhttp3.HttpUrl;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class TrackingServicesTest {

    /**
     * Both purchase tests use this helper, so a change to where the device id, bundle version or
     * package name comes from fails in both of them.
     */
    private static void assertCommonParameters(HttpUrl url) {
        assertEquals(AppConfiguration.getCurrentDeviceID(), url.queryParameter("device_id"));
        assertEquals(AppConfiguration.getBundleVersion(), url.queryParameter("buildVersion"));
        assertEquals(RunningApp.getApplication().getPackageName(), url.queryParameter("app_id"));
    }

    @Test
    public void purchaseTrackingCallsCarryTheDeviceAppAndHashedIds() throws Exception {
        PurchaseTrackingService service = new PurchaseTrackingService();

        Request purchases = service.purchases(Arrays.asList("rwlaus13month", "rwlaus1year")).request();
        assertEquals("GET", purchases.method());
        assertEquals("/purchases.php", purchases.url().encodedPath());
        assertCommonParameters(purchases.url());
        // The ids parameter is a bracketed list of each product id's hashCode, in list order,
        // joined by a comma with no spaces.
        assertEquals("[" + "rwlaus13month".hashCode() + "," + "rwlaus1year".hashCode() + "]",
                purchases.url().queryParameter("ids"));

        Request posted = service.markPostedPurchases(Collections.singletonList("GPA.1234")).request();
        assertEquals("/markPostedPurchases.php", posted.url().encodedPath());
        assertCommonParameters(posted.url());
        // in_apps is a JSON array with one object per posted id, and the single object here
        // carries the same hash in both transaction fields.
        JSONObject inApp = new JSONArray(posted.url().queryParameter("in_apps")).getJSONObject(0);
        assertEquals("GPA.1234".hashCode(), inApp.getInt("transaction_id"));
        assertEquals("GPA.1234".hashCode(), inApp.getInt("original_transaction_id"));
    }

    @Test
    public void adUnitEventIsPostedWithTheApiKeyAndDevice() {
        Request event = new ServerEventsService()
                .adUnitsEvents("unit-7", ServerEventsService.BannerEvent.CLICK, "banner-3").request();

        assertEquals("POST", event.method());
        // The ad unit id goes into the path, while the event type is sent lower-case as a query
        // parameter, so BannerEvent.CLICK becomes "click".
        assertEquals("/v1/ad_units/unit-7/events/", event.url().encodedPath());
        assertEquals("YOUR_API_KEY", event.header("X-Api-Key"));
        assertEquals(AppConfiguration.getCurrentDeviceID(), event.url().queryParameter("device_id"));
        assertEquals("click", event.url().queryParameter("event_type"));
        assertEquals("banner-3", event.url().queryParameter("banner_id"));
    }
}
