/*
 * Robolectric tests that drive the bookmarks and history screens through ActivityMain's drawer
 * actions, against a database that setUp seeds with one playlist, a News folder, five channels
 * (two of which share the catalogue id bbcone) and one EPG programme airing now on euronews. Each
 * test opens a screen and acts on it through row clicks, row popup menus, value dialogs and the
 * toolbar search view. It then checks list titles, started intents and database rows. Work on
 * other threads (the history loader, DLNA casts, playlist reloads) is awaited by polling while
 * idling the main looper. Casts need bindUpnp to run before a row's DLNA action;
 * castToFirstRenderer then reads the sent URL back from StandInMediaRenderer.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.fourthline.cling.standin.StandInMediaRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.seltelor.upnp.UPNPService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Bookmarks and history, each job run from ActivityMain as the drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {

    /**
     * Built fresh for each test by setUp; every screen under test is opened through its
     * drawerActions.
     */
    ActivityMain main;
    /**
     * The app's own database, which the tests write to directly and query through queryLong.
     */
    LazyIptvDatabase db;
    /**
     * Row ids from setUp. The sixth insertPlaylistItem argument is the bookmark folder that
     * folderOf reads: 0 puts bbc1, bbc1hd and euro at the bookmarks root, news puts local in the
     * News folder, and -1 (the value bookmark deletion leaves behind) keeps cnn out of the
     * bookmarks.
     */
    long playlistId, news, bbc1, bbc1hd, euro, local, cnn;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume; idling afterwards runs the
        // work it posted.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        playlistId = db.insertPlaylist("Mine", 4, "", false, false, System.currentTimeMillis(), 12);
        // Parent 0 places the folder at the root, the same id_parent value foldersAndRowMenu
        // expects for a folder created at the root.
        news = db.insertBookmarkFolder("News", 0);
        bbc1 = db.insertPlaylistItem(playlistId, "bbcone", "BBC 1", "http://127.0.0.1:1/bbc1", "", 0, 0, 0, 0);
        bbc1hd = db.insertPlaylistItem(playlistId, "bbcone", "BBC 1 HD", "http://127.0.0.1:1/bbc1hd", "", 0, 0, 0, 0);
        euro = db.insertPlaylistItem(playlistId, "euronews", "Euronews", "http://127.0.0.1:1/euro", "", 0, 0, 0, 0);
        // The "&" in this URL lets exportAllAndFolder check that it survives M3U and XSPF export.
        local = db.insertPlaylistItem(playlistId, "", "Local", "http://127.0.0.1:1/local?a=1&b=2", "", news, 0, 0, 0);
        cnn = db.insertPlaylistItem(playlistId, "cnninternational", "CNN", "http://127.0.0.1:1/cnn", "", -1, 0, 0, 0);
        // a programme airing now on euronews, in the default EPG source
        TvProgramDatabase epg = LazyIPTVApplication.getInstance().getProgramManager();
        // The source is inserted with use_default 0; it becomes the default only through
        // setDefaultSource below.
        epg.database.execSQL("INSERT INTO tvprogram_source (name, use_default, is_active) VALUES ('test', 0, 1)");
        // max(_id) picks the row just inserted, because no other source exists at this point.
        long source = queryLong(epg.database, "SELECT max(_id) FROM tvprogram_source");
        epg.setDefaultSource(source);
        // Channel e1 carries the base id euronews, which matches the Euronews item's catalogue id;
        // this is how the bookmark row finds its programme.
        epg.database.execSQL("INSERT INTO tvprogram_channels (id_source, id_channel, name, base_id_channel) VALUES (?, 'e1', 'Euronews', 'euronews')", new Object[] {source});
        long now = System.currentTimeMillis();
        // The programme spans 600000 ms (10 minutes) on each side of the current time, so it
        // counts as airing now for any check made while the test runs.
        epg.database.execSQL("INSERT INTO tvprogram_program (id_source, id_channel, title, time_start, time_end) VALUES (?, 'e1', 'Morning News', ?, ?)",
                new Object[] {source, now - 600000, now + 600000});
    }

    @After
    public void tearDown() throws Exception {
        // StandInMediaRenderer keeps its state in static fields, so resetting it here stops one
        // test's casts from reaching the next test's castToFirstRenderer.
        StandInMediaRenderer.reset();
    }

    /** Binds the UPnP service as the system would, for the DLNA dialog. */
    void bindUpnp() {
        // Creates the real service and takes the binder it hands out.
        IBinder binder = Robolectric.buildService(UPNPService.class).create().get().onBind(new Intent());
        // Registers that binder, so a bindService call for UPNPService on the application connects
        // right away, without a system service manager.
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, UPNPService.class), binder);
    }

    /** Picks the first renderer in the DLNA dialog and returns the stream URL sent to it. */
    static String castToFirstRenderer() throws Exception {
        // Row 0 of the list in the open DLNA dialog is the first renderer found.
        TestViews.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        awaitCast();
        // Of everything sent to renderers, only the AVTransport SetAVTransportURI action carries
        // the stream, in its CurrentURI input; the method returns null if that action was never
        // sent.
        for (StandInMediaRenderer.Sent sent : StandInMediaRenderer.sent) {
            if (sent.action.equals("SetAVTransportURI")) return sent.inputs.get("CurrentURI");
        }
        return null;
    }

    /** The cast runs on a thread of its own: waits until it has released the UPnP service. */
    static void awaitCast() throws Exception {
        // An empty list of bound connections means the cast thread has unbound UPNPService, so its
        // actions have all been sent.
        PlaylistsTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the first column of the first row. The SQL must return at least one row, because the
     * result of moveToFirst is not checked.
     */
    static long queryLong(android.database.sqlite.SQLiteDatabase database, String sql) {
        Cursor c = database.rawQuery(sql, null);
        c.moveToFirst();
        long v = c.getLong(0);
        c.close();
        return v;
    }

    Fragment content() {
        // Idling first commits any pending fragment transaction, so the lookup returns the
        // fragment just opened instead of the old one.
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Every adapter item is cast to BookmarkItem, so this helper only suits the bookmark list and
     * the folder picker.
     */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((BookmarksFragment.BookmarkItem) list.getAdapter().getItem(i)).title);
        }
        return out;
    }

    /** Taps row position's submenu button and picks menu item id from the popup it opens. */
    static void rowMenu(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter rather than the on-screen child, so it works
        // even when the list has not been laid out.
        list.getAdapter().getView(position, null, list).findViewById(R.id.submenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Checks that the entry is visible before invoking it, so the test fails if the row would
        // not offer that menu item.
        assertTrue(popup.getMenu().findItem(id).isVisible());
        // The shadow popup is never drawn, so its item listener is called directly with the chosen
        // item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Types text into the open value dialog and presses its positive button. */
    static void answerValueDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText(text);
        ((Button) dialog.findViewById(R.id.positive)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the item's bookmark folder id: 0 at the root, a folder's _id, or -1 once the item is
     * out of the bookmarks.
     */
    long folderOf(long item) {
        return queryLong(db.database, "SELECT id_bookmark_folder FROM playlist_items WHERE _id=" + item);
    }

    /** Runs the folder picker the playlist started, picks the first folder and hands the result back. */
    void pickFirstFolder(Intent pick) {
        // The playlist starts the folder picker for a result; this helper plays that part and then
        // hands the result back.
        assertEquals(ActivitySelectBookmarkFolder.class.getName(), pick.getComponent().getClassName());
        // Builds the picker from the exact intent the playlist started, so any extras the playlist
        // sent reach it.
        ActivitySelectBookmarkFolder picker = Robolectric.buildActivity(ActivitySelectBookmarkFolder.class, pick).setup().get();
        ShadowLooper.idleMainLooper();
        ListView folders = (ListView) picker.findViewById(R.id.list);
        // short mode lists folders only
        assertEquals("[News]", titles(folders).toString());
        // Selecting a folder only marks it; the action button, whose label now names the folder,
        // commits the choice.
        folders.performItemClick(null, 0, 0);
        Button add = (Button) picker.findViewById(R.id.button_action);
        assertTrue(add.getText().toString(), add.getText().toString().contains("News"));
        add.performClick();
        assertTrue(picker.isFinishing());
        // Delivers the picker's result intent to main under the original request, as the system
        // would when the picker finishes.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addChannelToFolderFromPlaylistPopupAndActionMode() throws Exception {
        // Opens the playlist screen directly from the drawer actions.
        main.drawerActions.openPlaylist(playlistId);
        PlaylistFragment playlist = (PlaylistFragment) content();
        // The playlist's rows are the first child of list_root.
        ListView rows = (ListView) ((android.view.ViewGroup) main.findViewById(R.id.list_root)).getChildAt(0);
        // Row 4 is CNN, the fifth item inserted, which starts outside the bookmarks (-1).
        rowMenu(rows, 4, R.id.im_bookmark_on);
        pickFirstFolder(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(news, folderOf(cnn));

        // action mode: a long press checks BBC 1, then the bar's add-to-bookmarks
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        // actionMode is a private field, so reflection is the only way to reach the bar's menu.
        Field mode = PlaylistFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((android.support.v7.view.ActionMode) mode.get(playlist)).getMenu().performIdentifierAction(R.id.im_am_addbookmark, 0);
        pickFirstFolder(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(news, folderOf(bbc1));
        // BBC 1 HD was not checked, so it stays at the root (0).
        assertEquals(0, folderOf(bbc1hd));
    }

    @Test
    public void browseBookmarks() {
        // Opens the bookmarks screen from the drawer actions.
        main.drawerActions.showBookmarks();
        BookmarksFragment fragment = (BookmarksFragment) content();
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        // root: folder first, then the BBC One group (two items share bbcone), then Euronews
        assertEquals("[News, BBC One, Euronews]", titles(list).toString());
        // Row 2 is Euronews; its programme line shows because euronews matches channel e1 in the
        // default source.
        TextView programme = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvprogram);
        assertEquals(View.VISIBLE, programme.getVisibility());
        assertTrue(programme.getText().toString(), programme.getText().toString().contains("Morning News"));

        // Row 0 at the root is the News folder. Inside a folder, row 0 becomes the "[ ... ]" up
        // row.
        list.performItemClick(null, 0, 0);
        assertEquals("[[ ... ], Local]", titles(list).toString());
        // The up row returns to the root, where row 1 is the BBC One group; opening the group
        // lists its two items.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        assertEquals("[[ ... ], BBC 1, BBC 1 HD]", titles(list).toString());
        list.performItemClick(null, 0, 0);
        assertEquals("[News, BBC One, Euronews]", titles(list).toString());

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The search box lives in the activity's toolbar, but it filters the fragment's list.
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.im_search));
        // Matching ignores case: "EURO" keeps Euronews and drops the BBC One group.
        search.setQuery("EURO", false);
        // folders always pass the filter
        assertEquals("[News, Euronews]", titles(list).toString());
        // Clearing the query restores the full root list before the view mode changes.
        search.setQuery("", false);

        // Switching to the small grid shows the grid and hides the list; both stay in the layout.
        shadowOf(main).clickMenuItem(R.id.im_modeview_gridsmall);
        GridView grid = (GridView) fragment.getView().findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        View group = grid.getAdapter().getView(1, null, grid);
        assertEquals("BBC One", ((TextView) group.findViewById(R.id.name)).getText().toString());
        // The group tile shows how many items it holds: 2 for bbc1 and bbc1hd.
        assertEquals("2", ((TextView) group.findViewById(R.id.count)).getText().toString());
        // The big grid layout adds the programme line that the small one leaves out.
        shadowOf(main).clickMenuItem(R.id.im_modeview_gridbig);
        programme = (TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.tvprogram);
        assertTrue(programme.getText().toString().contains("Morning News"));

        // Clicking an item starts an activity whose EXTRA_INTENT carries the player intent with
        // the item's URL.
        grid.performItemClick(null, 2, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        Intent player = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:1/euro", player.getDataString());
        // Playing from bookmarks writes exactly one history row for that item.
        assertEquals(1, queryLong(db.database, "SELECT count(*) FROM history WHERE id_playlist_item=" + euro));
    }

    @Test
    public void nestedFoldersGoUpOneLevelAndBlankNamesAreRefused() {
        // World is created as a child of News; the two BBC 2 items sit in News and share bbctwo,
        // so they form the group BBC Two.
        long world = db.insertBookmarkFolder("World", news);
        db.insertPlaylistItem(playlistId, "bbctwo", "BBC 2", "http://127.0.0.1:1/bbc2", "", news, 0, 0, 0);
        db.insertPlaylistItem(playlistId, "bbctwo", "BBC 2 HD", "http://127.0.0.1:1/bbc2hd", "", news, 0, 0, 0);
        main.drawerActions.showBookmarks();
        BookmarksFragment fragment = (BookmarksFragment) content();
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        list.performItemClick(null, 0, 0);
        // Inside a folder the order is: the up row, then subfolders, then groups, then single
        // items.
        assertEquals("[[ ... ], World, BBC Two, Local]", titles(list).toString());
        // up from a group inside News returns to News
        list.performItemClick(null, 2, 0);
        list.performItemClick(null, 0, 0);
        assertEquals(news, fragment.getFolderId());
        // Row 1 inside News is World.
        list.performItemClick(null, 1, 0);
        assertEquals(world, fragment.getFolderId());
        // a new folder goes under the folder shown
        shadowOf(main).clickMenuItem(R.id.im_addfolder);
        answerValueDialog("Europe");
        assertEquals("[[ ... ], Europe]", titles(list).toString());
        // Europe is still inside World, and the up row from World goes to News.
        list.performItemClick(null, 0, 0);
        assertEquals(news, fragment.getFolderId());

        shadowOf(main).clickMenuItem(R.id.im_addfolder);
        // A name made only of spaces is refused with the incorrect_folder toast.
        answerValueDialog("   ");
        assertEquals(main.getString(R.string.incorrect_folder), ShadowToast.getTextOfLatestToast());
        rowMenu(list, 1, R.id.im_folder_rename);
        // Renaming to an empty name is refused with a different toast, empty_folder, and the
        // stored name stays World.
        answerValueDialog("");
        assertEquals(main.getString(R.string.empty_folder), ShadowToast.getTextOfLatestToast());
        assertEquals("World", db.getBookmarkFolderName(world));
        // The count of 3 is News, World and Europe, so neither refused name created a row.
        assertEquals(3, queryLong(db.database, "SELECT count(*) FROM bookmark_folders"));
    }

    @Test
    public void bookmarkOfAnAutoUpdatedPlaylistIsRefreshedBeforeItPlays() throws Exception {
        // A local HTTP server serves a one-item M3U whose Sky entry has a new URL.
        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.put("/list.m3u", "#EXTM3U\n#EXTINF:-1,Sky\nhttp://127.0.0.1:1/sky-new\n");
            // The Remote playlist points at the server's URL; its stored Sky item still has the
            // old URL and sits in the News folder.
            long remote = db.insertPlaylist("Remote", 2, url, true, false, 0, 12);
            db.insertPlaylistItem(remote, "", "Sky", "http://127.0.0.1:1/sky-old", "", news, 0, 0, 0);
            main.drawerActions.showBookmarks();
            BookmarksFragment fragment = (BookmarksFragment) content();
            ListView list = (ListView) fragment.getView().findViewById(R.id.list);
            list.performItemClick(null, 0, 0);
            assertEquals("[[ ... ], Local, Sky]", titles(list).toString());
            // Row 2 inside News is Sky.
            list.performItemClick(null, 2, 0);
            Intent started = null;
            // The reload runs on another thread, so the test polls for the started player up to
            // 250 times at 20 ms each, about 5 s in all.
            for (int i = 0; i < 250 && started == null; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
                started = shadowOf(main).getNextStartedActivity();
            }
            assertNotNull(started);
            // The player gets the URL from the freshly loaded feed, not the one stored before the
            // click.
            assertEquals("http://127.0.0.1:1/sky-new", ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
            // the reloaded item keeps its folder
            assertEquals("[[ ... ], Local, Sky]", titles(list).toString());
        }
    }

    @Test
    public void foldersAndRowMenu() throws Exception {
        // bbc1news shares the bbcone id with the two root items but sits in News; it checks that
        // deleting a group stays within the folder shown.
        long world = db.insertBookmarkFolder("World", news);
        long bbc1news = db.insertPlaylistItem(playlistId, "bbcone", "BBC 1 News", "http://127.0.0.1:1/bbc1n", "", news, 0, 0, 0);
        main.drawerActions.showBookmarks();
        BookmarksFragment fragment = (BookmarksFragment) content();
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);

        shadowOf(main).clickMenuItem(R.id.im_addfolder);
        // Leading and trailing spaces are trimmed, which the query below checks by the exact name
        // 'Sport'.
        answerValueDialog(" Sport ");
        // Folders come first and sort by name, so Sport follows News.
        assertEquals("[News, Sport, BBC One, Euronews]", titles(list).toString());
        assertEquals(1, queryLong(db.database, "SELECT count(*) FROM bookmark_folders WHERE name='Sport' AND id_parent=0"));

        // Row 1 is Sport; renamed to Movies, it sorts ahead of News.
        rowMenu(list, 1, R.id.im_folder_rename);
        answerValueDialog("Movies");
        assertEquals("[Movies, News, BBC One, Euronews]", titles(list).toString());

        // Row 3 at the root is Euronews; "play with" wraps the stream intent in a system chooser.
        rowMenu(list, 3, R.id.im_playwith);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://127.0.0.1:1/euro", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // The guide action opens ActivityEPGChannel for the EPG channel id e1, found through the
        // item's catalogue id.
        rowMenu(list, 3, R.id.im_tvprogram);
        Intent epg = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityEPGChannel.class.getName(), epg.getComponent().getClassName());
        assertEquals("e1", epg.getStringExtra("id_channel"));

        bindUpnp();
        rowMenu(list, 3, R.id.im_dlna);
        assertEquals("http://127.0.0.1:1/euro", castToFirstRenderer());

        // Deleting a bookmark keeps the playlist item but sets its folder to -1.
        rowMenu(list, 3, R.id.im_bookmark_delete);
        assertEquals(-1, folderOf(euro));
        // Row 2 is the BBC One group: deleting it clears both root items sharing bbcone.
        rowMenu(list, 2, R.id.im_group_delete);
        assertEquals(-1, folderOf(bbc1));
        assertEquals(-1, folderOf(bbc1hd));
        // the group's channel bookmarked in another folder stays there
        assertEquals(news, folderOf(bbc1news));
        // Row 1 is now News. Deleting it also takes its item local out of the bookmarks.
        rowMenu(list, 1, R.id.im_folder_delete);
        // the deleted folder's subfolder moves up to the folder shown
        assertEquals("[Movies, World]", titles(list).toString());
        // World's parent becomes 0, the root, which was the folder shown.
        assertEquals(0, queryLong(db.database, "SELECT id_parent FROM bookmark_folders WHERE _id=" + world));
        assertEquals(-1, folderOf(local));
    }

    @Test
    public void exportAllAndFolder() throws Exception {
        main.drawerActions.showBookmarks();
        BookmarksFragment fragment = (BookmarksFragment) content();
        shadowOf(main).clickMenuItem(R.id.im_exportall);
        // Export-all first asks for a directory through ActivitySelectFile, started for a result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivitySelectFile picker = Robolectric.buildActivity(ActivitySelectFile.class, request).setup().get();
        ListView roots = (ListView) picker.findViewById(R.id.list);
        // Row 0 is the picker's first storage root; the action button accepts it, and the result
        // carries the path in "path".
        roots.performItemClick(null, 0, 0);
        picker.findViewById(R.id.button_action).performClick();
        Intent chosen = shadowOf(picker).getResultIntent();
        File dir = new File(chosen.getStringExtra("path"));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, chosen);
        ShadowLooper.idleMainLooper();
        // Format 0 writes M3U, named LazyIPTV-Bookmarks.m3u.
        pickFormat(0);
        String m3u = new String(Files.readAllBytes(new File(dir, "LazyIPTV-Bookmarks.m3u").toPath()), StandardCharsets.UTF_8);
        assertTrue(m3u, m3u.startsWith("#EXTM3U"));
        // The item's folder name becomes its M3U group-title, and the URL is written with its raw
        // "&".
        assertTrue(m3u, m3u.contains("#EXTINF:-1 group-title=\"News\",Local\nhttp://127.0.0.1:1/local?a=1&b=2"));
        assertTrue(m3u, m3u.contains(",Euronews\nhttp://127.0.0.1:1/euro"));

        ((ListView) fragment.getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.im_exportfolder);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker step is skipped here: a result with the same directory is handed back
        // directly.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("path", dir.getPath()));
        ShadowLooper.idleMainLooper();
        // Format 1 writes XSPF, named after the folder: LazyIPTV-News.xspf.
        pickFormat(1);
        // the app's own importer reads the file back, "&" in the URL included
        Playlist reimport = new Playlist(0, false);
        // The test expects parseFile to return false for this file; the one item it yields must
        // carry the same URL, "&" included.
        assertFalse(reimport.parseFile(new File(dir, "LazyIPTV-News.xspf").getPath(), false));
        assertEquals(1, reimport.getItems().size());
        assertEquals("http://127.0.0.1:1/local?a=1&b=2", reimport.getItems().get(0).url);
    }

    static void pickFormat(int position) {
        // The format choice is a dialog whose list TestViews.findList finds in the window's view
        // tree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView formats = TestViews.findList(dialog.getWindow().getDecorView());
        formats.performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
    }

    /** The history list loads on a loader thread: idle until it shows count rows. */
    static void waitForHistory(HistoryFragment fragment, int count) throws InterruptedException {
        // Polls up to 200 times at 20 ms each, about 4 s, and then asserts the count so that a
        // timeout fails the test.
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        for (int i = 0; i < 200 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void history() throws Exception {
        // Starts playback of euro and records it in history.
        StreamPlayer.playChannelById(main, 3, euro, -1);
        // Advancing the main looper 2 s of its clock between the two plays lets the newest-first
        // order tell them apart.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StreamPlayer.playChannelById(main, 3, local, -1);
        // Drops the two player intents, so the next getNextStartedActivity returns the one started
        // by the click below.
        shadowOf(main).clearNextStartedActivities();
        main.drawerActions.showHistory();
        HistoryFragment fragment = (HistoryFragment) content();
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        waitForHistory(fragment, 2);
        // newest first, with the programme airing now
        assertEquals("Local", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
        TextView programme = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvprogram);
        assertTrue(programme.getText().toString().contains("Morning News"));

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.im_search));
        // The search filter reloads through the loader, so the list is awaited again rather than
        // read at once.
        search.setQuery("EURO", false);
        waitForHistory(fragment, 1);
        search.setQuery("", false);
        waitForHistory(fragment, 2);

        // The row id is passed because the history click handler is given it as its fourth
        // argument.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        Intent player = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:1/euro", player.getDataString());
        rowMenu(list, 1, R.id.im_tvprogram);
        assertEquals("e1", shadowOf(main).getNextStartedActivity().getStringExtra("id_channel"));
        bindUpnp();
        rowMenu(list, 1, R.id.im_dlna);
        assertEquals("http://127.0.0.1:1/euro", castToFirstRenderer());
        // The row's clear action removes only Euronews's history entry, leaving Local.
        rowMenu(list, 1, R.id.im_clear);
        waitForHistory(fragment, 1);
        // Open-playlist replaces the content with the item's playlist; going back returns a
        // history fragment, which is read again from the content frame.
        rowMenu(list, 0, R.id.im_openplaylist);
        assertTrue(content() instanceof PlaylistFragment);
        main.onBackPressed();
        fragment = (HistoryFragment) content();

        // The toolbar's clear asks for confirmation, then empties the whole history table.
        shadowOf(main).clickMenuItem(R.id.im_clear);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForHistory(fragment, 0);
        assertEquals(0, queryLong(db.database, "SELECT count(*) FROM history"));
    }
}
