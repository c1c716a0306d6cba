/*
 * Foreground service that shows an ongoing notification. Its small icon is a drawable picked by
 * weekday, day of month and saved colour, and its title is the full date in the device locale.
 * Each start command rereads preferences and rebuilds the notification under one fixed id,
 * replacing the previous one. If no matching drawable exists, it shows an update message with a
 * generic icon instead.
 */
package com.alsadex.datestatusbarlite;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.text.DateFormat;
import java.util.Calendar;

public class DateStatusBarService extends Service {

	/**
	 * A constant id, so every start replaces the same notification rather than adding one.
	 */
	private static int DATE_NOTIFICATIONS_ID = R.layout.date_status_bar_notification;
	String NOTIFICATION_CHANNEL_ID = "date_in_status_channel";

	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private Context context;
	int textColour	= DateStatusBar.WHITE;
	boolean isMaxPriority 	= true;
	private SharedPreferences settings;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Preferences are read on every start, so colour and priority changes apply when the
		// activity restarts the service.
		this.context = getApplicationContext();
		settings = getSharedPreferences(DateStatusBar.PREFS_NAME, MODE_PRIVATE);
		isMaxPriority = settings.getBoolean(DateStatusBar.MAX_PRIOITY, true);

		startDateDisplay(context);

		// START_STICKY lets the system recreate the service after killing it; the intent is not
		// used, so a null one does no harm.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForegroundService(true);
	}

	public void stopNotification(Context context) {
		stopForeground(true);
	}

	public void startForegroundService(int notificationId, Notification notification){
		startForeground(notificationId, notification);
	}

	public void stopForegroundService(boolean removeNotification){
		stopForeground(removeNotification);
	}

	private void startDateDisplay(Context context)
	{
		textColour = settings.getInt(DateStatusBar.TEXT_COLOUR, DateStatusBar.WHITE);

		Calendar now = Calendar.getInstance();
		int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
		int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);

		// For example, Tuesday the 5th gives "tue5".
		String icon = buildIconNameString(dayOfWeek, dayOfMonth);

		String title = statusTitleBuilder(context, now);
		String description = "";

		// 0 means no drawable by that name exists, which selects the fallback branch.
		int iconResource = getNewIconId(context, icon);

		showNotification(context, iconResource, title, description);
	}

	private String statusTitleBuilder (Context context, Calendar today) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.FULL, context.getResources().getConfiguration().locale);
		return df.format(today.getTime());
	}

	private void showNotification(Context context, int iconResource, String title, String description)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Creating a channel whose id already exists leaves its importance unchanged, so repeating
		// this on every start is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//only need to create a channel for android 8+.
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Date In Status Bar", NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setDescription("Date In Status Bar Channel");
			notificationManager.createNotificationChannel(notificationChannel);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

		// The empty title and text set here are replaced below by the date title and the empty
		// description.
		if (iconResource > 0) {
			builder.setContentTitle("")
					.setContentText("")
					.setSmallIcon(iconResource)
					.setLargeIcon(null)
					;
		} else {
			// Reached when getIdentifier returns 0.
			title = context.getResources().getString(R.string.update_needed);
			description = context.getResources().getString(R.string.update_free);

			int icon = R.drawable.updateicons;
			builder.setContentTitle(title)
					.setContentText(description).setSmallIcon(icon)
					.setLargeIcon(null)
					;
		}

		PendingIntent intentNote;
		// Tapping the notification opens the settings activity.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
			intentNote = PendingIntent.getActivity(context, 0, new Intent(context, DateStatusBar.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else{
			intentNote = PendingIntent.getActivity(context, 0, new Intent(context, DateStatusBar.class), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		builder.setContentIntent(intentNote);
		builder.setContentTitle(title);
		builder.setContentText(description);

		int sdkver = Build.VERSION.SDK_INT;
		// Priority is set only below Android 8; from Android 8 the channel's low importance
		// governs instead.
		if( sdkver < Build.VERSION_CODES.O ){
			if( sdkver >= Build.VERSION_CODES.JELLY_BEAN && isMaxPriority ){
				builder.setPriority(Notification.PRIORITY_MAX);
	    	}else if(sdkver >= Build.VERSION_CODES.JELLY_BEAN){
	    		builder.setPriority(Notification.PRIORITY_DEFAULT);
	    	}
		}
		builder.setOngoing(true);

		Notification statusBarNotification = builder.build();
		if( sdkver >= Build.VERSION_CODES.LOLLIPOP ) {
	    	// Secret visibility hides the notification on a secure lock screen.
	    	statusBarNotification.visibility = Notification.VISIBILITY_SECRET;
		}

		// Must be called after startForegroundService, or the system stops the app.
		startForegroundService(DATE_NOTIFICATIONS_ID, statusBarNotification);
	}

	/**
	 * Sunday is the default prefix. The day has no zero padding: the 7th gives "7", not "07".
	 */
	private String buildIconNameString (int dayOfWeek, int dayOfMonth) {
		String prefix = "sun";

		switch (dayOfWeek) {
			case Calendar.MONDAY :
				prefix = "mon";
				break;
			case Calendar.TUESDAY :
				prefix = "tue";
				break;
			case Calendar.WEDNESDAY :
				prefix = "wed";
				break;
			case Calendar.THURSDAY :
				prefix = "thu";
				break;
			case Calendar.FRIDAY :
				prefix = "fri";
				break;
			case Calendar.SATURDAY :
				prefix = "sat";
				break;
		}
		return prefix + Integer.toString(dayOfMonth);
	}

	/**
	 * Maps a colour code to a drawable prefix, and any unknown code falls back to the white
	 * prefix. For example, BLACK on Tuesday the 5th looks up "c7_tue5".
	 */
	private int getNewIconId(Context context, String icon) {
		int ret = 0;
		switch (textColour) {
			case DateStatusBar.WHITE:
				ret = context.getResources().getIdentifier("c0_" + icon, "drawable", context.getPackageName());
				break;
			case DateStatusBar.GREEN:
				ret = context.getResources().getIdentifier("c3_" + icon, "drawable", context.getPackageName());
				break;
			case DateStatusBar.PINK:
				ret = context.getResources().getIdentifier("c6_" + icon, "drawable", context.getPackageName());
				break;
			case DateStatusBar.BLACK:
				ret = context.getResources().getIdentifier("c7_" + icon, "drawable", context.getPackageName());
				break;
			default:
				ret = context.getResources().getIdentifier("c0_" + icon, "drawable", context.getPackageName());
				break;
		}
		return ret;
	}
}
