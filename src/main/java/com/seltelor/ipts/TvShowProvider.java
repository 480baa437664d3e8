package com.seltelor.ipts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds TV shows in tvprogram.db for ActivityFindTVShow. The uri is
 * content://com.seltelor.providers.finn/show/{sourceId}/{time}/{order}: source 0 means all
 * sources, time and order are the positions of the filter_time (any time, from now, today) and
 * filter_order (by time, by channel) spinners. The search text comes as the selection and is
 * matched against the titles. Times are returned in the device's clock, the source shift taken
 * off as ProgramFragments does.
 */
public class TvShowProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        TvProgramDatabase programs = LazyIPTVApplication.getInstance().getProgramManager();
        if (programs.isSuspended()) return null;

        List<String> path = uri.getPathSegments();
        long sourceId = Long.parseLong(path.get(1));
        int time = Integer.parseInt(path.get(2));
        int order = Integer.parseInt(path.get(3));

        String start = "(p.time_start-s.shift*3600000)";
        String end = "(p.time_end-s.shift*3600000)";
        StringBuilder sql = new StringBuilder("SELECT p._id, p.title, p.\"desc\" AS \"desc\", p.category, ")
                .append(start).append(" time_start, ").append(end).append(" time_end, ")
                .append("strftime('%w', ").append(start).append("/1000, 'unixepoch', 'localtime') day, ")
                .append("c.name name_channel, s.name name_source, c.base_id_channel, c._id tvchannel_uid")
                .append(" FROM tvprogram_program p, tvprogram_channels c, tvprogram_source s")
                .append(" WHERE c.id_source=p.id_source AND c.id_channel=p.id_channel AND s._id=p.id_source");
        ArrayList<String> args = new ArrayList<>();
        if (sourceId > 0) {
            sql.append(" AND p.id_source=?");
            args.add(String.valueOf(sourceId));
        }
        if (selection != null && !selection.equals("")) {
            sql.append(" AND p.title LIKE ?");
            args.add("%" + selection + "%");
        }
        // Times are bound as text, so they are cast back to compare as numbers.
        long now = System.currentTimeMillis();
        switch (time) {
            case 1: // from now: shows not yet over
                sql.append(" AND ").append(end).append(">CAST(? AS INTEGER)");
                args.add(String.valueOf(now));
                break;
            case 2: // today: shows starting on the current local day
                sql.append(" AND ").append(start).append(">=CAST(? AS INTEGER) AND ").append(start).append("<CAST(? AS INTEGER)");
                args.add(String.valueOf(DateUtils.getStartOfToday()));
                args.add(String.valueOf(DateUtils.getStartOfDayPlusDays(now, 1)));
                break;
        }
        sql.append(order == 1 ? " ORDER BY name_channel, time_start" : " ORDER BY time_start, name_channel");

        return programs.database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
