/*
 * Manages the programme-guide SQLite database: the guide sources, each source's channel list, and
 * the timed programme entries, plus lookups that find what a channel is showing at a given moment.
 * A channel is matched through its base id to the source's own id_channel. The programme is then
 * found at a time adjusted by the source and channel shifts and returned in ProgramInfo with its
 * times shifted back. A suspended flag makes most lookups and writes return early with a default
 * value. The writable database is opened in the constructor and used by the methods until close.
 */
package com.seltelor.ipts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TvProgramDatabase extends SQLiteOpenHelper implements BaseColumns {

	public SQLiteDatabase database = null;
	public Context context;
	/**
	 * Shared by every ProgramInfo to format times as 24-hour hours and minutes.
	 */
	final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Set by suspend and cleared by resume; while true, most queries return null, -1, false, an
	 * empty string or the not_define text, and writes are skipped.
	 */
	private boolean suspended;

    /**
     * Describes one programme, with start and end in milliseconds already converted back to the
     * caller's timeline by queryProgram.
     */
    public class ProgramInfo {
        String title;
        String category;
        String description;
        Long startTime;
        Long endTime;

        public ProgramInfo(String title, String category, String description, Long startTime,
                Long endTime)
        {
            this.title = title;
            this.category = category;
            this.description = description;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public String formatTime(Long timeMs) {
            return timeFormat.format(new Date(timeMs));
        }

        public String getDisplayText()
        {
            // Produces text such as 20:00 - 21:30 followed by the title.
            StringBuffer text = new StringBuffer(formatTime(this.startTime));
            text.append(" - ");
            text.append(formatTime(this.endTime));
            text.append(" ");
            text.append(this.title);
            return text.toString();
        }

        public int getProgressPercent() {
            float progress;
            try {
                // Fraction of the interval already elapsed, times 100 and truncated: from 20:00 to
                // 21:00, at 20:15 this gives 25; before the start it is negative and after the end
                // above 100. A null start or end fails on unboxing and is caught, giving 0.
                progress = (float)(System.currentTimeMillis() - this.startTime) / (this.endTime - this.startTime);
            } catch (Exception e) {
                progress = 0f;
                e.printStackTrace();
            }
            return (int)(progress * 100);
        }
    }

	public void suspend() {
		suspended=true;
	}	
	
	public void resume() {
		suspended=false;
	}	

	public boolean isSuspended() {
		return suspended;
	}
	
	public TvProgramDatabase(Context context) {
		super(context, "tvprogram.db", null, 5);
		this.context = context;
		// Opening the writable database here triggers onCreate or onUpgrade when needed, against
		// version 5.
		database = this.getWritableDatabase();
		suspended = false;
	}	

	/**
	 * Creates the source, channel and programme tables with their indexes; the locale presets are
	 * inserted right after the source table exists and before the other tables are created.
	 */
	public void createTables(SQLiteDatabase sqLiteDatabase) {
		// епг-источники
		sqLiteDatabase.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0,"+
				"%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 1,%s INTEGER DEFAULT 0,%s TEXT DEFAULT '')",			
				"tvprogram_source", "name", "url", "lastupdate", 
				"use_default", "time_start", "time_end",
				"is_active", "shift", "comments"));
		EpgPresets.insertLocalePresets(sqLiteDatabase);

		sqLiteDatabase.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '')",			
				"tvprogram_channels", "id_source", "id_channel", "name",
				"name_low", "icon", "base_id_channel"));

	 	sqLiteDatabase.execSQL("CREATE INDEX idx_program_channel_1 ON tvprogram_channels(base_id_channel, id_source)");
	 	sqLiteDatabase.execSQL("CREATE INDEX idx_program_channel_2 ON tvprogram_channels(id_source, id_channel)");
		
		sqLiteDatabase.execSQL(String.format(
				"CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"%s INTEGER DEFAULT 0,%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '',"+
						"%s INTEGER DEFAULT 0,%s INTEGER DEFAULT 0)",			
				"tvprogram_program", "id_source", "id_channel", "title",
				"category", "desc", "time_start", "time_end"));

		sqLiteDatabase.execSQL("CREATE INDEX idx_program_all ON tvprogram_program(id_source, id_channel, time_start, time_end)");
	}

	/**
	 * @return таймшифт источника программы телепередач в часах
	 */
	public int getShift(Long sourceId) {
		Cursor cursor;
		int result;

		// Returns 0 when the source row is missing or its shift cannot be read as an int.
		cursor = database.rawQuery("SELECT shift FROM tvprogram_source WHERE _id=" + sourceId, null);
		if (cursor.moveToFirst())
      try {
        result = cursor.getInt(0);
      } catch (Exception e) {
        result = 0;
        e.printStackTrace();
      }
    else
      result = 0;
		cursor.close();
		return result;
	}

	/**
	 * Находит информация о програме телепередач по каналу в определнный момент времени
	 * 
	 * @param timeMs
	 *            время в милисекундах
	 * @return информация о програме телепередач
	 */
	public ProgramInfo getCurrentProgram(Long timeMs, Long sourceId, String idChannel, int channelShift) {
		// An empty channel id or a suspended helper gives null without touching the database.
		if (suspended || idChannel.equals("") ) return null;
		ProgramInfo result = null;
		// The incoming id is a base channel id; it is replaced by the source's own id_channel, and
		// a missing mapping yields null.
		idChannel = findChannelId(sourceId, idChannel);
				
		if (idChannel != null) {
			result = queryProgram(timeMs, sourceId, idChannel, channelShift);
		}
		return result;
	}

	/**
	 * Returns the first id_channel in the source whose base_id_channel matches, or null when none
	 * matches, the id is empty, or the helper is suspended.
	 */
	public String findChannelId(long sourceId, String baseChannelId) {
		if (suspended) return null;
		String res =null;
		Cursor cursor;
		if (!baseChannelId.equals("")) {
			StringBuffer sql = new StringBuffer("SELECT ");
			sql.append("id_channel"); 
			sql.append(" FROM "); 
			sql.append("tvprogram_channels"); 
			sql.append(" WHERE "); 
			sql.append("base_id_channel"); 
			sql.append("=? AND "); 
			sql.append("id_source"); 
			sql.append("="); 
			sql.append(sourceId);
			
			cursor = database.rawQuery(sql.toString(), new String[] { baseChannelId });
			if (cursor.moveToFirst()) res = cursor.getString(0);
			cursor.close();
		}
		return res;
	}	
	
	public ProgramInfo queryProgram(Long time, Long sourceId, String idChannel, int channelShift) {
		if (suspended) return null;
		// учитываем сдвиг источника и индивидуальный сдвиг канала (в часах)
		long t = time+(getShift(sourceId)-channelShift)*3600*1000;
		// The query runs at t, the guide's own clock: with source shift 2, channel shift 0 and
		// time 10:00, t is 12:00, and the earliest-starting programme spanning 12:00 is taken.
		Cursor cursor = database.rawQuery(new StringBuffer("SELECT title,category,desc,time_start,time_end FROM tvprogram_program WHERE id_source=") 
			.append(sourceId).append(" AND id_channel=? and time_start<=")
			.append(t).append(" and time_end>=").append(t)
			.append(" ORDER BY time_start LIMIT 1").toString(),
			new String[] { String.valueOf(idChannel) });
		ProgramInfo res =null;
		// Stored start and end are moved back by t minus time, so a stored 11:30 to 13:00 in the
		// example above is reported as 9:30 to 11:00.
		if(cursor.moveToFirst()) 
			res = new ProgramInfo(cursor.getString(0),cursor.getString(1),
					cursor.getString(2),cursor.getLong(3)-t+time,cursor.getLong(4)-t+time);

		cursor.close();
		return res;
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		createTables(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Every statement runs on any upgrade, whatever oldVersion is: add the shift column,
		// adjust vipiko sources, replace the old channel indexes with the two current ones, then
		// add the comments column.
		AppUtils.execSqlSafely(sqLiteDatabase, "ALTER TABLE tvprogram_source ADD shift INTEGER DEFAULT 0");
		// для источников vipiko сдвигаем таймшифт на час назад
		AppUtils.execSqlSafely(sqLiteDatabase, "UPDATE tvprogram_source SET shift=-1 WHERE url like '%vipiko%'");
		AppUtils.execSqlSafely(sqLiteDatabase, "DROP INDEX IF EXISTS idx_channels_idsource");
		AppUtils.execSqlSafely(sqLiteDatabase, "DROP INDEX IF EXISTS idx_channels_idchannel");
		AppUtils.execSqlSafely(sqLiteDatabase, "DROP INDEX IF EXISTS idx_channels_name");
		AppUtils.execSqlSafely(sqLiteDatabase, "DROP INDEX IF EXISTS idx_channels_namelow");
		AppUtils.execSqlSafely(sqLiteDatabase, "DROP INDEX IF EXISTS idx_channels_baseidchannel");
		AppUtils.execSqlSafely(sqLiteDatabase, "CREATE INDEX idx_program_channel_1 ON tvprogram_channels(base_id_channel, id_source)");
		AppUtils.execSqlSafely(sqLiteDatabase, "CREATE INDEX idx_program_channel_2 ON tvprogram_channels(id_source, id_channel)");
		AppUtils.execSqlSafely(sqLiteDatabase, "ALTER TABLE tvprogram_source ADD comments TEXT DEFAULT ''");
	}

    public void setDefaultSource(long sourceId) {
        if(suspended) return;

        // Clearing every row first means that after both statements only sourceId carries
        // use_default=1; an unknown id leaves no default at all.
        this.database.execSQL("UPDATE tvprogram_source SET use_default=0");

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ");
        sql.append("tvprogram_source");
        sql.append(" SET ");
        sql.append("use_default");
        sql.append("=1 WHERE _id=");
        sql.append(sourceId);


        this.database.execSQL(sql.toString());
    }

    public void setSourceActive(long sourceId, boolean active) {
        if (suspended) return;

        ContentValues values = new ContentValues();
        values.put("is_active", active ? 1 : 0);

        StringBuilder where = new StringBuilder();
        where.append("_id=");
        where.append(sourceId);

        this.database.update("tvprogram_source", values, where.toString(), null);
    }

    public void deleteSource(long sourceId) {
        if (suspended) return;
        // The source's channels and programmes go next, and then another source becomes default if
        // this one was.
        this.database.execSQL("DELETE FROM tvprogram_source WHERE _id='" + sourceId + "'");
        deleteSourceData(sourceId);
        ensureDefaultSource();
    }

    public void deleteSourceData(long sourceId) {
        // Both deletes share one transaction: if either throws, the exception is printed and
        // endTransaction rolls both back because setTransactionSuccessful was not reached. This
        // method does not check the suspended flag.
        try {
            this.database.beginTransactionNonExclusive();
            this.database.execSQL("DELETE FROM tvprogram_channels WHERE id_source=" + sourceId);
            this.database.execSQL("DELETE FROM tvprogram_program WHERE id_source=" + sourceId);
            this.database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.database.endTransaction();
        }
    }

    public void ensureDefaultSource() {
        if (suspended) return;
        // With no default left, the source whose name sorts first becomes default; an empty table
        // leaves no default.
        if (getDefaultSourceId() == -1L) {
            Cursor cursor = this.database.rawQuery("SELECT _id FROM tvprogram_source ORDER BY name LIMIT 1", null);
            if (cursor.moveToFirst()) {
                setDefaultSource(cursor.getLong(0));
            }
            cursor.close();
        }
    }

    public void refreshEpg(long sourceId) {
        if (suspended) return;
        long now = System.currentTimeMillis();
        // Only an active source whose stored time_end is already in the past is considered for a
        // refresh.
        Cursor cursor = this.database.rawQuery("SELECT lastupdate FROM tvprogram_source WHERE _id=" + sourceId + " AND is_active=1 AND time_end<" + now, null);
        if (cursor.moveToFirst()) {
            long lastUpdate = cursor.getLong(0);
            // загружаем, если ещё не обновлялось или прошло больше минуты
            if (lastUpdate == 0L || lastUpdate >= 0L && now - lastUpdate > 60000L) {
                EPGServiceDownload.start(Long.valueOf(sourceId), "");
            }
        }
        cursor.close();
    }

    public long getDefaultSourceId() {
        // -1 means none found or suspended; if several rows are flagged, the first row the query
        // returns wins.
        long sourceId = -1;
        if (suspended) return sourceId;

        Cursor cursor = this.database.rawQuery("SELECT _id FROM tvprogram_source WHERE use_default=1", null);
        if (cursor.moveToFirst()) sourceId = cursor.getLong(0);
        cursor.close();
        return sourceId;
    }

    public boolean isSourceActive(long sourceId) {
        if (suspended) return false;
        boolean isActive = false;
        Cursor cursor = this.database.rawQuery("SELECT is_active FROM tvprogram_source WHERE _id=" + sourceId, null);
        // Only a stored value of exactly 1 counts as active; a missing row gives false.
        if (cursor.moveToFirst()) if (cursor.getLong(0) == 1L) isActive = true;
        cursor.close();

        return isActive;
    }

    public String getSourceName(long sourceId) {
        // The not_define string is the fallback for a suspended helper or a missing source row.
        String notDefined = LazyIPTVApplication.getInstance().getString(R.string.not_define);
        if (suspended) return notDefined;
        String str = notDefined;

        StringBuffer buf = new StringBuffer("SELECT ");
        buf.append("name");
        buf.append(" FROM ");
        buf.append("tvprogram_source");
        buf.append(" WHERE _id=");
        buf.append(sourceId);

        Cursor cursor = this.database.rawQuery(buf.toString(), null);

        if (cursor.moveToFirst()) str = cursor.getString(0);
        cursor.close();
        return str;
    }

    public String getChannelName(long sourceId, String channelId) {
        // Falls back to not_define when suspended or when the source has no channel with this
        // id_channel.
        String notDefined = LazyIPTVApplication.getInstance().getApplicationContext().getString(R.string.not_define);
        if (suspended) return notDefined;
        String str = notDefined;
        StringBuffer buf = new StringBuffer("SELECT ");
        buf.append("name");
        buf.append(" FROM ");
        buf.append("tvprogram_channels");
        buf.append(" WHERE id_source=");
        buf.append(sourceId);
        buf.append(" AND id_channel=?");

        Cursor cursor = this.database.rawQuery(buf.toString(), new String[] { String.valueOf(channelId) });
        if (cursor.moveToFirst()) str = cursor.getString(0);
        cursor.close();
        return str;
    }


	/**
	 * Lookups on this helper return early while it is suspended, during the VACUUM run on the
	 * programme database.
	 */
	public void vacuumDatabase() {
		try
        {
          // resume is called in both paths, so an Exception from VACUUM does not leave lookups
          // disabled.
          suspend();
          database.execSQL("VACUUM");
          resume();
        }
		catch(Exception e)
        {
          e.printStackTrace();
          resume();
        }
	}

	@Override
	public synchronized void close() {
		// Closes the database opened in the constructor before the helper's own close.
		if (database != null) 
			database.close();
		super.close();
	}

    public String getBaseChannelId(long sourceId, String channelId) {
        // Reverse of findChannelId: maps a source-specific id_channel to its base id, giving an
        // empty string when suspended or not found.
        if (suspended) return "";
        String res = "";

        StringBuffer buf = new StringBuffer("SELECT ");
        buf.append("base_id_channel");
        buf.append(" FROM ");
        buf.append("tvprogram_channels");
        buf.append(" WHERE id_source=");
        buf.append(sourceId);
        buf.append(" AND id_channel=?");

        Cursor cursor = this.database.rawQuery(buf.toString(), new String[] { String.valueOf(channelId) });
        if (cursor.moveToFirst()) res = cursor.getString(0);
        cursor.close();

        return res;
    }

}
