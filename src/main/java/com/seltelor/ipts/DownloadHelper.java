/*
 * Downloads a URL into a local file with OkHttp and reports the outcome by returning that file or
 * null. downloadFile adds the default User-Agent header and delegates to downloadFileWithHeaders.
 * That method builds a fresh client from newClient, runs the request synchronously on the calling
 * thread and streams the body to disk.
 */
package com.seltelor.ipts;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DownloadHelper
{
    /**
     * Not final: defaultHeaders reads it on each call, so reassigning it changes the User-Agent of
     * later downloads.
     */
    public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:56.0) Gecko/20100101 Firefox/56.0";

    public static File downloadFile(String url, File toFile)
    {
        return downloadFileWithHeaders(url,
                defaultHeaders(),
                toFile);
    }

    public static File downloadFileWithHeaders(
            String url,
            ArrayList<Pair<String, String>> headers,
            File toFile)
    {
        // Stays null on a non-2xx response, on any exception, or when the written file is empty.
        File result = null;
        try
        {
            // The old file is removed before the request, so after a failed download the target is
            // gone rather than holding its earlier contents.
            if (toFile.exists()) toFile.delete();

            OkHttpClient client = newClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            if (headers != null)
            {
                for (Pair<String, String> h : headers)
                {
                    // addHeader appends, so a name repeated in the list is sent once per entry.
                    builder.addHeader(h.first, h.second);
                }
            }
            Response response = client.newCall(builder.build()).execute();
            if (response.isSuccessful())
            {
                BufferedSource source = response.body().source();
                BufferedSink sink = Okio.buffer(Okio.sink(toFile));
                Buffer buffer = sink.buffer();
                // Reads up to 8192 bytes at a time straight into the sink's buffer.
                // emitCompleteSegments writes out only full segments, which keeps memory bounded,
                // and the flush below writes the partial tail.
                while (source.read(buffer, 8192) != -1)
                {
                    sink.emitCompleteSegments();
                }
                sink.flush();
                sink.close();
                source.close();
                if (toFile.length() > 0) result = toFile;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static OkHttpClient newClient()
    {
        // Each of the three timeouts is seven seconds, and every call builds a new client.
        int connectTimeout = 7;
        int writeTimeout = 7;
        int readTimeout = 7;

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS);
        return builder.build();
    }

    public static ArrayList<Pair<String, String>> defaultHeaders()
    {
        ArrayList<Pair<String, String>> result = new ArrayList();
        result.add(Pair.create("User-Agent", userAgent));
        return result;
    }

}
