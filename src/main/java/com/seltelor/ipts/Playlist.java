/*
 * Holds one TV or radio playlist: its settings row from the playlists table, plus in-memory lists
 * of Channel items and Group entries that callers read through getItems and getGroups, with a
 * PlaylistListener told about progress. Items come either from the database (reloadItems for a
 * stored playlist, loadBookmarkItems and loadHistory for the special views) or from a file. One of
 * three AsyncTasks downloads, copies or writes that file into the app's files directory and hands
 * it to parseFile. parseFile reads M3U-style text or XSPF-style XML, gives new groups negative
 * temporary keys and keeps each item's group key in its duration field. save then writes
 * everything in one transaction, turning those keys into database group ids. While a task is
 * running, the database loaders return at once, so the background parse has items and groups to
 * itself until the task finishes.
 */
package com.seltelor.ipts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Playlist {
    /**
     * A group found in a playlist. key is the value items refer to through their duration field:
     * it is negative for groups created by parseFile and the playlist_groups _id for groups read
     * by reloadItems.
     */
    class Group {
        long key;
        /**
         * Database id that save fills in for groups with a negative key; it stays 0 otherwise, and
         * 0 is also what findGroupId returns when no key matches.
         */
        long groupId;
        String name;
        public Group(String name, long key) {
            this.name = name;
            this.key = key;
            this.groupId = 0;
        }
    }

    /***
     * Класс, представляющий список воспроизведения для ТВ и радио
     */
    long id;
    String name;
    String url;
    boolean radio;
    boolean alwaysUpdated;
    /**
     * 1 marks a playlist imported from a local file and 2 one loaded from a URL, as refresh and
     * isImported read it; load falls back to 1 when no row exists.
     */
    int type;
    int sortOrder;
    /**
     * Time of the last save or settings write in milliseconds, as System.currentTimeMillis gives
     * it; init compares it with updateHours to decide on a refetch.
     */
    Long lastUpdate;
    /**
     * hasStreams and hasIcons are only ever OR-ed towards true, so once init resets them they
     * record whether any item seen since had stream type 1 or a non-empty icon URL.
     */
    boolean hasStreams;
    boolean hasIcons;
    /**
     * Refetch interval in hours for playlists with alwaysUpdated set; with 0, every init that asks
     * for reloading downloads again.
     */
    int updateHours;
    /**
     * The most recently started load task; isTaskRunning and cancelLoading look only at this one,
     * and each start method replaces it.
     */
    AsyncTask<String, Void, Boolean> task;
    PlaylistListener listener;
    /**
     * Channels currently held; the database loaders replace or clear this list, while parseFile
     * appends to it in place.
     */
    ArrayList<Channel> items;
    ArrayList<Group> groups;
    /**
     * Group to show; reloadItems filters by it only when it is above 0, so 0 shows every group.
     */
    Long groupId;
    /**
     * Substring looked for in lowercased item names by reloadItems; an empty string lets every
     * item through, and because the filter is compared as given, one containing capitals matches
     * nothing.
     */
    String filter;

    //Загрузка закладок с указанной папки
    public Playlist(int type, long folderId) {
        // Type 2 lists the bookmarks in folderId and type 3 the viewing history, with no playlist
        // row read; any other type treats folderId as a playlist id and loads it without a
        // listener and without an automatic refetch.
        switch (type) {
            case 2:
                loadBookmarkItems(folderId);
                break;
            case 3:
                loadHistory();
                break;
            default:
                init(folderId, 0L, "", 0, false, null);
                break;
        }
    }

    /**
     * onUpdateFinished is sent only by a local import, onLoadFinished by the remote and clipboard
     * loads, and onItemsLoaded at the end of every reloadItems call.
     */
    public interface PlaylistListener {
        void onLoadStarted();
        void onLoadFinished(boolean isError);
        void onUpdateFinished(boolean isError);
        void onItemsLoaded();
    }

    public Playlist(long playlistId, Long groupId, String filter, int sortOrder, boolean reloadItems, PlaylistListener listener) {
        this.init(playlistId, groupId, filter, sortOrder, reloadItems, listener);
    }

    /**
     * Loads the playlist showing every group, with no filter, in _id order and without a listener;
     * reloadItems decides whether a stale remote playlist is refetched.
     */
    public Playlist(long playlistId, boolean reloadItems) {
        this.init(playlistId, 0L, "", 0, reloadItems, null);
    }

    /**
     * Changes the settings in memory and runs save, which inserts a playlist row only when id is 0
     * and otherwise rewrites just the items; writing changed settings to an existing row is left
     * to saveSettings. With an empty name or no items nothing is written and the current id comes
     * back.
     */
    public long update(int type, String name, boolean alwaysUpdated, boolean isRadio, int updateHours) {
        this.type = type;
        this.name = name;
        this.alwaysUpdated = alwaysUpdated;
        this.radio = isRadio;
        this.updateHours = updateHours;
        return save();
    }

    /**
     * Fills the settings from the playlists row whose _id equals id.
     */
    public void load() {
        Cursor cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery("SELECT * FROM playlists WHERE _id=" + id, null);
        if (cursor.moveToFirst()) {
            type = cursor.getInt(cursor.getColumnIndex("type"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            url = cursor.getString(cursor.getColumnIndex("url"));
            alwaysUpdated = cursor.getInt(cursor.getColumnIndex("always_updated")) == 1;
            radio = cursor.getInt(cursor.getColumnIndex("is_radio")) == 1;
            updateHours = cursor.getInt(cursor.getColumnIndex("update_hours"));
            lastUpdate = cursor.getLong(cursor.getColumnIndex("lastupdate"));
        } else {
            type = 1;
            name = "";
            url = "";
            updateHours = 0;
            lastUpdate = Long.valueOf(0L);
        }
        cursor.close();
    }

    /**
     * Reloading at once applies the new order, _id for 0 and name for anything else, unless a task
     * is running, in which case reloadItems does nothing and the order takes effect on a later
     * reload.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        reloadItems();
    }

    /**
     * Imports a playlist file from local storage; the path arrives as the single execute argument.
     */
    class ImportTask extends AsyncTask<String, Void, Boolean> {
        String fileName;

        /**
         * Copies the source into tmp.loading, asks AppUtils.replaceLocalFile to put it in place as
         * playlist.xml, then parses that copy with stored overrides. The result is an error flag:
         * true means failure, and any exception along the way is reported as failure.
         */
        protected Boolean copyAndParse(String... filePath) {
            boolean result;
            try {
                String localFilePath = filePath[0];
                File localTempFile = new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + "tmp.loading");
                File sourceFile = new File(localFilePath);
                AppUtils.copyFile(sourceFile, localTempFile);
                AppUtils.replaceLocalFile("tmp.loading", "playlist.xml", "m3u,m3u8,xspf");
                result = parseFile(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + "playlist.xml", true);
            } catch (Exception ex) {
                result = true;
            }
            return result;
        }

        /**
         * Completion step: resets groupId to 0 so the next reload shows every group, reports
         * through onUpdateFinished rather than onLoadFinished, and deletes the working copy named
         * by fileName.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            groupId = 0L;
            notifyUpdateFinished(result);
            File tempFile = new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + fileName);
            tempFile.delete();
        }

    @Override
    protected Boolean doInBackground(String... params) {
        return copyAndParse(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    /**
     * Runs before doInBackground, so the lists are already empty when parseFile starts appending,
     * and fileName is set before the background and completion steps read it.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        items.clear();
        groups.clear();
        fileName = "playlist.xml";
        notifyLoadStarted();
    }
}

    /**
     * Downloads a playlist from a URL and parses it with overrides. A task cancelled through
     * cancelLoading gets onCancelled instead of onPostExecute, so both paths delete the downloaded
     * file.
     */
    class RemoteLoadTask extends AsyncTask<String, Void, Boolean> {
        String fileName;

        /**
         * Downloads into tmp.loading, has AppUtils.replaceLocalFile move it to the fileName set in
         * onPreExecute, then parses that file; true means failure, including any exception.
         */
        protected Boolean fetchAndParse(String... params) {
            boolean result;
            try {
                String urlStr = params[0];
                File cacheDir = LazyIPTVApplication.getInstance().getFilesDir();
                File urlTemp = new File(cacheDir, "tmp.loading");
                // A null return from DownloadHelper means the download failed, which the else
                // branch reports as an error without parsing.
                File tempFile = DownloadHelper.downloadFile(urlStr, urlTemp);

                if (tempFile != null) {
                    AppUtils.replaceLocalFile("tmp.loading", fileName, "m3u,m3u8,xspf");
                    result = parseFile(cacheDir + File.separator + fileName, true);
                } else {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = true;
            }
            return result;
        }


        /**
         * Same order as the import task's completion, but it reports through onLoadFinished.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            groupId = 0L;
            notifyLoadFinished(result);
            deleteTempFile();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchAndParse(params);
        }

        /**
         * A cancelled task never reaches handleResult, so the file has to be removed here as well.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            deleteTempFile();
        }

        private void deleteTempFile() {
            File cacheDir = LazyIPTVApplication.getInstance().getFilesDir();
            String fileUrl = cacheDir + File.separator + fileName;
            File file = new File(fileUrl);
            if (file.exists()) {
                file.delete();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            items.clear();
            groups.clear();
            fileName = "playlist.xml";
            notifyLoadStarted();
        }
    }

    /**
     * Parses clipboard text as a playlist: the text is written to playlist.tmp, parsed with
     * withOverrides false so no stored per-item edits are applied, and the file removed
     * afterwards. Unlike the other two tasks it leaves groupId as it was.
     */
    class ClipboardTask extends AsyncTask<String, Void, Boolean> {
        String fileName;

        protected Boolean writeAndParse(String... params) {
            boolean result;
            try {
                String fileContent = params[0];
                AppUtils.writeInternalFile(fileContent, fileName);
                String url = LazyIPTVApplication.getInstance().getFilesDir() + File.separator + fileName;
                result = parseFile(url, false);
            } catch (Exception ex) {
                result = true;
            }

            return result;
        }

        /**
         * Reports through onLoadFinished and then deletes playlist.tmp.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            notifyLoadFinished(result);
            File tempFile = new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + fileName);
            tempFile.delete();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return writeAndParse(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            items.clear();
            groups.clear();
            fileName = "playlist.tmp";
            notifyLoadStarted();
        }
    }

    /**
     * Common setup for the stored-playlist constructors: resets the flags, gives items and groups
     * fresh lists, reads the settings row, then either starts a remote refetch or reads the items
     * from the database.
     */
    public void init(long playlistId, Long groupId, String filter, int sortOrder, boolean reloadItems, PlaylistListener listener) {
        this.id = playlistId;
        this.groupId = groupId;
        this.filter = filter;
        this.sortOrder = sortOrder;
        this.hasStreams = false;
        this.hasIcons = false;
        this.listener = listener;
        items = new ArrayList<>();
        groups = new ArrayList<>();
        load();
        // Refetch only a remote (type 2) playlist marked alwaysUpdated, when the caller asked for
        // reloading and the interval has passed. With updateHours 6 the threshold is lastUpdate
        // plus 21,600,000 ms, so a playlist stamped seven hours ago is downloaded again while one
        // stamped five hours ago is read from the database.
        if (type == 2 && alwaysUpdated && reloadItems && lastUpdate + 60 * 60 * 1000 * updateHours < System.currentTimeMillis())
            startRemoteLoad(url);
        else
            reloadItems();
    }

    /**
     * Stores the group and reloads only when isExpanded is true; otherwise the new value applies
     * at the next reload.
     */
    public void setGroupId(long groupId, boolean isExpanded) {
        this.groupId = groupId;
        if (isExpanded)
            reloadItems();
    }

    /**
     * Remembers the URL so refresh can use it, then starts a RemoteLoadTask, which becomes the
     * task isTaskRunning checks.
     */
    public synchronized void startRemoteLoad(String remoteUrl) {
        url = remoteUrl;
        task = new RemoteLoadTask();
        task.execute(remoteUrl);
    }

    public void setFilter(String filter, boolean isReload) {
        this.filter = filter;
        if (isReload)
            reloadItems();
    }

    public void notifyUpdateFinished(boolean isError) {
        if (listener != null)
            listener.onUpdateFinished(isError);
    }

    /**
     * Maps a temporary group key to the database id that save assigned to that group, or 0 when no
     * group has that key.
     */
    public long findGroupId(long groupKey) {
        Long result = 0L;
        for (int i = 0; i < groups.size(); i++) {
            Group channelGroup = groups.get(i);
            if (channelGroup.key == groupKey) {
                result = channelGroup.groupId;
                break;
            }
        }
        return result;
    }
    /**
     * Remembers the local path as url so refresh can import it again, then starts an ImportTask.
     */
    public synchronized void startImport(String localFilePath) {
        url = localFilePath;
        task = new ImportTask();
        task.execute(localFilePath);
    }

    /**
     * Detects the format, reads the file in the encoding AppUtils.detectFileEncoding reports, and
     * appends parsed items and any new groups to the current lists. Returns an error flag: false
     * on success and also when the format is unknown, in which case nothing is added; true when an
     * exception was thrown.
     */
    public boolean parseFile(String fileName, boolean withOverrides) {
        try {
            int format = detectFormat(fileName);
            if (format != 0) {
                String encoding = AppUtils.detectFileEncoding(new File(fileName));
                switch (format) {
                    case 1:
                        // Counter for temporary group keys: each group not yet in groups takes the
                        // next lower value, so the first new group gets -1 and the second -2.
                        long tempGroupId = 0L;
                        // Built before reading so that edits stored for this playlist id can be
                        // applied to parsed items matched by name.
                        OverrideCache cache = withOverrides ? new OverrideCache() : null;
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), encoding));
                        String line;
                        String extinf = null;
                        String url = null;
                        String currentGroup = null;
                        boolean isIcons;
                        while ((line = reader.readLine()) != null) {
                            // An #EXTINF line starts a new entry and discards any URL or #EXTGRP
                            // group left from the previous one.
                            if (line.startsWith("#EXTINF")) {
                                extinf = line;
                                url = null;
                                currentGroup = null;
                                continue;
                            }
                            if (line.startsWith("#EXTGRP")) {
                                // The tag and every colon are removed and the rest trimmed, so
                                // '#EXTGRP:News' gives 'News'.
                                currentGroup = line.replace("#EXTGRP", "").replace(":", "").trim();
                                continue;
                            }
                            // The first line after #EXTINF that does not start with # is taken as
                            // the stream URL; other # lines are skipped.
                            if (extinf != null && url == null && !line.startsWith("#")) {
                                url = line;
                            }
                            // An entry is complete once it has both an #EXTINF line and a URL; it
                            // is built and then reset so the next #EXTINF starts fresh.
                            if (extinf != null && url != null) {
                                Channel playlistItem = new Channel(extinf, url);
                                // duration carries the group key from here on, 0 meaning no group,
                                // and save reads it that way.
                                playlistItem.duration = 0L;
                                if (playlistItem.isValid()) {
                                    // A group from #EXTGRP replaces whatever group the Channel
                                    // holds after being built from the #EXTINF line.
                                    if (!TextUtils.isEmpty(currentGroup))
                                        playlistItem.group = currentGroup;
                                    if (!TextUtils.isEmpty(playlistItem.group)) {
                                        // Groups are matched by exact name, so a repeated group
                                        // reuses its key and only a new name takes a new negative
                                        // one.
                                        Long groupKey = findGroupKey(playlistItem.group);
                                        if (groupKey == null) {
                                            tempGroupId--;
                                            groupKey = tempGroupId;
                                            groups.add(new Group(playlistItem.group, tempGroupId));
                                        }
                                        playlistItem.duration = groupKey;

                                    }
                                }
                                // Overrides are applied before the playable check, and also to
                                // entries that failed isValid.
                                if (cache!=null) cache.applyOverrides(playlistItem);

                                // hasIcons stays true once any parsed item has a non-empty logo.
                                isIcons=hasIcons;
                                hasIcons = isIcons||!playlistItem.logo.equals("");
                                if (playlistItem.isPlayable()) {
                                    items.add(playlistItem);
                                }

                                extinf = null;
                                url = null;
                            }
                        }
                        reader.close();
                        if (cache!=null) cache.clear();
                        break;
                    case 2:
                        // XSPF-style XML goes through a SAX parser with PlaylistXmlHandler, which
                        // adds items and groups as track elements close.
                        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                        parserFactory.setValidating(false);
                        parserFactory.setNamespaceAware(true);
                        // External general and parameter entities are turned off, so the parser
                        // does not fetch or include outside content named in the file.
                        parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        SAXParser saxParser = parserFactory.newSAXParser();
                        PlaylistXmlHandler xmlHandler = new PlaylistXmlHandler(withOverrides);
                        FileInputStream fileInputStream = new FileInputStream(fileName);
                        saxParser.parse(new InputSource(new InputStreamReader(fileInputStream, encoding)), xmlHandler);
                        break;
                }
                return false;
            } else return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Position of the item with this id, or 0, the first position, when none matches or items is
     * null.
     */
    public int indexOfItem(long channelId) {
        int result = 0;
        if (items != null)
            for (int i = 0; i < items.size(); i++) {
                Channel ci = items.get(i);
                if (ci.id == channelId) {
                    result = i;
                    break;
                }
            }
        return result;
    }

    /**
     * Key of the first group whose name equals groupName exactly, or null when there is none; both
     * parsers use the null case to create a new group.
     */
    public Long findGroupKey(String groupName) {
        Long groupKey = null;
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            if (group.name.equals(groupName)) {
                groupKey = group.key;
                break;
            }
        }
        return groupKey;
    }

    /**
     * Lists the bookmarks of one folder sorted by name, replacing items and emptying groups; it
     * does nothing while a task runs. Only onLoadStarted is sent from here.
     */
    public void loadBookmarkItems(long bookmarkFolderId) {
        if (isTaskRunning()) return;
        notifyLoadStarted();
        SQLiteDatabase database = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
        items = new ArrayList<>();
        groups = new ArrayList<>();
        StringBuffer query = new StringBuffer("SELECT * FROM playlist_items WHERE id_bookmark_folder=").append(bookmarkFolderId).append(" ORDER BY name");
        Cursor cursor = database.rawQuery(query.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(new Channel(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("url_icon")),
                    cursor.getLong(cursor.getColumnIndex("id_group")),
                    cursor.getString(cursor.getColumnIndex("base_id_channel")),
                    cursor.getLong(cursor.getColumnIndex("id_bookmark_folder")),
                    cursor.getInt(cursor.getColumnIndex("type_stream")),
                    cursor.getInt(cursor.getColumnIndex("shift")),
                    cursor.getInt(cursor.getColumnIndex("parentalcontrol")))
            );
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Lists items that appear in history, most recently updated first, replacing items and
     * emptying groups; it does nothing while a task runs.
     */
    public void loadHistory() {
        if (isTaskRunning()) return;
        notifyLoadStarted();
        SQLiteDatabase database = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
        items = new ArrayList<>();
        groups = new ArrayList<>();
        // The join yields one row per history row, so an item with several history rows appears
        // that many times.
        StringBuffer query = new StringBuffer("SELECT pi.* FROM history h, playlist_items pi").append(" WHERE h.id_playlist_item=pi._id ORDER BY h.date_update DESC");
        Cursor cursor = database.rawQuery(query.toString(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(new Channel(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("url")),
                    cursor.getString(cursor.getColumnIndex("url_icon")),
                    cursor.getLong(cursor.getColumnIndex("id_group")),
                    cursor.getString(cursor.getColumnIndex("base_id_channel")),
                    cursor.getLong(cursor.getColumnIndex("id_bookmark_folder")),
                    cursor.getInt(cursor.getColumnIndex("type_stream")),
                    cursor.getInt(cursor.getColumnIndex("shift")),
                    cursor.getInt(cursor.getColumnIndex("parentalcontrol")))
            );
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Per-item values stored in playlist_items that a fresh parse would not produce; OverrideCache
     * keeps them keyed by channel name.
     */
    class ItemOverride {
        String baseChannelId;
        long bookmarkFolder;
        String iconUrl;
        int shift;
        int parentalControl;

        public ItemOverride(String baseChannelId, long bookmarkFolder, String iconUrl, int shift, int parentalControl) {
            this.baseChannelId = baseChannelId;
            this.bookmarkFolder = bookmarkFolder;
            this.iconUrl = iconUrl;
            this.shift = shift;
            this.parentalControl = parentalControl;
        }
    }

    /**
     * Built once per parse from this playlist's edited rows, which are still in the database at
     * that point. Re-imported channels whose names match get back their folder, icon, epgId, time
     * shift and parental value.
     */
    class OverrideCache {
        HashMap<String, ItemOverride> overrides = new HashMap<>();

        public OverrideCache() {
            ChannelDatabase channelInfo = LazyIPTVApplication.getInstance().getChannelInfo();
            SQLiteDatabase database = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
            // The SQL picks rows with any edit; the loop below additionally drops rows whose
            // base_id_channel matches what ChannelDatabase.findChannelId gives for the name.
            String query = "SELECT name,base_id_channel,id_bookmark_folder,url_icon,shift,parentalcontrol FROM playlist_items WHERE (id_bookmark_folder>-1 OR url_icon<>'' OR base_id_channel<>'' OR shift>0 OR parentalcontrol>0) AND id_playlist=" + id;
            Cursor cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id_bookmark_folder = cursor.getLong(2);
                String name = cursor.getString(0);
                String base_id_channel = cursor.getString(1);
                String url_icon = cursor.getString(3);
                int shift = cursor.getInt(4);
                int parentalcontrol = cursor.getInt(5);
                // A row is skipped only when the folder is -1 or lower, the icon empty, shift 0,
                // the parental value 0 or lower, and base_id_channel equal to findChannelId for
                // its name.
                if (!(id_bookmark_folder > -1 || !url_icon.equals("") || shift != 0 || parentalcontrol > 0 || !base_id_channel.equals(channelInfo.findChannelId(name))))
                {
                    cursor.moveToNext();
                } else {
                    // Rows with the same name overwrite each other, so the last one read wins.
                    overrides.put(name, new ItemOverride(base_id_channel, id_bookmark_folder, url_icon, shift, parentalcontrol));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        public void clear() {
            overrides.clear();
        }

        /**
         * Folder, time shift and the parental value are always copied, while epgId and logo are
         * replaced only by non-empty stored values.
         */
        public void applyOverrides(Channel item) {
            if (overrides.containsKey(item.name)) {
                ItemOverride overriden = overrides.get(item.name);
                item.playlistId = overriden.bookmarkFolder;
                if (!overriden.baseChannelId.equals(""))
                    item.epgId = overriden.baseChannelId;
                if (!overriden.iconUrl.equals(""))
                    item.logo = overriden.iconUrl;
                item.timeShift = overriden.shift;
                item.sortOrder = overriden.parentalControl;
            }
        }
    }

    /**
     * SAX handler for XSPF-style XML: each track element becomes a Channel whose title, location,
     * image and album text fill name, url, logo and group.
     */
    public class PlaylistXmlHandler extends DefaultHandler {

        boolean withOverrides;
        /**
         * Codes of the open elements: 1 track, 2 title, 3 location, 4 image, 5 album, 0 anything
         * else; the top one says where text belongs.
         */
        Stack<Integer> tagStack;
        Channel item;
        Long tempGroupId;
        OverrideCache cache;

        public PlaylistXmlHandler(boolean withOverrides) {
            this.withOverrides = withOverrides;
            tempGroupId = 0L;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one text node in several chunks, so text is appended rather than
            // assigned, and only the innermost element decides the field.
            if (!tagStack.empty()&&item!=null) {
                switch (tagStack.peek()) {
                    case 2:
                        item.name=item.name+new String(ch, start, length);
                        break;
                    case 3:
                        item.url=item.url+new String(ch, start, length);
                        break;
                    case 4:
                        item.logo=item.logo+new String(ch, start, length);
                        break;
                    case 5:
                        item.group=item.group+new String(ch, start, length);
                        break;
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
            // Drops the override map once the document ends.
            tagStack.clear();
            if (cache!=null) cache.clear();
        }

        /**
         * Every end tag pops one code, matching the push in startElement. Closing a track with a
         * valid item assigns its group key, looks up its epgId, applies overrides and adds it if
         * playable.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            if (!tagStack.empty()) {
                if (tagStack.peek() == 1&&item!=null){
                    if (item.isValid()) {
                        if (!item.group.equals("")) {
                            Long tempGroupIdLocal = findGroupKey(item.group);
                            if (tempGroupIdLocal == null) {
                                tempGroupId--;
                                tempGroupIdLocal = tempGroupId;
                                groups.add(new Group(item.group, tempGroupIdLocal));
                            }
                            item.duration = tempGroupIdLocal;
                        }
                        // loadEpgId runs before overrides, so a stored non-empty base id takes
                        // precedence over the looked-up one.
                        item.loadEpgId();
                        if (withOverrides) cache.applyOverrides(item);
                        if (item.isPlayable()) items.add(item);
                    }
                }
                tagStack.pop();
            }
        }

        /**
         * A fresh stack for each document; the cache exists only when overrides are wanted, which
         * endElement checks before using it.
         */
        @Override
        public void startDocument() throws SAXException {
            if (withOverrides) cache = new OverrideCache();
            tagStack = new Stack<Integer>();
        }

        /**
         * Compares local names ignoring case, which relies on the namespace-aware factory set in
         * parseFile for localName to be filled in. Each start pushes exactly one code, and a track
         * start begins a new Channel.
         */
        @Override
        public void startElement(String uri, String localName,
                                 String qName, Attributes attributes) throws SAXException {
            if (localName.equalsIgnoreCase("track")) {
                tagStack.push(1);
                item=new Channel();
            } else if (localName.equalsIgnoreCase("title")) {
                tagStack.push(2);
            } else if (localName.equalsIgnoreCase("location")) {
                tagStack.push(3);
            } else if (localName.equalsIgnoreCase("image")) {
                tagStack.push(4);
            } else if (localName.equalsIgnoreCase("album")) {
                tagStack.push(5);
            } else
                tagStack.push(0);
        }
    }

    /**
     * Scans lines until one shows a format: 1 when it contains #extm3u or #extinf, 2 when it
     * contains <track>, compared in lower case; 0 when neither occurs or reading fails.
     */
    public int detectFormat(String fileName) {
        int result = 0;
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.toLowerCase();
                if (line.contains("#extm3u") || line.contains("#extinf")) {
                    result = 1;
                    break;
                }
                if (line.contains("<track>")) {
                    result = 2;
                    break;
                }
            }
            r.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reads this playlist's items from playlist_items using groupId, sortOrder and filter, and
     * loads the group list when it is empty. It does nothing while a task is running, because the
     * task is filling the same lists. For an id of 0 or less the list is only emptied, and
     * onItemsLoaded still fires.
     */
    public void reloadItems() {
        if (isTaskRunning()) return;
        SQLiteDatabase database = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
        items.clear();
        if (id>0) {
            StringBuffer query = new StringBuffer("SELECT * FROM playlist_items WHERE id_playlist=");
            query.append(id);
            // With groupId 7 and sortOrder 1 the query ends in WHERE id_playlist=<id> AND
            // id_group=7 ORDER BY name.
            if (groupId>0)
                query.append(" AND id_group=" + groupId);
            query.append(" ORDER BY ");
            if (sortOrder == 0)
                query.append("_id");
            else
                query.append("name");
            Cursor cursor = database.rawQuery(query.toString(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                boolean isAdd = filter.equals("");
                // An empty filter adds every row; otherwise the lowercased name must contain the
                // filter, so 'news' matches 'BBC News'.
                if (isAdd || !isAdd && name.toLowerCase().contains(filter)) {
                    int type_stream = cursor.getInt(cursor.getColumnIndex("type_stream"));
                    String url_icon = cursor.getString(cursor.getColumnIndex("url_icon"));
                    this.items.add(new Channel(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("url")),
                            url_icon,
                            cursor.getLong(cursor.getColumnIndex("id_group")),
                            cursor.getString(cursor.getColumnIndex("base_id_channel")),
                            cursor.getLong(cursor.getColumnIndex("id_bookmark_folder")),
                            type_stream,
                            cursor.getInt(cursor.getColumnIndex("shift")),
                            cursor.getInt(cursor.getColumnIndex("parentalcontrol")))
                    );
                    hasStreams = hasStreams||type_stream==1;
                    hasIcons = hasIcons||!url_icon.equals("");
                }
                cursor.moveToNext();
            }
            cursor.close();
            // Groups are read only while the list is empty, so later reloads for another group or
            // filter keep the list already held.
            if (groups.size() == 0) {
                groups.clear();
                String selectQuery = "SELECT * FROM playlist_groups WHERE id_playlist=" + id;
                cursor = database.rawQuery(selectQuery, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    groups.add(new Group(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("_id"))));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        if (listener !=null) listener.onItemsLoaded();
    }

    /**
     * Index of the first item whose lowercased name equals channelName, or -1; channelName itself
     * is not lowercased, so only a lowercase argument can match.
     */
    public int indexOfName(String channelName) {
        int result=-1;
        if (items!=null)
            for (int i=0; i < items.size(); i++) {
                Channel ci = items.get(i);
                if (ci.name.toLowerCase().equals(channelName)) {
                    result = i;
                    break;
                }
            }
        return result;
    }

    /**
     * Re-runs the playlist's source: type 1 imports url again as a local path, type 2 downloads
     * it; other types do nothing.
     */
    public void refresh() {
        switch (type) {
            case 1:
                startImport(url);
                break;
            case 2:
                startRemoteLoad(url);
                break;
        }
    }

    public boolean isImported() {
        return type==2||type==1;
    }

    /**
     * Reads the clipboard on the calling thread and hands the text to a ClipboardTask; url is left
     * unchanged.
     */
    public synchronized void startClipboardLoad() {
        task = new ClipboardTask();
        task.execute(AppUtils.getClipboardText());
    }

    public void notifyLoadStarted() {
        if (listener != null) listener.onLoadStarted();
    }

    public void notifyLoadFinished(boolean isError) {
        if (listener != null) listener.onLoadFinished(isError);
    }

    /**
     * Cancels, with interruption, only a task that is running; a pending or finished task is left
     * alone.
     */
    public void cancelLoading() {
        boolean isFinished = task==null||task.getStatus()!=AsyncTask.Status.RUNNING;
        if (!isFinished) task.cancel(true);
    }

    public ArrayList<Channel> getItems() {
        return items;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    /**
     * Writes every setting to the row whose _id equals id and stamps lastupdate with the current
     * time; no row is added when none matches.
     */
    public void saveSettings() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", type);
        values.put("is_radio", radio?1:0);
        values.put("always_updated", alwaysUpdated?1:0);
        values.put("url", url);
        values.put("lastupdate", System.currentTimeMillis());
        values.put("update_hours", updateHours);
        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.update("playlists", values, "_id = " + id, null);
    }

    /**
     * Stamps only lastupdate, which init compares with updateHours.
     */
    public void touchLastUpdate() {
        ContentValues values = new ContentValues();
        values.put("lastupdate", System.currentTimeMillis());
        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.update("playlists", values, "_id = " + id, null);
    }

    /**
     * Rewrites the playlist's items from memory. Before the old rows are removed it records which
     * item names history and start-page entries point at, so the new rows can take over those
     * references. It does nothing unless the name is non-empty and there is at least one item, and
     * returns id either way.
     */
    public synchronized long save() {
        if (!name.equals("") && items.size() > 0) {
            HashMap<String, Long> mHistory = new HashMap<>();
            HashMap<String, Long> mStart = new HashMap<>();

            // Maps item name to old item id for this playlist's history entries; these joins need
            // the old playlist_items rows, so they run before deletePlaylistItems.
            Cursor cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery(
                    "SELECT pi.name, h.id_playlist_item " +
                            "FROM history h, playlist_items pi, playlists p " +
                            "WHERE h.id_playlist_item=pi._id AND pi.id_playlist=p._id AND p._id="+ id, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mHistory.put(cursor.getString(0), cursor.getLong(1));
                cursor.moveToNext();
            }
            cursor.close();

            // Start-page records with type_rec 7 hold an item id in data; their item names are
            // mapped the same way.
            cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery(
                    "SELECT pi.name, s.data " +
                            "FROM startpage s, playlist_items pi, playlists p " +
                            "WHERE s.type_rec=7 AND s.data=pi._id AND pi.id_playlist=p._id AND p._id="+ id, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                mStart.put(cursor.getString(0), cursor.getLong(1));
                cursor.moveToNext();
            }
            cursor.close();

            SQLiteDatabase database=LazyIPTVApplication.getInstance().getLazyIptvDatabase().database;
            try {
                database.beginTransaction();
                LazyIptvDatabase lazyIptvDatabase = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
                // A new playlist gets its row inserted inside the transaction, and id keeps the
                // returned value for everything after.
                if (id == 0) {
                    id = lazyIptvDatabase.insertPlaylist(name, type, url, alwaysUpdated, radio, System.currentTimeMillis(), updateHours);
                }
                lazyIptvDatabase.deletePlaylistItems(id);
                // Группы с отрицательным ключом созданы при разборе и ещё не записаны в базу
                for (int i = 0; i < groups.size(); i++) {
                    Group itemGroup = groups.get(i);
                    if (itemGroup.key < 0)
                        itemGroup.groupId = lazyIptvDatabase.insertPlaylistGroup(id, itemGroup.name);
                }
                for (int i = 0; i < items.size(); i++) {
                    Channel ii = items.get(i);
                    // Negative keys become the ids just inserted for those groups, so an item with
                    // duration -2 gets the id stored for the second new group; 0 and database keys
                    // pass through unchanged.
                    long newGroupId = ii.duration;
                    if (ii.duration < 0) {
                        newGroupId = findGroupId(ii.duration);
                    }
                    ii.id = lazyIptvDatabase.insertPlaylistItem(id, ii.epgId, ii.name, ii.url, ii.logo, ii.playlistId, newGroupId, ii.timeShift, ii.sortOrder);
                    // If several items share a name, the first one inserted takes the reference,
                    // because later updates look for the old id, which no row holds any more.
                    if (mHistory.containsKey(ii.name)) {
                        Long oldId = mHistory.get(ii.name);
                        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("UPDATE history SET id_playlist_item=" + ii.id + " WHERE id_playlist_item=" + oldId);
                    }
                    if (mStart.containsKey(ii.name)) {
                        Long oldId = mStart.get(ii.name);
                        LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.execSQL("UPDATE startpage SET data=" + ii.id + " WHERE data=" + oldId);
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
            // Runs after the transaction whether it committed or not.
            touchLastUpdate();
        }
        return id;
    }

    /**
     * True from when the latest task starts until its completion step has run; a missing, pending
     * or finished task counts as not running.
     */
    public boolean isTaskRunning() {
        return task!=null&&task.getStatus()==AsyncTask.Status.RUNNING;
    }
}
