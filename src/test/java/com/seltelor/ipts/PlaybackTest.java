/*
 * Robolectric tests that drive ActivityMain through playlist taps, popup menus, settings
 * activities and services, then check the intents started, database rows, dialogs, notifications
 * and overlay windows. setUp builds a resumed main activity, idles the main looper, takes the
 * app's database and clears the static records of StandInMediaRenderer; tearDown stops the static
 * channel switcher. Helpers insert playlists straight into the database, open them through the
 * drawer and simulate clicks, idling the main looper after each so posted work has run before any
 * assertion. Tests that change default SharedPreferences call reloadSettings afterwards so the
 * app's settings object picks the change up.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.seltelor.streammediaplayer.StreamService;
import com.seltelor.upnp.UPNPService;

import org.fourthline.cling.standin.StandInMediaRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;


import java.time.Duration;
import java.util.Collections;

/** Playing channels: outside players, UDP proxies, radio service, channel switcher, DLNA. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Application app;
    /**
     * Kept beyond setUp so tests can later pause and resume the activity and run its onResume
     * logic again.
     */
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;
    /**
     * Taken from the application singleton; the playlist helper writes rows through its database
     * field, bypassing the UI.
     */
    private LazyIptvDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so drawer actions and
        // fragments are usable right away.
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        // Lets work posted during startup finish before a test queries the database or fragments.
        idle();
        db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        StandInMediaRenderer.reset();
    }

    @After
    public void tearDown() throws Exception {
        // The switcher is stopped through a static call after every test so an overlay or stepping
        // state cannot carry into the next test.
        ChannelSwitcher.stopSwitcher();
    }

    private static void idle() {
        // Runs only tasks already due on the main looper and does not move the clock; tests that
        // depend on delays use idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A playlist of items {name, url[, url_icon, base_id_channel, parentalcontrol]}; returns its id, then the items' ids. */
    private long[] playlist(boolean radio, String[]... items) {
        ContentValues list = new ContentValues();
        list.put("name", "List");
        list.put("type", 1);
        list.put("is_radio", radio ? 1 : 0);
        // Slot 0 holds the playlist id and slot i+1 the id of the i-th item, so two items give an
        // array of length three.
        long[] ids = new long[items.length + 1];
        ids[0] = db.database.insert("playlists", null, list);
        // Values are matched by position: a two-string item sets only name and url, while
        // item("Adult", url, "", "", "1") also sets an empty icon and base channel and
        // parentalcontrol "1".
        String[] columns = {"name", "url", "url_icon", "base_id_channel", "parentalcontrol"};
        for (int i = 0; i < items.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("id_playlist", ids[0]);
            for (int c = 0; c < items[i].length; c++) cv.put(columns[c], items[i][c]);
            ids[i + 1] = db.database.insert("playlist_items", null, cv);
        }
        return ids;
    }

    private static String[] item(String... v) {
        // Only collects its varargs so each call site reads like one table row.
        return v;
    }

    private PlaylistFragment open(long playlistId) {
        // Goes through the same drawer action a user triggers; the idle lets the fragment
        // transaction commit before content_frame is looked up.
        main.drawerActions.openPlaylist(playlistId);
        idle();
        return (PlaylistFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tap(PlaylistFragment fragment, int position) {
        ListView list = fragment.listView;
        // performItemClick needs a row view, so a fresh one is built with a null convertView; the
        // position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns, so each call consumes one started activity
        // and returns null once none are left, which tests use to assert that nothing was
        // launched.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The ACTION_VIEW a chooser wraps. */
    private static Intent chosen(Intent chooser) {
        // Fails at once if the app launched a player directly instead of wrapping it in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static <T extends View> T find(View root, Class<T> cls) {
        // Depth-first search that counts the root itself and returns the first match in child
        // order, or null if there is none.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    private static String dialogMessage(Dialog dialog) {
        // android.R.id.message is the message TextView of the platform's alert dialog layout.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void clickListRow(Dialog dialog, int position) {
        // The dialog's list is found by type because it is reached through the window's decor
        // view, not by a known id.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private void putPref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Only Boolean and String values are handled; any other type fails the String cast.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the value is stored before reloadSettings reads it.
        editor.commit();
    }

    private void reloadSettings() {
        // Without this reload, code reading the settings object would not see what putPref just
        // wrote.
        LazyIPTVApplication.getInstance().getSettings().load();
    }

    @Test
    public void tapInPlaylistWritesHistoryAndOffersChooser() {
        long[] ids = playlist(false, item("First", "http://127.0.0.1/live/1.m3u8"));
        tap(open(ids[0]), 0);

        Intent view = chosen(nextStarted());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/live/1.m3u8", view.getDataString());
        assertEquals("video/*", view.getType());
        // A single history row for the tapped item shows the tap was recorded exactly once.
        assertEquals("1", AppUtils.queryString(db.database, "SELECT count(*) FROM history WHERE id_playlist_item=" + ids[1], null));
    }

    @Test
    public void urlRoutesByKindAndChosenPlayer() {
        // Three kinds of URL: a YouTube page at ids[1], a bare 16-character hex id at ids[2] and a
        // plain HTTP stream at ids[3].
        long[] ids = playlist(false, item("Tube", "https://www.youtube.com/watch?v=abc"),
                item("Ace", "0123456789abcdef"), item("Web", "http://127.0.0.1/a.ts"));

        StreamPlayer.playChannelById(main, 1, ids[1], -1);
        Intent tube = nextStarted();
        assertEquals("https://www.youtube.com/watch?v=abc", tube.getDataString());
        assertTrue(tube.getBooleanExtra("force_fullscreen", false));

        StreamPlayer.playChannelById(main, 1, ids[2], -1);
        // A bare hex id is launched under the acestream scheme rather than as a web URL.
        assertEquals("acestream://0123456789abcdef", nextStarted().getDataString());

        // default app: no chooser
        putPref("set_video_default", "2");
        reloadSettings();
        StreamPlayer.playChannelById(main, 1, ids[3], -1);
        Intent direct = nextStarted();
        assertEquals(Intent.ACTION_VIEW, direct.getAction());
        assertEquals("http://127.0.0.1/a.ts", direct.getDataString());

        // MX Player: the chooser while it is not installed, then it, with its list extras
        putPref("set_video_default", "3");
        reloadSettings();
        StreamPlayer.playChannelById(main, 1, ids[3], -1);
        assertEquals("http://127.0.0.1/a.ts", chosen(nextStarted()).getDataString());
        // Registering the package with the shadow package manager makes it count as installed;
        // settings are reloaded so that is noticed.
        PackageInfo mx = new PackageInfo();
        mx.packageName = AppSettings.mxFreePackage;
        shadowOf(app.getPackageManager()).installPackage(mx);
        reloadSettings();
        StreamPlayer.playChannelById(main, 1, ids[3], -1);
        Intent mxIntent = nextStarted();
        assertEquals(AppSettings.mxFreePackage, mxIntent.getPackage());
        // MX Player gets a playlist: element 0 of video_list is the stream URI and element 0 of
        // video_list.name the item's name.
        Parcelable[] list = mxIntent.getParcelableArrayExtra("video_list");
        assertEquals("http://127.0.0.1/a.ts", list[0].toString());
        assertEquals("Web", mxIntent.getStringArrayExtra("video_list.name")[0]);

        // an unknown id plays nothing and says so
        StreamPlayer.playChannelById(main, 1, 9999L, -1);
        // The null confirms nothing was started for the unknown id; a toast is shown instead.
        assertNull(nextStarted());
        assertEquals(main.getString(R.string.channel_notfount), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playWithAlwaysOffersChooser() {
        // With the default-app setting a plain tap would start the player directly, as the routing
        // test shows, so the chooser here comes from Play-with itself.
        putPref("set_video_default", "2");
        reloadSettings();
        long[] ids = playlist(false, item("Web", "http://127.0.0.1/b.ts"));
        PlaylistFragment fragment = open(ids[0]);
        View row = fragment.listView.getAdapter().getView(0, null, fragment.listView);
        row.findViewById(R.id.submenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item instead of a simulated click
        // on the shown popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.im_playwith));

        assertEquals("http://127.0.0.1/b.ts", chosen(nextStarted()).getDataString());
    }

    @Test
    public void lockedItemPlaysOnlyAfterTheRightPassword() {
        // Parental control is switched on with a known password so the item marked parentalcontrol
        // "1" is locked.
        putPref("set_parentalcontorl_enable", true);
        AppSettings.setParentalPassword(app, "1234");
        reloadSettings();
        long[] ids = playlist(false, item("Adult", "http://127.0.0.1/c.ts", "", "", "1"));
        tap(open(ids[0]), 0);

        // The first tap only shows the password dialog and starts no player.
        assertNull(nextStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = (EditText) dialog.findViewById(R.id.password);
        password.setText("9999");
        dialog.findViewById(R.id.ok).performClick();
        // A wrong password keeps the dialog open and starts nothing.
        assertNull(nextStarted());
        assertTrue(dialog.isShowing());

        password.setText("1234");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("http://127.0.0.1/c.ts", chosen(nextStarted()).getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void vkVideoOffersTheQualitiesFound() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // Both files exist on the server, while the page below names only the 360 one; two
            // qualities are still expected, the 720 one at index 1.
            server.put("/v/360.mp4", "x");
            server.put("/v/720.mp4", "x");
            // the mobile page is fetched from its own host: a proxy on 127.0.0.1 answers for it
            server.put("/video-1_2", "<video><source src=\"" + server.url("/v/360.mp4") + "\" type=\"video/mp4\"></video>");
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", server.url("").replaceAll(".*:", ""));
            long[] ids = playlist(false, item("Clip", "https://vk.com/video-1_2"));
            tap(open(ids[0]), 0);

            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
            // The page is fetched in the background, so the loop sleeps 50 ms and idles the looper
            // until the list fills or 10 seconds pass; on timeout the count assertion below fails.
            for (long end = System.currentTimeMillis() + 10000; list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("720p, HD", list.getAdapter().getItem(1));
            assertEquals(main.getString(R.string.select_quality), dialogMessage(dialog));

            clickListRow(dialog, 1);
            assertEquals(server.url("/v/720.mp4"), chosen(nextStarted()).getDataString());
        } finally {
            // The proxy properties are JVM-wide, so they are cleared even on failure to keep later
            // tests off the closed server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void udpProxyAddedInSettingsIsTheOnePlaybackUses() {
        main.drawerActions.openSettings();
        // The preferences activity is built from the intent that openSettings recorded, since
        // Robolectric does not start it by itself.
        Activity prefs = Robolectric.buildActivity(ActivityPreferenceFragment.class, nextStarted()).setup().get();
        PreferenceFragment settings = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(R.id.fragment);
        Preference udpPref = settings.findPreference("set_udp");
        // The preference's click listener is called directly; it starts ActivityUDP, whose intent
        // is taken next.
        udpPref.getOnPreferenceClickListener().onPreferenceClick(udpPref);
        ActivityUDP udp = Robolectric.buildActivity(ActivityUDP.class, nextStarted()).setup().get();
        ListView list = (ListView) udp.findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());

        // The add menu item starts the editor for a result, which saveUdp picks up.
        shadowOf(udp).clickMenuItem(R.id.im_add);
        saveUdp(udp, "10.0.0.1", "4022");
        assertEquals(1, list.getAdapter().getCount());
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("10.0.0.1:4022", row.getString(row.getColumnIndex("address")));
        // The first proxy added is marked as the default one.
        assertEquals(udp.getString(R.string.default_yes), row.getString(row.getColumnIndex("mark")));

        // Clicking an existing row opens the editor for that row; with a null ip the prefilled
        // address stays and only the port changes.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        saveUdp(udp, null, "5000");
        row = (Cursor) list.getAdapter().getItem(0);
        assertEquals("10.0.0.1:5000", row.getString(row.getColumnIndex("address")));

        long[] ids = playlist(false, item("Multicast", "udp://@239.1.1.1:1234"));
        tap(open(ids[0]), 0);
        assertEquals("http://10.0.0.1:5000/udp/239.1.1.1:1234", chosen(nextStarted()).getDataString());
    }

    /** Fills in the ActivityEditUDP that udp started for a result, saves it and hands the result back. */
    private void saveUdp(ActivityUDP udp, String ip, String port) {
        // Consumes the editor intent that udp started for a result.
        Intent edit = shadowOf(udp).getNextStartedActivityForResult().intent;
        ActivityEditUDP editor = Robolectric.buildActivity(ActivityEditUDP.class, edit).setup().get();
        if (ip != null) ((EditText) editor.findViewById(R.id.ip)).setText(ip);
        ((EditText) editor.findViewById(R.id.port)).setText(port);
        editor.findViewById(R.id.save).performClick();
        // Checks the editor itself set RESULT_OK before the result is fed back.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Hands the result to udp's onActivityResult; the list assertions in the test show its
        // effect.
        shadowOf(udp).receiveResult(edit, Activity.RESULT_OK, null);
    }

    @Test
    public void radioPlaysInServiceWithNotificationAndMainButton() throws Exception {
        // bbcone has no logo in the channel catalogue: the service gets an empty icon
        long[] ids = playlist(true, item("Radio One", "http://127.0.0.1/radio.mp3", "", "bbcone"));
        // The shadow MediaPlayer must be told about this data source before it can play it; here
        // it is given a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/radio.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        tap(open(ids[0]), 0);

        // A radio playlist starts a service rather than an activity.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(StreamService.class.getName(), start.getComponent().getClassName());
        assertEquals("", start.getStringExtra("icon"));
        // Robolectric records but does not run started services, so the service is built from the
        // recorded intent and given one start command.
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class, start).create().startCommand(0, 1);
        idle();
        Notification playing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Radio One", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(main.getString(R.string.streaming_plays), playing.extras.getString(Notification.EXTRA_TEXT));
        // While playing, the first notification action is the stop one.
        assertEquals(main.getString(R.string.streaming_stop), playing.actions[0].title);

        // the main screen's stream button shows while the service runs and toggles it
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, StreamService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(app).setComponentNameAndServiceForBindService(running.service, service.get().onBind(start));
        // Pausing and resuming runs the activity's resume logic, where the button check happens.
        controller.pause().resume();
        // Moves the clock one second so delayed work from resume runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = main.findViewById(R.id.stream_control);
        assertEquals(View.VISIBLE, button.getVisibility());

        // The button toggles playback; the notification then reports stopped and offers play as
        // its first action.
        button.performClick();
        idle();
        Notification stopped = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(main.getString(R.string.streaming_stopped), stopped.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(main.getString(R.string.streaming_play), stopped.actions[0].title);

        // Sending the second action's pending intent makes the service stop itself, and the main
        // button hides.
        stopped.actions[1].actionIntent.send();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void channelSwitcherOverlayStepsThroughTheList() {
        putPref("set_channelswitcher", true);
        putPref("set_parentalcontorl_enable", true);
        AppSettings.setParentalPassword(app, "1234");
        reloadSettings();
        long[] ids = playlist(false, item("A", "http://127.0.0.1/a.ts"), item("B", "http://127.0.0.1/b.ts"),
                item("C", "http://127.0.0.1/c.ts"), item("Clip", "https://vk.com/video-1_2"),
                item("Adult", "http://127.0.0.1/x.ts", "", "", "1"));
        PlaylistFragment fragment = open(ids[0]);
        tap(fragment, 0);
        chosen(nextStarted());
        // Even with the switcher setting on, no overlay window is added without the overlay
        // permission.
        assertNull(switcherOverlay()); // no overlay permission yet

        ShadowSettings.setCanDrawOverlays(true);
        tap(fragment, 0);
        assertEquals("http://127.0.0.1/a.ts", chosen(nextStarted()).getDataString());

        ViewGroup switcher = switcherOverlay();
        assertNotNull(switcher);
        // Child 1 steps forward and child 0 back: A, then B, back to A, back again to C past the
        // locked and VK items, then forward to A.
        switcher.getChildAt(1).performClick();
        assertEquals("http://127.0.0.1/b.ts", chosen(nextStarted()).getDataString());
        // A switch is also written to history, here for B at ids[2].
        assertEquals("1", AppUtils.queryString(db.database, "SELECT count(*) FROM history WHERE id_playlist_item=" + ids[2], null));
        switcher.getChildAt(0).performClick();
        assertEquals("http://127.0.0.1/a.ts", chosen(nextStarted()).getDataString());
        // wraps at the ends, stepping over what would need a dialog (VK quality list, locked item)
        switcher.getChildAt(0).performClick();
        assertEquals("http://127.0.0.1/c.ts", chosen(nextStarted()).getDataString());
        switcher.getChildAt(1).performClick();
        assertEquals("http://127.0.0.1/a.ts", chosen(nextStarted()).getDataString());

        // set_channelswitcher_hide (on by default): the buttons hide after a while; a tap on their place shows them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The hidden button is INVISIBLE rather than GONE, and a tap on the switcher layout itself
        // brings it back.
        assertEquals(View.INVISIBLE, switcher.getChildAt(1).getVisibility());
        switcher.performClick();
        assertEquals(View.VISIBLE, switcher.getChildAt(1).getVisibility());

        // back in the app the overlay goes
        controller.pause().resume();
        assertNull(switcherOverlay());
    }

    /** The overlay window holding the two switcher buttons, or null. */
    private ViewGroup switcherOverlay() {
        // Scans the views added through the window manager's shadow and picks the first
        // LinearLayout whose first child is a Button.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof LinearLayout && ((LinearLayout) v).getChildAt(0) instanceof Button)
                return (ViewGroup) v;
        return null;
    }

    @Test
    public void dlnaCastSendsTheChannelAndReportsAFailedAction() throws Exception {
        // A real UPNPService is created and its binder registered, so the app's bindService
        // connects to it.
        IBinder binder = Robolectric.buildService(UPNPService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UPNPService.class), binder);
        long[] ids = playlist(false, item("News", "http://127.0.0.1/news.ts"));
        PlaylistFragment fragment = open(ids[0]);

        castFirstItem(fragment);
        // sent off the main thread, where the stand-in, as Android, refuses the network
        BookmarksHistoryTest.awaitCast();
        // A successful cast sends exactly three actions, in order: Stop, SetAVTransportURI and
        // Play.
        assertEquals(3, StandInMediaRenderer.sent.size());
        assertEquals("Stop", StandInMediaRenderer.sent.get(0).action);
        StandInMediaRenderer.Sent setUri = StandInMediaRenderer.sent.get(1);
        assertEquals("SetAVTransportURI", setUri.action);
        assertEquals("http://127.0.0.1/news.ts", setUri.inputs.get("CurrentURI"));
        // The metadata sent with the URI carries the item's name as its title.
        assertTrue(setUri.inputs.get("CurrentURIMetaData").contains("<dc:title>News</dc:title>"));
        assertEquals("Play", StandInMediaRenderer.sent.get(2).action);

        StandInMediaRenderer.reset();
        StandInMediaRenderer.failAction = "SetAVTransportURI";
        castFirstItem(fragment);
        BookmarksHistoryTest.awaitCast();
        assertEquals(2, StandInMediaRenderer.sent.size());
        // The failure is reported in a dialog whose message starts with the DLNA error text.
        assertTrue(dialogMessage(ShadowDialog.getLatestDialog()).startsWith(main.getString(R.string.dlna_error)));
    }

    private void castFirstItem(PlaylistFragment fragment) {
        View row = fragment.listView.getAdapter().getView(0, null, fragment.listView);
        row.findViewById(R.id.submenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Checks the DLNA entry is visible in the row's menu before triggering it.
        assertTrue(popup.getMenu().findItem(R.id.im_dlna).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.im_dlna));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dlna_finded_device), dialogMessage(dialog));
        // The device-list dialog has appeared; row 0, the first device found, is chosen to start
        // the cast.
        clickListRow(dialog, 0);
    }
}
