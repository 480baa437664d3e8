/*
 * Holds a built-in table of EPG source presets and copies chosen entries into the tvprogram_source
 * table. showPresetDialog lists every preset by title, URL and comment, and a tap inserts that
 * preset into the program manager's database and then reports the tapped index to the caller.
 * insertLocalePresets inserts the presets tagged for the device language and marked for automatic
 * adding, then flags the row with the lowest _id as default. Both paths go through insertPreset,
 * which turns a preset's text fields into numbers and hands them to insertSource for the actual
 * insert.
 */
package com.seltelor.ipts;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EpgPresets {

    /**
     * Every field is text, including the numeric ones, which insertPreset parses later. The locale
     * field is wrapped in commas so a whole language code can be matched with a plain substring
     * search. The last entry has only six fields and an empty locale field.
     */
    static String[][] presets = new String[][]{

            /* Title
             * Url
             * Comment
             * default shift
             * locales
             * is_active (1 - active / 0 - noactive)
             * added automatically for matching locales (1 - yes / 0 - no)
             */
            new String[]{
                    "[ExUSSR] TeleGuide.info",
                    "http://www.teleguide.info/download/new3/xmltv.xml.gz",
                    "Country: ExUSSR, Lang: RU, Size: ~40Mb, 7 days\n" +
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "1"
            },
            new String[]{
                    "[ExUSSR] Torrent-tv.ru",
                    "http://api.torrent-tv.ru/ttv.xmltv.xml.gz",
                    "Country: ExUSSR, Lang: RU, Size: ~30Mb, 5 days\n" +
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "0"
            },
            new String[]{
                    "[ExUSSR] Epg.in.ua",
                    "http://epg.in.ua/epg/tvprogram_ua_ru.gz",
                    "Country: ExUSSR, Lang: RU, Size: ~50Mb, 5 days\n" +
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "1"
            },
            new String[]{
                    "[ExUSSR] Programtv.ru",
                    "http://programtv.ru/xmltv.xml.gz",
                    "Country: ExUSSR, Lang: RU, Size: ~10Mb, 3 days\n" +
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "0"
            },
            new String[]{
                    "[ExUSSR] Iptvx.one",
                    "https://iptvx.one/epg/epg.xml.gz",
                    "Country: ExUSSR, Lang: RU, Size: ~100Mb, 9 days\n" +
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "0"
            },
            new String[]{
                    "[ExUSSR] Edem EPG",
                    "http://epg.it999.ru/edem.xml.gz",
                    "Country: ExUSSR, Lang: RU, Size: ~60Mb, 6 days\n" +
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "1"
            },
            new String[]{
                    "[ExUSSR] K210",
                    "http://tv.k210.org/xmltv.xml.gz",
                    "Country: ExUSSR, Lang: RU, Size: ~40Mb, 7 days\n" +
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "0"
            },
            new String[]{
                    "[ExUSSR] NewEPG",
                    "http://bit.ly/NewEPG",
                    "Country: ExUSSR+World, Lang: RU,WORLD Size: ~70Mb, 9 days\n"+
                            "Содержит описания передач.",
                    "0",
                    ",ru,uk,uz,tk,lv,lt,kk,ka,et,be,az,hy,ce,",
                    "1",
                    "0"
            },
            new String[]{
                    "Users",
                    "",
                    "For upload from device",
                    "0",
                    "",
                    "1"
            },

    };

    public static void showPresetDialog(Context context, final DialogUtils.SelectionCallback listener) {
        // The dialog theme is picked by using the current theme setting as an index into
        // ThemeResources.dialogThemes.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeResources.dialogThemes[LazyIPTVApplication.getInstance().getSettings().theme]);
        builder.setTitle(context.getResources().getString(R.string.add_epg_preset));
        final ListView list = new ListView(context);
        list.setPadding(10, 10, 10, 10);
        list.setFadingEdgeLength(0);
        // Rows are added in array order, so a list position equals the preset index that the click
        // handler later passes to insertPreset. Keys t, u and i carry the title, URL and comment
        // fields and are bound to the matching views below.
        List<Map<String, ?>> values = new ArrayList<Map<String, ?>>(presets.length);
        for (int i = 0; i < presets.length; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("t", presets[i][0]);
            m.put("u", presets[i][1]);
            m.put("i", presets[i][2]);
            values.add(m);
        }
        final SimpleAdapter adapter = new SimpleAdapter(context,
                values,
                R.layout.item_epg_preset,
                new String[]{"t", "u", "i"},
                new int[]{R.id.title, R.id.url, R.id.comments}
        );
        list.setAdapter(adapter);
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Hides the URL view when the preset has no URL, as with the last entry. The else
                // branch is needed because list rows are recycled and may still be hidden from an
                // earlier row.
                if (view.getId() == R.id.url && ((String) data).equals(""))
                    view.setVisibility(View.GONE);
                else
                    view.setVisibility(View.VISIBLE);
                ViewHelper.applyFontByTag(view);
                // Returning false leaves the normal text binding to SimpleAdapter, so the binder
                // only adjusts visibility and font.
                return false;
            }
        });
        builder.setView(list);
        final Dialog dialog = builder.create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int idx, long id) {
                // The preset is inserted before the callback runs, so the listener can already
                // find the new row. The callback receives the list position as a long, not a
                // database id.
                insertPreset(LazyIPTVApplication.getInstance().getProgramManager().database, idx);
                listener.onSelected((long) idx);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void insertLocalePresets(SQLiteDatabase database) {
        // Surrounding the language with commas makes only whole codes match. A device language of
        // ru gives ",ru,", which is found in ",ru,uk,...". A code that is only part of an entry,
        // like k inside kk, gives ",k," and does not match.
        String locale = "," + Locale.getDefault().getLanguage().toLowerCase() + ",";
        for (int i = 0; i < presets.length; i++) {
            // The locale test comes first, so the seventh field is read only after a match; the
            // last entry, with six fields and an empty locale string, never reaches it.
            if (presets[i][4].contains(locale) && presets[i][6].equals("1"))
                insertPreset(database, i);
        }
        // Picks the row with the smallest _id in the whole table, which is not necessarily one
        // inserted above if rows already existed. When the table is empty the cursor has no first
        // row and nothing is updated.
        Cursor c = database.rawQuery("SELECT _id FROM tvprogram_source ORDER BY _id LIMIT 1", null);
        if (c.moveToFirst()) {
            database.execSQL("UPDATE tvprogram_source SET use_default=1 WHERE _id=" + c.getLong(0));
        }
        c.close();
    }

    public static void insertPreset(SQLiteDatabase database, int idx) {

        // Each field falls back to 0 when its text is not a valid integer, so a malformed preset
        // still inserts as an inactive source with no shift.
        int shift = 0;
        int is_active = 0;
        try {
            shift = Integer.parseInt(presets[idx][3]);
        } catch (Exception ignored) {
        }
        try {
            is_active = Integer.parseInt(presets[idx][5]);
        } catch (Exception ignored) {
        }
        // use_default is always 0 here; only insertLocalePresets sets a default afterwards. An idx
        // outside the presets array throws before anything is inserted.
        insertSource(
                database,
                presets[idx][0],
                presets[idx][1],
                presets[idx][2],
                0,
                is_active,
                shift
        );

    }

    public static void insertSource(SQLiteDatabase db, String name, String url, String comments, int useDefault, int isActive, int shift) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("url", url);
        cv.put("comments", comments);
        cv.put("use_default", useDefault);
        cv.put("is_active", isActive);
        cv.put("shift", shift);
        // Columns not put into cv, such as lastupdate, get whatever the table definition gives
        // them.
        db.insert("tvprogram_source", null, cv);
    }

}
