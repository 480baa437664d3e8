/*
 * Drives ActivityMain under Robolectric to check the start page and what surrounds it: the tile
 * grid built from the startpage table, adding tiles through menu pickers, swipe-delete and
 * drag-reorder, the navigation drawer with back-to-exit, the exit button, and ad timing for an
 * unlicensed app. setUp starts the activity through SettingsTest.startMain and keeps the app
 * database, so each test can check both the views and the startpage rows behind them. tiles() lays
 * the RecyclerView out before every lookup, because view holders exist only for positions that are
 * laid out. pickRow drives the dialog pickers and idles the main looper after each tap, so the
 * work the tap posts has run before any assert.
 */
package com.seltelor.ipts;

import static com.seltelor.ipts.SettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appbrain.f_2;
import com.seltelor.streammediaplayer.StreamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** The start page, the drawer, and the ads and licence, on ActivityMain as the launcher brings it up. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    /**
     * Activity under test; the exit test replaces it with a newly started one.
     */
    ActivityMain main;
    /**
     * App database shared with the activity; tests seed playlists through it and read the
     * startpage table back.
     */
    LazyIptvDatabase db;

    @Before
    public void setUp() throws Exception {
        // a phone: the emulated device has no multitouch screen unless told
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        // On a fresh start the tests expect eight tiles on the start page.
        main = SettingsTest.startMain(null);
        db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
    }

    /**
     * Casts whatever fragment is in content_frame, so it is only valid while the start page is
     * shown.
     */
    HomeFragment home() {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    RecyclerView tiles() {
        RecyclerView tiles = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Measures exactly at 1080x1920 and lays out on every call, since
        // findViewHolderForAdapterPosition returns null for positions that are not laid out; after
        // the adapter changes, callers call tiles() again to see the new rows.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 1080, 1920);
        return tiles;
    }

    String tileText(int position) {
        // Throws a NullPointerException if the position has no laid-out holder.
        return ((TextView) tiles().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.desc)).getText().toString();
    }

    int startpageRows() {
        // "0" is the fallback when the query yields no value.
        return Integer.parseInt(AppUtils.queryString(db.database, "SELECT count(*) FROM startpage", "0"));
    }

    /** Taps a row of the latest dialog's list (the playlist and channel pickers). */
    static void pickRow(int position) {
        // The picker lists have no id of this app, so the first ListView under the dialog's decor
        // view is used.
        ListView list = TestViews.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // performItemClick needs a row view, so the adapter builds one for the position, and the
        // adapter's own item id is passed with it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    @Test
    public void tilesComeFromTheStartpageTableAndATapRunsTheirAction() {
        assertEquals(8, tiles().getAdapter().getItemCount());
        assertEquals(main.getString(R.string.bookmark), tileText(0));
        assertEquals(main.getString(R.string.channel_search), tileText(6));

        // The channel search tile starts ActivityFindChannel, which is recorded at once; the
        // bookmark tile swaps the fragment, which only lands after idling.
        tiles().findViewHolderForAdapterPosition(6).itemView.performClick();
        assertEquals(ActivityFindChannel.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tiles().findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookmarksFragment);
    }

    @Test
    public void menuAddsAChannelThroughThePickersAndOnlyMissingTiles() {
        // One playlist with two items: the first picker lists playlists and the second lists that
        // playlist's channels, so rows 0 then 1 select News and then Second.
        long playlist = db.insertPlaylist("News", 4, "", false, false, 0, 0);
        db.insertPlaylistItem(playlist, "", "First", "http://127.0.0.1/1", "", 0, 0, 0, 0);
        long second = db.insertPlaylistItem(playlist, "", "Second", "http://127.0.0.1/2", "", 0, 0, 0, 0);

        home().onOptionsItemSelected(new RoboMenuItem(R.id.im_addchannel));
        pickRow(0);
        pickRow(1);
        // The new tile is appended at position 8, and its table row has type_rec 7 with the picked
        // item's id as data.
        assertEquals(9, tiles().getAdapter().getItemCount());
        assertEquals("Second", tileText(8));
        assertEquals("1", AppUtils.queryString(db.database, "SELECT count(*) FROM startpage WHERE type_rec=7 AND data=" + second, ""));

        // The add menu offers only the tiles the page lacks.
        main.invalidateOptionsMenu();
        idle();
        // After the menu is rebuilt, im_bookmarks is hidden because a bookmark tile already
        // exists, while im_addplaylist still shows because no playlist tile does.
        assertFalse(main.optionsMenu.findItem(R.id.im_bookmarks).isVisible());
        assertTrue(main.optionsMenu.findItem(R.id.im_addplaylist).isVisible());
        // A playlist tile takes a single pick, shows the playlist name and is appended at position
        // 9.
        home().onOptionsItemSelected(new RoboMenuItem(R.id.im_addplaylist));
        pickRow(0);
        assertEquals(10, tiles().getAdapter().getItemCount());
        assertEquals("News", tileText(9));
    }

    @Test
    public void swipeDeletesATileAndDragReorders() throws Exception {
        RecyclerView tiles = tiles();
        // The ItemTouchHelper is attached as an item decoration, and its callback is read by
        // reflection from the private mCallback field so that onSwiped and onMove can be called
        // directly; if no helper is found, callback stays null and the swipe call throws.
        ItemTouchHelper.Callback callback = null;
        for (int i = 0; i < tiles.getItemDecorationCount(); i++) {
            if (tiles.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                callback = (ItemTouchHelper.Callback) field.get(tiles.getItemDecorationAt(i));
            }
        }
        // Swiping the bookmark tile at position 0 removes it from both the table and the adapter,
        // leaving seven tiles with history first.
        callback.onSwiped(tiles.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        assertEquals(7, startpageRows());
        assertEquals(7, tiles().getAdapter().getItemCount());
        assertEquals(main.getString(R.string.history), tileText(0));

        // Holders are fetched again after the swipe, because the old ones belong to the earlier
        // layout.
        tiles = tiles();
        // Moving position 0 onto 1 swaps history and the TV program source tile on screen at once.
        callback.onMove(tiles, tiles.findViewHolderForAdapterPosition(0), tiles.findViewHolderForAdapterPosition(1));
        assertEquals(main.getString(R.string.sourcetvprogram), tileText(0));
        // the new order is saved on a background thread
        String first = "";
        // Polls up to 100 times at 50 ms, about five seconds, until the row with the lowest
        // order_rec has type_rec 3.
        for (int i = 0; i < 100 && !first.equals("3"); i++) {
            Thread.sleep(50);
            first = AppUtils.queryString(db.database, "SELECT type_rec FROM startpage ORDER BY order_rec LIMIT 1", "");
        }
        assertEquals("3", first);
    }

    @Test
    public void drawerShowsRowsCountsAndInDrawerPlaylistsAndBackTwiceExits() {
        // Shown has two items and stays in the drawer; Hidden is set to in_drawer=0 directly in
        // SQL, so it must not be listed.
        long shown = db.insertPlaylist("Shown", 4, "", false, false, 0, 0);
        db.insertPlaylistItem(shown, "", "One", "http://127.0.0.1/1", "", 0, 0, 0, 0);
        db.insertPlaylistItem(shown, "", "Two", "http://127.0.0.1/2", "", 0, 0, 0, 0);
        long hidden = db.insertPlaylist("Hidden", 4, "", false, false, 0, 0);
        db.database.execSQL("UPDATE playlists SET in_drawer=0 WHERE _id=?", new Object[] {hidden});
        // One reminder is inserted by SQL, and the reminders_refresh broadcast makes the activity
        // recount before the drawer is read.
        db.database.execSQL("INSERT INTO reminders (channel, program) VALUES ('One', 'News')");
        main.sendBroadcast(new Intent("com.seltelor.ipts.reminders_refresh"));
        idle();

        int playlistRow = -1;
        StringBuilder rows = new StringBuilder();
        // Each drawer row is flattened to title=info; so counts can be matched as substrings, and
        // the row whose order is 6 is kept as the entry to tap.
        for (int i = 0; i < main.drawerAdapter.getCount(); i++) {
            DrawerItem item = main.drawerAdapter.getItemAt(i);
            rows.append(item.getTitle()).append('=').append(item.getInfo()).append(';');
            if (item.order == 6) playlistRow = i;
        }
        assertTrue(rows.toString(), rows.toString().contains(main.getString(R.string.modeReminders) + "=1;"));
        // Two playlists were inserted, and the playlist manager count of 2 includes the one hidden
        // from the drawer.
        assertTrue(rows.toString(), rows.toString().contains(main.getString(R.string.modePlaylistManager) + "=2;"));
        assertTrue(rows.toString(), rows.toString().contains("Shown=2;"));
        assertFalse(rows.toString(), rows.toString().contains("Hidden"));

        ListView drawer = main.drawerList;
        drawer.performItemClick(drawer.getAdapter().getView(playlistRow, null, drawer), playlistRow, drawer.getAdapter().getItemId(playlistRow));
        // Runs main-looper tasks posted up to 300 ms ahead, which plain idling would leave queued,
        // before the fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlaylistFragment);

        // Back from a drawer page returns to the start page; there, the first back only shows the
        // activity_back toast and the next one finishes the activity.
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        main.onBackPressed();
        assertEquals(main.getString(R.string.activity_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitButtonStopsPlaybackAndClosesAndTheAppStartsAgain() {
        // The exit button stops StreamService and finishes the activity.
        main.findViewById(R.id.exit).performClick();
        assertEquals(StreamService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The finished activity is taken through pause, stop and destroy before a new one starts,
        // and the new start page again has eight tiles.
        SettingsTest.lastStarted.pause().stop().destroy();
        main = SettingsTest.startMain(null);
        assertEquals(8, tiles().getAdapter().getItemCount());
    }

    @Test
    public void unlicensedAppShowsBannerInterstitialAtMostEveryTwoHoursAndPromo() {
        // checkLicense(true) returns false here, so the ad layout is visible and holds an f_2 view
        // at the bannerHeight dimension.
        assertFalse(LazyIPTVApplication.getInstance().checkLicense(true));
        LinearLayout ads = (LinearLayout) main.findViewById(R.id.adViewLayout);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof f_2);
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.bannerHeight), ads.getChildAt(0).getLayoutParams().height);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // showbanner keeps the time of the last interstitial. The first call stamps it. Moving it
        // back 3600000 ms (one hour) is too recent, so the value stays unchanged. Moving it back
        // 7300000 ms, past the two hours of 7200000 ms, makes the call stamp it again with a time
        // no earlier than first.
        main.showBannerIfDue();
        long first = prefs.getLong("showbanner", 0);
        assertTrue(first > 0);
        prefs.edit().putLong("showbanner", first - 3600000L).commit();
        main.showBannerIfDue();
        assertEquals(first - 3600000L, prefs.getLong("showbanner", 0));
        prefs.edit().putLong("showbanner", first - 7300000L).commit();
        main.showBannerIfDue();
        assertTrue(prefs.getLong("showbanner", 0) >= first);

        // Unlicensed, the options menu also carries the im_promo item.
        assertNotNull(main.optionsMenu.findItem(R.id.im_promo));
    }
}
