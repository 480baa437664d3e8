// Stand-in for the AppBrain ad SDK's interstitial builder (ActivityMain:544, 693).
// Building and preloading do nothing; b(Context) (show) shows nothing and returns false.
package com.appbrain;

import android.content.Context;

public class i_2 {

    public static i_2 a() {
        return new i_2();
    }

    /** Sets the ad id. */
    public i_2 a(a_2 adId) {
        return this;
    }

    /** Preload: nothing to load. */
    public i_2 a(Context context) {
        return this;
    }

    /** Show: no ad, nothing shown. */
    public boolean b(Context context) {
        return false;
    }
}
