package com.seltelor.filebrowser;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.seltelor.ipts.LazyIPTVApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage roots for FileBrowser: the primary external storage and the removable volumes the
 * system reports.
 */
public class StoragePaths {

    public static String primarySdcard = Environment.getExternalStorageDirectory().getPath();
    public static String secondarySdcard = System.getenv("SECONDARY_STORAGE");

    /**
     * Volume roots that exist, the primary one first. A removable volume is found through its
     * app-specific directory, cut back to the part before "/Android/".
     */
    public static ArrayList<String> getStoragePaths() {
        ArrayList<String> paths = new ArrayList<>();
        primarySdcard = Environment.getExternalStorageDirectory().getPath();
        if (new File(primarySdcard).isDirectory())
            paths.add(primarySdcard);
        if (LazyIPTVApplication.getInstance() != null) {
            for (File dir : ContextCompat.getExternalFilesDirs(LazyIPTVApplication.getInstance(), null)) {
                if (dir == null) continue;
                String path = dir.getPath();
                int i = path.indexOf("/Android/");
                if (i > 0) path = path.substring(0, i);
                if (!paths.contains(path) && !path.startsWith(primarySdcard) && new File(path).isDirectory()) {
                    paths.add(path);
                    if (secondarySdcard == null) secondarySdcard = path;
                }
            }
        }
        return paths;
    }
}
