/*
 * Hosts the settings fragment and handles backup and restore of the database file. onStart records
 * the theme, locale and parental flag. finish reloads the settings and returns RESULT_OK if any of
 * them changed or a restore was confirmed, so the caller can react. Request code 208 brings back a
 * chosen folder for a backup, and 209 a chosen backup file to restore.
 */
package com.seltelor.ipts;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityPreferenceFragment extends AppCompatActivity {

	/**
	 * Данные перед стартом активити
	 */
	int initialTheme;
	/**
	 * Snapshots taken in onStart and compared in finish.
	 */
	String initialLocale;
	boolean initialParentalEnabled;
	/**
	 * Set once a restore is confirmed, even if the copy then fails.
	 */
	boolean restored;
  
	public File getDatabaseFile(){
		// The main database's file in the app's data folder; backup and restore copy this file directly.
		return getDatabasePath(LazyIptvDatabase.DATABASE_NAME);
	}


	@Override
	public void finish()
	{
		AppSettings settings = LazyIPTVApplication.getInstance().getSettings();
		// Reloaded so that edits made in the fragment are compared, not the values cached before
		// them.
		settings.load();
		if(
			(restored)||
			(initialTheme!=settings.theme) ||
			(!initialLocale.equals(settings.locale)) ||
			(initialParentalEnabled!=settings.parentalEnabled)
		) setResult(RESULT_OK, new Intent());
		super.finish();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK) switch(requestCode){
			 
			case 208: {
				// The name is the folder plus "/lazyiptv", a ddMMyyyy-HHmm timestamp and
				// ".libackup", so two backups into one folder within the same minute get the same
				// name.
				String backupPath =  data.getStringExtra("path")
						+ "/lazyiptv"
						+ new SimpleDateFormat("ddMMyyyy-HHmm").format((new Date()))
						+ ".libackup";
				try {

					File destination = new File(backupPath);
					destination.createNewFile();
					AppUtils.copyFile(getDatabaseFile(), destination);
					AppUtils.showToastResId(R.string.process_ok, this);

				} catch (Exception e) { e.printStackTrace();
					AppUtils.showToastResId(R.string.error, this); }

				break;
			}
			case 209: {
				final String fileName = data.getStringExtra("filename");
				DialogUtils.showConfirmDialog(this,
						getResources().getString(R.string.setting_restore),
						getResources().getString(R.string.setting_restoer_summary) + fileName,
						R.string.doit, new DialogUtils.ValueCallback(){

						@Override
						public void onCancel()
						{
						}

						@Override
						public void onValueChosen(String value)
						{
							restored = true;
							try {

								// The open database is closed before its file is overwritten. The
								// "modes" preferences are then cleared so that no stale state
								// outlives the restored data.
								LazyIPTVApplication.getInstance().getLazyIptvDatabase().close();
								File destination = new File(fileName);
								AppUtils.copyFile(destination, getDatabaseFile());
								SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("modes", MODE_PRIVATE).edit();
								editor.clear();
								editor.commit();
								AppUtils.showToastResId(R.string.process_ok, getApplicationContext());

							} catch (Exception e) { e.printStackTrace();
								AppUtils.showToastResId(R.string.error, getApplicationContext()); }

						}

					});
				break;
			}

			 
		} 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)  
	{
		LazyIPTVApplication.getInstance().getSettings().applyTheme(this);
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.activity_fragment);
		restored = false;
	    //Инициализируем ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ViewHelper.applyFontByStyle(toolbar.getRootView(),'r');  
        }
	    ActionBar actionBar = getSupportActionBar();
   		actionBar.setTitle(R.string.settings);
	    actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
	 
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment, new SettingsFragment());
        fragmentTransaction.commit();

	}


  
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()){
			case android.R.id.home: {
				finish(); 
				break;
			}
		}
		// Reports every item as handled, including ones this switch ignores.
		return true;
	}

	 
	@Override
	protected void onStart() {
		super.onStart();
		AppSettings settings = LazyIPTVApplication.getInstance().getSettings();
		initialTheme = settings.theme;
		initialLocale = settings.locale;
		initialParentalEnabled = settings.parentalEnabled;
	}
	
}
