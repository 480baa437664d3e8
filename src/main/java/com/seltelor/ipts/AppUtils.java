package com.seltelor.ipts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Request;
import okhttp3.Response;

public class AppUtils {

    public interface RefreshCallback {
        void onComplete();
    }

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId, Context context) {
        showToastResId(resId, context);
    }

    public static void showToastResId(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null or empty text hides the view; any other text is shown in it.
     */
    public static void setTextOrHide(TextView view, String text) {
        if (text == null || text.equals("")) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs one statement and ignores its failure, e.g. a column that is already there.
     */
    public static void execSqlSafely(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First column of the first row, or defaultValue when there is no row or it is null.
     */
    public static String queryString(SQLiteDatabase db, String sql, String defaultValue) {
        String result = defaultValue;
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) result = cursor.getString(0);
        } finally {
            cursor.close();
        }
        return result;
    }

    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Text of the first clipboard item, or "" when there is none.
     */
    public static String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) LazyIPTVApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
            CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
            if (text != null) return text.toString();
        }
        return "";
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasMultitouch(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            writeStream(in, destination);
        } finally {
            in.close();
        }
    }

    private static void writeStream(InputStream in, File destination) throws IOException {
        OutputStream out = new FileOutputStream(destination);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Replaces toName in the files folder with fromName. A gzip file is unpacked; from a zip file
     * the first entry whose extension is in the comma list extensions is unpacked; any other file
     * is renamed. fromName is gone afterwards.
     */
    public static void replaceLocalFile(String fromName, String toName, String extensions) throws IOException {
        File dir = LazyIPTVApplication.getInstance().getFilesDir();
        File from = new File(dir, fromName);
        File to = new File(dir, toName);
        to.delete();
        if (!from.exists()) return;

        byte[] magic = new byte[4];
        InputStream head = new FileInputStream(from);
        int len;
        try {
            len = head.read(magic);
        } finally {
            head.close();
        }

        if (len >= 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b) {
            InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(from)));
            try {
                writeStream(in, to);
            } finally {
                in.close();
            }
            from.delete();
        } else if (len == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
            List<String> exts = Arrays.asList(extensions.toLowerCase().split(","));
            ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(from)));
            try {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    String name = entry.getName().toLowerCase();
                    if (!entry.isDirectory() && exts.contains(name.substring(name.lastIndexOf('.') + 1))) {
                        writeStream(in, to);
                        break;
                    }
                }
            } finally {
                in.close();
            }
            from.delete();
        } else {
            from.renameTo(to);
        }
    }

    public static void writeInternalFile(String content, String fileName) throws IOException {
        OutputStream out = new FileOutputStream(new File(LazyIPTVApplication.getInstance().getFilesDir(), fileName));
        try {
            out.write(content.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * "UTF-8" when the start of the file is valid UTF-8, else "windows-1251".
     */
    public static String detectFileEncoding(File file) throws IOException {
        byte[] buffer = new byte[65536];
        int len = 0;
        InputStream in = new FileInputStream(file);
        try {
            int n;
            while (len < buffer.length && (n = in.read(buffer, len, buffer.length - len)) != -1) {
                len += n;
            }
        } finally {
            in.close();
        }
        // endOfInput is false, so a character cut at the end of the buffer is not an error.
        boolean valid = !Charset.forName("UTF-8").newDecoder()
                .decode(ByteBuffer.wrap(buffer, 0, len), CharBuffer.allocate(len), false).isError();
        return valid ? "UTF-8" : "windows-1251";
    }

    /**
     * The file path behind a content uri, or the uri itself when it has none.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri.toString();
    }

    /**
     * Body of a GET request, or defaultValue when it fails.
     */
    public static String httpGetText(String url, String defaultValue) {
        try {
            Response response = DownloadHelper.newClient().newCall(new Request.Builder()
                    .url(url).header("User-Agent", DownloadHelper.userAgent).build()).execute();
            try {
                if (response.isSuccessful()) return response.body().string();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static boolean urlExists(String url) {
        try {
            Response response = DownloadHelper.newClient().newCall(new Request.Builder()
                    .url(url).head().header("User-Agent", DownloadHelper.userAgent).build()).execute();
            response.close();
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    public static String substringAfterLastChar(String s, char c) {
        return s.substring(s.lastIndexOf(c) + 1);
    }

    /**
     * The text between the first open and the next close after it, or null when either is missing.
     */
    public static String substringBetween(String s, String open, String close) {
        int start = s.indexOf(open);
        if (start < 0) return null;
        start += open.length();
        int end = s.indexOf(close, start);
        if (end < 0) return null;
        return s.substring(start, end);
    }

    /**
     * The text between the last open and the last close, e.g. "list" for ("http://a/list.m3u",
     * "/", "."). Without them it runs from the start or to the end.
     */
    public static String substringBetweenLast(String s, String open, String close) {
        int start = s.lastIndexOf(open);
        start = start < 0 ? 0 : start + open.length();
        int end = s.lastIndexOf(close);
        if (end < start) end = s.length();
        return s.substring(start, end);
    }

    public static String truncate(String s, int maxLength) {
        if (s == null) return "";
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /**
     * Replaces suffix with replacement when s ends with it.
     */
    public static String removeSuffix(String s, String suffix, String replacement) {
        if (s.endsWith(suffix)) return s.substring(0, s.length() - suffix.length()) + replacement;
        return s;
    }

    public static String base64Decode(String s) {
        try {
            return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void shareText(Context context, String title, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The ad stand-in has no list ad wrapper, so the adapter is returned as it is, licensed or not.
     */
    public static ListAdapter wrapWithAds(Context context, ListAdapter adapter) {
        return adapter;
    }
}
