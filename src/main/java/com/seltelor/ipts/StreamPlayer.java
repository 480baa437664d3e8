/*
 * Routes a channel or stream address to a way of playing it. playChannelById loads an item from
 * the database and passes the parental check, then sends radio to the stream service and
 * everything else to openStream. openStream picks the route from the address: udp addresses are
 * rewritten to an http proxy url and dispatched again, and web video pages go to a view intent or
 * the quality dialog. http streams go to playByMode, and anything else goes straight to an intent.
 * playByMode reads the default-player setting to choose between the system chooser, the default
 * handler and a configured player package.
 */
package com.seltelor.ipts;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seltelor.streammediaplayer.StreamService;

import java.util.ArrayList;

public class StreamPlayer extends Application {

    /**
     * Shows the dialog at once with a processing message. A background task then scrapes the page
     * for its video source, probes each known height variant of that url, and lists the variants
     * that respond once onPostExecute runs.
     */
    private static void showVkQualityDialog(final Context context, final int playlistType, final long idChannel, final String url) {
        final ArrayList<String> urlsArray = new ArrayList<String>();
        final ArrayList<String> qualitiesArray = new ArrayList<String>();

        final AlertDialog dialog = new AlertDialog.Builder(context,
                ThemeResources.dialogThemes[LazyIPTVApplication.getInstance().getSettings().theme])
                .create();
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(context);
        AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                try {
                    StringBuilder sb = new StringBuilder();
                    // Only the part after the last slash of the given url is requested, on the
                    // mobile host.
                    sb.append("http://m.vk.com/")
                            .append(AppUtils.substringAfterLastChar(params[0], '/'));
                    String m = AppUtils.httpGetText(sb.toString(), "");
                    m = AppUtils.substringBetween(m, "<source src=\"", "\"");

                    // heights and qvalues are parallel arrays: index i must mean the same quality in
                    // both.
                    String[] heights = {"240", "360", "480", "720", "1080"};
                    String[] qvalues = {"240p, LD", "360p, SD", "480p, SD", "720p, HD", "1080p, FullHD"};
                    // The first height found in the source url is replaced by the [X] placeholder,
                    // so a.480.mp4 becomes a.[X].mp4. The next loop fills the placeholder with
                    // each height in turn.
                    for (int i = 0; i < heights.length; i++) {
                        if (m.contains(heights[i] + ".mp4")) {
                            m = m.replace(heights[i] + ".mp4", "[X].mp4");
                            break;
                        }
                    }

                    // Every height is probed with a network request in ascending order, so the
                    // list shows the lowest quality first. isCancelled is checked between probes,
                    // so a cancel stops the remaining probes.
                    for (int i = 0; i < heights.length; i++) {
                        String link = m.replace("[X]", heights[i]);
                        if (isCancelled())
                            break;
                        if (AppUtils.urlExists(link)) {
                            // Both lists grow together, so a list position later selects the
                            // matching url.
                            qualitiesArray.add(qvalues[i]);
                            urlsArray.add(link);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    if (dialog != null) {
                        adapter.addAll(qualitiesArray);
                        // An empty list after a successful scrape means that no variant responded.
                        if (adapter.getCount() == 0) {
                            dialog.setMessage(context.getResources().getString(R.string.error_videonotfound));
                        } else {
                            dialog.setMessage(context.getResources().getString(R.string.select_quality));
                        }
                    }
                } else {
                    dialog.setMessage(context.getResources().getString(R.string.error_processconnect));
                }
            }
        };
        dialog.setTitle(R.string.play_vkvideo);
        dialog.setMessage(context.getResources().getString(R.string.processed));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the dialog also interrupts the background task, so no further probes
                // run once the user leaves.
                if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                }
                dialogInterface.dismiss();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = urlsArray.get(position);
                // The chosen url also serves as the name, with -1 for both the udp id and the item
                // id, and it is dispatched again through openStream.
                StreamPlayer.openStream(context, playlistType, idChannel, url, url, -1, -1);
                dialog.dismiss();
            }
        });
        listView.setAdapter(adapter);
        dialog.setView(listView);
        dialog.show();
        // Runs after show(), so the processing message is visible while the task works.
        task.execute(url);
    }

    /**
     * VK pages hold no stream themselves: their url opens the quality dialog.
     */
    public static boolean isVkUrl(String url) {
        return url.contains("vk.com") || url.contains("vkontakte.com");
    }

    public static void openStream(Context context, int playlistType, long idChannel, String url, String name, long idUdp, long idPlaylistItem) {
        // An idChannel of -1 means there is no channel, so the switcher is not started.
        if (LazyIPTVApplication.getInstance().getSettings().channelSwitcher && idChannel > -1) {
            ChannelSwitcher.startSwitcher(playlistType, Long.valueOf(idChannel), idUdp, idPlaylistItem);
        }

        String url2play = url.trim();
        if (url2play.startsWith("udp://")) {
            LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
            Cursor udpdata = db.database.rawQuery("SELECT ip,port FROM udp WHERE _id=" + idUdp, null);
            if (udpdata.moveToFirst()) {
                String udpip = url2play.replace("udp://", "").replace("@", "");
                url2play = "http://" + udpdata.getString(0) + ":" + udpdata.getString(1) + "/udp/" + udpip;
                StreamPlayer.openStream(context, playlistType, idChannel, url2play, name, idUdp, idPlaylistItem);
            } else {
                // Without that row the udp url is passed on as is. playWithIntent then rewrites it
                // through the default proxy row, if one exists.
                playByMode(context, url2play, name, false);
            }
            udpdata.close();
        } else {
            if (url2play.contains("youtube.com") || url2play.contains("youtu.be")) {
                openViewIntent(context, url2play);
            } else if (isVkUrl(url2play)) {
                StreamPlayer.showVkQualityDialog(context, playlistType, idChannel, url2play);
            } else if (url2play.startsWith("http")) {
                playByMode(context, url2play, name, true);
            } else {
                // A value with no colon is treated as a content id and given the fixed scheme
                // prefix. This route skips the chooser.
                StreamPlayer.playWithIntent(context, url2play.contains(":") ? url2play : "acestream://" + url2play, true, false);
            }
        }
    }

    public static void playChannelById(final Context context, int playlistType, Long idItem, long idUdp) {
        LazyIptvDatabase database = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
        // History is updated before the lookup, even if the item turns out to be missing.
        database.updateHistory(idItem);

        // playlist type 2 groups its items by bookmark folder
        String sql =
                "SELECT pi.url, pi.name, pi." +
                        (playlistType == 2 ? "id_bookmark_folder" : "id_playlist") +
                        "," +
                        "p.is_radio," +
                        "pi.base_id_channel," +
                        "pi.url_icon," +
                        "pi.parentalcontrol " +
                        "FROM playlist_items pi, playlists p " +
                        "WHERE pi.id_playlist=p._id AND pi._id=" + idItem;
        Cursor cursor = database.database.rawQuery(sql, null);

        if (cursor.moveToFirst()) {

            // Row values are copied into finals because the access callback may run later, after
            // the password dialog, when the cursor below is already closed.
            final String url = cursor.getString(0);
            final String name = cursor.getString(1);
            // Column 2 holds the folder id or playlist id chosen in the query, and it is read here
            // as the channel id.
            final long id_channel = cursor.getLong(2);
            final boolean is_radio = cursor.getInt(3) == 1;
            final String base_idChannel = cursor.getString(4);
            final String logo = cursor.getString(5);
            final boolean parentalcontrol = cursor.getInt(6) == 1;

            DialogUtils.checkParentalAccess(context, parentalcontrol, new DialogUtils.AccessCallback() {
                @Override
                public void onAllowed() {
                    if (is_radio) {
                        final String radio_logo;
                        // An item without its own logo falls back to the channel-info logo for
                        // base_id_channel. logo must not be null.
                        if (logo.equals(""))
                            radio_logo = LazyIPTVApplication.getInstance().getChannelInfo().getLogoUrl(base_idChannel);
                        else radio_logo = logo;

                        StreamPlayer.startStreamService(context, playlistType, id_channel, name, url, radio_logo);

                    } else {
                        StreamPlayer.openStream(context, playlistType, id_channel, url, name, idUdp, idItem);
                    }
                }

                @Override
                public void onDenied() {

                }
            });

        } else {
            AppUtils.showToast(context.getResources().getString(R.string.channel_notfount), context);
        }

        cursor.close();
    }

    public static void startStreamService(Context context, int playlistType, Long idChannel, String name, String url, String logo) {
        StreamService.start(context, playlistType, idChannel, name, url, logo);
    }

    private static void openViewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // force_fullscreen is an extra for whichever app handles the view. Only this route sets
        // it.
        intent.putExtra("force_fullscreen", true);
        context.startActivity(intent);
    }

    private static void playByMode(Context context, String url, String name, boolean isVideoOnly) {
        AppSettings settings = LazyIPTVApplication.getInstance().getSettings();
        // mode 3 needs a player package; without one fall back to the chooser
        if (settings.defaultVideoPlayer == 3 && settings.videoPlayerPackage.equals("")) {
            // The reset changes the shared settings object, so later calls also use mode 1.
            settings.defaultVideoPlayer = 1;
        }
        // Mode 1 uses the system chooser, mode 2 the default handler directly, and mode 3 the
        // configured package. Any other value plays nothing.
        switch (settings.defaultVideoPlayer) {
            case 1:
                playWithIntent(context, url, false, isVideoOnly);
                break;
            case 2:
                playWithIntent(context, url, true, isVideoOnly);
                break;
            case 3:
                playWithMxPlayer(context, url, name, isVideoOnly);
                break;
        }
    }

    public static void playWithIntent(final Context context, final String url, final boolean noChooser, boolean isVideoOnly) {
        // udp urls are also rewritten here through the default proxy row, so callers may pass them
        // unchanged.
        String url2 = StreamPlayer.resolveUdpUrl(url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
            if (isVideoOnly) {
                // setDataAndType restricts handlers to video players. A bare setType call would
                // clear the data uri.
                intent.setDataAndType(Uri.parse(url2), "video/*");
            }
            // NEW_TASK is needed because context may not be an Activity. The chooser intent gets
            // the same flags, since it is the intent actually started.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (noChooser)
                context.startActivity(intent);
            else
            {
                Intent myIntent = Intent.createChooser(intent, context.getResources().getString(R.string.utils_showwith));
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            AppUtils.showToast(context.getResources().getString(R.string.error_appnotfound), context);
            ChannelSwitcher.stopSwitcher();
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(context.getResources().getString(R.string.error_stream), context);
            ChannelSwitcher.stopSwitcher();
        }
    }

    public static boolean hasOverlayPermission(Context context) {
        // Before Android M the overlay permission is granted at install time, so only newer
        // versions need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public static boolean isPlayableUrl(String url) {
        return (!url.contains(":") || url.toLowerCase().startsWith("acestream"));
    }

    /**
     * Unlike openStream, which picks the proxy by id, this uses the row flagged use_default. With
     * no such row, or for a url that is not udp, the input comes back unchanged.
     */
    public static String resolveUdpUrl(String url) {
        if (url.startsWith("udp://")) {
            LazyIptvDatabase db = LazyIPTVApplication.getInstance().getLazyIptvDatabase();
            Cursor udpdata = db.database.rawQuery("SELECT ip,port FROM udp WHERE use_default=1", null);
            if (udpdata.moveToFirst()) {
                String udpip = url.replace("udp://", "").replace("@", "");
                url = "http://" + udpdata.getString(0) + ":" + udpdata.getString(1) + "/udp/" + udpip;
            }
            udpdata.close();
        }
        return url;
    }

    /**
     * Targets the configured player package. The url and the name go in as one-element arrays
     * under the video_list and video_list.name extras.
     */
    private static void playWithMxPlayer(Context context, String url, String name, boolean isVideoOnly) {
        AppSettings settings = LazyIPTVApplication.getInstance().getSettings();
        try {
            Intent intent;
            Uri[] vids = new Uri[1];
            String names[] = new String[1];
            vids[0] = Uri.parse(url);
            names[0] = name;
            if (isVideoOnly) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(vids[0], "video/*");
            } else {
                intent = new Intent(Intent.ACTION_VIEW, vids[0]);
            }
            intent.setPackage(settings.videoPlayerPackage);
            intent.putExtra("video_list", vids);
            intent.putExtra("video_list.name", names);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            AppUtils.showToast(context.getResources().getString(R.string.error_appnotfound), context);
            // A second toast adds the exception message for diagnosis.
            AppUtils.showToast("PlayVideoMXPlayer:ActivityNotFoundException: " + ex.getMessage(), context);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppUtils.showToast(context.getResources().getString(R.string.error_stream), context);
            AppUtils.showToast("PlayVideoMXPlayer:Exception: " + ex.getMessage(), context);
        }
    }
}
