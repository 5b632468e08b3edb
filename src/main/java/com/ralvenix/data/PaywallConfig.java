/*
 * Reads paywall settings from JSON with Gson and asks PurchaseManager2 for store details of the
 * listed subscription aliases. Those details become a JSON list of PaywallSubscriptionInfo. That
 * list goes to native code through BackendForNativeCode.execNativeMethod together with the HTML
 * URL, skip-on-cancel flag, navigation bar settings, flattened event attribution, and the
 * subscription aliases and tracking ids. A fixed pair of default subscriptions is formatted the
 * same way and saved through its own native call. All results are delivered through callbacks from
 * the billing query.
 */
package com.ralvenix.data;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.google.gson.Gson;
import com.ralvenix.inapp.PurchaseManager2;
import com.ralvenix.utils.BackendForNativeCode;
import com.ralvenix.utils.RemoteLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Period;

class PaywallConfig {


    public String type;

    public String htmlURL;

    /**
     * The order matters: aliases, tracking ids and the billing details returned for them are
     * matched by index.
     */
    public List<PaywallSubscription> subscriptions;

    public boolean skipOnPurchaseCancel;

    /**
     * May be absent in the JSON, in which case a default PaywallNavBarConfig (not hidden, no skip
     * button) is used.
     */
    public PaywallNavBarConfig navigationBar;

    /**
     * Flattened into alternating key and value entries before being passed to native code.
     */
    public Map<String, String> eventsAttribution;


    static void saveDefaultSubsStr(boolean wasTrial) {
        ArrayList<PaywallSubscription> subscriptions = new ArrayList<>();
        // Two fixed entries, each using the same string as both alias and tracking id.
        subscriptions.add(new PaywallSubscription("rwisuz43upxz3diuag", "rwisuz43upxz3diuag"));
        subscriptions.add(new PaywallSubscription("rwlaus13month", "rwlaus13month"));
        formatSubscriptionString(subscriptions, wasTrial, subscritionJson -> {
            BackendForNativeCode.execNativeMethod(() -> saveDefaultSubscriptionString(subscritionJson));
        });
    }

    static void savePaywallConfig(String json, boolean wasTrial) {
        Gson gson = new Gson();
        PaywallConfig paywallConfig = gson.fromJson(json, PaywallConfig.class);

        // The default subscriptions are queried and saved on their own, independent of the
        // configured list below.
        saveDefaultSubsStr(wasTrial);

        formatSubscriptionString(paywallConfig.subscriptions, wasTrial, subscritionJson -> {
            PaywallNavBarConfig navBar = paywallConfig.navigationBar;
            if (navBar == null) {
                navBar = new PaywallNavBarConfig();
            }
            if (paywallConfig.eventsAttribution == null) {
                paywallConfig.eventsAttribution = new HashMap<>();
            }
            int i = 0;
            // Twice the map size because each entry takes two slots, so {"a":"b","c":"d"} becomes
            // [a, b, c, d] in map iteration order.
            String[] arr = new String[paywallConfig.eventsAttribution.size() * 2];
            for (Map.Entry<String, String> entry : paywallConfig.eventsAttribution.entrySet()) {
                arr[i++] = entry.getKey();
                arr[i++] = entry.getValue();
            }

            // navBar is reassigned above, so a final copy is needed for the lambda to capture it.
            final PaywallNavBarConfig finalNavBar = navBar;
            final String[] finalArr = arr;

            // Both arrays follow the subscriptions list order, so aliases[i] and trackingIds[i]
            // describe the same subscription.
            String[] aliases = Stream.of(paywallConfig.subscriptions).map(value -> value.alias).toList().toArray(new String[0]);
            String[] trackingIds = Stream.of(paywallConfig.subscriptions).map(value -> value.trackingId).toList().toArray(new String[0]);

            BackendForNativeCode.execNativeMethod(() -> {
                // A missing skip button sends null for both its icon and its title.
                savePaywallConfigNative(paywallConfig.htmlURL, subscritionJson, paywallConfig.skipOnPurchaseCancel, finalNavBar.hidden, finalNavBar.skipButton == null ? null : finalNavBar.skipButton.icon, finalNavBar.skipButton == null ? null : finalNavBar.skipButton.title, finalArr);
                saveSubscribtionsNative(aliases, trackingIds);
            });
        });
    }


    private static void formatSubscriptionString(List<PaywallSubscription> items, boolean wasTrial, Consumer<String> callback) {
        // mapIndexed pairs each details entry with items.get(i), so the details list must come
        // back in the same order as the aliases requested; a null details entry becomes a null
        // element in the JSON.
        PurchaseManager2.instance().queryAliasSubsDetails(Stream.of(items).map(value -> value.alias).toList(), (result, detailsList) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                List<PaywallSubscriptionInfo> list = Stream.of(detailsList).mapIndexed((i, skuDetails) -> {
                    if (skuDetails == null) {
                        return null;
                    }
                    try {
                        String period = skuDetails.getSubscriptionPeriod();
                        if (TextUtils.isEmpty(period)) {
                            callback.accept("empty period");
                            return null;
                        }

                        Period sub = Period.parse(period);

                        PaywallSubscriptionInfo res = new PaywallSubscriptionInfo();
                        res.price = skuDetails.getPrice();
                        // Store prices are in micros, so 4990000 becomes 4.99.
                        res.priceValue = ((float) skuDetails.getPriceAmountMicros()) / 1000000;
                        res.trackingId = items.get(i).trackingId;
                        res.purchaseId = items.get(i).alias;
                        // Converts the ISO 8601 period to whole months: P1Y gives 0 + 1*12 = 12
                        // and P6M gives 6, while any days or weeks part is ignored.
                        res.period = sub.getMonths() + sub.getYears() * 12;
                        res.trialPeriod = Period.parse(period).getDays();
                        res.wasTrial = wasTrial;
                        return res;
                    } catch (Exception e) {
                        RemoteLog.logException(e);
                        callback.accept("error");
                        return null;
                    }
                }).toList();
                callback.accept(new Gson().toJson(list));
            } else {
                // A non-OK billing response sends only "error" to the callback, with no
                // subscription JSON.
                callback.accept("error");
            }
        });
    }


    /**
     * Implemented in native code, with each call made through
     * BackendForNativeCode.execNativeMethod.
     */
    private static native void saveDefaultSubscriptionString(String paywallConfig);

    private static native void savePaywallConfigNative(String htmlURl, String subs, boolean skipOnPurchaseCancel, boolean navBarHidden, String skipIcon, String skipTitle, String[] eventsAttribution);

    private static native void saveSubscribtionsNative(String[] aliases, String[] ids);

}
