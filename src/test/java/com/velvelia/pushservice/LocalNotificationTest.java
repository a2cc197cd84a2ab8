package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification fireNextAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void setNotificationFiresAfterTheDelayWithTitleTextAndIcon() throws Exception {
        long before = System.currentTimeMillis();
        PSReceiver.SetNotification(app, 60000, "Come back", "Your energy is full", "ticker", 0, 0, 0, "small_icon_notify");
        assertEquals(before + 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        Notification posted = fireNextAlarm();
        assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getResources().getIdentifier("small_icon_notify", "drawable", app.getPackageName()),
                posted.getSmallIcon().getResId());
    }
}
