/*
 * Lists the playlists stored in the wizard_playlists table for one source, lets the user filter
 * them by group through an options submenu, and opens ActivityNewPlaylist filled in from a tapped
 * row. onCreate reads the source id and collects the group names; onActivityCreated builds the
 * adapter and starts loader 0, whose PlaylistCursorLoader queries on a background thread using the
 * static sourceId and groupFilter and passes its cursor to onLoadFinished. A filter change and
 * every onResume force that loader to query again. Each drawn row looks up the playlists table to
 * decide whether to show the not-added and new markers.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.content.Intent;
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

public class WizardPlaylistFragment extends Fragment implements LoaderManager.LoaderCallbacks {
    /**
     * Created in onActivityCreated; loader callbacks that use it arrive only after that.
     */
    PlaylistAdapter adapter;
    ListView listView;
    /**
     * Static so the static PlaylistCursorLoader can read it; "" means no group filter, and the
     * value is shared by every instance of this fragment.
     */
    static String groupFilter;
    /**
     * Sorted, unique group names for the submenu; only the keys are read, and the values are
     * always false.
     */
    TreeMap<String, Boolean> groups;
    /**
     * Static so the loader can put it into its WHERE clause.
     */
    static long sourceId;

    public void reloadData() {
        // Loader 0 must already exist, which holds after onActivityCreated has called initLoader.
        getLoaderManager().getLoader(0).forceLoad();
    }

    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // The empty mapping and layout 0 are enough because getView binds every row itself; the
        // cursor is null until the first load.
        adapter = new PlaylistAdapter(
                getActivity(),
                0,
                null,
                new String[]{},
                new int[]{}
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Cursor cursor = adapter.getCursor();
                if (cursor.moveToPosition(position)) {
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    Intent newplaylist = new Intent(getActivity(), ActivityNewPlaylist.class);
                    // Any URL beginning with http or ftp, which includes https, becomes type 2;
                    // any other value becomes type 3, and the decoded "source" column is placed on
                    // the clipboard before the activity opens.
                    if (url.startsWith("http") || url.startsWith("ftp"))
                        newplaylist.putExtra("type", 2);
                    else {
                        // playlist content is embedded in the "source" column
                        newplaylist.putExtra("type", 3);
                        AppUtils.copyToClipboard(getActivity(),
                                "LazyIPTV playlist",
                                AppUtils.base64Decode(cursor.getString(cursor.getColumnIndex("source"))));
                    }
                    newplaylist.putExtra("url", url);
                    newplaylist.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                    // Passes update_hours as "autoupdate"; is_radio becomes true only when the
                    // column holds exactly 1.
                    newplaylist.putExtra("autoupdate", cursor.getInt(cursor.getColumnIndex("update_hours")));
                    newplaylist.putExtra("is_radio", cursor.getInt(cursor.getColumnIndex("is_radio")) == 1);
                    startActivity(newplaylist);
                }
            }
        });

        // The id 0 here is the one reloadData and onResume look up.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Needs an "id_source" long in the arguments; a missing key reads as 0.
        sourceId = this.getArguments().getLong("id_source");
        groupFilter = "";
        setHasOptionsMenu(true);
        // Since the instance is retained, the group scan below does not repeat on a configuration
        // change.
        setRetainInstance(true);
        groups = new TreeMap<String, Boolean>();
        // Each distinct non-empty playlist_group may list several comma-separated names, which are
        // split and trimmed into groups; for example "Sport, New" yields "Sport" and "New".
        Cursor cur = LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery("SELECT playlist_group FROM wizard_playlists WHERE id_source=" + sourceId + " AND playlist_group<>'' GROUP BY playlist_group", null);
        if (cur.moveToFirst()) {
            cur.moveToFirst();
            while (!cur.isAfterLast()) {
                String s = cur.getString(0);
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
        return new PlaylistCursorLoader(this.getActivity());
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
        // Releases the adapter's cursor when the loader resets, so no row reads a cursor the
        // loader closes.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Group 1 holds the submenu items: id 0 clears the filter, and id 1 marks every group
        // name, so the item title becomes the filter. Every item returns true.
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
        // Rebuilt on every prepare, so the check follows the current filter; the group entry is
        // hidden when no groups were found.
        MenuItem item = menu.findItem(R.id.im_group);
        if (groups.size() > 0) {
            SubMenu sub = item.getSubMenu();
            sub.clear();
            MenuItem full_item = sub.add(1, 0, 0, R.string.full_list);
            boolean check_filter = false;
            for (Map.Entry<String, Boolean> entry : groups.entrySet()) {
                String name = entry.getKey();
                MenuItem item_sub = sub.add(1, 1, 0, name);
                // Only an exact match gets the check; otherwise the full-list item is checked.
                if (groupFilter.equals(name)) {
                    item_sub.setChecked(true);
                    check_filter = true;
                }
            }
            if (!check_filter)
                full_item.setChecked(true);
            sub.setGroupCheckable(1, true, true);
            item.setVisible(true);
        } else
            item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onActivityCreated has already created loader 0 before onResume, so each resume reloads
        // the list and its markers.
        reloadData();
    }

    public class PlaylistAdapter extends SimpleCursorAdapter {
        LayoutInflater inflater;
        int iconSet;

        public PlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to, 0);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The theme index is read once, when the adapter is built.
            iconSet = LazyIPTVApplication.getInstance().getSettings().theme;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            View vi = convertView;
            PlaylistViewHolder holder;
            // Recycled views keep their holder in the tag, so inflating and lookups happen only
            // for new views.
            if (vi == null) {
                vi = inflater.inflate(R.layout.item_wizard_playlists, parent, false);
                holder = new PlaylistViewHolder();
                holder.logoView = (ImageView) vi.findViewById(R.id.logo);
                holder.existsView = (ImageView) vi.findViewById(R.id.exists);
                holder.newItemView = (ImageView) vi.findViewById(R.id.newitem);

                holder.nameView = (TextView) vi.findViewById(R.id.name);
                holder.urlView = (TextView) vi.findViewById(R.id.url);
                holder.commentView = (TextView) vi.findViewById(R.id.comment);
                holder.dateView = (TextView) vi.findViewById(R.id.date_update);
                holder.groupView = (TextView) vi.findViewById(R.id.group);
                vi.setTag(holder);
            } else
                holder = (PlaylistViewHolder) vi.getTag();

            Cursor cur = getCursor();
            // Moves the adapter's shared cursor to the row being drawn.
            cur.moveToPosition(position);

            String url = cur.getString(cur.getColumnIndex("url"));
            String playlist_group = cur.getString(cur.getColumnIndex("playlist_group"));
            String name = cur.getString(cur.getColumnIndex("name"));

            // The icon array holds two entries per theme, selected by iconSet * 2 + is_radio; for
            // example theme 1 with is_radio 1 gives index 3.
            int img = ThemeResources.playlistIcons[iconSet * 2 + cur.getInt(cur.getColumnIndex("is_radio"))];
            holder.logoView.setImageResource(img);

            holder.nameView.setText(name);
            AppUtils.setTextOrHide(holder.urlView, url);
            AppUtils.setTextOrHide(holder.commentView, cur.getString(cur.getColumnIndex("comment")));
            AppUtils.setTextOrHide(holder.dateView, cur.getString(cur.getColumnIndex("date_update")));
            AppUtils.setTextOrHide(holder.groupView, playlist_group);
            // quotes are doubled so the values stay inside the SQL literals
            String s = AppUtils.queryString(LazyIPTVApplication.getInstance().getLazyIptvDatabase().database, "SELECT _id FROM playlists WHERE (always_updated=1 AND url='" + url.replace("'", "''") + "') OR (always_updated=0 AND name='" + name.replace("'", "''") + "')", "");
            boolean notAdded = s.equals("");
            holder.existsView.setVisibility(notAdded ? View.VISIBLE : View.GONE);
            // The new marker needs both a group text that contains "new" in any letter case, such
            // as "New, Sport", and a playlist that has not been added.
            holder.newItemView.setVisibility((playlist_group.toLowerCase().contains("new") && notAdded) ? View.VISIBLE : View.GONE);
            ViewHelper.applyFontByTag(vi);
            return vi;
        }

        public final class PlaylistViewHolder {
            ImageView logoView;
            ImageView existsView;
            ImageView newItemView;
            TextView nameView;
            TextView urlView;
            TextView commentView;
            TextView dateView;
            TextView groupView;
        }
    }

    static class PlaylistCursorLoader extends CursorLoader {
        public PlaylistCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on a background thread and reads the static fields as they are when the query
            // is built.
            StringBuffer sb = new StringBuffer("SELECT * FROM wizard_playlists WHERE id_source=" + sourceId);
            String[] args = null;
            if (!groupFilter.equals("")) {
                sb.append(" AND playlist_group like ?");
                // The surrounding % makes this a substring match on the whole playlist_group text,
                // so "New" also matches "Sport, New".
                args = new String[]{"%" + groupFilter + "%"};
            }
            sb.append(" ORDER BY name");
            // The cursor is delivered to the fragment's onLoadFinished.
            return LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery(sb.toString(), args);
        }
    }

}
