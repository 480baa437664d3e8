package com.seltelor.ipts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.appbrain.f_2;
import com.appbrain.h_2;
import com.appbrain.i_2;
import com.seltelor.streammediaplayer.StreamService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ActivityMain extends AppCompatActivity {

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    List<DrawerItem> drawerItems;
    DrawerAdapter drawerAdapter;
    ListView drawerList;
    private i_2 interstitial;
    ImageButton streamControlButton;
    LinearLayout adLayout;
    Context context;
    Menu optionsMenu;
    boolean exitPending = false;
    boolean restarting = false;

    /**
     * Mode codes: 1 main, 2 bookmarks, 3 history, 4 TV programme, 6 playlist, 8 playlist manager,
     * 10 reminders, 14 wizard, -1 none. Each show method returns early when already in its mode,
     * so repeated taps don't push duplicate back stack entries.
     */
    int currentMode = -1;
    long currentPlaylistId = -1;


    public DrawerActions drawerActions = new DrawerActions() {
        @Override
        public void showMain() {
            if (currentMode==1) return;
            currentMode = 1;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.content_frame, HomeFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void openPlaylist(final long playlistId) {
            // Another playlist still opens while in mode 6. Mode and id change only after access
            // is allowed, and a denial leaves both as they were.
            if (currentMode == 6 && currentPlaylistId==playlistId) return;

            DialogUtils.checkParentalAccess(context, LazyIPTVApplication.getInstance().getLazyIptvDatabase().isPlaylistParentalControl(playlistId), new DialogUtils.AccessCallback() {
                @Override
                public void onAllowed() {
                    currentMode = 6;
                    currentPlaylistId = playlistId;
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.replace(R.id.content_frame, PlaylistFragment.newInstance(playlistId));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                @Override
                public void onDenied() {
                }
            });
        }

        @Override
        public void showNewPlaylistDialog(final Context context) {
            int theme = LazyIPTVApplication.getInstance().getSettings().theme;
            IconArrayAdapter adapter = new IconArrayAdapter(context, new Integer[] {R.string.playlist_file,R.string.playlist_url,R.string.playlist_clipboard,R.string.playlist_empty},
                    new Integer[] {ThemeResources.folderIcons[theme],ThemeResources.urlIcons[theme],ThemeResources.addPlaylistWhiteIcons[theme],ThemeResources.playlistWhiteIcons[theme]});

            AlertDialog.Builder ad = new AlertDialog.Builder(context, ThemeResources.dialogThemes[theme]);
            ad.setTitle(R.string.new_playlist);
            ad.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent newPlaylistIntent = new Intent(context,ActivityNewPlaylist.class);
                    // Rows follow the string array order: file, URL, clipboard, empty, giving
                    // types 1 to 4.
                    switch (which) {
                        case 0:
                            newPlaylistIntent.putExtra("type", 1);
                            break;
                        case 1:
                            newPlaylistIntent.putExtra("type", 2);
                            break;
                        case 2:
                            newPlaylistIntent.putExtra("type", 3);
                            break;
                        case 3:
                            newPlaylistIntent.putExtra("type", 4);
                            break;
                    }
                    // 200 and 207 are matched in onActivityResult.
                    startActivityForResult(newPlaylistIntent, 200);
                }
            });
            ad.create().show();
        }

        @Override
        public void showBookmarks() {
            if (currentMode==2) return;
            currentMode = 2;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.content_frame, BookmarksFragment.newInstance(false));
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void showHistory() {
            if (currentMode==3) return;
            currentMode = 3;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.content_frame, HistoryFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void openFindChannel() {
            Intent intent = new Intent(getApplicationContext(),ActivityFindChannel.class);
            startActivity(intent);
        }

        @Override
        public void openFindTVShow() {
            ActivityFindTVShow.start(context,0L);
        }

        @Override
        public void openSettings() {
            Intent intent = new Intent(context,ActivityPreferenceFragment.class);
            startActivityForResult(intent,207);
            clearDrawerSelection();
        }

        @Override
        public void showWizard() {
            if (currentMode==14) return;
            currentMode = 14;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.content_frame, WizardFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void showReminders() {
            if (currentMode==10) return;
            currentMode = 10;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.content_frame, RemindersFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void showTVProgramme() {
            if (currentMode==4) return;
            currentMode = 4;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, TVProgrammeFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void showPlaylistManager() {
            if (currentMode == 8) return;
            currentMode = 8;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, PlaylistManagerFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
        }

        @Override
        public void refreshDrawer() {
            refreshDrawerItems();
        }

        @Override
        public void clearDrawerSelection() {
            drawerList.clearChoices();
            drawerAdapter.notifyDataSetChanged();
        }
    };

    private void setupDrawer() {
        // Настраиваем выдвижную панель
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout==null) return;

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_opened, R.string.drawer_closed) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerList.clearFocus();
                drawerList.setFocusable(false);
                drawerLayout.setFocusable(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerLayout.setFocusable(true);
                drawerList.setFocusable(true);
                drawerList.requestFocus();
            }
        };

        // Назначааем слушатель активности ActionBarDrawerToggle
        drawerLayout.setDrawerListener(drawerToggle);
        // The drawer starts closed, so neither it nor its list takes key focus until it opens.
        drawerList.clearFocus();
        drawerList.setFocusable(false);
        drawerLayout.setFocusable(false);
        drawerList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Once the open drawer's list loses focus, the drawer closes, so key navigation
                // never leaves a drawer open without focus.
                if (!hasFocus) drawerLayout.closeDrawers();
            }
        });

    }

    private void refreshDrawerItems() {
        Cursor c = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT count(*) FROM reminders",null);
        Integer remindersCount = 0;
        if (c.moveToFirst()) {
            remindersCount = c.getInt(0);
        }
        c.close();

        drawerItems.clear();
        drawerItems.add(new DrawerItem(getResources().getString(R.string.modeGroupMain)));
        drawerItems.add(new DrawerItem(1, 0, getResources().getString(R.string.modeMain), R.drawable.drawer_main));
        drawerItems.add(new DrawerItem(2, 0, getResources().getString(R.string.modeBookmarks), R.drawable.drawer_bookmarks));
        drawerItems.add(new DrawerItem(3, 0, getResources().getString(R.string.modeHistory), R.drawable.drawer_history));
        drawerItems.add(new DrawerItem(4, 0, getResources().getString(R.string.modeTVProgramm), R.drawable.drawer_tvsource));
        // The reminders item appears only when at least one reminder exists. Its badge is the
        // count.
        if (remindersCount>0)
            drawerItems.add(new DrawerItem(10, 0, getResources().getString(R.string.modeReminders), remindersCount.toString(), R.drawable.drawer_reminders));
        drawerItems.add(new DrawerItem(11, 0, getResources().getString(R.string.channel_search).toUpperCase(), R.drawable.drawer_find_channel));
        drawerItems.add(new DrawerItem(12, 0, getResources().getString(R.string.fing_tvshow).toUpperCase(), R.drawable.drawer_find_tvshow));
        drawerItems.add(new DrawerItem(9, 0, getResources().getString(R.string.modeSetting), R.drawable.drawer_settings));
        drawerItems.add(new DrawerItem(14, 0, getResources().getString(R.string.modeWizard), R.drawable.drawer_wizard));
        if (LazyIPTVApplication.getInstance().getSettings().isParentalEnabled())
            drawerItems.add(new DrawerItem(13, getResources().getString(R.string.modeParentalControl), R.drawable.drawer_parentalcontrol, false,
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton compoundButton, boolean isChecked) {
                            // Unchecking asks for access. A denial re-checks the switch, which
                            // calls this listener again with true and keeps the lock set. The
                            // switch shows checked while locked.
                            if (!isChecked)
                                DialogUtils.requestParentalAccess(compoundButton.getContext(), new DialogUtils.AccessCallback() {
                                    @Override
                                    public void onAllowed() {
                                        LazyIPTVApplication.getInstance().getSettings().setParentalUnlocked(true);
                                    }

                                    @Override
                                    public void onDenied() {
                                        compoundButton.setChecked(true);
                                    }
                                });
                            else
                                LazyIPTVApplication.getInstance().getSettings().setParentalUnlocked(false);
                        }
                    }, new DrawerItem.CheckStateProvider() {
                @Override
                public boolean isChecked() {
                    return !LazyIPTVApplication.getInstance().getSettings().isUnlocked();
                }
            }));


        drawerItems.add(new DrawerItem(getResources().getString(R.string.modeGroupPlaylists)));

        Cursor c1 = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT count(*) FROM playlists", null);
        Integer playlistsCount = 0;
        if (c1.moveToFirst()) {
            playlistsCount = c1.getInt(0);
        }
        c1.close();
        drawerItems.add(new DrawerItem(8, 0, getResources().getString(R.string.modePlaylistManager), playlistsCount.toString(), R.drawable.drawer_playlist_manager));

        // The LEFT OUTER JOIN keeps playlists with no items, counted as 0. GROUP BY 1 groups by
        // p._id. Only playlists with in_drawer=1 appear, sorted by name, and is_radio 0 picks the
        // regular icon.
        c1 = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT p._id,p.name,p.type,count(pi._id),p.is_radio FROM playlists p LEFT OUTER JOIN playlist_items pi ON p._id=pi.id_playlist WHERE p.in_drawer=1 GROUP BY 1 ORDER BY p.name",null);
        for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
            drawerItems.add(new DrawerItem(6, c1.getInt(0), c1.getString(1), c1.getString(3),c1.getInt(4)==0?R.drawable.drawer_playlist:R.drawable.drawer_playlist_radio));
        }
        c1.close();


        drawerItems.add(new DrawerItem(7, 0, getResources().getString(R.string.modePlaylistNew), R.drawable.drawer_playlist_add));

        // Отображаем изменения в левом меню
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Перехватчик нажатия на элемент левого меню
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
            if (drawerLayout!=null)
                drawerLayout.closeDrawers();

            Handler handler = new Handler();
            // The 250 ms delay lets the drawer finish closing before the fragment transaction
            // runs. The item is looked up by position when the runnable runs, not at click time.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // order is the first DrawerItem constructor argument and uses the same codes
                    // as currentMode. 7, 9, 11 and 12 only launch something and clear the
                    // selection, and 13 is handled by its own switch.
                    switch (drawerAdapter.getItemAt(position).order) {
                        case 1:
                            drawerActions.showMain();
                            break;
                        case 8:
                            drawerActions.showPlaylistManager();
                            break;
                        case 2:
                            drawerActions.showBookmarks();
                            break;
                        case 3:
                            drawerActions.showHistory();
                            break;
                        case 9:
                            drawerActions.openSettings();
                            drawerActions.clearDrawerSelection();
                            break;
                        case 14:
                            drawerActions.showWizard();
                            break;
                        case 11:
                            drawerActions.openFindChannel();
                            drawerActions.clearDrawerSelection();
                            break;
                        case 12:
                            drawerActions.openFindTVShow();
                            drawerActions.clearDrawerSelection();
                            break;
                        case 7:
                            drawerActions.showNewPlaylistDialog(view.getContext());
                            drawerActions.clearDrawerSelection();
                            break;
                        case 10:
                            drawerActions.showReminders();
                            break;
                        case 6:
                            // For playlist rows this relies on the adapter's row id being the
                            // playlist id.
                            drawerActions.openPlaylist(id);
                            break;
                        case 4:
                            drawerActions.showTVProgramme();
                            break;
                    }
                }
            },250);

        }
    }

    public void updateStreamControl() {
       if (StreamService.isServiceRunning(this)) {
           ServiceConnection streamConnection = new ServiceConnection() {
               @Override
               public void onServiceConnected(ComponentName name, IBinder service) {
                   Animation animShow = AnimationUtils.loadAnimation(ActivityMain.this.getApplicationContext(), R.anim.alpha_on);
                   animShow.setAnimationListener(new Animation.AnimationListener() {
                       @Override
                       public void onAnimationStart(Animation animation) {
                           streamControlButton.setVisibility(View.VISIBLE);
                           streamControlButton.invalidate();
                       }

                       @Override
                       public void onAnimationEnd(Animation animation) {
                           streamControlButton.setVisibility(View.VISIBLE);
                       }

                       @Override
                       public void onAnimationRepeat(Animation animation) {
                           streamControlButton.setVisibility(View.VISIBLE);
                       }
                   });

                   // The binder is cast to the service's local binder, which works only for a
                   // service in this process.
                   if (((StreamService.LocalBinder) service).getService().isPlaying()) {
                       streamControlButton.setImageResource(R.drawable.icon_notification_stop);
                   } else {
                       streamControlButton.setImageResource(R.drawable.icon_notification_play);
                   }
                   streamControlButton.startAnimation(animShow);
                   unbindService(this);
               }

               @Override
               public void onServiceDisconnected(ComponentName name) {
                   streamControlButton.setVisibility(View.GONE);
               }
           };
           // Flags 0 means binding does not create the service. onServiceConnected only fires when
           // it is running. The connection unbinds as soon as the play state has been read.
           bindService(new Intent(this, StreamService.class), streamConnection, 0);
       } else
            streamControlButton.setVisibility(View.GONE);
    }

    /**
     * Распаковывает архив zdata из assets в каталог данных приложения,
     * не перезаписывая уже существующие файлы
     */
    private void SmartDataRestoreForYou() {
        String packageName = getPackageName();

        AssetManager assetsContainer = getAssets();
        String outputUnZipPath = "/" + "data" + "/" + "data" + "/"
                + packageName + "/";

        try {
            InputStream assetsZip = assetsContainer.open("zdata");
            ZipInputStream zipStream = new ZipInputStream(assetsZip);
            
            ZipEntry entry;
            String entryName;
            while ((entry = zipStream.getNextEntry()) != null) {
                entryName = entry.getName();
                // Entries are resolved under the package's data directory. Existing files and
                // directories are skipped, so newer asset content never overwrites them. A file
                // entry needs its parent directory to exist already.
                File file = new File(outputUnZipPath + entryName);
                if (file.exists())
                    continue;

                if (entry.isDirectory()) {
                    if (!file.exists())
                        file.mkdirs();
                    continue;
                }
                int size;
                byte[] data = new byte[2048];

                FileOutputStream unZipPathFileOutput = new FileOutputStream(
                        file);
                BufferedOutputStream unZipPathBufferOutput = new BufferedOutputStream(
                        unZipPathFileOutput, 2048);

                // Copies in 2048-byte chunks until read returns -1 at the end of the current
                // entry.
                while ((size = zipStream.read(data, 0, 2048)) != -1) {
                    unZipPathBufferOutput.write(data, 0, size);
                }
             
                unZipPathBufferOutput.flush();
                unZipPathBufferOutput.close();
            }
            zipStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -----------------------------------------------------------------------------------------------------------------
     * Процедуры что вызываются при старте, остановке и прочих жизненных шагах экрана
     * -----------------------------------------------------------------------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the theme and super.onCreate, on every creation including recreation. Files
        // that already exist are skipped, so user changes to extracted data survive later
        // launches.
        SmartDataRestoreForYou();
        LazyIPTVApplication app = LazyIPTVApplication.getInstance();
        // The theme is applied before super.onCreate and setContentView so the window and the
        // inflated views pick it up. Moving it later leaves the first screen in the default theme.
        app.getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        interstitial = i_2.a().a(com.appbrain.a_2.a).a(this);
        setContentView(R.layout.activity_main);
        context = this;

        // Every creation of this activity locks parental control again, whatever was unlocked
        // before.
        app.getSettings().setParentalUnlocked(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        streamControlButton = (ImageButton) findViewById(R.id.stream_control);
        drawerList = (ListView) findViewById(R.id.drawer_list);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        drawerItems = new ArrayList<>();

        drawerAdapter = new DrawerAdapter(this,drawerItems) {
            @Override
            public boolean isEnabled(int position) {
                // Rows of type 1 can't be clicked.
                return drawerAdapter.getItem(position).getType()!=1;
            }
        };

        drawerList.setAdapter(drawerAdapter);
        drawerList.invalidate();
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        setupDrawer();

        // Only a fresh start shows the start screen and calls init. On recreation the fragment
        // manager restores the back stack itself, and adding a start fragment again would stack a
        // duplicate. currentMode is back at -1 then, so the first drawer tap always goes through.
        if (savedInstanceState==null) {
            switch (app.getSettings().onStart) {
                case 1:
                    drawerActions.showMain();
                    break;
                case 2:
                    drawerActions.showBookmarks();
                    break;
                case 3:
                    drawerActions.showHistory();
                    break;
                case 4:
                    drawerActions.showPlaylistManager();
                    break;
                case 5:
                    // When the stored id is missing or no longer in the database, the main screen
                    // is shown instead.
                    Long playlistId = PreferenceManager.getDefaultSharedPreferences(this).getLong("last_playlist", 0);
                    if (app.getLazyIptvDatabase().playlistExists(playlistId)) {
                        drawerActions.openPlaylist(playlistId);
                    } else
                        drawerActions.showMain();
                    break;
                default:
                    drawerActions.showMain();
                    break;
            }
            LazyIPTVApplication.getInstance().init(this);
        }

        adLayout = (LinearLayout)findViewById(R.id.adViewLayout);

        // The banner is shown only on multitouch devices without a license.
        if (AppUtils.hasMultitouch(this) && !app.checkLicense(true)) {
            adLayout.setVisibility(View.VISIBLE);
            final f_2 banner = new f_2(this);
            banner.setSize(f_2.a_2.STANDARD);
            banner.setColors(ThemeResources.accentIndexes[app.getSettings().theme]);
            banner.setDesign(2);
            banner.setButtonTextIndex(2);
            adLayout.addView(banner);
            banner.setBannerListener(new h_2() {
                @Override
                public void a() {}

                @Override
                public void a(boolean b) {
                    if (b) {
                        adLayout.setVisibility(View.VISIBLE);
                        banner.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.bannerHeight);
                        banner.requestLayout();
                    }
                    else
                        adLayout.setVisibility(View.GONE);
                }
            });
            banner.b();
        } else
        adLayout.setVisibility(View.GONE);

        ImageButton exitButton = (ImageButton)findViewById(R.id.exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exiting stops playback before the app closes.
                stopService(new Intent(v.getContext(),StreamService.class));
                showBannerIfDue();
                finish();
            }
        });
        // on recreation the restored back stack already holds what the extras opened
        if (savedInstanceState == null)
            handleLaunchIntent(getIntent().getExtras());

        streamControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StreamService.toggle(getApplicationContext());
            }
        });

        ViewHelper.applyFontByStyle(toolbar, 'r');

    }

    /**
     * Обрабатывает Extra (параметры что пришли в Intent)
     */
    public void handleLaunchIntent(Bundle e) {
        // Both "id" and "source" must be present. Source 1 opens a playlist, 2 bookmarks and 3
        // history, and other values are ignored.
        if (e!=null && e.containsKey("id") && e.containsKey("source")) {
            switch (e.getInt("source")) {
                case 1:
                    drawerActions.openPlaylist(e.getLong("id"));break;
                case 2:
                    drawerActions.showBookmarks();break;
                case 3:
                    drawerActions.showHistory();break;
            }
        }
    }

    /**
     * Показываем баннер если это положено
     */
    public void showBannerIfDue() {
        if (!LazyIPTVApplication.getInstance().checkLicense(true)) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            Long timeNow = System.currentTimeMillis();
            Long timeShowed = sharedPrefs.getLong("showbanner", 0);
            // 7200000 ms is two hours. The first call, with no stored time (0), only records the
            // time and shows nothing. After that an interstitial shows at most once per two hours,
            // e.g. stored 1000000 and now 8200001 shows it.
            if (timeNow - timeShowed > 7200000L) {
                if (timeShowed > 0) {
                    interstitial.b(this);
                }
                SharedPreferences.Editor editor = sharedPrefs.edit();

                editor.putLong("showbanner", timeNow);

                editor.commit();
            }
        }
    }

    /**
     * Перезапускает приложение
     */
    public void restartApp() {
        restarting = true;
        // The caches are cleared between finishing this instance and launching the new one, so the
        // new instance starts without them. CLEAR_TOP drops activities above the launched one.
        finish();
        LazyIPTVApplication.getInstance().clearCaches();

        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
    }

    @Override
    protected void onDestroy() {
        // Back presses, the exit button and destruction all pass through showBannerIfDue, and the
        // two-hour interval limits how often it shows.
        showBannerIfDue();
        // A restarted screen leaves the database to the new one, which has already opened its own.
        if (!restarting) {
            LazyIPTVApplication.getInstance().getLazyIptvDatabase().close();
            // The closed database must not be handed out again (a relaunched screen opens its own).
            LazyIPTVApplication.getInstance().clearCaches();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleLaunchIntent(intent.getExtras());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the toolbar icon matches the drawer's actual open or
        // closed state.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        showBannerIfDue();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            exitPending = false;
            drawerLayout.closeDrawers();
            return;
        }
        // More than one entry means popping reveals an earlier screen. That screen's mode isn't
        // tracked, so currentMode is reset and the next drawer tap is never swallowed by a mode
        // guard.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            exitPending = false;
            currentMode = -1;
            drawerActions.clearDrawerSelection();
        } else {
            // Выход только по повторному нажатию
            if (!exitPending) {
                AppUtils.showToast(R.string.activity_back, this);
                exitPending = true;
                return;
            }
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Ловим результат от добавления плейлиста и от настроек
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch (resultCode) {
            case RESULT_OK:
                // A settings change restarts the app so onCreate runs again and re-applies the
                // theme and settings.
                if (requestCode==207)
                    restartApp();
                else
                    /**
                     * Если результат от добавления плейлиста - открываем его
                     */
                    if (requestCode==200) {
                        // -1 is the default when no id is returned. Only positive ids are opened.
                        // The drawer refresh below runs right away, before the delayed open, and
                        // also runs when no id came back.
                        final long playlistId = data.getLongExtra("id_playlist", -1);
                        if (playlistId > 0) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    drawerActions.openPlaylist(playlistId);
                                }
                            }, 100);
                        }

                        drawerActions.refreshDrawer();
                }

        }
    }

    @Override
    public void onPause() {
        // The receivers are registered in onResume and unregistered here, so they only run while
        // this screen is in the foreground. onResume refreshes the drawer and stream button to
        // catch what was missed while paused.
        unregisterReceiver(streamReceiver);
        unregisterReceiver(reminderReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ChannelSwitcher.stopSwitcher();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seltelor.streammediaplayer.broadcast");
        registerReceiver(streamReceiver,filter);
        registerReceiver(reminderReceiver,new IntentFilter("com.seltelor.ipts.reminders_refresh"));
        refreshDrawerItems();
        updateStreamControl();
    }

    BroadcastReceiver streamReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 means no mode extra and is ignored. Mode 7 hides the button, then rebinds to read
            // the current state. Mode 4 just hides it.
            int action = intent.getIntExtra("mode", -1);
            switch (action) {
                case 7:
                    streamControlButton.setVisibility(View.INVISIBLE);
                    updateStreamControl();
                    break;
                case 4:
                    streamControlButton.setVisibility(View.GONE);
                    break;
            }

        }
    };

    BroadcastReceiver reminderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshDrawerItems();
        }
    };

    public interface DrawerActions {
        public void showMain();
        public void openPlaylist(long id);
        public void showNewPlaylistDialog(Context c);
        public void showBookmarks();
        public void showHistory();
        public void openFindChannel();
        public void openFindTVShow();
        public void openSettings();
        public void showWizard();
        public void showReminders();
        public void showTVProgramme();
        public void showPlaylistManager();
        public void refreshDrawer();
        public void clearDrawerSelection();
    }

}
