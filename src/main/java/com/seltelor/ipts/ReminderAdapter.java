/*
 * Shows reminder rows from a cursor over the reminders table, with channel, program, formatted
 * start time and logo. getView moves the adapter's cursor to the row's position and reads columns
 * by name, so the cursor must include the channel, program, time_start and base_id_channel
 * columns. Row views are recycled through a view holder kept in each view's tag.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderAdapter extends SimpleCursorAdapter
{
    LayoutInflater inflater;
    /**
     * Formats start times as day.month.two-digit-year and 24-hour hour:minute, in the device's
     * default time zone.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

    AppUtils.RefreshCallback listener;
    Context context;


    public ReminderAdapter(Context context, Fragment fragment, int layoutResId, Cursor cursor, String[] columns, int[] toIds, AppUtils.RefreshCallback callback)
    {
        super(context, layoutResId, cursor, columns, toIds, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.listener = callback;
    }

    public final class ViewHolder
    {
        ImageView logo;
        TextView firstLetter;
        TextView channelView, programView, timeStartView;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;
        // A null convertView means no recycled row is available. The new row's child views are
        // looked up once and cached in the tag.
        if(convertView == null) {
            view = inflater.inflate(R.layout.item_reminders, parent, false);
            holder = new ViewHolder();
            holder.logo = (ImageView)view.findViewById(R.id.logo);
            holder.firstLetter = (TextView)view.findViewById(R.id.firstletter);
            holder.channelView = (TextView)view.findViewById(R.id.channel);
            holder.programView = (TextView)view.findViewById(R.id.program);
            holder.timeStartView = (TextView)view.findViewById(R.id.timestart);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ViewHolder)view.getTag();
        }

        Cursor cursor = getCursor();
        // getView is overridden, so the adapter's cursor is positioned here by hand. The list
        // position maps directly to the cursor row.
        cursor.moveToPosition(position);


        String channel = cursor.getString(cursor.getColumnIndex("channel"));
        holder.channelView.setText(channel);
        holder.programView.setText(cursor.getString(cursor.getColumnIndex("program")));
        // time_start holds milliseconds since the epoch, the same value the alarm is set for.
        holder.timeStartView.setText(timeFormat.format(new Date(cursor.getLong(cursor.getColumnIndex("time_start")))));

        // The logo is chosen from the channel name and the stored base channel id.
        LazyIPTVApplication.getInstance().loadChannelLogo(
                holder.firstLetter, holder.logo,
                channel, cursor.getString(cursor.getColumnIndex("base_id_channel")), "");

        // Applied on every bind, including recycled rows.
        ViewHelper.applyFontByTag(view);
        return view;
    }
}
