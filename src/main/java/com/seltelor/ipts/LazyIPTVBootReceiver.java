/*
 * For each broadcast received, schedules the next reminder and, when the autoStart setting is on,
 * opens the main activity in a new task.
 */
package com.seltelor.ipts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LazyIPTVBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Reminder.scheduleNext(context);
        if (LazyIPTVApplication.getInstance().getSettings().autoStart) {
        context.startActivity(new Intent(context,ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
