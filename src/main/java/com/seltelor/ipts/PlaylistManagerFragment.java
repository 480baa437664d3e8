/*
 * Lists playlists with their item counts, filtered by kind and sorted either naturally or by name,
 * both chosen from the options menu. filterType and sortOrder are static fields read by the static
 * PlaylistLoader. They are restored in onActivityCreated from the instance state or, failing that,
 * from default shared preferences, and are written to preferences in onPause. Each menu change
 * calls reloadData, which sets the action bar subtitle for the filter and forces loader 0 to
 * rerun; results reach PlaylistManagerAdapter through showResults. Tapping a row opens that
 * playlist through the activity's drawer, after a password check when the playlist is flagged.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PlaylistManagerFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    // 1 = all, 2 = TV, 3 = radio
    static int filterType;
    // 1 = natural, 2 = by name
    static int sortOrder;
    TextView alertView;

    PlaylistManagerAdapter adapter;
    ListView listView;

    public static PlaylistManagerFragment newInstance() {
        return new PlaylistManagerFragment();
    }

    /**
     * The cursor is swapped in even when it is empty, so rows from the previous load are dropped.
     */
    public void showResults(Loader<Cursor> loader, Cursor data) {
        if (data.getCount() > 0) {
            alertView.setVisibility(View.GONE);
        } else {
            alertView.setText(R.string.managerplaylist_alert);
            alertView.setVisibility(View.VISIBLE);
        }
        adapter.swapCursor(data);
    }

    public void reloadData() {
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // A filterType outside 1 to 3 leaves the subtitle unchanged.
        switch (filterType) {
            case 1:
                ab.setSubtitle(null);
                break;
            case 2:
                ab.setSubtitle(R.string.tv_playlists);
                break;
            case 3:
                ab.setSubtitle(R.string.radio_playlists);
                break;
        }

        // Needs loader 0, registered at the end of onActivityCreated.
        getLoaderManager().getLoader(0).forceLoad();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.managerplaylists);
        ab.setSubtitle(null);

        // Instance state wins over preferences. With neither available, the defaults are 1 (all)
        // and 2 (by name).
        if (savedInstanceState != null) {
            //restore
            filterType = savedInstanceState.getInt("filter");
            sortOrder = savedInstanceState.getInt("order");
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            filterType = prefs.getInt("filter_pmanager", 1);
            sortOrder = prefs.getInt("order_pmanager", 2);
        }

        // The refresh callback reloads this list and refreshes the drawer, so both show the same
        // playlists.
        adapter = new PlaylistManagerAdapter(getActivity(), this,0,null, new String[] {}, new int[] {},
                new AppUtils.RefreshCallback() {
                    @Override
                    public void onComplete() {
                        reloadData();
                        ((ActivityMain) getActivity()).drawerActions.refreshDrawer();
                    }
                });


        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, final long id) {
                Cursor cursor = adapter.getCursor();

                boolean needCheckPassword = false;
                // No password is asked if the cursor cannot move to the tapped position, or if the
                // row's parentalcontrol is anything but 1.
                if (cursor.moveToPosition(position)) {
                    int control = cursor.getInt(cursor.getColumnIndex("parentalcontrol"));
                    if (control == 1) {
                        needCheckPassword = true;
                    }
                }

                // The id is the playlist's _id from p.*; it is opened only from onAllowed.
                DialogUtils.checkParentalAccess(getActivity(), needCheckPassword, new DialogUtils.AccessCallback() {
                    @Override
                    public void onAllowed() {
                        ActivityMain activityMain = ((ActivityMain) getActivity());
                        activityMain.drawerActions.openPlaylist(id);
                    }

                    @Override
                    public void onDenied() {
                        //do nothing
                    }
                });
            }
        });

        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only D-pad right is handled: it clicks the selected row's submenu view, found by
                // its index among visible children.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            ListView lv = (ListView)v;
                            View child = lv.getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition());
                            View submenu = child != null ? child.findViewById(R.id.submenu) : null;
                            if (submenu != null) {
                                submenu.performClick();
                                return true;
                            }
                        }
                    }
                return false;
            }
        });

        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 214) {
            if (resultCode == Activity.RESULT_OK) {
                reloadData();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return new PlaylistLoader(getActivity());
    }

    static class PlaylistLoader extends CursorLoader {
        public PlaylistLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {

            // sortOrder 2 orders by p.name; any other value, including 1, orders by p.lastupdate
            // ascending.
            String orderByField = (sortOrder == 2 ? "p.name" : "p.lastupdate");
            String filterTypeSql = "";
            // filterType 1 or any unlisted value adds no WHERE clause, so every playlist is
            // listed.
            switch (filterType) {
                case 2:
                    filterTypeSql = "WHERE p.is_radio=0";
                    break;
                case 3:
                    filterTypeSql = "WHERE p.is_radio=1";
                    break;
            }

            // The LEFT OUTER JOIN keeps empty playlists with countitems 0, and GROUP BY 1 groups
            // by the first selected column of playlists. For example, filterType 3 and sortOrder 2
            // give "... WHERE p.is_radio=1 GROUP BY 1 ORDER BY p.name".
            String sql = "SELECT p.*, count(pi._id) countitems FROM playlists p LEFT OUTER JOIN playlist_items pi ON p._id=pi.id_playlist " +
                    filterTypeSql +
                    " GROUP BY 1 ORDER BY " + orderByField;

            return LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery(sql, null);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_simplelist, container, false);

        listView = (ListView) result.findViewById(R.id.list);
        alertView = (TextView) result.findViewById(R.id.alertMessage);

        ViewHelper.applyFontByTag(result);

        return result;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showResults(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort or filter choice sets its static field, checks the item and reloads. The
        // method returns true for every item, including the default case.
        switch (item.getItemId()) {
            case R.id.im_sort_natural:
                sortOrder = 1;
                item.setChecked(true);
                reloadData();
                break;
            case R.id.im_sort_byname:
                sortOrder = 2;
                item.setChecked(true);
                reloadData();
                break;
            case R.id.im_filter_all:
                filterType = 1;
                item.setChecked(true);
                reloadData();
                break;
            case R.id.im_filter_tv:
                filterType = 2;
                item.setChecked(true);
                reloadData();
                break;
            case R.id.im_filter_radio:
                filterType = 3;
                item.setChecked(true);
                reloadData();
                break;
            case R.id.im_add:
                ((ActivityMain) getActivity()).drawerActions.showNewPlaylistDialog(getActivity());
                break;
            default:
                super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        // Persists the choices so a fresh instance without saved state starts from them.
        super.onPause();

        //save to config
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        ed.putInt("order_pmanager", sortOrder);
        ed.putInt("filter_pmanager", filterType);
        ed.commit();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Re-checks the items matching the current fields; an unknown value leaves its group
        // without a checked item.
        switch (sortOrder) {
            case 1:
                menu.findItem(R.id.im_sort_natural).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.im_sort_byname).setChecked(true);
                break;
        }

        switch (filterType) {
            case 1:
                menu.findItem(R.id.im_filter_all).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.im_filter_tv).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.im_filter_radio).setChecked(true);
                break;
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which also refreshes the subtitle.
        reloadData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_playlistmanager, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
     public void onSaveInstanceState(Bundle outState) {
         // Saved under filter and order, which onActivityCreated reads back before falling back to
         // preferences.
         outState.putInt("filter", filterType);
         outState.putInt("order", sortOrder);
         super.onSaveInstanceState(outState);
    }

}
