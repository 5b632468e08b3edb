package com.ralvenix;

import android.content.Context;

/**
 * The web view the game shares: running creates one and the game places it through GRViewImpl.
 */
public class GRWebView extends ExtendedWebView {

    public GRWebView(Context context) {
        super(context);
    }
}
