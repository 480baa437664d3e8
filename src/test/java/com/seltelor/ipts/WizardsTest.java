/*
 * Exercises wizards end to end under Robolectric: adding a .liwizard by typed URL or by a file
 * picked in ActivitySelectFile, failure toasts, update and delete from a row's popup, the detail
 * activity's playlist and EPG pages with group filtering, and the startup check that flags a
 * changed wizard and posts a notification. wizardXml builds one wizard with a remote playlist, a
 * Base64-embedded playlist and an EPG source; TestHttpServer serves it, or a test writes it to a
 * file. Robolectric only records started services, so each test takes the recorded intent and
 * calls onHandleIntent itself. waitFor then pumps the main looper until the results from worker
 * threads show up in views or tables.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Wizards: add by URL or picked file, list/delete/update, detail pages, update check. */
@RunWith(RobolectricTestRunner.class)
public class WizardsTest {

    /**
     * A fresh temporary directory per test, used as the folder the picker browses.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A .liwizard as WizardDownloadService's parser reads it (the root element's name is not read). */
    static String wizardXml(String name, String remoteUrl) {
        // The embedded playlist is a one-entry M3U stored as Base64 without line wraps; the detail
        // page later puts its decoded text on the clipboard.
        String embedded = Base64.encodeToString("#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/one\n".getBytes(), Base64.NO_WRAP);
        // Remote has groups "News, Kids" and update_hours 6, Embedded is radio in group Kids, and
        // the EPG has shift 2 and group Sport; the tests read these values back from the tables
        // and intents.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wizard>\n"
                + "<info><version>2</version><name>" + name + "</name><comment>Test lists</comment></info>\n"
                + "<playlist><name>Remote</name><url>" + remoteUrl + "</url><date>01.01.20</date>"
                + "<group>News, Kids</group><update_hours>6</update_hours><radio>false</radio></playlist>\n"
                + "<playlist><name>Embedded</name><source>" + embedded + "</source><group>Kids</group><radio>true</radio></playlist>\n"
                + "<epg><name>Guide</name><url>http://127.0.0.1/guide.xml</url><comment>xmltv</comment><shift>2</shift><group>Sport</group></epg>\n"
                + "</wizard>\n";
    }

    /**
     * Tries up to 500 times at 20 ms, about ten seconds, and idles the main looper before each
     * check so that posted UI updates run; throws AssertionError on timeout.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static long count(String sql) {
        // Reads the first column of the first row as a long, which suits count(*) queries because
        // they return one row even on an empty table.
        Cursor c = LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    static String text(String sql) {
        // null is the fallback when the query yields no value.
        return AppUtils.queryString(LazyIPTVApplication.getInstance().getSourceDatabase().database, sql, null);
    }

    /**
     * Opens the wizard page through the drawer actions and idles so that the fragment is in
     * content_frame before the caller looks it up.
     */
    static ActivityMain mainWithWizards() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.drawerActions.showWizard();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static WizardFragment wizards(ActivityMain main) {
        return (WizardFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void runDownload(Intent intent) {
        // Runs the download on the calling thread instead of letting the service start.
        Robolectric.buildIntentService(WizardDownloadService.class, intent).get().onHandleIntent(intent);
    }

    @Test
    public void addByUrlStoresWizardAndListShowsIt() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.put("/test.liwizard", wizardXml("Test wizard", "http://127.0.0.1/remote.m3u"));
            ActivityMain main = mainWithWizards();
            final WizardFragment fragment = wizards(main);
            shadowOf(main).clickMenuItem(R.id.im_wizard_url);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText value = (EditText) dialog.findViewById(R.id.value);
            // The URL has spaces on both sides, yet the stored row matches the bare URL, so the
            // spaces are dropped before storing.
            value.setText(" " + url + " ");
            dialog.findViewById(R.id.positive).performClick();

            // The positive button only starts the download service; its recorded intent is run
            // here.
            runDownload(shadowOf(main.getApplication()).getNextStartedService());
            waitFor(() -> fragment.listView.getAdapter().getCount() == 1);
            TextView row = (TextView) fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.name);
            assertEquals("Test wizard", row.getText().toString());

            assertEquals("Test wizard", text("SELECT name FROM wizard_source WHERE url='" + url + "'"));
            assertEquals("2", text("SELECT version FROM wizard_source"));
            assertEquals(2, count("SELECT count(*) FROM wizard_playlists"));
            assertEquals("http://127.0.0.1/remote.m3u", text("SELECT url FROM wizard_playlists WHERE name='Remote' AND update_hours=6 AND is_radio=0"));
            assertEquals(1, count("SELECT count(*) FROM wizard_playlists WHERE name='Embedded' AND is_radio=1"));
            assertEquals(1, count("SELECT count(*) FROM wizard_epg WHERE name='Guide' AND shift=2 AND epg_group='Sport'"));
            // The messagebox progress view is hidden again once the download ends.
            assertEquals(android.view.View.GONE, main.findViewById(R.id.messagebox).getVisibility());
        }
    }

    @Test
    public void addFromPickedFile() throws Exception {
        File dir = tmp.newFolder("wizards");
        File file = new File(dir, "local.liwizard");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wizardXml("File wizard", "http://127.0.0.1/remote.m3u").getBytes("UTF-8"));
        }
        ActivityMain main = mainWithWizards();
        shadowOf(main).clickMenuItem(R.id.im_wizard_file);
        // The picker is started for a result with the ext extra set to liwizard.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("liwizard", pick.getStringExtra("ext"));

        // The picker is built from that intent and pointed at the temporary folder;
        // notifyDataSetChanged refreshes its list.
        ActivitySelectFile picker = Robolectric.buildActivity(ActivitySelectFile.class, pick).setup().get();
        picker.fileBrowser.setCurrentPath(dir.getPath());
        picker.adapter.notifyDataSetChanged();
        ListView list = (ListView) picker.findViewById(R.id.list);
        // Clicking the last row picks the written file and finishes the picker; its result intent
        // is then handed to main as RESULT_OK.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        runDownload(shadowOf(main.getApplication()).getNextStartedService());
        waitFor(() -> wizards(main).listView.getAdapter().getCount() == 1);
        // A picked file is stored with its path as the url.
        assertEquals(file.getPath(), text("SELECT url FROM wizard_source WHERE name='File wizard'"));
        assertEquals(2, count("SELECT count(*) FROM wizard_playlists"));
    }

    @Test
    public void urlsThatAnswerNothingShowWizardError() throws Exception {
        // The port is taken from a ServerSocket and freed again, so nothing listens there when the
        // download connects.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (TestHttpServer server = new TestHttpServer()) {
            ActivityMain main = mainWithWizards();
            // a closed port (onFailure) and a 404 (no body) both end the progress with the toast
            for (String url : new String[] {"http://127.0.0.1:" + port + "/none.liwizard", server.url("/missing.liwizard")}) {
                // The toast count is read before each run, so the wait ends on exactly one new
                // toast.
                final int toasts = ShadowToast.shownToastCount();
                runDownload(new Intent().putExtra("url", url));
                waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
                assertEquals(main.getString(R.string.wizard_error), ShadowToast.getTextOfLatestToast());
                assertEquals(android.view.View.GONE, main.findViewById(R.id.messagebox).getVisibility());
            }
            // Neither failure leaves a source row.
            assertEquals(0, count("SELECT count(*) FROM wizard_source"));
        }
    }

    @Test
    public void rowPopupUpdatesAndDeletes() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.put("/test.liwizard", wizardXml("Old name", "http://127.0.0.1/remote.m3u"));
            ActivityMain main = mainWithWizards();
            final WizardFragment fragment = wizards(main);
            // The service runs with only a url extra, without the dialog.
            runDownload(new Intent().putExtra("url", url));
            waitFor(() -> fragment.listView.getAdapter().getCount() == 1);
            long id = fragment.listView.getAdapter().getItemId(0);
            // needupdate is set by hand, so the wait below can see the update clear it.
            LazyIPTVApplication.getInstance().getSourceDatabase().database.execSQL("UPDATE wizard_source SET needupdate=1");

            // Same path, new body: a new name and a moved remote URL.
            server.put("/test.liwizard", wizardXml("New name", "http://127.0.0.1/moved.m3u"));
            // Clicking submenu opens a PopupMenu, and its listener is called directly with
            // im_update; that starts the service with the source's id.
            fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.submenu).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.im_update));
            Intent update = shadowOf(main.getApplication()).getNextStartedService();
            assertEquals(id, update.getLongExtra("id", 0));
            runDownload(update);
            // The update keeps one source row under the same id and replaces its two playlists
            // rather than adding more.
            waitFor(() -> "New name".equals(text("SELECT name FROM wizard_source WHERE needupdate=0 AND _id=" + id)));
            assertEquals(1, count("SELECT count(*) FROM wizard_source"));
            assertEquals(2, count("SELECT count(*) FROM wizard_playlists WHERE id_source=" + id));
            assertEquals("http://127.0.0.1/moved.m3u", text("SELECT url FROM wizard_playlists WHERE name='Remote'"));

            fragment.adapter.getView(0, null, fragment.listView).findViewById(R.id.submenu).performClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            // Delete asks for confirmation; the positive button removes the source together with
            // its playlist and EPG rows.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.im_delete));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> fragment.listView.getAdapter().getCount() == 0);
            assertEquals(0, count("SELECT count(*) FROM wizard_source") + count("SELECT count(*) FROM wizard_playlists")
                    + count("SELECT count(*) FROM wizard_epg"));
        }
    }

    @Test
    public void detailOpensPlaylistsAddsEpgAndFiltersGroups() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            ActivityMain main = mainWithWizards();
            final WizardFragment fragment = wizards(main);
            runDownload(new Intent().putExtra("url", server.put("/test.liwizard", wizardXml("Test wizard", "http://127.0.0.1/remote.m3u"))));
            waitFor(() -> fragment.listView.getAdapter().getCount() == 1);
            // Tapping the row starts ActivityWizardDetal for that source.
            fragment.listView.performItemClick(fragment.adapter.getView(0, null, fragment.listView), 0, fragment.listView.getAdapter().getItemId(0));
            Intent open = shadowOf(main).getNextStartedActivity();
            assertEquals(ActivityWizardDetal.class.getName(), open.getComponent().getClassName());

            ActivityWizardDetal detail = Robolectric.buildActivity(ActivityWizardDetal.class, open).setup().get();
            assertEquals("Test wizard", detail.getSupportActionBar().getTitle());
            final WizardPlaylistFragment playlists = page(detail, WizardPlaylistFragment.class);
            // Playlists load asynchronously, so the wait also covers an adapter that is not set
            // yet.
            waitFor(() -> playlists.listView.getAdapter() != null && playlists.listView.getAdapter().getCount() == 2);

            playlists.listView.performItemClick(null, 1, 0); // Remote (ordered by name)
            Intent remote = shadowOf(detail).getNextStartedActivity();
            assertEquals(ActivityNewPlaylist.class.getName(), remote.getComponent().getClassName());
            // Remote opens ActivityNewPlaylist with type 2, its url, and autoupdate 6 taken from
            // update_hours.
            assertEquals(2, remote.getIntExtra("type", 0));
            assertEquals("http://127.0.0.1/remote.m3u", remote.getStringExtra("url"));
            assertEquals(6, remote.getIntExtra("autoupdate", 0));
            playlists.listView.performItemClick(null, 0, 0); // Embedded
            Intent embedded = shadowOf(detail).getNextStartedActivity();
            // Embedded opens with type 3 and is_radio true, and its decoded M3U text is on the
            // clipboard.
            assertEquals(3, embedded.getIntExtra("type", 0));
            assertTrue(embedded.getBooleanExtra("is_radio", false));
            ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
            assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("#EXTM3U\n#EXTINF:-1,One"));

            // Group filter: Kids, News from "News, Kids" and "Kids"; News leaves only Remote.
            Toolbar toolbar = (Toolbar) detail.findViewById(R.id.toolbar);
            // The menu is rebuilt and idled so the group submenu is filled from the playlists'
            // groups: three items, with Kids and News at positions 1 and 2.
            detail.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            SubMenu groups = toolbar.getMenu().findItem(R.id.im_group).getSubMenu();
            assertEquals(3, groups.size());
            assertEquals("Kids", groups.getItem(1).getTitle().toString());
            MenuItem news = groups.getItem(2);
            assertEquals("News", news.getTitle().toString());
            // Selecting News reloads the list with only that group's playlists; Embedded's group
            // is only Kids, so Remote is left alone.
            detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, news);
            waitFor(() -> playlists.listView.getAdapter().getCount() == 1);
            assertEquals("Remote", text("SELECT name FROM wizard_playlists WHERE _id=" + playlists.listView.getAdapter().getItemId(0)));

            // A second EPG row, Zone, copies the existing row's id_source, so the EPG page lists
            // two sources.
            LazyIPTVApplication.getInstance().getSourceDatabase().database.execSQL("INSERT INTO wizard_epg (id_source, name, url, comment, shift, epg_group)"
                    + " SELECT id_source, 'Zone', 'http://127.0.0.1/zone.xml', '', 5, '' FROM wizard_epg");
            ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(1);
            // Moving the pager and idling creates the EPG page's fragment; reloadData then picks
            // up the inserted row.
            ShadowLooper.idleMainLooper();
            final WizardEpgFragment epgs = page(detail, WizardEpgFragment.class);
            epgs.reloadData();
            waitFor(() -> epgs.listView.getAdapter() != null && epgs.listView.getAdapter().getCount() == 2);
            epgs.listView.performItemClick(null, 0, 0);
            // drawing the next row while the dialog is open adds the tapped one all the same
            epgs.listView.getAdapter().getView(1, null, epgs.listView);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Confirming adds Guide as an active tvprogram_source row with shift 2 in the program
            // database and shows the wizard_epg_was_added toast.
            ShadowLooper.idleMainLooper();
            assertEquals(detail.getString(R.string.wizard_epg_was_added), ShadowToast.getTextOfLatestToast());
            assertEquals("2", AppUtils.queryString(LazyIPTVApplication.getInstance().getProgramManager().database,
                    "SELECT shift FROM tvprogram_source WHERE name='Guide' AND url='http://127.0.0.1/guide.xml' AND is_active=1", null));
        }
    }

    /**
     * Finds a pager page among the detail's fragments by class, failing if that page was not
     * created.
     */
    static <T extends Fragment> T page(ActivityWizardDetal detail, Class<T> cls) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return cls.cast(f);
        throw new AssertionError("no " + cls.getSimpleName());
    }

    @Test
    public void startChecksStaleWizardAndNotifiesChange() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.put("/test.liwizard", wizardXml("Test wizard", "http://127.0.0.1/remote.m3u"));
            // The check stores this header in the lastmodifed column.
            server.setLastModified("/test.liwizard", "Tue, 01 Dec 2026 10:00:00 GMT");
            Context app = RuntimeEnvironment.getApplication();
            long now = System.currentTimeMillis();
            // One source was updated 48 hours ago and one 2 hours ago, with set_lastrun one hour
            // ago; only the first is more than 12 hours older than the last run (47 hours against
            // 1), so only it gets a check.
            final long id = LazyIPTVApplication.getInstance().getSourceDatabase().insertSource("1", "Test wizard", url, "", now - 48 * 3600000L);
            LazyIPTVApplication.getInstance().getSourceDatabase().insertSource("1", "Fresh wizard", url + "?fresh", "", now - 2 * 3600000L);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("set_lastrun", now - 3600000L).commit();

            // Starting ActivityMain queues the checks; every started service is drained, and only
            // the WizardCheckService intents are kept.
            Robolectric.buildActivity(ActivityMain.class).setup();
            List<Intent> checks = new ArrayList<>();
            for (Intent i; (i = shadowOf((android.app.Application) app).getNextStartedService()) != null; )
                if (WizardCheckService.class.getName().equals(i.getComponent().getClassName())) checks.add(i);
            assertEquals("only the source updated over 12 hours before the last run", 1, checks.size());
            Intent check = checks.get(0);
            assertEquals(id, check.getLongExtra("id", 0));
            // The check runs on this thread; the header it reads leads to needupdate being set on
            // the source.
            Robolectric.buildIntentService(WizardCheckService.class, check).get().onHandleIntent(check);
            waitFor(() -> count("SELECT count(*) FROM wizard_source WHERE needupdate=1") == 1);
            assertEquals("Tue, 01 Dec 2026 10:00:00 GMT", text("SELECT lastmodifed FROM wizard_source"));

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's content intent opens ActivityWizardDetal with the checked
            // source's id as id_source.
            waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(ActivityWizardDetal.class.getName(), opens.getComponent().getClassName());
            assertEquals(id, opens.getLongExtra("id_source", 0));
        }
    }
}
