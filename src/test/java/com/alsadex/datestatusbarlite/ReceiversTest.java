/*
 * Robolectric tests of the midnight alarm set by DateStatusBarChanged and of the boot broadcast,
 * which must start the service only when both saved flags are on and it is not already running.
 * They reuse DateStatusBarTest's helpers to create each started service and read its notification,
 * and read the alarm shadow to check when the next alarm fires.
 */
package com.alsadex.datestatusbarlite;

import static com.alsadex.datestatusbarlite.DateStatusBarTest.iconName;
import static com.alsadex.datestatusbarlite.DateStatusBarTest.notificationOf;
import static com.alsadex.datestatusbarlite.DateStatusBarTest.prefs;
import static com.alsadex.datestatusbarlite.DateStatusBarTest.runStartedService;
import static com.alsadex.datestatusbarlite.DateStatusBarTest.todaysIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static long nextMidnight() {
        // Start of tomorrow in the system zone, in epoch milliseconds: on any evening, the next
        // 00:00.
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private void boot() {
        // Sent to the app, so receivers declared in the manifest get it; idling the main looper
        // runs their onReceive.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void saveFlags(boolean running, boolean startOnBoot) {
        prefs().edit().putBoolean(DateStatusBar.SERVICE_RUNNING, running).putBoolean(DateStatusBar.START_BOOT, startOnBoot).commit();
    }

    @Test
    public void midnightAlarmRestartsServiceAndArmsNextMidnight() {
        // start() both starts the service and arms an RTC alarm, not a wakeup one, for the next
        // midnight; runStartedService consumes that first start.
        new DateStatusBarChanged().start(app);
        runStartedService();
        ShadowAlarmManager.ScheduledAlarm midnight = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, midnight.getType());
        assertEquals(nextMidnight(), midnight.getTriggerAtMs());

        // Firing runs the alarm's pending intent, which must start the service again and arm a new
        // alarm for the following midnight.
        alarms.fireAlarm(midnight);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(todaysIcon("c0_"), iconName(notificationOf(runStartedService())));
        assertEquals(nextMidnight(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void alarmOnNewYearsEveIsSetForTheNextYear() {
        Calendar newYearsEve = new GregorianCalendar(2026, Calendar.DECEMBER, 31, 18, 30);
        // Only Calendar.getInstance() returns the fixed evening, other Calendar statics stay real,
        // and try-with-resources ends the mock so it does not reach other tests.
        try (MockedStatic<Calendar> calendar = Mockito.mockStatic(Calendar.class, Mockito.CALLS_REAL_METHODS)) {
            calendar.when(Calendar::getInstance).thenReturn(newYearsEve);
            new DateStatusBarChanged().setAlarm(app);
        }
        // The expected trigger is the next midnight, which falls on the first day of the next
        // year, so the day rollover must carry into the year.
        assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 1).getTimeInMillis(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootStartsServiceWhenLeftRunningWithStartOnBoot() {
        saveFlags(true, true);
        boot();

        assertEquals(todaysIcon("c0_"), iconName(notificationOf(runStartedService())));
        assertEquals(nextMidnight(), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootStartsNothingUnlessBothFlagsAreOnAndServiceIsStopped() {
        // Only the running flag, then only the boot flag: neither boot starts anything.
        saveFlags(true, false);
        boot();
        saveFlags(false, true);
        boot();
        assertNull(shadowOf(app).peekNextStartedService());

        saveFlags(true, true);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DateStatusBarService.class);
        // Both flags are now on, but the activity manager reports the service as running, so boot
        // must neither start it nor schedule an alarm.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        boot();
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
