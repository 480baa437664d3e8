package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Playlists (issue 3): create, open, edit items, export, manage, each from ActivityMain. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    static final String XSPF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>"
            + "<track><title>One</title><location>http://a/1</location><album>News</album></track>"
            + "<track><title>Two</title><location>http://a/2</location></track>"
            + "</trackList></playlist>";

    // ---- helpers ----

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background AsyncTasks post back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    static ActivityMain startMain() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    /** Clicks a row of the list in the newest dialog. */
    static void clickDialogRow(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
    }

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

    /** Starts the activity the parent started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T startNext(Activity parent, Class<T> expected) throws Exception {
        Intent intent = shadowOf(parent).peekNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T child = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return child;
    }

    /** Hands the finished child's result back to the parent that started it. */
    static void deliverResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        ShadowActivity sc = shadowOf(child);
        shadowOf(parent).receiveResult(started.intent, sc.getResultCode(), sc.getResultIntent());
        idle();
    }

    static LazyIptvDatabase db() {
        return LazyIPTVApplication.getInstance().getWizardDatabase();
    }

    static long count(String sql) {
        android.database.Cursor c = db().database.rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    static PlaylistFragment shownPlaylist(ActivityMain main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(f), f instanceof PlaylistFragment);
        return (PlaylistFragment) f;
    }

    // ---- 1. new playlist ----

    @Test
    public void newPlaylistFromZippedXspfPickedInFilePicker() throws Exception {
        File sdcard = android.os.Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        File zip = new File(sdcard, "tv.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("x".getBytes());
            out.putNextEntry(new ZipEntry("tv.xspf"));
            out.write(XSPF.getBytes("UTF-8"));
        }
        ActivityMain main = startMain();
        main.drawerActions.showNewPlaylistDialog(main);
        clickDialogRow(0);
        final ActivityNewPlaylist newPl = startNext(main, ActivityNewPlaylist.class);

        ActivitySelectFile picker = startNext(newPl, ActivitySelectFile.class);
        ListView files = (ListView) picker.findViewById(R.id.list);
        for (String name : new String[] {sdcard.getPath(), "tv.zip"}) {
            int row = -1;
            for (int i = 0; i < picker.fileBrowser.getCount(); i++)
                if (picker.fileBrowser.getItem(i).getName().equals(name)) row = i;
            assertTrue(name, row >= 0);
            files.performItemClick(null, row, row);
        }
        deliverResult(newPl, picker);
        Thread.sleep(500); idle();
        System.out.println("DBG url=" + newPl.urlField.getText() + " task=" + (newPl.playlistManager.task == null ? null : newPl.playlistManager.task.getStatus())
            + " items=" + newPl.playlistManager.getItems().size() + " info=" + newPl.infoView.getText() + " files=" + java.util.Arrays.toString(LazyIPTVApplication.getInstance().getFilesDir().list()));
        waitFor(() -> newPl.playlistManager.getItems().size() == 2);
        assertEquals("tv", newPl.nameField.getText().toString());

        newPl.saveButton.performClick();
        waitFor(newPl::isFinishing);
        deliverResult(main, newPl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PlaylistFragment fragment = shownPlaylist(main);
        assertEquals(2, count("SELECT count(*) FROM playlist_items i JOIN playlist_groups g ON g._id=i.id_group OR i.id_group=0"));
        assertEquals(1, count("SELECT count(*) FROM playlist_groups WHERE name='News'"));
        assertTrue(main.drawerItems.stream().anyMatch(d -> "tv".equals(d.getTitle())));
    }
}
