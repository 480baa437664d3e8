/*
 * Lists the guide sources with their channel counts, loaded through a CursorLoader with id 0.
 * While the program manager is suspended, refreshState shows a message box; otherwise it shows the
 * list and forces the loader to query again. It runs on resume, on the refresh broadcast, after a
 * source is added or a preset chosen, and from the adapter's callback. Tapping a source with
 * channels opens its guide, while one with none offers a download. The broadcast receiver is
 * registered on the application context in onResume and removed in onPause.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * ListView со списком загруженных источников телегида
 */
public class TVProgrammeFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    ListView listView;
    /**
     * messageBox takes the list's place while the program manager is suspended; emptyMessage is
     * shown only when the query returns no sources.
     */
    RelativeLayout messageBox;
    TextView emptyMessage;
    TvSourceCursorAdapter adapter;

    public static TVProgrammeFragment newInstance() {
        return new TVProgrammeFragment();
    }

    /**
     * Загрузчик из базы списка источников
     */
    static class TvProgramSourceLoader extends CursorLoader {

        public TvProgramSourceLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // The left join keeps sources that have no channels, with a count of 0. GROUP BY 1
            // groups by the first column of tvprogram_source. ts.* includes ts._id, the column
            // cursor adapters take as the row id.
            return LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery(
                    "SELECT ts.*, count(tc._id) count FROM tvprogram_source ts LEFT OUTER JOIN tvprogram_channels tc ON ts._id=tc.id_source GROUP BY 1 ORDER BY ts.name"
                    , null);
        }
    }

    /**
     * Показываем список, а если он пуст - сообщение
     * @param loader - загрузчик
     * @param c - полученные данные
     */
    public void showCursor(Loader<Cursor> loader, Cursor c){
        if (c.getCount() > 0){
            emptyMessage.setVisibility(View.GONE);
        } else
            emptyMessage.setVisibility(View.VISIBLE);
        adapter.swapCursor(c);
    }

    /**
     * Обновление состояния экрана и перезагрузка списка источников
     */
    public void refreshState() {
        // getLoader(0) returns a loader only after initLoader in onActivityCreated, which the
        // lifecycle runs before onResume.
        if (LazyIPTVApplication.getInstance().getProgramManager().isSuspended()){
            messageBox.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            messageBox.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            getLoaderManager().getLoader(0).forceLoad();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.sourcetvprogram);
        actionBar.setSubtitle(null);
        // The adapter starts with no cursor; onLoadFinished supplies one.
        adapter = new TvSourceCursorAdapter(this, R.layout.item_tvprogram_source,
                null,
                new String[] {},
                new int[] {},
                new AppUtils.RefreshCallback() {
                    @Override
                    public void onComplete() {
                        refreshState();
                    }
                });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, final long l) {
                Cursor c = adapter.getCursor();
                // i is the list position used to move the cursor, while l, the row id, is passed
                // on as the source id.
                if (c.moveToPosition(i)) {
                    if (c.getInt(c.getColumnIndex("count")) > 0) {
                        Intent intent = new Intent(getActivity(), ActivityEPG.class);
                        intent.putExtra("id_source", l);
                        startActivity(intent);
                    } else {
                        // On confirm, a download for this source starts with an empty file name.
                        DialogUtils.showConfirmDialogRes(getActivity(), R.string.warning, R.string.tvprogrammanager_warning, R.string.download, new DialogUtils.ValueCallback() {
                            @Override
                            public void onValueChosen(String s) {
                                EPGServiceDownload.start(l, "");
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }
            }
        });
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    // getChildAt counts only visible children, so the first visible position is
                    // subtracted: with item 12 selected and item 10 first on screen, this gives
                    // child 2. With no selection the index is negative, getChildAt returns null
                    // and the key falls through.
                    int position = listView.getSelectedItemPosition() - listView.getFirstVisiblePosition();
                    View view = ((ListView)v).getChildAt(position);
                    View menu = view == null ? null : view.findViewById(R.id.submenu);
                    if (menu != null){
                        // Returning true consumes the key, so the list does not handle it as well.
                        menu.performClick();
                        return true;
                    }
                }
                return false;
            }

        });
        // Id 0 is the loader that refreshState fetches with getLoader(0).
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on. 202 is the add-source request from the menu and refreshes
        // the screen. 215 starts a download with the id and file name from the result, and a
        // missing id reads as -1.
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case 202:
                    refreshState();
                    break;
                case 215:
                    EPGServiceDownload.start(data.getLongExtra("id", -1l), data.getStringExtra("filename"));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new TvProgramSourceLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_tvprogramsource, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.fragment_tvprogramsource, container, false);
        listView = (ListView)theView.findViewById(R.id.list);
        messageBox = (RelativeLayout)theView.findViewById(R.id.messagebox);
        emptyMessage = (TextView)theView.findViewById(R.id.alertMessage);
        TextView tv = (TextView)theView.findViewById(R.id.message);
        tv.setText(R.string.tvprogram_update);
        ViewHelper.applyFontByTag(theView);
        return theView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        showCursor(loader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's hold on the cursor that the loader is about to close.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ids not listed here.
        switch (item.getItemId()){
            case R.id.im_add:
                startActivityForResult(new Intent(getActivity(), ActivityEditEPG.class), 202);
                break;
            case R.id.im_add_preset:
                EpgPresets.showPresetDialog(getActivity(), new DialogUtils.SelectionCallback() {
                    @Override
                    public void onSelected(Long id_source) {
                        // The chosen preset id is not read here; the screen refreshes after
                        // ensureDefaultSource.
                        LazyIPTVApplication.getInstance().getProgramManager().ensureDefaultSource();
                        refreshState();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
        }
        return true;
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshState();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on the same application context it was registered on pairs each onResume
        // with this onPause.
        getActivity().getApplicationContext().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getApplicationContext().registerReceiver(refreshReceiver, new IntentFilter("com.seltelor.ipts.tvprogram_refresh"));
        // Reloading on resume picks up changes made while the screen was paused.
        refreshState();
    }

}
