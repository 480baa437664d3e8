/*
 * Static lookup tables for appearance settings and fixed request identity strings. Most arrays
 * have five entries and are parallel, so one index selects the matching accent, text colour row,
 * start-page icons, dialog style and background row. Indexes 0 and 1 carry identical values in
 * every five-entry table. utcOffsets and playlistIcons use other lengths.
 */
package com.seltelor.ipts;

public class ThemeResources
{
    /**
     * Covers whole hours from -12 to +12 in 25 entries, so index i holds i - 12; for example,
     * index 12 holds 0 and index 15 holds 3.
     */
    public static final Integer[] utcOffsets = {-12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /**
     * One value per slot of the five-entry tables, read at the same index as accentColors.
     */
    public static final int[] accentIndexes = {9, 9, 1, 1, 7};
    public static final int[] accentColors = {0X555C8910, 0X555C8910, 0XFF455A64, 0X8890A4AE, 0X55A1887F};
    /**
     * Five rows, one per slot, each holding eight colours. Declaring int[] with a trailing [] on
     * the name makes the field an int[][].
     */
    public static final int[] textColors[] = new int[][]{
            {0XFFA9DC93, 0XFFA1D88B, 0XFF5CC151, 0XFF2EB135, 0XFF3D9B35, 0XFF39892F, 0XFF417630, 0XFF396D29},
            {0XFFA9DC93, 0XFFA1D88B, 0XFF5CC151, 0XFF2EB135, 0XFF3D9B35, 0XFF39892F, 0XFF417630, 0XFF396D29},
            {0XFFECEFF1, 0XFFCFD8DC, 0XFFB0BEC5, 0XFF90A4AE, 0XFF78909C, 0XFF607D8B, 0XFF546E7A, 0XFF455A64},
            {0XFFE4E9ED, 0XFFCFD8DC, 0XFFB0BEC5, 0XFF90A4AE, 0XFF78909C, 0XFF607D8B, 0XFF546E7A, 0XFF455A64},
            {0XFFD7CCC8, 0XFFBCAAA4, 0XFFA1887F, 0XFF8D6E63, 0XFF795548, 0XFF6D4C41, 0XFF5D4037, 0XFF4E342E}
    };

    /**
     * These eight start-page tables share one layout: slots 0 and 1 use the green drawable, slot 2
     * the white one, and slots 3 and 4 the dark one.
     */
    public static final int[] bookmarkIcons = {R.drawable.green_startpage_bookmark, R.drawable.green_startpage_bookmark, R.drawable.white_startpage_bookmark, R.drawable.dark_startpage_bookmark, R.drawable.dark_startpage_bookmark};
    public static final int[] historyIcons = {R.drawable.green_startpage_history, R.drawable.green_startpage_history, R.drawable.white_startpage_history, R.drawable.dark_startpage_history, R.drawable.dark_startpage_history};
    public static final int[] tvSourcesIcons = {R.drawable.green_startpage_tvsources, R.drawable.green_startpage_tvsources, R.drawable.white_startpage_tvsources, R.drawable.dark_startpage_tvsources, R.drawable.dark_startpage_tvsources};
    public static final int[] managePlaylistsIcons = {R.drawable.green_startpage_managerplaylists, R.drawable.green_startpage_managerplaylists, R.drawable.white_startpage_managerplaylists, R.drawable.dark_startpage_managerplaylists, R.drawable.dark_startpage_managerplaylists};
    public static final int[] addPlaylistIcons = {R.drawable.green_startpage_addplaylist, R.drawable.green_startpage_addplaylist, R.drawable.white_startpage_addplaylist, R.drawable.dark_startpage_addplaylist, R.drawable.dark_startpage_addplaylist};
    public static final int[] showPlaylistIcons = {R.drawable.green_startpage_showplaylist, R.drawable.green_startpage_showplaylist, R.drawable.white_startpage_showplaylist, R.drawable.dark_startpage_showplaylist, R.drawable.dark_startpage_showplaylist};
    public static final int[] reminderIcons = {R.drawable.green_startpage_reminders, R.drawable.green_startpage_reminders, R.drawable.white_startpage_reminders, R.drawable.dark_startpage_reminders, R.drawable.dark_startpage_reminders};
    public static final int[] findChannelIcons = {R.drawable.green_startpage_findchannel, R.drawable.green_startpage_findchannel, R.drawable.white_startpage_findchannel, R.drawable.dark_startpage_findchannel, R.drawable.dark_startpage_findchannel};

    /**
     * These four tables hold the same white drawable in all five slots, so the slot index does not
     * change the result.
     */
    public static final int[] folderIcons = {R.drawable.white_icon_folder, R.drawable.white_icon_folder, R.drawable.white_icon_folder, R.drawable.white_icon_folder, R.drawable.white_icon_folder};
    public static final int[] urlIcons = {R.drawable.white_icon_url, R.drawable.white_icon_url, R.drawable.white_icon_url, R.drawable.white_icon_url, R.drawable.white_icon_url};
    public static final int[] addPlaylistWhiteIcons = {R.drawable.white_icon_addplaylist, R.drawable.white_icon_addplaylist, R.drawable.white_icon_addplaylist, R.drawable.white_icon_addplaylist, R.drawable.white_icon_addplaylist};
    public static final int[] playlistWhiteIcons = {R.drawable.white_icon_playlist, R.drawable.white_icon_playlist, R.drawable.white_icon_playlist, R.drawable.white_icon_playlist, R.drawable.white_icon_playlist};

    /**
     * Slot 2 selects the dark dialog style, and the other four slots select the light one.
     */
    public static final int[] dialogThemes = {R.style.Theme_Dialog_Light, R.style.Theme_Dialog_Light, R.style.Theme_Dialog_Dark, R.style.Theme_Dialog_Light, R.style.Theme_Dialog_Light};
    /**
     * Same five-by-eight shape as textColors, so both can be indexed with the same slot and
     * column.
     */
    public static final int[] backgroundColors[] = new int[][]{
            {0XFF353535, 0XFF353535, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF},
            {0XFF353535, 0XFF353535, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF, 0XFFFFFFFF},
            {0XFF353535, 0XFF353535, 0XFF353535, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1},
            {0XFF353535, 0XFF353535, 0XFF353535, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1},
            {0XFF353535, 0XFF353535, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1, 0XFFECEFF1}
    };

    /**
     * Ten entries laid out as five pairs, each holding the plain drawable followed by its _radio
     * variant. The pairs run green, green, white, dark, dark, the same order as the start-page
     * tables.
     */
    public static final int[] playlistIcons = {R.drawable.green_icon_playlist, R.drawable.green_icon_playlist_radio, R.drawable.green_icon_playlist, R.drawable.green_icon_playlist_radio, R.drawable.white_list_icon_playlist, R.drawable.white_list_icon_playlist_radio, R.drawable.dark_icon_playlist, R.drawable.dark_icon_playlist_radio, R.drawable.dark_icon_playlist, R.drawable.dark_icon_playlist_radio};

    /**
     * Fixed browser identity strings that are not final. DownloadHelper.userAgent is a separate
     * value and is not read from here.
     */
    public static String userAgentFirefox = "Mozilla/5.0 (Windows NT 6.1; rv:21.0) Gecko/20100101 Firefox/21.0";
    public static String userAgentIpad = "Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
    public static String userAgentGooglebot = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
}
