package com.seltelor.ipts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** View lookups shared by the tests. */
public class TestViews {
    /** The first ListView in the tree under v (a dialog's list has no id of this app). */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
