/*
 * Renders the rows of a channel's programme guide from a cursor, reading time_start, time_end,
 * title, desc and category for each position. The row whose interval contains the current time
 * gets the theme's accent background. A reminder icon shows when the reminders map has the row's
 * start time as a key.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ProgramCursorAdapter extends SimpleCursorAdapter {

	LayoutInflater inflater;
	/**
	 * Keyed by programme start time in milliseconds; only the keys are read here.
	 */
	HashMap<Long,Long> reminders;
	
	public ProgramCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, HashMap<Long,Long> rems) {
		super(context, layout, c, from, to, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		reminders=rems;
	}
	
	static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		ViewHolder holder;
		
		// The holder caches the five child views and is stored as the row's tag, so recycled rows
		// skip findViewById.
		if(convertView==null) {
			v=inflater.inflate(R.layout.item_tvprogram_channel, parent, false);
			holder = new ViewHolder();
			holder.timeView = (TextView) v.findViewById(R.id.time);
			holder.titleView = (TextView) v.findViewById(R.id.title);
			holder.categoryView = (TextView) v.findViewById(R.id.category);
			holder.descriptionView = (TextView) v.findViewById(R.id.description);
            holder.reminderView = (ImageView) v.findViewById(R.id.reminter);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		
		Cursor cursor = getCursor();
		// The adapter's own cursor is repositioned for each row, so the column reads below refer
		// to this position.
		cursor.moveToPosition(position);
		long timeStart = cursor.getLong(cursor.getColumnIndex("time_start"));
		long timeEnd = cursor.getLong(cursor.getColumnIndex("time_end"));	
		holder.timeView.setText(timeFormat.format(new Date(timeStart)));
		holder.titleView.setText(cursor.getString(cursor.getColumnIndex("title")));
		AppUtils.setTextOrHide(holder.descriptionView, cursor.getString(cursor.getColumnIndex("desc")));
		AppUtils.setTextOrHide(holder.categoryView, cursor.getString(cursor.getColumnIndex("category")));
		// Both bounds are strict: for a programme from 20:00 to 21:00, a clock at exactly 20:00
		// leaves the row unhighlighted.
		long currentTime = System.currentTimeMillis();
		// подсвечиваем текущую передачу
		if(currentTime > timeStart && currentTime < timeEnd) {
			v.setBackgroundColor(ThemeResources.accentColors[LazyIPTVApplication.getInstance().getSettings().theme]);
		} else {
			v.setBackgroundColor(0xFFFFFF);
		}

        holder.reminderView.setVisibility(reminders.containsKey(timeStart)?View.VISIBLE:View.GONE);
		
		ViewHelper.applyFontByTag(v);
		return v;
	}
	
	public static final class ViewHolder {
		TextView timeView;
		TextView titleView;
		TextView categoryView;
		TextView descriptionView;
        ImageView reminderView;
	}

}
