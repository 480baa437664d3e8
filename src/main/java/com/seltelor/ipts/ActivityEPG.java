/*
 * Shows the channel rows of one EPG source from tvprogram_channels and narrows them by a search
 * filter. onCreate puts the source id from the intent and the filter from saved state into static
 * fields, then starts loader 0. The static nested ChannelCursorLoader reads both fields when it
 * queries, so they must be set before any load. Search text goes through setFilter, which stores
 * it and forces loader 0 to reload, and each finished cursor is swapped into the adapter. Tapping
 * a row opens ActivityEPGChannel.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.appbrain.e_2;

public class ActivityEPG extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

	ListView list;
	TvProgramCursorAdapter adapter;
	
	/**
	 * Static so the static nested loader can read them without an activity reference; every
	 * instance shares one value, so each onCreate overwrites what an earlier instance set.
	 */
	static Long sourceId;
	static String filter;

	/**
	 * Works only after onCreate has called initLoader with id 0; before that getLoader(0) returns
	 * null.
	 */
	public void reloadData() {
		getSupportLoaderManager().getLoader(0).forceLoad();
	}

	public void showCursor(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);		
	}

	/**
	 * Called on every keystroke and on collapse, so each change runs a new query.
	 */
	public void setFilter(String query) {
		filter = query;
		reloadData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LazyIPTVApplication.getInstance().getSettings().applyTheme(this);		
		super.onCreate(savedInstanceState);

		e_2.a(this);
		
		setContentView(R.layout.activity_simplelist);
		
		// The extras are not null-checked, so the starting intent must carry an "id_source" long.
		sourceId = getIntent().getExtras().getLong("id_source");	
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)  {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }
        
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.tvprogram);
		ab.setSubtitle(LazyIPTVApplication.getInstance().getProgramManager().getSourceName(sourceId));
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		
		list = (ListView) findViewById(R.id.list);
		adapter = new TvProgramCursorAdapter(this, R.layout.item_tvprogram_list, null, new String[]{ }, new int[]{ });
		ListAdapter wrapperAdapter = AppUtils.wrapWithAds(this, adapter);
		list.setAdapter(wrapperAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent channelIntent = new Intent(getApplicationContext(), ActivityEPGChannel.class);
				// The id handed over is the one the list reports for the tapped row, which
				// ActivityEPGChannel looks up as a tvprogram_channels _id.
				channelIntent.putExtra("id", id);
				startActivity(channelIntent);
			}
			
		});
		
		// A fresh start clears the filter, which also drops any value left in the static field by
		// an earlier instance.
		if (savedInstanceState != null) {
			filter = savedInstanceState.getString("filter");			
		} else {
			filter = "";
		}
		
		getSupportLoaderManager().initLoader(0, null, this);
	}	
	
	static class ChannelCursorLoader extends CursorLoader {

		public ChannelCursorLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			StringBuffer query = new StringBuffer("SELECT * FROM tvprogram_channels WHERE id_source=");
			query.append(ActivityEPG.sourceId);
			
			String[] args = null;
			// An empty filter adds no condition and leaves args null. Otherwise the text is
			// lowercased, wrapped in percent signs and bound as an argument, so "News" becomes
			// "%news%" and matches any name_low containing "news".
			if (!filter.equals("")) {
				query.append(" AND name_low like ?");
				args = new String[] { "%" + filter.toLowerCase() + "%" };
			}
			
			query.append(" ORDER BY name");
			
			return LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery(query.toString(), args);
		}		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return new ChannelCursorLoader(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.activity_tvprogram, menu);		

		MenuItem searchItem = menu.findItem(R.id.im_search);

		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint(getResources().getString(R.string.search));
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

		MenuItemCompat.setOnActionExpandListener(searchItem, new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				setFilter("");
				return true; // Return true to collapse action view
			}
		});

		if (!filter.equals("")) {
			// Copied first because the listeners registered above call setFilter and can overwrite
			// the shared filter while the view expands.
			String curFilter = filter;
			searchItem.expandActionView();
			searchView.setQuery(curFilter, false);
			searchView.clearFocus();
		}

		return true;
	}	
	
	@Override
	public void onLoadFinished(Loader arg0, Object arg1) {
		showCursor(arg0, (Cursor) arg1);
	}

	@Override
	public void onLoaderReset(Loader arg0) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		adapter.swapCursor(null);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putString("filter", filter);
	}	
}
