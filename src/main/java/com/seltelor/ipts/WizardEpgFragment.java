/*
 * Lists the EPG entries stored in the wizard_epg table for one source, lets the user narrow them
 * by group through an options submenu, and after a confirmed tap adds the chosen entry as a
 * program source. onCreate reads the source id from the arguments and collects the group names;
 * onActivityCreated builds the adapter and starts loader 0, whose EpgCursorLoader reads the static
 * sourceId and groupFilter on a background thread and hands its cursor to the adapter through
 * onLoadFinished. Picking a group or adding an entry calls reloadData, which makes that same
 * loader query again. Each drawn row also checks the program database to show whether its URL is
 * already a program source.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

public class WizardEpgFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Created in onActivityCreated, so the loader callbacks that use it must only arrive after
     * that method has run.
     */
    EpgAdapter adapter;
    ListView listView;
    /**
     * Static so the static EpgCursorLoader can read it at query time; it is shared by every
     * instance of this fragment, and "" means no group filter.
     */
    static String groupFilter;
    /**
     * Keys are the distinct group names shown in the submenu, kept sorted and unique by the
     * TreeMap; the Boolean values are only ever set to false and only the keys are read.
     */
    TreeMap<String, Boolean> groups;
    /**
     * Static for the same reason as groupFilter: the loader builds its WHERE clause from it.
     */
    static long sourceId;

    /**
     * Expects loader 0 to exist already, which holds once onActivityCreated has called initLoader;
     * forceLoad runs loadInBackground again with the current sourceId and groupFilter.
     */
    public void reloadData() {
        getLoaderManager().getLoader(0).forceLoad();
    }

    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Layout 0 and the empty from/to arrays are enough because getView inflates and binds each
        // row itself; the cursor stays null until the first load finishes.
        adapter = new EpgAdapter(
                getActivity(),
                0,
                null,
                new String[]{},
                new int[]{}
        );

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // While the program manager is suspended no dialog opens and only a busy toast is
                // shown.
                if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
                    final Cursor cursor = adapter.getCursor();
                    // moveToPosition returns false for a position outside the cursor, and then the
                    // tap is ignored.
                    if (cursor.moveToPosition(position)) {
                        DialogUtils.showConfirmDialogTitleRes(getActivity(), cursor.getString(cursor.getColumnIndex("name")), R.string.add_epg_from_wizard, R.string.add, new DialogUtils.ValueCallback() {
                            @Override
                            public void onValueChosen(String value) {
                                // The row is read from the cursor captured at click time, moved
                                // back to it since drawing rows moves that cursor. The loader must
                                // not swap it before the user confirms.
                                cursor.moveToPosition(position);
                                // Copies name, url, comment and shift from the tapped row into the
                                // program database, then shows a toast and reloads so the redrawn
                                // rows hide the marker for this URL.
                                EpgPresets.insertSource(LazyIPTVApplication.getInstance().getProgramManager().database,
                                        cursor.getString(cursor.getColumnIndex("name")),
                                        cursor.getString(cursor.getColumnIndex("url")),
                                        cursor.getString(cursor.getColumnIndex("comment")),
                                        0,
                                        1,
                                        cursor.getInt(cursor.getColumnIndex("shift")));
                                AppUtils.showToastResId(R.string.wizard_epg_was_added, getActivity());
                                reloadData();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                } else {
                    AppUtils.showToastResId(R.string.tvsource_busy, getActivity());
                }
            }
        });

        // Loader id 0 must match the id used by reloadData; the first call creates the loader
        // through onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The fragment needs an "id_source" long in its arguments; a missing key reads as 0.
        sourceId = this.getArguments().getLong("id_source");
        groupFilter = "";
        setHasOptionsMenu(true);
        // Because the instance is retained, onCreate and the group scan below do not run again on
        // a configuration change.
        setRetainInstance(true);
        groups = new TreeMap<String, Boolean>();
        // Fetches each distinct non-empty epg_group of this source; one value may hold several
        // comma-separated names.
        Cursor cur = LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery("SELECT epg_group FROM wizard_epg WHERE id_source=" + sourceId + " AND epg_group<>'' GROUP BY epg_group", null);
        if (cur.moveToFirst()) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                String s = cur.getString(0);
                // For example "Sport, News" splits into "Sport" and " News", and trimming stores
                // "Sport" and "News"; a name that appears in several rows collapses into one key.
                String[] items = s.split(",");
                for (int i = 0; i < items.length; i++)
                    groups.put(items[i].trim(), false);
                cur.moveToNext();
            }
        }
        cur.close();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new EpgCursorLoader(this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_wizard_playlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {
        View root = inflater.inflate(R.layout.fragment_simplelist, container,
                false);
        listView = (ListView) root.findViewById(R.id.list);
        return root;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        swapCursor(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference to the cursor when the loader resets, so rows no longer
        // read a cursor the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the submenu items built in onPrepareOptionsMenu use group 1: id 0 is the full list,
        // which clears the filter, and id 1 is used for every group name, so the title supplies
        // the filter text. Every item, whatever its group, returns true.
        if (item.getGroupId() == 1) {
            item.setChecked(true);
            if (item.getItemId() == 0)
                groupFilter = "";
            else
                groupFilter = item.getTitle().toString();
            reloadData();
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the submenu is rebuilt from groups and shows the
        // check on the current filter; when there are no groups the menu entry is hidden.
        MenuItem item = menu.findItem(R.id.im_group);
        if (groups.size() > 0) {
            SubMenu sub = item.getSubMenu();
            sub.clear();
            MenuItem full_item = sub.add(1, 0, 0, R.string.full_list);
            boolean check_filter = false;
            for (Map.Entry<String, Boolean> entry : groups.entrySet()) {
                String name = entry.getKey();
                MenuItem item_sub = sub.add(1, 1, 0, name);
                // An exact match is needed to check a group; when nothing matches, for example
                // when the filter is "", the full-list item is checked instead.
                if (groupFilter.equals(name)) {
                    item_sub.setChecked(true);
                    check_filter = true;
                }
            }
            if (!check_filter)
                full_item.setChecked(true);
            // Makes group 1 exclusive, so only one filter item shows as checked at a time.
            sub.setGroupCheckable(1, true, true);
            item.setVisible(true);
        } else
            item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    public class EpgAdapter extends SimpleCursorAdapter {
        LayoutInflater inflater;

        public EpgAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View vi = convertView;
            EpgViewHolder holder;
            // Rows are recycled: a new view is inflated only when none is handed in, and the
            // holder saves repeated findViewById lookups.
            if (vi == null) {
                vi = inflater.inflate(R.layout.item_wizard_epgs, parent, false);
                holder = new EpgViewHolder();
                holder.nameView = (TextView) vi.findViewById(R.id.name);
                holder.existsView = (ImageView) vi.findViewById(R.id.exists);
                holder.urlView = (TextView) vi.findViewById(R.id.url);
                holder.commentView = (TextView) vi.findViewById(R.id.comment);
                holder.dateView = (TextView) vi.findViewById(R.id.date_update);
                holder.groupView = (TextView) vi.findViewById(R.id.group);
                vi.setTag(holder);
            } else
                holder = (EpgViewHolder) vi.getTag();

            Cursor cur = getCursor();
            // This moves the adapter's shared cursor, which is why the confirm callback moves it
            // back to its own row.
            cur.moveToPosition(position);
            String url = cur.getString(cur.getColumnIndex("url"));
            holder.nameView.setText(cur.getString(cur.getColumnIndex("name")));
            AppUtils.setTextOrHide(holder.urlView, url);
            AppUtils.setTextOrHide(holder.commentView, cur.getString(cur.getColumnIndex("comment")));
            AppUtils.setTextOrHide(holder.dateView, cur.getString(cur.getColumnIndex("dateupdate")));
            AppUtils.setTextOrHide(holder.groupView, cur.getString(cur.getColumnIndex("epg_group")));
            // While suspended, the marker keeps whatever visibility the recycled view had before
            // or that the layout gives it.
            if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
                // quotes are doubled so the value stays inside the SQL literal
                String s = AppUtils.queryString(LazyIPTVApplication.getInstance().getProgramManager().database, "SELECT _id FROM tvprogram_source WHERE url='" + url.replace("'", "''") + "'", "");
                // queryString returns the "" default when no row matches, so the marker is shown
                // only for URLs that are not yet program sources.
                boolean added = !s.equals("");
                holder.existsView.setVisibility(added ? View.GONE : View.VISIBLE);
            }
            ViewHelper.applyFontByTag(vi);
            return vi;
        }

        public final class EpgViewHolder {
            TextView nameView;
            ImageView existsView;
            TextView urlView;
            TextView commentView;
            TextView dateView;
            TextView groupView;
        }
    }

    static class EpgCursorLoader extends CursorLoader {
        public EpgCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Builds the query on a background thread from the static fields as they are at that
            // moment.
            StringBuffer sb = new StringBuffer("SELECT * FROM wizard_epg WHERE id_source=" + sourceId);
            String[] args = null;
            if (!groupFilter.equals("")) {
                sb.append(" AND epg_group like ?");
                // The % on both sides turns the filter into a substring match, so "News" matches
                // an epg_group of "Sport, News" as well as one that starts with "Newsroom".
                args = new String[]{"%" + groupFilter + "%"};
            }
            sb.append(" ORDER BY name");
            // The returned cursor reaches the fragment through onLoadFinished.
            return LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery(sb.toString(), args);
        }
    }

}
