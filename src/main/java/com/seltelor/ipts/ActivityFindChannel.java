package com.seltelor.ipts;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the playlist items of every playlist that show one channel: the extra "baseidchannel"
 * matches base_id_channel, the extra "channel" matches names and their core names. Started without extras it searches
 * the names typed in the search box. A tap plays the item.
 */
public class ActivityFindChannel extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static so the static ItemLoader can read them.
     */
    static String baseId, filter;
    SimpleCursorAdapter adapter;
    TextView emptyView;
    PlaylistUpdater updater;

    public void setFilter(String query) {
        // Typed text replaces whatever the activity was started with.
        baseId = "";
        filter = query;
        getSupportActionBar().setSubtitle(filter);
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    public void play(long id) {
        final long udpId = LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId();
        // As in the history: a playlist due for an update is reloaded first, then the item of the
        // same name is played.
        if (!LazyIPTVApplication.getInstance().getLazyIptvDatabase().needUpdate(id))
            StreamPlayer.playChannelById(this, 1, id, udpId);
        else
            updater = new PlaylistUpdater(this, id, new PlaylistUpdater.UpdateListener() {
                @Override
                public void onUpdateFinished(boolean error, long itemId) {
                    if (!error)
                        StreamPlayer.playChannelById(ActivityFindChannel.this, 1, itemId, udpId);
                    getSupportLoaderManager().restartLoader(0, null, ActivityFindChannel.this);
                }
            });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemlist);

        Bundle extras = getIntent().getExtras();
        baseId = "";
        filter = "";
        if (extras != null) {
            if (extras.getString("baseidchannel") != null) baseId = extras.getString("baseidchannel");
            if (extras.getString("channel") != null) filter = extras.getString("channel");
        }
        if (savedInstanceState != null) {
            baseId = savedInstanceState.getString("baseid");
            filter = savedInstanceState.getString("filter");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }
        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.channel_search);
        ab.setSubtitle(filter);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ListView list = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.alertMessage);
        list.setEmptyView(emptyView);

        final boolean openEpg = LazyIPTVApplication.getInstance().getSettings().clickableIcon;
        final boolean parentalEnabled = LazyIPTVApplication.getInstance().getSettings().isParentalEnabled();
        final long sourceId = LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId();
        adapter = new SimpleCursorAdapter(this, R.layout.item_history, null, new String[]{}, new int[]{}, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                LazyIPTVApplication.getInstance().bindProgram(
                        (TextView) view.findViewById(R.id.name),
                        (TextView) view.findViewById(R.id.tvprogram),
                        (MultiProgress) view.findViewById(R.id.progress),
                        (TextView) view.findViewById(R.id.firstletter),
                        (ImageView) view.findViewById(R.id.logo),
                        cursor.getString(cursor.getColumnIndex("base_id_channel")),
                        sourceId, name, name,
                        cursor.getString(cursor.getColumnIndex("url_icon")),
                        cursor.getInt(cursor.getColumnIndex("shift")),
                        openEpg);
                ((TextView) view.findViewById(R.id.playlist)).setText(cursor.getString(cursor.getColumnIndex("nameplaylist")));
                view.findViewById(R.id.parentalcontrol).setVisibility(
                        parentalEnabled && cursor.getInt(cursor.getColumnIndex("parentalcontrol")) == 1 ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.submenu).setVisibility(View.GONE);
                ViewHelper.applyFontByTag(view);
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(id);
            }
        });

        getSupportLoaderManager().initLoader(0, null, this);
    }

    static class ItemLoader extends CursorLoader {

        public ItemLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            ArrayList<String> args = new ArrayList<>();
            StringBuilder where = new StringBuilder();
            // A name is also looked up in the channel catalogue, so items linked to that channel
            // are found under any name.
            String nameId = filter.equals("") ? "" : LazyIPTVApplication.getInstance().getChannelInfo().findChannelId(filter);
            for (String id : new String[]{baseId, nameId}) {
                if (!id.equals("") && !args.contains(id)) {
                    where.append(where.length() > 0 ? " OR " : "").append("pi.base_id_channel=?");
                    args.add(id);
                }
            }
            if (!filter.equals("")) {
                where.append(where.length() > 0 ? " OR " : "").append("pi.name LIKE ?");
                args.add("%" + filter + "%");
                // A reminder sends the channel's core name, so an item is also found by the core name of its own.
                Cursor names = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT _id, name FROM playlist_items", null);
                while (names.moveToNext()) {
                    if (LazyIPTVApplication.getInstance().getChannelInfo().toCoreName(names.getString(1)).equals(filter)) {
                        where.append(" OR pi._id=?");
                        args.add(names.getString(0));
                    }
                }
                names.close();
            }
            if (where.length() == 0)
                return null;
            String sql = "SELECT p.name nameplaylist, pi.* FROM playlist_items pi, playlists p"
                    + " WHERE pi.id_playlist=p._id AND (" + where + ") ORDER BY pi.name, p.name";
            return LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery(sql, args.toArray(new String[args.size()]));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ItemLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Without anything to look for the empty view stays blank.
        emptyView.setText(data == null ? "" : getResources().getString(R.string.channel_notfount));
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_findchannel, menu);
        MenuItem searchItem = menu.findItem(R.id.im_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_channel));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });
        // Started bare, the search box opens at once.
        if (baseId.equals("") && filter.equals(""))
            searchItem.expandActionView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (updater != null)
            updater.cancel();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("baseid", baseId);
        outState.putString("filter", filter);
    }
}
