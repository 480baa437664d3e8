/*
 * Refreshes one programme-guide source in the background. onHandleIntent first marks the source as
 * loading, which also suspends the program manager. It then either downloads the source URL or
 * copies a given local file into <id>.loading, and passes control to parseEpg. parseEpg moves that
 * file to <id>.xml and deletes the source's old rows inside one transaction. It then streams the
 * XML through XmltvHandler, which inserts a row for every channel and programme element as it
 * closes. updateSource finally records -2 for failure, or the current time plus the earliest and
 * latest programme start; it also resumes the program manager and broadcasts a refresh intent.
 */
package com.seltelor.ipts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EPGServiceDownload extends IntentService {

    public EPGServiceDownload() {
        // The string passed to IntentService names its worker thread; intents are handled one at a
        // time on that thread.
        super("lazyiptvepg");
    }

    /**
     * Expects the source's data in the file <id>.loading. If the parse throws,
     * setTransactionSuccessful is never reached, so endTransaction rolls back both the delete and
     * the inserts, and the source keeps its previous rows.
     */
    private void parseEpg(long id_source) {
        Context context = getApplicationContext();
        SQLiteDatabase programDatabase = LazyIPTVApplication.getInstance().getProgramManager().database;
        boolean err = false;
        try {
            // Moves <id>.loading to <id>.xml, the name opened by the stream below.
            AppUtils.replaceLocalFile(id_source + ".loading", id_source + ".xml", "xmltv,xml");
            // The delete and every insert made by the handler belong to this one transaction, so
            // they commit together or not at all.
            programDatabase.beginTransactionNonExclusive();
            LazyIPTVApplication.getInstance().getProgramManager().deleteSourceData(id_source);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill in localName, which is the only name
            // XmltvHandler matches on.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XmltvHandler xmltvHandler = new XmltvHandler(id_source, programDatabase);
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(context.getFileStreamPath(id_source + ".xml")));
            BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"), 8192);
            InputSource inputSource = new InputSource(reader);
            inputSource.setEncoding("UTF-8");
            sp.parse(inputSource, xmltvHandler);
            programDatabase.setTransactionSuccessful();
            bis.close();
            // The XML file is removed only after a successful parse; after a failure it stays in
            // the files directory.
            context.getFileStreamPath(id_source + ".xml").delete();
        } catch (Exception e) {
            err = true;
            e.printStackTrace();
        } finally {
            // Commits only if setTransactionSuccessful ran, otherwise rolls back. The broadcast
            // goes out on success and failure alike, so listeners reload either way.
            programDatabase.endTransaction();
            LazyIPTVApplication.getInstance().sendBroadcast(new Intent("com.seltelor.ipts.tvprogram_refresh"));
        }
        if (err) {
            // -2 records the failure, with an empty time range.
            updateSource(id_source, -2L, 0, 0);
        } else {
            // An aggregate query returns a single row, whose min and max of time_start give the
            // covered range; for example, programmes starting at 1000 and 5000 ms give time_start
            // 1000 and time_end 5000.
            Cursor cursor = LazyIPTVApplication.getInstance().getProgramManager().database.rawQuery("SELECT min(time_start),max(time_start) FROM tvprogram_program WHERE id_source=" + id_source,null);
            if (cursor.moveToFirst()) {
                updateSource(id_source,System.currentTimeMillis(),cursor.getLong(0),cursor.getLong(1));
            } else {
                updateSource(id_source,System.currentTimeMillis(),0,0);
            }
            cursor.close();
        }
    }

    /**
     * Public entry point. A non-empty path imports that file; otherwise the source URL stored in
     * the database is downloaded. The network check applies to both cases and shows an error toast
     * when it fails. While a refresh is running (the manager is suspended), the request is dropped
     * without notice.
     */
    public static void start(Long idEpgSource, String path) {
        LazyIPTVApplication app = LazyIPTVApplication.getInstance();
        if (AppUtils.isNetworkAvailable(app)) {
            if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
                app.startService(new Intent(app, EPGServiceDownload.class).putExtra("id_source", idEpgSource).putExtra("file", path));
            }
        } else AppUtils.showToastResId(R.string.error_connection, app);
    }

    // lastupdate -1 marks a running refresh, -2 a failed one
    public void updateSource(long idsource, long lastupdate, long starttime, long endtime) {
        // The values are concatenated straight into the SQL. Every value other than -1 resumes the
        // manager, so each refresh must end with such a call; otherwise start and onHandleIntent
        // ignore every later request.
        LazyIPTVApplication.getInstance().getProgramManager().database
                .execSQL("UPDATE tvprogram_source SET lastupdate=" + lastupdate + ",time_start=" + starttime +
                        ",time_end=" + endtime +
                        " WHERE _id=" + idsource);
        if (lastupdate == -1L) {
            LazyIPTVApplication.getInstance().getProgramManager().suspend();
        } else {
            LazyIPTVApplication.getInstance().getProgramManager().resume();
        }
        LazyIPTVApplication.getInstance().sendBroadcast(new Intent("com.seltelor.ipts.tvprogram_refresh"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
            // A missing extra gives id -1.
            Long idsource = intent.getLongExtra("id_source", -1);
            String path = intent.getStringExtra("file");
            // Marks the source as running before any work; this suspends the manager, so intents
            // queued behind this one are skipped.
            updateSource(idsource, -1L, 0, 0);
            if (TextUtils.isEmpty(path)) {
                // queryString returns "" when the source has no row. The download target is
                // <id>.loading in the files directory, the same place getFileStreamPath reads from
                // in parseEpg. A null or empty result records failure without parsing.
                File file = DownloadHelper.downloadFile(AppUtils.queryString(LazyIPTVApplication.getInstance().getProgramManager().database, "SELECT url FROM tvprogram_source WHERE _id=" + idsource, ""),
                        new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + idsource + ".loading"));
                if (file != null) {
                    if (file.length() > 0) {
                        parseEpg(idsource);
                    } else updateSource(idsource, -2L, 0, 0);
                } else updateSource(idsource, -2L, 0, 0);
            } else {
                try {
                    // A failed copy is only logged. parseEpg still runs, and its own error
                    // handling records the outcome.
                    AppUtils.copyFile(new File(path), new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + idsource + ".loading"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parseEpg(idsource);
            }
        }
    }


    /**
     * Reads XMLTV channel and programme elements into the database.
     */
    public class XmltvHandler extends DefaultHandler {

        /**
         * Set by the ChannelEntry constructor; it maps a channel's display name to the value
         * stored in base_id_channel.
         */
        private ChannelDatabase channelInfo;

        /**
         * Incremented once for each channel or programme element that closes.
         */
        long channelsCount = 0L, programsCount = 0L;
        /**
         * XMLTV times are 14 digits, optionally followed by a space and a zone offset such as
         * +0300. Without an offset, SimpleDateFormat uses the device's default time zone.
         */
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        private long sourceid;

        private SQLiteDatabase database;
        private SQLiteStatement programinserter, channelinserter;

        /**
         * Reusable buffer for the programme element being read. startElement and characters fill
         * it, and endElement writes it out and resets it.
         */
        class ProgramEntry {
            String channelId;
            String title;
            String category;
            String description;
            String startTime, stopTime;
            boolean hideDetails;

            public ProgramEntry() {
                reset();
                // Read once for each handler. When the tvShort setting is true, category and
                // description are stored as empty strings.
                hideDetails = LazyIPTVApplication.getInstance().getSettings().tvShort;
            }

            /**
             * Picks the pattern by length: exactly 14 characters uses shortDateFormat, while a
             * longer value such as "yyyyMMddHHmmss +0300" (20 characters) uses fullDateFormat. An
             * empty string gives 0.
             */
            public Long parseTime(String time) throws ParseException {
                if (time.equals("")) return 0L; else
                if (time.length()>14) {
                    return fullDateFormat.parse(time).getTime();
                } else {
                    return shortDateFormat.parse(time).getTime();
                }
            }

            /**
             * Fields must start from "" because characters appends to them with +=; without a
             * reset, text from the previous element would carry over.
             */
            public void reset() {
                channelId = "";
                title = "";
                category = "";
                description = "";

                startTime = "";
                stopTime = "";
            }

            /**
             * Binds values in the column order of the compiled INSERT. If a start or stop time
             * fails to parse, the exception is raised before execute, so only that programme is
             * skipped.
             */
            public void insertProgram() {
                try {
                    programinserter.bindLong(1, sourceid);
                    programinserter.bindString(2, channelId);
                    programinserter.bindString(3, title);
                    if (hideDetails) {
                        programinserter.bindString(4, "");
                        programinserter.bindString(5, "");
                    }
                    else {
                        programinserter.bindString(4, category);
                        programinserter.bindString(5, description);
                    }
                    programinserter.bindLong(6, parseTime(startTime));
                    programinserter.bindLong(7, parseTime(stopTime));
                    programinserter.execute();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Both buffers are created in startDocument and reused for every element.
         */
        ChannelEntry channelEntry;
        ProgramEntry programEntry;

        /**
         * Mirrors the element nesting; its top tells characters which field the current text
         * belongs to.
         */
        Stack<Integer> tagStack;

        /**
         * Buffer for the channel element being read; it is flushed and reset in endElement.
         */
        class ChannelEntry {
            String channelId;
            String name;
            String icon;

            public ChannelEntry() {
                reset();
                // Fills the outer handler's channelInfo field that insertChannel relies on.
                channelInfo = LazyIPTVApplication.getInstance().getChannelInfo();
            }

            public void reset() {
                channelId = "";
                name = "";
                icon = "";
            }

            /**
             * Stores the name both as given and lowercased, and changes every "_48" in the icon
             * URL to "_96". For example, ".../logo_48.png" becomes ".../logo_96.png".
             */
            public void insertChannel() {
                channelinserter.bindLong(1, sourceid);
                channelinserter.bindString(2, channelId);
                channelinserter.bindString(3, name);
                channelinserter.bindString(4, name.toLowerCase());
                channelinserter.bindString(5,icon.replace("_48", "_96"));
                channelinserter.bindString(6,channelInfo.findChannelId(name));
                channelinserter.execute();
            }
        }


        /**
         * Codes pushed onto tagStack. tag_none stands for any element that is not recognised, so
         * every start has a matching entry for endElement to pop.
         */
        static final int tag_none = 0;
        static final int tag_channel = 1;
        static final int tag_channel_name = 2;
        static final int tag_channel_icon = 3;
        static final int tag_program = 4;
        static final int tag_program_name = 5;
        static final int tag_program_category = 6;
        static final int tag_program_desc = 7;

        /**
         * Compiles both INSERT statements once; each element then rebinds and re-executes the same
         * statement.
         */
        public XmltvHandler(long id_source, SQLiteDatabase database) {
            this.sourceid = id_source;
            this.database = database;
            channelinserter = this.database.compileStatement("INSERT INTO tvprogram_channels (id_source,id_channel,name,name_low,icon,base_id_channel) VALUES (?,?,?,?,?,?)");
            programinserter = this.database.compileStatement("INSERT INTO tvprogram_program (id_source,id_channel,title,category,desc,time_start,time_end) VALUES (?,?,?,?,?,?,?)");
        }

        /**
         * External entities are never loaded.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }

        /**
         * Fresh buffers and an empty stack for each parsed document.
         */
        public void startDocument() throws SAXException {
            channelEntry = new ChannelEntry();
            programEntry = new ProgramEntry();
            tagStack = new Stack<>();
        }

        public void endDocument() {
        }

        /**
         * This is called at the start of each tag
         */
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Names are matched on localName, ignoring case, and regardless of the parent element,
            // so an icon or title anywhere is routed to the channel or programme buffer.
            if (localName.equalsIgnoreCase("channel")) {
                tagStack.push(tag_channel);
                if (attributes != null) {
                    channelEntry.channelId = attributes.getValue("id");
                }
            } else if (localName.equalsIgnoreCase("display-name")) {
                tagStack.push(tag_channel_name);
            } else if (localName.equalsIgnoreCase("icon")) {
                tagStack.push(tag_channel_icon);
                if (attributes != null) {
                    channelEntry.icon = attributes.getValue("src");
                }
            } else if (localName.equalsIgnoreCase("programme")) {
                // channel, start and stop are taken from the opening tag. The title, description
                // and category text arrive later through characters.
                if (attributes != null) {
                    programEntry.channelId = attributes.getValue("channel");
                    programEntry.startTime = attributes.getValue("start");
                    programEntry.stopTime = attributes.getValue("stop");
                }
                tagStack.push(tag_program);
            } else if (localName.equalsIgnoreCase("title")) {
                tagStack.push(tag_program_name);
            } else if (localName.equalsIgnoreCase("desc")) {
                tagStack.push(tag_program_desc);
            } else if (localName.equalsIgnoreCase("category")) {
                tagStack.push(tag_program_category);
            } else tagStack.push(tag_none);
        }

        /**
         * This will be called on the end of the tags
         */
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Closing a channel or programme element writes its buffer to the database and clears
            // it for the next one; every close then pops one entry.
            if (!tagStack.empty()) {
                if (tagStack.peek() == tag_channel) {
                    channelsCount++;
                    channelEntry.insertChannel();
                    channelEntry.reset();
                } else if (tagStack.peek() == tag_program) {
                    programsCount++;
                    programEntry.insertProgram();
                    programEntry.reset();
                }
            }
            tagStack.pop();
        }

        /**
         * This is called to get the tags value
         */
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // A parser may split one text node into several calls, so name, title and description
            // are appended. Several display-name elements in one channel are joined without a
            // separator, while category is overwritten, so only its last chunk is kept.
            if (!tagStack.empty()) {
                switch (tagStack.peek()) {
                    case tag_channel_name: {
                        channelEntry.name += new String(ch, start, length);
                        break;
                    }
                    case tag_program_name: {
                        programEntry.title += new String(ch, start, length);
                        break;
                    }
                    case tag_program_category: {
                        programEntry.category = new String(ch, start, length);
                        break;
                    }
                    case tag_program_desc: {
                        programEntry.description += new String(ch, start, length);
                        break;
                    }
                }
            }
        }
    }
}
