/*
 * Starts the app under Robolectric from the launch intent that the package manager resolves out of
 * the manifest. It then checks the navigation drawer titles and the start-page tiles, and draws
 * the window into a PNG. The launcher class is loaded by its name, so the test follows whichever
 * activity the manifest marks as the launcher.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The README's start: the launcher activity from the manifest, brought up as the host does, and a picture of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Covers the cast of the loaded class to an Activity subclass below.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void launcherShowsDrawerRowsAndStartPageTiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the application class named in the manifest, and this confirms that
        // it is the app's own.
        assertTrue(app instanceof LazyIPTVApplication);
        // a phone: the emulated device has no multitouch screen unless told (the ad banner needs one)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume and makes it visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs the work posted during startup so the drawer and the tiles are filled before they
        // are read.
        ShadowLooper.idleMainLooper();

        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each drawer entry must be a DrawerItem, otherwise this cast fails the test.
            rows.add(((DrawerItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        for (int s : new int[] {R.string.modeMain, R.string.modeBookmarks, R.string.modeHistory, R.string.modeTVProgramm,
                R.string.modeSetting, R.string.modeWizard, R.string.modePlaylistManager, R.string.modePlaylistNew}) {
            // Passing the collected titles as the message shows every row found whenever one
            // expected title is missing.
            assertTrue(rows.toString(), rows.contains(activity.getString(s)));
        }
        // These two rows carry their titles in upper case, so the expected strings are uppercased
        // the same way.
        assertTrue(rows.contains(activity.getString(R.string.channel_search).toUpperCase()));
        assertTrue(rows.contains(activity.getString(R.string.fing_tvshow).toUpperCase()));

        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Exactly eight tiles are expected, so adding or removing a start-page tile changes this
        // number.
        assertEquals(8, tiles.getAdapter().getItemCount());
        // The ad layout shows here only because multitouch was switched on above.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());

        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 1080 by 1920 makes the view fill the bitmap of the
        // same size that it is drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored, and try-with-resources closes the
            // file even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
