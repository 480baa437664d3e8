/*
 * Shows the user's bookmark folders and bookmarked playlist channels as a list or a grid, lets the
 * user walk into subfolders and channel groups, and plays, edits or exports what is picked.
 * loadItems and loadGroupItems query the database into BookmarkItem lists whose type code (0 up
 * entry, 1 folder, 2 channel group, 3 channel with a base id, 4 channel without one) drives the
 * row layout in BookmarkAdapter and also the click and popup menu handling. The fragment's items
 * field is the same list object the adapter holds, and replaceItems refills it in place, so both
 * always see the same rows. The current level lives in folderId, inGroup and baseIdChannel, the
 * search text in filterText and the layout in viewMode; all of these go to the instance bundle,
 * and viewMode also goes to shared preferences. setupAdapter needs the list and grid views found
 * in onCreateView, which onActivityCreated guarantees.
 */
package com.seltelor.ipts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.seltelor.upnp.DlnaRendererDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The host activity must be an AppCompatActivity with a support action bar, since loadItems and
 * onActivityCreated cast getActivity() to it; the host may also implement FolderListener to hear
 * folder name changes.
 */
public class BookmarksFragment extends Fragment {

    /**
     * True hides every channel row: loadItems then queries only subfolders, so only folders and
     * the up entry appear.
     */
    private boolean shortMode;
    private LazyIptvDatabase database;
    private TextView alertMessage;
    private int viewMode;
    /**
     * Kept so that onAttach can hand a recreated activity to a pending update and onDestroyView
     * can cancel it.
     */
    PlaylistUpdater updater;
    /**
     * Same list object as the adapter's items; replaceItems refills it, so the grid long-click
     * handler can index it by adapter position.
     */
    private ArrayList<BookmarkItem> items;
    /**
     * True while a channel group (type 2) is open; currentItems, the up entry click and the menu
     * visibility all branch on it.
     */
    private boolean inGroup;
    private long folderId;
    /**
     * Base channel id of the open group; empty when a folder is shown.
     */
    private String baseIdChannel;
    private BookmarkAdapter adapter;
    private ListView listView;
    private GridView gridView;
    /**
     * Lower-cased search text; it must never be null, since loadItems and the menu code call
     * equals on it. Empty means no filtering.
     */
    private String filterText;
    /**
     * True from onCreateOptionsMenu until onPrepareOptionsMenu, so the search view's own callbacks
     * during menu setup do not reload the list.
     */
    private boolean suppressFilter;
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Host activity cast in onAttach, or null when the host does not implement FolderListener.
     */
    private FolderListener subtitleCallback;

    /**
     * Stores the mode in the arguments bundle so onCreate reads it back, also after the system
     * recreates the fragment.
     */
    public static BookmarksFragment newInstance(boolean shortmode) {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        args.putBoolean("short_mode", shortmode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the host show the current folder name, which loadItems sends every time it loads a
     * folder.
     */
    public interface FolderListener {
        void onSubtitleChange(String sub);
    }

    /**
     * One row of the bookmark view. type is 0 for the up entry, 1 for a folder, 2 for a channel
     * group, 3 for a channel with a base id (a lone one in a folder or a member of an open group),
     * 4 for a channel without a base id. id is the folder id for 0 and 1, the member count for 2
     * and the playlist item id for 3 and 4.
     */
    public class BookmarkItem {

        Long id;
        String channelId;
        int type;
        String title;
        String url;
        String logoUrl;
        String playlistName;
        /**
         * Time shift handed to program binding and to openChannelByName.
         */
        int shift;

        boolean parentalControl;

        public BookmarkItem(int type, long id, String channelId, String title, String url, String playlistName, String logoUrl, int shift, boolean parentalControl) {
            this.type = type;
            this.id = id;
            this.channelId = channelId;
            this.title = title;
            this.url = url;
            this.playlistName = playlistName;
            this.logoUrl = logoUrl;
            this.shift = shift;
            this.parentalControl = parentalControl;
        }
    }

    /**
     * Loads the rows of one folder, updates the action bar subtitle and stores folderId as the
     * current folder. Rows come from one UNION query, are filtered by filterText and finally
     * sorted so the up entry comes first, folders next and all channels after them by title.
     */
    public ArrayList<BookmarkItem> loadItems(long folderId) {

        String subtitle = database.getBookmarkFolderName(folderId);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(subtitle);
        if (subtitleCallback!=null)
            subtitleCallback.onSubtitleChange(subtitle);

        this.folderId = folderId;
        // The field is cleared here; the local variable of the same name declared below shadows it
        // for the rest of the method.
        baseIdChannel = "";

        ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();

        // Every SELECT yields eight columns: type, id, name, url, playlist name, icon url, shift
        // and parental flag. This first part lists the direct subfolders of folderId.
        StringBuffer sql = new StringBuffer("SELECT 1 as type, _id as id_folder, name, '' as url, '' as playlist_name,'',0,0 FROM bookmark_folders WHERE id_parent=").append(folderId);
        // In short mode only folders are queried.
        if (!shortMode) {
            // Type 2: base channel ids that more than one bookmark in this folder shares. The id
            // column carries the count and the name column the base id; SQLite fills url_icon and
            // shift from one row of the group.
            sql.append(" UNION SELECT 2, count(*), base_id_channel,'','',url_icon,shift,0 FROM playlist_items WHERE id_bookmark_folder=").append(folderId).append(" AND base_id_channel<>'' GROUP BY base_id_channel HAVING count(*)>1");
            // Type 3: base ids with exactly one bookmark here, so that channel is shown directly
            // instead of as a group of one.
            sql.append(" UNION SELECT 3, pi._id, pi.base_id_channel,pi.url, p.name, pi.url_icon,pi.shift,pi.parentalcontrol FROM playlist_items pi, playlists p WHERE p._id=pi.id_playlist AND pi.id_bookmark_folder=").append(folderId).append(" AND pi.base_id_channel<>'' GROUP BY pi.base_id_channel HAVING count(*)=1");
            // Type 4: bookmarks without a base id, named by their own playlist item name.
            sql.append(" UNION SELECT 4, pi._id, pi.name,pi.url,p.name,pi.url_icon,pi.shift,pi.parentalcontrol FROM playlist_items pi, playlists p WHERE p._id=pi.id_playlist AND pi.id_bookmark_folder=").append(folderId).append(" AND pi.base_id_channel=''");
        }
        // Orders by type, then name column; the comparator below reorders the list anyway and
        // merges types 2 to 4 by title.
        sql.append(" ORDER BY 1,3");

        String name;
        String baseIdChannel;

        // The up entry is only added below the root folder 0; its id is the current folder, and
        // clicking it moves to this folder's parent.
        if (folderId > 0) {
            items.add(new BookmarkItem(0, folderId, "", "[ ... ]", "", "", "", 0, false));
        }

        // For an empty result moveToFirst fails, isAfterLast is then true and the loop body never
        // runs.
        Cursor c = database.database.rawQuery(sql.toString(), null);
        c.moveToFirst();

        while (!c.isAfterLast()) {

            // Group and grouped channel rows hold a base id in column 2; their display name comes
            // from the channel info lookup, and the base id is kept for program lookup and for
            // loading the group.
            if ((c.getInt(0) == 2) || (c.getInt(0) == 3)) {
                name = LazyIPTVApplication.getInstance().getChannelInfo().getChannelName(c.getString(2));
                baseIdChannel = c.getString(2);
            } else {
                name = c.getString(2);
                baseIdChannel = "";
            }
           /*** добавляем в избранное ***/
            if (filterText.equals("") || c.getInt(0) < 2  || (!filterText.equals("") && (name.toLowerCase().contains(filterText)))) {
                // Reached for folders always, and for channels only when no filter is set or their
                // lower-cased name contains it; with filter "news" a folder "Sport" stays and a
                // channel "Movies HD" is dropped. Column 7 equal to 1 marks parental control, and
                // the playlist name passes through AppUtils.truncate with 14.
                BookmarkItem item = new BookmarkItem(c.getInt(0), c.getLong(1), baseIdChannel, name, c.getString(3), AppUtils.truncate(c.getString(4),14), c.getString(5), c.getInt(6), c.getInt(7) == 1);
                items.add(item);
            }
            c.moveToNext();
        }
        c.close();

        // The up entry counts as a row, so the empty message only appears at the root when no row
        // is left.
        setEmptyAlert(items.size() == 0);

        // Raw Comparator over the BookmarkItem rows; the cast in compare relies on the list
        // holding nothing else.
        Collections.sort(items, new Comparator() {

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareItems((BookmarkItem) obj1, (BookmarkItem) obj2);
            }

            // Up entry first, folders second, then title order by String.compareTo, which is case
            // sensitive: "Zed" sorts before "abc".
            public int compareItems(BookmarkItem item1, BookmarkItem item2) {
                if (item1.type == 0) return -1;
                if (item2.type == 0) return 1;
                if ((item1.type == 1) && (item2.type !=1)) return -1;
                if ((item1.type != 1) && (item2.type == 1)) return 1;
                return item1.title.compareTo(item2.title);
            }
        });
        return items;
    }

    /**
     * Loads the members of one channel group: every bookmark in folderId with the given base id,
     * each as a type 3 row with its full playlist name, after an up entry. Stores folderId and
     * baseIdChannel so currentItems and the saved state can rebuild the group.
     */
    public ArrayList<BookmarkItem> loadGroupItems(long folderId, String baseIdChannel) {

        this.folderId = folderId;
        this.baseIdChannel=baseIdChannel;

        ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();

        // Only the base id is bound as a ? parameter; rows come ordered by item name.
        StringBuffer sql = new StringBuffer("SELECT pi.name,pi.url, p.name,pi._id,pi.url_icon,pi.shift, pi.parentalcontrol FROM playlist_items pi, playlists p WHERE p._id=pi.id_playlist AND id_bookmark_folder=").append(folderId).append(" AND pi.base_id_channel=? ");
        sql.append(" ORDER BY 1");

        // The up entry is always present here, so setEmptyAlert below never shows the message for
        // a group.
        items.add(new BookmarkItem(0, folderId, "", "[ ... ]", "", "", "", 0, false));

        Cursor c = database.database.rawQuery(sql.toString(), new String[]{String.valueOf(baseIdChannel)});
        c.moveToFirst();

        while (!c.isAfterLast()) {
            /*** добавляем в избранное ***/
            BookmarkItem item = new BookmarkItem(3, c.getLong(3), baseIdChannel, c.getString(0), c.getString(1), c.getString(2), c.getString(4), c.getInt(5),c.getInt(6)==1);
            items.add(item);
            c.moveToNext();
        }
        c.close();

        setEmptyAlert(items.size()==0);

        Collections.sort(items, new Comparator() {

            @Override
            public int compare(Object obj1, Object obj2) {
                return compareItems((BookmarkItem) obj1, (BookmarkItem) obj2);
            }

            // Same ordering as in loadItems without the folder rule, since a group holds no
            // folders.
            public int compareItems(BookmarkItem item1, BookmarkItem item2) {
                if (item1.type == 0) return -1;
                if (item2.type == 0) return 1;
                return item1.title.compareTo(item2.title);
            }
        });

        return items;
    }

    /**
     * Builds the adapter over the current level and one click handler, then attaches both through
     * applyViewMode. Needs the views from onCreateView and an attached activity.
     */
    public void setupAdapter() {

        // Assigned before the adapter is built so the fragment and the adapter share this list
        // object.
        items = currentItems();
        adapter = new BookmarkAdapter(getActivity(), items, viewMode);

        // One handler serves both list and grid. It clears filterText first, so every navigation
        // shows unfiltered rows.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookmarkItem item = adapter.getItemAt(position);
                filterText = "";
                switch (item.type) {
                    case 0:
                        // Since filterText was just cleared, only inGroup decides: from a group
                        // the up entry returns to the same folder, otherwise it goes to the parent
                        // that getBookmarkFolderParent returns.
                        if (inGroup && filterText.equals("")) {
                            inGroup = false;
                            adapter.replaceItems(loadItems(folderId));
                        } else {
                            adapter.replaceItems(loadItems(database.getBookmarkFolderParent(folderId)));
                        }
                        // Rebuilds the options menu so search and add folder match the new level
                        // in onPrepareOptionsMenu.
                        getActivity().invalidateOptionsMenu();
                        break;
                    case 1:
                        getActivity().invalidateOptionsMenu();
                        adapter.replaceItems(loadItems(item.id));
                        break;
                    case 2:
                        // inGroup is set before loadGroupItems so that later refreshes through
                        // currentItems reload the group.
                        inGroup = true;
                        getActivity().invalidateOptionsMenu();
                        adapter.replaceItems(loadGroupItems(folderId, item.channelId));
                        break;
                    // Channel rows play the playlist item by id with the default UDP id. If
                    // needUpdate reports the item's playlist as due, a PlaylistUpdater runs first
                    // and its callback plays and refreshes; the updater stays in the field for
                    // reattachment and cancel.
                    case 4:case 3:
                    if (!LazyIPTVApplication.getInstance().getLazyIptvDatabase().needUpdate(item.id)) {
                        StreamPlayer.playChannelById(getActivity(), 2, item.id, LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId());
                    } else {
                        updater = new PlaylistUpdater(getActivity(), item.id, new PlaylistUpdater.UpdateListener() {
                            @Override
                            public void onUpdateFinished(boolean error, long itemId) {
                                // Plays by the item id the updater hands back rather than by
                                // item.id.
                                StreamPlayer.playChannelById(getActivity(), 2, Long.valueOf(itemId), LazyIPTVApplication.getInstance().getLazyIptvDatabase().getDefaultUdpId());
                                refresh();
                            }
                        });
                    }
                    break;
                }
            }
        };

        applyViewMode();
    }

    /**
     * Called from the search view; lower-cases the text and reloads the current folder. The
     * adapter from setupAdapter must already exist.
     */
    public void setFilter(String filterText) {
        this.filterText = filterText.toLowerCase();
        adapter.replaceItems(loadItems(folderId));
    }

    /**
     * Shows the list for viewMode 1 or the grid for 2 and 3, detaches the adapter from the hidden
     * view, then stores the mode in preferences. Any other value only refreshes the menu and
     * stores it. It does not change the adapter's layoutMode; callers set that first.
     */
    public void applyViewMode() {

        switch (viewMode) {
            case 1:
                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                gridView.setAdapter(null);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(itemClickListener);
                // Keypad navigation for list rows: right clicks the selected row's submenu button
                // and left clicks its logo. Only key-down events act, so one press does not fire
                // twice.
                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN)
                            return false;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_RIGHT:
                                // getChildAt counts visible children only, so the selected
                                // position is offset by the first visible one; with row 12
                                // selected and row 10 at the top this is child 2.
                                View submenu = ((ListView) v).getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()).findViewById(R.id.submenu);
                                if (submenu != null) {
                                    submenu.performClick();
                                    return true;
                                }
                                break;
                            case KeyEvent.KEYCODE_DPAD_LEFT:
                                View logo = ((ListView) v).getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition()).findViewById(R.id.logo);
                                if (logo != null) {
                                    logo.performClick();
                                    return true;
                                }
                                break;
                        }
                        return false;
                    }
                });
                break;
            // Both grid modes share the GridView and differ only in the column count read from
            // integer resources.
            case 2:
            case 3:
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                listView.setAdapter(null);
                if (viewMode == 2) {
                    gridView.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistSmall));
                } else {
                    gridView.setNumColumns(getResources().getInteger(R.integer.numThumbsPlaylistBig));
                }
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(itemClickListener);
                // A grid cell has no submenu button, so a long press opens the popup; the tv
                // program entry is offered when a current program exists for the row's base id at
                // the present time in the default source.
                gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                        TvProgramDatabase programDatabase = LazyIPTVApplication.getInstance().getProgramManager();
                        TvProgramDatabase.ProgramInfo info = programDatabase.getCurrentProgram(Long.valueOf(System.currentTimeMillis()), Long.valueOf(programDatabase.getDefaultSourceId()), items.get(pos).channelId, 0);
                        adapter.showPopupMenu(pos, info != null, v);
                        return true;
                    }
                });
                gridView.setDrawSelectorOnTop(true);
                break;
        }

        // Invalidating recreates the menu, so onCreateOptionsMenu moves the check mark to the new
        // mode.
        getActivity().invalidateOptionsMenu();

        // Saved with commit, which writes synchronously; onCreate reads this key for a fresh
        // fragment with default 1.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt("bookmark_modeview", viewMode);
        editor.commit();

    }

    /**
     * Toggles the bookmarks_alert text set in onCreateView.
     */
    public void setEmptyAlert(boolean visible) {
        if (visible) {
            alertMessage.setVisibility(View.VISIBLE);
        } else {
            alertMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Reloads whatever level is open, folder or group, for example after an edit from the popup
     * menu or on resume.
     */
    public void refresh() {
        adapter.replaceItems(currentItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the fragment's shared item list; getView builds one of three row layouts by
     * layoutMode, and showPopupMenu offers actions by item type. Program, logo and letter binding
     * is delegated to the application's bindProgram, setLogo and setLetterLogo.
     */
    public class BookmarkAdapter extends ArrayAdapter {
        Context context;
        ArrayList<BookmarkItem> items;
        LayoutInflater inflater;
        /**
         * Starts at 3, but the constructor always overwrites it.
         */
        int layoutMode = 3;
        long selectedId;
        /**
         * Program source used when binding current programs; read once, so a changed source only
         * shows with a new adapter.
         */
        long defaultSourceId;
        /**
         * clickableIcon setting, read once at construction and passed to bindProgram.
         */
        boolean showLogos;
        /**
         * The parental icon shows only when parental control is enabled and the item carries its
         * flag.
         */
        boolean showParental;
        TvProgramDatabase programDatabase;

        public BookmarkAdapter(Context context, ArrayList<BookmarkItem> items, int layoutMode) {
            // Passing the same list to ArrayAdapter keeps its count in step with items after
            // replaceItems.
            super(context, 0, items);
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            selectedId = 0;
            programDatabase = LazyIPTVApplication.getInstance().getProgramManager();
            defaultSourceId = programDatabase.getDefaultSourceId();
            this.layoutMode = layoutMode;
            showLogos = LazyIPTVApplication.getInstance().getSettings().clickableIcon;
            showParental = LazyIPTVApplication.getInstance().getSettings().isParentalEnabled();
        }

        public void setLayoutMode(int value) {
            layoutMode = value;
        }

        /**
         * Copies into the existing list instead of swapping the reference, since ArrayAdapter and
         * the fragment hold the same list. The argument must be a different list, because clearing
         * first would otherwise empty both.
         */
        public void replaceItems(ArrayList<BookmarkItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Caches the child views of a recycled row; fields a layout lacks stay null, such as
         * submenu outside the list layout.
         */
        public class BookmarkViewHolder {
            ImageView logo;
            ImageView folderIcon;
            TextView firstLetter;
            TextView name;
            TextView playlist;
            TextView tvProgram;
            MultiProgress progress;
            ImageButton submenu;
            TextView count;
            ImageView parentalControl;
        }

        public BookmarkItem getItemAt(int position) {
            return items.get(position);
        }

        /**
         * Builds the popup for one row, anchored at button. currentTvProgram decides the tv
         * program entry for group and grouped channel rows, and only while the program manager is
         * not suspended. Menu actions work on the captured item and the fragment's folderId.
         */
        public void showPopupMenu(final int position, boolean currentTvProgram, View button) {

            final BookmarkItem item = getItemAt(position);

            PopupMenu popup = new PopupMenu(context, button);
            Menu popupMenu = popup.getMenu();
            popup.getMenuInflater().inflate(R.menu.popup_bookmarks, popupMenu);

            MenuItem tvprogram = popupMenu.findItem(R.id.im_tvprogram);
            MenuItem dlna = popupMenu.findItem(R.id.im_dlna);
            MenuItem folderRename = popupMenu.findItem(R.id.im_folder_rename);
            MenuItem folderDelete = popupMenu.findItem(R.id.im_folder_delete);
            MenuItem bookmarkDelete = popupMenu.findItem(R.id.im_bookmark_delete);
            MenuItem groupDelete = popupMenu.findItem(R.id.im_group_delete);


            /*** включаем пункты меню в зависимости от типа элемента ***/
            switch (item.type) {
                // Only folders get rename and delete; this switch leaves the up entry without any
                // entry it turns on.
                case 1:
                    folderRename.setVisible(true);
                    folderDelete.setVisible(true);
                    break;
                case 2:
                    if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
                        tvprogram.setVisible(currentTvProgram);
                    }
                    groupDelete.setVisible(true);
                    break;
                case 3:
                    if (!LazyIPTVApplication.getInstance().getProgramManager().isSuspended()) {
                        tvprogram.setVisible(currentTvProgram);
                    }
                    bookmarkDelete.setVisible(true);
                    // DLNA is offered only for URLs that Channel.isStreamUrl accepts.
                    if (Channel.isStreamUrl(item.url))
                        dlna.setVisible(true);
                    break;
                case 4:
                    bookmarkDelete.setVisible(true);
                    if (Channel.isStreamUrl(item.url))
                        dlna.setVisible(true);
                    break;
            }

            /***  Обработчик для пунктов меню ***/

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item1) {
                    switch (item1.getItemId()) {
                        case R.id.im_group_delete:
                            // The group's items in this folder get folder -1, which takes an item
                            // out of every listing that selects by a folder id.
                            database.database.execSQL("UPDATE playlist_items SET id_bookmark_folder=-1 WHERE base_id_channel=? AND id_bookmark_folder=?", new Object[]{item.channelId, folderId});
                            refresh();
                            break;
                        case R.id.im_bookmark_delete:
                            // A single bookmark leaves its folder the same way, through
                            // setItemBookmarkFolder with -1.
                            database.setItemBookmarkFolder(item.id.longValue(), -1L);
                            refresh();
                            break;
                        case R.id.im_folder_rename:
                            // Pre-filled with the current folder name; an empty answer shows a
                            // toast and changes nothing.
                            DialogUtils.showValueInputDialog(getActivity(), item.title, R.string.folder, R.string.rename_folder, R.string.rename, new DialogUtils.ValueCallback() {
                                @Override
                                public void onValueChosen(String value) {

                                    if (!value.equals("")) {
                                        database.database.execSQL("UPDATE bookmark_folders SET name=? WHERE _id=" + item.id, new Object[]{value});
                                        refresh();
                                    } else {
                                        AppUtils.showToastResId(R.string.empty_folder, getActivity());
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            break;
                        case R.id.im_folder_delete:
                            // The folder row is deleted first, then its direct bookmarks are moved
                            // to folder -1 and its subfolders up into this folder.
                            database.database.execSQL("DELETE FROM bookmark_folders WHERE _id=" + item.id);
                            // folderId is the folder on screen, which is the deleted folder's
                            // parent, so its subfolders move up one level and keep their own
                            // bookmarks.
                            database.database.execSQL("UPDATE bookmark_folders SET id_parent=? WHERE id_parent=?", new Object[]{folderId, item.id});
                            database.database.execSQL("UPDATE playlist_items SET id_bookmark_folder=-1 WHERE id_bookmark_folder="+item.id);
                            refresh();
                            break;
                        case R.id.im_playwith:
                            // The parental check runs before the URL goes to the chosen player;
                            // the last argument is true when StreamPlayer.isPlayableUrl rejects
                            // the URL.
                            DialogUtils.checkParentalAccess(context, item.parentalControl, new DialogUtils.AccessCallback() {
                                @Override
                                public void onAllowed() {
                                    StreamPlayer.playWithIntent(context, item.url, false, !StreamPlayer.isPlayableUrl(item.url));
                                }

                                @Override
                                public void onDenied() {

                                }
                            });
                            break;
                        case R.id.im_dlna:
                            new DlnaRendererDialog(getActivity(), "", item.title, item.logoUrl, item.url);
                            break;
                        case R.id.im_tvprogram:
                            // Opens the channel by base id and time shift in the default program
                            // source.
                            LazyIPTVApplication.getInstance().openChannelByName(Long.valueOf(LazyIPTVApplication.getInstance().getProgramManager().getDefaultSourceId()), item.channelId, item.shift);
                            break;
                    }
                    // Returns true for every id, handled or not.
                    return true;
                }
            });
            popup.show();
        }

        /**
         * Returns the BookmarkItem at position, the same as getItemAt.
         */
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public View getView(final int position, View convertview, ViewGroup parent) {
            View view = convertview;

            // Any layoutMode other than 1 to 3 returns convertview unchanged.
            switch (layoutMode) {
                case 1:
                    view = getListRowView(position, view, parent);
                    break;
                case 2:
                    view = getSmallGridView(position, view, parent);
                    break;
                case 3:
                    view = getBigGridView(position, view, parent);
                    break;
            }

            return view;

        }

        /**
         * Big grid cell: folders show a folder icon and name; groups show the member count and
         * current program; type 3 adds the playlist name with a bullet; type 4 shows a letter logo
         * and playlist name without program. Cells are recycled across types, so each branch sets
         * the visibility of the widgets it controls.
         */
        public View getBigGridView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            BookmarkViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_bookmark_grid_big, parent, false);
                holder = new BookmarkViewHolder();
                holder.logo = (ImageView) view.findViewById(R.id.logo);
                holder.folderIcon = (ImageView) view.findViewById(R.id.folder);
                holder.firstLetter = (TextView) view.findViewById(R.id.firstletter);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.tvProgram = (TextView) view.findViewById(R.id.tvprogram);
                holder.progress = (MultiProgress) view.findViewById(R.id.progress);
                holder.parentalControl = (ImageView) view.findViewById(R.id.parentalcontrol);
                holder.playlist = (TextView) view.findViewById(R.id.playlist);
                view.setTag(holder);
            } else {
                holder = (BookmarkViewHolder) view.getTag();
            }

            BookmarkItem item = getItemAt(position);
            holder.name.setText(item.title);

            switch (item.type) {
                case 0:
                case 1:
                    /*** это папки - заполняем названиями и скрываем ненужное ***/
                    holder.tvProgram.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.VISIBLE);
                    holder.logo.setVisibility(View.GONE);
                    holder.firstLetter.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    break;
                case 2:
                    /*** группа каналов - заполняем текущими телепередачами и скрываем ненужное ***/
                    holder.count.setVisibility(View.VISIBLE);
                    holder.count.setText(item.id.toString());
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    // For groups the logo, letter, program text and progress are handed to
                    // bindProgram together with the base id and the group's icon url.
                    LazyIPTVApplication.getInstance().bindProgram(holder.name, holder.tvProgram, holder.progress, holder.firstLetter, holder.logo, item.channelId, defaultSourceId, item.title, item.title, item.logoUrl, item.shift, showLogos);
                    break;
                case 3:            /*** канал плейлиста - заполняем текущими телепередачами и скрываем ненужное ***/
                    holder.count.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText("• "+item.playlistName);
                    LazyIPTVApplication.getInstance().bindProgram(holder.name, holder.tvProgram, holder.progress, holder.firstLetter, holder.logo, item.channelId, defaultSourceId, item.title, item.title, item.logoUrl, item.shift, showLogos);
                    break;
                case 4:            /*** канал плейлиста без телепрограммы - скрываем ненужное ***/
                    LazyIPTVApplication.getInstance().setLetterLogo(holder.firstLetter, holder.logo, item.title);
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.GONE);
                    holder.tvProgram.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText("• "+item.playlistName);
                    break;
            }

            // Set for every type, since a recycled cell may still show another item's icon.
            holder.parentalControl.setVisibility(item.parentalControl && showParental ? View.VISIBLE : View.GONE);

            ViewHelper.applyFontByTag(view);
            return view;
        }

        /**
         * Small grid cell: name and logo only, plus the count for groups. A group's logo is looked
         * up from its base id with an empty logo url, while channels pass their own icon url.
         */
        public View getSmallGridView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;
            BookmarkViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_bookmark_grid_small, parent, false);
                holder = new BookmarkViewHolder();
                holder.logo = (ImageView) view.findViewById(R.id.logo);
                holder.firstLetter = (TextView) view.findViewById(R.id.firstletter);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.folderIcon = (ImageView) view.findViewById(R.id.folder);
                holder.parentalControl = (ImageView) view.findViewById(R.id.parentalcontrol);
                view.setTag(holder);
            } else {
                holder = (BookmarkViewHolder) view.getTag();
            }

           BookmarkItem item = getItemAt(position);
            holder.name.setText(item.title);

            /** для папок скрываем логотипы, для каналов и групп показываем **/
            switch (item.type) {
                case 0:
                case 1:
                    holder.logo.setVisibility(View.GONE);
                    holder.firstLetter.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.VISIBLE);
                    holder.count.setText(item.id.toString());
                    holder.folderIcon.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().setLogo(holder.firstLetter, holder.logo, item.title, item.channelId, "");
                    break;
                case 4:
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().setLogo(holder.firstLetter, holder.logo, item.title, item.channelId, item.logoUrl);
                    break;
                case 3:
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().setLogo(holder.firstLetter, holder.logo, item.title, item.channelId, item.logoUrl);
                    break;
            }

            holder.parentalControl.setVisibility(item.parentalControl && showParental ? View.VISIBLE : View.GONE);

            ViewHelper.applyFontByTag(view);
            return view;
        }

        /**
         * List row: like the big grid but with the submenu button, hidden only on the up entry,
         * and the playlist name shown without a bullet.
         */
        public View getListRowView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            BookmarkViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.item_bookmark_list, parent, false);
                holder = new BookmarkViewHolder();
                holder.logo = (ImageView) view.findViewById(R.id.logo);
                holder.folderIcon = (ImageView) view.findViewById(R.id.folder);
                holder.firstLetter = (TextView) view.findViewById(R.id.firstletter);
                holder.count = (TextView) view.findViewById(R.id.count);
                holder.name = (TextView) view.findViewById(R.id.title);
                holder.playlist = (TextView) view.findViewById(R.id.playlist);
                holder.tvProgram = (TextView) view.findViewById(R.id.tvprogram);
                holder.progress = (MultiProgress) view.findViewById(R.id.multiprogress);
                holder.submenu = (ImageButton) view.findViewById(R.id.submenu);
                holder.parentalControl = (ImageView) view.findViewById(R.id.parentalcontrol);
                view.setTag(holder);
            } else {
                holder = (BookmarkViewHolder) view.getTag();
            }

            BookmarkItem item = getItemAt(position);
            holder.name.setText(item.title);

            switch (item.type) {
                case 0:
                    /*** это переход в родительскую папку - заполняем названием и скрываем логотипы, иконки и телепрограмму ***/
                    holder.tvProgram.setVisibility(View.GONE);
                    // The up entry has no popup actions, so its button is hidden.
                    holder.submenu.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.GONE);
                    holder.firstLetter.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    break;
                case 1:
                    /*** это обычная папка - заполняем названиями и скрываем логотипы, иконки и телепрограмму ***/
                    holder.tvProgram.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.GONE);
                    holder.firstLetter.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    holder.count.setVisibility(View.GONE);
                    holder.folderIcon.setVisibility(View.VISIBLE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    break;
                case 2:
                    /*** это группа каналов - заполняем телепрограмму и скрываем иконку папки ***/
                    holder.count.setVisibility(View.VISIBLE);
                    holder.count.setText(item.id.toString());
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.playlist.setVisibility(View.GONE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    LazyIPTVApplication.getInstance().bindProgram(holder.name, holder.tvProgram, holder.progress, holder.firstLetter, holder.logo, item.channelId, defaultSourceId, item.title, item.title, item.logoUrl, item.shift, showLogos);
                    break;
                case 3:
                    /*** это канал - заполняем телепрограмму и скрываем иконку папки ***/
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText(item.playlistName);
                    holder.count.setVisibility(View.GONE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    holder.folderIcon.setVisibility(View.GONE);
                    LazyIPTVApplication.getInstance().bindProgram(holder.name, holder.tvProgram, holder.progress, holder.firstLetter, holder.logo, item.channelId, defaultSourceId, item.title, item.title, item.logoUrl, item.shift, showLogos);
                    break;
                case 4:
                    /*** это обычный канал - скрываем телепрограмму и иконку папки ***/
                    holder.playlist.setVisibility(View.VISIBLE);
                    holder.playlist.setText(item.playlistName);
                    LazyIPTVApplication.getInstance().setLetterLogo(holder.firstLetter, holder.logo, item.title);
                    holder.folderIcon.setVisibility(View.GONE);
                    holder.logo.setVisibility(View.VISIBLE);
                    holder.count.setVisibility(View.GONE);
                    holder.tvProgram.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                    holder.submenu.setVisibility(View.VISIBLE);
                    break;
            }
            holder.parentalControl.setVisibility(item.parentalControl && showParental ? View.VISIBLE : View.GONE);
            /*** задаем обработчик для кнопки sub-menu ***/
            final BookmarkViewHolder rowHolder = holder;
            // Set on every bind so a recycled row opens the menu for its current position; a
            // visible program line stands in for whether a current program exists.
            holder.submenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopupMenu(position, rowHolder.tvProgram.getVisibility() == View.VISIBLE, rowHolder.submenu);
                }
            });
            ViewHelper.applyFontByTag(view);
            return view;

        }
    }

    /**
     * Picks the open level: the group when inGroup is set, otherwise the folder in folderId.
     */
    public ArrayList<BookmarkItem> currentItems() {

        if (inGroup) {
            return loadGroupItems(folderId, baseIdChannel);
        } else {
            return loadItems(folderId);
        }
    }

    public long getFolderId(){
        return folderId;
    }

    /**
     * Runs setupAdapter once the activity and the fragment's views exist; the title is set here
     * and loadItems sets the subtitle.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.bookmark);
        setupAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Request 212 exports all bookmarks and 211 the current folder, to the path returned in
        // the "path" extra. The chooser index maps to format code index + 1, so m3u gives 1 and
        // xspf gives 2.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 212:
                    try {
                        String[] values = new String[]{"m3u", "xspf"};
                        DialogUtils.showArrayChooser(getActivity(), getResources().getString(R.string.export_format), values, new DialogUtils.SelectionCallback() {
                            @Override
                            public void onSelected(Long chosenId) {
                                try {
                                    // Failures inside the chooser callback are printed and shown
                                    // as a toast instead of being thrown.
                                    PlaylistExporter.exportBookmarks(getActivity(), data.getStringExtra("path"), (int) (chosenId.longValue() + 1L));
                                    AppUtils.showToastResId(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppUtils.showToastResId(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToastResId(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                    }
                    break;
                case 211:
                    try {
                        String[] values = new String[]{"m3u", "xspf"};
                        DialogUtils.showArrayChooser(getActivity(), getResources().getString(R.string.export_format), values, new DialogUtils.SelectionCallback() {
                            @Override
                            public void onSelected(Long chosenId) {
                                try {
                                    // Reads folderId when the format is chosen, so the folder on
                                    // screen at that moment is exported.
                                    PlaylistExporter.exportBookmarkFolder(getActivity(), data.getStringExtra("path"), folderId, (int) (chosenId.longValue() + 1L));
                                    AppUtils.showToastResId(R.string.process_ok, LazyIPTVApplication.getInstance().getApplicationContext());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppUtils.showToastResId(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToastResId(R.string.error, LazyIPTVApplication.getInstance().getApplicationContext());
                    }
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With setRetainInstance the fragment and a running updater outlive the activity; the
        // updater gets the new activity here.
        if (updater!=null) {
            updater.attachActivity(activity);
        }
        // A host that does not implement FolderListener leaves subtitleCallback null, and
        // loadItems then skips the callback.
        try {
            subtitleCallback = (FolderListener) activity;
        } catch (ClassCastException e) {
            subtitleCallback = null;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null unless the fragment was built through newInstance, so it must be
        // created there.
        shortMode = getArguments().getBoolean("short_mode");
        database = LazyIPTVApplication.getInstance().getLazyIptvDatabase();

        // A saved bundle restores level, filter and mode; a fresh start opens root folder 0
        // unfiltered with the mode last stored in preferences.
        if (savedInstanceState != null) {
            folderId = savedInstanceState.getLong("id_folder");
            baseIdChannel = savedInstanceState.getString("base_id_channel");
            filterText = savedInstanceState.getString("filter_str");
            inGroup = savedInstanceState.getBoolean("flag_ingroup");
            viewMode = savedInstanceState.getInt("modeview");
        } else {
            folderId = 0;
            baseIdChannel="";
            filterText="";
            inGroup = false;
            viewMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("bookmark_modeview", 1);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_bookmarks, menu);
        // Set before the search view is configured so the listeners below ignore changes made
        // while restoring; onPrepareOptionsMenu clears it.
        suppressFilter = true;

        final MenuItem item = menu.findItem(R.id.im_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setQueryHint(getResources().getString(R.string.search_channel));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String value) {
                if (!suppressFilter)
                    setFilter(value);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (!suppressFilter)
                    setFilter(newText);
                return true;
            }

        });

        // Collapsing the search view clears the filter and reloads the folder, unless suppressed.
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item1) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item1) {
                if (!suppressFilter)
                    setFilter("");
                return true;
            }
        });

        // Runs on every menu rebuild, so the check mark follows mode changes.
        switch (viewMode) {
            case 1:
                menu.findItem(R.id.im_modeview_list).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.im_modeview_gridsmall).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.im_modeview_gridbig).setChecked(true);
                break;
        }

        /*** восстанавливаем строку поиска ***/
        if (!filterText.equals("")) {
            // Restores the query without submitting; the change callback it triggers is ignored
            // because suppressFilter is still true.
            item.expandActionView();
            searchView.setQuery(filterText, false);
            searchView.clearFocus();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance survives configuration changes, keeping level, filter, adapter and updater.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        gridView = (GridView) view.findViewById(R.id.grid);
        alertMessage = (TextView) view.findViewById(R.id.alertMessage);
        alertMessage.setText(R.string.bookmarks_alert);
        ViewHelper.applyFontByTag(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (updater!=null && !getActivity().isChangingConfigurations()) {
            // A pending playlist update is cancelled when the view goes away for good, so its
            // callback cannot play into a dead screen; a rotation keeps it for the new activity.
            updater.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // New folders go under the current folder and the folder list is reloaded; the name is
            // trimmed and an empty one shows a toast.
            case R.id.im_addfolder:
                DialogUtils.showValueInputDialog(getActivity(), "", R.string.folder, R.string.add_folder, R.string.create, new DialogUtils.ValueCallback() {
                    @Override
                    public void onValueChosen(String value) {
                        value = value.trim();
                        if (!value.equals("")) {
                            database.insertBookmarkFolder(value, folderId);
                            adapter.replaceItems(loadItems(folderId));
                        } else {
                            AppUtils.showToastResId(R.string.incorrect_folder, getActivity());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            // Each mode entry sets the adapter's layout before applyViewMode attaches it, so
            // rebuilt rows use the new layout.
            case R.id.im_modeview_list:
                viewMode = 1;
                adapter.setLayoutMode(viewMode);
                applyViewMode();
                return true;
            case R.id.im_modeview_gridsmall:
                viewMode = 2;
                adapter.setLayoutMode(viewMode);
                applyViewMode();
                return true;
            case R.id.im_modeview_gridbig:
                viewMode = 3;
                adapter.setLayoutMode(viewMode);
                applyViewMode();
                return true;
            case R.id.im_exportall:
                // The file chooser's result comes back in onActivityResult with this request code.
                Intent intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                intent.putExtra("title", getResources().getString(R.string.export_bookmark_all));
                intent.putExtra("action", getResources().getString(R.string.doit));
                startActivityForResult(intent, 212);
                return true;
            case R.id.im_exportfolder:
                intent = new Intent(LazyIPTVApplication.getInstance().getApplicationContext(), ActivitySelectFile.class);
                intent.putExtra("title", getResources().getString(R.string.export_bookmark_folder));
                intent.putExtra("action", getResources().getString(R.string.doit));
                startActivityForResult(intent, 211);
                return true;
        }

        // Unhandled ids, and the add folder entry after its dialog opens, return false.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each menu rebuild; search and add folder are hidden inside a group.
        MenuItem quickSearch = menu.findItem(R.id.im_search);
        MenuItem addFolder = menu.findItem(R.id.im_addfolder);

        /*** управляем показом поиска и добавления папки ***/
        quickSearch.setVisible(!inGroup);
        addFolder.setVisible(!inGroup);
        // An empty filter collapses the search view while suppressFilter is still true, so the
        // collapse listener does not reload; the flag is released right after.
        if (filterText.equals("")) quickSearch.collapseActionView();
        suppressFilter = false;
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        /*** останавливаем переключение каналов ***/
        ChannelSwitcher.stopSwitcher();
        // Reloads on every resume; the adapter already exists, since onActivityCreated ran before.
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        /*** сохраняем состояние фрагмента ***/
        outState.putLong("id_folder", folderId);
        // Keys match those read back in onCreate.
        outState.putString("base_id_channel", baseIdChannel);
        outState.putString("filter_str", filterText);
        outState.putBoolean("flag_ingroup", inGroup);
        outState.putInt("modeview", viewMode);
    }
}
