package com.ralvenix.ad.internal;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.net.URL;

/**
 * Shows the in-house HTML interstitial page given as the URL extra banner_url.
 */
public class CustomHTMLInterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        URL bannerURL = (URL) getIntent().getSerializableExtra("banner_url");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(bannerURL.toString());
    }
}
