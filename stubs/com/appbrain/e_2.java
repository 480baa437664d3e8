// Stand-in for the AppBrain ad SDK's entry point (init, and the promo menu item hook).
// ActivityEPG:62 calls a(Context) (init) and HomeFragment:520 calls a().a(Activity, MenuItem).
// No network: init does nothing and the menu hook leaves the item as it is.
package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

public class e_2 {

    private static final e_2 instance = new e_2();

    /** Init: does nothing. */
    public static void a(Context context) {
    }

    public static e_2 a() {
        return instance;
    }

    /** Promo menu hook: does nothing and reports no promotion. */
    public boolean a(Activity activity, MenuItem item) {
        return false;
    }
}
