package com.seltelor.filebrowser;

import java.text.DecimalFormat;

public class FileSizes {

    // units used for converting datasizes
    private static final String[] units  = { "b", "Kb", "Mb", "Gb", "Tb" };

    // format the sizes of the matching files to display a nice human readable representation.
    public static String formatSize(long size) {

        // Zero and negative sizes give "0", which also keeps log10 away from zero.
        if (size <= 0) return "0";

        // This is floor(log base 1024 of size). For 1536 it gives 1, printed as "1.5 Kb".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    // check whether a given string startsWith() any of the given prefixes.
    static boolean startsWithAny(String[] prefixes, String str) {
        boolean rc;

        rc = false;
        for (String prefix: prefixes) {
            if (str.startsWith(prefix)) {
                rc = true;
                break;
            }
        }
        return rc;
    }
}
