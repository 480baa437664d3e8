/*
 * Looks up channel metadata in a prebuilt SQLite file, channels.db, which prepareDatabase copies
 * from the app assets when no such file exists yet. findChannelId maps a free-form TV name to an
 * id_channel by reducing it to two keys: toBaseAlias keeps letters, digits and '+' of the
 * normalized name, while toCoreName also strips generic and country words and stops at the first
 * bracket or slash. The lookup tries an exact basealias match first, then a pipe-delimited match
 * inside aliases; getLogoUrl and getChannelName read columns for a found id. The lookup methods
 * run their queries on the instance LazyIPTVApplication returns, through its lazily opened
 * connection.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ChannelDatabase extends SQLiteOpenHelper {

    /**
     * Connection cached by getDatabase; copyDatabaseFromAssets resets it to null so the next
     * getDatabase call opens the freshly copied file.
     */
    private SQLiteDatabase database=null;
    /**
     * Word lists for normalizeName and toCoreName; entries with a leading space, dash or dot match
     * only with that separator, so " tv" is stripped from "first tv" but nothing changes in "tvn".
     */
    String[] tvSuffixes = {" tv"," тв"," тб","-tv","-тв",".tv"};
    String[] countryWords = {" european"," europe"," ru"," ua"," uk"," usa"," it"," fr"," de"};
    String[] genericWords = {"networks","network","international","channel","digital","канал","моб. "};
    Context context;
    public ChannelDatabase(Context context) {

        // Version 1 with empty onCreate and onUpgrade: the tables come only from the asset file,
        // never from code here.
        super(context, "channels.db", null, 1);
        this.context = context;
    }
    /**
     * Returns logo_url of the first row whose id_channel matches, or null when no row matches.
     */
    public String getLogoUrl(String id_channel) {

        // The query runs on the helper the application returns, so it uses that object's
        // connection rather than necessarily this one's.
        ChannelDatabase chdb = LazyIPTVApplication.getInstance().getChannelInfo();

        String SQLQuery =
                new StringBuffer("SELECT logo_url FROM ")
                        .append("channels")
                        .append(" WHERE ").append("id_channel=?")
                        .toString();
        Cursor cursor = chdb.getDatabase().rawQuery(SQLQuery, new String[]{String.valueOf(id_channel)});
        String result=null;
        if (cursor.moveToFirst()) {
            result=cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Unlike getLogoUrl, a miss yields "" rather than null.
     */
    public String getChannelName(String id_channel) {

        ChannelDatabase chdb = LazyIPTVApplication.getInstance().getChannelInfo();

        String SQLQuery =
                new StringBuffer("SELECT name FROM ")
                        .append("channels")
                        .append(" WHERE ").append("id_channel=?")
                        .toString();
        Cursor cursor = chdb.getDatabase().rawQuery(SQLQuery, new String[]{String.valueOf(id_channel)});
        String channelName="";
        if (cursor.moveToFirst()) {
            channelName=cursor.getString(0);
        }
        cursor.close();
        return channelName;
    }


    /**
     * Example: for "Discovery Channel (HD)" the base alias is "discoverychannelhd"; the core name
     * drops "channel" and stops at "(", giving "discovery", so both keys are tried.
     */
    public String findChannelId(String tvName) {

        ChannelDatabase chdb = LazyIPTVApplication.getInstance().getChannelInfo();

        // Stays "" when neither query finds a row.
        String id_channel="";

        String baseCoreName = toCoreName(tvName);
        String baseAlias = toBaseAlias(tvName);

        // searching via base alias
        StringBuffer sb = new StringBuffer(
                        "SELECT id_channel FROM channels WHERE basealias='");
        sb.append(baseAlias).append("'");

        if (!baseAlias.equals(baseCoreName)) {
            sb.append(" OR basealias='").append(baseCoreName).append("'");
        }

        // When several rows match, the one with the lowest _id wins.
        sb.append(" ORDER BY _id LIMIT 1");


        Cursor cursor = chdb.getDatabase().rawQuery(sb.toString(), null);

        // finding one
        if (cursor.moveToFirst()) {
            id_channel=cursor.getString(0);
        }
        else {
                    // если не нашли по полному алиасу то ищем по слову
                if (!baseCoreName.equals("")) {
                    // Fallback: aliases is searched for either key wrapped in '|' on both sides,
                    // so only a whole list entry matches, e.g. "|discovery|" but not
                    // "|discoveryhd|". Skipped when the core name is empty.
                    sb = new StringBuffer(
                            "SELECT id_channel FROM channels WHERE aliases like '%|");
                    sb.append(baseCoreName).append("|%'").append(" OR aliases like '%|").append(baseAlias).append("|%' ORDER BY _id LIMIT 1");

                    Cursor aliasCursor = chdb.getDatabase().rawQuery(sb.toString(), null);

                    if (aliasCursor.moveToFirst()) {
                        id_channel = aliasCursor.getString(0);
                     }
                     aliasCursor.close();
                }
            }
            cursor.close();

        return id_channel;
    }


    /**
     * Overwrites the database file with the asset, copying in 1024-byte chunks until read returns
     * no more bytes.
     */
    public void copyDatabaseFromAssets() throws IOException {

        InputStream mInput = context.getAssets().open("channels.db");
        OutputStream mOutput = new FileOutputStream(context.getDatabasePath("channels.db"));
        byte[] mBuffer = new byte[1024];
        int mLength;
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();

        // A connection opened before the copy refers to the replaced file; clearing it forces
        // getDatabase to reopen.
        database = null;
    }

    /**
     * Opens a writable connection on the first call and returns the same one afterwards.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null) {
            database = getWritableDatabase();
        }

        return database;
    }

    public void prepareDatabase() throws IOException {

        // Copies only when no file exists, so an existing channels.db is kept as it is.
        if (!databaseExists()) {
            // создаем
            // closed again so the copy replaces no open file and the next open reads the copy
            getWritableDatabase().close();
            copyDatabaseFromAssets();
        }
    }

    /**
     * Keeps only letters, digits and '+' of the normalized name, e.g. "Discovery Channel (HD)"
     * becomes "discoverychannelhd".
     */
    public String toBaseAlias(String s) {
        StringBuffer result = new StringBuffer();
        char ch;

        s = normalizeName(s);

        for (int i = 0; i < s.length(); i++) {
            ch = s.charAt(i);

            if ((Character.isLetter(ch) || Character.isDigit(ch)) || (ch == '+')) {
                result.append(ch);
            }
        }

        return result.toString();
    }

    public boolean databaseExists() {
        String dbPath = context.getDatabasePath("channels.db").getPath();
        File dbFile = new File(dbPath);
        return dbFile.exists();
    }
    /**
     * Applies AppUtils.removeSuffix once per word, in array order, each on the result of the
     * previous one.
     */
    public String removeSuffixes(String str, String[] words) {
        for (int i = 0; i < words.length; i++) {
            str = AppUtils.removeSuffix(str,words[i],"");
        }
        return str;
    }
    /**
     * Removes every occurrence anywhere in the string, word by word in array order, so an earlier
     * removal can create or break a later match.
     */
    public String removeWords(String str,String[] words) {
        for (int i = 0; i < words.length; i++) {
            str = str.replace(words[i],"");
        }
        return str;
    }

    /**
     * Lowercases, strips the TV markers, then drops a "+digit" option after a non-digit. Traces:
     * "sport+2" has '+' at 4, 't' before it and '2' after, so "+2" goes, giving "sport"; "1+1"
     * keeps its '+' because a digit precedes it.
     */
    public String normalizeName(String str) {
        String parsedStr;

        parsedStr = str.toLowerCase();

        parsedStr = removeWords(parsedStr,tvSuffixes);

        // Если символ + (для опций канала)

        int optPos = parsedStr.indexOf('+');

        if (optPos>-1) {
            int sLen = parsedStr.length();
            optPos = optPos+1;
            // optPos now points past the '+', so optPos-2 is the character before it; the bounds
            // checks reject a '+' at either end. Only the first '+' is examined, and replace
            // removes every copy of that pair.
            if ((optPos<sLen) && (optPos-2>-1) && (!Character.isDigit(parsedStr.charAt(optPos-2))) && (Character.isDigit(parsedStr.charAt(optPos)))) {
                parsedStr = parsedStr.replace("+"+parsedStr.charAt(optPos),"");
            }
        }

        return parsedStr;
    }


    /**
     * Like toBaseAlias, but also removes generic and country words, and drops everything from the
     * first '(', '[' or '/' onward.
     */
    public String toCoreName(String str) {
        StringBuffer result = new StringBuffer();
        char ch;

        str = normalizeName(str);

        str = removeWords(str,genericWords);

        str = removeSuffixes(str,countryWords);

        for (int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            if (ch=='(' || ch == '[' || ch == '/') break;

            if ((Character.isLetter(ch) || Character.isDigit(ch)) || (ch == '+'))
                result.append(ch);
        }

        return result.toString();
    }
    /**
     * Empty on purpose: the tables arrive with the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
