/*
 * Drives in-app purchases: it maps product aliases to store SKU ids from a server list, starts
 * store purchases through AppBilling, and confirms each purchase with a backend before reporting
 * success or failure to registered listeners and to native code. The backend check posts purchase
 * JSON with a random number and accepts only a reply equal to that number times 7. As activity
 * lifecycle callbacks, it requests remote config each time a running activity resumes and drops
 * all listeners when one is destroyed. Until refreshPrices fills the alias table, each alias is
 * used unchanged as its SKU id.
 */
package com.ralvenix.inapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.annimon.stream.Stream;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.common.running.running;
import com.ralvenix.data.AppConfiguration;
import com.ralvenix.utils.BackendForNativeCode;
import com.ralvenix.utils.HttpUtil;
import com.ralvenix.utils.RemoteLog;
import com.ralvenix.utils.Type;
import com.quamevio.RMRConnector;
import com.bramedor.purchases.PurchaseClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Returned by getSubscriptionType, chosen from words in a product id.
     */
    public enum SubscriptionType {MONTH, SEASON, YEAR, UNKNOWN}

    private static final String TAG = "PurchaseManager";

    public interface Listener {
        void purchaseCompletedWithSuccess();

        void purchaseCompletedWithFailure();
    }

    public interface VerifyListener {
        void onVerifyResult(Boolean isVerified);
    }

    /**
     * The first verifier checks a single new purchase in verifyPurchaseOnRemoteServer; the silent
     * one checks every owned purchase in verifyPurchasesOnRemoteServer.
     */
    protected static final String PURCHASE_VERIFIER_URL = "https://apps.backend.example/auth/inapppurchasesvalidatorgogleplay.php";
    protected static final String PURCHASE_SILENT_VERIFIER_URL = "https://apps.backend.example/auth/inapppurchasesvalidatorgogleplay_silent.php";


    /**
     * The first serves the alias-to-SKU table read by refreshPrices; the second resolves a product
     * to a SKU when requestPurchase has none.
     */
    protected static final String INAPP_AVAILABLE_PURCHASES_URL = "https://apps.backend.example/auth/inapppurchasesavailablenew.php";
    protected static final String INAPP_PURCHASES_URL = "https://alderaan.backend.example/auth/inapppurchasesprocessor.php";

    /**
     * Alias to SKU id, cleared and refilled by each successful refreshPrices response.
     */
    private final Map<String, String> availableProducts = new HashMap<>();
    /**
     * Told of verification results from inAppCompleted; addChangesListener keeps it free of
     * duplicates, and it is emptied when a running activity is destroyed.
     */
    private final List<Listener> changesListeners = new ArrayList<>();

    private final AppBilling appBilling;

    public PurchaseManager(Context context) {
        appBilling = new AppBilling(context);
    }

    public void requestPurchase(final Activity activity, final String productId) {
        Log.d("Purchase", "callForProductId  " + productId);

        // getSkuId falls back to productId itself, so skuId is empty only when the mapped value or
        // productId is empty; only then is the server asked for a SKU.
        String skuId = getSkuId(productId);
        if(skuId.isEmpty()) {
            new HttpUtil.PostRequest(INAPP_PURCHASES_URL) {
                @Override
                public void onPrepareParameters(Map<String, String> parameters) {
                    super.onPrepareParameters(parameters);
                    // Moves the appId value, if any, to the appBundle key, then adds the purchase
                    // id and tracking ids.
                    String bundle = parameters.get("appId");
                    parameters.remove("appId");
                    parameters.put("appBundle", bundle);
                    parameters.put("purchaseId", productId);
                    parameters.put("idfa", AppConfiguration.getIdfa());
                    parameters.put("appsflyerid", AppConfiguration.getAppsFlyerId());
                }

                @Override
                public void onResponseSuccess(String response) {
                    // The response body is used unchanged as the SKU id to buy.
                    processPurchase(activity, response);
                }

                @Override
                public void onResponseFail() {
                    super.onResponseFail();
                    // If the SKU lookup request fails, native code gets PRICES_UNKNOWN as the
                    // reason.
                    callFailedToPurchase("PRICES_UNKNOWN");
                }
            }.executeAsync();
        } else {
            processPurchase(activity, skuId);
        }
    }

    public void refreshPrices() {
        Map<String, String> parameters = new HashMap<>();
        // Used only to read the common appId and buildVersion values, which go into the query
        // string; if either is missing, no request is made.
        HttpUtil.appendCommonUrlRequestParameters(parameters);

        String bundle = parameters.get("appId");
        String version = parameters.get("buildVersion");

        if (bundle != null && version != null) {
            String url = INAPP_AVAILABLE_PURCHASES_URL + "?appBundle=" + bundle + "&buildVersion=" + version;
            new HttpUtil.PostRequest(url) {
                // Overridden without calling super, so the base parameter setup is skipped for
                // this request.
                @Override
                public void onPrepareParameters(Map<String, String> parameters) {

                }

                @Override
                public void onResponseSuccess(String response) {
                    try {
                        Log.v("Purchases", response);
                        // Cleared before parsing, so a malformed reply leaves the table empty or
                        // partly filled, and later lookups fall back to the alias itself. Example:
                        // {"pro_month":"sku.pm"} maps pro_month to sku.pm.
                        availableProducts.clear();
                        JSONObject json = new JSONObject(response);
                        Iterator<String> firstKeys = json.keys();
                        while (firstKeys.hasNext()) {
                            String key = firstKeys.next();
                            String value = json.getString(key);
                            availableProducts.put(key, value);
                        }
                        // Schedules a remote data request once the new table is in place.
                        RunningApp.getApplication().getRemoteDataManager().scheduleRequest(0);
                    } catch (Exception e) {
                        RemoteLog.logException(e);
                    }
                }
            }.executeAsync();
        }
    }

    protected void processPurchase(final Activity activity, String skuId) {
        // Only the first purchase of a successful result is verified. An empty success list, or
        // any other result type, is reported to native code with the result class's simple name as
        // the reason.
        appBilling.buy(activity, skuId, (result) -> {
            if (result instanceof PurchaseClient.PurchaseResult.Success) {
                List<Purchase> purchases = ((PurchaseClient.PurchaseResult.Success) result).getPurchases();
                if (!purchases.isEmpty()) {
                    inAppCompletedAsync(purchases.get(0).getOriginalJson());
                } else {
                    callFailedToPurchase(result.getClass().getSimpleName());
                }
            } else {
                callFailedToPurchase(result.getClass().getSimpleName());
            }
        });
    }

    /**
     * Example: with {"pro":"sku.p"}, "pro" gives "sku.p" and "other" gives "other".
     */
    public String getSkuId(final String purchaseId) {
        String skuId = availableProducts.get(purchaseId);
        return skuId != null ? skuId : purchaseId;
    }

    public List<String> getSkuIds(List<String> purchaseIds) {
        // Keeps input order and size, one SKU per alias.
        return Stream.of(purchaseIds)
                .map(this::getSkuId)
                .toList();
    }

    public SkuDetails getPriceAndCurrencyCode(final String purchaseId) {
        // Returns whatever AppBilling holds for the resolved SKU.
        return appBilling.skuDetails(getSkuId(purchaseId));
    }

    public SubscriptionType getSubscriptionType(final String productId) {
        // 3months is tested first because it also contains month: "pro_3months" gives SEASON,
        // "Pro_Month" gives MONTH after lowercasing, and "lifetime" gives UNKNOWN.
        if (productId.toLowerCase().contains("3months"))
            return SubscriptionType.SEASON;
        else if (productId.toLowerCase().contains("month"))
            return SubscriptionType.MONTH;
        else if (productId.toLowerCase().contains("year"))
            return SubscriptionType.YEAR;
        return SubscriptionType.UNKNOWN;
    }

    public void verifyPurchases(VerifyListener verifyResultListener) {
        // The flag is passed through to the request's execute call; inAppCompleted uses the false
        // form.
        verifyPurchases(true, verifyResultListener);
    }

    public void verifyPurchasesSync(VerifyListener verifyResultListener) {
        verifyPurchases(false, verifyResultListener);
    }

    protected void verifyPurchases(boolean asyncCall, VerifyListener verifyResultListener) {
        // Owned purchases are sent to the silent verifier as their JSON strings, and only when the
        // store query returns Success.
        appBilling.purchases((result) -> {
            if (result instanceof PurchaseClient.PurchaseResult.Success) {
                verifyPurchasesOnRemoteServer(
                        convert(((PurchaseClient.PurchaseResult.Success) result).getPurchases()),
                        asyncCall,
                        verifyResultListener);
            }
        });
    }

    private List<String> convert(List<Purchase> purchases) {
        List<String> result = new ArrayList<>();
        for (Purchase item : purchases) {
            result.add(item.getOriginalJson());
        }
        return result;
    }

    /**
     * With purchase JSON it verifies that one purchase; with null it rechecks all owned purchases.
     * On success it notifies listeners and then native code; any other result is reported as
     * NOT_VERIFIED.
     */
    public void inAppCompleted(String _Data) {
        Log.d("Purchase", "_Data: " + _Data);
        VerifyListener verifyListener = new VerifyListener() {
            @Override
            public void onVerifyResult(Boolean success) {
                if (success) {
                    notifyListenersAboutSuccess();
                    callPurchaseCompleted();
                } else {
                    Log.d("Purchase", "Failed");
                    notifyListenersAboutFailure();
                    callFailedToPurchase("NOT_VERIFIED");
                }
            }
        };
        if (_Data != null) {
            verifyPurchaseOnRemoteServer(_Data, verifyListener);
        } else {
            verifyPurchasesSync(verifyListener);
        }
    }

    public void inAppCompletedAsync(final String _Data) {
        // Runs the verification on a new thread, so the caller, such as the billing callback in
        // processPurchase, does not wait on the request that verifyPurchaseOnRemoteServer runs
        // with execute(false).
        new Thread(new Runnable() {
            public void run() {
                inAppCompleted(_Data);
            }
        }).start();
    }

    protected void verifyPurchasesOnRemoteServer(final List<String> purchaseDataItems, boolean asyncCall, final VerifyListener verifyListener) {
        Log.d("Purchase", "verifyPurchasesOnRemoteServer / data " + purchaseDataItems);
        if (purchaseDataItems.isEmpty()) {
            if (verifyListener != null) {
                verifyListener.onVerifyResult(false);
            }
        }

        new HttpUtil.PostRequest(PURCHASE_SILENT_VERIFIER_URL) {
            // Kept for each request, so the reply is checked against the number sent in that same
            // request.
            private int randomValue;

            @Override
            public void onPrepareParameters(Map<String, String> parameters) {
                super.onPrepareParameters(parameters);
                // nextInt(901) gives 0 to 900, so the challenge is 100 to 1000 and a valid reply
                // is 700 to 7000.
                randomValue = new SecureRandom().nextInt(901) + 100;
                parameters.put("data", new JSONArray(purchaseDataItems).toString());
                parameters.put("response", String.valueOf(randomValue));
                parameters.put("idfa", AppConfiguration.getIdfa());
                parameters.put("appsflyerid", AppConfiguration.getAppsFlyerId());
            }

            @Override
            public void onResponseSuccess(String response) {
                // response from server is: multiplication result of a randomValue by the integer 7.
                boolean verified = Type.parseInteger(response) == randomValue * 7;
                // In the check above, sending 250 means only a reply of 1750 counts as verified.
                Log.d("Purchase", "Verified: " + verified);
                if (verified) {
                    // When verified, a config request is also made before the listener is told.
                    RunningApp.getApplication().getRemoteDataManager().requestConfig();
                }

                if (verifyListener != null) {
                    verifyListener.onVerifyResult(verified);
                }
            }

            @Override
            public void onResponseFail() {
                super.onResponseFail();
                if (verifyListener != null) {
                    verifyListener.onVerifyResult(false);
                }
            }

            @Override
            public void onConnectionFail() {
                super.onConnectionFail();
                if (verifyListener != null) {
                    verifyListener.onVerifyResult(false);
                }
            }
        }.execute(asyncCall);
    }

    /**
     * Checks one new purchase against the single-purchase verifier, sending it as a one-item JSON
     * array with the same times-7 challenge. It always runs with execute(false), and unlike the
     * silent path it does not request config on success.
     */
    protected void verifyPurchaseOnRemoteServer(final String purchaseData, final VerifyListener verifyListener) {
        Log.d("Purchase", "verifyPurchaseOnRemoteServer / data " + purchaseData);

        new HttpUtil.PostRequest(PURCHASE_VERIFIER_URL) {
            private int randomValue;

            @Override
            public void onPrepareParameters(Map<String, String> parameters) {
                super.onPrepareParameters(parameters);
                randomValue = new SecureRandom().nextInt(901) + 100;
                List<String> purchaseDataItems = Collections.singletonList(purchaseData);
                parameters.put("data", new JSONArray(purchaseDataItems).toString());
                parameters.put("response", String.valueOf(randomValue));

                parameters.put("idfa", AppConfiguration.getIdfa());
                parameters.put("appsflyerid", AppConfiguration.getAppsFlyerId());
            }

            @Override
            public void onResponseSuccess(String response) {
                Log.d("Purchase", "on response: " + response);
                // response from server is: multiplication result of a randomValue by the integer 7.
                boolean verified = Type.parseInteger(response) == randomValue * 7;
                Log.d("Purchase", "verified: " + verified);
                if (verifyListener != null) {
                    verifyListener.onVerifyResult(verified);
                }
            }

            @Override
            public void onResponseFail() {
                super.onResponseFail();
                if (verifyListener != null) {
                    verifyListener.onVerifyResult(false);
                }
            }

            @Override
            public void onConnectionFail() {
                super.onConnectionFail();
                if (verifyListener != null) {
                    verifyListener.onVerifyResult(false);
                }
            }
        }.execute(false);
    }

    void notifyListenersAboutSuccess() {
        for (final Listener listener : changesListeners) {
            listener.purchaseCompletedWithSuccess();
        }
    }

    void notifyListenersAboutFailure() {
        for (final Listener listener : changesListeners) {
            listener.purchaseCompletedWithFailure();
        }
    }

    /**
     * Called from onActivityResumed for running activities, so config is requested on every
     * resume.
     */
    protected void onStart(Context context) {
        RunningApp.getApplication().getRemoteDataManager().requestConfig();
    }

    protected void onStop(Context context) {
        unbindBillingService(context);
    }

    /**
     * Only clears listeners; AppBilling is not touched.
     */
    protected void unbindBillingService(Context context) {
        removeChangesListeners();
    }

    public void addChangesListener(Listener listener) {
        // Adding a listener twice has no effect, so each listener is called once per result.
        if (!changesListeners.contains(listener)) {
            changesListeners.add(listener);
        }
    }

    public void removeChangesListener(Listener listener) {
        changesListeners.remove(listener);
    }

    public void removeChangesListeners() {
        changesListeners.clear();
    }

    /* native */
    static private native void purchaseComeFromDeepLinking(String productId, String placeId);

    /**
     * Implemented in native code; Java reaches these only through the call wrappers below.
     */
    static private native void failedToProcessPurchase(String reason);

    static private native void purchaseCompleted();

    public static void callPurchaseComeFromLinking(final String productId, final String placeId) {
        // Every native call in this class goes through BackendForNativeCode.execNativeMethod.
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                purchaseComeFromDeepLinking(productId, placeId);
            }
        });
    }

    public static void callFailedToPurchase(final String errorMessage) {
        BackendForNativeCode.execNativeMethod(new Runnable() {
            @Override
            public void run() {
                failedToProcessPurchase(errorMessage);
            }
        });
    }

    public static void callPurchaseCompleted() {
        // Records premium status through RMRConnector before telling native code the purchase
        // finished.
        RMRConnector.send_saveHasPremium(true);
        BackendForNativeCode.execNativeMethod(PurchaseManager::purchaseCompleted);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only activities that implement running trigger config requests and listener cleanup;
        // events from other activities are ignored.
        if (activity instanceof running) {
            onStart(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof running) {
            onStop(activity);
        }
    }
}
