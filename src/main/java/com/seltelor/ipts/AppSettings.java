/*
 * Loads the user's settings from the default shared preferences into fields, and applies the
 * chosen theme and locale to a context. The constructor stores its context in a static field and
 * then calls load(), so instance methods that read preferences or query packages use the context
 * of the most recently built instance. Parental-control values are written back through the static
 * setters and setParentalUnlocked, and each commits immediately. The password is stored and
 * compared only as a hash. The default video player depends on which of two player packages is
 * installed.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class AppSettings
{
	//настройки программы
	public int theme, font, playlistMode;
	/**
	 * Like theme, font and playlistMode, this is stored as a string preference and parsed to int
	 * in load().
	 */
	int onStart;
	String locale;
	boolean tvShort;
    public static boolean enabled = true;

    /**
     * Shared by all instances and overwritten by each constructor; load(), setParentalUnlocked and
     * isPackageInstalled all go through it.
     */
    static Context appContext;

    //программа просмотра видео
    public static String mxProPackage = "com.mxtech.videoplayer.pro";
    public static String mxFreePackage = "com.mxtech.videoplayer.ad";

    /**
     * Parsed from set_video_default. When that key is absent, the default is 3 if a player package
     * was found and 1 otherwise.
     */
    public int defaultVideoPlayer;
    /**
     * Holds the package name of the detected player, or an empty string when neither package is
     * installed.
     */
    public String videoPlayerPackage;

    public String lastVersion;

	boolean channelSwitcher, channelSwitcherHide, clickableIcon, autoStart;
	
	boolean parentalEnabled;
	boolean parentalUnlocked;
	/**
	 * Holds the hex MD5 produced by hashPassword, or an empty string when no password has been
	 * stored.
	 */
	String parentalPassword;

	public AppSettings(Context context)
	{
        // Must be assigned before load(), which reads preferences through this static context.
        AppSettings.appContext = context;
        load();
	}

    public static void setParentalEnabled(Context context, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("set_parentalcontorl_enable", value);
        editor.commit();
    }

    public static void setParentalPassword(Context context, String password)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the hash is written, so checkParentalPassword has to hash its input the same way
        // before comparing.
        editor.putString("set_parentalcontrol_pass", hashPassword(context, password));
        editor.commit();
    }

    /**
     * XORs the password with the device id, then hex-encodes the MD5 of the result, so the hash
     * depends on what getDeviceId returns for this context.
     */
    static public String hashPassword(Context context, String password)
    {
        return CryptoUtils.md5Hex(CryptoUtils.xorCipher(password, CryptoUtils.getDeviceId(context)));
    }

    public void load()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        lastVersion = prefs.getString("last_ver", "");
        // Numeric choices are stored as strings and parsed here; a stored value that is not a
        // number makes parseInt throw NumberFormatException.
        theme = Integer.parseInt(prefs.getString("set_theme", "1"));
        font =  Integer.parseInt(prefs.getString("set_font", "2"));

        playlistMode =  Integer.parseInt(prefs.getString("set_playlistmode", "1"));
        tvShort = prefs.getBoolean("set_tvshort", false);
        locale = prefs.getString("set_locale", "default");
        onStart = Integer.parseInt(prefs.getString("set_onstart", "1"));
        // When the user has never set it, the switcher defaults to on only below API 23
        // (VERSION_CODES.M).
        channelSwitcher = prefs.getBoolean("set_channelswitcher", Build.VERSION.SDK_INT < Build.VERSION_CODES.M);
        channelSwitcherHide = prefs.getBoolean("set_channelswitcher_hide", true);
        clickableIcon = prefs.getBoolean("set_clicableicon", true);
        autoStart = prefs.getBoolean("set_autostart", false);


        parentalEnabled = prefs.getBoolean("set_parentalcontorl_enable", false);
        parentalPassword = prefs.getString("set_parentalcontrol_pass", "");
        parentalUnlocked = prefs.getBoolean("set_parentalcontrol_current", false);


        // Detection has to run before the next line, because its result picks the default for
        // set_video_default.
        videoPlayerPackage = detectVideoPlayer();
        // Example: with no stored value and only the free package installed, videoPlayerPackage
        // becomes that package and defaultVideoPlayer is 3. With neither package installed, it is
        // 1.
        defaultVideoPlayer = Integer.parseInt(prefs.getString("set_video_default", videoPlayerPackage.equals("") ? "1" : "3"));

    }

    public void applyLocale(Context context)
    {
        // The value "default" leaves the system locale alone. Any other value is used as a
        // language code for both the JVM default locale and the application resources.
        if (!locale.equals("default"))
        {
            Locale lc = new Locale(locale);
            Locale.setDefault(lc);
            Configuration config = new Configuration();
            config.locale = lc;
            // The change is applied to the application context's resources, so strings loaded
            // through them afterwards use the chosen language.
            context.getApplicationContext().getResources().updateConfiguration(config, null);
        }
    }

    public void setParentalUnlocked(boolean value)
    {
        // The field and the stored flag are updated together, so a later load() sees the same
        // state.
        parentalUnlocked = value;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("set_parentalcontrol_current", parentalUnlocked);
        editor.commit();
    }

    public boolean checkParentalPassword(Context context, String password)
    {
        // Hashes the candidate with the same device-bound scheme as setParentalPassword and
        // compares the result with the stored hash.
        return parentalPassword.equals(hashPassword(context, password));
    }

    public boolean isPackageInstalled(String packagename)
    {
        PackageManager pm = appContext.getPackageManager();
        try
        {
            // getPackageInfo throws NameNotFoundException for an absent package, and that
            // exception is the only path that returns false.
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
        return true;
    }

    public String detectVideoPlayer()
    {
        // The pro package is checked first, so it wins when both packages are installed.
        if (isPackageInstalled(mxProPackage))
            return mxProPackage;
        else if (isPackageInstalled(mxFreePackage))
            return mxFreePackage;
        return "";
    }


    public void applyTheme(Context context)
    {
        // A value outside 0 to 4 leaves the context's theme unchanged, but the locale below is
        // still applied.
        switch (theme)
        {
            case 0:
                context.setTheme(R.style.Theme_Green);
                break;
            case 1:
                context.setTheme(R.style.Theme_Green_Light);
                break;
            case 2:
                context.setTheme(R.style.Theme_BlueGray);
                break;
            case 3:
                context.setTheme(R.style.Theme_BlueGray_Light);
                break;
            case 4:
                context.setTheme(R.style.Theme_Brown);
                break;
        }
        applyLocale(context);
    }

    public boolean isUnlocked() {
        return parentalUnlocked;
    }

    public boolean isParentalLocked()
    {
        // Locking needs both the enabled flag and a non-empty stored hash, so enabling control
        // without setting a password never locks.
        return isParentalEnabled() && hasParentalPassword();
    }

    public boolean isParentalEnabled() { return parentalEnabled; }

    public boolean hasParentalPassword()
    {
        return !parentalPassword.equals("");
    }

}
