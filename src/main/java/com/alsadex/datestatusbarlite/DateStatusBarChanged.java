/*
 * Starts the date notification service and schedules a one-shot alarm for the next local midnight.
 * The alarm fires this same receiver, which starts the service again to refresh the date and
 * schedules the following midnight, chaining day after day. stop ends the service and cancels the
 * pending alarm.
 */
package com.alsadex.datestatusbarlite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class DateStatusBarChanged extends BroadcastReceiver {

	public DateStatusBarChanged() {
		super();
	}

	private PendingIntent pendingIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		// From Android 8 the service must be started as a foreground service; DateStatusBarService
		// calls startForeground when it shows its notification.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			context.startForegroundService(new Intent(context, DateStatusBarService.class));
		}else{
			context.startService(new Intent(context, DateStatusBarService.class));
		}
		setAlarm(context);
	}

	public void start(Context context) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
			context.startForegroundService(new Intent(context, DateStatusBarService.class));
		}else{
			context.startService(new Intent(context, DateStatusBarService.class));
		}
		setAlarm(context);
	}

	public void stop(Context context) {
		context.stopService(new Intent(context, DateStatusBarService.class));
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (pendingIntent != null)
			alarmManager.cancel(pendingIntent);
		else {
			// A fresh instance has no stored intent. The same request code 0 and target give a
			// PendingIntent that matches the scheduled one, so cancel takes effect.
			pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, DateStatusBarChanged.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			alarmManager.cancel(pendingIntent);
		}
	}
	
	public void setAlarm(Context context) {
		Calendar calendar = Calendar.getInstance();
		// Calendar is lenient by default, so the day rolls over the year end: day 365 of a
		// non-leap year becomes 366, which is January 1.
		int nextday = calendar.get(Calendar.DAY_OF_YEAR) + 1;
		calendar.set(Calendar.DAY_OF_YEAR, nextday);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, DateStatusBarChanged.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// An RTC alarm does not wake the device; it fires at the next wake after midnight.
		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
	}


}
