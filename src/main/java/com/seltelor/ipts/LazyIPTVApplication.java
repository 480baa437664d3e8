/*
 * Application singleton that holds process-wide database and settings objects, each created
 * lazily, and offers view helpers shared by list screens. onCreate records the instance for
 * getInstance, prepares the channel database and installs a Picasso singleton; the OkHttp client
 * behind it adds a User-Agent header to every image request. init runs at startup: it records the
 * run time, reloads settings and channel data after a version change, starts the default guide
 * refresh and queues wizard source checks. setLogo, loadChannelLogo and setLetterLogo choose among
 * a bundled drawable, a local file, a remote image and a letter tile, and bindProgram adds the
 * current programme's time and progress.
 */
package com.seltelor.ipts;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LazyIPTVApplication extends Application {
    /**
     * Assigned in onCreate; getInstance returns null before that point.
     */
    private static LazyIPTVApplication instance;

    public static LazyIPTVApplication getInstance() {
        return instance;
    }
    /**
     * These static caches are built by their getters on first use. clearCaches nulls all of them
     * except sourceDatabase, so the next getter call builds a fresh object.
     */
    private static ChannelDatabase channelInfo;

    private static TvProgramDatabase programManager;
    private static LazyIptvDatabase lazyIptvDatabase;
    private static WizardDatabase sourceDatabase;
    private static AppSettings settings;
    /**
     * -1 means not yet checked, 0 means checked without a match, and 1 means a match; checkLicense
     * caches the result here.
     */
    int licstate = -1;

    /**
     * Returns null when no drawable has this name (getIdentifier yields 0) or when the lookup
     * throws.
     */
    public static Drawable getDrawableByName(Context context, String name) {
        try {
            int resId = context.getResources().getIdentifier(name,
                    "drawable", context.getPackageName());
            if (resId > 0) return AppCompatResources.getDrawable(context, resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
        // Prepares a ChannelDatabase and then drops the reference, so the next getChannelInfo call
        // builds a new instance.
        getChannelInfo().prepareDatabase();
        channelInfo=null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setupImageLoader();
    }

    /**
     * Keeps the low three bits of the character code, giving 0 to 7; for example, 'A' (65) gives
     * 1.
     */
    public int colorIndex(char ch) {
        return ch & 7;
    }

    public void clearCaches() {
        channelInfo = null;
        programManager = null;
        lazyIptvDatabase = null;
        settings = null;
    }

    public void init(Context context) {
        getProgramManager();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before being overwritten below, so the source check further down compares against
        // the previous launch, not this one.
        Long prevRun = sp.getLong("set_lastrun", 0);
        String curVer = AppUtils.getAppVersionName(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("set_lastrun", System.currentTimeMillis());
        // On a version change the new version is stored, settings are reloaded and the channel
        // database is copied again from assets; otherwise the rate dialog may be shown.
        if (!getSettings().lastVersion.equals(curVer)) {
            editor.putString("last_ver", curVer);
            getSettings().load();
            try {
                getChannelInfo().copyDatabaseFromAssets();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else RateDialog.showRateDialogIfNeeded(context);
        // Запишем
        editor.commit();

        // Обновление
        getProgramManager().refreshEpg(getProgramManager().getDefaultSourceId());
        // moveToFirst on an empty result leaves isAfterLast true, so the loop does not run.
        Cursor cursor = LazyIPTVApplication.getInstance().getSourceDatabase().database.rawQuery("SELECT _id, lastupdate FROM wizard_source WHERE needupdate=0", null);
        cursor.moveToFirst();
        // 3,600,000 ms × 12 = 43,200,000 ms, or 12 hours. A source is checked when its last update
        // came more than that long before the previous run; for example, prevRun 50,000,000 and
        // lastupdate 5,000,000 differ by 45,000,000, so a check starts.
        long checkInterval = 3600000 * 12;
        while (!cursor.isAfterLast()) {
            if ((prevRun - cursor.getLong(1)) > checkInterval) {
                WizardCheckService.startCheck(context, cursor.getLong(0));
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * The tile shows the uppercased first character. A null name keeps "?", and an empty name
     * gives empty text with color index 0. The theme's text color fills the background and its
     * background color draws the letter.
     */
    public void setLetterLogo(TextView letterLogo, ImageView imageView,String name) {
        letterLogo.setVisibility(View.VISIBLE);
        String l = "?";
        try {
            l = name.substring(0, Math.min(1, name.length())).toUpperCase();
        } catch (Exception e) {
        }
        letterLogo.setText(l);
        int ci = 0;
        try {
            ci = colorIndex(l.charAt(0));
        } catch (Exception e) {
        }
        int tc = LazyIPTVApplication.getInstance().getSettings().theme;
        letterLogo.setBackgroundColor(ThemeResources.textColors[tc][ci]);
        letterLogo.setTextColor(ThemeResources.backgroundColors[tc][ci]);
    }

    /**
     * Clears both views first, so nothing from an earlier bind stays visible. The order tried is:
     * a bundled drawable named after baseidchannel, then a URL starting with "http", then an
     * existing local file, and finally loadChannelLogo for anything else.
     */
    public void setLogo(final TextView letterLogo, final ImageView imageView, final String channelName, String baseidchannel, String urlOrPath) {

        imageView.setImageDrawable(null);
        letterLogo.setVisibility(View.GONE);
        Drawable drawable = getDrawableByName(imageView.getContext(), baseidchannel);
        if (drawable == null) {
            if (urlOrPath.startsWith("http")) {
                loadChannelLogo(letterLogo, imageView, channelName,baseidchannel,urlOrPath);
            } else {
                File file = new File(urlOrPath);
                if (file.exists()) {
                    Picasso.get()
                            .load(Uri.fromFile(file))
                            .resizeDimen(R.dimen.thumbSize, R.dimen.thumbSize)
                            .centerInside()
                            .into(imageView);
                } else {
                    loadChannelLogo(letterLogo, imageView, channelName,baseidchannel,urlOrPath);
                }

            }
        } else {
            imageView.setImageDrawable(drawable);

        }
    }

    public void bindProgram(final TextView titleText, TextView timeText, MultiProgress multiProgress, final TextView logoText, ImageView imageView, final String baseidchannel, final long sourceid, final String channelName, final String title, final String urlOrPath, final int shift, boolean openepg) {
        titleText.setText(title);
        setLogo(logoText,imageView,channelName,baseidchannel,urlOrPath);
        // Uses the static programManager field directly, so getProgramManager must already have
        // created it.
        TvProgramDatabase.ProgramInfo pinfo = programManager.getCurrentProgram(System.currentTimeMillis(), sourceid, baseidchannel, shift);
        if (pinfo != null) {
            AppUtils.setTextOrHide(timeText,pinfo.getDisplayText());
            multiProgress.setVisibility(View.VISIBLE);
            multiProgress.setProgress(pinfo.getProgressPercent());
            titleText.setSingleLine(true);
        } else {
            timeText.setVisibility(View.GONE);
            multiProgress.setVisibility(View.GONE);
            titleText.setSingleLine(false);
            titleText.setMaxLines(2);
        }

        // When openepg is false, the image view's click and focus settings are left as they were.
        if (openepg) {
            if (pinfo != null) {
                imageView.setFocusable(true);
                imageView.setFocusableInTouchMode(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        // The channel id is looked up when the click happens, not at bind time.
                        context.startActivity(new Intent(context, ActivityEPGChannel.class).putExtra("id_source", sourceid).putExtra("id_channel", programManager.findChannelId(sourceid, baseidchannel)).putExtra("shift", shift));
                    }
                });
                imageView.setClickable(true);
            } else {
                imageView.setFocusable(false);
                imageView.setFocusableInTouchMode(false);
                imageView.setOnClickListener(null);
                imageView.setClickable(false);
            }
        }
        imageView.setVisibility(View.VISIBLE);
    }

    public void openChannel(Long id_source,String idChannel,int shift) {
        Intent intent=new Intent(getApplicationContext(),ActivityEPGChannel.class);
        intent.putExtra("id_source",id_source);
        intent.putExtra("id_channel",idChannel);
        intent.putExtra("shift",shift);
        // Needed because the activity is started from the application context, which has no task
        // of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setupImageLoader() {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
               .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        String url=chain.request().url().toString();
                        Request.Builder builder = chain.request()
                                .newBuilder();
                        // Requests whose URL contains that host name also get a matching Referer
                        // header.
                        if (url.contains("lyngsat")) { builder.addHeader("Referer", "http://www.lyngsat-logo.com");}
                        builder.addHeader("User-Agent", DownloadHelper.userAgent);
                        return chain.proceed(builder.build());
                    }
                });

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new OkHttp3Downloader(clientBuilder.build()));
        // Picasso accepts a singleton only once and before the first Picasso.get(), which is why
        // this runs in onCreate.
        Picasso.setSingletonInstance(builder.build());
    }

    /**
     * With reset false, the cached answer is returned after the first call. licstate is set to 0
     * before the query, so an exception or a missing row leaves the result false until a later
     * reset. The first column must equal CryptoUtils.makeKey for the same key.
     */
    public boolean checkLicense(boolean reset) {
        if (reset) licstate = -1;
        if (licstate==-1) {
        try {
            licstate = 0;
            String key = CryptoUtils.currentTimeId();
            Uri uri = Uri.parse("content://com.seltelor.donate.authorization/key/" + key);
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    if (cursor.getString(0).equals(CryptoUtils.makeKey(this, key))) {
                        licstate = 1;

                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        return licstate>0;
    }

    public void loadChannelLogo(final TextView logoText, final ImageView imageView, final String channelName,  String baseidchannel, String urlOrPath) {
        // A non-empty baseidchannel always replaces the given URL with the channel database's URL,
        // even when that one is empty.
        if (!baseidchannel.equals("")) {
            urlOrPath = getChannelInfo().getLogoUrl(baseidchannel);
        }
        // With no URL, the letter tile is used; otherwise Picasso shows a placeholder until the
        // image loads.
        if (TextUtils.isEmpty(urlOrPath)) {
            setLetterLogo(logoText, imageView, channelName);
        } else {

            Picasso.get()
                    .load(urlOrPath)
                    .resizeDimen(R.dimen.thumbSize, R.dimen.thumbSize)
                    .centerInside()
                    .placeholder(R.drawable.logo_placeholder)
                    .into(imageView);
        }

    }

    public void openChannelByName(Long id_source, String channelName, int shift) {
        // The program manager resolves the name to a channel id for this source before the screen
        // opens.
        openChannel(id_source, getProgramManager().findChannelId(id_source, channelName), shift);
    }

    /**
     * Created on first call and reused until clearCaches.
     */
    public ChannelDatabase getChannelInfo() {
        if (channelInfo == null) channelInfo = new ChannelDatabase(this);
        return channelInfo;
    }

    public TvProgramDatabase getProgramManager() {
        if (programManager == null) programManager = new TvProgramDatabase(this);
        return programManager;
    }



    public LazyIptvDatabase getLazyIptvDatabase() {
        if (lazyIptvDatabase == null) lazyIptvDatabase = new LazyIptvDatabase(this);
        return lazyIptvDatabase;
    }

    public WizardDatabase getSourceDatabase() {
        if (sourceDatabase == null) sourceDatabase = new WizardDatabase(this);
        return sourceDatabase;
    }

    public AppSettings getSettings() {
        if (settings == null) settings = new AppSettings(this);
        return settings;
    }


}
