/*
 * Runs reminders end to end under Robolectric. Rows reach the reminders table through the channel
 * guide, through Reminder.addReminder, or through a bare save. Each test then checks the table
 * with count, the next alarm through the shadow alarm manager, and the screens that react to it.
 * The alarm's PendingIntent is sent by hand in place of the system firing it, and the boot
 * broadcast is sent the same way. Dialogs are confirmed with clickOk, which also idles the main
 * looper, so the click's database and alarm work has run before the asserts.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;

/** Reminders: set from the channel guide, listed from the drawer, fired by the alarm, rescheduled at boot. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * Both fields are set anew by setUp before each test.
     */
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shadow records every alarm the code sets, so peekNextScheduledAlarm and
        // getNextScheduledAlarm can read the alarm a step left behind.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The reminders table lives in the application's LazyIptvDatabase, not in the programme
     * guide's database.
     */
    private static SQLiteDatabase reminders() {
        return LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
    }

    /**
     * The condition is pasted into the SQL as it is, so it must be valid SQL; count("1") counts
     * every row, and count("program='News'") counts only that title.
     */
    private static int count(String where) {
        Cursor c = reminders().rawQuery("SELECT count(*) FROM reminders WHERE " + where, null);
        // A count(*) query always returns one row, so moveToFirst cannot come up empty here.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Clicks the positive button of the most recent dialog, then runs the work the click posted to
     * the main looper.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes alternating key and value arguments and stores every value as text through
     * String.valueOf, so values("is_active", 1) puts "1"; it needs an even number of arguments.
     */
    private static ContentValues values(Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        return cv;
    }

    @Test
    public void channelGuideSetsAndRemovesReminderWithItsAlarm() throws Exception {
        // The guide's source, channel and programme tables are in the program manager's database.
        SQLiteDatabase tv = LazyIPTVApplication.getInstance().getProgramManager().database;
        long source = tv.insert("tvprogram_source", null, values("name", "Test EPG", "is_active", 1));
        tv.insert("tvprogram_channels", null, values("id_source", source, "id_channel", "c1", "name", "BBC One",
                "base_id_channel", "bbcone"));
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        long now = System.currentTimeMillis();
        // One day tab lists both shows only if they start on one day: near midnight, wait for the next day.
        while (!day.format(now - 2000).equals(day.format(now + 60000))) {
            // Polls every half second until both start times fall on the same calendar day.
            Thread.sleep(500);
            now = System.currentTimeMillis();
        }
        // "Early" started two seconds ago and is already over, while "News" starts one minute from
        // now; this gives one case that cannot get a reminder and one that can.
        tv.insert("tvprogram_program", null, values("id_source", source, "id_channel", "c1", "title", "Early",
                "time_start", now - 2000, "time_end", now - 1000));
        tv.insert("tvprogram_program", null, values("id_source", source, "id_channel", "c1", "title", "News",
                "time_start", now + 60000, "time_end", now + 61000));

        // as LazyIPTVApplication.openChannel opens a channel's guide
        ActivityEPGChannel guide = Robolectric.buildActivity(ActivityEPGChannel.class, new Intent(app, ActivityEPGChannel.class)
                .putExtra("id_source", source).putExtra("id_channel", "c1").putExtra("shift", 0)).setup().get();
        // Lets the guide load its programmes into the list before the count is read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) guide.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Position 1 is the upcoming programme; the tap opens a confirmation dialog.
        list.performItemClick(null, 1, 0);
        clickOk();
        // The row copies the channel's base id, its name, the title and the exact start time.
        assertEquals(1, count("base_id_channel='bbcone' AND channel='BBC One' AND program='News' AND time_start=" + (now + 60000)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for the programme's start, now + 60000 ms.
        assertEquals(now + 60000, alarm.triggerAtTime);
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a programme already begun: the toast, no row
        list.performItemClick(null, 0, 0);
        clickOk();
        assertEquals(app.getString(R.string.reminder_notpossible), ShadowToast.getTextOfLatestToast());
        // Every row is counted, and there is still only the one from before.
        assertEquals(1, count("1"));

        // the row with the reminder asks to remove it; the alarm goes with the last reminder
        list.performItemClick(null, 1, 0);
        clickOk();
        assertEquals(0, count("1"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void drawerListsRemindersAndATapRemovesOne() {
        long now = System.currentTimeMillis();
        // Two reminders, one and two hours ahead; the second has an empty base id.
        Reminder.addReminder(app, "bbcone", "BBC One", "News", now + 3600000, now + 7200000);
        Reminder.addReminder(app, "", "Local TV", "Film", now + 7200000, now + 9000000);
        // The launcher intent starts ActivityMain the way the home screen does.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // The reminders row's info text shows how many reminders are stored.
        int row = drawerRow(drawer);
        assertEquals("2", ((DrawerItem) drawer.getAdapter().getItem(row)).getInfo());

        drawer.performItemClick(null, row, drawer.getAdapter().getItemId(row));
        // Advances the main looper's clock by 300 ms so that delayed work posted by the drawer
        // click runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof RemindersFragment);
        ListView list = (ListView) shown.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Position 0 is the earlier reminder, News; the tap asks for confirmation before removing
        // it.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        clickOk();
        assertEquals(0, count("program='News'"));
        assertEquals(1, list.getAdapter().getCount());
        // The drawer row is looked up again, because the drawer's count refreshes after the
        // removal.
        assertEquals("1", ((DrawerItem) drawer.getAdapter().getItem(drawerRow(drawer))).getInfo());

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        clickOk();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.alertMessage).getVisibility());
        // With no reminders left, the drawer drops the row and drawerRow returns -1.
        assertEquals(-1, drawerRow(drawer));
    }

    /**
     * Finds the reminders row by its title text and returns -1 when no row matches.
     */
    private static int drawerRow(ListView drawer) {
        String title = RuntimeEnvironment.getApplication().getString(R.string.modeReminders);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(((DrawerItem) drawer.getAdapter().getItem(i)).getTitle())) return i;
        }
        return -1;
    }

    @Test
    public void alarmPostsNotificationWithLogoAndItsTapFindsTheChannel() throws Exception {
        // Try-with-resources closes the local HTTP server even when an assert fails.
        try (TestHttpServer server = new TestHttpServer()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A blank 16x16 PNG is served as the channel logo; put returns the URL it is reachable
            // at.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            String logo = server.put("/bbcone.png", png.toByteArray());
            // The logo URL goes on the catalogue row whose id matches the first reminder's base
            // id, so the notification can find it.
            LazyIPTVApplication.getInstance().getChannelInfo().getDatabase()
                    .execSQL("UPDATE channels SET logo_url=? WHERE id_channel='bbcone'", new Object[]{logo});
            long now = System.currentTimeMillis();
            Reminder.addReminder(app, "bbcone", "BBC One", "News", now + 3600000, now + 7200000);
            Reminder.addReminder(app, "", "Regio Plus", "Film", now + 7200000, now + 9000000);
            // Ordering by start time puts News first and Film second, giving their _id values.
            Cursor c = reminders().rawQuery("SELECT _id FROM reminders ORDER BY time_start", null);
            c.moveToFirst();
            int id = c.getInt(0);
            c.moveToNext();
            int lastId = c.getInt(0);
            c.close();

            // getNextScheduledAlarm removes the alarm from the shadow's list, unlike peek; sending
            // it runs ReminderReceiver.
            alarms.getNextScheduledAlarm().operation.send();
            ShadowLooper.idleMainLooper();
            assertEquals(0, count("program='News'"));
            // After firing, the receiver deletes the fired reminder and sets the alarm for the
            // next one, now + 7200000.
            assertEquals(now + 7200000, alarms.peekNextScheduledAlarm().triggerAtTime);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is posted under the reminder's _id.
            Notification n = shadowOf(nm).getNotification(id);
            assertNotNull(n);
            assertEquals("BBC One", n.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(n.extras.getString(Notification.EXTRA_TEXT).endsWith(" News"));
            System.gc(); // Picasso holds a Target only weakly
            // The logo loads in the background, so this polls up to 100 times, sleeping 50 ms and
            // advancing the looper 250 ms each round, until the large icon appears.
            for (int i = 0; i < 100 && shadowOf(nm).getNotification(id).getLargeIcon() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
            n = shadowOf(nm).getNotification(id);
            assertNotNull(n.getLargeIcon());

            n.contentIntent.send();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityFindChannel.class.getName(), open.getComponent().getClassName());
            assertEquals("bbcone", open.getStringExtra("baseidchannel"));
            // The channel extra holds the core name that ChannelInfo derives from the channel's
            // name, not the raw name.
            assertEquals(LazyIPTVApplication.getInstance().getChannelInfo().toCoreName("BBC One"), open.getStringExtra("channel"));

            // the last one, of a channel without catalogue id: no logo, no id in the tap, no alarm left
            alarms.getNextScheduledAlarm().operation.send();
            ShadowLooper.idleMainLooper();
            assertEquals(0, count("1"));
            assertNull(alarms.peekNextScheduledAlarm());
            Notification last = shadowOf(nm).getNotification(lastId);
            assertEquals("Regio Plus", last.extras.getString(Notification.EXTRA_TITLE));
            Intent find = shadowOf(last.contentIntent).getSavedIntent();
            assertFalse(find.hasExtra("baseidchannel"));

            // its tap finds the playlist item by the name's core name and plays it
            LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
            // Two items are added, and the search is expected to match only one of them.
            long list = db.insertPlaylist("Local", 1, "http://127.0.0.1/local.m3u", false, false, now, 12);
            db.insertPlaylistItem(list, "", "Stadtkanal Nord", "http://127.0.0.1/nord.m3u8", "", -1, 0, 0, 0);
            db.insertPlaylistItem(list, "", "Regio Plus", "http://127.0.0.1/regio.m3u8", "", -1, 0, 0, 0);
            ActivityFindChannel found = Robolectric.buildActivity(ActivityFindChannel.class, find).setup().get();
            final ListView items = (ListView) found.findViewById(R.id.list);
            EpgTest.await(() -> items.getAdapter().getCount() == 1);
            EpgTest.click(items, 0);
            Intent player = shadowOf(found).getNextStartedActivity();
            // The player activity gets the stream intent wrapped in EXTRA_INTENT, and its data is
            // the matching item's URL.
            assertEquals("http://127.0.0.1/regio.m3u8", ((Intent) player.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        }
    }

    @Test
    public void bootReschedulesTheNextReminderAndAutostartsTheApp() {
        long now = System.currentTimeMillis();
        // save writes the row without setting an alarm, as the following null check shows.
        new Reminder("bbcone", "BBC One", "News", now + 3600000, now + 7200000).save();
        assertNull(alarms.peekNextScheduledAlarm());

        // The boot broadcast reads the stored reminders and sets the alarm for the earliest.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(now + 3600000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // With autostart off, boot starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("set_autostart", true).commit();
        // The preference is written first and the settings reloaded, so the receiver sees
        // autostart on.
        LazyIPTVApplication.getInstance().getSettings().load();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), start.getComponent().getClassName());
        // A start from a broadcast receiver has no activity task, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
