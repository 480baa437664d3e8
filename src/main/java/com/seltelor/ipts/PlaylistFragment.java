/*
 * Shows the channels of one playlist as a list or a grid, and handles playback, search, grouping,
 * sorting, selection actions and per-playlist display settings. reloadPlaylist builds a new
 * Playlist loader. Its listener callbacks start and stop the swipe-refresh spinner and call
 * refreshView, which rebuilds the list or grid inside list_root for the current viewMode and wires
 * its handlers. Display settings are read from the "modes" preferences in onCreate and written
 * back under keys suffixed with the playlist id by savePreferences, which runs on every
 * refreshView and in onStop. Multi-selection actions run inside a support ActionMode, and results
 * from started activities come back through onActivityResult by request code.
 */
package com.seltelor.ipts;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read from the "id_playlist" argument; it is the suffix of every per-playlist preference key
     * and limits the SQL copy to this playlist's rows.
     */
    private long playlistId;
    /**
     * Replaced by a new instance on each reloadPlaylist. Positions reported by the list or grid
     * are used directly as indexes into its getItems() list.
     */
    private Playlist playlistLoader;
    /**
     * Built in reloadPlaylist around the loader's items; refreshView attaches it to whichever of
     * the list or grid it creates.
     */
    private PlaylistAdapter adapter;
    /**
     * Non-null only while selection mode is open. Item taps toggle selection instead of playing
     * while it is set, and onDestroyActionMode resets it to null.
     */
    private ActionMode actionMode;

    /**
     * Cleared while menus are inflated or prepared and set again at the end. While it is false,
     * search-view callbacks caused by restoring or collapsing the query do not run applySearch.
     */
    boolean listenersEnabled = true;
    /**
     * Set to true in onCreate and passed to every new Playlist loader.
     */
    boolean created;

    /**
     * Only one of listView and gridView is active, chosen by getActiveListView from viewMode;
     * refreshView replaces the active one with a freshly inflated view on each call.
     */
    ListView listView;
    GridView gridView;
    SwipeRefreshLayout swipeRefresh;

    // операционные переменные
    Long groupId = 0l;
    /**
     * Holds the query lower-cased by applySearch; a non-empty value is restored into the search
     * view when the options menu is built.
     */
    String searchQuery = "";
    /**
     * 0 is natural order and 1 is by name, matching the two sort menu items.
     */
    int sortOrder;
    /**
     * 1 shows the list, 2 the grid with the small column count and 3 the grid with the big column
     * count.
     */
    int viewMode;
    boolean showIcons;
    boolean showNumbers;
    /**
     * tvProgramId is the stored choice of program source, always read through getTvProgramId,
     * which falls back to the default source. udpId -1 is the "not used" entry of the UDP chooser.
     */
    long tvProgramId, udpId;
    TvProgramDatabase tvProgramManager;
    LazyIptvDatabase playlistRepository;

    /**
     * Registered in onResume and unregistered in onPause for the tvprogram_refresh broadcast. It
     * gives the adapter the currently valid program source, then redraws the rows and the menu.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.setSourceId(getTvProgramId());
            adapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        }
    };

    // разное
    int savedPosition;

    /**
     * Bound to the looper of the thread that constructs the fragment; the loader callbacks post
     * the spinner start and stop through it.
     */
    Handler handler = new Handler();

    /**
     * Stores the id under "id_playlist", the key onCreate reads back.
     */
    public static PlaylistFragment newInstance(long playlist_id) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putLong("id_playlist", playlist_id);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the host to AppCompatActivity; the title and the channel-count subtitle are set on the
     * bar it returns.
     */
    private ActionBar getActionBarHost() {
        return (((AppCompatActivity) getActivity()).getSupportActionBar());
    }

    /**
     * Joins the database ids of the checked items with commas for the IN (...) clauses and the
     * export and bookmark extras. A checked position is used as an index into the loader's items,
     * so the adapter must show them in that order. Example: positions 0 and 3 checked, with ids 15
     * and 42, give "15,42"; nothing checked gives an empty string.
     */
    private String getSelectedIds() {
        StringBuffer ids = new StringBuffer();
        AbsListView absListView = getActiveListView();
        SparseBooleanArray checked = absListView.getCheckedItemPositions();
        int recNo;
        for (int i = 0; i < checked.size(); i++) {
            recNo = checked.keyAt(i);
            // The array can still hold an entry whose value is false after its item is unchecked,
            // so only true entries count.
            if (checked.get(recNo)) {
                if (ids.length() > 0) ids.append(",");
                ids.append(playlistLoader.getItems().get(recNo).id);
            }
        }
        return ids.toString();
    }

    /**
     * viewMode 1 selects the list; every other mode selects the grid.
     */
    private AbsListView getActiveListView() {
        return viewMode == 1 ? listView : gridView;
    }

    /**
     * Checks every adapter position, then updates the count shown as the ActionMode title.
     */
    private void selectAll() {
        AbsListView absListView = getActiveListView();
        for (int i = 0; i < absListView.getAdapter().getCount(); i++) {
            absListView.setItemChecked(i, true);
        }
        updateSelectionTitle();
    }

    /**
     * A position missing from the checked array counts as unchecked and becomes checked; a present
     * one flips. Example: three items with only position 1 checked end with 0 and 2 checked.
     */
    private void invertSelection() {
        AbsListView absListView = getActiveListView();
        SparseBooleanArray checked = absListView.getCheckedItemPositions();
        int p;
        for (int i = 0; i < absListView.getAdapter().getCount(); i++) {
            p = checked.indexOfKey(i);
            if (p > -1) {
                absListView.setItemChecked(i, !checked.valueAt(p));
            } else {
                absListView.setItemChecked(i, true);
            }
        }
        updateSelectionTitle();
    }

    /**
     * Unchecks only the entries that are currently true, then refreshes the title count.
     */
    private void clearSelection() {
        AbsListView absListView = getActiveListView();
        int recNo;
        SparseBooleanArray checked = absListView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            recNo = checked.keyAt(i);
            if (checked.get(recNo)) {
                absListView.setItemChecked(recNo, false);
            }
        }
        updateSelectionTitle();
    }

    // обновляем плейлист с сохранением
    public void reloadPlaylist() {
        // Captures the scroll position that refreshView restores at its end; if reading it throws,
        // the list starts at the top.
        try {
            savedPosition = getActiveListView().getFirstVisiblePosition();
        } catch (Exception ce) {
            savedPosition = 0;
        }
        // Each call builds a new loader from the current playlist, group, search, sort and created
        // state. Its callbacks use the playlistLoader field, which then holds this new loader.
        playlistLoader = new Playlist(playlistId, groupId, searchQuery, sortOrder, created, new Playlist.PlaylistListener() {
            @Override
            public void onLoadStarted() {
                // The spinner starts through the handler, and the adapter is detached from both
                // views while the items are being loaded.
                handler.post(startRefreshRunnable);
                if (listView != null) listView.setAdapter(null);
                if (gridView != null) gridView.setAdapter(null);
            }

            @Override
            public void onLoadFinished(boolean hasError) {
                try {
                    // A load without error and with at least one item is saved. An error or an
                    // empty result shows a toast and asks the loader to reload its items 200 ms
                    // later.
                    if (!hasError && playlistLoader.getItems().size() > 0) {
                        playlistLoader.save();
                    } else {
                        AppUtils.showToastResId(R.string.error_loading_playlist_reload, getActivity());
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playlistLoader.reloadItems();
                            }
                        }, 200);
                    }

                    // Any exception in the redraw is only printed, so the spinner is still stopped
                    // below.
                    adapter.notifyDataSetChanged();
                    getActivity().invalidateOptionsMenu();
                    refreshView();
                } catch (Exception qe) {
                    qe.printStackTrace();
                }
                handler.post(stopRefreshRunnable);
            }

            @Override
            public void onItemsLoaded() {
                // On the first reload the adapter field stays null until the loader has been
                // constructed, hence the check.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                refreshView();
            }

            @Override
            public void onUpdateFinished(boolean hasError) {
                // Unlike onLoadFinished, the delayed reload runs in both cases. 200 ms later it
                // reloads the items and repeats the redraw and the menu refresh.
                if (!hasError && playlistLoader.getItems().size() > 0) {
                    playlistLoader.save();
                } else {
                    AppUtils.showToastResId(R.string.error_loading_file_playlist_reload, getActivity());
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playlistLoader.reloadItems();
                        onItemsLoaded();
                        getActivity().invalidateOptionsMenu();
                        refreshView();
                    }
                }, 200);
                handler.post(stopRefreshRunnable);
            }
        });
        // alwaysUpdated is read from the loader just built. The same flag hides the add and delete
        // items in the menus.
        adapter = new PlaylistAdapter(PlaylistFragment.this,
                playlistId, getTvProgramId(), playlistLoader.getItems(), viewMode,
                false, playlistLoader.alwaysUpdated, showIcons, showNumbers);
        refreshView();
    }

    /**
     * The field must be updated too: savePreferences stores it and onPrepareOptionsMenu checks the
     * matching sort item from it.
     */
    public void setSortOrder(int order) {
        sortOrder = order;
        playlistLoader.setSortOrder(sortOrder);
    }

    /**
     * Starts playback by channel id, passing the UDP id chosen for this playlist.
     */
    public void playItem(Long channelId, String url, String title) {
        StreamPlayer.playChannelById(getActivity(), 1, channelId, getUdpId());
    }

    // выполняем поиск
    public void applySearch(String search) {
        // The lower-cased query is both handed to the loader's filter and kept for restoring the
        // search view.
        searchQuery = search.toLowerCase();
        playlistLoader.setFilter(searchQuery, true);
    }

    /**
     * Discards whatever list_root holds and inflates a new list or grid on every call. It then
     * attaches the adapter and all listeners, sets the subtitle, saves preferences and scrolls
     * back to savedPosition. The host activity must contain list_root.
     */
    public void refreshView() {
        LinearLayout lv = (LinearLayout) getActivity().findViewById(R.id.list_root);
        switch (viewMode) {
            // Modes 2 and 3 share the grid setup and differ only in the column count taken from
            // integer resources.
            case 3:
            case 2:
                lv.removeAllViews();
                gridView=(GridView) LayoutInflater.from(getContext()).inflate(R.layout.playlist_grid, null, false);
                lv.addView(gridView);

                // настральаваем тип отображения
                if (viewMode == 2) {
                    gridView.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistSmall));
                } else {
                    gridView.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistBig));
                }

                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Outside selection mode a tap plays the item at that position in the
                        // loader's list. Inside it, the row's selected state flips and the title
                        // count is refreshed.
                        if (actionMode == null) {
                            Channel item = playlistLoader.getItems().get(position);
                            playItem(item.id, item.url, item.name);
                        } else {
                            v.setSelected(!v.isSelected());
                            updateSelectionTitle();
                        }
                    }
                });
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                        // A long press in the grid looks up the program airing now for the item's
                        // epgId in the active source. It opens the item menu, telling it whether
                        // such a program exists, instead of starting selection mode.
                        TvProgramDatabase.ProgramInfo program = tvProgramManager.getCurrentProgram(Long.valueOf(System.currentTimeMillis()), Long.valueOf(getTvProgramId()),
                                playlistLoader.getItems().get(position).epgId, 0);
                        adapter.showItemMenu(position, program != null, v);
                        return true;

                    }
                });
                gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        // Pull-to-refresh is enabled only when item 0 is the first visible and its
                        // top edge sits at 0. Example: after scrolling one row down,
                        // firstVisiblePosition is above 0, so the gesture scrolls instead of
                        // refreshing. With no children the refresh stays disabled.
                        boolean enable = false;
                        if (gridView != null && gridView.getChildCount() > 0) {
                            // check if the first item of the list is visible
                            boolean firstItemVisible = gridView.getFirstVisiblePosition() == 0;
                            // check if the top of the first item is visible
                            boolean topOfFirstItemVisible = gridView.getChildAt(0).getTop() == 0;
                            // enabling or disabling the refresh layout
                            enable = firstItemVisible && topOfFirstItemVisible;
                        }
                        swipeRefresh.setEnabled(enable);
                    }
                });
                gridView.setDrawSelectorOnTop(true);
                break;
            // Mode 1 and any other value not handled above build the list.
            default:
                lv.removeAllViews();
                listView=(ListView) LayoutInflater.from(getContext()).inflate(R.layout.playlist_listview, null, false);
                lv.addView(listView);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        if (actionMode == null) {
                            Channel item = playlistLoader.getItems().get(position);
                            playItem(item.id, item.url, item.name);
                        } else {
                            v.setSelected(!v.isSelected());
                            updateSelectionTitle();
                        }
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                        // In the list a long press opens selection mode with the pressed row
                        // checked.
                        startSelectionMode(position);
                        return true;
                    }
                });
                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Subtracting the first visible position from the selected one gives the
                        // selected row's index among the on-screen children. Example: selected 12
                        // with first visible 10 uses child 2. Left clicks that row's logo view and
                        // right its submenu view; the key is consumed only when the view exists.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_DPAD_LEFT:
                                    View logo = ((ListView) v).getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()).findViewById(R.id.logo);
                                    if (logo != null) {
                                        logo.performClick();
                                        return true;
                                    }
                                    break;
                                case KeyEvent.KEYCODE_DPAD_RIGHT:
                                    View submenu = ((ListView) v).getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()).findViewById(R.id.submenu);
                                    if (submenu != null) {
                                        submenu.performClick();
                                        return true;
                                    }
                                    break;
                            }
                        }
                        return false;
                    }
                });
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                        boolean enable = false;
                        if (listView != null && listView.getChildCount() > 0) {
                            // check if the first item of the list is visible
                            boolean firstItemVisible = listView.getFirstVisiblePosition() == 0;
                            // check if the top of the first item is visible
                            boolean topOfFirstItemVisible = listView.getChildAt(0).getTop() == 0;
                            // enabling or disabling the refresh layout
                            enable = firstItemVisible && topOfFirstItemVisible;
                        }
                        swipeRefresh.setEnabled(enable);
                    }
                });
                break;
        }
        // Shows the channel count, plus the radio label when the loader marks the playlist as
        // radio; with no loader it shows 0.
        String strSubTitle = "";
        if (playlistLoader != null) {
            int cntChannels = playlistLoader.getItems().size();
            strSubTitle = getResources().getString(R.string.channels_count) + cntChannels + (playlistLoader.radio ? " ," + getResources().getString(R.string.is_radio) : "");
        } else {
            strSubTitle = getResources().getString(R.string.channels_count) + "0";
        }
        getActionBarHost().setSubtitle(strSubTitle);
        savePreferences();
        // Restores the position captured by reloadPlaylist; other callers reuse the last captured
        // value.
        getActiveListView().setSelection(savedPosition);
    }

    /**
     * Does nothing when a mode is already open. The menu passes -1 to open it with nothing
     * checked; a row position checks that row. The callback's onCreateActionMode switches the view
     * to multiple choice.
     */
    void startSelectionMode(int pos) {
        if (actionMode == null) {
            AbsListView absListView = getActiveListView();
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new PlaylistActionCallback());
            if (pos >= 0) absListView.setItemChecked(pos, true);
            updateSelectionTitle();
        }
    }

    public long getTvProgramId() {
        // The stored source is used only when it is not negative and still active; otherwise the
        // default source is returned. Example: a stored -1 always yields the default.
        if (tvProgramId > -1 && tvProgramManager.isSourceActive(tvProgramId)) return tvProgramId;
        return tvProgramManager.getDefaultSourceId();
    }

    public long getUdpId() {
        return udpId;
    }

    /**
     * Offsets the spinner by the theme's action bar height so it shows below the bar, then starts
     * it.
     */
    Runnable startRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            final TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
            swipeRefresh.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(tv.resourceId));
            swipeRefresh.setRefreshing(true);
        }
    };

    Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            swipeRefresh.setRefreshing(false);
        }
    };

    /**
     * Every value goes under its key plus the playlist id; for playlist 7 the sort order is stored
     * as "order_7". The raw tvProgramId is saved, not the value resolved by getTvProgramId. commit
     * writes synchronously.
     */
    public void savePreferences() {
        SharedPreferences.Editor ed = getActivity().getApplicationContext().getSharedPreferences("modes", Context.MODE_PRIVATE).edit();
        ed.putInt("order_" + playlistId, sortOrder);
        ed.putInt("view_" + playlistId, viewMode);
        ed.putLong("tv_" + playlistId, tvProgramId);
        ed.putLong("udp_" + playlistId, udpId);
        ed.putBoolean("icon_" + playlistId, showIcons);
        ed.putBoolean("number_" + playlistId, showNumbers);
        ed.commit();
    }

    public void updateSelectionTitle() {
        // The title is the number of checked items in the active view.
        if (actionMode != null) actionMode.setTitle("" + getActiveListView().getCheckedItemCount());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Stays false until the options menu methods set it back to true at their end.
        listenersEnabled = false;
        super.onActivityCreated(savedInstanceState);

        // если первый запуск
        if (playlistLoader == null) {
            reloadPlaylist();
        } else { //если возвращаемся из другого фрагмента
            // setRetainInstance keeps the loader across activity recreation, so a running load
            // only needs its spinner shown again; otherwise the view is rebuilt from the items
            // already loaded.
            if (playlistLoader.isTaskRunning()) {
                handler.post(startRefreshRunnable);
            } else {
                refreshView();
            }
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(playlistRepository.getPlaylistName(playlistId));
        // Asks the program manager to refresh program data for the resolved source.
        tvProgramManager.refreshEpg(getTvProgramId());

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK is handled. Codes: 201 bookmark folder of one item, 1 picked icon file,
        // 204 item added, 206 channel mapping, 213 export of the selection, 210 export of the
        // group, 212 bookmark folder for the selection.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 201: {
                    final long itemId = data.getLongExtra("id", -1);
                    final long folderId = data.getLongExtra("id_folder", -1);
                    // A positive id sets that item's bookmark folder. Otherwise the negated id and
                    // the url are used to move it. Example: id -5 calls moveItemByUrl(5, url,
                    // folder).
                    if (itemId > 0) {
                        playlistRepository.setItemBookmarkFolder(itemId, folderId);
                    } else {
                        playlistRepository.moveItemByUrl(-itemId, data.getStringExtra("url"), folderId);
                    }
                    // "recno" indexes the loaded items, defaulting to 0. Setting the folder in
                    // memory lets the list show the new folder without a reload.
                    playlistLoader.getItems().get(data.getIntExtra("recno", 0))
                            .playlistId = folderId;
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 1: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                    getActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    }
                    String strPath = data.getData().toString();
                    // Content URIs are resolved to a file path before storing; other strings are
                    // stored as they arrive.
                    if (strPath.startsWith("content")) {
                        strPath = AppUtils.getFilePathFromUri(getActivity(), Uri.parse(strPath));
                    }
                    // Targets the row whose item menu was last opened, as recorded by the adapter.
                    // The icon is set both in memory and in the url_icon column.
                    Channel item = adapter.getItem(adapter.lastClickedPosition);
                    item.logo = strPath;
                    LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("UPDATE playlist_items SET url_icon=? WHERE _id=" + item.id, new Object[]{strPath});
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 204:
                    // A newly added item comes back as code 204, so only the items are reloaded.
                    playlistLoader.reloadItems();
                    break;
                case 206:
                    // Stores the chosen base_id_channel and clears url_icon, both in the database
                    // by "id" and on the loaded item at index "intdata" (default 0).
                    final String strEpgId = data.getStringExtra("base_id_channel");
                    playlistRepository.database.execSQL("UPDATE playlist_items SET url_icon='',base_id_channel=? WHERE _id="
                            + data.getLongExtra("id", -1L), new Object[]{strEpgId});
                    final Channel item = playlistLoader.getItems().get(data.getIntExtra("intdata", 0));
                    item.epgId = strEpgId;
                    item.logo = "";
                    adapter.notifyDataSetChanged();
                    break;
                case 213:
                    // Runs only while selection mode is open, because getSelectedIds reads the
                    // checked items. The chooser index becomes the format via value + 1: m3u gives
                    // 1 and xspf gives 2. The mode finishes whether the export succeeds or fails.
                    if (actionMode != null) {
                        DialogUtils.showArrayChooser(getActivity(),
                                getResources().getString(R.string.export_format),
                                new String[]{"m3u", "xspf"},
                                new DialogUtils.SelectionCallback() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onSelected(final Long value) {
                                        try {
                                            PlaylistExporter.exportPlaylistItems(getActivity(),
                                                    data.getStringExtra("path"),
                                                    playlistLoader.name + "-selected",
                                                    getSelectedIds(), (int) (value + 1));
                                            AppUtils.showToastResId(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                                        } catch (Exception ce) {
                                            ce.printStackTrace();
                                            AppUtils.showToastResId(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                                        }
                                        actionMode.finish();
                                    }
                                });
                    }
                    break;
                case 210:
                    // Exports the current group in the current sort order, with the same format
                    // mapping as the selection export; no selection is needed.
                    DialogUtils.showArrayChooser(getActivity(),
                            getResources().getString(R.string.export_format),
                            new String[]{"m3u", "xspf"},
                            new DialogUtils.SelectionCallback() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onSelected(final Long value) {
                                    try {
                                        PlaylistExporter.exportPlaylistGroup(getActivity(),
                                                data.getStringExtra("path"),
                                                playlistLoader.name,
                                                playlistId, groupId.longValue(),
                                                sortOrder, (int) (value + 1));
                                        AppUtils.showToastResId(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                                    } catch (Exception ce) {
                                        ce.printStackTrace();
                                        AppUtils.showToastResId(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                                    }
                                }
                            }
                    );
                    break;
                case 212:
                    // "url" carries the comma-separated ids put there by the add-bookmark action,
                    // so all selected rows move to folder "id_folder" in one UPDATE.
                    LazyIPTVApplication.getInstance().getLazyIptvDatabase().database
                            .execSQL("UPDATE playlist_items SET id_bookmark_folder=" + data.getLongExtra("id_folder", -1L)
                                    + " WHERE _id IN (" + data.getStringExtra("url") + ")");
                    if (actionMode != null) {
                        actionMode.finish();
                        AppUtils.showToastResId(R.string.process_ok, getActivity());
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        listenersEnabled = false;
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance.
        playlistId = getArguments().getLong("id_playlist");
        tvProgramManager = LazyIPTVApplication.getInstance().getProgramManager();
        playlistRepository = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("modes", Context.MODE_PRIVATE);

        groupId = 0l;
        searchQuery = "";
        // Each setting falls back when nothing is saved for this playlist: sort 0, the
        // application's playlist mode, the default program source, the default UDP entry, and
        // icons and numbers off.
        sortOrder = prefs.getInt("order_" + playlistId, 0);
        viewMode = prefs.getInt("view_" + playlistId, LazyIPTVApplication.getInstance().getSettings().playlistMode);
        tvProgramId = prefs.getLong("tv_" + playlistId, tvProgramManager.getDefaultSourceId());
        udpId = prefs.getLong("udp_" + playlistId, playlistRepository.getDefaultUdpId());
        showIcons = prefs.getBoolean("icon_" + playlistId, false);
        showNumbers = prefs.getBoolean("number_" + playlistId, false);
        created = true;

        // Records this playlist as the last one opened, in the default shared preferences.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        ed.putLong("last_playlist", playlistId);
        ed.commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        listenersEnabled = false;
        inflater.inflate(R.menu.fragment_playlist, menu);

        final MenuItem searchItem = menu.findItem(R.id.im_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getResources().getString(R.string.search_channel));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit is consumed without further work, since filtering already runs on each
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (listenersEnabled) applySearch(s);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Collapsing the search view clears the filter.
                if (listenersEnabled) applySearch("");
                return true;
            }
        });
        // The saved query is restored while listenersEnabled is still false, so expanding and
        // filling the view do not run the search again. clearFocus leaves the field unfocused.
        if (!searchQuery.equals("")) {
            searchItem.expandActionView();
            searchView.setQuery(searchQuery, false);
            searchView.clearFocus();
        }
        listenersEnabled = true;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance and fields such as playlistLoader across configuration changes,
        // which onActivityCreated relies on.
        setRetainInstance(true);
        View rootView =  inflater.inflate(R.layout.fragment_playlist, container, false);

        // These references hold until refreshView replaces the active view with its own inflated
        // copy.
        listView=(ListView)rootView.findViewById(R.id.list);
        gridView=(GridView)rootView.findViewById(R.id.grid);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        ViewHelper.applyFontByTag(rootView);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group entries are built in onPrepareOptionsMenu in menu group 1, with the group key as
        // item id and 0 for the full list. A negative id is first mapped through findGroupId, then
        // the loader filters by the group.
        if (item.getGroupId() == 1) {
            if (item.isCheckable()) item.setChecked(true);
            groupId = Long.valueOf(item.getItemId());
            if (groupId < 0) groupId = playlistLoader.findGroupId(groupId);
            playlistLoader.setGroupId(groupId, true);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.im_add: {
                Intent intent = new Intent(getActivity(), ActivityEditPlaylistItem.class);
                intent.putExtra("id_playlist", playlistId);
                // The result comes back as 204, which reloads the items.
                startActivityForResult(intent, 204);
                break;
            }
            case R.id.im_export: {
                Intent intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                intent.putExtra("title", getResources().getString(R.string.playlist_export));
                intent.putExtra("action", getResources().getString(R.string.doit));
                startActivityForResult(intent, 210);
                break;
            }
            case R.id.im_groupoperation: {
                startSelectionMode(-1);
                break;
            }
            case R.id.im_modeview_list: {
                // Each view-mode item sets the mode, tells the adapter, rebuilds the view and
                // refreshes the menu so the mode icon matches.
                viewMode = 1;
                adapter.setViewType(viewMode);
                refreshView();
                getActivity().invalidateOptionsMenu();
                return true;
            }
            case R.id.im_modeview_gridsmall: {
                viewMode = 2;
                adapter.setViewType(viewMode);
                refreshView();
                getActivity().invalidateOptionsMenu();
                return true;
            }
            case R.id.im_modeview_gridbig: {
                viewMode = 3;
                adapter.setViewType(viewMode);
                refreshView();
                getActivity().invalidateOptionsMenu();
                return true;
            }
            case R.id.im_numbering:
                showNumbers = !showNumbers;
                adapter.setNumbered(showNumbers);
                adapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.im_useplaylisticons: {
                showIcons = !showIcons;
                adapter.setShowUrls(showIcons);
                adapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
                return true;
            }
            case R.id.im_reload: {
                playlistLoader.refresh();
                return true;
            }
            case R.id.im_tvprogram: {
                // While the program manager is suspended only a toast is shown; otherwise the
                // active sources are offered, ordered by name.
                if (tvProgramManager.isSuspended()) {
                    AppUtils.showToastResId(R.string.tvsource_busy, getActivity());
                } else {
                    // Column 0 is the id and column 1 the name. strings and ids are filled in
                    // step, so the dialog index picks the matching id.
                    Cursor cr = tvProgramManager.database.rawQuery("SELECT _id, name FROM tvprogram_source WHERE is_active=1 ORDER BY 2", null);
                    if (cr.moveToFirst()) {
                        final ArrayList<String> strings = new ArrayList<>();
                        final ArrayList<Long> ids = new ArrayList<>();
                        cr.moveToFirst();
                        while (cr.isAfterLast() == false) {
                            strings.add(cr.getString(1));
                            ids.add(cr.getLong(0));
                            cr.moveToNext();
                        }
                        // This local adapter shadows the field, which is why the click handler
                        // uses PlaylistFragment.this.adapter.
                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                                android.R.layout.simple_list_item_1, android.R.id.text1, strings);

                        new AlertDialog.Builder(getActivity(), ThemeResources.dialogThemes[LazyIPTVApplication.getInstance().getSettings().theme])
                                .setTitle(R.string.used_tvsource)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int which) {
                                        // The raw choice is stored, while the adapter receives the
                                        // id resolved by getTvProgramId.
                                        tvProgramId = ids.get(which);
                                        getActivity().invalidateOptionsMenu();
                                        PlaylistFragment.this.adapter.setSourceId(getTvProgramId());
                                        PlaylistFragment.this.adapter.notifyDataSetChanged();
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        AppUtils.showToastResId(R.string.tvsource_notfound, getActivity());
                    }
                    cr.close();
                }
                return true;
            }
            case R.id.im_udp: {
                // Index 0 is the "not used" entry mapped to -1; rows of the udp table follow,
                // shown as ip:port and ordered by ip.
                final ArrayList<String> strings = new ArrayList<>();
                final ArrayList<Long> ids = new ArrayList<>();
                strings.add(getActivity().getString(R.string.notuse));
                ids.add(-1l);
                Cursor cr = playlistRepository.database.rawQuery("SELECT * FROM udp ORDER BY ip", null);
                if (cr.moveToFirst()) {
                    cr.moveToFirst();
                    while (cr.isAfterLast() == false) {
                        strings.add(cr.getString(cr.getColumnIndex("ip")) + ":" + cr.getString(cr.getColumnIndex("port")));
                        ids.add(cr.getLong(cr.getColumnIndex("_id")));
                        cr.moveToNext();
                    }
                }
                cr.close();

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, android.R.id.text1, strings);

                new AlertDialog.Builder(getActivity(), ThemeResources.dialogThemes[LazyIPTVApplication.getInstance().getSettings().theme])
                        .setTitle(R.string.udp_used)
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                getActivity().invalidateOptionsMenu();
                                // The new id is stored by the next savePreferences and used by the
                                // next playItem.
                                udpId = ids.get(which);
                            }
                        })
                        .create()
                        .show();
                return true;
            }
            case R.id.im_sort_natural:
                item.setChecked(true);
                setSortOrder(0);
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.im_sort_byname:
                item.setChecked(true);
                setSortOrder(1);
                getActivity().invalidateOptionsMenu();
                return true;
        }
        // Items not handled above are also reported as handled.
        return true;
    }

    @Override
    public void onRefresh() {
        // A pull is ignored while the loader's task is running.
        if (!playlistLoader.isTaskRunning()) playlistLoader.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the fragment is resumed; onPause removes it.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.seltelor.ipts.tvprogram_refresh"));
        try {
            if(adapter!=null) adapter.notifyDataSetChanged();
        } catch (Exception ce) {
            ce.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves settings such as the UDP choice that change without a refreshView.
        savePreferences();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        listenersEnabled = false;

        MenuItem itemTV = menu.findItem(R.id.im_tvprogram);
        // While the manager is suspended the item reads as updating; otherwise it names the
        // resolved source.
        if (tvProgramManager.isSuspended()) {
            itemTV.setTitle(R.string.tvprogram_update);
        } else {
            itemTV.setTitle(getResources().getString(R.string.tvprogram) + ": " + tvProgramManager.getSourceName(getTvProgramId()));
        }

        MenuItem itemUDP = menu.findItem(R.id.im_udp);
        // The UDP item shows only when the loader reports streams, and the icons item only when it
        // reports icons.
        itemUDP.setVisible(playlistLoader.hasStreams);
        if (playlistLoader.hasStreams)
            itemUDP.setTitle(getResources().getString(R.string.udp) + ": " + playlistRepository.getUdpAddress(getUdpId()));

        MenuItem itemIcon = menu.findItem(R.id.im_useplaylisticons);
        itemIcon.setVisible(playlistLoader.hasIcons);
        itemIcon.setChecked(showIcons);

        menu.findItem(R.id.im_numbering).setChecked(showNumbers);

        switch (sortOrder) {
            case 0:
                menu.findItem(R.id.im_sort_natural).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.im_sort_byname).setChecked(true);
                break;
        }

        // The group submenu is rebuilt each time: "full list" with id 0 first, then one item per
        // group with its key as id. The group matching groupId is checked; when none matches, e.g.
        // groupId 0, the full list is checked. Exclusive checkable mode makes the entries behave
        // as radio items.
        MenuItem groupItem = menu.findItem(R.id.im_group);
        ArrayList<Playlist.Group> groups = playlistLoader.getGroups();
        if (groups != null && groups.size() > 0) {
            SubMenu subMenu = groupItem.getSubMenu();
            subMenu.clear();
            MenuItem mi = subMenu.add(1, 0, 0, R.string.full_list);
            boolean visibleGroup = false;
            for (int i = 0; i < groups.size(); i++) {
                MenuItem m = subMenu.add(1, (int) groups.get(i).key, 0, groups.get(i).name);
                if (groupId == groups.get(i).key) {
                    m.setChecked(true);
                    visibleGroup = true;
                }
            }
            if (!visibleGroup) mi.setChecked(true);
            subMenu.setGroupCheckable(1, true, true);
            groupItem.setVisible(true);
        } else {
            groupItem.setVisible(false);
        }

        MenuItem mView = menu.findItem(R.id.im_modeview);
        switch (viewMode) {
            case 1:
                MenuItem item1 = menu.findItem(R.id.im_modeview_list);
                item1.setChecked(true);
                mView.setIcon(item1.getIcon());
                break;
            case 2:
                MenuItem item2 = menu.findItem(R.id.im_modeview_gridsmall);
                item2.setChecked(true);
                mView.setIcon(item2.getIcon());
                break;
            case 3:
                MenuItem item3 = menu.findItem(R.id.im_modeview_gridbig);
                item3.setChecked(true);
                mView.setIcon(item3.getIcon());
                break;
        }

        // Collapsing here happens while listenersEnabled is false, so it does not trigger
        // applySearch.
        if (searchQuery != null && searchQuery.equals("")) {
            menu.findItem(R.id.im_search).collapseActionView();
        }

        // Reload is offered only for imported playlists; adding items is hidden for always-updated
        // ones.
        if (!playlistLoader.isImported()) {
            MenuItem itemReload = menu.findItem(R.id.im_reload);
            itemReload.setVisible(false);
        }

        if (playlistLoader.alwaysUpdated) {
            menu.findItem(R.id.im_add).setVisible(false);
        }

        listenersEnabled = true;
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback of the selection ActionMode opened by startSelectionMode.
     */
    private final class PlaylistActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.fragment_playlist_actionmode, menu);
            getActiveListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem item = menu.findItem(R.id.im_am_delete);
            // Deleting is hidden for always-updated playlists.
            item.setVisible(!playlistLoader.alwaysUpdated);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // actionMode is cleared first so taps play again. Choices are then dropped, multiple
            // choice is switched off, and the playlist is reloaded so changes made by the actions
            // show up.
            actionMode = null;
            clearSelection();
            getActiveListView().clearChoices();
            getActiveListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            reloadPlaylist();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemId = item.getItemId();

            switch (itemId) {
                // Turning parental control off goes through an access check first; turning it on
                // below does not.
                case R.id.im_parenlacontrol_disable:
                    DialogUtils.checkParentalAccess(getActivity(), true, new DialogUtils.AccessCallback() {
                        @Override
                        public void onAllowed() {
                            playlistRepository.database.execSQL("UPDATE playlist_items SET parentalcontrol=0 WHERE _id in ("
                                    + getSelectedIds() + ")");
                            actionMode.finish();
                        }

                        @Override
                        public void onDenied() {
                        }
                    });
                    break;
                case R.id.im_parenlacontrol_enable:
                    playlistRepository.database.execSQL("UPDATE playlist_items SET parentalcontrol=1 WHERE _id in ("
                            + getSelectedIds() + ")");
                    actionMode.finish();
                    break;
                case R.id.im_am_addbookmark:
                    // Passes the selected ids as "url" and id 0 to the folder chooser; the choice
                    // comes back as request code 212.
                    Intent popup = new Intent(getActivity(), ActivitySelectBookmarkFolder.class)
                            .putExtra("title", getResources().getString(R.string.add_bookmark))
                            .putExtra("subtitle", "")
                            .putExtra("recno", 0)
                            .putExtra("url", getSelectedIds())
                            .putExtra("id", 0l);
                    startActivityForResult(popup, 212);
                    break;
                case R.id.im_am_select:
                    selectAll();
                    break;
                case R.id.im_am_delete:
                    // Cancelling the confirmation also ends selection mode.
                    DialogUtils.showConfirmMessage(getActivity(), R.string.delete_fromplaylist, R.string.delete, new DialogUtils.ValueCallback() {
                        @Override
                        public void onCancel() {
                            actionMode.finish();
                        }

                        @Override
                        public void onValueChosen(final String value) {
                            LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("DELETE FROM playlist_items WHERE _id IN (" + getSelectedIds() + ")");
                            AppUtils.showToastResId(R.string.process_ok, getActivity());
                            actionMode.finish();
                        }
                    });
                    break;
                case R.id.im_am_export:
                    Intent intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                    intent.putExtra("title", getResources().getString(R.string.playlist_export));
                    intent.putExtra("action", getResources().getString(R.string.doit));
                    startActivityForResult(intent, 213);
                    break;
                case R.id.im_am_copy:
                    // After a playlist and a confirmation are chosen, an INSERT ... SELECT copies
                    // the listed columns of the selected rows of this playlist into the target
                    // playlist.
                    DialogUtils.showPlaylistChooser(getActivity(), getActivity().getResources().getString(R.string.select_playlist), true, playlistId, new DialogUtils.SelectionCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onSelected(final Long targetId) {
                            DialogUtils.showConfirmMessage(getActivity(), R.string.copy_in_playlist, R.string.doit, new DialogUtils.ValueCallback() {
                                @Override
                                public void onCancel() {
                                    actionMode.finish();
                                }

                                @Override
                                public void onValueChosen(final String value) {
                                    playlistRepository.database.execSQL("INSERT INTO playlist_items (id_playlist,base_id_channel,name,url,type_stream,shift) "
                                            + "SELECT " + String.valueOf(targetId) + ",base_id_channel,name,url,type_stream,shift "
                                            + "FROM playlist_items WHERE id_playlist=" + playlistId + " AND _id in (" + getSelectedIds() + ")");
                                    AppUtils.showToastResId(R.string.process_ok, getActivity());
                                    actionMode.finish();
                                }
                            });
                        }
                    });
                    break;
                case R.id.im_am_inverse:
                    invertSelection();
                    break;
                case R.id.im_am_unselect:
                    clearSelection();
                    break;
            }
            // Every action item, including unknown ones, reports itself handled.
            return true;
        }
    }
}
