/*
 * Shows the viewing history as a list of channels with their playlist names, newest first,
 * optionally narrowed by the text typed into the action bar search view. Loader 0 runs the query
 * in the background. onLoadFinished passes the cursor to showResults, which toggles the
 * empty-state alert and swaps the cursor into HistoryAdapter. Filter edits, resume, single-row
 * deletes, clearing all and finished playlist updates each end in reloadData, which forces that
 * loader to run again, so initLoader in onActivityCreated must have run first. The filter text is
 * kept in a static field for the static loader and round-trips through the instance state bundle.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import com.seltelor.upnp.DlnaRendererDialog;

public class HistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    LazyIptvDatabase database;
    /**
     * Holds the most recently started PlaylistUpdater from a row click, so onAttach can hand it a
     * new activity and onDestroyView can cancel it.
     */
    PlaylistUpdater updater;
    /**
     * Lower-cased search text, where empty means no filter. It is static because the static
     * HistoryLoader reads it, so every instance of this fragment shares one value.
     */
    static String filterText = "";
    /**
     * Shown with a message in place of the list when the query returns no rows.
     */
    TextView alertView;

    HistoryAdapter adapter;
    ListView listView;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * The cursor is swapped in even when it is empty, so the adapter drops the rows of the
     * previous load either way.
     */
    public void showResults(Loader<Cursor> loader, Cursor data) {
        if (data.getCount() > 0) {
            alertView.setVisibility(View.GONE);
        } else {
            alertView.setText(R.string.history_alert);
            alertView.setVisibility(View.VISIBLE);
        }
        adapter.swapCursor(data);
    }

    public void setFilter(String f) {
        // toLowerCase() without arguments uses the default locale; the loader then matches with
        // SQL LIKE.
        filterText = f.toLowerCase();
        reloadData();
    }

    /**
     * getLoader(0) returns null until initLoader has registered loader 0, so this must not be
     * called before onActivityCreated; onResume comes after it in the lifecycle.
     */
    public void reloadData() {
        getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Casts the host to AppCompatActivity and clears any subtitle left on the shared action
        // bar.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.history);
        ab.setSubtitle(null);

        // The from/to arrays are empty because getView binds every column by hand. The cursor
        // starts as null until the loader delivers one, and the callback lets a row's clear action
        // refresh the list.
        adapter = new HistoryAdapter(getActivity(), R.layout.item_history, null, new String[] {}, new int[] {},
                new AppUtils.RefreshCallback() {
                    @Override
                    public void onComplete() {
                        reloadData();
                    }
                });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id is the playlist item's _id, since the query renames the history id
                // and pi.* supplies _id. When needUpdate reports true, a PlaylistUpdater runs
                // first and the channel plays from its listener; otherwise it plays at once.
                if (!LazyIPTVApplication.getInstance().getLazyIptvDatabase().needUpdate(id))
                    StreamPlayer.playChannelById(getActivity(), 3, id, LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId());
                else
                    updater = new PlaylistUpdater(getActivity(), id, new PlaylistUpdater.UpdateListener() {
                        @Override
                        public void onUpdateFinished(boolean error, long itemId) {
                            // Plays only on success, but the list reloads whether or not the
                            // update failed.
                            if (!error)
                                StreamPlayer.playChannelById(getActivity(), 3, itemId, LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId());
                            reloadData();
                        }
                    });
            }
        });

        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // D-pad left and right on the selected row act as clicks on its logo and submenu
                // views. The key is consumed only when that view exists, so otherwise normal list
                // navigation still handles it.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_LEFT: {
                            ListView lv = (ListView)v;
                            // getChildAt takes an index among visible children. For example,
                            // selected position 7 with first visible 5 gives child 2. With no
                            // selection the position is -1, the index is negative, child is null
                            // and the key falls through.
                            View child = lv.getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition());
                            View logo = child != null ? child.findViewById(R.id.logo) : null;
                            if (logo != null) {
                                logo.performClick();
                                return true;
                            }
                            break;
                        }
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            ListView lv = (ListView)v;
                            View child = lv.getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition());
                            View submenu = child != null ? child.findViewById(R.id.submenu) : null;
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


        // Registers loader 0 with this fragment as the callbacks; reloadData depends on this.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The retained fragment keeps its updater across activities, so the new activity is passed
        // on to it.
        if (updater != null)
            updater.attachActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        // With no saved state the static filter is reset, so text from an earlier instance does
        // not carry into a fresh one.
        if (savedInstanceState != null)
            //restore
            filterText = savedInstanceState.getString("filter_str");
        else
            filterText = "";
        // Needed for onCreateOptionsMenu and the other menu callbacks to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return new HistoryLoader(getActivity());
    }

    /**
     * Static nested class with no link to the fragment, so the filter comes from the static field
     * at the moment each load runs.
     */
    static class HistoryLoader extends CursorLoader {
        public HistoryLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            StringBuffer sb = new StringBuffer();
            // Implicit join of history to its playlist item and that item's playlist, so history
            // rows whose item or playlist no longer exists are left out. h._id becomes id_history
            // for per-row deletion, while pi.* brings the item's _id as the row id.
            sb.append("SELECT h.date_update,h._id id_history,p.name nameplaylist,pi.* FROM history h, playlists p, playlist_items pi ");
            sb.append("WHERE h.id_playlist_item=pi._id AND pi.id_playlist=p._id");
            String[] selectionArgs = null;
            // The filter is bound as a parameter wrapped in %. Typing "news" gives LIKE '%news%',
            // matching any channel name containing it; SQLite's LIKE ignores ASCII case by
            // default.
            if (! filterText.equals("")) {
                sb.append(" AND pi.name like ?");
                selectionArgs = new String[] {"%" + filterText + "%"};
            }
            sb.append(" ORDER BY h.date_update DESC");
            // selectionArgs stays null when no filter clause was added, matching the query's zero
            // placeholders.
            return LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery(sb.toString(), selectionArgs);
        }
    }

    /**
     * Inner, non-static class so its click handlers can reach getActivity() of the enclosing
     * fragment.
     */
    public class HistoryAdapter extends SimpleCursorAdapter {
        LayoutInflater inflater;
        AppUtils.RefreshCallback refreshCallback;
        /**
         * Both settings are read once in the constructor, so a change takes effect only when a new
         * adapter is built in onActivityCreated.
         */
        boolean showLogos;
        boolean parentalEnabled;

        public HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to, AppUtils.RefreshCallback refreshCallback) {
            super(context, layout, c, from, to, 0);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.refreshCallback = refreshCallback;
            showLogos = LazyIPTVApplication.getInstance().getSettings().clickableIcon;
            parentalEnabled = LazyIPTVApplication.getInstance().getSettings().isParentalEnabled();
        }

        /**
         * Overrides getView as a whole and reuses recycled rows through a ViewHolder kept in the
         * view's tag.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // Views are looked up only when a row is first inflated; recycled rows take the holder
            // from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_history, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.logo = (ImageView) convertView.findViewById(R.id.logo);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.tvProgram = (TextView) convertView.findViewById(R.id.tvprogram);
                viewHolder.firstLetter = (TextView) convertView.findViewById(R.id.firstletter);
                viewHolder.progress = (MultiProgress) convertView.findViewById(R.id.progress);
                viewHolder.playlist = (TextView) convertView.findViewById(R.id.playlist);
                viewHolder.parentalIcon = (ImageView) convertView.findViewById(R.id.parentalcontrol);
                viewHolder.submenu = (ImageView) convertView.findViewById(R.id.submenu);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Cursor cursor = getCursor();
            // Moves the shared adapter cursor to this row; every column read below depends on this
            // position.
            cursor.moveToPosition(position);

            viewHolder.playlist.setText(cursor.getString(cursor.getColumnIndex("nameplaylist")));
            String channelName = cursor.getString(cursor.getColumnIndex("name"));

            boolean needParentalIcon = false;
            int p = cursor.getInt(cursor.getColumnIndex("parentalcontrol"));
            // The lock icon appears only when the item is flagged parentalcontrol = 1 and parental
            // control is enabled in settings.
            if (p == 1 && parentalEnabled) {
                needParentalIcon = true;
            }
            viewHolder.parentalIcon.setVisibility(needParentalIcon ? View.VISIBLE : View.GONE);

            // The channel name is passed for two parameters, and the program source is always the
            // program manager's default one.
            LazyIPTVApplication.getInstance().bindProgram(
                    viewHolder.name,
                    viewHolder.tvProgram,
                    viewHolder.progress,
                    viewHolder.firstLetter,
                    viewHolder.logo,
                    cursor.getString(cursor.getColumnIndex("base_id_channel")),
                    LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId(),
                    channelName,
                    channelName,
                    cursor.getString(cursor.getColumnIndex("url_icon")),
                    cursor.getInt(cursor.getColumnIndex("shift")),
                    showLogos);

            // Captured into finals now because the cursor moves on as other rows are bound; the
            // click handlers below must not read it later.
            final Long historyId = cursor.getLong(cursor.getColumnIndex("id_history"));
            final Long playlistId = cursor.getLong(cursor.getColumnIndex("id_playlist"));
            final String baseId = cursor.getString(cursor.getColumnIndex("base_id_channel"));
            final int shift = cursor.getInt(cursor.getColumnIndex("shift"));
            final String streamUrl = cursor.getString(cursor.getColumnIndex("url"));

            // A new listener is set on every bind so a recycled row acts on the item it currently
            // shows.
            viewHolder.submenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PopupMenu popupMenu = new PopupMenu(getActivity(), viewHolder.submenu);
                    Menu menu = popupMenu.getMenu();
                    popupMenu.getMenuInflater().inflate(R.menu.popup_history, menu);
                    // The program entry is offered only when the row's program line is visible, as
                    // left by bindProgram above.
                    menu.findItem(R.id.im_tvprogram).setVisible(viewHolder.tvProgram.getVisibility() == View.VISIBLE);
                    // The DLNA entry is made visible only when Channel.isStreamUrl accepts the
                    // URL; otherwise it keeps the visibility from the menu resource.
                    if (Channel.isStreamUrl(streamUrl))
                        menu.findItem(R.id.im_dlna).setVisible(true);

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.im_openplaylist:
                                    ((ActivityMain)getActivity()).drawerActions.openPlaylist(playlistId);
                                    break;
                                case R.id.im_tvprogram:
                                    LazyIPTVApplication.getInstance().openChannelByName(
                                            LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId(),
                                            baseId, shift);
                                    break;
                                case R.id.im_dlna:
                                    new DlnaRendererDialog(
                                            getActivity(),
                                            "",
                                            "",
                                            "",
                                            streamUrl);
                                    break;
                                case R.id.im_clear:
                                    // Deletes one history row by its id_history, then the refresh
                                    // callback reloads the list.
                                    LazyIPTVApplication.getInstance().getLazyIptvDatabase().deleteHistory(historyId);
                                    refreshCallback.onComplete();
                                    break;
                            }
                            // Returns true for every item, so each menu click counts as handled.
                            return true;
                        }
                    });

                    popupMenu.show();
                }
            });

            // Reapplies fonts on every bind, recycled rows included.
            ViewHelper.applyFontByTag(convertView);

            return convertView;
        }

        /**
         * Caches the row's child views so they are found once per inflated row.
         */
        public final class ViewHolder {
            TextView name;
            ImageView logo;
            TextView firstLetter;
            TextView tvProgram;
            MultiProgress progress;
            TextView playlist;
            ImageView parentalIcon;
            ImageView submenu;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retained so that updater survives activity recreation. onAttach and onDestroyView
        // rely on this.
        setRetainInstance(true);

        View result = inflater.inflate(R.layout.fragment_simplelist, container, false);

        listView = (ListView) result.findViewById(R.id.list);
        alertView = (TextView) result.findViewById(R.id.alertMessage);

        ViewHelper.applyFontByTag(result);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (updater != null)
            updater.cancel();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type forces the cast to Cursor here.
        showResults(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the cursor from the adapter when the loader is reset.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.im_clear) {
            // Asks for confirmation first; only the confirm path deletes every history row and
            // reloads, and cancelling does nothing.
            DialogUtils.showConfirmMessage(getActivity(), R.string.clear_all_history, R.string.clean, new DialogUtils.ValueCallback() {
                @Override
                public void onValueChosen(String value) {
                    LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("DELETE FROM history");
                    reloadData();
                }

                @Override
                public void onCancel() {

                }
            });

        }
        // Returns false for every item, including the handled clear item.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem searchItem = menu.findItem(R.id.im_search);
        // With no active filter the search view is collapsed, keeping the menu in step with
        // filterText.
        if (filterText.equals("")) {
            //search not active
            searchItem.collapseActionView();
        }

        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume so the list reflects rows written while the fragment was paused.
        reloadData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_history, menu);

        MenuItem searchItem = menu.findItem(R.id.im_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getResources().getString(R.string.search_channel));
        // Change and submit both call setFilter, so every keystroke reruns the query.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                setFilter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                setFilter(query);
                return true;
            }
        });

        // Expanding is always allowed; collapsing clears the filter and reloads the full history.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                setFilter("");
                return true;
            }
        });

        //restore menu state
        if (! filterText.equals("")) {
            // Copied before expanding, so the text set below is the saved one even if expanding
            // causes a query change that rewrites filterText. clearFocus keeps the restored search
            // from taking focus.
            String q = filterText;
            searchItem.expandActionView();
            searchView.setQuery(q, false);
            searchView.clearFocus();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under filter_str, which onCreate reads back.
        outState.putString("filter_str", filterText);
    }

}
