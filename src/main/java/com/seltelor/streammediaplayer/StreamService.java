/*
 * Plays a media stream in a foreground service that is driven by broadcasts on
 * "com.seltelor.streammediaplayer.broadcast". onStartCommand reads the stream's name, URL, icon,
 * source and playlist id, starts loading the icon, and then broadcasts a play request to itself.
 * The receiver registered in onCreate maps the "mode" extra to play (1), stop (2), toggle (3) or
 * shut down (4). startPlayback prepares a new StreamPlayer asynchronously, and onPrepared takes
 * audio focus and starts it. Errors and loss of focus go through stopPlayback. Each state change
 * rebuilds the notification, whose buttons send the same broadcasts.
 */
package com.seltelor.streammediaplayer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.seltelor.ipts.ActivityMain;
import com.seltelor.ipts.AppUtils;
import com.seltelor.ipts.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

@SuppressLint("NewApi")
public class StreamService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private StreamPlayer player;
	private StreamInfo streamInfo;
	private StreamListener streamListener;
	private boolean playing;
	private BroadcastReceiver controlReceiver;
	private Bitmap icon;
	private LocalBinder binder = new LocalBinder();
	/**
	 * The last notification text and play state are kept so refreshNotification can redraw it, for
	 * example once the icon arrives.
	 */
	private String statusText;
    /**
     * The source and playlist id are passed into the notification's ActivityMain intent.
     */
    private int sourceType;
    private Long playlistId;
	AudioManager audioManager;
	AudioFocusListener audioFocusListener;

	public interface StreamListener {
		public void onStreamPlaying();

		public void onStreamStopped();

		public void onStreamBuffering();

		public void onStreamError();

		public void onServiceDestroyed();
	}

	/**
	 * Gives clients in the same process a direct reference to this service.
	 */
	public class LocalBinder extends Binder {
		public StreamService getService() {
			return StreamService.this;
		}
	}

    /**
     * Matches running services by this class's name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (StreamService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

	/**
	 * Mode 1 reaches the control receiver, which exists only after onCreate has run.
	 */
	public static void play(Context context) {
		context.sendBroadcast(new Intent(
				"com.seltelor.streammediaplayer.broadcast").putExtra(
				"mode", 1));
	}

    /**
     * Without a network connection only a toast is shown, and the service is not started.
     */
    public static void start(Context context, int source, Long id, String name, String url, String icon) {
        if (AppUtils.isNetworkAvailable(context)) {
            Intent intent = new Intent(context, StreamService.class);
            intent.putExtra("name", name);
            intent.putExtra("url", url);
            intent.putExtra("icon", icon);
            intent.putExtra("source", source);
            intent.putExtra("id_playlist", id);
            context.startService(intent);
        } else
            AppUtils.showToastResId(R.string.error_connection, context);
    }

	public static void toggle(Context context) {
		context.sendBroadcast(new Intent(
			"com.seltelor.streammediaplayer.broadcast").putExtra(
			"mode", 3));
	}

	/**
	 * Mode 7 has no case in controlReceiver, so only other receivers of this action react to it.
	 */
	private static void notifyStateChanged(Context context) {
		context.sendBroadcast (
				new Intent("com.seltelor.streammediaplayer.broadcast").putExtra(
						"mode", 7));
	}

	public void startPlayback() {
		// Releases any current player first, so at most one StreamPlayer exists at a time.
		if (player != null)
			stopPlayback();

		if (streamInfo != null) {

			player = new StreamPlayer(this, streamInfo);
			player.setOnPreparedListener(this);
			notifyStateChanged(this);

			// Returns at once; playback begins in onPrepared, or onError runs if preparation
			// fails.
			player.prepareAsync();

			if (streamListener != null)
				streamListener.onStreamBuffering();
			showNotification(
					getResources().getString(R.string.streaming_bufering), true);

		} else {
			if (streamListener != null)
				streamListener.onStreamError();
		}
	}

	/**
	 * Reads streamInfo for the title, so streamInfo must be set. Reusing id 1 in startForeground
	 * replaces the previous notification instead of adding another.
	 */
	public void showNotification(String text, boolean isPlaying) {
		statusText = text;
		playing = isPlaying;
		int notificationId = 1;

		// пендинтенты для состояний
		Intent playbackIntent = new Intent(
				"com.seltelor.streammediaplayer.broadcast").putExtra(
				"mode", 1);
		// The request codes 1, 2 and 3 keep these broadcasts distinct. PendingIntent matching
		// ignores extras, and the intents differ only in "mode".
		PendingIntent playPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 1, playbackIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent stopIntent = new Intent(
				"com.seltelor.streammediaplayer.broadcast").putExtra(
				"mode", 2);
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 2, stopIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent exitIntent = new Intent(
				"com.seltelor.streammediaplayer.broadcast").putExtra(
				"mode", 4);
		PendingIntent exitPendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 3, exitIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        intent.putExtra("id", playlistId);
        intent.putExtra("source", sourceType);

		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder n = new NotificationCompat.Builder(this)
				.setContentTitle(streamInfo.getName()).setContentText(text)
				.setSmallIcon(R.drawable.ic_launcher).setTicker("LazyIPTV")
				.setWhen(System.currentTimeMillis());

        // Before Jelly Bean, tapping the notification body shuts the service down. On later
        // versions it opens ActivityMain for the playlist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		    n.setContentIntent(exitPendingIntent); else
            n.setContentIntent(pendingIntent);

		if (icon != null)
			n.setLargeIcon(icon);
		// Offers stop while playing and play otherwise. The close action is always added.
		if (isPlaying)
			n.addAction(R.drawable.icon_notification_stop, getResources()
					.getString(R.string.streaming_stop), stopPendingIntent);
		else
			n.addAction(R.drawable.icon_notification_play, getResources()
					.getString(R.string.streaming_play), playPendingIntent);

		n.addAction(R.drawable.icon_notification_exit, getResources()
				.getString(R.string.streaming_close), exitPendingIntent);

		Notification notification = n.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		startForeground(notificationId, notification);

	}

	public void stopPlayback() {

		// Does nothing without a player, so repeated calls are harmless, and audio focus is given
		// up only when a player existed.
		if (player != null) {

			player.stop();
			player.release();
			player = null;
			notifyStateChanged(this);

			if (streamListener != null)
				streamListener.onStreamStopped();

			showNotification(
					getResources().getString(R.string.streaming_stopped), false);
			if (audioFocusListener != null)
			audioManager.abandonAudioFocus(audioFocusListener);
		}

	}

	public boolean isPlaying() {

		if (player != null)
			return player.isPlaying();
		return false;
	}

	public void refreshNotification() {
		showNotification(statusText, playing);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		streamListener = null;
		player = null;
		streamInfo = null;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.seltelor.streammediaplayer.broadcast");

		controlReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing mode reads as -1 and, like mode 7, matches no case.
				switch (intent.getIntExtra("mode", -1)) {
				case 1:
					startPlayback();
					break;
				case 2:
					stopPlayback();
					break;
				case 3:
					if (isPlaying()) {
						stopPlayback();
					} else
						startPlayback();
					break;
				case 4:
					// stopSelf leads to onDestroy, which stops playback and removes the
					// notification.
					stopSelf();
					break;
				}
			}
		};
		registerReceiver(controlReceiver, intentFilter);
		audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
		audioFocusListener = new AudioFocusListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopPlayback posts a "stopped" notification, which stopForeground(true) then removes.
		stopPlayback();
		stopForeground(true);
		unregisterReceiver(controlReceiver);
		if (streamListener != null)
			streamListener.onServiceDestroyed();
		audioFocusListener = null;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int error, int extra) {
		stopPlayback();
		if (streamListener != null)
			streamListener.onStreamError();
		showNotification(
				getResources().getString(R.string.streaming_playbackerror),
				false);
		// Returning true marks the error as handled by this listener.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (streamListener != null)
			streamListener.onStreamPlaying();
		notifyStateChanged(this);
		// Focus is requested just before start, and the result of the request is not checked.
		audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start();
		showNotification(
				getResources().getString(R.string.streaming_plays), true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command resets the icon and status, so a new stream never shows the previous
		// stream's picture.
		icon = null;
		statusText = getResources().getString(R.string.streaming_bufering);
		playing = false;
		// All five extras are required; otherwise nothing plays. START_NOT_STICKY means the system
		// does not restart the service with a null intent after killing it.
		if (intent != null && intent.hasExtra("name") && intent.hasExtra("url") && intent.hasExtra("icon") && intent.hasExtra("source") && intent.hasExtra("id_playlist")) {
            sourceType = intent.getIntExtra("source", -1);
            playlistId = intent.getLongExtra("id_playlist", -1);
            String iconUrl = intent.getStringExtra("icon");
			// A null icon URL becomes "", so the check below skips loading instead of failing.
			streamInfo = new StreamInfo(intent.getStringExtra("name"), intent
					.getStringExtra("url"), iconUrl != null ? iconUrl : "");
			if (!streamInfo.getIcon().equals("")) {
				// The icon is scaled to thumbSize and kept inside it. When it loads, the
				// notification is redrawn with it; a failed load leaves the notification without a
				// large icon.
				Picasso.get().load(iconUrl).resizeDimen(R.dimen.thumbSize, R.dimen.thumbSize).centerInside().into(new Target() {
					@Override
					public void onBitmapFailed(Exception e, Drawable errorDrawable) {
					}

					@Override
					public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
						icon = bitmap;
						refreshNotification();
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				});
			}
			// Starts playback through a broadcast, the same path the notification's play button
			// uses.
			play(this);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Any loss of focus, even a short one or one that allows ducking, stops playback. Regaining
	 * focus does nothing, so playback never resumes on its own.
	 */
	class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
				case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					StreamService.this.stopPlayback();
					break;
			}
		}
	}

}
