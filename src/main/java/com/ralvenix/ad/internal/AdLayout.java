package com.ralvenix.ad.internal;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame a banner or native advert is shown in; the game moves and sizes it through GRViewImpl.
 */
public class AdLayout extends FrameLayout {

    public AdLayout(Context context) {
        super(context);
    }
}
