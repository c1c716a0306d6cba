/*
 * Broadcast receiver that restarts the date notification only when both saved flags, running and
 * start-on-boot, are true and the service is not already running.
 */
package com.alsadex.datestatusbarlite;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(DateStatusBar.PREFS_NAME, Context.MODE_PRIVATE);
		boolean isServiceSavedToRun	= settings.getBoolean(DateStatusBar.SERVICE_RUNNING, false);
		boolean isStartOnBoot = settings.getBoolean(DateStatusBar.START_BOOT, false);
		
		// The running check keeps a second start from rescheduling the alarm and rebuilding an
		// active notification.
		if (isStartOnBoot && isServiceSavedToRun && !isMyServiceRunning(context)) {
			DateStatusBarChanged dsa = new DateStatusBarChanged();
			dsa.start(context);
		}
	}

	private boolean isMyServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Matches the service by its fully qualified name as a string, so renaming the class or
	    // package breaks the check. On newer Android versions this list holds only the app's own
	    // services.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.alsadex.datestatusbarlite.DateStatusBarService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
