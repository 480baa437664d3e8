/*
 * Drives the playlist features end to end under Robolectric: creating playlists from files, URLs,
 * clipboard text and view or send intents, then opening, editing, exporting and managing them from
 * ActivityMain. Each test seeds the application's shared SQLite database through its insert
 * methods or raw SQL, operates the real activities, fragments, dialogs and menus, and checks the
 * stored rows with one-row SQL queries. Child activities are built from the intent the parent
 * queued, and their results are handed back through onActivityResult, so each flow runs parent,
 * child, then result in the order the system would. Loading runs in the background and posts to
 * the paused main looper, so waitFor idles that looper repeatedly until the expected state
 * appears.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Playlists (issue 3): create, open, edit items, export, manage, each from ActivityMain. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    /**
     * Two tracks, and only the first has an album; the zipped-file test expects that album to
     * become group "News" for One and no group for Two.
     */
    static final String XSPF = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>"
            + "<track><title>One</title><location>http://a/1</location><album>News</album></track>"
            + "<track><title>Two</title><location>http://a/2</location></track>"
            + "</trackList></playlist>";

    // ---- helpers ----

    static void idle() {
        // The main looper is paused under Robolectric, so posted work such as dialog display and
        // adapter refreshes runs only when this drains the queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background AsyncTasks post back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Bounded polling: 200 rounds with a 25 ms sleep allow roughly five seconds plus idle
        // time, and the sleep lets background threads finish before the next idle delivers what
        // they posted.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        // Failing with an AssertionError makes a stuck condition end the test instead of hanging
        // it.
        throw new AssertionError("timed out");
    }

    static ActivityMain startMain() {
        // setup() carries the activity through create, start, resume and visible; the idle
        // afterwards runs whatever startup posted.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        return main;
    }

    /** Clicks a row of the list in the newest dialog. */
    static void clickDialogRow(int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The row click needs the dialog's ListView, which is located inside the window's decor
        // view.
        ListView list = TestViews.findList(dialog.getWindow().getDecorView());
        // A real row view from the adapter, plus its position and id, is passed so the item click
        // listener receives the same arguments a tap would give.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
    }

    /** Starts the activity of this class that the app asked for last, as the system would. */
    static <T extends Activity> T startNext(Activity parent, Class<T> expected) throws Exception {
        Intent intent;
        // Queued starts for other components, or implicit intents without a component, are
        // skipped; once the queue is empty the assertNotNull fails with the expected class name as
        // its message.
        do {
            intent = shadowOf(parent).getNextStartedActivity();
            assertNotNull(expected.getName(), intent);
        } while (intent.getComponent() == null || !expected.getName().equals(intent.getComponent().getClassName()));
        // The child is built from the captured intent so its extras and data reach it exactly as
        // the parent sent them.
        T child = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return child;
    }

    /** Hands the finished child's result back to the activity that started it for a result. */
    static void deliverResult(Activity parent, Activity child) throws Exception {
        // The child must already have called finish(); its result code and intent are then read
        // from its shadow.
        assertTrue(child.isFinishing());
        answer(parent, child.getComponentName().getClassName(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Hands a result to the activity that asked for this intent (matched by component or action). */
    static void answer(Activity parent, String componentOrAction, int resultCode, Intent data) throws Exception {
        // Each queued for-result start is taken in turn until one matches by explicit class name
        // or, for implicit intents such as ACTION_PICK, by action, so the parent's own request
        // code can be replayed.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(parent).getNextStartedActivityForResult();
            assertNotNull(componentOrAction, started);
        } while (!(started.intent.getComponent() != null && componentOrAction.equals(started.intent.getComponent().getClassName()))
                && !componentOrAction.equals(started.intent.getAction()));
        // onActivityResult is protected, so reflection is used; invoke dispatches to the subclass
        // override, and passing the original request code lets the parent pick the branch that
        // asked.
        java.lang.reflect.Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(parent, started.requestCode, resultCode, data);
        idle();
    }

    static void later(long ms) {
        // Unlike idle(), this advances the looper clock, so work posted with a delay also runs;
        // tests use 200 to 300 ms after screen switches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The new-playlist flows read the clipboard, either as a URL or as playlist text, depending on
     * the dialog row chosen.
     */
    static void setClipboard(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("t", text));
    }

    static long playlist(String name, int type, String url, boolean radio) {
        // Returns the new playlist row id, which tests use as a key for items, groups, preferences
        // and queries.
        return db().insertPlaylist(name, type, url, false, radio, System.currentTimeMillis(), 12);
    }

    static long item(long playlistId, String name, String url, long groupId) {
        // A group id of 0 leaves the item ungrouped, matching the id_group value of 0 that the URL
        // test expects for an item without a group.
        return db().insertPlaylistItem(playlistId, "", name, url, "", -1, groupId, 0, 0);
    }

    static String text(String sql) {
        // Reads column 0 of the first row; every query passed here is written to return one row,
        // and with no row the read would fail.
        android.database.Cursor c = db().database.rawQuery(sql, null);
        c.moveToFirst();
        String t = c.getString(0);
        c.close();
        return t;
    }

    /** Taps the drawer row of this playlist. */
    static PlaylistFragment openFromDrawer(ActivityMain main, String name) {
        // Only drawer rows whose order is 6 are matched by title; the click passes a null view,
        // and later(300) lets the delayed fragment switch run before the fragment is fetched.
        for (int i = 0; i < main.drawerAdapter.getCount(); i++) {
            DrawerItem d = main.drawerAdapter.getItemAt(i);
            if (d.order == 6 && name.equals(d.getTitle())) {
                main.drawerList.performItemClick(null, i, main.drawerAdapter.getItemId(i));
                later(300);
                return shownPlaylist(main);
            }
        }
        throw new AssertionError("no drawer row " + name);
    }

    static MenuItem menu(ActivityMain main, int id) {
        // Invalidating and idling rebuilds the options menu for the current fragment, so checked
        // states and titles read from optionsMenu reflect the latest changes.
        main.invalidateOptionsMenu();
        idle();
        MenuItem item = main.optionsMenu.findItem(id);
        assertNotNull(item);
        return item;
    }

    static void choose(ActivityMain main, MenuItem item) {
        // Routes the item through the options-panel path the framework uses for an action bar tap,
        // so ActivityMain handles it or passes it to its fragment.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    static void choose(ActivityMain main, int id) {
        // Looks the item up in a freshly rebuilt menu before choosing it, so the id must be
        // present or menu() fails.
        choose(main, menu(main, id));
    }

    /** Opens the row's popup menu (its submenu button) and picks an entry. */
    static void popup(ListView list, int row, int id) {
        // A new row view is built from the adapter and its submenu button clicked, which opens a
        // PopupMenu for that row.
        list.getAdapter().getView(row, null, list).findViewById(R.id.submenu).performClick();
        idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Asserting visibility first also checks that the popup offers this entry for the row's
        // current state, for example parental entries only when parental control is enabled.
        assertTrue(popup.getMenu().findItem(id).isVisible());
        popup.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static ActionMode selectRows(PlaylistFragment fragment, int... rows) throws Exception {
        // A long click on the first row starts the action mode; the remaining rows are checked
        // directly, which adds them to the selection.
        fragment.listView.getOnItemLongClickListener().onItemLongClick(fragment.listView, null, rows[0], 0);
        for (int i = 1; i < rows.length; i++) fragment.listView.setItemChecked(rows[i], true);
        // The mode is held in a private field, and reflection reads it because its menu is the
        // only way to trigger the mode's actions.
        java.lang.reflect.Field f = PlaylistFragment.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (ActionMode) f.get(fragment);
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        // Joins the shown channel names in display order, each followed by ';', giving strings
        // such as "Zeta;Alpha;".
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(((Channel) list.getAdapter().getItem(i)).name).append(';');
        return b.toString();
    }

    static LazyIptvDatabase db() {
        // Every helper and test reads and writes this one application database instance.
        return LazyIPTVApplication.getInstance().getLazyIptvDatabase();
    }

    static long count(String sql) {
        return count(sql, db().database);
    }

    /**
     * This overload exists for the programme guide, which keeps its own database.
     */
    static long count(String sql, android.database.sqlite.SQLiteDatabase database) {
        android.database.Cursor c = database.rawQuery(sql, null);
        c.moveToFirst();
        // Column 0 of the first row as a long; callers use it for counts, single integer columns
        // and last_insert_rowid().
        long n = c.getLong(0);
        c.close();
        return n;
    }

    static PlaylistFragment shownPlaylist(ActivityMain main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The message shows whichever fragment is actually in the content frame when it is not a
        // PlaylistFragment.
        assertTrue(String.valueOf(f), f instanceof PlaylistFragment);
        return (PlaylistFragment) f;
    }

    // ---- 1. new playlist ----

    @Test
    public void newPlaylistFromZippedXspfPickedInFilePicker() throws Exception {
        // The picker is navigated from the external storage root, so the zip is written there.
        File sdcard = android.os.Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        File zip = new File(sdcard, "tv.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A non-playlist entry comes first, so the loader must still find the playlist entry
            // inside the archive.
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("x".getBytes());
            out.putNextEntry(new ZipEntry("tv.xspf"));
            out.write(XSPF.getBytes("UTF-8"));
        }
        ActivityMain main = startMain();
        main.drawerActions.showNewPlaylistDialog(main);
        // Row 0 of the new-playlist dialog leads to the file picker, row 1 to a URL, row 2 to
        // clipboard text and row 3 to an empty playlist, as the tests below show.
        clickDialogRow(0);
        final ActivityNewPlaylist newPl = startNext(main, ActivityNewPlaylist.class);

        ActivitySelectFile picker = startNext(newPl, ActivitySelectFile.class);
        ListView files = (ListView) picker.findViewById(R.id.list);
        // First the storage directory row is clicked to enter it, then the zip file, which picks
        // it and finishes the picker.
        for (String name : new String[] {sdcard.getPath(), "tv.zip"}) {
            int row = -1;
            for (int i = 0; i < picker.fileBrowser.getCount(); i++)
                if (picker.fileBrowser.getItem(i).getName().equals(name)) row = i;
            assertTrue(name, row >= 0);
            files.performItemClick(null, row, row);
        }
        deliverResult(newPl, picker);
        // Parsing runs in the background; waiting for both tracks ensures the name field has also
        // been filled.
        waitFor(() -> newPl.playlist.getItems().size() == 2);
        assertEquals("tv", newPl.nameField.getText().toString());

        newPl.saveButton.performClick();
        waitFor(newPl::isFinishing);
        deliverResult(main, newPl);
        later(200);
        shownPlaylist(main);
        // The LEFT JOIN keeps ungrouped items with an empty group name, so the expected
        // "One|News;Two|" proves the album became a group and the second track has none.
        assertEquals("One|News;Two|", text("SELECT group_concat(i.name||'|'||ifnull(g.name,''),';') FROM playlist_items i LEFT JOIN playlist_groups g ON g._id=i.id_group"));
        assertTrue(main.drawerItems.stream().anyMatch(d -> "tv".equals(d.getTitle())));
    }

    @Test
    public void newPlaylistFromUrlOnClipboardIsFetchedAndAutoUpdated() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.put("/list.m3u", "#EXTM3U\n#EXTINF:-1,First\nhttp://s/1\n#EXTINF:-1 group-title=\"Kids\",Second\nhttp://s/2\n#EXTINF:-1,Third\nhttp://s/3\n");
            // The clipboard holds a URL the server does not serve, so the URL row starts a load
            // that fails and shows the loading error.
            setClipboard(server.url("/missing.m3u"));
            ActivityMain main = startMain();
            main.drawerActions.showNewPlaylistDialog(main);
            clickDialogRow(1);
            final ActivityNewPlaylist newPl = startNext(main, ActivityNewPlaylist.class);
            waitFor(() -> !newPl.playlist.isTaskRunning() && newPl.infoView.getVisibility() == View.VISIBLE);
            assertEquals(newPl.getString(R.string.error_loading_playlist), newPl.infoView.getText().toString());
            newPl.urlField.setText(url);
            // The check menu item starts loading the URL now typed into the field.
            shadowOf(newPl).clickMenuItem(R.id.im_check);
            waitFor(() -> newPl.playlist.getItems().size() == 3);
            // The default name is the host of the loaded URL, which for the local server is its
            // loopback address.
            assertEquals("127.0.0.1", newPl.nameField.getText().toString());
            newPl.alwaysUpdatedCheckBox.setChecked(true);
            // The assertion below shows that spinner index 4 is stored as 12 update hours.
            newPl.updateHoursSpinner.setSelection(4);
            newPl.saveButton.performClick();
            waitFor(newPl::isFinishing);
            deliverResult(main, newPl);
            later(200);
            shownPlaylist(main);
            // Stored playlist type 2 comes from the URL route, with its URL and the always-updated
            // flag.
            assertEquals("2|" + url + "|1|12", text("SELECT type||'|'||url||'|'||always_updated||'|'||update_hours FROM playlists"));
            // Second carries a group-title attribute, so it is stored under group "Kids".
            assertEquals("Kids", text("SELECT g.name FROM playlist_items i JOIN playlist_groups g ON g._id=i.id_group WHERE i.name='Second'"));
            // an item with no group after a grouped one stays out of that group
            assertEquals(0, count("SELECT id_group FROM playlist_items WHERE name='Third'"));
        }
    }

    @Test
    public void newPlaylistFromClipboardTextAndEmptyPlaylist() throws Exception {
        setClipboard("#EXTM3U\n#EXTINF:-1,Clip\nhttp://c/1\n");
        ActivityMain main = startMain();
        main.drawerActions.showNewPlaylistDialog(main);
        clickDialogRow(2);
        final ActivityNewPlaylist clip = startNext(main, ActivityNewPlaylist.class);
        waitFor(() -> clip.playlist.getItems().size() == 1);
        clip.saveButton.performClick();
        // no name yet: a toast, nothing saved
        assertEquals(0, count("SELECT count(*) FROM playlists"));
        clip.nameField.setText("Clip list");
        clip.saveButton.performClick();
        waitFor(clip::isFinishing);
        deliverResult(main, clip);
        later(200);
        assertEquals(1, count("SELECT count(*) FROM playlist_items WHERE name='Clip'"));

        main.drawerActions.showNewPlaylistDialog(main);
        clickDialogRow(3);
        ActivityNewPlaylist empty = startNext(main, ActivityNewPlaylist.class);
        empty.nameField.setText("Mine");
        // An empty playlist has nothing to load, so save finishes the activity right away and no
        // waitFor is needed.
        empty.saveButton.performClick();
        deliverResult(main, empty);
        later(200);
        PlaylistFragment fragment = shownPlaylist(main);
        assertEquals(0, fragment.listView.getAdapter().getCount());
        // Stored type 4 marks the playlist created through the empty-playlist row.
        assertEquals("4", text("SELECT type FROM playlists WHERE name='Mine'"));
        assertTrue(main.drawerItems.stream().anyMatch(d -> "Mine".equals(d.getTitle())));
    }

    @Test
    public void viewIntentOfGzippedFileFromAnotherApp() throws Exception {
        File gz = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sport.m3u.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("#EXTM3U\n#EXTINF:-1,Sport\nhttp://g/1\n".getBytes("UTF-8"));
        }
        // The resolveActivity check confirms the manifest routes a playlist MIME view intent to
        // ActivityNewPlaylist.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(gz), "audio/x-mpegurl");
        assertEquals(ActivityNewPlaylist.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        final ActivityNewPlaylist newPl = Robolectric.buildActivity(ActivityNewPlaylist.class, view).setup().get();
        waitFor(() -> newPl.playlist.getItems().size() == 1);
        // The name is the file name with the .gz suffix removed.
        assertEquals("sport.m3u", newPl.nameField.getText().toString());
        newPl.saveButton.performClick();
        waitFor(newPl::isFinishing);
        // Started directly with no parent, so the saved playlist's id is read from the result
        // extra, with -1 as the default when it is absent.
        long id = shadowOf(newPl).getResultIntent().getLongExtra("id_playlist", -1);
        assertEquals("Sport", text("SELECT name FROM playlist_items WHERE id_playlist=" + id));

        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.put("/music.m3u", "#EXTM3U\n#EXTINF:-1,Jazz\nhttp://j/1\n");
            final ActivityNewPlaylist web = Robolectric.buildActivity(ActivityNewPlaylist.class,
                    new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/x-mpegurl")).setup().get();
            waitFor(() -> web.playlist.getItems().size() == 1);
            // An http URL arriving by view intent is given type 2, the same as the URL route.
            assertEquals(2, web.playlistType);
        }
    }

    // ---- 2. open a playlist ----

    @Test
    public void openPlaylistSortSearchGroupNumberingGrid() throws Exception {
        // A type 1 playlist with an unserved URL, so opening it shows only the stored items.
        long id = playlist("Web", 1, "/none.m3u", false);
        long news = db().insertPlaylistGroup(id, "News");
        // Zeta is inserted first, with a logo and the News group, so the unsorted list shows it
        // before Alpha.
        db().insertPlaylistItem(id, "", "Zeta", "http://z/1", "http://z/logo.png", -1, news, 0, 0);
        item(id, "Alpha", "http://a/1", 0);
        ActivityMain main = startMain();
        PlaylistFragment fragment = openFromDrawer(main, "Web");
        assertEquals("Zeta;Alpha;", names(fragment.listView));
        // Re-reading the rebuilt menu confirms the toggle stuck.
        choose(main, R.id.im_useplaylisticons);
        assertTrue(menu(main, R.id.im_useplaylisticons).isChecked());
        assertEquals("Web", main.getSupportActionBar().getTitle());

        choose(main, R.id.im_sort_byname);
        assertEquals("Alpha;Zeta;", names(fragment.listView));
        // Numbering prefixes each shown name with its position, giving "1. Alpha" after sorting by
        // name.
        choose(main, R.id.im_numbering);
        View row = fragment.listView.getAdapter().getView(0, null, fragment.listView);
        assertEquals("1. Alpha", ((TextView) row.findViewById(R.id.name)).getText().toString());

        SearchView search = (SearchView) MenuItemCompat.getActionView(menu(main, R.id.im_search));
        // Setting the query without submitting filters the list live; "zet" matches Zeta.
        search.setQuery("zet", false);
        idle();
        assertEquals("Zeta;", names(fragment.listView));
        search.setQuery("", false);
        idle();

        // Group submenu item ids are the group row ids, and id 0 shows every item again.
        choose(main, menu(main, R.id.im_group).getSubMenu().findItem((int) news));
        assertEquals("Zeta;", names(fragment.listView));
        choose(main, menu(main, R.id.im_group).getSubMenu().findItem(0));
        assertEquals(2, fragment.listView.getAdapter().getCount());

        // The view mode and sort order are saved per playlist in the "modes" preferences under
        // keys that end with the playlist id; after these steps they hold 3 and 1.
        choose(main, R.id.im_modeview_gridbig);
        assertEquals(2, fragment.gridView.getAdapter().getCount());
        assertEquals(3, main.getSharedPreferences("modes", Context.MODE_PRIVATE).getInt("view_" + id, 0));
        assertEquals(1, main.getSharedPreferences("modes", Context.MODE_PRIVATE).getInt("order_" + id, 0));
    }

    @Test
    public void playThroughUdpProxyChosenForPlaylist() throws Exception {
        long id = playlist("Net", 4, "", false);
        // A multicast udp URL, which the chosen proxy should rewrite into an http URL.
        item(id, "Multicast", "udp://@239.0.0.1:1234", 0);
        // Seeds a proxy for the chooser dialog; row 1 of that dialog is clicked next.
        db().database.execSQL("INSERT INTO udp (ip, port) VALUES ('10.0.0.9', '4022')");
        ActivityMain main = startMain();
        PlaylistFragment fragment = openFromDrawer(main, "Net");
        choose(main, R.id.im_udp);
        clickDialogRow(1);
        fragment.listView.performItemClick(null, 0, 0);
        idle();
        boolean proxied = false;
        Intent started;
        // All started intents are drained, and a chooser's wrapped intent in EXTRA_INTENT is
        // checked as well as the intent itself, since the player may be started either way.
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            Intent player = started.getParcelableExtra(Intent.EXTRA_INTENT);
            proxied |= String.valueOf((player != null ? player : started).getData()).equals("http://10.0.0.9:4022/udp/239.0.0.1:1234");
        }
        assertTrue(proxied);
    }

    @Test
    public void epgSourceChosenForPlaylistShowsCurrentProgrammeOnRows() throws Exception {
        long id = playlist("Epg", 4, "", false);
        // The first argument "bbc1" equals base_id_channel in the guide's channel table, linking
        // this item to guide channel c1.
        db().insertPlaylistItem(id, "bbc1", "BBC", "http://b/1", "", -1, 0, 0, 0);
        android.database.sqlite.SQLiteDatabase epg = LazyIPTVApplication.getInstance().getProgramManager().database;
        long now = System.currentTimeMillis();
        // The source is active and ends one day (86400000 ms) from now.
        epg.execSQL("INSERT INTO tvprogram_source (name, is_active, time_end) VALUES ('AAA guide', 1, ?)", new Object[] {now + 86400000L});
        // last_insert_rowid() is read on the same guide database connection that ran the insert,
        // so it yields the new source id.
        long source = count("SELECT last_insert_rowid()", epg);
        epg.execSQL("INSERT INTO tvprogram_channels (id_source, id_channel, base_id_channel) VALUES (?, 'c1', 'bbc1')", new Object[] {source});
        // The programme runs from ten minutes before now to ten minutes after, so it is the
        // current one.
        epg.execSQL("INSERT INTO tvprogram_program (id_source, id_channel, title, time_start, time_end) VALUES (?, 'c1', 'Evening news', ?, ?)",
                new Object[] {source, now - 600000L, now + 600000L});
        ActivityMain main = startMain();
        PlaylistFragment fragment = openFromDrawer(main, "Epg");

        choose(main, R.id.im_tvprogram);
        // The row index equals the number of active sources whose names sort before "AAA guide",
        // so the click lands on it when the dialog lists active sources by name.
        clickDialogRow((int) count("SELECT count(*) FROM tvprogram_source WHERE is_active=1 AND name<'AAA guide'", epg));
        assertEquals(source, fragment.getTvProgramId());
        View row = fragment.listView.getAdapter().getView(0, null, fragment.listView);
        TextView programme = (TextView) row.findViewById(R.id.tvprogram);
        assertEquals(View.VISIBLE, programme.getVisibility());
        assertTrue(programme.getText().toString(), programme.getText().toString().endsWith("Evening news"));
        assertTrue(menu(main, R.id.im_tvprogram).getTitle().toString().endsWith("AAA guide"));
    }

    @Test
    public void reloadKeepsHistoryAndItemSettingsAndAFailedReloadKeepsItems() throws Exception {
        // The server is not in try-with-resources because it is closed midway to make the second
        // reload fail.
        TestHttpServer server = new TestHttpServer();
        String url = server.put("/tv.m3u", "#EXTM3U\n#EXTINF:-1,News\nhttp://n/2\n#EXTINF:-1,Kids\nhttp://k/2\n");
        final long id = playlist("Net", 2, url, false);
        long news = item(id, "News", "http://n/1", 0);
        // Kids is stored with shift -2 and parental control 1, which the reload must keep.
        db().insertPlaylistItem(id, "", "Kids", "http://k/1", "", -1, 0, -2, 1);
        db().updateHistory(news);
        ActivityMain main = startMain();
        final PlaylistFragment fragment = openFromDrawer(main, "Net");

        choose(main, R.id.im_reload);
        // Reloading replaces the items; the wait ends once both stored URLs end in /2.
        waitFor(() -> count("SELECT count(*) FROM playlist_items WHERE url LIKE '%/2'") == 2);
        later(300);
        // History now points at the reloaded News item, so history follows the item across the
        // reload.
        assertEquals("http://n/2", text("SELECT i.url FROM history h JOIN playlist_items i ON i._id=h.id_playlist_item"));
        assertEquals("1|-2", text("SELECT parentalcontrol||'|'||shift FROM playlist_items WHERE name='Kids'"));

        // With the server gone, the refresh fails, and the assertions show the previous items are
        // neither cleared from the list nor from the database.
        server.close();
        fragment.onRefresh();
        // swipeRefresh can be null before the view exists, so it is checked first; the wait ends
        // when the refresh indicator stops.
        waitFor(() -> fragment.swipeRefresh != null && !fragment.swipeRefresh.isRefreshing());
        later(300);
        assertEquals("News;Kids;", names(fragment.listView));
        assertEquals(2, count("SELECT count(*) FROM playlist_items WHERE id_playlist=" + id));
    }

    // ---- 3. edit items ----

    @Test
    public void addAndEditItemKeepsTimeShift() throws Exception {
        long id = playlist("Mine", 4, "", false);
        ActivityMain main = startMain();
        PlaylistFragment fragment = openFromDrawer(main, "Mine");
        choose(main, R.id.im_add);
        ActivityEditPlaylistItem add = startNext(main, ActivityEditPlaylistItem.class);
        Spinner shift = (Spinner) add.findViewById(R.id.timeshift);
        assertEquals(0, shift.getSelectedItem());
        add.nameInput.setText("Cartoons");
        add.urlInput.setText("http://c/1 ");
        // Spinner index 15 is stored as shift -3, and reopening the item shows item 3 selected, so
        // the shift survives the edit.
        shift.setSelection(15);
        idle();
        add.findViewById(R.id.save).performClick();
        deliverResult(main, add);
        assertEquals("Cartoons|http://c/1|-3", text("SELECT name||'|'||url||'|'||shift FROM playlist_items WHERE id_playlist=" + id));
        assertEquals("Cartoons;", names(fragment.listView));

        popup(fragment.listView, 0, R.id.im_edit);
        ActivityEditPlaylistItem edit = startNext(main, ActivityEditPlaylistItem.class);
        assertEquals("Cartoons", edit.nameInput.getText().toString());
        assertEquals(3, ((Spinner) edit.findViewById(R.id.timeshift)).getSelectedItem());
        edit.nameInput.setText("Toons");
        edit.findViewById(R.id.save).performClick();
        deliverResult(main, edit);
        assertEquals("Toons|-3", text("SELECT name||'|'||shift FROM playlist_items WHERE id_playlist=" + id));
        assertEquals("Toons;", names(fragment.listView));
    }

    @Test
    public void sharedTextBecomesItemOfChosenPlaylist() throws Exception {
        long id = playlist("Shared", 4, "", false);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Cool TV http://cool/live");
        assertEquals(ActivityEditPlaylistItem.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ActivityEditPlaylistItem edit = Robolectric.buildActivity(ActivityEditPlaylistItem.class, send).setup().get();
        idle();
        // Row 0 of the playlist dialog picks the target playlist; save then writes the item
        // directly, with no parent to receive a result.
        clickDialogRow(0);
        assertEquals("Cool TV", edit.nameInput.getText().toString());
        edit.findViewById(R.id.save).performClick();
        assertEquals("Cool TV|http://cool/live", text("SELECT name||'|'||url FROM playlist_items WHERE id_playlist=" + id));
    }

    @Test
    public void selectionCopyParentalAndDelete() throws Exception {
        long a = playlist("A", 4, "", false);
        long b = playlist("B", 4, "", false);
        item(a, "One", "http://1", 0);
        item(a, "Two", "http://2", 0);
        ActivityMain main = startMain();
        PlaylistFragment fragment = openFromDrawer(main, "A");

        // Both rows are copied to the playlist in dialog row 0, and the copy is confirmed; B then
        // holds two items.
        ActionMode mode = selectRows(fragment, 0, 1);
        mode.getMenu().performIdentifierAction(R.id.im_am_copy, 0);
        idle();
        clickDialogRow(0);
        confirm();
        assertEquals(2, count("SELECT count(*) FROM playlist_items WHERE id_playlist=" + b));
        // Copying a single row from its popup adds One again, so B holds One twice and Two once.
        popup(fragment.listView, 0, R.id.im_copy);
        clickDialogRow(0);
        // The sorted subquery and trailing ';' give a stable, comparable string.
        assertEquals("One;One;Two;", text("SELECT group_concat(name,';')||';' FROM (SELECT name FROM playlist_items WHERE id_playlist=" + b + " ORDER BY name)"));

        // Each action ends the action mode, so a new selection starts it again before every step.
        mode = selectRows(fragment, 1);
        mode.getMenu().performIdentifierAction(R.id.im_parenlacontrol_enable, 0);
        idle();
        assertEquals("Two", text("SELECT group_concat(name) FROM playlist_items WHERE parentalcontrol=1"));
        mode = selectRows(fragment, 1);
        mode.getMenu().performIdentifierAction(R.id.im_parenlacontrol_disable, 0);
        idle();
        assertEquals(0, count("SELECT count(*) FROM playlist_items WHERE parentalcontrol=1"));

        mode = selectRows(fragment, 0);
        mode.getMenu().performIdentifierAction(R.id.im_am_delete, 0);
        idle();
        confirm();
        assertEquals("Two;", names(fragment.listView));
        // The delete from a row popup needs no confirmation here, so the count is checked straight
        // after.
        popup(fragment.listView, 0, R.id.im_delete);
        assertEquals(0, count("SELECT count(*) FROM playlist_items WHERE id_playlist=" + a));
    }

    @Test
    public void linkCatalogueChannelChangeIconAndParentalFromItemMenu() throws Exception {
        // Parental control is enabled and settings reloaded, so the row popup offers the parental
        // entries asserted visible below.
        AppSettings.setParentalEnabled(RuntimeEnvironment.getApplication(), true);
        LazyIPTVApplication.getInstance().getSettings().load();
        long id = playlist("Mine", 4, "", false);
        long itemId = item(id, "My channel", "http://m/1", 0);
        ActivityMain main = startMain();
        PlaylistFragment fragment = openFromDrawer(main, "Mine");

        popup(fragment.listView, 0, R.id.im_changechannel);
        final ActivitySelectChannel select = startNext(main, ActivitySelectChannel.class);
        final ListView channels = (ListView) select.findViewById(R.id.list);
        // The channel catalogue loads in the background, so the list is polled until it has rows.
        waitFor(() -> channels.getAdapter().getCount() > 0);
        channels.performItemClick(null, 0, 0);
        // Picking a row finishes the selector with the chosen base_id_channel, which is then
        // stored on the item.
        String chosen = shadowOf(select).getResultIntent().getStringExtra("base_id_channel");
        assertFalse(chosen.isEmpty());
        deliverResult(main, select);
        assertEquals(chosen, text("SELECT base_id_channel FROM playlist_items WHERE _id=" + itemId));

        popup(fragment.listView, 0, R.id.im_changeicon);
        // Changing the icon starts an implicit ACTION_PICK, answered here directly with a file URI
        // that becomes url_icon.
        answer(main, Intent.ACTION_PICK, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/logo.png")));
        assertEquals("file:///sdcard/logo.png", text("SELECT url_icon FROM playlist_items WHERE _id=" + itemId));

        popup(fragment.listView, 0, R.id.im_parenlacontrol_enable);
        assertEquals(1, count("SELECT parentalcontrol FROM playlist_items WHERE _id=" + itemId));
        popup(fragment.listView, 0, R.id.im_parenlacontrol_disable);
        assertEquals(0, count("SELECT parentalcontrol FROM playlist_items WHERE _id=" + itemId));
    }

    // ---- 4. export ----

    @Test
    public void exportPlaylistAndSelectionToPickedFolder() throws Exception {
        File sdcard = android.os.Environment.getExternalStorageDirectory();
        sdcard.mkdirs();
        long id = playlist("Web", 4, "", false);
        long news = db().insertPlaylistGroup(id, "News");
        item(id, "Zeta", "http://z/1", news);
        item(id, "Alpha", "http://a/1", 0);
        ActivityMain main = startMain();
        PlaylistFragment fragment = openFromDrawer(main, "Web");

        choose(main, R.id.im_export);
        pickFolder(main, sdcard);
        // Row 0 of the format dialog writes an m3u file named after the playlist; grouped items
        // get a group-title attribute and the file has no trailing newline.
        clickDialogRow(0);
        assertEquals("#EXTM3U\n#EXTINF:-1 group-title=\"News\",Zeta\nhttp://z/1\n#EXTINF:-1,Alpha\nhttp://a/1",
                new String(Files.readAllBytes(new File(sdcard, "Web.m3u").toPath()), "UTF-8"));

        // Only Alpha is selected, and its export is written as an xspf file with a "-selected"
        // suffix.
        ActionMode mode = selectRows(fragment, 1);
        mode.getMenu().performIdentifierAction(R.id.im_am_export, 0);
        idle();
        pickFolder(main, sdcard);
        clickDialogRow(1);
        String xspf = new String(Files.readAllBytes(new File(sdcard, "Web-selected.xspf").toPath()), "UTF-8");
        assertTrue(xspf, xspf.contains("<title>Alpha</title>") && !xspf.contains("Zeta"));

        // With the News group filter active, a whole-playlist export contains only that group's
        // items.
        choose(main, menu(main, R.id.im_group).getSubMenu().findItem((int) news));
        choose(main, R.id.im_export);
        pickFolder(main, sdcard);
        clickDialogRow(1);
        xspf = new String(Files.readAllBytes(new File(sdcard, "Web.xspf").toPath()), "UTF-8");
        assertTrue(xspf, xspf.contains("<title>Zeta</title>") && !xspf.contains("Alpha"));
    }

    /**
     * Clicks the row whose name matches the folder path, then the action button, which finishes
     * the picker; its result is then passed back to main.
     */
    static void pickFolder(ActivityMain main, File folder) throws Exception {
        ActivitySelectFile picker = startNext(main, ActivitySelectFile.class);
        for (int i = 0; i < picker.fileBrowser.getCount(); i++)
            if (picker.fileBrowser.getItem(i).getName().equals(folder.getPath()))
                ((ListView) picker.findViewById(R.id.list)).performItemClick(null, i, i);
        picker.findViewById(R.id.button_action).performClick();
        deliverResult(main, picker);
    }

    // ---- 5. playlist manager ----

    @Test
    public void playlistManagerFilterEditDrawerParentalDeleteAndOpen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings.setParentalEnabled(app, true);
        AppSettings.setParentalPassword(app, "1234");
        LazyIPTVApplication.getInstance().getSettings().load();
        long tv = playlist("Tv", 2, "http://x/tv.m3u", false);
        long radio = playlist("Radio", 4, "", true);
        long kids = playlist("Kids", 4, "", false);
        db().setPlaylistParentalControl(kids, true);
        // Setting lastupdate to the row id makes later inserts look newer, so the default order
        // shows Kids, the last inserted, first.
        db().database.execSQL("UPDATE playlists SET lastupdate=_id");
        ActivityMain main = startMain();
        main.drawerActions.showPlaylistManager();
        idle();
        PlaylistManagerFragment manager = (PlaylistManagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        final ListView list = manager.listView;
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(kids, list.getAdapter().getItemId(0));

        // Natural order puts Tv first, so the next popups act on it.
        choose(main, R.id.im_sort_natural);
        waitFor(() -> list.getAdapter().getItemId(0) == tv);
        popup(list, 0, R.id.im_alwaysupdate_on);
        popup(list, 0, R.id.im_parenlacontrol_enable);
        assertEquals("1|1", text("SELECT always_updated||'|'||parentalcontrol FROM playlists WHERE _id=" + tv));
        // Parental control is cleared on Tv again so it can later be opened without a password.
        db().setPlaylistParentalControl(tv, false);
        choose(main, R.id.im_sort_byname);

        // The radio filter leaves only Radio, so row 0 is Radio in the popups that follow.
        choose(main, R.id.im_filter_radio);
        waitFor(() -> list.getAdapter().getCount() == 1);
        popup(list, 0, R.id.im_indrawer_off);
        assertEquals(0, count("SELECT in_drawer FROM playlists WHERE _id=" + radio));
        assertFalse(main.drawerItems.stream().anyMatch(d -> "Radio".equals(d.getTitle())));
        popup(list, 0, R.id.im_edit);
        ActivityEditPlaylist edit = startNext(main, ActivityEditPlaylist.class);
        // an empty playlist's url and update settings stay hidden after a rotation too
        ActivityEditPlaylist rotated = Robolectric.buildActivity(ActivityEditPlaylist.class, edit.getIntent()).setup().recreate().get();
        assertEquals(View.GONE, rotated.urlEdit.getVisibility());
        assertEquals(View.GONE, rotated.updateArea.getVisibility());
        // The original instance is edited and saved, so its result goes back to main.
        edit.nameEdit.setText("Radio FM");
        edit.saveButton.performClick();
        deliverResult(main, edit);
        assertEquals("Radio FM", text("SELECT name FROM playlists WHERE _id=" + radio));
        // A playlist delete from the manager needs confirmation.
        popup(list, 0, R.id.im_delete);
        confirm();
        assertEquals(0, count("SELECT count(*) FROM playlists WHERE _id=" + radio));

        choose(main, R.id.im_filter_all);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // sorted by name: Kids, Tv; Kids asks for the password and stays closed
        list.performItemClick(null, 0, kids);
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlaylistManagerFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Tv has no parental control now, so tapping it opens the playlist and sets the action bar
        // title.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        idle();
        assertEquals("Tv", main.getSupportActionBar().getTitle());
        shownPlaylist(main);
    }
}
