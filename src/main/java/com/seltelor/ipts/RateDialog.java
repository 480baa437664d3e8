/*
 * Prompts the user to rate the app once at least two days have passed since the stored start time,
 * until they choose rate or never. On its first run, showRateDialogIfNeeded records the current
 * time. Later runs show the dialog once that time plus two days has passed. "Later" moves the
 * stored time to now and restarts the wait, while "rate" and "never" set a flag that ends all
 * prompts. Rating opens the store page through a market: link when the market package is
 * installed, and through a web URL otherwise.
 */
package com.seltelor.ipts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

public class RateDialog 
{
	public static void showRateDialogIfNeeded(final Context context)
	{
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    
	    //поверка - если уже ставил оценку - то не мучим его
	    if (prefs.getBoolean("set_rate_dialog", false))
	    	return;
	    
	    SharedPreferences.Editor editor = prefs.edit();

	    //получить дату первого запуска приложения!!
	    Long lastLaunch =  prefs.getLong("set_rate_lastlaunch", 0);
	    // Zero means no start time is stored yet, so the current time becomes the start of the
	    // wait.
	    if (lastLaunch == 0)
	    {
	    	lastLaunch = System.currentTimeMillis();
		    editor.putLong("set_rate_lastlaunch", lastLaunch);
	    }
	    editor.commit();
	    
	    // Two days in milliseconds: 1000*60*60*24*2 = 172,800,000, which fits in an int before it
	    // is added to the long. Example: a first run at time T shows nothing, and any call at
	    // T+172,800,000 or later shows the dialog.
	    Long eventualLaunch = lastLaunch + 1000 * 60 * 60 * 24 * 2;
	    
		//если достигли запланированного времени - показываем диалог
	    if (System.currentTimeMillis() >= eventualLaunch)
	    	showRateDialog(context);
	}
	
	//Проверка наличия установленного пакета
 	public static boolean isPackageInstalled(Context context, String packagename)
 	{
 	  PackageManager pm = context.getPackageManager();
 	  try {
 	    // An absent package is detected only through NameNotFoundException.
 	    pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
 	  } catch (PackageManager.NameNotFoundException e) {
 	    return false;
 	  }
 	  return true;
 	}
	
	//Открыть диалог
	public static void showRateDialog(final Context context)
	{ 
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    	// The dialog is not cancelable, so the user has to pick one of the three buttons.
    	dialog.setTitle(R.string.txt_rater_dialogtitle).setCancelable(false).setPositiveButton(R.string.txt_rater_button_rate, new AlertDialog.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int id)
    		{
    			openMarket(context);
    		}
    	}).setNeutralButton(R.string.txt_rater_button_latter, new AlertDialog.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int id)
    		{
    			// Resets the start of the wait to now, so the next prompt comes at least two days
    			// later.
    			saveLastLaunch(context, System.currentTimeMillis());
    			dialog.dismiss();
    		}
    	}).setNegativeButton(R.string.txt_rater_button_never, new AlertDialog.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int id)
    		{
    			saveRateDialogState(context, true);
    			dialog.dismiss();
    		}
    	});
    	dialog.create().show();
	}
	
	private static void saveLastLaunch(Context context, Long datetime)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
	    editor.putLong("set_rate_lastlaunch", datetime);
	    editor.commit();
	}
	
	private static void saveRateDialogState(Context context, boolean value)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
	    editor.putBoolean("set_rate_dialog", value);
	    editor.commit();
	}
	
	
	public static void openMarket(Context context)
	{
		// Marks the prompt as done before opening the store, so it is not shown again even if
		// startActivity throws.
		saveRateDialogState(context, true);
		
		boolean vending = isPackageInstalled(context, "com.android.vending");
		// The market: scheme is used only when the market package checked above is present.
		if (vending)
		{
	    	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.seltelor.ipts")));
		}
		else
		{
	    	context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.seltelor.ipts")));
		}
	}
}
