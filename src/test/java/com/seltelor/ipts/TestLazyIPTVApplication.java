package com.seltelor.ipts;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Robolectric takes this class (named "Test" + the manifest's application) as the application of every
 * test. A device creates the application once per process, but Robolectric does it once per test in one
 * JVM, where Picasso's singleton from the previous test would refuse LazyIPTVApplication's setSingletonInstance.
 */
public class TestLazyIPTVApplication extends LazyIPTVApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
