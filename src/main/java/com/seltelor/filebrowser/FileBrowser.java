/*
 * Keeps a browsable listing for a list UI: either the storage roots or the contents of one
 * directory. Callers fill the roots with loadRoots, addRoot or addDefaultRoots and then call
 * refresh or select. A null currentDir means the listing shows the roots. Otherwise refresh builds
 * "." and ".." entries, then readable, non-hidden folders and, in mode 1, files that pass the
 * extension filter. select moves currentDir according to the tapped item's type, tells the
 * listener and refreshes. refresh edits items in place, so a list taken from getItems stays
 * current until reset replaces it.
 */
package com.seltelor.filebrowser;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.seltelor.ipts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class FileBrowser {

    private Context context;
    /**
     * Only the value 1 is checked, in refresh; any other value lists folders only.
     */
    public int mode; /* 1 - files are listed as well as folders */

    /**
     * Root entries are type 3 and their name is the full storage path, while entries inside a
     * directory hold only the child's own name.
     */
    private ArrayList<FileItem> items, rootItems;
    private HashSet<String> extensionFilter;
    /**
     * Null selects the root view; it is built by appending names, so its path is exactly the root
     * path plus each folder picked since.
     */
    private File currentDir;

    private OnFileActionListener listener;

    /* Icons */
    private Integer folderIcon, rootIcon, parentIcon, sdcardIcon, usbIcon, fileIcon;

    public FileBrowser(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        reset();
    }

    /**
     * Exact string match against the root entries' names, with no normalisation; for example, a
     * root "/mnt" matches only if getPath returns "/mnt" itself.
     */
    private boolean isRootPath(File path) {
        String ps = path.getPath();
        for (FileItem fi : rootItems) {
            if (fi.getName().equals(ps))
                return true;
        }
        return false;
    }

    /**
     * Swaps the external storage path for a localized label; every other path is shown unchanged.
     */
    private String displayName(String dn) {
        if (dn.equals(Environment.getExternalStorageDirectory().getPath()))
            return context.getResources().getString(R.string.filebrowser_externalstorage);
        else
            return dn;
    }

    /**
     * Substring test on the whole path, so "/storage/udisk1" or any path containing "usb" gets the
     * USB icon and everything else gets the SD card icon.
     */
    private Integer iconFor(String path) {
        if (path.contains("usb") || path.contains("/udis"))
            return usbIcon;
        else
            return sdcardIcon;
    }

    /**
     * Text after the last dot, or "" when there is none; "a.tar.gz" gives "gz" and "name." gives
     * "". The filter compares this case-sensitively, so "PDF" does not match "pdf".
     */
    private String getExtension(String filename) {
        String extension = "";
        try {
            int i = filename.lastIndexOf('.');
            if (i > -1) extension = filename.substring(i + 1);
        } catch (Exception e) { e.printStackTrace(); }
        return extension;
    }

    /**
     * The constructor relies on this to set the icons. reset also drops the listener and replaces
     * the items list object, so an adapter holding the old list no longer sees later refreshes.
     */
    public void reset() {
        this.items = new ArrayList<>();
        this.rootItems = new ArrayList<>();
        this.extensionFilter = new HashSet<>();
        this.currentDir = null;
        this.listener = null;

        folderIcon = R.drawable.ic_filebrowser_folder;
        rootIcon = R.drawable.ic_filebrowser_root;
        parentIcon = R.drawable.ic_filebrowser_parent;
        sdcardIcon = R.drawable.ic_filebrowser_sdcard;
        usbIcon = R.drawable.ic_filebrowser_usb;
        // With no file icon, the adapter hides the icon view for file rows.
        fileIcon = null;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setListener(OnFileActionListener l) { listener = l; }

    /**
     * Type codes: 1 jumps to the roots, 2 goes up, 3 enters a folder, 4 opens a file. Only types 1
     * to 3 change currentDir and refresh.
     */
    public void select(FileItem fi) {
        switch (fi.getType()) {
            case 1: // .
                currentDir = null;
                break;
            case 2: // ..
                // Going up from a root returns to the root view instead of walking above the
                // storage mount point.
                if (isRootPath(currentDir))
                    currentDir = null;
                else
                    currentDir = currentDir.getParentFile();
                break;
            case 3: //folder
                if (currentDir != null)
                    Log.w("!!!", currentDir.getPath() + " | " + currentDir.getAbsolutePath());
                // At the root view the folder name is already a full root path, so it becomes the
                // directory as is; deeper down, the name is appended to the current path.
                currentDir = new File((currentDir == null ? "" : currentDir.getPath() + File.separator) + fi.getName());
                break;
            case 4: // file
                if (listener != null) listener.onOpenFile(currentDir, fi);
                // Opening a file neither notifies navigation nor rebuilds the list.
                return;
        }
        // The listener receives the directory as it is after the change, which is null when back
        // at the roots.
        if (listener != null) listener.onNavigate(currentDir, fi);
        refresh();
    }

    public void addExtensions(String extlist)
    {
        // "pdf, txt" gives "pdf" and "txt" after trimming. An empty string adds "", which makes
        // the filter non-empty and matches only files with no extension.
        String[] exts = extlist.split(",");
        for (String ext : exts)
            addExtension(ext);
    }

    public FileItem getItem(int pos) { return items.get(pos); }

    /**
     * Only rebuilds rootItems; the visible items change on the next refresh.
     */
    public void loadRoots()
    {
        rootItems.clear();
        ArrayList<String> slist = StoragePaths.getStoragePaths();
        if (slist.size() > 0)
        {
            for (String dn : slist)
                addRoot(dn, displayName(dn), null, iconFor(dn));
        }
        else
        {
            // The fixed defaults are used only when no storage paths are reported.
            addDefaultRoots();
        }
    }

    public void addRoot(String dir, String name, String title, Integer icon) {
        rootItems.add(new FileItem(3, dir, name, title, icon));
    }

    public void addExtension(String ext) {
        extensionFilter.add(ext.trim());
    }

    /**
     * Appends without clearing, so calling it after loadRoots or a second time adds duplicate
     * roots.
     */
    public void addDefaultRoots() {
        addRoot("/mnt", "Mounted dirs", null, folderIcon);
        if (StoragePaths.primarySdcard != null)
            addRoot(StoragePaths.primarySdcard, "Primary SDCARD", null, sdcardIcon);
        if (StoragePaths.secondarySdcard != null)
            addRoot(StoragePaths.secondarySdcard, "Secondary SDCARD", null, sdcardIcon);
    }

    public void setCurrentPath(String path) {
        File f = new File(path);
        // A path that does not exist is ignored: currentDir stays as it was and nothing is
        // refreshed.
        if (f.exists()) {
            currentDir = f;
            refresh();
        }
    }

    public boolean isAtRoot() { return currentDir == null; }

    public int getCount() { return items == null ? 0 : items.size(); }

    public void refresh() {

        items.clear();

        // Start at roots
        if (currentDir == null) {
            items.addAll(rootItems);
        } else {
            items.add(new FileItem(1, ".", null, context.getResources().getString(R.string.filebrowser_root), rootIcon));
            items.add(new FileItem(2, "..", null, context.getResources().getString(R.string.filebrowser_parent), parentIcon));
            // listFiles returns null for unreadable paths or non-directories, which leaves only
            // the two navigation entries.
            File[] files = currentDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Names starting with a dot are treated as hidden and skipped, and so are
                    // entries that cannot be read.
                    if (f.canRead() && !f.getName().startsWith(".")) {
                        if (f.isDirectory()) {
                            items.add(new FileItem(3, f.getName(), null, null, folderIcon));
                        }
                        else if (mode == 1) {
                            // An empty filter lets every file through.
                            if ((extensionFilter.size() == 0) || ((extensionFilter.size() > 0) && extensionFilter.contains(getExtension(f.getName())))) {
                                // The size text goes into the info slot, which the adapter shows
                                // as the row's second line.
                                items.add(new FileItem(4, f.getName(), null, FileSizes.formatSize(f.length()), fileIcon));
                            }
                        }
                    }
                }
            }
        }

        // Only directory listings are sorted; the roots keep the order they were added in.
        if (currentDir != null) Collections.sort(items, comparator);
    }

    public String getCurrentPath() {
        return currentDir != null ? currentDir.getPath() : "";
    }

    public File getCurrentDir() { return currentDir; }

    public ArrayList<FileItem> getItems() { return items; }

    public interface OnFileActionListener {
        void onOpenFile(File currentDir, FileItem fileItem);
        void onNavigate(File currentDir, FileItem fileItem);
    }

    /* Comparator for sorting */
    Comparator comparator = new Comparator() {
        @Override
        public int compare(Object  o1, Object  o2) {
            return compareItems((FileItem)o1, (FileItem)o2);
        }
        // Orders by type code first, so ".", "..", folders and then files. Within a type it
        // compares names case-sensitively, so "Zeta" sorts before "alpha".
        public int compareItems(FileItem  b1, FileItem  b2) {
            if (b1 == null || b2 == null) return 0;
            if (b2.getType() != b1.getType()) return b1.getType().compareTo(b2.getType());
            return b1.getName().compareTo(b2.getName());
        }
    };

    /**
     * Inner, non-static class, so each item needs a FileBrowser instance to be created. A
     * non-empty title replaces the name when shown, and info is the secondary text.
     */
    public class FileItem {
        private String name, title, info;
        private Integer type, icon;

        public FileItem(int type, String name, String title, String info, Integer icon) {
            this.type = type;
            this.name = name;
            this.title = title;
            this.info = info;
            this.icon = icon;
        }

        public Integer getType() { return type; }
        public String getName() { return name; }
        public String getTitle() { return title; }
        public String getInfo() { return info; }
        public Integer getIcon() { return icon; }
    }
}
