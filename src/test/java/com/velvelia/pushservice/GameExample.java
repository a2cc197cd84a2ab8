package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: the calls a game script makes, with Robolectric as the Android host (README: run it against
 * the stand-in servers in stubs/). Android's part that Robolectric leaves to its caller is done here: creating
 * the service that PSStart asked to start, firing due alarms and running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void playTheGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service polls at its 15th round, 3 minutes after it starts, and only from 17:00 to 20:00 local time.
        long utcHourAtPoll = (System.currentTimeMillis() + 200000) / 3600000 % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(30 - utcHourAtPoll, 24) - 12)));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device-1");

        String uid = PSInit.PSStart(app, "small_icon_notify", "Velvelia", "");
        System.out.println("game: PSStart returned UID " + uid);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) == null) Thread.sleep(100);
        Robolectric.buildService(PSService.class, started).create().startCommand(0, 1);

        PSReceiver.SetNotification(app, 10000, "Energy full", "Come back and play", "Energy", 0, 1, 1, "small_icon_notify");
        System.out.println("game: local notification set for 10 s from now; waiting for the service's first poll");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (long end = System.currentTimeMillis() + 200000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
            while (alarms.peekNextScheduledAlarm() != null
                    && alarms.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis()) {
                alarms.getNextScheduledAlarm().operation.send();
            }
            ShadowLooper.idleMainLooper();
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification posted : shadowOf(manager).getAllNotifications()) {
            System.out.println("game: notification posted: " + posted.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
        String[] news = PSInit.GetPSNews(app);
        System.out.println("game: GetPSNews " + Arrays.toString(news));
        PSInit.PSSendClick(app, "market://details?id=" + news[5]);
        Thread.sleep(2000);
    }
}
