/*
 * Checks in the background whether a wizard source has changed on its server. startCheck queues an
 * intent carrying the source id, and onHandleIntent loads that source's url, stored Last-Modified
 * text and name from wizard_source. It then sends an asynchronous HEAD request. When the response
 * carries a Last-Modified value that differs from the stored one, the callback saves it, flags the
 * row with needupdate=1 and posts a notification that opens ActivityWizardDetal for that source.
 */
package com.seltelor.ipts;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WizardCheckService extends IntentService
{

    public WizardCheckService()
    {
        // The string names the IntentService worker thread.
        super("lazyiptvcheckwizard");
    }

    /**
     * Each started intent is handled on the service's single worker thread, one at a time, in the
     * order the intents were started.
     */
    public static void startCheck(Context context, long sourceId)
    {
        Intent intent = new Intent(context, WizardCheckService.class).putExtra("id", sourceId);
        context.startService(intent);
    }

    public void showNotification(Context context, Long id, String name)
    {
        Intent intent = new Intent(context.getApplicationContext(), ActivityWizardDetal.class);
        intent.putExtra("id_source", id);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notif = new NotificationCompat.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.wizard_notif_title))
                .setContentText(context.getResources().getString(R.string.wizard_notif_text) + " " + name)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("LazyIPTV")
                .setContentIntent(pending)
                .setWhen(System.currentTimeMillis())
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sound, vibration and auto-cancel are set on the built Notification's own fields. The
        // fixed id 0 makes each new alert replace the previous one.
        notif.defaults |= Notification.DEFAULT_VIBRATE;
        notif.defaults |= Notification.DEFAULT_SOUND;
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(0, notif);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent.hasExtra("id"))
        {
            // A missing or non-positive id ends handling without touching the database.
            Long sourceId = intent.getLongExtra("id", 0);
            if (sourceId > 0)
            {
                WizardDatabase db = LazyIPTVApplication.getInstance().getSourceDatabase();
                Cursor cursor = db.database.rawQuery("SELECT url, lastmodifed, name FROM wizard_source WHERE _id=" + sourceId, null);
                if (cursor.moveToFirst())
                {
                    final String sourceUrl = cursor.getString(0);
                    final String lastModified = cursor.getString(1);
                    final String name = cursor.getString(2);
                    // The cursor is closed as soon as the three columns are copied out; the else
                    // branch closes it when no row matches.
                    cursor.close();
                    try
                    {
                        OkHttpClient client = DownloadHelper.newClient();
                        Request headRequest = new Request.Builder()
                                .url(sourceUrl)
                                .head()
                                .build();
                        // enqueue returns at once, so onHandleIntent finishes before the response
                        // arrives. The callback runs later on an OkHttp thread and uses the db,
                        // sourceId and name captured here.
                        client.newCall(headRequest).enqueue(new Callback()
                        {
                            // A failed request leaves the stored row unchanged.
                            @Override
                            public void onFailure(Call call, IOException e)
                            {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException
                            {
                                if (response.isSuccessful())
                                {
                                    // OkHttp matches header names regardless of case. A response
                                    // without this header causes no update.
                                    String newLastModified = response.headers().get("last-modified");
                                    if (!TextUtils.isEmpty(newLastModified))
                                    {
                                        // This is a plain text comparison, so any different string
                                        // counts as a change, including an earlier date.
                                        if (!lastModified.equals(newLastModified))
                                        {
                                            // The new value is bound as a parameter, and
                                            // needupdate is set in the same statement so both
                                            // change together.
                                            db.database.execSQL("UPDATE wizard_source SET lastmodifed=?, needupdate=1 WHERE _id=" + sourceId, new Object[]{newLastModified});
                                            showNotification(getApplicationContext(), sourceId, name);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else cursor.close();
            }
        }
    }
}
