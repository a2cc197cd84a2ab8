/*
 * Checks PSInit's date helpers and the ways PSService gets restarted: the boot broadcast, the
 * watchdog alarm, and PSRunApp stopping a service whose recorded last run time is old. Dates are
 * strings in the yyyy-MM-dd HH:mm:ss pattern, written with SetLastRunTime and compared by
 * checktimediff. The last test starts a real PSService and its PSServiceTask thread, then destroys
 * it.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Job 9 and the date rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * SimpleDateFormat parses in the default time zone, so a parsed currentdatetime matches the
     * clock only if the string is local time.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Test
    public void currentDateTimeIsLocalTimeInTheFormatThatIsCompared() throws Exception {
        Locale original = Locale.getDefault();
        try {
            // Run under two default locales, so the string must keep this fixed pattern whichever
            // locale is set.
            for (Locale locale : new Locale[] {Locale.US, new Locale("ru", "RU")}) {
                Locale.setDefault(locale);
                long shown = format.parse(PSInit.currentdatetime(app)).getTime();
                // 60 s of slack covers the seconds-only precision and the time between the two
                // clock reads.
                assertEquals(locale.toString(), System.currentTimeMillis(), shown, 60000);
            }
        } finally {
            Locale.setDefault(original);
        }
    }

    @Test
    public void checkTimeDiffRules() {
        // 11:50:00 to 12:05:00 is exactly 900 s and passes; one second earlier is 901 s and fails,
        // a later first date fails, and a date in another format returns false instead of
        // throwing.
        assertTrue(PSInit.checktimediff("2026-12-18 11:50:00", "2026-12-18 12:05:00", 900));
        assertFalse(PSInit.checktimediff("2026-12-18 11:49:59", "2026-12-18 12:05:00", 900));
        assertFalse(PSInit.checktimediff("2026-12-18 12:05:00", "2026-12-18 11:50:00", 900));
        assertFalse(PSInit.checktimediff("12/18/26, 11:50:00 AM", "2026-12-18 12:05:00", 900));
    }

    @Test
    public void bootStartsTheService() {
        // Idling the main looper delivers the boot broadcast, after which a start request for
        // PSService must be queued.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void runAppArmsTheWatchdogAndKeepsARecentService() throws Exception {
        // A last run one minute ago is recent enough that PSRunApp leaves the service running.
        PSInit.SetLastRunTime(app, format.format(new Date(System.currentTimeMillis() - 60000)));
        long before = System.currentTimeMillis();
        PSService.PSRunApp(app, true, 2700000);
        assertNull(shadowOf(app).getNextStoppedService());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms.getNextScheduledAlarm();
        // The watchdog is set 2700000 ms, 45 minutes, after the call, with 1 s of slack.
        assertEquals(before + 2700000, watchdog.triggerAtTime, 1000);
        watchdog.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void runAppStopsAServiceThatStoppedRecordingItsRunTimeAndANewStartRunsAgain() throws Exception {
        // A last run 16 minutes ago is old enough that PSRunApp stops the service.
        PSInit.SetLastRunTime(app, format.format(new Date(System.currentTimeMillis() - 16 * 60000)));
        PSService.PSRunApp(app, true, 2700000);
        assertEquals(PSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        ServiceController<PSService> started = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
        // PSServiceTask is the service's loop thread; still alive after a 1 s join, it shows the
        // new service runs despite the old last run time stored above.
        Thread task = started.get().PSServiceTask;
        task.join(1000);
        assertTrue("the new service's loop ended at once", task.isAlive());
        started.startCommand(0, 2); // a second start, as from the watchdog, while it runs
        // Waits up to 5 s for the loop thread to end after destroy.
        started.destroy();
        task.join(5000);
    }
}
