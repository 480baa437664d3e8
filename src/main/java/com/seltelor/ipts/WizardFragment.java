/*
 * Shows the saved wizard sources from the wizard_source table and lets the user add, update or
 * delete them. Loader 0 runs the query on a background thread, and onLoadFinished passes the
 * cursor to the list adapter and shows or hides the empty-list message. Download progress arrives
 * as broadcasts on the "com.seltelor.ipts.wizard" action, which show or hide the progress box and
 * force the loader to query again. The receiver is registered in onResume and removed in onPause.
 * New sources come from a typed URL or from a file picker result with request code 300, and both
 * are handed to WizardDownloadService.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WizardFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    ListView listView;
    TextView alertView;
    WizardAdapter adapter;
    View messageBox;

    /**
     * Static, so one formatter serves every row; it prints day.month.two-digit year followed by
     * 24-hour time.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

    public static WizardFragment newInstance() {
        return new WizardFragment();
    }

    /**
     * Handles download state broadcasts. Every broadcast ends in a forced reload, so rows changed
     * by the download appear whatever the state value was.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // состояние загрузки: -1 ошибка, 0 идёт загрузка, 1 завершено
            int state = intent.getExtras().getInt("state");
            // A state outside -1, 0 and 1 leaves the progress box as it is, but the reload below
            // still runs.
            switch (state) {
                case 0:
                    messageBox.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    messageBox.setVisibility(View.GONE);
                    break;
                case -1:
                    messageBox.setVisibility(View.GONE);
                    AppUtils.showToastResId(R.string.wizard_error, getActivity());
                    break;
            }
            reloadLoader();
        }
    };

    /**
     * Makes loader 0 run its query again even if nothing signalled a change. initLoader(0) must
     * already have run, because getLoader returns null for an unknown id.
     */
    public void reloadLoader() {
        getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.wizards);
        actionBar.setSubtitle(R.string.wizards_detal);

        // The adapter starts without a cursor and with empty from/to arrays because getView binds
        // every column itself. The callback given here reloads the list when it is invoked.
        adapter = new WizardAdapter(getActivity(), R.layout.item_history, null, new String[]{}, new int[]{},
                new AppUtils.RefreshCallback() {
                    @Override
                    public void onComplete() {
                        reloadLoader();
                    }
                });
        listView.setAdapter(adapter);

        // The id passed to the detail screen is the row's _id column, which a cursor adapter
        // reports as the item id.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(view.getContext(), ActivityWizardDetal.class);
                intent.putExtra("id_source", id);
                startActivity(intent);
            }
        });

        // Pressing D-pad right on a selected row clicks that row's submenu icon, which opens the
        // same popup as a touch, so remote-control users can reach update and delete.
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        final ListView listView = (ListView) v;
                        // getChildAt takes an index among the visible children, so the adapter
                        // position is shifted by the first visible position. For example, selected
                        // item 12 with first visible item 10 gives child 2. With no selection the
                        // position is -1, the index goes negative and the child is null, which the
                        // check below handles.
                        final View sView = listView.getChildAt(WizardFragment.this.listView.getSelectedItemPosition() - WizardFragment.this.listView.getFirstVisiblePosition());
                        if (sView != null) {
                            View submenuItem = sView.findViewById(R.id.submenu);
                            if (submenuItem != null) {
                                submenuItem.performClick();
                                return true;
                            }
                        }
                    }
                }
                // Other keys and key-up events go back to the list's default handling.
                return false;
            }
        });

        // Loader 0 is created here, and reloadLoader depends on it existing.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 300 is the file picker started from the options menu. Its "filename" extra goes
        // to the download service the same way as a typed URL.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 300) {
                WizardDownloadService.startByUrl(getActivity(), intent.getStringExtra("filename"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored because this fragment uses only loader 0.
        return new WizardsLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_wizards, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retained, so the fragment object survives configuration changes, while its views are
        // still rebuilt here each time.
        setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.fragment_wizards, container, false);
        listView = (ListView) rootView.findViewById(R.id.list);
        alertView = (TextView) rootView.findViewById(R.id.alertMessage);
        messageBox = rootView.findViewById(R.id.messagebox);

        ViewHelper.applyFontByTag(rootView);
        return rootView;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    /**
     * An empty cursor shows the "no wizards" text and any row hides it. swapCursor hands over the
     * new cursor without closing the old one, which the loader owns.
     */
    public void showCursor(Loader<Cursor> loader, Cursor data) {
        int count = data.getCount();
        if (count > 0) {
            alertView.setVisibility(View.GONE);
        } else {
            alertView.setText(R.string.wizards_empty);
            alertView.setVisibility(View.VISIBLE);
        }
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's reference so it never reads a cursor that the loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.im_wizard_url:
                // The typed text is trimmed before the download starts, and cancelling does
                // nothing.
                DialogUtils.showValueInputDialog(getActivity(), "", R.string.url_channel_hint, R.string.add_wizard, R.string.add, new DialogUtils.ValueCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onValueChosen(String text) {
                        WizardDownloadService.startByUrl(getActivity(), text.trim());
                    }
                });
                break;
            case R.id.im_wizard_file:
                // The picker is limited to the "liwizard" extension, and its answer returns
                // through onActivityResult with code 300.
                Intent intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                intent.putExtra("title", getResources().getString(R.string.playlist_export));
                intent.putExtra("ext", "liwizard");
                startActivityForResult(intent, 300);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must pair with the registration in onResume. Unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(stateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(stateReceiver, new IntentFilter("com.seltelor.ipts.wizard"));
        // Reloads on every resume so that changes made elsewhere, such as in the detail screen,
        // show up.
        reloadLoader();
    }

    // Внутренний класс адаптера ListView
    public class WizardAdapter extends SimpleCursorAdapter {
        LayoutInflater inflater;
        AppUtils.RefreshCallback refreshListener;
        Context context;

        public WizardAdapter(final Context context, int layout, Cursor c, String[] from, int[] to, AppUtils.RefreshCallback listener) {
            // The layout passed to the superclass is not used for rows, since getView inflates
            // item_wizard itself.
            super(context, layout, c, from, to, 0);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.refreshListener = listener;
            this.context = context;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            WizardViewHolder viewHolder;
            // reuse views
            if (view == null) {
                view = inflater.inflate(R.layout.item_wizard, parent, false);
                viewHolder = new WizardViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.name);
                viewHolder.urlView = (TextView) view.findViewById(R.id.url);
                viewHolder.commentView = (TextView) view.findViewById(R.id.comment);
                viewHolder.versionView = (TextView) view.findViewById(R.id.version);
                viewHolder.lastUpdateView = (TextView) view.findViewById(R.id.lastupdate);
                viewHolder.needUpdateIcon = (ImageView) view.findViewById(R.id.needupdate);
                viewHolder.submenuIcon = (ImageView) view.findViewById(R.id.submenu);
                view.setTag(viewHolder);

            } else {
                viewHolder = (WizardViewHolder) view.getTag();
            }

            final Cursor cursor = getCursor();
            // The adapter shares one cursor across all rows, so it must be moved to this row
            // before any column is read.
            cursor.moveToPosition(position);

            long lastupdate = cursor.getLong(cursor.getColumnIndex("lastupdate"));

            StringBuffer lastupdateStr = new StringBuffer();
            // A positive value is a time in milliseconds, 0 means the source has never been
            // updated and -1 means the last update failed. Any other negative value leaves the
            // text empty.
            if (lastupdate > 0) {
                lastupdateStr.append(context.getResources().getString(R.string.tvcursoradapter_update));
                lastupdateStr.append(dateFormat.format(new Date(lastupdate)));
            } else if (lastupdate == 0) {
                lastupdateStr.append(context.getResources().getString(R.string.tvcursoradapter_notupdated));
            } else if (lastupdate == -1) {
                lastupdateStr.append(context.getResources().getString(R.string.tvcursoradapter_errorupdate));
            }

            viewHolder.versionView.setText(cursor.getString(cursor.getColumnIndex("version")));
            viewHolder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));
            viewHolder.urlView.setText(cursor.getString(cursor.getColumnIndex("url")));
            AppUtils.setTextOrHide(viewHolder.commentView, cursor.getString(cursor.getColumnIndex("comment")));
            viewHolder.lastUpdateView.setText(lastupdateStr.toString());
            // Only a needupdate value of exactly 1 shows the icon.
            viewHolder.needUpdateIcon.setVisibility(cursor.getInt(cursor.getColumnIndex("needupdate")) == 1 ? View.VISIBLE : View.GONE);

            // The id and name are captured for the popup listener below. Because the listener is
            // set again on each bind, a recycled view always acts on the row it currently shows.
            final Long id = cursor.getLong(cursor.getColumnIndex("_id"));
            final String name = cursor.getString(cursor.getColumnIndex("name"));

            final WizardViewHolder tViewHolder = viewHolder;
            viewHolder.submenuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), tViewHolder.submenuIcon);
                    final Menu menu = popupMenu.getMenu();
                    final MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.popup_wizards, menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.im_delete:
                                    // Delete asks for confirmation with the source name as the
                                    // title. On confirm it removes the row from the source
                                    // database and reloads the list.
                                    DialogUtils.showConfirmDialog(context, name, null,
                                            R.string.delete,
                                            new DialogUtils.ValueCallback() {
                                                @Override
                                                public void onCancel() {
                                                }

                                                @Override
                                                public void onValueChosen(String text) {
                                                    LazyIPTVApplication.getInstance().getSourceDatabase().deleteSource(id);
                                                    reloadLoader();
                                                }
                                            });
                                    break;
                                case R.id.im_update:
                                    // Starts a fresh download for this source by its id. The
                                    // service's state broadcasts then refresh the list through
                                    // stateReceiver.
                                    WizardDownloadService.startById(getActivity(), id);
                                    break;
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });

            // Fonts are applied on every bind, so recycled views are styled too.
            ViewHelper.applyFontByTag(view);

            return view;
        }

        // Внутренний класс хранения ссылок на элементы
        public final class WizardViewHolder {

            TextView nameView;
            TextView urlView;
            TextView versionView;
            TextView lastUpdateView;
            TextView commentView;
            ImageView needUpdateIcon;
            ImageView submenuIcon;

        }

    }

    // Класс загрузчика источников мастеров
    static class WizardsLoader extends CursorLoader {
        public WizardsLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            // SELECT * includes the _id column that the cursor adapter requires, and the rows are
            // ordered by name. This runs on the loader's background thread.
            String query = "SELECT * FROM wizard_source ORDER BY name";
            return LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery(query, null);
        }
    }

}
