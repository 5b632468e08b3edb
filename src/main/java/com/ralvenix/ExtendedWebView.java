/*
 * A WebView that turns on JavaScript and routes page events and custom-scheme links to a
 * host-supplied delegate. Its WebViewClient checks each navigation: market and mailto links go to
 * an Android ACTION_VIEW intent, and one fixed subscription URL goes to the delegate. Links in the
 * "verv" scheme or the app prefix scheme are decoded by host into delegate calls, and anything
 * else loads normally. After each page finishes, it injects JavaScript that passes the app prefix
 * and an environment JSON object to the page's verv object. Every delegate call is skipped while
 * no delegate is set.
 */
package com.ralvenix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.ralvenix.utils.RemoteLog;

public class ExtendedWebView extends WebView {

    /**
     * Callbacks the host implements to hear about finished pages, commands sent from the page, and
     * load errors.
     */
    public interface XWebViewDelegate {
        void onPageFinished(ExtendedWebView webView, String url);
        void onOpenSubscription();
        void onOpenPrivacy();
        void onOpenToS();
        void onMakePurchase(String id, String trackingId);
        void onBack(Boolean productPurchased);
        void onError(String error, String url);
    }

    private XWebViewDelegate delegate;
    private String appPrefix;

    public ExtendedWebView(Context context) {
        super(context);
        init();
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExtendedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExtendedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // JavaScript must be on for the injected verv calls in callSetUrlScheme and
        // callSetEnvironmentInfo to run.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(webViewClient);
    }

    public void setDelegate(XWebViewDelegate delegate) {
        this.delegate = delegate;
    }

    public void showHTMLString(String htmlString, String baseUrl){
        clearView();
        // The baseUrl lets relative links in the HTML resolve; the history URL is left null.
        loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF-8", null);
    }

    public void openUrl(String url) {
        loadUrl(url.startsWith("assets")?url.replace("assets", "file:///android_asset"):url);
    }

    public void setAppPrefix(String prefix) {
        appPrefix = prefix;
        // Pushes the prefix to the page that is already loaded; onPageFinished pushes it again
        // after every later load.
        callSetUrlScheme();
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Both scripts are queued before the delegate hears that the page finished.
            callSetUrlScheme();
            callSetEnvironmentInfo();
            if (delegate != null) {
                delegate.onPageFinished(ExtendedWebView.this, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL; a false result from a helper
            // lets it load the URL itself.
            if (url != null) {
                if (url.startsWith("market:") || url.startsWith("mailto:")) {
                    return passUrlToIntentResolution(url);
                }
                if (url.startsWith("tt://openSubscription")){
                    return openSubscription();
                }
                // handle local links for appPrefix
                if (url.startsWith("verv:") || (appPrefix != null && url.startsWith(appPrefix + ":"))) {
                    return handleVervLink(url);
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (delegate != null) {
                delegate.onError(description, failingUrl);
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            final String url = request.getUrl().toString();
            // Only errors for the main page URL are reported, so failed images or scripts do not
            // reach the delegate.
            if (delegate != null && url.equals(view.getUrl())) {
                delegate.onError("HTTP error " + errorResponse.getStatusCode(), url);
            }
        }
    };

    /**
     * Returns true once an activity is started; if starting fails, the exception is logged and
     * false lets the WebView try the URL itself.
     */
    private boolean passUrlToIntentResolution(String url) {
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            RemoteLog.logException(e);
            return false;
        }
    }

    private boolean openSubscription(){
        if (delegate != null) {
            delegate.onOpenSubscription();
            return true;
        }
        // With no delegate, the WebView goes on to load the subscription URL.
        return false;
    }

    private boolean handleVervLink(String url) {
        Uri uri = Uri.parse(url);
        String action = uri.getHost();
        if (action != null) {
            action = action.toLowerCase();
        }

        // A null host is mapped to "" because a switch on a null String throws
        // NullPointerException.
        switch (action != null ? action : "") {
            case "open_tos":
                handleOpenToS();
                return true;
            case "open_privacy":
                handleOpenPrivacy();
                return true;
            case "make_purchase":
                handleMakePurchase(
                        uri.getQueryParameter("purchaseid"),
                        uri.getQueryParameter("trackingId")
                );
                return true;
            case "restore_purchases": // consumed without action
                return true;
            case "close":
            case "close_ad": {
                String back = uri.getQueryParameter("back");
                // An absent "back" parameter gives null, "true" in any case gives TRUE, and any
                // other value gives FALSE.
                handleBack(back != null ? Boolean.parseBoolean(back): null);
                return true;
            }
            default:
                break;
        }
        // Unknown actions are handed to the system, which may open another app registered for the
        // scheme.
        return passUrlToIntentResolution(url);
    }

    private void handleOpenPrivacy() {
        if (delegate != null) {
            delegate.onOpenPrivacy();
        }
    }

    private void handleOpenToS() {
        if (delegate != null) {
            delegate.onOpenToS();
        }
    }

    private void handleBack(Boolean success) {
        if (delegate != null) {
            delegate.onBack(success);
        }
    }

    private void handleMakePurchase(String productId, String trackingId) {
        if (delegate != null) {
            delegate.onMakePurchase(productId, trackingId);
        }
    }

    private void callSetUrlScheme() {
        // Runs only once a prefix is set; the page needs a global verv object for the call to have
        // any effect.
        if (appPrefix != null) {
            loadUrl(String.format("javascript: verv.setUrlScheme('%s')", appPrefix));
        }
    }

    private void callSetEnvironmentInfo() {
        @SuppressWarnings("unused")
        class EnvironmentInfo {
            String os = "android";
            String appId = getContext().getPackageName();
        }
        loadUrl(String.format("javascript: verv.setEnvironmentInfo(%s)", new Gson().toJson(new EnvironmentInfo())));
    }
}
