/*
 * Owns the app's own SQLite file lazyiptv.db at schema version 7: playlists with their items and
 * groups, bookmark folders, history, a start page, UDP targets, a MAC list and reminders. The
 * constructor opens a writable connection into the public database field, and the query and update
 * methods use that field, so they need a constructed instance; cleanHistoryAndStartpage goes
 * through the instance LazyIPTVApplication returns instead. onCreate builds the whole schema via
 * createTables, while onUpgrade reapplies every later schema step whatever the old version.
 * insertPlaylistItem derives type_stream from the URL, and needUpdate joins an item to its
 * playlist to decide whether a refresh is due.
 */
package com.seltelor.ipts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class LazyIptvDatabase extends SQLiteOpenHelper implements BaseColumns {
    protected static final String DATABASE_NAME = "lazyiptv.db";
    public SQLiteDatabase database=null;
    public Context context;

    /**
     * Matching runs on the lowercased URL, in order: YouTube hosts give 2, vk.com gives 3, a "udp"
     * prefix gives 1, anything else 0. Because YouTube is tested first, a URL containing both a
     * YouTube host and a udp prefix gets 2.
     */
    public int getStreamType(String url) {
        int result = 0;
        url = url.toLowerCase();
        if (url.contains("youtube.com") || url.contains("youtu.be")) {
            result = 2;
        } else if (url.contains("vk.com")) {
            result = 3;
        } else if (url.startsWith("udp")) {
            result = 1;
        }
        return result;

    }
    /**
     * Returns the _id of a row marked use_default=1, or -1 when there is none; with several such
     * rows the query does not fix which one is returned.
     */
    public long getDefaultUdpId() {
        Cursor cursor_udp = database.rawQuery("SELECT _id FROM udp WHERE use_default=1",null);

        long udpId = -1;
        if (cursor_udp.moveToFirst()) {
            udpId = cursor_udp.getLong(0);
        }
        cursor_udp.close();
        return udpId;
    }
    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long insertPlaylistGroup(long idPlaylist, String name) {
        ContentValues values = new ContentValues();

        values.put("id_playlist",idPlaylist);
        values.put("name",name);

        return database.insert("playlist_groups", null, values);
    }

    /**
     * Booleans are stored as 1/0. lastupdate is read back by needUpdate as milliseconds compared
     * against System.currentTimeMillis.
     */
    public long insertPlaylist(String name,int type, String url, boolean alwaysUpdated, boolean is_radio,long lastupdate,int update_hours) {

        ContentValues cvPlaylists = new ContentValues();

        cvPlaylists.put("name",name);
        cvPlaylists.put("type",type);
        cvPlaylists.put("is_radio",is_radio ? 1:0);
        cvPlaylists.put("always_updated",alwaysUpdated ? 1:0);
        cvPlaylists.put("url",url);
        cvPlaylists.put("lastupdate",lastupdate);
        cvPlaylists.put("update_hours", update_hours);

        return database.insert("playlists", null, cvPlaylists);
    }

    public long insertBookmarkFolder(String name,long id_parent) {

        ContentValues values = new ContentValues();

        values.put("name",name);
        values.put("id_parent",id_parent);

        return database.insert("bookmark_folders", null, values);
    }

    /**
     * The channel id is stored as base_id_channel, and type_stream is computed here from url, so
     * callers never pass it.
     */
    public Long insertPlaylistItem(long idPlaylist,String id_channel, String name,String url,String urlIcon,long idBookmarkFolder,long idGroup,int shift,int parentalControl) {
        ContentValues values = new ContentValues();

        values.put("id_playlist",idPlaylist);
        values.put("base_id_channel",id_channel);
        values.put("name",name);
        values.put("url", url);
        values.put("url_icon",urlIcon);
        values.put("id_group",idGroup);
        values.put("id_bookmark_folder",idBookmarkFolder);
        int type_stream = getStreamType(url);
        values.put("type_stream",type_stream);
        values.put("shift",shift);
        values.put("parentalcontrol",parentalControl);
        return database.insert("playlist_items", null, values);
    }

    /**
     * Only onCreate calls this in the code here; any column added here must also be added in
     * onUpgrade, or upgraded databases will lack it.
     */
    public void createTables(SQLiteDatabase db) {
        // создание таблицы для плейлистов

        db.execSQL(
                String.format("CREATE TABLE IF NOT EXISTS %s ("+
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                "%s TEXT DEFAULT '',"+ // имя плейлиста,
                                "%s INTEGER DEFAULT 0,"+ // тип
                                "%s TEXT DEFAULT '',"+ // url
                                "%s INTEGER DEFAULT 0,"+
                                "%s INTEGER DEFAULT 0,"+ // Обновлять всегда
                                "%s INTEGER DEFAULT 1,"+ // в меню
                                "%s INTEGER DEFAULT 0, " + // Это радио?
                                "%s INTEGER DEFAULT 12, " + // через какое время обновляем в час
                                "%s INTEGER DEFAULT 0)", // Родительский контроль
                        "playlists",
                        "name",
                        "type",
                        "url",
                        "lastupdate",
                        "always_updated",
                        "in_drawer",
                        "is_radio",
                        "update_hours",
                        "parentalcontrol"
                ));
        // Deleting a playlist row also deletes start page rows with type_rec 6 whose data holds
        // that playlist's _id.
        db.execSQL("CREATE TRIGGER delete_playlists_startpage BEFORE DELETE ON playlists FOR EACH ROW BEGIN DELETE FROM startpage WHERE type_rec=6 AND data=OLD._id; END") ;

        // таблица для записи списков плейлистов
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s INTEGER DEFAULT 0,"+ // id_playlist
                        "%s TEXT DEFAULT '',"+ // id_channel id
                        "%s TEXT DEFAULT '',"+ //name
                        "%s TEXT DEFAULT '',"+  //url
                        "%s TEXT DEFAULT '',"+ //url_icon
                        "%s INTEGER DEFAULT 0,"+ //id_group
                        "%s INTEGER DEFAULT -1,"+ //id_bookmark_folder
                        "%s INTEGER DEFAULT 0,"+ //type_stream
                        "%s INTEGER DEFAULT 0,"+ //shift
                        "%s INTEGER DEFAULT 0)", // parentalcontrol
                "playlist_items",
                "id_playlist",
                "base_id_channel",
                "name",
                "url",
                "url_icon",
                "id_group",
                "id_bookmark_folder",
                "type_stream",
                "shift",
                "parentalcontrol"
            )
        );

        // Indexes back the item lookups by playlist, by channel id and by name.
        db.execSQL(String.format("CREATE INDEX %s ON %s (%s)","idx_playlistitems_idplaylist","playlist_items","id_playlist"));
        db.execSQL(String.format("CREATE INDEX %s ON %s (%s)","idx_playlistitems_idchannel","playlist_items","base_id_channel"));
        db.execSQL(String.format("CREATE INDEX %s ON %s (%s)","idx_playlistitems_name","playlist_items","name"));

        // таблица для записи списка групп
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "%s INTEGER DEFAULT 0,"+ // id_playlist
                "%s TEXT DEFAULT '')", // name
                "playlist_groups",
                "id_playlist",
                "name"
            )
        );

        // таблица для записи закладок
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',"+ // name
                        "%s INTEGER DEFAULT 0)", // id_parent
                "bookmark_folders",
                "name",
                "id_parent"
            )
        );

        // таблица для записи истории
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "%s INTEGER DEFAULT 0,"+ // id_playlist_item
                "%s INTEGER DEFAULT 0)", // date_update
                "history",
                "id_playlist_item",
                "date_update"
            )
        );

        // Стартовая страница
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "%s INTEGER DEFAULT 0,"+ // type_rec
                        "%s TEXT,"+ // name
                        "%s TEXT DEFAULT '',"+ // comment
                        "%s INTEGER DEFAULT 0,"+ // data
                        "%s INTEGER DEFAULT 0)", // order_rec
                "startpage",
                "type_rec",
                "name",
                "comment",
                "data",
                "order_rec"
        )
        );

        // создаем индекс для всех категорий!
        db.execSQL(String.format("CREATE INDEX %s ON %s (%s)","idx_startpate_type_rec","startpage","type_rec"));

        // Импорт в базу других настрек
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (1)");
        // Seeds the start page with one row per type_rec (1 on the line above, then 2 to 5, 8, 9
        // and 10), with other columns at their defaults; types 6 and 7 are not seeded, since their
        // rows point at a playlist or an item through data.
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (2)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (3)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (4)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (5)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (8)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (9)");
        db.execSQL("INSERT INTO startpage (type_rec) VALUES (10)");

        // table UDP
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "%s TEXT DEFAULT '',"+ //ip
                        "%s TEXT DEFAULT '',"+ // port
                        "%s INTEGER DEFAULT 0,"+ // type
                        "%s INTEGER DEFAULT 0)", // useDefault
                "udp",
                "ip",
                "port",
                "type",
                "use_default"
        )
        );

        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "%s TEXT DEFAULT '',"+ //name
                        "%s TEXT DEFAULT '')", // mac
                "mac_tv",
                "name",
                "mac"
            )
        );

        // Талица напоминаний
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        "%s TEXT DEFAULT '',"+ // id_channel
                        "%s TEXT DEFAULT '',"+ // channel
                        "%s TEXT DEFAULT '',"+ // program
                        "%s INTEGER DEFAULT 0,"+ // time_start
                        "%s INTEGER DEFAULT 0)", // time_end
                "reminders",
                "base_id_channel",
                "channel",
                "program",
                "time_start",
                "time_end"
            )
        );

    }

    /**
     * Keeps only the 50 newest history rows by date_update, then removes type_rec 7 start page
     * rows whose data no longer names an existing playlist item.
     */
    public void cleanHistoryAndStartpage() {
        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("DELETE FROM history WHERE _id NOT IN (SELECT _id FROM history ORDER BY date_update DESC LIMIT 50)");
        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("DELETE FROM startpage WHERE type_rec=7 and data NOT IN (SELECT _id FROM playlist_items)");
    }

    /**
     * Only the first item with that URL in the playlist is moved; if there is none, nothing
     * changes.
     */
    public void moveItemByUrl(long idList, String urlChannel,long toBookmarkFolder) {
        Cursor cursor = database.rawQuery("SELECT _id FROM playlist_items WHERE id_playlist='"+idList+"' AND url=?",new String[]{String.valueOf(urlChannel)});

        if (cursor.moveToFirst()) {
            setItemBookmarkFolder(cursor.getLong(0),toBookmarkFolder);
        }
        cursor.close();
    }

    /**
     * Removes the playlist's items and groups but leaves the playlists row itself in place.
     */
    public void deletePlaylistItems(long idList) {
        database.execSQL("DELETE FROM playlist_items WHERE id_playlist="+idList);
        database.execSQL("DELETE FROM playlist_groups WHERE id_playlist="+idList);
    }

    public void setItemParentalControl(long idChannel,boolean parentalConrol) {
        database.execSQL("UPDATE playlist_items SET parentalcontrol="+(parentalConrol ? 1:0)+" WHERE _id="+idChannel);
    }

    public void setItemBookmarkFolder(long idChannel,long idBookmarkFolder) {
        database.execSQL("UPDATE playlist_items SET id_bookmark_folder="+idBookmarkFolder+" WHERE _id="+idChannel);
    }

    public void setPlaylistParentalControl(long idList,boolean parentalConrol) {
        database.execSQL("UPDATE playlists SET parentalcontrol="+(parentalConrol ? 1:0)+" WHERE _id="+idList);
    }

    /**
     * Removes only the playlists row; the trigger clears its type 6 start page rows, but items and
     * groups remain unless deletePlaylistItems is called too.
     */
    public void deletePlaylist(long idList) {
        database.execSQL("DELETE FROM playlists WHERE _id="+idList);
    }
    /**
     * True only when the stored value is exactly 1; a missing playlist gives false.
     */
    public boolean isPlaylistParentalControl(long _id) {
        Cursor cursor = database.rawQuery("SELECT parentalcontrol FROM playlists WHERE _id="+_id,null);
        boolean parentalControl = false;
        if (cursor.moveToFirst()) {
            parentalControl = (cursor.getInt(0)==1);
        }
        cursor.close();
        return parentalControl;
    }

    public boolean isItemParentalControl(long idChannel) {
        Cursor cursor = database.rawQuery("SELECT parentalcontrol FROM playlist_items WHERE _id="+idChannel,null);
        boolean parentalControl = false;
        if (cursor.moveToFirst()) {
            parentalControl = (cursor.getInt(0)==1);
        }
        cursor.close();
        return parentalControl;
    }

    /**
     * Falls back to the not_define string resource when no playlist has this id.
     */
    public String getPlaylistName(long idList) {
        String playlistName = LazyIPTVApplication.getInstance().getApplicationContext().getString(R.string.not_define);
        Cursor cursor = database.rawQuery("SELECT name FROM playlists WHERE _id="+idList,null);

        if (cursor.moveToFirst()) {
            playlistName = cursor.getString(0);
        }

        cursor.close();
        return playlistName;


    }

    /**
     * Returns -1 when no item has this id.
     */
    public long getItemPlaylistId(long idItem) {
        long itemPlaylistId = -1;
        Cursor cursor = database.rawQuery("SELECT id_playlist FROM playlist_items WHERE _id="+idItem,null);

        if (cursor.moveToFirst()) {
            itemPlaylistId = cursor.getLong(0);
        }

        cursor.close();
        return itemPlaylistId;
    }

    public String getItemName(long iditem) {
        String channelName = "";

        Cursor cursor = database.rawQuery("SELECT name FROM playlist_items WHERE _id="+iditem,null);

        if (cursor.moveToFirst()) {
            channelName = cursor.getString(0);
        }

        cursor.close();
        return channelName;
    }

    /**
     * True only for a playlist of type 2 with always_updated set, once lastupdate plus
     * update_hours in milliseconds lies in the past. Example: with update_hours 12 the interval is
     * 1000*3600*12 = 43,200,000 ms, so the item needs an update once now exceeds lastupdate +
     * 43,200,000. A missing item gives false.
     */
    public boolean needUpdate(long idChannel) {
        boolean needUpdate = false;
        Cursor cursor = database.rawQuery("SELECT p.type, p.always_updated, p.lastupdate, p.update_hours  FROM playlist_items pi, playlists p WHERE pi.id_playlist=p._id AND pi._id="+idChannel,null);

        if (cursor.moveToFirst()) {
            if ((cursor.getInt(0)==2) && (cursor.getInt(1)==1) && ((cursor.getLong(2)+1000*3600*cursor.getInt(3))<System.currentTimeMillis())) {
                needUpdate = true;
            }

        }
        cursor.close();
        Log.w("needUpdate", "result: "+needUpdate);
        return needUpdate;
    }


    public boolean playlistExists(long idList) {
        boolean listExists = false;

        Cursor cursor = database.rawQuery("SELECT _id FROM playlists WHERE _id="+idList,null);

        if (cursor.moveToFirst()) {
            listExists = true;
        }

        cursor.close();
        return listExists;
    }

    /**
     * Id 0 is the root folder and is named from resources without a query; an id with no row gives
     * the unknow string.
     */
    public String getBookmarkFolderName(long idFolder) {

        if (idFolder==0) {
            return LazyIPTVApplication.getInstance().getApplicationContext().getResources().getString(R.string.root);
        } else {
            String folderName = LazyIPTVApplication.getInstance().getApplicationContext().getResources().getString(R.string.unknow);

            Cursor cursor = database.rawQuery("SELECT name FROM bookmark_folders WHERE _id="+idFolder,null);

            if (cursor.moveToFirst()) {
                folderName = cursor.getString(0);
            }
            cursor.close();

            return folderName;
        }

    }

    /**
     * Returns 0 when the folder has no row, the same value used for the root.
     */
    public long getBookmarkFolderParent(long idFolder) {
        long parentFolder = 0;

        Cursor cursor = database.rawQuery("SELECT id_parent FROM bookmark_folders WHERE _id="+idFolder,null);

        if (cursor.moveToFirst()) {
            parentFolder = cursor.getLong(0);
        }

        cursor.close();

        return parentFolder;
    }

    public void deleteHistory(long idItem) {
        database.execSQL("DELETE FROM history WHERE _id="+idItem);
    }
    /**
     * Keeps one history row per item: an existing row only gets its date_update refreshed,
     * otherwise a new row is inserted with the current time in milliseconds.
     */
    public void updateHistory(long idItem) {
        Long tsLong = System.currentTimeMillis();

        Cursor cursor = database.rawQuery("SELECT _id FROM history WHERE id_playlist_item="+idItem,null);

        if (cursor.moveToFirst()) {
            database.execSQL("UPDATE history SET date_update="+tsLong+" WHERE _id="+cursor.getInt(0));
        } else {
            // добавляем запись в базу
            database.execSQL("INSERT INTO history (id_playlist_item,date_update) VALUES ("+idItem+","+tsLong+")");
        }
        cursor.close();
    }

    /**
     * SQLite builds "ip:port" from the row; an unknown id gives the notuse string.
     */
    public String getUdpAddress(long udpId) {
        String address = LazyIPTVApplication.getInstance().getApplicationContext().getResources().getString(R.string.notuse);

        Cursor cursor = database.rawQuery("SELECT ip||':'||port FROM udp WHERE _id="+udpId,null);

        if (cursor.moveToFirst()) {
            address = cursor.getString(0);
        }

        cursor.close();
        return address;
    }

    /**
     * Closes the cached connection before the helper's own close.
     */
    @Override
    public synchronized void close (){

        if (database != null) {
            database.close();
        }

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createTables(sqLiteDatabase);
    }

    /**
     * Opening here at version 7 runs onCreate or onUpgrade during construction, so the schema is
     * current before any method call.
     */
    public LazyIptvDatabase(Context context) {
        super(context, DATABASE_NAME, null, 7);

        this.context = context;
        database = getWritableDatabase();
    }

    /**
     * Every step runs whatever oldVersion is, so each one may meet a schema that already contains
     * the change. Column adds go through AppUtils.execSqlSafely.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each step goes through execSqlSafely, so a column or table that already exists does not
        // stop the following steps.
        AppUtils.execSqlSafely(db,"ALTER TABLE playlist_items ADD shift INTEGER DEFAULT 0");
        AppUtils.execSqlSafely(db,"ALTER TABLE playlists ADD is_radio INTEGER DEFAULT 0");

        // Same reminders definition as in createTables; the two must be changed together.
        AppUtils.execSqlSafely(db, String.format("CREATE TABLE IF NOT EXISTS %s (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "%s TEXT DEFAULT '',"+ // id_channel
                        "%s TEXT DEFAULT '',"+ // channel
                        "%s TEXT DEFAULT '',"+ // program
                        "%s INTEGER DEFAULT 0,"+ // time_start
                        "%s INTEGER DEFAULT 0)", // time_end
                "reminders",
                "base_id_channel",
                "channel",
                "program",
                "time_start",
                "time_end"
            )
        );
        AppUtils.execSqlSafely(db, "ALTER TABLE playlists ADD update_hours INTEGER DEFAULT 12");
        // Drops delete_playlistitems_startpage where a database has it; createTables never creates
        // this trigger.
        AppUtils.execSqlSafely(db,"DROP TRIGGER delete_playlistitems_startpage");
        // The parentalcontrol column is added to both tables, as the parental-control getters and
        // setters read and write it on each.
        AppUtils.execSqlSafely(db, "ALTER TABLE playlists ADD parentalcontrol INTEGER DEFAULT 0");
        AppUtils.execSqlSafely(db, "ALTER TABLE playlist_items ADD parentalcontrol INTEGER DEFAULT 0");

    }
}
