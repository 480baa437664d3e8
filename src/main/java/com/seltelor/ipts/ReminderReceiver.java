/*
 * Handles a reminder broadcast for a programme. onReceive removes the reminder and posts its
 * notification at once, without a logo. When the channel has a base id with a logo URL, Picasso
 * loads the image asynchronously, and onBitmapLoaded posts under the same id again with the logo
 * as the large icon, replacing the first notification. Tapping it opens ActivityFindChannel for
 * that channel.
 */
package com.seltelor.ipts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Formats in the device's time zone; the notification text reads like "20:00-21:30 News".
     */
    static SimpleDateFormat simpleDateFormat=new SimpleDateFormat("HH:mm");
    /**
     * Picasso holds a Target only weakly: this keeps the one loading the logo until it arrives.
     */
    static Target logoTarget;

    public void showNotification(Context context, int id, String baseid, String channelName, String title, long timeStart, Bitmap logo) {
        Intent intent=new Intent(context.getApplicationContext(),ActivityFindChannel.class);
        if (!baseid.equals("")) intent.putExtra("baseidchannel",baseid);
        intent.putExtra("channel", LazyIPTVApplication.getInstance().getChannelInfo().toCoreName(channelName));
        // Using the reminder id as the request code keeps the PendingIntents of different
        // reminders apart, since intents that differ only in extras would otherwise share one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(channelName)
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker("LazyIPTV")
                .setContentIntent(contentIntent)
                .setWhen(timeStart);
        if (logo!=null) {
            builder.setLargeIcon(logo);
        }
        Notification n=builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Adds the default sound and vibration, and removes the notification once it is tapped.
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(id, n);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The long extra is narrowed to int and used as both the notification id and the
        // PendingIntent request code, so the logo pass replaces the same notification.
        final int id = (int)intent.getLongExtra("id",0);
        final String baseidchannel = intent.getStringExtra("baseidchannel");
        final long timeStart = intent.getLongExtra("timestart",0);
        Long timeend = intent.getLongExtra("timeend",0);
        final String channel = intent.getStringExtra("channel");
        final String title = simpleDateFormat.format(new Date(timeStart))+"-"+simpleDateFormat.format(new Date(timeend))+" "+intent.getStringExtra("program");
        Reminder.removeReminder(id);
        // Posted right away, so the reminder appears even if the logo never loads.
        showNotification(context, id, baseidchannel, channel, title, timeStart, null);
        if (!baseidchannel.equals("")) {
            final String urlOrPath = LazyIPTVApplication.getInstance().getChannelInfo().getLogoUrl(baseidchannel);
            // Without a logo URL, or when onBitmapFailed runs, the first notification stays as it
            // is.
            if (!urlOrPath.equals(""))
                Picasso.get()
                        .load(urlOrPath)
                        .resizeDimen(R.dimen.thumbSize, R.dimen.thumbSize)
                        .centerInside()
                        .into(logoTarget = new Target() {
                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                            }

                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                showNotification(context, id, baseidchannel, channel, title, timeStart, bitmap);
                            }

                        });
        }
    }
}
