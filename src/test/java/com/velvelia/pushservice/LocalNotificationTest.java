/*
 * Drives PSReceiver's local-notification calls under Robolectric and checks what reaches the
 * shadow alarm and notification managers. Each test schedules through PSReceiver, reads the
 * pending alarm from the shadow AlarmManager, then fires it by hand with fire and inspects the
 * notification that results.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 4, 5 and 6: local notifications scheduled, repeated and cancelled. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Sending the PendingIntent only queues the broadcast; idling the main looper is what runs the
     * receiver, so the notification can be read afterwards. These tests expect the local
     * notification under id 1, and the result is null if nothing was posted.
     */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void theLaterScheduleFiresWithItsTextTickerColourAndIcon() throws Exception {
        PSReceiver.SetNotification(app, 60000, "Old title", "Old text", "old", 0, 0, 0, "small_icon_notify");
        long before = System.currentTimeMillis();
        PSReceiver.SetNotification(app, 120000, "Come back", "Your energy is full", "Energy", 0, 0, 1,
                "small_icon_notify", "", 0xFF00AA00);
        // Two schedules in a row leave exactly one alarm, so the 120 s schedule replaces the 60 s
        // one and the old title is never shown.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Compared with the clock read before scheduling, with 1000 ms of slack for the call
        // itself: before = T gives an expected trigger of T + 120000.
        assertEquals(before + 120000, alarm.triggerAtTime, 1000);

        Notification posted = fire(alarm);
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Energy", posted.tickerText.toString());
        assertEquals(0xFF00AA00, posted.color);
        assertEquals(0xFF00AA00, posted.ledARGB);
        // A defaults value of 0 means no default sound, vibration or lights are merged into the
        // notification.
        assertEquals("sound and vibrate off", 0, posted.defaults);
        assertNull(posted.sound);
        // The icon is passed by drawable name and must resolve to the same resource id that
        // getIdentifier finds in this package.
        assertEquals(app.getResources().getIdentifier("small_icon_notify", "drawable", app.getPackageName()),
                posted.getSmallIcon().getResId());
    }

    @Test
    public void theRepeatingNotificationFiresAgain() throws Exception {
        PSReceiver.SetRepeatingNotification(app, 1000, "Daily", "Spin the wheel", "Spin", 60000, 0, 0, 0,
                "small_icon_notify", "", 0xAA66CC);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The shadow alarm's interval is the repeat period, the 60000 passed as the sixth
        // argument.
        assertEquals(60000, alarm.interval);
        assertNotNull(fire(alarm));
        // Clearing posted notifications between the two fires makes the second lookup prove a
        // fresh post; the same alarm can be sent twice because peek left it scheduled.
        notifications.cancelAll();
        assertEquals("Spin the wheel", fire(alarm).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void cancelLeavesNoAlarm() {
        PSReceiver.SetNotification(app, 60000, "Come back", "Your energy is full", "Energy", 0, 0, 0, "small_icon_notify");
        PSReceiver.CancelNotification(app);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
