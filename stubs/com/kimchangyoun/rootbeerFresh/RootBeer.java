package com.kimchangyoun.rootbeerFresh;

import android.content.Context;

/**
 * Stand-in for a fork of the RootBeer library that no registry serves: every check is the served
 * library's own (com.scottyab:rootbeer-lib).
 */
public class RootBeer extends com.scottyab.rootbeer.RootBeer {
    public RootBeer(Context context) {
        super(context);
    }
}
