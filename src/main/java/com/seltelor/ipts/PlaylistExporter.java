/*
 * Writes chosen playlist items from the app database to an M3U or XSPF file. Each export method
 * builds one SQL select and passes it, with a base file name, to exportToFile. exportToFile adds
 * the extension and calls the matching writer. Each writer opens the file in the given directory,
 * runs the query on the application's database and writes one entry per cursor row, then releases
 * the cursor and streams in its finally block. A failure inside a writer becomes an IOException,
 * which exportToFile throws on unchecked.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PlaylistExporter {

    /**
     * Exports the items of every bookmark folder. Rows whose folder id is negative or null fail
     * the >-1 test and are left out. Folder names come from the join, so the M3U writer can tag
     * each entry with its folder.
     */
    public static void exportBookmarks(Context context, String directory, int format) {
        // Every export query returns name, group, url as columns 0, 1, 2, because the writers read
        // them by index. ORDER BY 2,1 sorts by folder name, then by item name. The root folder 0
        // has no row, so its items join to a null folder name.
        StringBuffer query = new StringBuffer("SELECT p.name, b.name, p.url FROM playlist_items p LEFT OUTER JOIN bookmark_folders b ON p.id_bookmark_folder=b._id WHERE p.id_bookmark_folder>-1 ORDER BY 2,1");
        exportToFile(context, query.toString(), directory, "LazyIPTV-Bookmarks", format);
    }

    /**
     * Exports one bookmark folder under a file named after it: a folder called News gives
     * LazyIPTV-News, to which exportToFile adds .m3u or .xspf.
     */
    public static void exportBookmarkFolder(Context context, String directory, long id, int format) {
        LazyIPTVApplication application = LazyIPTVApplication.getInstance();
        String filename = "LazyIPTV-" + application.getLazyIptvDatabase().getBookmarkFolderName(id);
        // Column 1 is the empty literal, so the writers still find the URL at index 2, and
        // writeM3u writes no group-title for these entries.
        StringBuffer query = new StringBuffer("SELECT p.name, '', p.url FROM playlist_items p WHERE p.id_bookmark_folder=").append(id).append(" ORDER BY p.name");
        exportToFile(context, query.toString(), directory, filename, format);
    }

    /**
     * Exports one playlist, or only one of its groups when id_group is positive. An id_group of 0
     * or less adds no group filter, so the whole playlist is written.
     */
    public static void exportPlaylistGroup(Context context, String directory, String filename, long id_playlist, long id_group, int sortOrder, int format) {
        StringBuffer query = new StringBuffer("SELECT p.name, g.name, p.url FROM playlist_items p LEFT OUTER JOIN playlist_groups g ON p.id_group=g._id WHERE p.id_playlist=").append(id_playlist);
        if (id_group > 0)
            query.append(" AND p.id_group=" + id_group);
        query.append(" ORDER BY ");
        // A sortOrder of 0 keeps the stored order by p._id; any other value sorts by name.
        if (sortOrder == 0)
            query.append("p._id");
        else
            query.append("p.name");
        exportToFile(context, query.toString(), directory, filename, format);
    }

    /**
     * Writes the header, then one track per row with column 0 as title and column 2 as location,
     * then the closing tags. The group column is not read here, and an empty result still gives a
     * playlist with no tracks.
     */
    public static void writeXspf(Context context, String sql, String directory, String filename) throws IOException {
        LazyIPTVApplication application = LazyIPTVApplication.getInstance();
        // The file is opened before the try, so a path that cannot be opened throws
        // FileNotFoundException straight out, with nothing yet to close.
        FileOutputStream fos = new FileOutputStream(directory + File.separatorChar + filename);
        BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
        Cursor c = null;
        try {
            bos.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">\n<trackList>");
            bos.flush();
            c = application.getLazyIptvDatabase().database.rawQuery(sql, null);
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                bos.append("\n\t<track>");
                // Names and URLs are escaped, so an "&" in a query string keeps the file well-formed.
                bos.append("\n\t\t<title>").append(TextUtils.htmlEncode(c.getString(0))).append("</title>");
                bos.append("\n\t\t<location>").append(TextUtils.htmlEncode(c.getString(2))).append("</location>");
                bos.append("\n\t</track>");
                bos.flush();
                c.moveToNext();
            }
            bos.append("\n</trackList>\n</playlist>");
            bos.flush();
        } catch (Exception e) {
            // the caller learns of it; rows written before the failure stay in the file
            throw new IOException(e);
        } finally {
            // Cleanup runs cursor, then writer, then stream. Closing the BufferedWriter also
            // closes the stream it wraps, so the later fos.close has no effect. Close errors are
            // printed rather than thrown, so they never replace an exception from the try.
            if (c != null) c.close();
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ids is placed verbatim inside IN (...), so it must be a comma-separated list of item ids
     * such as 12,15,20. Rows come out by group name, then by item name.
     */
    public static void exportPlaylistItems(Context context, String directory, String filename, String ids, int format) {
        StringBuffer query = new StringBuffer("SELECT p.name, g.name, p.url FROM playlist_items p LEFT OUTER JOIN playlist_groups g ON p.id_group=g._id");
        query.append(" WHERE p._id in (").append(ids).append(") ORDER BY g.name, p.name");
        exportToFile(context, query.toString(), directory, filename, format);
    }

    /**
     * Writes the #EXTM3U line, then two lines per row, for example #EXTINF:-1
     * group-title="News",Channel One followed by that item's URL from column 2. An empty result
     * leaves only the header line.
     */
    public static void writeM3u(Context context, String sql, String directory, String filename) throws IOException {
        LazyIPTVApplication application = LazyIPTVApplication.getInstance();
        FileOutputStream fos = new FileOutputStream(directory + File.separatorChar + filename);
        BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
        Cursor c = null;
        try {
            bos.append("#EXTM3U");
            bos.flush();
            c = application.getLazyIptvDatabase().database.rawQuery(sql, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Each newline comes before its entry, so the header stands alone on the first
                // line and the file ends without a trailing newline.
                bos.append("\n");
                // -1 is the extended M3U duration for an entry of unknown length.
                bos.append("#EXTINF:-1");
                String group = c.getString(1);
                // A null group, as a left join gives when no group row matches, skips the
                // attribute, and so does an empty group.
                if (group != null && !group.equals(""))
                    bos.append(" group-title=\"").append(c.getString(1)).append("\"");
                bos.append(",").append(c.getString(0));
                bos.append("\n");
                bos.append(c.getString(2));
                bos.flush();
                c.moveToNext();
            }
        } catch (Exception e) {
            // the caller learns of it; rows written before the failure stay in the file
            throw new IOException(e);
        } finally {
            if (c != null) c.close();
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Format 1 writes an .m3u file and 2 an .xspf file; any other value writes nothing. A failure
     * is thrown on as a RuntimeException.
     */
    public static void exportToFile(Context context, String query, String directory, String filename, int format) {
        switch (format) {
            case 1:
                try {
                    // Callers pass only the base name, for example LazyIPTV-Bookmarks becomes
                    // LazyIPTV-Bookmarks.m3u.
                    writeM3u(context, query, directory, filename + ".m3u");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
            case 2:
                try {
                    writeXspf(context, query, directory, filename + ".xspf");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                break;
        }
    }
}
