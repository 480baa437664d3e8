/*
 * Builds the settings screen from the preferences XML and attaches a listener to each action
 * preference. The listeners read and update the app-wide AppSettings object, reloading it after
 * parental-control changes so later reads see the new values. The channel-switcher toggle cannot
 * be turned on until the overlay permission is granted: the listener sends the user to system
 * settings with request code 1, and onActivityResult turns the toggle on after checking the
 * permission again. Backup and restore open a file picker through the activity with request codes
 * 208 and 209. Clearing the image cache and compacting the program database both ask for
 * confirmation first, and the compaction runs off the UI thread.
 */
package com.seltelor.ipts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);

        // настраиваем внешний вид
        setupPreferences();
    }

    /**
     * Runs once from onCreate. addPreferencesFromResource has to run first, because every
     * findPreference call below looks up a key in the hierarchy it builds.
     */
    public void setupPreferences() {
        final AppSettings appSettings = LazyIPTVApplication.getInstance().getSettings();
        addPreferencesFromResource(R.xml.preferences);

        // перехватчик нажатий первичных настроек плахера
        CheckBoxPreference channelSwitcher = (CheckBoxPreference) findPreference("set_channelswitcher");
        // Shown as checked only when the saved setting and the overlay permission both hold, so a
        // revoked permission makes the box appear off.
        channelSwitcher.setChecked(StreamPlayer.hasOverlayPermission(getActivity()) && appSettings.channelSwitcher);
        channelSwitcher.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                // Intercepts only the case where the switcher is stored as off, the overlay
                // permission is missing, the device runs API 23 or higher, and canDrawOverlays is
                // false. It then opens the system overlay screen for this package and returns
                // false, so the checkbox does not change until case 1 in onActivityResult sets it.
                if (!appSettings.channelSwitcher && !StreamPlayer.hasOverlayPermission(getActivity()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        Intent prefIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                        startActivityForResult(prefIntent, 1);
                        return false;
                    }
                }
                // In every other case the change is accepted and the preference saves the new
                // value itself.
                return true;
            }
        });

        // версия приложения
        findPreference("set_about").setSummary(AppUtils.getAppVersionName(getActivity()));

        // резервирование настроек
        findPreference("set_backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Started through the activity, so the result for request code 208 reaches the
            // activity's onActivityResult; the title and the doit button label are passed as
            // extras.
            public boolean onPreferenceClick(Preference pref) {
                Intent fileintent = new Intent(getActivity(), ActivitySelectFile.class);
                fileintent.putExtra("title", getResources().getString(R.string.setting_backup));
                fileintent.putExtra("action", getResources().getString(R.string.doit));
                getActivity().startActivityForResult(fileintent, 208);
                return true;
            }
        });
        // восстановление настроек
        findPreference("set_restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                // Same picker for restoring, with request code 209; the ext extra is set to
                // libackup and no action label is passed.
                Intent fileintent = new Intent(getActivity(), ActivitySelectFile.class);
                fileintent.putExtra("title", getResources().getString(R.string.setting_restore));
                fileintent.putExtra("ext", "libackup");
                getActivity().startActivityForResult(fileintent, 209);
                return true;
            }
        });

        // настроечки для UDP-адреса
        findPreference("set_udp").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                // Opens the UDP address screen without waiting for a result.
                Intent intent = new Intent(getActivity(), ActivityUDP.class);
                startActivity(intent);
                return true;
            }
        });

        // удаляем кешированные изображения
        findPreference("set_clearimages").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                DialogUtils.showConfirmDialogRes(getActivity(), R.string.setting_clearcacheimages, R.string.setting_clearcacheimages_summary, R.string.clean, new DialogUtils.ValueCallback() {
                    @Override
                    public void onValueChosen(String value) {
                        // The picasso-cache folder sits under the app cache directory. Its files
                        // are deleted one by one before the folder itself, because File.delete on
                        // a directory only succeeds once it is empty.
                        File cacheDir = new File(getActivity().getCacheDir(), "picasso-cache");
                        if (cacheDir.exists()) {
                            for(File file: cacheDir.listFiles()) file.delete();
                            cacheDir.delete();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                // Returning true marks the click as handled, whether or not the user confirms.
                return true;
            }
        });

        // сжатие базы данных IPTV программы
        findPreference("set_dbpack").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
                DialogUtils.showConfirmDialogRes(getActivity(), R.string.setting_dbpack, R.string.setting_dbpack_summary, R.string.clean, new DialogUtils.ValueCallback() {
                    @Override
                    public void onValueChosen(String value) {
                        final TvProgramDatabase programDb = LazyIPTVApplication.getInstance().getProgramManager();
                        // If the check fails, no compaction runs and a toast explains that the TV
                        // program update is in progress.
                        if (!programDb.isSuspended()) { // проверяем - не идет ли загрузка программы
                            final ProgressDialog dialog = new ProgressDialog(getActivity());
                            dialog.setMessage(getActivity().getResources().getString(R.string.processed));
                            // onPreExecute shows the progress dialog on the UI thread.
                            // doInBackground then runs vacuumDatabase through runTask, and
                            // onPostExecute closes the dialog through postResult.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    dialog.show();
                                }

                                // A plain helper, not an AsyncTask override; it is reached only
                                // through doInBackground.
                                protected Void runTask(Void... params) {
                                    programDb.vacuumDatabase();
                                    return null;
                                }

                                protected void postResult(Void result) {
                                    super.onPostExecute(result);
                                    // Any exception from dismiss is swallowed, since the dialog's
                                    // window may no longer be attached when the vacuum ends.
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    return runTask(params);
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    postResult(result);
                                }
                            }.execute();
                        } else
                            AppUtils.showToastResId(R.string.utils_notfortvprogramupdate, getActivity());
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }
        });

        // установка вариантов плахеров по умолчанию
        ListPreference defaultPlayer = (ListPreference) findPreference("set_video_default");
        // The whole block is skipped if the layout has no set_video_default entry.
        if (defaultPlayer != null) { // определяем - что у нас
            // An empty videoPlayerPackage selects the set_def_video entry list; any other value
            // selects set_def_video_mx.
            defaultPlayer.setEntries(appSettings.videoPlayerPackage.equals("") ?
                    getResources().getStringArray(R.array.set_def_video) :
                    getResources().getStringArray(R.array.set_def_video_mx));
            // defaultVideoPlayer counts from 1 while list indexes count from 0, so a stored value
            // of 1 selects entry 0 and 2 selects entry 1.
            defaultPlayer.setValueIndex(appSettings.defaultVideoPlayer - 1);
        }

        // нажатие на кнопку поставить оценку
        findPreference("set_rate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {
                // Uses the preference's own context to open the store listing.
                RateDialog.openMarket(pref.getContext());
                return true;
            }
        });

        // переключение переключателя родительского контроля
        final CheckBoxPreference parentalPreference = (CheckBoxPreference) getPreferenceManager().findPreference("set_parentalcontorl_enable");
        parentalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            // The listener returns true at once, so the new value is saved before any dialog is
            // answered. Unchecking ("false") asks for parental access: if allowed, settings are
            // reloaded; if denied, the box is checked again and the enabled flag is stored again.
            // Checking with no stored password asks for a new one: if entered, it is saved,
            // settings are reloaded and control is locked; if cancelled, the box is unchecked.
            public boolean onPreferenceChange(final Preference pref, Object newValue) {
                if (newValue.toString().equals("false")) {
                    DialogUtils.requestParentalAccess(pref.getContext(), new DialogUtils.AccessCallback() {
                        @Override
                        public void onAllowed() {
                            LazyIPTVApplication.getInstance().getSettings().load();
                            updateResetPassSummary();
                        }

                        @Override
                        public void onDenied() {
                            parentalPreference.setChecked(true);
                            AppSettings.setParentalEnabled(pref.getContext(), true);
                        }
                    });
                } else
                if (!LazyIPTVApplication.getInstance().getSettings().hasParentalPassword()) {
                    DialogUtils.changeParentalPassword(getActivity(), new DialogUtils.TextCallback() {
                        @Override
                        public void onTextEntered(String text) {
                            AppSettings.setParentalPassword(pref.getContext(), text);
                            LazyIPTVApplication.getInstance().getSettings().load();
                            LazyIPTVApplication.getInstance().getSettings().setParentalUnlocked(false);
                            updateResetPassSummary();
                        }

                        @Override
                        public void onCancel() {
                            parentalPreference.setChecked(false);
                        }
                    });
                }
                // Runs on both branches before any dialog is answered, so every toggle relocks
                // parental control.
                LazyIPTVApplication.getInstance().getSettings().setParentalUnlocked(false);
                return true;
            }
        });

        // нажатие на кнопку сбросить пароль в родительском контроле
        Preference resetPassButton = findPreference("set_parentalcontrol_reset_pass");
        resetPassButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Always shows the password dialog, even when no password exists yet; cancelling
                // leaves everything unchanged.
                DialogUtils.changeParentalPassword(getActivity(), new DialogUtils.TextCallback() {
                    @Override
                    public void onTextEntered(String text) {
                        // The password is stored first and settings are reloaded after, so
                        // hasParentalPassword in updateResetPassSummary sees the new password.
                        AppSettings.setParentalPassword(preference.getContext(), text);
                        LazyIPTVApplication.getInstance().getSettings().load();
                        updateResetPassSummary();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }
        });
        // Sets the summary text once when the screen is built; the dialogs call this again after
        // each change.
        updateResetPassSummary();
    }

    // обновление суммари для кнопки сброс пароля родительского контроля
    public void updateResetPassSummary() {
        // Picks the pass_on summary when a parental password is stored and pass_off when none is.
        Preference resetPassButton = findPreference("set_parentalcontrol_reset_pass");
        if (LazyIPTVApplication.getInstance().getSettings().hasParentalPassword())
            resetPassButton.setSummary(R.string.setting_parentalcontrol_resetpass_summary_pass_on);
        else
            resetPassButton.setSummary(R.string.setting_parentalcontrol_resetpass_summary_pass_off);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 1, 208 and 209 are handled; any other code is ignored.
        switch (requestCode) {
            case 208: // результат сохранения настроек
            case 209: // результат восстановления настроек
                super.onActivityResult(requestCode, resultCode, data);
                break;
            // resultCode is not used. The permission is read again through canDrawOverlays, and
            // nothing changes unless it is now granted.
            case 1:
                // доступ вообще разрешен?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(Settings.canDrawOverlays(getActivity())) {
                        // Writes true straight into the default shared preferences with commit,
                        // which writes synchronously, and then checks the box so the screen
                        // matches the stored value.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("set_channelswitcher", true);
                        editor.commit();
                        CheckBoxPreference channelSwitcher = (CheckBoxPreference) findPreference("set_channelswitcher");
                        channelSwitcher.setChecked(true);
                    }
                }
                break;
        }
    }

}
