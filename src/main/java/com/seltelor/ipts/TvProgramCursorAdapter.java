/*
 * Renders each row of a channel cursor as a TV program list item. getView inflates or reuses a row
 * and reads the channel's name, base channel id, source id and icon from the cursor row at the
 * given position. It hands these values, together with the row's widgets, to
 * LazyIPTVApplication.bindProgram. A view holder lets recycled rows skip the findViewById lookups.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class TvProgramCursorAdapter extends SimpleCursorAdapter {

    Context context;
    LayoutInflater inflater;
    TvProgramDatabase database;
    ChannelDatabase channelInfo;

    public TvProgramCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        // The inflater comes from the constructor's context; getView uses it to inflate rows from
        // item_tvprogram_list.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        database = LazyIPTVApplication.getInstance().getProgramManager();
        channelInfo = LazyIPTVApplication.getInstance().getChannelInfo();
        this.context=context;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        TvProgramViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_tvprogram_list, parent, false);
            holder = new TvProgramViewHolder();
            holder.logo = (ImageView) view.findViewById(R.id.logo);
            holder.nameText = (TextView) view.findViewById(R.id.name);
            holder.programText = (TextView) view.findViewById(R.id.tvprogram);
            holder.firstLetterText = (TextView) view.findViewById(R.id.firstletter);
            holder.multiProgress = (MultiProgress) view.findViewById(R.id.multiprogress);
            view.setTag(holder);
        } else {
            holder = (TvProgramViewHolder) view.getTag();
        }

        Cursor c = getCursor();
        // The shared cursor must be moved to this row before any column is read. The column names
        // must exist in the cursor's query, or getColumnIndex returns -1 and the reads fail.
        c.moveToPosition(position);

        // Название канала
        String name = c.getString(c.getColumnIndex("name"));

        // Программа
        LazyIPTVApplication.getInstance().bindProgram(
                holder.nameText,
                holder.programText,
                holder.multiProgress,
                holder.firstLetterText,
                holder.logo,
                c.getString(c.getColumnIndex("base_id_channel")),
                c.getLong(c.getColumnIndex("id_source")),
                name,
                name,
                c.getString(c.getColumnIndex("icon")),
                0,
                false
        );
        ViewHelper.applyFontByTag(view);
        return view;
    }

    /**
     * Caches a row's child views in the row's tag, so getView looks them up once per inflated row.
     */
    public static final class TvProgramViewHolder {
        ImageView logo;
        TextView nameText;
        TextView programText;
        TextView firstLetterText;
        MultiProgress multiProgress;
    }
}
