// Stand-in for the AppBrain ad SDK's banner view (ActivityMain:614-635).
// A grey bar with the word "Ad"; it loads nothing (no network) and b() reports it as shown.
package com.appbrain;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class f_2 extends TextView {

    /** Banner sizes. */
    public enum a_2 {
        STANDARD
    }

    private h_2 listener;

    public f_2(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void setSize(a_2 size) {
    }

    public void setColors(int colors) {
    }

    public void setDesign(int design) {
    }

    public void setButtonTextIndex(int index) {
    }

    public void setBannerListener(h_2 listener) {
        this.listener = listener;
    }

    /** Load: the placeholder is shown at once, so the listener hears a(true). */
    public void b() {
        if (listener != null)
            listener.a(true);
    }
}
