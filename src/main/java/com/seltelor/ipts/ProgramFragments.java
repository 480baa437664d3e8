/*
 * Shows one channel's guide for a single day and lets the user set or remove reminders on its
 * shows. onCreate reads the arguments, turns the date into the day's bounds and computes the hour
 * offset between the source shift and the requested shift. It then loads the reminders.
 * onCreateView supplies the list. onActivityCreated queries the shows with the offset applied,
 * selects the current show when the day includes now, and wires clicks to confirm dialogs.
 * reminderIds, keyed by shown start time, is passed to the adapter and reloaded after each change.
 */
package com.seltelor.ipts;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * The screen for vieweing program
 */
public class ProgramFragments extends Fragment {

    Long sourceId;
    String channelId;
    String date;
    int shift;
    long startTime;
    long endTime;
    /**
     * Stored times minus this value are the times shown; the day bounds plus it are the same
     * bounds in stored time.
     */
    Integer timeOffsetMs;
    ListView listView;
    ProgramCursorAdapter programAdapter;
    /**
     * The date argument must match the dd.MM.yy part, since onCreate appends " 0000" for midnight.
     * This one static formatter is shared by every instance.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HHmm");
    /**
     * Maps a reminder's start time to its row id. If two reminders share a start time, the row
     * read later wins.
     */
    HashMap<Long, Long> reminderIds;

    /**
     * Create new instance
     * @param id_source - id source
     * @param channelId - id the channel
     * @param date - date string
     * @param source_shift - time shift source
     * @return the new class instance
     */
    public static ProgramFragments newInstance(long id_source, String channelId, String date, int source_shift) {
        // These bundle keys must match the ones onCreate reads back.
        ProgramFragments fragments = new ProgramFragments();
        Bundle bundle = new Bundle();
        bundle.putLong("id_source", id_source);
        bundle.putString("id_channel", channelId);
        bundle.putString("date", date);
        bundle.putInt("shift", source_shift);
        fragments.setArguments(bundle);
        return fragments;
    }

    /**
     * Load reminder IDs
     */
    private void loadReminders(){
        if (reminderIds == null) {
            reminderIds = new HashMap<>();
        } else {
            reminderIds.clear();
        }
        TvProgramDatabase tvProgramDatabase = LazyIPTVApplication.getInstance().getProgramManager();
        Cursor c = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery(
                "SELECT _id, time_start FROM reminders WHERE base_id_channel=?" +
                " or channel=?",
                new String[]{String.valueOf(tvProgramDatabase.getBaseChannelId(sourceId, channelId)),
                        String.valueOf(tvProgramDatabase.getChannelName(sourceId, channelId))});
        c.moveToFirst();
        while (!c.isAfterLast()){
            reminderIds.put(c.getLong(1), c.getLong(0));
            c.moveToNext();
        }
        c.close();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the SQL sign for subtracting the offset: 7200000 gives -7200000 and -3600000
        // gives +3600000, so the query selects time_start-7200000 or time_start+3600000 as the
        // shown time.
        String offset = timeOffsetMs >= 0 ? "-" + timeOffsetMs :
                "+" + Math.abs(timeOffsetMs);
        // Bounds move into stored time by adding the offset. A show is listed when it starts at or
        // after the day's start and ends before the day's end, or when it starts before the day's
        // end and ends after it. So a show running past the end of the day is included, while one
        // begun the evening before and ending within the day is not.
        StringBuffer query = new StringBuffer("SELECT _id,title,category,desc," +
                "time_start" + offset + " time_start," +
                "time_end" + offset + " time_end " +
                "FROM tvprogram_program ")
                .append("WHERE id_source=").append(sourceId)
                .append(" AND id_channel=?")
                .append(" AND ( (time_start>=").append(startTime + timeOffsetMs)
                .append(" AND ").append(endTime + timeOffsetMs).append(">time_end) OR ")
                .append("(time_start<").append(endTime + timeOffsetMs)
                .append(" AND ").append(endTime + timeOffsetMs).append("<time_end) )")
                .append(" ORDER BY time_start");
        Cursor c = LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery(query.toString(),
                new String[]{String.valueOf(channelId)});
        int position = 0;
        long curTime = System.currentTimeMillis();
        // The list is scrolled only when now falls inside the day. The loop leaves position at the
        // index of the last show that has started. With starts at 8:00, 9:00 and 10:00 and now
        // 9:30, rows 0 and 1 pass and row 2 breaks the loop, so position is 1.
        if (curTime > startTime && curTime < endTime) {
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                long time = c.getLong(c.getColumnIndex("time_start"));
                if (time > curTime) {
                    break;
                }
                c.moveToNext();
                position = i++;
            }
        }
        programAdapter = new ProgramCursorAdapter(getActivity(),
                R.layout.item_tvprogram_channel,
                c, new String[]{}, new int[]{}, reminderIds);
        listView.setAdapter(AppUtils.wrapWithAds(getActivity(), programAdapter));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {
                // Columns follow the select: 1 is the title, 4 the shifted start and 5 the shifted
                // end.
                final Cursor c = programAdapter.getCursor();
                c.moveToPosition(pos);
                if (reminderIds.containsKey(c.getLong(4))) {
                    DialogUtils.showConfirmMessage(getActivity(), R.string.remove_reminder, R.string.remove, new DialogUtils.ValueCallback() {
                        @Override
                        public void onValueChosen(String value) {
                            // This is checked again because the map may be reloaded while the
                            // dialog is open; drawing rows meanwhile moves the cursor.
                            c.moveToPosition(pos);
                            if (reminderIds.containsKey(c.getLong(4))) {
                                Reminder.removeReminder(reminderIds.get(c.getLong(4)));
                                loadReminders();
                                programAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    DialogUtils.showConfirmMessage(getActivity(), R.string.set_reminder, R.string.set, new DialogUtils.ValueCallback() {
                        @Override
                        public void onValueChosen(String value) {
                            TvProgramDatabase tvProgramDatabase = LazyIPTVApplication.getInstance().getProgramManager();
                            c.moveToPosition(pos);
                            // The shifted start passed here is the same value the click handler
                            // looks up in reminderIds.
                            Reminder.addReminder(getActivity(),
                                    tvProgramDatabase.getBaseChannelId(sourceId, channelId),
                                    tvProgramDatabase.getChannelName(sourceId, channelId),
                                    c.getString(1), c.getLong(4), c.getLong(5));
                            // Reloading before notifyDataSetChanged lets the redrawn rows see the
                            // new reminder.
                            loadReminders();
                            programAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
        // At position 0 the list is already at its top.
        if (position > 0)
            listView.setSelection(position);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the programme cursor made in onActivityCreated goes with the list that shows it
        programAdapter.getCursor().close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        sourceId = b.getLong("id_source");
        channelId = b.getString("id_channel");
        date = b.getString("date");
        shift = b.getInt("shift");
        try {
            // These bounds and timeOffsetMs must be set here, before onActivityCreated builds
            // the query from them.
            startTime = dateFormat.parse(date + " 0000").getTime();
            // the day's last millisecond, so shows starting in its last minute are listed too
            endTime = DateUtils.getEndOfDay(startTime);
        } catch (ParseException e) {
            // On a date that fails to parse, both bounds are 0. The scroll step never runs, and
            // the query window shrinks to the single instant timeOffsetMs.
            startTime = 0;
            endTime = 0;
            e.printStackTrace();
        }
        TvProgramDatabase tvProgramDatabase = LazyIPTVApplication.getInstance().getProgramManager();
        // For example, a source shift of 3 and an argument shift of 1 give 2 * 3600000 = 7200000.
        timeOffsetMs = (tvProgramDatabase.getShift(sourceId) - shift) * 3600000;
        loadReminders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simplelist, container, false);
        // Kept for onActivityCreated, which runs after this and fills the list.
        listView = (ListView)view.findViewById(R.id.list);
        return view;
    }

}
