package com.seltelor.ipts;

import android.content.Context;
import android.content.Intent;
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

/**
 * Picks a channel of the channels.db catalogue, filtered by name. Returns its id_channel as
 * "base_id_channel" together with the incoming "id" and "intdata".
 */
public class ActivitySelectChannel extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static so the static ChannelLoader can read it.
     */
    static String filter;
    SimpleCursorAdapter adapter;

    public void setFilter(String query) {
        filter = query;
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itemlist);

        final Bundle extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }
        ActionBar ab = getSupportActionBar();
        ab.setTitle(extras.getString("title"));
        ab.setSubtitle(extras.getString("subtitle"));
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        ListView list = (ListView) findViewById(R.id.list);
        TextView emptyView = (TextView) findViewById(R.id.alertMessage);
        emptyView.setText(R.string.channel_notfount);
        list.setEmptyView(emptyView);

        final long defaultSourceId = LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId();
        adapter = new SimpleCursorAdapter(this, R.layout.item_channel_simple, null, new String[]{}, new int[]{}, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String logoUrl = cursor.getString(cursor.getColumnIndex("logo_url"));
                LazyIPTVApplication.getInstance().bindProgram(
                        (TextView) view.findViewById(R.id.name),
                        (TextView) view.findViewById(R.id.tvprogram),
                        (MultiProgress) view.findViewById(R.id.progress),
                        (TextView) view.findViewById(R.id.firstletter),
                        (ImageView) view.findViewById(R.id.logo),
                        cursor.getString(cursor.getColumnIndex("id_channel")),
                        defaultSourceId, name, name, logoUrl == null ? "" : logoUrl, 0, false);
                view.findViewById(R.id.selected).setVisibility(View.GONE);
                ViewHelper.applyFontByTag(view);
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                setResult(RESULT_OK, new Intent()
                        .putExtra("base_id_channel", cursor.getString(cursor.getColumnIndex("id_channel")))
                        .putExtra("id", extras.getLong("id"))
                        .putExtra("intdata", extras.getInt("intdata")));
                finish();
            }
        });

        filter = savedInstanceState != null ? savedInstanceState.getString("filter") : "";
        getSupportLoaderManager().initLoader(0, null, this);
    }

    static class ChannelLoader extends CursorLoader {

        public ChannelLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            String query = "SELECT _id, id_channel, name, logo_url FROM channels";
            String[] args = null;
            // The aliases are lower case, so they also match the lowered filter.
            if (!filter.equals("")) {
                query += " WHERE name LIKE ? OR aliases LIKE ?";
                args = new String[]{"%" + filter + "%", "%" + filter.toLowerCase() + "%"};
            }
            return LazyIPTVApplication.getInstance().getChannelInfo().getDatabase().rawQuery(query + " ORDER BY name", args);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ChannelLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_selectchannel, menu);
        MenuItem searchItem = menu.findItem(R.id.im_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_channel));
        // Copied first: expanding reports an empty query, which clears the filter.
        String curFilter = filter;
        if (!curFilter.equals("")) {
            searchItem.expandActionView();
            searchView.setQuery(curFilter, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                setFilter(newText);
                return true;
            }
        });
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("filter", filter);
    }
}
