/*
 * Shows the saved reminders in a list, loaded by loader 0 on a background thread. Results go
 * through updateList into the adapter, and an empty result shows an alert text in place of rows.
 * The views must exist before anything else: onCreateView finds them, then onActivityCreated
 * builds the adapter and starts the loader. After that, reload can force new queries on resume, on
 * a refresh broadcast or after a removal. The broadcast receiver is registered on the application
 * context only between onResume and onPause.
 */
package com.seltelor.ipts;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * List of reminders from the LazyIptvDatabase ordered by start time. It reloads on resume, on a
 * refresh broadcast and after a removal.
 */
public class RemindersFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    ReminderAdapter adapter;
    ListView listView;
    TextView alertView;

    /**
     * Listens for the com.seltelor.ipts.reminders_refresh action; each broadcast received while
     * the fragment is resumed forces a new query.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { // нам прислали широковещательное сообщение
            reload(); // то и мы перезагружаемся
        }
    };

    /**
     * No content URI is set, so loadInBackground is overridden to run a raw query on the app-wide
     * database, returning every column of every reminder sorted by time_start ascending.
     */
    static class RemindersLoader extends CursorLoader {

        public RemindersLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
            return db.database.rawQuery("SELECT * FROM reminders ORDER BY time_start", null);
        }
    }

    public static RemindersFragment newInstance() {
        return new RemindersFragment();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds a new loader on each call and ignores id and args, because the fragment only ever
        // uses loader 0.
        return new RemindersLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type makes this cast necessary.
        updateList(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading a cursor
        // the loader no longer keeps.
        adapter.swapCursor(null);
    }

    /**
     * A cursor with 0 rows shows the reminders_alert text; one or more rows hides it, and in both
     * cases the cursor is handed to the adapter.
     */
    public void updateList(Loader<Cursor> objectLoader, Cursor newCursor) {
        // есть что показать?
        if (newCursor.getCount() > 0)
            alertView.setVisibility(View.GONE);
        else {
            alertView.setText(R.string.reminders_alert);
            alertView.setVisibility(View.VISIBLE);
        }
        // передача нового курсора в адаптер и последующая его перерисовка в списке
        adapter.swapCursor(newCursor);
    }

    /**
     * getLoader(0) has no loader to return before initLoader has run, so this must only be called
     * after onActivityCreated.
     */
    public void reload() {
        Loader<Cursor> loader = getLoaderManager().getLoader(0);
        loader.forceLoad();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be an AppCompatActivity with a support action bar; the subtitle
        // is cleared so one left by another screen does not stay.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.reminders);
        actionBar.setSubtitle(null);

        // создаем адаптер
        adapter = new ReminderAdapter(getActivity(), this, 0, null, new String[]{ }, new int[]{ },
                new AppUtils.RefreshCallback() {
                    // Called by the adapter when it finishes a change. It reloads the list and
                    // refreshes the drawer, which requires the host to be ActivityMain.
                    @Override
                    public void onComplete() {
                        reload();
                        ((ActivityMain)getActivity()).drawerActions.refreshDrawer();
                    }
                });

        // переправляем адаптер в список
        listView.setAdapter(adapter);

        // нажатие на элемент списка
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Asks for confirmation before removing; the id captured here is the adapter's row
                // id for the tapped item.
                DialogUtils.showConfirmMessage(getActivity(), R.string.remove_reminder, R.string.remove, new DialogUtils.ValueCallback() {
                    @Override
                    public void onValueChosen(String value) {
                        // The reload after the removal makes the list show the updated table at
                        // once, without waiting for a broadcast.
                        Reminder.removeReminder(id);
                        reload();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        // инициализация загрузчика
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // появится меню на action bar'е
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // компонуем описатель для нашего списка
        View rootView = inflater.inflate(R.layout.fragment_simplelist, container, false);

        // определяем список
        listView = (ListView) rootView.findViewById(R.id.list);
        alertView = (TextView) rootView.findViewById(R.id.alertMessage);

        ViewHelper.applyFontByTag(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // выключаем приемник широковещательных сообщений
        getActivity().getApplicationContext().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause keeps the receiver active only while
        // visible; the reload catches changes made while the fragment was paused.
        super.onResume();

        // свой собственный приемник широковещательных сообщений
        getActivity().getApplicationContext().registerReceiver(refreshReceiver,
                new IntentFilter("com.seltelor.ipts.reminders_refresh"));

        // перезагрузка списка
        reload();
    }

}
