package com.seltelor.ipts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Overlay with previous/next buttons shown over the outside player. It steps through the list the
 * playing item came from: bookmark folder items by name for list type 2 (listId is the folder),
 * otherwise the playlist's items in their stored order (listId is the playlist). Shown only with
 * overlay permission; callers check set_channelswitcher. With set_channelswitcher_hide on, the
 * buttons hide after a few seconds without a tap and a tap on their place shows them again.
 */
public class ChannelSwitcher {

    private static final long HIDE_DELAY = 5000;

    private static LinearLayout switcherView;
    private static int listType;
    private static Long listId;
    private static long udpId;
    private static long itemId;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable hideButtons = new Runnable() {
        @Override
        public void run() {
            if (switcherView != null)
                for (int i = 0; i < switcherView.getChildCount(); i++)
                    switcherView.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    };

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static void startSwitcher(int type, Long idList, long idUdp, long idItem) {
        Context context = LazyIPTVApplication.getInstance();
        if (!StreamPlayer.hasOverlayPermission(context)) return;
        listType = type;
        listId = idList;
        udpId = idUdp;
        itemId = idItem;

        if (switcherView == null) {
            switcherView = new LinearLayout(context);
            switcherView.setOrientation(LinearLayout.HORIZONTAL);
            switcherView.addView(makeButton(context, "<", -1));
            switcherView.addView(makeButton(context, ">", 1));
            // Reached only while the buttons are hidden: a tap shows them again.
            switcherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showButtons();
                }
            });

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(switcherView, params);
        }
        showButtons();
    }

    public static void stopSwitcher() {
        handler.removeCallbacks(hideButtons);
        if (switcherView != null) {
            Context context = LazyIPTVApplication.getInstance();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).removeView(switcherView);
            switcherView = null;
        }
    }

    private static Button makeButton(Context context, String text, final int direction) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showButtons();
                step(direction);
            }
        });
        return button;
    }

    private static void showButtons() {
        handler.removeCallbacks(hideButtons);
        if (switcherView == null) return;
        for (int i = 0; i < switcherView.getChildCount(); i++)
            switcherView.getChildAt(i).setVisibility(View.VISIBLE);
        if (LazyIPTVApplication.getInstance().getSettings().channelSwitcherHide)
            handler.postDelayed(hideButtons, HIDE_DELAY);
    }

    /**
     * Plays the item before (-1) or after (1) the current one, wrapping at the ends. An item not in
     * the list (id -1) steps to the first or last item. Items that would open a dialog (the parental
     * password, the VK quality list) are stepped over: no dialog can open over the outside player.
     */
    private static void step(int direction) {
        ArrayList<Long> ids = new ArrayList<>();
        String sql = listType == 2
                ? "SELECT _id, url, parentalcontrol FROM playlist_items WHERE id_bookmark_folder=? ORDER BY name"
                : "SELECT _id, url, parentalcontrol FROM playlist_items WHERE id_playlist=? ORDER BY _id";
        AppSettings settings = LazyIPTVApplication.getInstance().getSettings();
        boolean locked = settings.isParentalLocked() && !settings.isUnlocked();
        Cursor cursor = LazyIPTVApplication.getInstance().getLazyIptvDatabase().database.rawQuery(sql, new String[]{String.valueOf(listId)});
        while (cursor.moveToNext())
            if (!(locked && cursor.getInt(2) == 1) && !StreamPlayer.isVkUrl(cursor.getString(1)))
                ids.add(cursor.getLong(0));
        cursor.close();
        if (ids.isEmpty()) return;

        int index = ids.indexOf(itemId);
        if (index < 0)
            index = direction > 0 ? -1 : 0;
        index = (index + direction + ids.size()) % ids.size();
        itemId = ids.get(index);
        StreamPlayer.playChannelById(LazyIPTVApplication.getInstance(), listType, itemId, udpId);
    }
}
