/*
 * Stores program reminders in the reminders table and keeps a single alarm for the earliest one.
 * addReminder inserts a row only when its start time is still in the future, and both adding and
 * removing reschedule. scheduleNext reads the row with the smallest time_start, packs its columns
 * into the extras of a broadcast to ReminderReceiver, and sets a wake-up alarm for that start
 * time. When no rows remain, it cancels the alarm instead. Each reschedule also sends a refresh
 * broadcast.
 */
package com.seltelor.ipts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Reminder
{
    /**
     * An id of 0 makes save() insert a row; a positive id makes it update the row with that _id.
     */
    private long id;
    private String channelId, channelName, programName;
    private long startTime, endTime;

    public Reminder()
    {
        reset();
    }

    public Reminder(String baseChannelId, String channel, String name, long timestart, long timeend)
    {
        this.id = 0;
        this.channelId = baseChannelId;
        this.channelName = channel;
        this.programName = name;
        this.startTime = timestart;
        this.endTime = timeend;
    }

    public static void removeReminder(long id)
    {
        // remove
        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("DELETE FROM reminders WHERE _id=" + id);
        // schedule the next reminder
        scheduleNext(LazyIPTVApplication.getInstance().getApplicationContext());
    }

    /**
     * Only one alarm exists at a time, for the row with the smallest time_start. With an empty
     * table, no alarm is left.
     */
    public static void scheduleNext(Context context) {
        Cursor cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT * FROM reminders ORDER BY time_start LIMIT 1", null);
        if (cursor.moveToFirst()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, ReminderReceiver.class);
            intent.putExtra("id", cursor.getLong(cursor.getColumnIndex("_id")));
            intent.putExtra("baseidchannel", cursor.getString(cursor.getColumnIndex("base_id_channel")));
            intent.putExtra("channel", cursor.getString(cursor.getColumnIndex("channel")));
            intent.putExtra("program", cursor.getString(cursor.getColumnIndex("program")));
            intent.putExtra("timestart", cursor.getLong(cursor.getColumnIndex("time_start")));
            intent.putExtra("timeend", cursor.getLong(cursor.getColumnIndex("time_end")));


            // Request code 0 and the ReminderReceiver target give every reminder the same
            // PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier one so the new extras are
            // delivered.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pending);
            // RTC_WAKEUP fires at the wall-clock time_start, in milliseconds since the epoch, and
            // wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cursor.getLong(cursor.getColumnIndex("time_start")), pending);
        } else // the last reminder was removed: its alarm goes too
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class), 0));
        cursor.close();
        // Sent in both branches, so receivers of the refresh action hear about every change.
        context.sendBroadcast(new Intent("com.seltelor.ipts.reminders_refresh"));

    }


    public static void addReminder(final Context context, final String baseChannelId, final String channelName, String programName, long startTime, long endTime)
    {
        // Example: a program that started one minute ago is rejected with a toast, and nothing is
        // stored or scheduled.
        if (System.currentTimeMillis() < startTime)
        {
            Reminder r = new Reminder(baseChannelId, channelName, programName, startTime, endTime);
            r.save();
            // Rescheduling after every insert lets the new row take the alarm when it starts
            // earlier than the one already set.
            scheduleNext(LazyIPTVApplication.getInstance().getApplicationContext());
        }
        else
            AppUtils.showToastResId(R.string.reminder_notpossible, context);
    }

    public void reset()
    {
        id = 0;
        channelId = "";
        channelName = "";
        programName = "";
        startTime = 0;
        endTime = 0;
    }

    public void save()
    {
        ContentValues values = new ContentValues();
        values.put("base_id_channel", channelId);
        values.put("channel", channelName);
        values.put("program", programName);
        values.put("time_start", startTime);
        values.put("time_end", endTime);

        SQLiteDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;

        if (id > 0)
        {
            String where = "_id=" + id;
            db.update("reminders", values, where, null);
        }
        else
            db.insert("reminders", null, values);
    }
}
