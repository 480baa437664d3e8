/*
 * Stores data downloaded by the setup wizard in its own SQLite file: wizard sources and, for each
 * source, the playlists and EPG entries that point back to it through id_source. Callers insert a
 * source, find its row id by URL, then insert the playlists and EPG entries parsed by
 * WizardDownloadService's SAX handler under that id. Deleting a source removes its row and then
 * its children, and updateSource refreshes its metadata and stamps the update time. The writable
 * database is opened in the constructor and used until close.
 */
package com.seltelor.ipts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class WizardDatabase extends SQLiteOpenHelper implements BaseColumns {
	
	public SQLiteDatabase database = null;
	public Context context;
	
	/**
	 * Stores one parsed EPG entry under sourceId, with 0 passed to parseIntOrDefault as the
	 * fallback for the shift text. Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long insertEpg(long sourceId, WizardDownloadService.WizardSaxHandler.EpgData epg) {
		ContentValues values = new ContentValues();
    	    values.put("id_source", Long.valueOf(sourceId));
    	    values.put("name", epg.name);
    	    values.put("url", epg.url);
    	    values.put("comment", epg.comment);
    	    values.put("shift", AppUtils.parseIntOrDefault(epg.shift, 0));
    	    values.put("dateupdate", epg.date);
    	    values.put("epg_group", epg.group);
    	    return database.insert("wizard_epg", null, values);
        }
	
	public long insertPlaylist(long sourceId, WizardDownloadService.WizardSaxHandler.PlaylistData playlist) {
		ContentValues values = new ContentValues();
	        values.put("id_source", Long.valueOf(sourceId));
	        values.put("name", playlist.name);
	        values.put("url", playlist.url);
	        values.put("date_update", playlist.date);
	        values.put("comment", playlist.comment);
	        values.put("source", playlist.source);
	        // -1 is the fallback handed to parseIntOrDefault for update_hours.
	        values.put("update_hours", Integer.valueOf(AppUtils.parseIntOrDefault(playlist.updateHours, -1)));
	        values.put("playlist_group", playlist.group);
	        // is_radio is 1 only when the radio text equals true in any letter case: TRUE gives 1,
	        // while yes gives 0.
	        boolean isRadio = playlist.radio.toLowerCase().equals("true");
	        int i = 0;
	        if(isRadio) i = 1;
	        values.put("is_radio", i);
	            return database.insert("wizard_playlists", null, values); 
	        }
	
	/**
	 * Returns the _id of the first source row with this URL, or 0 when there is none;
	 * AUTOINCREMENT ids start at 1, so 0 never names a real row.
	 */
	public long getSourceIdByUrl(String url) {
		long result = 0;
		Cursor cursor;
    	    StringBuffer sql = new StringBuffer("SELECT _id FROM ");
    	    sql.append("wizard_source");
    	    sql.append(" WHERE url=?");
    	    cursor = database.rawQuery(sql.toString(), new String[] { String.valueOf(url) });
    	    if(cursor.moveToFirst()) result = cursor.getLong(0);
    	    cursor.close();
    	    return result;
        }
	
	public long insertSource(String version, String name, String url, String comment, long lastModified) {
			ContentValues values = new ContentValues();
			values.put("version", version);
			values.put("name", name);
			values.put("url", url);
			values.put("comment", comment);
			// The lastModified argument is stored in the lastupdate column.
			values.put("lastupdate", lastModified);
			return database.insert("wizard_source", null, values);			
		}
	
	/**
	 * Three tables with no foreign keys; the link from playlists and EPG entries to a source is
	 * only the id_source value that the inserts and deletes keep in step.
	 */
	public void createTables(SQLiteDatabase sqLiteDatabase) {
        // источники
            sqLiteDatabase.execSQL(String.format(
                    "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "%s TEXT DEFAULT '', %s TEXT DEFAULT '',%s TEXT DEFAULT '',%s TEXT DEFAULT '', %s INTEGER DEFAULT 0, %s TEXT DEFAULT '', %s INTEGER DEFAULT 0)",
                    			"wizard_source", "version", "name",
                    			"url", "comment", "lastupdate",
                    			"lastmodifed", "needupdate"));    			
            // таблица плейлистов
            sqLiteDatabase.execSQL(String.format(
                    "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "%s INTEGER DEFAULT 0,  %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s INTEGER DEFAULT 0,  %s INTEGER DEFAULT 0, %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s INTEGER DEFAULT 0, %s TEXT DEFAULT '')",
                    "wizard_playlists", "id_source", "name",
                                "url", "is_radio", "date_update",
                                "comment", "source", "update_hours", "playlist_group"));
	                			
            // таблица с EPG
	           sqLiteDatabase.execSQL(String.format(
                    "CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "%s INTEGER DEFAULT 0, %s TEXT DEFAULT '', %s TEXT DEFAULT '', %s TEXT DEFAULT '',%s INTEGER DEFAULT 0, %s TEXT DEFAULT '', %s INTEGER DEFAULT 0)",
                    "wizard_epg", "id_source", "name", "url", "comment", "shift", "epg_group", "dateupdate"));
   	           }
	
	public void deleteSourceData(long sourceId) {
    	        // Removes the source's playlists and EPG entries but keeps the source row itself.
    	        this.database.execSQL("DELETE FROM wizard_playlists WHERE id_source=" + sourceId);
		this.database.execSQL("DELETE FROM wizard_epg WHERE id_source=" + sourceId);
	        }

	public void deleteSource(long sourceId) {
		// The source row goes first, then its children; the statements are not wrapped in a
		// transaction.
		this.database.execSQL("DELETE FROM wizard_source WHERE _id=" + sourceId);
		deleteSourceData(sourceId);
	        }

	public String getSourceUrl(long sourceId) {
        	String str = null;
        	// Gives null when no source has this id.
        	Cursor cursor = this.database.rawQuery("SELECT url FROM wizard_source WHERE _id=" + sourceId, null);
        	if(cursor.moveToFirst())
        	str = cursor.getString(0);
        	cursor.close();
        	return str;
	        }
	
	  public void updateSource(long sourceId, String version, String name, String comment) {
	        // Marks the source as up to date: needupdate becomes 0 and lastupdate becomes the
	        // current time in milliseconds, while version, name and comment are bound as
	        // parameters.
	        StringBuilder sql = new StringBuilder();
        	sql.append("UPDATE ");
        	sql.append("wizard_source");
        	sql.append(" SET ");
        	sql.append("needupdate");
        	sql.append("=0");
        	sql.append(", ");
        	sql.append("lastupdate");
        	long ms = System.currentTimeMillis();
        	sql.append("=" + ms);
        	sql.append(",");
        	sql.append("version");
        	sql.append("=?");
        	sql.append(",");
        	sql.append("name");
        	sql.append("=?");
        	sql.append(",");
        	sql.append("comment");
        	sql.append("=?");
        	sql.append(" WHERE _id=");
        	sql.append(sourceId);
        	database.execSQL(sql.toString(), new Object[] { version, name, comment });
        	}
	
        public WizardDatabase(Context context) {
        		// Version 1 of wizard.db; the constructor opens it writable at once, which runs
        		// onCreate on first use.
        		super(context, "wizard.db", null, 1);
        		this.context = context;
                database = this.getWritableDatabase();
        		}
        
		@Override
		public synchronized void close() {
			if (database != null) 
				database.close();
				super.close();
		}
			
	

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		createTables(sqLiteDatabase);

	}

	/**
	 * Empty: no schema change is applied when the version number rises.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}

}
