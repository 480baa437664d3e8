/*
 * Imports a wizard description into the WizardDatabase; the description is an XML document listing
 * playlists and EPG entries. A request names the source either by url or by a stored id. download
 * then fetches it over the network asynchronously or copies a local file, writing it to
 * wizard.loading. importWizard parses the resulting wizard.xml with a SAX parser inside one
 * database transaction, and WizardSaxHandler rebuilds the source's rows as elements close.
 * Progress goes out as broadcasts with action com.seltelor.ipts.wizard: state 0 when handling
 * starts, -1 on failure, and 1 with the source id once the document end is reached.
 */
package com.seltelor.ipts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WizardDownloadService extends IntentService
{
    public WizardDownloadService()
    {
        // The string names the IntentService worker thread.
        super("lazyiptvwizard");
    }

    /**
     * Every broadcast uses the same action, so receivers tell outcomes apart only by the state
     * extra, plus the id extra on success.
     */
    private void sendState(int state)
    {
        getApplicationContext().sendBroadcast(
                new Intent("com.seltelor.ipts.wizard")
                        .putExtra("state", state));
    }

    /**
     * Each starter puts a single extra. onHandleIntent checks url first, so an intent carrying
     * both would be handled by url.
     */
    public static void startById(Context context, long id)
    {
        Intent intent = new Intent(context, WizardDownloadService.class).putExtra("id", id);
        context.startService(intent);
    }

    public static void startByUrl(Context context, String url)
    {
        Intent intent = new Intent(context, WizardDownloadService.class).putExtra("url", url);
        context.startService(intent);
    }

    private void download(final String url)
    {
        // Only these prefixes take the network path; anything else, such as /sdcard/w.xml, is
        // copied as a file path. startsWith is case-sensitive. Urls from the url extra arrive
        // lowercased, while those from the id path arrive as stored.
        if (url.startsWith("http") || url.startsWith("ftp"))
        {
            OkHttpClient client = DownloadHelper.newClient();

            Request request = new Request.Builder().url(url).build();
            // The request is queued, so this method and onHandleIntent return before the download
            // ends. The import then runs on OkHttp's callback thread rather than on the service
            // thread.
            client.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    sendState(-1);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    if (response.isSuccessful())
                    {
                        File loadingFile = new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + "wizard.loading");
                        // Any leftover file from an earlier run is removed before the new body is
                        // written.
                        if (loadingFile.exists()) loadingFile.delete();
                        BufferedSink sink = Okio.buffer(Okio.sink(loadingFile));
                        // writeAll drains the whole response body into the file before the sink is
                        // closed.
                        sink.writeAll(response.body().source());
                        sink.close();
                        // An empty body counts as a failure and is never imported.
                        if (loadingFile.length() > 0) importWizard(url);
                        else sendState(-1);
                    }
                    else sendState(-1);
                }
            });
        }
        else
        {
            try
            {
                // Copying to the same name lets importWizard work identically for local and remote
                // sources. Any copy error reports -1.
                AppUtils.copyFile(new File(url), new File(LazyIPTVApplication.getInstance().getFilesDir() + File.separator + "wizard.loading"));
                // The original path or url, not the local copy, identifies the source in the
                // database.
                importWizard(url);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                sendState(-1);
            }
        }
    }

    private void importWizard(String sourceUrl)
    {
        Context context = getApplicationContext();
        SQLiteDatabase db = LazyIPTVApplication.getInstance().getSourceDatabase().database;
        // The transaction opens before the handler is built. That way, the deletion of old rows in
        // the handler's constructor and every insert during parsing commit or roll back together.
        db.beginTransaction();
        try
        {
            // The existence check after this call decides whether parsing happens. Without
            // wizard.xml, the import reports -1 and commits nothing.
            AppUtils.replaceLocalFile("wizard.loading", "wizard.xml", "liwizard");
            if (new File(context.getFilesDir() + File.separator + "wizard.xml").exists())
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                WizardSaxHandler saxHandler = new WizardSaxHandler(sourceUrl);
                // The file is read as UTF-8 through an 8192-char buffer, and the same encoding is
                // set on the InputSource below.
                BufferedReader buf = new BufferedReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(context.getFileStreamPath("wizard.xml"))), "UTF-8"), 8192);
                InputSource inputSource = new InputSource(buf);
                inputSource.setEncoding("UTF-8");
                parser.parse(inputSource, saxHandler);
                // Reached only after the whole document parses without an exception; otherwise
                // endTransaction rolls everything back.
                db.setTransactionSuccessful();
            }
            else sendState(-1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sendState(-1);
        }
        finally
        {
            // Runs on every path, committing only when setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        sendState(0);
        if (intent.hasExtra("url"))
        {
            // The url is lowercased before use, so the scheme check, any local path and the
            // handler's source lookup all see the lowercase form.
            download(intent.getStringExtra("url").toLowerCase());
        }
        else if (intent.hasExtra("id"))
        {
            WizardDatabase database = LazyIPTVApplication.getInstance().getSourceDatabase();
            // A null url means no stored source matches the id, and handling reports -1.
            String url = database.getSourceUrl(intent.getLongExtra("id", -1));
            if (url != null) download(url);
            else sendState(-1);
        }
        else sendState(-1);
    }

    /**
     * SAX callbacks for the wizard XML. tagStack mirrors the open elements by code, and section
     * remembers the most recently opened info, playlist or epg element. Text collects in the
     * current PlaylistData or EpgData until that element closes and is saved. Trace for
     * <playlist><name>News</name></playlist>: playlist sets section 3 and pushes 100, name pushes
     * 102, and the text lands in playlist.name. Closing name just pops; closing playlist saves and
     * resets.
     */
    public class WizardSaxHandler extends DefaultHandler
    {
        /**
         * Section codes are compared with section. The stack holds 1 for info but 100 and 200 for
         * playlist and epg, so 3 and 4 never appear on it.
         */
        static final int INFO_Section = 1;
        static final int PLAYLIST_Section = 3;
        static final int EPG_Section = 4;

        /**
         * Element codes pushed on tagStack; characters uses the top code to pick the field being
         * filled.
         */
        static final int VERSION_Tag = 2;
        static final int DATE_Tag = 101;
        static final int NAME_Tag = 102;
        static final int COMMENT_Tag = 103;
        static final int URL_Tag = 104;
        static final int GROUP_Tag = 105;

        static final int SOURCE_Tag = 110;
        static final int UPDATE_Tag = 111;
        static final int RADIO_Tag = 112;

        static final int SHIFT_Tag = 201;

        PlaylistData playlist;
        EpgData epg;
        String sourceUrl;
        /**
         * A value of zero or less means no source row exists yet. It is set from insertSource when
         * info closes.
         */
        long sourceId;
        Stack<Integer> tagStack;
        int section;
        String version, wizardName, wizardComment;

        public WizardSaxHandler(String url)
        {
            sourceUrl = url;
            WizardDatabase database = LazyIPTVApplication.getInstance().getSourceDatabase();
            // On reimport of a known url, its old data is deleted here, inside importWizard's
            // transaction, before the new playlists and EPG entries are inserted.
            sourceId = database.getSourceIdByUrl(sourceUrl);
            if (sourceId > 0) database.deleteSourceData(sourceId);
        }

        /**
         * SAX may split one text node over several calls, for example "News" as "Ne" then "ws", so
         * every field is appended to rather than assigned. Whitespace between child elements
         * arrives with a section code on top; that code matches no case, so the text is dropped.
         */
        @Override public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (!tagStack.empty())
            {
                switch (tagStack.peek())
                {
                    // version is captured in any section, not only inside info.
                    case VERSION_Tag:
                        version = version + new String(ch, start, length);
                        break;
                    // A date inside info matches no section case and is ignored.
                    case DATE_Tag:
                        switch (section)
                        {
                            case PLAYLIST_Section:
                                playlist.date = playlist.date + new String(ch, start, length);
                                break;
                            case EPG_Section:
                                epg.date = epg.date + new String(ch, start, length);
                                break;
                        } break;
                    case NAME_Tag:
                        switch (section)
                        {
                            case INFO_Section:
                                wizardName = wizardName + new String(ch, start, length);
                                break;
                            case PLAYLIST_Section:
                                playlist.name = playlist.name + new String(ch, start, length);
                                break;
                            case EPG_Section:
                                epg.name = epg.name + new String(ch, start, length);
                                break;
                        } break;
                    case COMMENT_Tag:
                        switch (section)
                        {
                            case INFO_Section:
                                wizardComment = wizardComment + new String(ch, start, length);
                                break;
                            case PLAYLIST_Section:
                                playlist.comment = playlist.comment + new String(ch, start, length);
                                break;
                            case EPG_Section:
                                epg.comment = epg.comment + new String(ch, start, length);
                                break;
                        } break;
                    case GROUP_Tag:
                        switch (section)
                        {
                            case PLAYLIST_Section:
                                playlist.group = playlist.group + new String(ch, start, length);
                                break;
                            case EPG_Section:
                                epg.group = epg.group + new String(ch, start, length);
                                break;
                        } break;
                    case URL_Tag:
                        // Any section other than playlist, including info, writes to epg.url.
                        if (section == PLAYLIST_Section)
                            playlist.url = playlist.url + new String(ch, start, length);
                        else
                            epg.url = epg.url + new String(ch, start, length);
                        break;
                    // source, update_hours and radio always go to the playlist, and shift always
                    // goes to the EPG, whatever the section.
                    case SOURCE_Tag:
                        playlist.source = playlist.source + new String(ch, start, length);
                        break;
                    case UPDATE_Tag:
                        playlist.updateHours = playlist.updateHours + new String(ch, start, length);
                        break;
                    case RADIO_Tag:
                        playlist.radio = playlist.radio + new String(ch, start, length);
                        break;
                    case SHIFT_Tag:
                        epg.shift = epg.shift + new String(ch, start, length);
                        break;
                }
            }
        }

        /**
         * Fires from within parse, before importWizard marks the transaction successful.
         */
        @Override public void endDocument()
        {
            getApplicationContext().sendBroadcast(
                    new Intent("com.seltelor.ipts.wizard")
                            .putExtra("id", sourceId)
                            .putExtra("state", 1));
        }

        @Override public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (!tagStack.empty())
            {
                // Closing info writes the source row: an existing row gets its header fields
                // updated, otherwise a new row is inserted and its id kept for the entries that
                // follow.
                if (tagStack.peek() == INFO_Section)
                {
                    WizardDatabase database = LazyIPTVApplication.getInstance().getSourceDatabase();
                    if (sourceId > 0) database.updateSource(sourceId, version, wizardName, wizardComment);
                    else sourceId = database.insertSource(version, wizardName, sourceUrl, wizardComment, System.currentTimeMillis());
                }
                else if (tagStack.peek() == 100)
                {
                    // A playlist that closes while sourceId is not positive is dropped, for
                    // example one placed before info in a new source. reset runs either way, so
                    // its text cannot carry into the next playlist.
                    if (sourceId > 0) playlist.save(sourceId);
                    playlist.reset();
                }
                else if (tagStack.peek() == 200)
                {
                    // Unlike playlists, EPG entries are saved without checking sourceId.
                    epg.save(sourceId);
                    epg.reset();
                }
            }
            // Pops once per element, because startElement pushes exactly one code per element,
            // including 0 for unknown names.
            tagStack.pop();
        }

        /**
         * State is initialised here rather than in the constructor, so every parsed document
         * starts from empty buffers and an empty stack.
         */
        @Override public void startDocument() throws SAXException
        {
            playlist = new PlaylistData();
            epg = new EpgData();
            tagStack = new Stack<>();
            // section keeps its value after its element closes; only the next info, playlist or
            // epg start changes it.
            section = 0;
            version = "";
            wizardName = "";
            wizardComment = "";
        }

        @Override public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Elements are matched on localName, ignoring case, with namespace awareness on, so
            // <Playlist> and <playlist> are treated alike.
            if (localName.equalsIgnoreCase("info"))
            {
                section = INFO_Section;
                tagStack.push(INFO_Section);
            }
            else if (localName.equalsIgnoreCase("playlist"))
            {
                section = PLAYLIST_Section;
                tagStack.push(100);
            }
            else if (localName.equalsIgnoreCase("epg"))
            {
                section = EPG_Section;
                tagStack.push(200);
            }
            else if (localName.equalsIgnoreCase("version"))
            {
                tagStack.push(VERSION_Tag);
            }
            else if (localName.equalsIgnoreCase("name"))
            {
                tagStack.push(NAME_Tag);
            }
            else if (localName.equalsIgnoreCase("comment"))
            {
                tagStack.push(COMMENT_Tag);
            }
            else if (localName.equalsIgnoreCase("url"))
            {
                tagStack.push(URL_Tag);
            }
            else if (localName.equalsIgnoreCase("date"))
            {
                tagStack.push(DATE_Tag);
            }
            else if (localName.equalsIgnoreCase("source"))
            {
                tagStack.push(SOURCE_Tag);
            }
            else if (localName.equalsIgnoreCase("update_hours"))
            {
                tagStack.push(UPDATE_Tag);
            }
            else if (localName.equalsIgnoreCase("group"))
            {
                tagStack.push(GROUP_Tag);
            }
            else if (localName.equalsIgnoreCase("radio"))
            {
                tagStack.push(RADIO_Tag);
            }
            else if (localName.equalsIgnoreCase("shift"))
            {
                tagStack.push(SHIFT_Tag);
            }
            else
            {
                // Unknown elements push 0. This keeps the pop in endElement balanced, and their
                // text, which matches no case, is ignored.
                tagStack.push(0);
            }
        }

        /**
         * Text buffer for one playlist element. Fields start as "" so that appending the first
         * chunk does not prefix "null".
         */
        class PlaylistData
        {
            String name;
            String url;
            String date;
            String comment;
            String source;
            String updateHours;
            String group;
            String radio;

            public PlaylistData()
            {
                reset();
            }

            /**
             * Called after each save so the next playlist starts empty.
             */
            public void reset()
            {
                name = "";
                url = "";
                date = "";
                comment = "";
                source = "";
                updateHours = "";
                group = "";
                radio = "";
            }

            /**
             * Passes the whole object to insertPlaylist with raw text values; for example,
             * updateHours is not parsed here.
             */
            public void save(long sourceId)
            {
                WizardDatabase database = LazyIPTVApplication.getInstance().getSourceDatabase();
                database.insertPlaylist(sourceId, this);
            }
        }

        /**
         * Same role for an epg element, with shift in place of source, update_hours and radio.
         */
        class EpgData
        {
            String name;
            String url;
            String date;
            String comment;
            String shift;
            String group;

            public EpgData()
            {
                reset();
            }

            public void reset()
            {
                name = "";
                url = "";
                date = "";
                comment = "";
                shift = "";
                group = "";
            }

            public void save(long sourceId)
            {
                WizardDatabase database = LazyIPTVApplication.getInstance().getSourceDatabase();
                database.insertEpg(sourceId, this);
            }
        }
    }
}
