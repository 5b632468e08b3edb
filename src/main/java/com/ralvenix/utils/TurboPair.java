package com.ralvenix.utils;

import android.util.Pair;

/**
 * A Pair made with a plain two-argument constructor.
 */
public class TurboPair<F, S> extends Pair<F, S> {

    public TurboPair(F first, S second) {
        super(first, second);
    }
}
