package com.seltelor.ipts;

import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric takes this class (named "Test" + the manifest's application) as the application of every
 * test. A device creates the application once per process, but Robolectric does it once per test in one
 * JVM: the static databases and settings of the previous test's application, and Picasso's singleton
 * (which would refuse LazyIPTVApplication's setSingletonInstance), are cleared first.
 */
public class TestLazyIPTVApplication extends LazyIPTVApplication {
    @Override
    public void onCreate() {
        try {
            for (Field f : LazyIPTVApplication.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) f.get(null)).close();
                    f.set(null, null);
                }
            }
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
