/*
 * Binds each row of a cursor over EPG sources to a list item and attaches a per-row popup menu
 * that acts on that source. getView builds the title with its count and strikes it through when
 * the source is inactive. It also shows the update status, URL, comment, shift, default flag and
 * covered date range. The menu's delete and clean actions ask for confirmation and run the
 * database work on an AsyncTask behind a progress dialog. Edit and load-from-file start other
 * activities through the fragment, while the default and activity actions change the source
 * directly. Delete, clean, set-default and the activity toggles end by calling the listener's
 * onComplete.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TvSourceCursorAdapter extends SimpleCursorAdapter {

    /**
     * Shared formatters: dateTimeFormat shows day, month, two-digit year and 24-hour time for the
     * last update, and dayMonthFormat shows only day and month for the covered period.
     */
    static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
    static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd.MM");

    Fragment fragment;
    Context context;
    LayoutInflater inflater;
    AppUtils.RefreshCallback listener;

    /**
     * The fragment's activity serves as context for inflation, resources and popups. The fragment
     * itself is kept so activities started from the menu return their results to it.
     */
    public TvSourceCursorAdapter(Fragment fragment, int layout, Cursor c, String[] from, int[] to, AppUtils.RefreshCallback listener) {
        super(fragment.getActivity(), layout, c, from, to, 0);
        this.fragment = fragment;
        context = fragment.getActivity();
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        final TvSourceViewHolder holder;
        // A new row caches its child views in its tag and a recycled row reuses them, so every
        // field set below must also be reset for rows that lack the value.
        if (view == null) {
            view = inflater.inflate(R.layout.item_tvprogram_source, parent, false);
            holder = new TvSourceViewHolder();
            holder.titleText        = (TextView) view.findViewById(R.id.title);
            holder.shiftDefaultText = (TextView) view.findViewById(R.id.use_default);
            holder.urlText          = (TextView) view.findViewById(R.id.url);
            holder.commentsText     = (TextView) view.findViewById(R.id.comments);
            holder.periodText       = (TextView) view.findViewById(R.id.period);
            holder.lastUpdateText   = (TextView) view.findViewById(R.id.lastupdate);
            holder.submenuButton    = (ImageButton) view.findViewById(R.id.submenu);
            view.setTag(holder);
        } else {
            holder = (TvSourceViewHolder) view.getTag();
        }

        Cursor c = getCursor();
        c.moveToPosition(position);

        // Название
        StringBuffer title = new StringBuffer(c.getString(c.getColumnIndex("name")));
        // The count is appended only when positive: a source named A with count 12 shows "A (12)",
        // and with count 0 just "A".
        if(c.getInt(c.getColumnIndex("count"))>0) {
            title.append(" (");
            title.append(c.getString(c.getColumnIndex("count")));
            title.append(")");
        }
        holder.titleText.setText(title.toString());

        // Активность
        final boolean active = c.getInt(c.getColumnIndex("is_active")) == 1;
        // Both branches are needed because the flag stays on a recycled TextView: active rows
        // clear the strike-through bit and inactive rows set it.
        if (active)
            holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
        else
            holder.titleText.setPaintFlags(holder.titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Обновление
        final long lastUpdate = c.getLong(c.getColumnIndex("lastupdate"));
        final StringBuffer showDate= new StringBuffer();
        // lastupdate holds epoch milliseconds when positive, 0 when never updated and -2 after a
        // failed update. Any other negative value leaves the text empty.
        if (lastUpdate > 0) {
            showDate.append(context.getResources().getString(R.string.tvcursoradapter_update));
            showDate.append(dateTimeFormat.format(new Date(lastUpdate)));
        }
        else if (lastUpdate == 0) {
            showDate.append(context.getResources().getString(R.string.tvcursoradapter_notupdated));
        }
        else if (lastUpdate == -2) {
            showDate.append(context.getResources().getString(R.string.tvcursoradapter_errorupdate));
        }
        holder.lastUpdateText.setText(showDate.toString());

        // Ссылка
        AppUtils.setTextOrHide(holder.urlText, c.getString(c.getColumnIndex("url")));

        // Комментарий
        AppUtils.setTextOrHide(holder.commentsText, c.getString(c.getColumnIndex("comments")));

        // Сдвиг и По умолчанию
        String shiftAndDefault  = "";
        // A positive shift gets an explicit plus sign, while toString already keeps the minus: 3
        // becomes "+3", -2 becomes "-2", and 0 adds nothing.
        final Integer shift = c.getInt(c.getColumnIndex("shift"));
        if (shift != 0) {
            if (shift > 0) {
                shiftAndDefault = "+" + shift;
            } else {
                shiftAndDefault = shift.toString();
            }
        }
        // The default label is joined with a comma only when a shift was written. This gives, for
        // example, "+3, " followed by the default_yes text, or that text alone.
        if (c.getInt(c.getColumnIndex("use_default")) > 0) {
            shiftAndDefault += (shiftAndDefault.equals("") ? "" : ", ") + context.getResources().getString(R.string.default_yes);
        }
        // The view is hidden when neither part applies, so rows without a shift or default take no
        // space.
        if (!shiftAndDefault.equals("")) {
            holder.shiftDefaultText.setVisibility(View.VISIBLE);
            holder.shiftDefaultText.setText(shiftAndDefault);
        } else {
            holder.shiftDefaultText.setVisibility(View.GONE);
        }

        // Период
        final long timeStart = c.getLong(c.getColumnIndex("time_start"));
        // The range is shown only when time_start is positive. time_end is read only in that case
        // and formatted the same way, giving day.month-day.month.
        if (timeStart > 0) {
            holder.periodText.setVisibility(View.VISIBLE);
            holder.periodText.setText(
                    dayMonthFormat.format(new Date(timeStart))
                            + "-" +
                            dayMonthFormat.format(new Date(c.getLong(c.getColumnIndex("time_end"))))
            );
        } else {
            holder.periodText.setVisibility(View.GONE);
        }

        // Контекстное меню
        final boolean canSetDefault = c.getInt(c.getColumnIndex("use_default")) == 0;
        final Long sourceId         = c.getLong(c.getColumnIndex("_id"));
        final String sourceName     = c.getString(c.getColumnIndex("name"));

        holder.submenuButton.setTag(c.getLong(c.getColumnIndex("_id")));
        holder.submenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each tap, so the visibility changes below start from the
                // menu resource every time.
                PopupMenu popup = new PopupMenu(context, holder.submenuButton);
                Menu menu = popup.getMenu();
                popup.getMenuInflater().inflate(R.menu.popup_tvsourcecursoradapter, menu);
                // Makes visible the deactivate item for an active source or the activate item for
                // an inactive one. The set-default item is made visible only when use_default is
                // 0.
                if (active)
                    menu.findItem(R.id.im_setnoactitve).setVisible(true);
                else
                    menu.findItem(R.id.im_setactitve).setVisible(true);
                if (canSetDefault)
                    menu.findItem(R.id.im_setdefault).setVisible(true);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.im_delete:
                                // Deletion goes through a confirmation dialog; the source id
                                // captured at bind time identifies the row to remove.
                                DialogUtils.showConfirmDialogTitleRes(
                                        context,
                                        sourceName,
                                        R.string.tvcursoradapter_delete,
                                        R.string.delete,
                                        new DialogUtils.ValueCallback() {
                                            @Override
                                            public void onValueChosen(final String name) {
                                                // While the program manager reports itself
                                                // suspended, nothing is deleted and a toast is shown
                                                // instead.
                                                if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
                                                    // The dialog cannot be cancelled and ignores outside
                                                    // touches, so the user waits until the background
                                                    // work finishes.
                                                    final ProgressDialog pd = new ProgressDialog(context);
                                                    pd.setMessage(context.getResources().getString(R.string.processed));
                                                    pd.setCancelable(false);
                                                    pd.setCanceledOnTouchOutside(false);
                                                    (new AsyncTask<Void, Void, Void>() {
                                                        @Override
                                                        protected Void doInBackground(Void... params) {
                                                            try {
                                                                TvProgramDatabase db = LazyIPTVApplication.getInstance().getProgramManager();
                                                                db.deleteSource(sourceId);
                                                                db.vacuumDatabase();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(Void aVoid) {
                                                            super.onPostExecute(aVoid);
                                                            // An exception from dismiss is swallowed so the
                                                            // listener call after it is still reached.
                                                            try {
                                                                pd.dismiss();
                                                            } catch (Exception e) {
                                                            }
                                                            if (listener != null) listener.onComplete();
                                                        }

                                                        @Override
                                                        protected void onPreExecute() {
                                                            super.onPreExecute();
                                                            // Runs on the UI thread before doInBackground, so
                                                            // the progress dialog is up before the work starts.
                                                            pd.show();
                                                        }
                                                    }).execute();
                                                } else {
                                                    AppUtils.showToastResId(R.string.utils_notfortvprogramupdate, context);
                                                }
                                            }

                                            @Override
                                            public void onCancel() {
                                                // no action
                                            }
                                        }
                                );
                                break;
                            case R.id.im_update:
                                // Hands the source id to EPGServiceDownload.start with an empty
                                // second argument. No progress dialog or listener call follows
                                // here.
                                EPGServiceDownload.start(sourceId, "");
                                break;
                            case R.id.im_update_from_file:
                                // Asks the file picker for an xml, xmltv, zip, gzip or gz file and
                                // passes the source id along. Request code 215 identifies this
                                // result, which is sent to the fragment when one is set and
                                // otherwise to the activity.
                                Intent intent = new Intent(context, ActivitySelectFile.class);
                                intent.putExtra("title", context.getResources().getString(R.string.playlist_select_file));
                                intent.putExtra("ext", "xml,xmltv,zip,gzip,gz");
                                intent.putExtra("id", sourceId);
                                if (fragment != null)
                                    fragment.startActivityForResult(intent, 215);
                                else
                                    ((Activity)context).startActivityForResult(intent, 215);
                                break;
                            case R.id.im_clean:
                                // Cleaning follows the same confirm, suspended-check and
                                // background-task flow as deletion, but keeps the source row.
                                DialogUtils.showConfirmDialogTitleRes(
                                        context,
                                        sourceName,
                                        R.string.tvcursoradapter_clean,
                                        R.string.clean,
                                        new DialogUtils.ValueCallback() {
                                            @Override
                                            public void onValueChosen(final String name) {
                                                if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
                                                    final ProgressDialog pd = new ProgressDialog(context);
                                                    pd.setMessage(context.getResources().getString(R.string.processed));
                                                    pd.setCancelable(false);
                                                    pd.setCanceledOnTouchOutside(false);
                                                    (new AsyncTask<Void, Void, Void>() {
                                                        @Override
                                                        protected Void doInBackground(Void... params) {
                                                            // Data removal, the field reset and the vacuum run
                                                            // in that order. An exception in an earlier step
                                                            // skips the later ones and is only printed.
                                                            try {
                                                                TvProgramDatabase db = LazyIPTVApplication.getInstance().getProgramManager();
                                                                db.deleteSourceData(sourceId);
                                                                // Resetting lastupdate, time_start and time_end to 0
                                                                // makes the row show the not-updated text and hide
                                                                // its period on the next bind.
                                                                db.database.execSQL("UPDATE tvprogram_source" +
                                                                        " SET lastupdate=0,time_start=0,time_end=0 WHERE _id=" + String.valueOf(sourceId));
                                                                db.vacuumDatabase();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(Void aVoid) {
                                                            super.onPostExecute(aVoid);
                                                            try {
                                                                pd.dismiss();
                                                            } catch (Exception e) {
                                                            }
                                                            if (listener != null) listener.onComplete();
                                                        }

                                                        @Override
                                                        protected void onPreExecute() {
                                                            super.onPreExecute();
                                                            pd.show();
                                                        }
                                                    }).execute();
                                                } else {
                                                    AppUtils.showToastResId(R.string.utils_notfortvprogramupdate, context);
                                                }
                                            }

                                            @Override
                                            public void onCancel() {
                                                // no action
                                            }
                                        }
                                );
                                break;
                            case R.id.im_edit:
                                // Request code 202 marks an edit result and follows the same
                                // fragment-or-activity routing as the file import.
                                intent = new Intent(context, ActivityEditEPG.class).putExtra("id", sourceId);
                                if (fragment != null)
                                    fragment.startActivityForResult(intent, 202);
                                else
                                    ((Activity)context).startActivityForResult(intent, 202);
                                break;
                            case R.id.im_setdefault:
                                // The default and activity actions run synchronously on the UI
                                // thread and then call the listener's onComplete right away.
                                LazyIPTVApplication.getInstance().getProgramManager().setDefaultSource(sourceId);
                                listener.onComplete();
                                break;
                            case R.id.im_setnoactitve:
                                LazyIPTVApplication.getInstance().getProgramManager().setSourceActive(sourceId, false);
                                listener.onComplete();
                                break;
                            case R.id.im_setactitve:
                                LazyIPTVApplication.getInstance().getProgramManager().setSourceActive(sourceId, true);
                                listener.onComplete();
                                break;
                        }
                        // Every menu item is reported as handled, including any id not matched
                        // above.
                        return true;
                    }
                });
                popup.show();
            }
        });

        ViewHelper.applyFontByTag(view);
        return view;
    }

    /**
     * Caches a row's child views so recycled rows skip the findViewById calls.
     */
    public static final class TvSourceViewHolder {
        TextView titleText;
        TextView shiftDefaultText;
        TextView urlText;
        TextView commentsText;
        TextView lastUpdateText;
        TextView periodText;
        ImageButton submenuButton;
    }
}
