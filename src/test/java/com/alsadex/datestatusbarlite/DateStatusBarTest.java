/*
 * Robolectric tests that open the DateStatusBar settings screen through the launcher's intent,
 * press its controls, and then play Android's part by creating each service that was asked to
 * start. They check the foreground notification, scheduled alarms, toasts, logs and saved
 * preferences that result. Robolectric records startService, stopService and startActivity without
 * acting on them, so each check takes the next recorded intent and consumes it. The static helpers
 * are shared with ReceiversTest, and each test starts with empty preferences, so unset keys show
 * the app's defaults.
 */
package com.alsadex.datestatusbarlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DateStatusBarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, used to count, inspect and fire the alarms the code under
     * test schedules.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Mode 0 is Context.MODE_PRIVATE, the same file the app reads, so tests can seed flags before
     * opening and read what the code saved.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DateStatusBar.PREFS_NAME, 0);
    }

    /** Opens the settings screen from the launcher's intent, as Android does. */
    private DateStatusBar open() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, and idling the main looper afterwards lets work
        // posted during those steps, such as the ad stub's load answer, run before the test looks.
        DateStatusBar activity = Robolectric.buildActivity(DateStatusBar.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Does Android's part for the service that was last started: creates it and runs onStartCommand. */
    static ServiceController<DateStatusBarService> runStartedService() {
        // Takes and removes the next recorded start, so every call consumes one start; with none
        // pending, started is null and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DateStatusBarService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        return Robolectric.buildService(DateStatusBarService.class, started).create().startCommand(0, 1);
    }

    static Notification notificationOf(ServiceController<DateStatusBarService> service) {
        // The notification the service last passed to startForeground.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /**
     * For example, on a Wednesday the 5th the prefix "c0_" gives "c0_wed5": the English short day
     * name in lower case, then the day of the month without a leading zero.
     */
    static String todaysIcon(String colourPrefix) {
        LocalDate today = LocalDate.now();
        return colourPrefix + today.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ROOT)
                + today.getDayOfMonth();
    }

    static String iconName(Notification notification) {
        // Maps the small icon's resource id back to its entry name, so it can be compared with
        // todaysIcon.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(notification.getSmallIcon().getResId());
    }

    private static void click(DateStatusBar activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so anything the click handler posts to the main looper has run
        // before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertServiceStopped() {
        assertEquals(DateStatusBarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Start is enabled only while the service is not running, and Stop and the start-on-boot box
     * only while it is.
     */
    private static void assertControls(DateStatusBar activity, boolean running) {
        assertEquals(!running, activity.findViewById(R.id.notifyStart).isEnabled());
        assertEquals(running, activity.findViewById(R.id.notifyStop).isEnabled());
        assertEquals(running, activity.findViewById(R.id.chkStartOnBoot).isEnabled());
    }

    @Test
    public void openShowsControlsAndAsksForNotifications() {
        DateStatusBar activity = open();

        // The spinner positions are the DateStatusBar colour constants, which later tests pass to
        // setSelection.
        Spinner colours = activity.findViewById(R.id.spSelectIcon);
        String[] shown = new String[colours.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = (String) colours.getItemAtPosition(i);
        }
        assertArrayEquals(new String[] {"White", "Green", "Pink", "Black"}, shown);
        assertEquals(DateStatusBar.WHITE, colours.getSelectedItemPosition());
        assertTrue(((CheckBox) activity.findViewById(R.id.chkPriority)).isChecked());
        assertControls(activity, false);
        // POST_NOTIFICATIONS has not been granted here, so opening asks for it, and with no saved
        // running flag nothing is started.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void grantedNotificationsAreNotAskedAgain() {
        // Granted before opening, so the activity's check already finds it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }

    @Test
    public void storedPinkShowsAsWhiteUntilSaved() {
        // commit writes synchronously, so the values are stored before the activity reads them.
        prefs().edit().putInt(DateStatusBar.TEXT_COLOUR, DateStatusBar.PINK).putBoolean(DateStatusBar.MAX_PRIOITY, false).commit();
        DateStatusBar activity = open();

        // The spinner does not take the stored colour, while the priority box does follow the
        // stored false, and opening leaves the stored PINK in place.
        assertEquals(DateStatusBar.WHITE, ((Spinner) activity.findViewById(R.id.spSelectIcon)).getSelectedItemPosition());
        assertFalse(((CheckBox) activity.findViewById(R.id.chkPriority)).isChecked());
        assertEquals(DateStatusBar.PINK, prefs().getInt(DateStatusBar.TEXT_COLOUR, -1));
    }

    @Test
    public void serviceLeftRunningIsRestartedOnOpen() {
        // With both flags saved, opening stops the service and starts it again; with no colour
        // stored, the icon is the white c0_ one.
        prefs().edit().putBoolean(DateStatusBar.SERVICE_RUNNING, true).putBoolean(DateStatusBar.START_BOOT, true).commit();
        DateStatusBar activity = open();

        assertServiceStopped();
        assertEquals(todaysIcon("c0_"), iconName(notificationOf(runStartedService())));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertControls(activity, true);
        assertTrue(((CheckBox) activity.findViewById(R.id.chkStartOnBoot)).isChecked());
    }

    @Test
    public void startShowsTodaysDateNotification() {
        DateStatusBar activity = open();
        click(activity, R.id.notifyStart);

        ServiceController<DateStatusBarService> service = runStartedService();
        Notification notification = notificationOf(service);
        assertEquals(todaysIcon("c0_"), iconName(notification));
        // The title is today's date in the default locale's FULL style, and the content intent
        // reopens the settings screen.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault()).format(new Date()),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.VISIBILITY_SECRET, notification.visibility);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(DateStatusBar.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(prefs().getBoolean(DateStatusBar.SERVICE_RUNNING, false));
        // Starting also sets START_BOOT, although nothing set it before.
        assertTrue(prefs().getBoolean(DateStatusBar.START_BOOT, false));
        assertControls(activity, true);
    }

    @Test
    public void stopRemovesNotificationAndAlarm() {
        DateStatusBar activity = open();
        click(activity, R.id.notifyStart);
        ServiceController<DateStatusBarService> service = runStartedService();
        click(activity, R.id.notifyStop);

        assertServiceStopped();
        // Runs onDestroy, as Android would after the stop recorded above; the service must have
        // removed its foreground notification, not merely detached it.
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(prefs().getBoolean(DateStatusBar.SERVICE_RUNNING, true));
        // Stopping cancels the alarm and clears the running flag, but START_BOOT stays set.
        assertTrue(prefs().getBoolean(DateStatusBar.START_BOOT, false));
        assertControls(activity, false);
    }

    @Test
    public void colourChoiceStartsThenRestartsWithItsIcon() {
        DateStatusBar activity = open();
        Spinner colours = activity.findViewById(R.id.spSelectIcon);

        colours.setSelection(DateStatusBar.BLACK);
        // Idles so anything the selection posts has run before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DateStatusBar.BLACK, prefs().getInt(DateStatusBar.TEXT_COLOUR, -1));
        assertEquals(app.getString(R.string.restart_colour), ShadowToast.getTextOfLatestToast());
        // Nothing was running, so choosing a colour only starts the service, with the black c7_
        // icon, and no stop is recorded.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(todaysIcon("c7_"), iconName(notificationOf(runStartedService())));
        assertControls(activity, true);

        colours.setSelection(DateStatusBar.GREEN);
        shadowOf(Looper.getMainLooper()).idle();
        // Now the service is running, so a second choice stops it before restarting it with the
        // green c3_ icon.
        assertServiceStopped();
        assertEquals(todaysIcon("c3_"), iconName(notificationOf(runStartedService())));
    }

    @Test
    public void maxPriorityBoxSavesAndStartsService() {
        DateStatusBar activity = open();
        // The box is checked by default, so this click unchecks it, saves false and starts the
        // service.
        click(activity, R.id.chkPriority);

        assertFalse(prefs().getBoolean(DateStatusBar.MAX_PRIOITY, true));
        assertTrue(prefs().getBoolean(DateStatusBar.SERVICE_RUNNING, false));
        assertEquals(todaysIcon("c0_"), iconName(notificationOf(runStartedService())));
    }

    @Test
    public void maxPrioritySetsPriorityBelowO() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 25, below O, where the notification's own priority field is used;
        // finally restores it so the change does not carry into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // With MAX_PRIOITY unset the service uses PRIORITY_MAX, and once it is saved as false
            // it uses PRIORITY_DEFAULT.
            assertEquals(Notification.PRIORITY_MAX,
                    notificationOf(Robolectric.buildService(DateStatusBarService.class).create().startCommand(0, 1)).priority);
            prefs().edit().putBoolean(DateStatusBar.MAX_PRIOITY, false).commit();
            assertEquals(Notification.PRIORITY_DEFAULT,
                    notificationOf(Robolectric.buildService(DateStatusBarService.class).create().startCommand(0, 1)).priority);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void startOnBootBoxSavesWhileRunning() {
        DateStatusBar activity = open();
        // The box is enabled only while running, so Start is pressed first, which also sets
        // START_BOOT to true, and the next click unchecks it.
        click(activity, R.id.notifyStart);
        click(activity, R.id.chkStartOnBoot);

        assertFalse(prefs().getBoolean(DateStatusBar.START_BOOT, true));
        assertTrue(prefs().getBoolean(DateStatusBar.SERVICE_RUNNING, false));
    }

    @Test
    public void adsLoadAndInterstitialShowsOnce() {
        // Clears earlier log lines, so only this test's messages are counted.
        ShadowLog.clear();
        DateStatusBar activity = open();
        // The ad stub's loadAd sets a plain colour background, so a ColorDrawable shows that the
        // banner was loaded.
        assertTrue(activity.findViewById(R.id.adView1).getBackground() instanceof ColorDrawable);

        click(activity, R.id.notifyStart);
        click(activity, R.id.notifyStop);
        // The stub reports a show at once, so a count of 1 means only one of the two clicks showed
        // the interstitial.
        long shown = ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.msg.equals("The ad was shown.")).count();
        assertEquals(1, shown);
    }

    @Test
    public void storeButtonsOpenTheirLinks() {
        DateStatusBar activity = open();

        click(activity, R.id.btnProVersion);
        // Without activity checks, Robolectric records the market intent as started, so the first
        // link is used; getNextStartedActivity consumes each recorded start.
        assertEquals(Uri.parse(DateStatusBar.proLink), shadowOf(activity).getNextStartedActivity().getData());
        click(activity, R.id.btnOurApps);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(DateStatusBar.ourAppsLink), opened.getData());
    }

    @Test
    public void storeButtonOpensHttpsWhereNoMarketApp() {
        DateStatusBar activity = open();
        // With checks on, startActivity throws ActivityNotFoundException for intents no activity
        // resolves, and only the https intent is registered, so the market link fails and the
        // fallback opens.
        shadowOf(app).checkActivities(true);
        Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse(DateStatusBar.PUBLISHER_SEARCH_GOOGLE_PRO_HTTP));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(https, new android.content.pm.ResolveInfo());

        click(activity, R.id.btnProVersion);
        assertEquals(https.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
