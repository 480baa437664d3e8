/*
 * Drives the settings screen through ActivityMain as a user would. openSettings takes the intent
 * ActivityMain starts and builds ActivityPreferenceFragment from it; leaveSettings presses up and
 * hands the result back. A RESULT_OK result makes ActivityMain finish and start itself again,
 * which followRestart plays out. freshStatics clears the application's static databases and
 * settings, so a later start behaves like a new process. Preferences change only through their
 * listeners, via choose, toggle and click, and dialogs are answered with pressButton or
 * typePassword. The main looper is idled after each step so that posted work has run before the
 * asserts.
 */
package com.seltelor.ipts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** Settings, backup and restore, rate, and parental control, each reached from ActivityMain as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The backup tests write into this folder, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * main and mainController follow the live ActivityMain and are replaced by followRestart.
     */
    ActivityMain main;
    ActivityController<ActivityMain> mainController;
    /**
     * Set by openSettings and read by leaveSettings, so a test must open settings before leaving
     * them.
     */
    Intent settingsIntent;
    ActivityController<ActivityPreferenceFragment> settings;

    /** A new process: the application's databases and settings, kept in static fields, are made anew. */
    static void freshStatics() throws Exception {
        // The names must match LazyIPTVApplication's static fields exactly, or getDeclaredField
        // throws NoSuchFieldException.
        for (String name : new String[] {"programManager", "lazyIptvDatabase", "sourceDatabase", "settings"}) {
            Field field = LazyIPTVApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            // A null target is allowed because the fields are static.
            field.set(null, null);
        }
    }

    static void idle() {
        // Runs all tasks due now on the main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Static because startMain is static; callers copy it right away, because the next startMain
     * overwrites it.
     */
    static ActivityController<ActivityMain> lastStarted;

    /** Starts the launcher activity as the host does, or with the given (restart) intent. */
    static ActivityMain startMain(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, post-create and resume, and makes it
        // visible.
        lastStarted = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        idle();
        return lastStarted.get();
    }

    /** Types digits on the latest password dialog's pad and presses OK. */
    static void typePassword(String digits) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] keys = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        // The digit indexes the key table, so '7' - '0' gives 7; only the characters 0 to 9 are
        // valid.
        for (char c : digits.toCharArray()) dialog.findViewById(keys[c - '0']).performClick();
        dialog.findViewById(R.id.ok).performClick();
        idle();
    }

    /**
     * which is one of the AlertDialog.BUTTON_ constants.
     */
    static void pressButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        main = startMain(null);
        // Keeps the first controller, so followRestart can later destroy this activity.
        mainController = lastStarted;
    }

    /** The drawer's settings row: ActivityMain starts ActivityPreferenceFragment for result 207. */
    SettingsFragment openSettings() {
        main.drawerActions.openSettings();
        // getNextStartedActivity takes the intent off the shadow's queue; Robolectric does not
        // launch it, so the test builds the activity itself.
        settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPreferenceFragment.class.getName(), settingsIntent.getComponent().getClassName());
        settings = Robolectric.buildActivity(ActivityPreferenceFragment.class, settingsIntent).setup();
        idle();
        // The preferences sit in the platform fragment manager, not the support one.
        return (SettingsFragment) settings.get().getFragmentManager().findFragmentById(R.id.fragment);
    }

    /** Leaves settings by the toolbar's up button; ActivityMain gets the result. Returns the result code. */
    int leaveSettings() {
        ActivityPreferenceFragment activity = settings.get();
        // A menu item with android.R.id.home acts as the toolbar's up button.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        int code = shadowOf(activity).getResultCode();
        // The result is delivered with the original intent, so ActivityMain sees the request code
        // it used.
        shadowOf(main).receiveResult(settingsIntent, code, shadowOf(activity).getResultIntent());
        idle();
        return code;
    }

    /**
     * ActivityMain restarted itself: it finished and started the launcher intent. The new one comes up, then the
     * system destroys the finished one, and the new one goes on working.
     */
    ActivityMain followRestart() {
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
        ActivityMain restarted = startMain(restart);
        // The finished activity is destroyed only after the new one is up, which is the order the
        // system uses.
        mainController.pause().stop().destroy();
        // Pausing and resuming again checks that the new activity keeps working after the old
        // one's teardown.
        lastStarted.pause().resume();
        idle();
        // From here on the restarted controller is the one to destroy at the next restart.
        mainController = lastStarted;
        return restarted;
    }

    static void click(SettingsFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the click listener directly, as a tap on the row would.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    static boolean accepts(Preference preference, Object value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // Without a listener every value is accepted; otherwise the listener's return value
        // decides, as in the framework.
        return listener == null || listener.onPreferenceChange(preference, value);
    }

    /** What a ListPreference's dialog does on a pick. */
    static void choose(SettingsFragment fragment, String key, String value) {
        ListPreference preference = (ListPreference) fragment.findPreference(key);
        // setValue skips the change listener, so the listener is asked first and a refusal leaves
        // the old value in place.
        if (accepts(preference, value)) preference.setValue(value);
    }

    /** What a CheckBoxPreference does on a tap. */
    static void toggle(SettingsFragment fragment, String key) {
        CheckBoxPreference preference = (CheckBoxPreference) fragment.findPreference(key);
        // The toggle flips the current state, so an unchecked box asks its listener about true.
        boolean value = !preference.isChecked();
        if (accepts(preference, value)) preference.setChecked(value);
        idle();
    }

    static int colorPrimary(android.content.Context context) {
        TypedValue value = new TypedValue();
        // The theme resolves colorPrimary to a color, and data holds that color value.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void themeChangeRestartsTheAppWithItAppliedAndOtherChangesDoNot() {
        SettingsFragment fragment = openSettings();
        // Without MX Player the default-player list has no MX entry.
        assertEquals(2, ((ListPreference) fragment.findPreference("set_video_default")).getEntries().length);
        choose(fragment, "set_font", "1");
        toggle(fragment, "set_clicableicon");
        toggle(fragment, "set_autostart");
        // These changes return RESULT_CANCELED, so ActivityMain does not restart.
        assertEquals(Activity.RESULT_CANCELED, leaveSettings());
        assertFalse(main.isFinishing());
        assertEquals(1, LazyIPTVApplication.getInstance().getSettings().font);
        // Toggling turned clickableIcon from on to off, as this assert shows.
        assertFalse(LazyIPTVApplication.getInstance().getSettings().clickableIcon);
        // autostart: the boot broadcast now opens the app
        new LazyIPTVBootReceiver().onReceive(main.getApplicationContext(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(ActivityMain.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());

        fragment = openSettings();
        // Theme 3 is compared below with Theme_BlueGray_Light, and start page 2 with
        // BookmarksFragment.
        choose(fragment, "set_theme", "3");
        choose(fragment, "set_onstart", "2");
        // A theme change returns RESULT_OK, which makes ActivityMain restart.
        assertEquals(Activity.RESULT_OK, leaveSettings());
        ActivityMain restarted = followRestart();
        assertEquals(colorPrimary(new ContextThemeWrapper(restarted.getApplicationContext(), R.style.Theme_BlueGray_Light)),
                colorPrimary(restarted));
        // The old and new colors must differ, or the theme check above would prove nothing.
        assertTrue(colorPrimary(restarted) != colorPrimary(main));
        assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof BookmarksFragment);
    }

    /** A start-page tile's title and the drawer's settings row, as the main screen shows them. */
    static TextView[] tileAndDrawerTitles(ActivityMain activity) {
        // The tile title comes from the first visible child of the start page's grid.
        RecyclerView tiles = (RecyclerView) activity.findViewById(R.id.recycler_view);
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        int row = 0;
        while (!activity.getString(R.string.modeSetting).equals(((DrawerItem) drawer.getAdapter().getItem(row)).getTitle())) row++;
        // getView builds a fresh row view with the fonts and styles the adapter applies.
        return new TextView[] {(TextView) tiles.getChildAt(0).findViewById(R.id.title),
                (TextView) drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.title)};
    }

    @Test
    public void fontSettingTwoStylesTaggedTextsWithAppFontsAndOneLeavesThemAlone() {
        // assertSame works because ViewHelper returns the same Typeface instance for the same
        // asset path.
        Typeface regular = ViewHelper.getTypeface(main, "fonts/RobotoCondensed-Regular.ttf");
        for (TextView text : tileAndDrawerTitles(main)) assertSame(regular, text.getTypeface());

        choose(openSettings(), "set_font", "1");
        leaveSettings();
        // Only a newly started activity applies the new font setting.
        for (TextView text : tileAndDrawerTitles(startMain(null))) assertNotSame(regular, text.getTypeface());
    }

    @Test
    public void channelSwitcherIsSwitchedOnOnlyOnceTheOverlayPermissionIsGranted() {
        SettingsFragment fragment = openSettings();
        // Without overlay permission, the listener refuses the change and opens the system's
        // overlay permission screen instead.
        toggle(fragment, "set_channelswitcher");
        CheckBoxPreference switcher = (CheckBoxPreference) fragment.findPreference("set_channelswitcher");
        assertFalse(switcher.isChecked());
        Intent permission = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Whatever result code comes back, the box is checked once overlay drawing is allowed.
        shadowOf(settings.get()).receiveResult(permission, Activity.RESULT_CANCELED, null);
        assertTrue(switcher.isChecked());
        assertTrue(prefs().getBoolean("set_channelswitcher", false));
    }

    @Test
    public void mxPlayerInstalledOffersItAsDefault() {
        // Installs a package with the free player's package name, so the settings count it as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(
                new android.content.pm.PackageInfo() {{ packageName = AppSettings.mxFreePackage; }});
        // load re-reads which players are installed before the settings screen builds its list.
        LazyIPTVApplication.getInstance().getSettings().load();
        ListPreference player = (ListPreference) openSettings().findPreference("set_video_default");
        assertEquals(3, player.getEntries().length);
        // With that player present, it gets a third entry, and "3" becomes the default value.
        assertEquals("3", player.getValue());
    }

    @Test
    public void backupToChosenFolderAndRestoreAfterConfirmation() throws Exception {
        LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        // Exists before the backup, so it must be present after the restore.
        db.insertPlaylist("Kept", 4, "", false, false, 0, 0);
        SettingsFragment fragment = openSettings();

        click(fragment, "set_backup");
        Intent pick = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ActivitySelectFile.class.getName(), pick.getComponent().getClassName());
        assertNotNull(pick.getStringExtra("action"));
        File folder = tmp.newFolder();
        // Answers the picker with a path extra, the way the folder picker returns a choice.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", folder.getPath()));
        File[] backups = folder.listFiles();
        assertEquals(1, backups.length);
        // The backup name is lazyiptv followed by eight digits, a dash, four digits and .libackup.
        assertTrue(backups[0].getName(), backups[0].getName().matches("lazyiptv\\d{8}-\\d{4}\\.libackup"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.process_ok), ShadowToast.getTextOfLatestToast());

        // Added after the backup, so restoring it must drop this playlist.
        db.insertPlaylist("Dropped by restore", 4, "", false, false, 0, 0);
        click(fragment, "set_restore");
        pick = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("libackup", pick.getStringExtra("ext"));
        // The file picker returns its choice in a filename extra, unlike the folder picker's path
        // extra.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", backups[0].getPath()));
        // Restoring asks for confirmation first.
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, leaveSettings());

        ActivityMain restarted = followRestart();
        // queryString returns the count as text, with "" as the fallback.
        assertEquals("1", AppUtils.queryString(LazyIPTVApplication.getInstance().getLazyIptvDatabase().database,
                "SELECT count(*) FROM playlists WHERE name='Kept'", ""));
        assertEquals("0", AppUtils.queryString(LazyIPTVApplication.getInstance().getLazyIptvDatabase().database,
                "SELECT count(*) FROM playlists WHERE name='Dropped by restore'", ""));
        assertNotNull(restarted);
    }

    @Test
    public void clearImageCachePackDatabaseAboutAndRate() throws Exception {
        SettingsFragment fragment = openSettings();
        assertEquals(AppUtils.getAppVersionName(main), fragment.findPreference("set_about").getSummary());

        // Picasso's disk cache folder is created with one file in it, and clearing the cache must
        // delete the whole folder.
        File cache = new File(main.getCacheDir(), "picasso-cache");
        cache.mkdirs();
        new File(cache, "logo").createNewFile();
        click(fragment, "set_clearimages");
        pressButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(cache.exists());

        click(fragment, "set_dbpack");
        pressButton(AlertDialog.BUTTON_POSITIVE);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Packing the database runs in the background behind a progress dialog, so this polls up
        // to 100 times at 50 ms intervals until the dialog closes.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(progress.isShowing());
        // The program manager must not be left suspended once packing ends.
        assertFalse(LazyIPTVApplication.getInstance().getProgramManager().isSuspended());

        click(fragment, "set_rate");
        Intent store = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with the app's package id.
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.seltelor.ipts"));
        // After rating, the flag records that the rate dialog should not come back.
        assertTrue(prefs().getBoolean("set_rate_dialog", false));
    }

    @Test
    public void rateDialogComesTwoDaysAfterFirstUseAndRecordsLaterAndNever() throws Exception {
        // setUp's start was the first (it recorded the version); each later launch is a new process.
        Dialog before = ShadowDialog.getLatestDialog();
        // A second launch on the same day shows no new dialog.
        laterLaunch();
        assertSame(before, ShadowDialog.getLatestDialog());
        // The first launch stored its time, in milliseconds.
        long firstUse = prefs().getLong("set_rate_lastlaunch", 0);
        assertTrue(firstUse > 0);

        // Moves the first-use time back two days, 2 x 24 x 3600 x 1000 = 172,800,000 ms.
        prefs().edit().putLong("set_rate_lastlaunch", firstUse - 2L * 24 * 3600 * 1000).commit();
        laterLaunch();
        assertNotSame(before, ShadowDialog.getLatestDialog());
        // The neutral button, "later", stores the current time, so the next launch is again too
        // early for the dialog.
        pressButton(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(prefs().getLong("set_rate_lastlaunch", 0) >= firstUse);
        before = ShadowDialog.getLatestDialog();
        laterLaunch();
        assertSame(before, ShadowDialog.getLatestDialog());

        // A time of 1 ms lies far more than two days back, so the dialog appears again.
        prefs().edit().putLong("set_rate_lastlaunch", 1).commit();
        laterLaunch();
        // The negative button, "never", sets the flag that stops the dialog for good.
        pressButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("set_rate_dialog", false));
        before = ShadowDialog.getLatestDialog();
        laterLaunch();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    static void laterLaunch() throws Exception {
        // Clearing the statics first makes the start act like a new process reading stored
        // preferences.
        freshStatics();
        startMain(null);
    }

    @Test
    public void parentalControlLocksPlaylistsItemsAndTheDrawerSwitch() throws Exception {
        LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        long playlist = db.insertPlaylist("Locked", 4, "", false, false, 0, 0);
        // The parental flag is set with SQL on the new playlist.
        db.database.execSQL("UPDATE playlists SET parentalcontrol=1 WHERE _id=?", new Object[] {playlist});
        long item = db.insertPlaylistItem(playlist, "", "Locked channel", "http://127.0.0.1/locked", "", 0, 0, 0, 1);

        SettingsFragment fragment = openSettings();
        // Turning parental control on asks for a new password and then asks for it again to
        // confirm it.
        toggle(fragment, "set_parentalcontorl_enable");
        typePassword("12");
        typePassword("13");
        // A mismatch shows a toast and keeps the dialog open, and the next entry that matches the
        // first one is accepted.
        assertEquals(main.getString(R.string.parentalcontrol_notmarch), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        typePassword("12");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(LazyIPTVApplication.getInstance().getSettings().isParentalLocked());
        // The reset row's summary switches to the text for a password that is set.
        assertEquals(main.getString(R.string.setting_parentalcontrol_resetpass_summary_pass_on),
                fragment.findPreference("set_parentalcontrol_reset_pass").getSummary());
        // Enabling parental control returns RESULT_OK, so ActivityMain restarts.
        assertEquals(Activity.RESULT_OK, leaveSettings());
        main = followRestart();

        // A locked item asks the password before it plays; a wrong one is refused.
        StreamPlayer.playChannelById(main, 1, item, -1);
        idle();
        typePassword("99");
        assertEquals(main.getString(R.string.parentalcontrol_incorrect), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().cancel();
        idle();
        // With the dialog cancelled after a wrong password, no player activity was started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // A locked playlist opens only after the right password.
        main.drawerActions.openPlaylist(playlist);
        idle();
        typePassword("12");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlaylistFragment);
        // Opening the locked playlist with the right password also leaves the app unlocked.
        assertTrue(LazyIPTVApplication.getInstance().getSettings().isUnlocked());

        // The drawer's lock switch: on locks again; off asks the password, and a cancel keeps it locked.
        SwitchCompat lock = null;
        for (int i = 0; i < main.drawerAdapter.getCount(); i++) {
            // The drawer item with order 13 holds the lock switch in its flag view.
            if (main.drawerAdapter.getItemAt(i).order == 13)
                lock = (SwitchCompat) main.drawerAdapter.getView(i, null, main.drawerList).findViewById(R.id.flag);
        }
        // The switch is off while the app is unlocked.
        assertFalse(lock.isChecked());
        lock.setChecked(true);
        assertFalse(LazyIPTVApplication.getInstance().getSettings().isUnlocked());
        // Turning the switch off asks for the password; cancelling puts the switch back on and the
        // app stays locked.
        lock.setChecked(false);
        idle();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(lock.isChecked());
        assertFalse(LazyIPTVApplication.getInstance().getSettings().isUnlocked());

        // Resetting the password asks the old one, then the new one twice.
        fragment = openSettings();
        // Resetting asks for the old password, then for the new one twice.
        click(fragment, "set_parentalcontrol_reset_pass");
        typePassword("12");
        typePassword("34");
        typePassword("34");
        // Reloading the settings checks that the new password was saved to preferences and not
        // only kept in memory.
        LazyIPTVApplication.getInstance().getSettings().load();
        assertTrue(LazyIPTVApplication.getInstance().getSettings().checkParentalPassword(main, "34"));
        assertEquals(main.getString(R.string.parentalcontrol_password_set), ShadowToast.getTextOfLatestToast());
    }
}
