/*
 * Lets the user search TV program listings by free text, EPG source, time window and sort order,
 * shows the matches with a marker on shows that have a reminder, and offers per-show actions.
 * onCreate fills the three spinners (sources from the tvprogram_source table), restores the filter
 * and selections from saved state or preferences, loads the reminder map and starts the loader.
 * Spinner changes and search submits go through reloadPrograms, which restarts the loader.
 * onCreateLoader turns the spinner positions into a content URI and passes the filter text.
 * onLoadFinished hands the cursor to showPrograms, which posts codes to the static messageHandler
 * to toggle the progress box and the not-found text, then swaps the cursor into ProgramAdapter.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ActivityFindTVShow extends AppCompatActivity implements LoaderManager.LoaderCallbacks   {

    /**
     * Opens the screen only while the program manager is not suspended; otherwise it shows a busy
     * toast.
     */
    public static void start(Context context, long sourceId) {
        if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
            Intent intent = new Intent(context, ActivityFindTVShow.class);
            // Only a positive id is sent; without the extra, onCreate preselects the source marked
            // use_default.
            if (sourceId > 0)
                intent.putExtra("id_source", sourceId);
            context.startActivity(intent);
        } else {
            AppUtils.showToastResId(R.string.tvsource_busy, context);
        }
    }

    /**
     * Binds rows itself in getView, reading each column by name from the cursor moved to that row,
     * so the from/to mapping passed to the constructor is empty.
     */
    public class ProgramAdapter extends SimpleCursorAdapter {

        LayoutInflater inflater;

        final class ViewHolder {
            public TextView timeView;
            public TextView channelView;
            public TextView showView;
            public TextView categoryView;
            public TextView descriptionView;
            public TextView sourceView;
            public ImageView reminderView;
        }

        public ProgramAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            // Flags 0 means the adapter registers no content observer; rows change only through
            // swapCursor or notifyDataSetChanged.
            super(context, layout, c, from, to, 0);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows cache their child views in a ViewHolder stored as the tag, so recycled rows
            // skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_find_tvshow, parent, false);
                holder = new ViewHolder();
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.channelView = (TextView) convertView.findViewById(R.id.channel);
                holder.showView = (TextView) convertView.findViewById(R.id.show);
                holder.categoryView = (TextView) convertView.findViewById(R.id.category);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
                holder.sourceView = (TextView) convertView.findViewById(R.id.source);
                holder.reminderView = (ImageView) convertView.findViewById(R.id.reminter);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Cursor cursor = getCursor();
            // The adapter and the click listener share this cursor, so each of them repositions it
            // before reading.
            cursor.moveToPosition(position);

            long time_start = cursor.getLong(cursor.getColumnIndex("time_start"));
            long time_end = cursor.getLong(cursor.getColumnIndex("time_end"));

            // The "day" column indexes the days_short array and must be within its bounds. For a
            // show from 21:30 to 22:15 on the 5th of March, the text is the day abbreviation
            // followed by ",05.03 • 21:30-22:15".
            holder.timeView.setText(getApplicationContext().getResources().getStringArray(R.array.days_short)[cursor.getInt(cursor.getColumnIndex("day"))]+dateFormat.format(new Date(time_start))+"-"+timeFormat.format(new Date(time_end)));
            holder.showView.setText(cursor.getString(cursor.getColumnIndex("title")));

            AppUtils.setTextOrHide(holder.descriptionView, cursor.getString(cursor.getColumnIndex("desc")));
            AppUtils.setTextOrHide(holder.categoryView, cursor.getString(cursor.getColumnIndex("category")));

            holder.channelView.setText(cursor.getString(cursor.getColumnIndex("name_channel")));
            holder.sourceView.setText("• "+cursor.getString(cursor.getColumnIndex("name_source")));

            // The key is time_start in decimal digits followed by base_id_channel, the same text
            // the SQL time_start||base_id_channel builds in loadReminders. For example,
            // 1700000000000 and "ch1" give "1700000000000ch1".
            holder.reminderView.setVisibility(reminders.containsKey(time_start+cursor.getString(cursor.getColumnIndex("base_id_channel"))) ? View.VISIBLE : View.GONE);

            ViewHelper.applyFontByTag(convertView);
            return convertView;
        }
    }

    /**
     * The static fields let the static messageHandler reach the views. Each onCreate reassigns
     * them, so they refer to the most recently created instance.
     */
    private static Context context;
    /**
     * Stays false while onCreate sets up the spinners, so filterSelectedListener does not restart
     * the loader before initLoader runs.
     */
    private static boolean initialized;
    private static Spinner sourceSpinner, orderSpinner;
    private static View messageBox;
    private static TextView alertMessage;
    private static String filter;
    /**
     * Maps a source spinner position to a tvprogram_source _id; position 0 is the "all sources"
     * entry and maps to 0.
     */
    private static ArrayList<Long> sourceIds = new ArrayList<>();

    private ListView listView;
    private ProgramAdapter adapter;
    private Spinner timeSpinner;
    // key: time_start + base_id_channel, value: reminder _id
    private HashMap<String, Long> reminders;
    /**
     * The leading comma joins this text onto the day abbreviation placed before it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(",dd.MM \u2022 HH:mm");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * The dialog offers either the remove-reminder or the set-reminder item set, chosen by whether
     * the show's key is in reminders. The selected id is then handled as 0 for the reminder
     * toggle, 1 to find the channel and 2 to open that channel's EPG.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, final View view, final int i, long id) {
            final Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(i);
            String title = getApplicationContext().getResources().getStringArray(R.array.days_short)[cursor.getInt(cursor.getColumnIndex("day"))]
                    +dateFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("time_start"))))
                    +"\n"+ cursor.getString(cursor.getColumnIndex("name_channel"))
                    +" / "+cursor.getString(cursor.getColumnIndex("title"));

            // getString on the integer time_start column yields the same decimal text as the long
            // concatenation in getView, so both build matching keys.
            String reminderKey = cursor.getString(cursor.getColumnIndex("time_start")) + cursor.getString(cursor.getColumnIndex("base_id_channel"));
            // Read when the dialog opens; the callback uses this value to choose between removing
            // and adding.
            final Long reminderId = reminders.get(reminderKey);
            String[] items =  reminders.containsKey(reminderKey) ? getResources().getStringArray(R.array.findinepg_remove_reminder) : getResources().getStringArray(R.array.findinepg_set_reminder);
            DialogUtils.showArrayChooser(view.getContext(), title, items, new DialogUtils.SelectionCallback() {
                @Override
                public void onCancel() {
                    // do nothing
                }
                @Override
                public void onSelected(Long id) {
                    // getView may have moved the shared cursor while the dialog was open, so it is
                    // moved back to the clicked row.
                    cursor.moveToPosition(i);
                    String baseChannelId = cursor.getString(cursor.getColumnIndex("base_id_channel"));
                    String showTitle = cursor.getString(cursor.getColumnIndex("title"));
                    if (id == 0L) { // reminder
                        if (reminderId != null) {
                            Reminder.removeReminder(reminderId);
                        } else {
                            Reminder.addReminder(context,
                                    baseChannelId,
                                    cursor.getString(cursor.getColumnIndex("name_channel")),
                                    showTitle,
                                    cursor.getLong(cursor.getColumnIndex("time_start")),
                                    cursor.getLong(cursor.getColumnIndex("time_end")));
                        }
                        // The reminder map is rebuilt and the list redrawn so the icon updates
                        // without reloading programs.
                        loadReminders();
                        adapter.notifyDataSetChanged();
                    } else if (id == 1L) { // channel
                        context.startActivity(new Intent(view.getContext(), ActivityFindChannel.class).putExtra("baseidchannel", baseChannelId).putExtra("channel", cursor.getString(cursor.getColumnIndex("name_channel"))));
                    } else if (id == 2L) { // epg
                        Intent intent = new Intent(context, ActivityEPGChannel.class);
                        // The channel's tvchannel_uid is sent under the "id" extra.
                        intent.putExtra("id", cursor.getLong(cursor.getColumnIndex("tvchannel_uid")));
                        context.startActivity(intent);
                    }
                }
            });
        }
    };

    /**
     * Codes: 0 shows the progress box and hides the alert; 1 hides the progress box; 2 shows the
     * not-found text with the current filter appended; 3 and 4 hide the alert.
     */
    static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
                case 0 : messageBox.setVisibility(View.VISIBLE);
                    alertMessage.setVisibility(View.GONE);
                    break;
                case 1 : messageBox.setVisibility(View.GONE);
                    break;
                case 2 : alertMessage.setVisibility(View.VISIBLE);
                    alertMessage.setText(context.getResources().getString(R.string.not_found_by_key)+filter);
                    break;
                case 3 : alertMessage.setVisibility(View.GONE);
                    break;
                case 4 : alertMessage.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Shared by all three spinners; any selection change reloads once initialized is true.
     */
    AdapterView.OnItemSelectedListener filterSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
            if (initialized)
                reloadPrograms();
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    /**
     * Reuses the map when it exists. Column 1 is the concatenated key and column 0 the reminder
     * _id. A repeated key keeps the last row read. An empty table leaves the map empty because the
     * loop condition is false from the start.
     */
    private void loadReminders() {
        if (reminders == null) {
            reminders = new HashMap<>();
        } else {
            reminders.clear();
        }
        Cursor cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT _id, time_start||base_id_channel FROM reminders", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            reminders.put(cursor.getString(1), cursor.getLong(0));
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Shows the progress box, then discards the current loader and builds a new one from the
     * current spinners and filter.
     */
    public void reloadPrograms() {
        messageHandler.sendEmptyMessage(0);
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Hides the progress box first, then shows the not-found text only for a cursor with no rows.
     * moveToFirst is used only to test for rows; getView repositions the cursor itself.
     */
    public void showPrograms(Loader<Cursor> cursorLoader, Cursor data) {
        messageHandler.sendEmptyMessage(1);
        if (data == null) {
            messageHandler.sendEmptyMessage(3);
        } else {
            if (data.moveToFirst()) {
                messageHandler.sendEmptyMessage(4);
            } else {
                messageHandler.sendEmptyMessage(2);
            }
        }
        adapter.swapCursor(data);
    }

    /**
     * Stores the text in the static filter, which onCreateLoader reads when reloadPrograms
     * restarts the loader.
     */
    public void applyFilter(String filterInput) {
        ActivityFindTVShow.filter = filterInput;
        getSupportActionBar().setSubtitle(getResources().getString(R.string.search)+": "+ ActivityFindTVShow.filter);
        reloadPrograms();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findtvshow);
        context = this;
        initialized = false;

        messageBox = findViewById(R.id.messagebox);
        alertMessage = (TextView) findViewById(R.id.alertMessage);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(), 'r');
        }

        final ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.fing_tvshow);
        ab.setSubtitle(null);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.list);
        // The layout argument is not used for rows, because getView inflates item_find_tvshow
        // itself.
        adapter = new ProgramAdapter(this, R.layout.item_tvprogram_list, null, new String[] { }, new int[]{  });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        long idSource = 0;
        Bundle args = getIntent().getExtras();
        // idSource stays 0 when no extra is present.
        if ((args != null) && (args.containsKey("id_source")) )
            idSource = args.getLong("id_source");

        ArrayList<String> names = new ArrayList<>();
        int position = 0;
        sourceIds.clear();
        names.add(getResources().getString(R.string.all_source_epg));
        sourceIds.add(0L);

        Cursor cursor = LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery("SELECT _id, name, use_default FROM tvprogram_source ORDER BY name", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            sourceIds.add(cursor.getLong(0));
            // Position starts at 0, the "all" entry. Without a requested id, the last use_default
            // source in name order wins; with one, the row whose _id matches wins. For example,
            // sources A (_id 5) and B (_id 3, default) with idSource 0 give sourceIds [0,5,3] and
            // position 2.
            if ((idSource == 0 && cursor.getInt(2) > 0) || (idSource > 0 && cursor.getInt(0) == idSource))
                position = sourceIds.size()-1;
            // A heart marks a source whose use_default is set.
            names.add(cursor.getString(1)+(cursor.getInt(2) > 0 ? " ♥" : ""));
            cursor.moveToNext();
        }
        cursor.close();

        SpinnerArrayAdapter sourcesSpinnerArray = new SpinnerArrayAdapter(this, R.layout.spinner_toolbar, R.layout.spinner_dropdown_toolbar, names);
        sourceSpinner = (Spinner) findViewById(R.id.spinner_source);
        sourceSpinner.setAdapter(sourcesSpinnerArray);

        ArrayAdapter timeSpinnerArray = new SpinnerArrayAdapter(this, R.layout.spinner_toolbar, R.layout.spinner_dropdown_toolbar, getResources().getStringArray(R.array.filter_time));
        timeSpinnerArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner = (Spinner) findViewById(R.id.spinner_time);
        timeSpinner.setAdapter(timeSpinnerArray);

        SpinnerArrayAdapter orderSpinnerArray = new SpinnerArrayAdapter(this, R.layout.spinner_toolbar, R.layout.spinner_dropdown_toolbar, getResources().getStringArray(R.array.filter_order));
        orderSpinner = (Spinner) findViewById(R.id.spinner_order);
        orderSpinner.setAdapter(orderSpinnerArray);

        // Saved state restores the filter and all three selections. A first launch starts with an
        // empty filter, the source chosen above, and the time and order saved in onDestroy, which
        // default to 1 and 0.
        if (savedInstanceState != null) {
            ActivityFindTVShow.filter = savedInstanceState.getString("filter");
            sourceSpinner.setSelection(savedInstanceState.getInt("source"));
            timeSpinner.setSelection(savedInstanceState.getInt("time"));
            orderSpinner.setSelection(savedInstanceState.getInt("order"));
            if (ActivityFindTVShow.filter.equals(""))
                getSupportActionBar().setSubtitle(null);
            else
                getSupportActionBar().setSubtitle(getResources().getString(R.string.search)+": "+ ActivityFindTVShow.filter);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            ActivityFindTVShow.filter = "";
            sourceSpinner.setSelection(position);
            timeSpinner.setSelection(prefs.getInt("findshow_time", 1));
            orderSpinner.setSelection(prefs.getInt("findshow_order", 0));
        }

        // The listener is attached in a runnable posted to the spinner's view, so it is added
        // after this method has made its selections; initialized also guards reloads.
        sourceSpinner.post(new Runnable() {
            @Override
            public void run() {
                sourceSpinner.setOnItemSelectedListener(filterSelectedListener);
            }
        });

        orderSpinner.post(new Runnable() {
            @Override
            public void run() {
                orderSpinner.setOnItemSelectedListener(filterSelectedListener);
            }
        });

        timeSpinner.post(new Runnable() {
            @Override
            public void run() {
                timeSpinner.setOnItemSelectedListener(filterSelectedListener);
            }
        });

        // Must run before the loader delivers rows, because getView reads the reminders map.
        loadReminders();
        getSupportLoaderManager().initLoader(0, null, this);

        ViewHelper.applyFontByTag((RelativeLayout) findViewById(R.id.root));

        // From here on, spinner selections restart the loader.
        initialized = true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Clears the list while the new query runs.
        adapter.swapCursor(null);
        // The path is /sourceId/timePosition/orderPosition. In the example above, source position
        // 2, time 1 and order 0 give .../show/3/1/0.
        String mSource = "/"+String.valueOf(sourceIds.get(sourceSpinner.getSelectedItemPosition()));
        String mTime = "/"+timeSpinner.getSelectedItemPosition();
        String mOrder = "/"+orderSpinner.getSelectedItemPosition();
        Uri baseUri = Uri.parse("content://com.seltelor.providers.finn/show"+mSource+mTime+mOrder);
        // The filter text goes in the loader's selection argument, with no selection args or sort
        // order.
        return new CursorLoader(this, baseUri, null, ActivityFindTVShow.filter, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The search view applies the filter only when the user submits; typing changes nothing.
        getMenuInflater().inflate(R.menu.activity_findtvshow, menu);
        final MenuItem searchItem = menu.findItem(R.id.im_search);
        final SearchView actionView = (SearchView) searchItem.getActionView();

        actionView.setQueryHint(getResources().getString(R.string.search));
        actionView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextChange(String query) { return true; }
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The action view collapses before the reload starts.
                searchItem.collapseActionView();
                applyFilter(query);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // On expand, an existing filter is put back into the query field without
                // submitting it.
                if (!ActivityFindTVShow.filter.equals("")) {
                    actionView.onActionViewExpanded();
                    actionView.setQuery(ActivityFindTVShow.filter, false);
                    actionView.setFocusable(true);
                    actionView.requestFocus();
                }
                return true;
            }
        });
        // The search view opens as soon as the menu is built.
        searchItem.expandActionView();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Saves the time and order positions that a later first launch reads back; commit writes
        // them synchronously before the activity is destroyed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("findshow_time", timeSpinner.getSelectedItemPosition());
        editor.putInt("findshow_order", orderSpinner.getSelectedItemPosition());
        editor.commit();
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showPrograms(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the adapter no longer holds the loader's data.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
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
        // The keys match the ones onCreate reads back when savedInstanceState is not null.
        outState.putString("filter", ActivityFindTVShow.filter);
        outState.putInt("source", sourceSpinner.getSelectedItemPosition());
        outState.putInt("time", timeSpinner.getSelectedItemPosition());
        outState.putInt("order", orderSpinner.getSelectedItemPosition());
    }

}
