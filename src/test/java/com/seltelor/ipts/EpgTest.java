/*
 * Robolectric tests of the TV programme side: EPG sources, XMLTV import from plain, gzip, zip and
 * local files, the channel guide with its day tabs and reminders, show search, channel search, and
 * packing the programme database. xmltv builds a feed from feed(), with times relative to now, the
 * minute fixed when the test instance is created; importAtStart serves that feed from
 * TestHttpServer as the default source, starts ActivityMain and runs the download it requested.
 * Robolectric does not run started services or activities itself, so helpers build them from the
 * recorded intents and return results through receiveResult. Loaders and other background work are
 * awaited by await, which polls a condition while idling the main looper.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** TV programme: sources, XMLTV import, channel guide, find a TV show, find a channel, pack the database. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {

    /**
     * One minute in milliseconds; all feed times are whole minutes from now.
     */
    static final long MIN = 60000L;
    /**
     * The date form the guide uses to name its day tabs, so dayOf results compare directly with
     * those names.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Fixed once per test instance, so every time in the feed and every expectation uses the same
     * minute.
     */
    final long now = thisMinute();
    ActivityMain main;

    // ---- helpers ----

    /** The current minute; in a day's last minute it waits for the next day, so that a test keeps one "today". */
    static long thisMinute() {
        // If now and one minute later fall on different dates, this is the last minute of the day:
        // it sleeps 1 s and checks again, so the feed and the checks see one "today".
        while (!DAY.format(System.currentTimeMillis()).equals(DAY.format(System.currentTimeMillis() + MIN)))
            LockSupport.parkNanos(1000000000L);
        // Rounds down to the minute, e.g. 12:34:56.789 becomes 12:34:00.000, matching the
        // whole-minute times that xmltv writes.
        return System.currentTimeMillis() / MIN * MIN;
    }

    /** The local date of the given minute from now, as the guide's day tabs name it. */
    String dayOf(int minutes) {
        // For example, dayOf(24 * 60) is tomorrow's date, and dayOf(-15) can be yesterday's just
        // after midnight.
        return DAY.format(now + minutes * MIN);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper while real background threads (loaders, AsyncTasks) finish, 10 s at most. */
    static void await(Callable<Boolean> done) throws Exception {
        // At most 400 rounds of 25 ms, about 10 s; the final idle and assert make a timeout fail
        // with "timed out".
        for (int i = 0; i < 400 && !done.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        idle();
        assertTrue("timed out", done.call());
    }

    static SQLiteDatabase epgDb() {
        return LazyIPTVApplication.getInstance().getProgramManager().database;
    }

    static SQLiteDatabase appDb() {
        return LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
    }

    /**
     * Joins the columns with "|" and the rows with ";", e.g. two rows of two columns give
     * "a|b;c|d"; no rows give "".
     */
    static String text(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
            rows.add(row.toString());
        }
        c.close();
        return String.join(";", rows);
    }

    void startMain() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
    }

    /**
     * Finds the drawer row by title, ignoring case, clicks it and advances the main looper 300 ms
     * so work the drawer posts with a delay runs; an unknown title fails the test.
     */
    void drawer(int titleRes) {
        ListView d = (ListView) main.findViewById(R.id.drawer_list);
        String title = main.getString(titleRes);
        for (int i = 0; i < d.getAdapter().getCount(); i++) {
            if (((DrawerItem) d.getAdapter().getItem(i)).getTitle().equalsIgnoreCase(title)) {
                click(d, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /**
     * Passes the row's real view and id, so listeners that read either one get the values a real
     * tap would give.
     */
    static void click(ListView list, int pos) {
        ListAdapter a = list.getAdapter();
        list.performItemClick(a.getView(pos, null, list), pos, a.getItemId(pos));
        idle();
    }

    /**
     * Returns the first row whose text starts with the given prefix, so a shortened name such as
     * "[ExUSSR]" finds the full title.
     */
    static int row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(textId)).getText().toString().startsWith(text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first search that returns the first view of the type, the root itself included, or
     * null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the row of the list inside the dialog on screen (presets, chooser). */
    static void pickInDialog(int pos) {
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), pos);
    }

    static void confirmDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The sources list loads through a loader on another thread; a non-null cursor means the first
     * load has arrived.
     */
    TVProgrammeFragment openSources() throws Exception {
        drawer(R.string.modeTVProgramm);
        final TVProgrammeFragment f = (TVProgrammeFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> f.adapter.getCursor() != null);
        return f;
    }

    /**
     * Waits for a cursor other than the old one, so a stale cursor that happens to have the right
     * row count is not taken as the new load.
     */
    static void reload(final TVProgrammeFragment f, final int rows) throws Exception {
        final Cursor old = f.adapter.getCursor();
        f.refreshState();
        await(() -> f.adapter.getCursor() != old && f.adapter.getCount() == rows);
    }

    /**
     * Opens the submenu of the row whose title starts with name and invokes the item, after
     * checking that the item is visible.
     */
    static void popup(TVProgrammeFragment f, String name, int itemId) {
        int pos = row(f.listView, R.id.title, name);
        f.adapter.getView(pos, null, f.listView).findViewById(R.id.submenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** Runs the EPGServiceDownload the app asked to start, as the system would. */
    static Intent runDownload() {
        // Takes the next started service, which must be EPGServiceDownload, and runs its
        // onHandleIntent on the test thread, so the import has finished when this returns.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EPGServiceDownload.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(EPGServiceDownload.class, intent).get().onHandleIntent(intent);
        return intent;
    }

    /** The feed's shows by channel and start: channel, start and end in minutes from now, title. */
    static Object[][] feed(String tag) {
        return new Object[][]{
                {"c1", -15, -5, "Breakfast"}, {"c1", -5, 5, "Doctor Who"}, {"c1", 5, 15, "Match of the Day"},
                {"c1", 15, 25, "Late Film"}, {"c1", 24 * 60, 24 * 60 + 30, "Tomorrow Show"}, {"c2", -5, 25, "World Report " + tag}};
    }

    String xmltv(String tag) {
        // XMLTV time stamps with a zone offset, e.g. "20240101120000 +0000"; Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"t\">\n"
                + "<channel id=\"c1\"><display-name lang=\"en\">BBC One</display-name><icon src=\"http://127.0.0.1/bbc_48.png\"/></channel>\n"
                + "<channel id=\"c2\"><display-name>CNN International</display-name></channel>\n");
        for (Object[] p : feed(tag)) {
            // Each show's start and stop are now plus its minutes, e.g. Doctor Who starts at now -
            // 5 * MIN.
            s.append("<programme start=\"").append(f.format(now + (Integer) p[1] * MIN)).append("\" stop=\"")
                    .append(f.format(now + (Integer) p[2] * MIN)).append("\" channel=\"").append(p[0]).append("\">")
                    .append("<title lang=\"en\">").append(p[3]).append("</title><category>News</category><desc>About ")
                    .append(p[3]).append("</desc></programme>\n");
        }
        return s.append("</tv>\n").toString();
    }

    /** A default source on TestHttpServer, imported at the app's start as the app does. */
    long importAtStart(TestHttpServer server) {
        // The source is inserted as the default; the download the app starts is expected to name
        // this source's id.
        EpgPresets.insertSource(epgDb(), "Test guide", server.put("/epg.xml", xmltv("plain")), "", 1, 1, 0);
        long id = LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId();
        startMain();
        // Starting ActivityMain requests the download of the default source, which runs here and
        // returns its intent.
        assertEquals(id, runDownload().getLongExtra("id_source", 0));
        return id;
    }

    // ---- jobs ----

    @Test
    public void sourcesAddPresetEditDefaultActiveDeleteAndBusyBox() throws Exception {
        startMain();
        TVProgrammeFragment f = openSources();
        // With no sources, the empty message is shown.
        assertEquals(View.VISIBLE, f.emptyMessage.getVisibility());
        // D-pad right with no row selected opens nothing
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(f.listView, "mListenerInfo"), "mOnKeyListener");
        // Returning false means the key was not consumed: with no row selected, D-pad right opens
        // nothing.
        assertFalse(keys.onKey(f.listView, KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));

        shadowOf(main).clickMenuItem(R.id.im_add);
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        // The edit screen is built from the intent the fragment started, then saved.
        ActivityEditEPG edit = Robolectric.buildActivity(ActivityEditEPG.class, add.intent).setup().get();
        edit.nameEdit.setText("My guide");
        edit.urlEdit.setText("http://127.0.0.1/guide.xml");
        edit.shiftSpinner.setSelection(14);
        idle();
        edit.findViewById(R.id.save).performClick();
        assertTrue(edit.isFinishing());
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, null);
        reload(f, 1);
        // The first source added is stored as default and active (use_default 1, is_active 1).
        assertEquals("My guide|http://127.0.0.1/guide.xml|1|1|2", text(epgDb(), "SELECT name,url,use_default,is_active,shift FROM tvprogram_source"));

        shadowOf(main).clickMenuItem(R.id.im_add_preset);
        // Row 0 of the preset dialog adds the TeleGuide preset; as a second source it is not made
        // default.
        pickInDialog(0);
        reload(f, 2);
        assertEquals("[ExUSSR] TeleGuide.info|0", text(epgDb(), "SELECT name,use_default FROM tvprogram_source WHERE url LIKE '%teleguide%'"));

        popup(f, "My guide", R.id.im_edit);
        ShadowActivity.IntentForResult change = shadowOf(main).getNextStartedActivityForResult();
        edit = Robolectric.buildActivity(ActivityEditEPG.class, change.intent).setup().get();
        assertEquals("My guide", edit.nameEdit.getText().toString());
        // The edit screen reloads the saved values, including shift spinner position 14.
        assertEquals(14, edit.shiftSpinner.getSelectedItemPosition());
        edit.nameEdit.setText("Renamed guide");
        edit.findViewById(R.id.save).performClick();
        shadowOf(main).receiveResult(change.intent, Activity.RESULT_OK, null);
        reload(f, 2);

        // Making the preset the default clears the flag on My guide; deactivating Renamed guide
        // sets its is_active to 0.
        popup(f, "[ExUSSR]", R.id.im_setdefault);
        popup(f, "Renamed guide", R.id.im_setnoactitve);
        reload(f, 2);
        assertEquals("Renamed guide|0|0;[ExUSSR] TeleGuide.info|1|1",
                text(epgDb(), "SELECT name,use_default,is_active FROM tvprogram_source ORDER BY _id"));
        View renamed = f.adapter.getView(row(f.listView, R.id.title, "Renamed"), null, f.listView);
        // An inactive source's title is drawn struck through.
        assertTrue((((TextView) renamed.findViewById(R.id.title)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Deleting the default source makes the remaining one the default.
        popup(f, "[ExUSSR]", R.id.im_delete);
        confirmDialog();
        // The delete runs off the main thread, so the table is polled until only Renamed guide is
        // left and has become the default.
        await(() -> text(epgDb(), "SELECT name,use_default FROM tvprogram_source").equals("Renamed guide|1"));

        // While a source loads, the list gives way to the busy box.
        EPGServiceDownload service = Robolectric.buildIntentService(EPGServiceDownload.class).get();
        long id = LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId();
        // With -1L the fragment hides the list and shows the busy box; -2L below hides the box
        // again.
        service.updateSource(id, -1L, 0, 0);
        idle();
        assertEquals(View.VISIBLE, f.messageBox.getVisibility());
        assertEquals(View.GONE, f.listView.getVisibility());
        service.updateSource(id, -2L, 0, 0);
        idle();
        assertEquals(View.GONE, f.messageBox.getVisibility());
    }

    @Test
    public void updateFromUrlPlainGzipZipAtStartAndFromFile() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            long id = importAtStart(server);
            // The expected rows show the catalogue id built from the display name ("BBC One" to
            // bbcone, "CNN International" to cnninternational) and the _48 icon stored as _96; c2
            // has no icon, so its field is empty.
            assertEquals("c1|BBC One|bbcone|http://127.0.0.1/bbc_96.png;c2|CNN International|cnninternational|",
                    text(epgDb(), "SELECT id_channel,name,base_id_channel,icon FROM tvprogram_channels WHERE id_source=" + id + " ORDER BY 1"));
            // 6 shows: the earliest starts at now - 15 min, the latest (Tomorrow Show) at now +
            // 1440 min.
            assertEquals("6|" + (now - 15 * MIN) + "|" + (now + 24 * 60 * MIN),
                    text(epgDb(), "SELECT count(*),min(time_start),max(time_start) FROM tvprogram_program"));
            assertEquals("Doctor Who|News|About Doctor Who|" + (now + 5 * MIN),
                    text(epgDb(), "SELECT title,category,desc,time_end FROM tvprogram_program WHERE id_channel='c1' AND time_start=?", String.valueOf(now - 5 * MIN)));
            // The source row records the span of start times: its time_end is the latest start,
            // now + 1440, not Tomorrow Show's end at now + 1470.
            assertEquals((now - 15 * MIN) + "|" + (now + 24 * 60 * MIN),
                    text(epgDb(), "SELECT time_start,time_end FROM tvprogram_source WHERE lastupdate>0"));

            TVProgrammeFragment f = openSources();
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(xmltv("gzip").getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The zip puts a text entry first; the expected World Report zip title shows that
            // guide.xml was read.
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("readme.txt"));
                out.write("x".getBytes());
                out.putNextEntry(new ZipEntry("guide.xml"));
                out.write(xmltv("zip").getBytes(StandardCharsets.UTF_8));
            }
            // Each body replaces the one served at the same URL before an update from the source's
            // popup.
            for (Object[] body : new Object[][]{{gz.toByteArray(), "gzip"}, {zip.toByteArray(), "zip"}}) {
                server.put("/epg.xml", (byte[]) body[0]);
                popup(f, "Test guide", R.id.im_update);
                runDownload();
                // The counts stay at 2 channels and 6 shows after each update, so an update
                // replaces the source's rows rather than adding to them.
                assertEquals("2|6|World Report " + body[1], text(epgDb(), "SELECT (SELECT count(*) FROM tvprogram_channels),"
                        + "(SELECT count(*) FROM tvprogram_program), (SELECT title FROM tvprogram_program WHERE id_channel='c2')"));
            }

            // A feed that does not parse keeps the previous rows and marks the source failed.
            server.put("/epg.xml", "<tv><programme channel=\"c1\"><title>broken");
            popup(f, "Test guide", R.id.im_update);
            runDownload();
            // lastupdate -2 marks the failure, while the 6 shows from the zip import stay.
            assertEquals("-2|6|World Report zip", text(epgDb(), "SELECT lastupdate,(SELECT count(*) FROM tvprogram_program),"
                    + "(SELECT title FROM tvprogram_program WHERE id_channel='c2') FROM tvprogram_source"));
            reload(f, 1);
            View row = f.adapter.getView(0, null, f.listView);
            // A failed source's row shows the error text in place of the last update time.
            assertEquals(main.getString(R.string.tvcursoradapter_errorupdate), ((TextView) row.findViewById(R.id.lastupdate)).getText().toString());

            // From a local file chosen in the picker.
            File dir = Environment.getExternalStorageDirectory();
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "guide.xmltv"))) {
                out.write(xmltv("file").getBytes(StandardCharsets.UTF_8));
            }
            popup(f, "Test guide", R.id.im_update_from_file);
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            ActivitySelectFile picker = Robolectric.buildActivity(ActivitySelectFile.class, pick.intent).setup().get();
            ListView files = (ListView) picker.findViewById(R.id.list);
            // Row 0 opens the first storage root; the file is then chosen by name, which finishes
            // the picker with RESULT_OK.
            click(files, 0);
            click(files, row(files, R.id.filename, "guide.xmltv"));
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            // A file import carries the chosen path in the "file" extra of the download intent.
            assertEquals(new File(dir, "guide.xmltv").getPath(), runDownload().getStringExtra("file"));
            assertEquals("6|World Report file", text(epgDb(), "SELECT (SELECT count(*) FROM tvprogram_program),"
                    + "(SELECT title FROM tvprogram_program WHERE id_channel='c2') FROM tvprogram_source WHERE lastupdate>0"));

            // Clean empties the source and marks it not loaded.
            popup(f, "Test guide", R.id.im_clean);
            confirmDialog();
            // Clean runs off the main thread; afterwards lastupdate and time_start are 0 and no
            // shows or channels remain.
            await(() -> text(epgDb(), "SELECT lastupdate,time_start,(SELECT count(*) FROM tvprogram_program),"
                    + "(SELECT count(*) FROM tvprogram_channels) FROM tvprogram_source").equals("0|0|0|0"));
        }
    }

    /** A remote's OK key on a list row: ListView clicks with the row id it kept, the adapter's cursor left where drawing put it. */
    static void pressOk(ListView list, int pos) {
        // The id is read before drawing. Drawing the last row then moves the adapter's cursor, and
        // the click passes no view, so the handler must go by the position and id it is given.
        long id = list.getItemIdAtPosition(pos);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        list.performItemClick(null, pos, id);
        idle();
    }

    /** The show list of the guide's tab for the given date. */
    static ListView dayList(ActivityEPGChannel guide, String date) {
        // Each tab page is a ProgramFragments whose date field holds the tab's day.
        for (Fragment page : guide.getSupportFragmentManager().getFragments())
            if (date.equals(((ProgramFragments) page).date)) return ((ProgramFragments) page).listView;
        throw new AssertionError("no tab " + date);
    }

    /** The feed's titles holding text of shows starting today, by channel and start. */
    List<String> today(String text) {
        // Keeps feed titles whose start falls on today and whose lowercased title holds text, in
        // feed order; e.g. today("o") gives Doctor Who, Match of the Day and World Report plain,
        // but not Tomorrow Show, which starts tomorrow.
        List<String> titles = new ArrayList<>();
        for (Object[] p : feed("plain"))
            if (dayOf((Integer) p[1]).equals(dayOf(0)) && ((String) p[3]).toLowerCase().contains(text)) titles.add((String) p[3]);
        return titles;
    }

    static List<String> shows(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.show)).getText().toString());
        return titles;
    }

    @Test
    public void guideListsChannelsWithDayTabsOnAirMarkAndTapTogglesReminder() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            long id = importAtStart(server);
            TVProgrammeFragment f = openSources();
            // Tapping a source opens ActivityEPG for that source's id.
            click(f.listView, 0);
            Intent epg = shadowOf(main).getNextStartedActivity();
            assertEquals(id, epg.getLongExtra("id_source", 0));
            final ActivityEPG channels = Robolectric.buildActivity(ActivityEPG.class, epg).setup().get();
            await(() -> channels.adapter.getCursor() != null);
            View bbc = channels.list.getAdapter().getView(0, null, channels.list);
            assertEquals("BBC One", ((TextView) bbc.findViewById(R.id.name)).getText().toString());
            // The channel row ends with the show airing now, Doctor Who (-5 to 5).
            assertTrue(((TextView) bbc.findViewById(R.id.tvprogram)).getText().toString().endsWith(" Doctor Who"));

            click(channels.list, 0);
            ActivityEPGChannel guide = Robolectric.buildActivity(ActivityEPGChannel.class,
                    shadowOf(channels).getNextStartedActivity()).setup().get();
            idle();
            assertEquals("BBC One", guide.getSupportActionBar().getTitle().toString());
            // One tab per day a show starts on, opened on today; near midnight the shows fall on two or three days.
            assertEquals(new HashSet<>(Arrays.asList(dayOf(-15), dayOf(-5), dayOf(5), dayOf(15), dayOf(24 * 60))).size(),
                    ((TabLayout) guide.findViewById(R.id.tabs)).getTabCount());
            assertEquals(dayOf(0), guide.dates.get(guide.viewPager.getCurrentItem()));
            ListView list = dayList(guide, dayOf(-5));
            View onAir = list.getAdapter().getView(row(list, R.id.title, "Doctor Who"), null, list);
            // The on-air row is painted with the current theme's accent color.
            assertEquals(ThemeResources.accentColors[LazyIPTVApplication.getInstance().getSettings().theme],
                    ((ColorDrawable) onAir.getBackground()).getColor());

            list = dayList(guide, dayOf(5));
            int match = row(list, R.id.title, "Match of the Day");
            // OK on a future show asks to set a reminder; confirming stores it with its catalogue
            // id, channel, title and start.
            pressOk(list, match);
            confirmDialog();
            assertEquals("bbcone|BBC One|Match of the Day|" + (now + 5 * MIN),
                    text(appDb(), "SELECT base_id_channel,channel,program,time_start FROM reminders"));
            assertEquals(View.VISIBLE, list.getAdapter().getView(match, null, list).findViewById(R.id.reminter).getVisibility());
            // The same press on a show that has a reminder removes it after confirmation.
            pressOk(list, match);
            confirmDialog();
            assertEquals("", text(appDb(), "SELECT program FROM reminders"));
        }
    }

    @Test
    public void findTvShowFiltersByTimeOrderAndTextThenOffersReminderChannelGuide() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            importAtStart(server);
            drawer(R.string.fing_tvshow);
            ActivityFindTVShow find = Robolectric.buildActivity(ActivityFindTVShow.class, shadowOf(main).getNextStartedActivity()).setup().get();
            final ListView list = (ListView) find.findViewById(R.id.list);
            // By default, only shows that have not ended are listed, by start time: Breakfast
            // ended at -5 and is left out.
            final List<String> fromNow = Arrays.asList("Doctor Who", "World Report plain", "Match of the Day", "Late Film", "Tomorrow Show");
            await(() -> shows(list).equals(fromNow));

            ((Spinner) find.findViewById(R.id.spinner_time)).setSelection(0);
            await(() -> shows(list).size() == 6 && shows(list).get(0).equals("Breakfast"));
            ((Spinner) find.findViewById(R.id.spinner_time)).setSelection(2);
            ((Spinner) find.findViewById(R.id.spinner_order)).setSelection(1);
            // Time choice 2 with order 1 gives today's shows in feed order, channel by channel and
            // then by start.
            await(() -> shows(list).equals(today("")));
            SearchView search = (SearchView) ((Toolbar) find.findViewById(R.id.toolbar)).getMenu().findItem(R.id.im_search).getActionView();
            search.setQuery("o", true);
            await(() -> shows(list).equals(today("o")));
            ((Spinner) find.findViewById(R.id.spinner_time)).setSelection(1);
            final List<String> fromNowWithO = Arrays.asList("Doctor Who", "Match of the Day", "Tomorrow Show", "World Report plain");
            // Time choice 1 again excludes ended shows but keeps tomorrow's, and order 1 still
            // groups by channel: the c1 shows with "o", then c2's World Report.
            await(() -> shows(list).equals(fromNowWithO));

            // The picks offered on a show: 0 reminder, 1 find the channel, 2 the channel's guide.
            click(list, 3);
            pickInDialog(1);
            Intent channel = shadowOf(find).getNextStartedActivity();
            assertEquals(ActivityFindChannel.class.getName(), channel.getComponent().getClassName());
            assertEquals("cnninternational", channel.getStringExtra("baseidchannel"));
            assertEquals("CNN International", channel.getStringExtra("channel"));
            click(list, 3);
            pickInDialog(2);
            Intent guide = shadowOf(find).getNextStartedActivity();
            // Pick 2 opens the guide for c2, passing the channel's row _id as "id".
            assertEquals(text(epgDb(), "SELECT _id FROM tvprogram_channels WHERE id_channel='c2'"), String.valueOf(guide.getLongExtra("id", 0)));
            search.setQuery("match", true);
            await(() -> shows(list).equals(Collections.singletonList("Match of the Day")));
            click(list, 0);
            // Pick 0 on Match of the Day sets a reminder, and the row then shows the reminder
            // mark.
            pickInDialog(0);
            assertEquals("bbcone|BBC One|Match of the Day", text(appDb(), "SELECT base_id_channel,channel,program FROM reminders"));
            assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.reminter).getVisibility());
        }
    }

    @Test
    public void findChannelFromDrawerSearchAndFromShowThenPlaysInOutsidePlayer() throws Exception {
        startMain();
        LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        long news = db.insertPlaylist("News", 1, "http://127.0.0.1/news.m3u", false, false, now, 12);
        long uk = db.insertPlaylist("UK", 1, "http://127.0.0.1/uk.m3u", false, false, now, 12);
        // The two bbcone items sit in different playlists under different names, so only a search
        // by catalogue id finds both.
        db.insertPlaylistItem(news, "cnninternational", "CNN", "http://127.0.0.1/cnn.m3u8", "", -1, 0, 0, 0);
        db.insertPlaylistItem(news, "bbcone", "BBC One HD", "http://127.0.0.1/bbc1hd.m3u8", "", -1, 0, 0, 0);
        db.insertPlaylistItem(uk, "bbcone", "BBC1 London", "http://127.0.0.1/bbc1.m3u8", "", -1, 0, 0, 0);

        drawer(R.string.channel_search);
        ActivityFindChannel find = Robolectric.buildActivity(ActivityFindChannel.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        SearchView search = (SearchView) ((Toolbar) find.findViewById(R.id.toolbar)).getMenu().findItem(R.id.im_search).getActionView();
        // The query matches only the CNN item, whose row also shows its playlist name.
        search.setQuery("cnn", true);
        final ListView list = (ListView) find.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        View cnn = list.getAdapter().getView(0, null, list);
        assertEquals("CNN", ((TextView) cnn.findViewById(R.id.name)).getText().toString());
        assertEquals("News", ((TextView) cnn.findViewById(R.id.playlist)).getText().toString());
        // Tapping a result plays it through a chooser, i.e. in an outside player.
        click(list, 0);
        Intent player = shadowOf(find).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, player.getAction());
        assertEquals("http://127.0.0.1/cnn.m3u8", ((Intent) player.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // From a show or a reminder: the channel's catalogue id finds items under other names too.
        Intent fromShow = new Intent(main, ActivityFindChannel.class).putExtra("baseidchannel", "bbcone").putExtra("channel", "BBC One");
        ActivityFindChannel found = Robolectric.buildActivity(ActivityFindChannel.class, fromShow).setup().get();
        final ListView items = (ListView) found.findViewById(R.id.list);
        await(() -> items.getAdapter().getCount() == 2);
        assertEquals("BBC One HD", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.name)).getText().toString());
        assertEquals("UK", ((TextView) items.getAdapter().getView(1, null, items).findViewById(R.id.playlist)).getText().toString());
    }

    @Test
    public void packDatabaseFromSettingsVacuumsTheProgrammeDatabase() throws Exception {
        startMain();
        // A new auto-vacuum mode is only applied to a database by VACUUM: it shows which file was packed.
        final SQLiteDatabase db = epgDb();
        // Picks the auto-vacuum mode the database does not have now, so the change is visible once
        // VACUUM applies it.
        final String mode = text(db, "PRAGMA auto_vacuum").equals("0") ? "1" : "0";
        db.execSQL("PRAGMA auto_vacuum=" + mode);
        // SQLite applies a change of auto_vacuum to an existing database only on VACUUM, so the
        // mode reads unchanged here.
        assertTrue(!text(db, "PRAGMA auto_vacuum").equals(mode));

        drawer(R.string.modeSetting);
        ActivityPreferenceFragment settings = Robolectric.buildActivity(ActivityPreferenceFragment.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment);
        Preference pack = fragment.findPreference("set_dbpack");
        // Another connection writing to the file makes VACUUM fail; lookups work again after it.
        SQLiteDatabase other = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        other.beginTransaction();
        other.execSQL("UPDATE tvprogram_source SET name=name");
        pack.getOnPreferenceClickListener().onPreferenceClick(pack);
        idle();
        confirmDialog();
        // The progress dialog closes once the attempt ends; the program manager must not remain
        // suspended after the failure.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(LazyIPTVApplication.getInstance().getProgramManager().isSuspended());
        // Ends the transaction without marking it successful, rolling back the no-op update and
        // releasing the lock.
        other.endTransaction();
        other.close();

        pack.getOnPreferenceClickListener().onPreferenceClick(pack);
        idle();
        confirmDialog();
        // The new auto_vacuum mode shows that VACUUM ran on the programme database, and the
        // manager is resumed afterwards.
        await(() -> text(db, "PRAGMA auto_vacuum").equals(mode) && !LazyIPTVApplication.getInstance().getProgramManager().isSuspended());
    }
}
