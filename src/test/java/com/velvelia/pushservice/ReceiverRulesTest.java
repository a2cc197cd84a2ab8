/*
 * Feeds PSReceiver.onReceive hand-built push intents and checks, by notification id, which ones it
 * posts and under what title. Before each test the preferences hold the UID device-1 and a
 * blank_title, the app's versionName is 1.2 and com.installed.game is registered as installed, so
 * every push rule has a known device, version and installed package to compare against.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3's rules in PSReceiver.onReceive, and job 7, the news it leaves for the game. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void device() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("UID", "device-1").putString("blank_title", "Velvelia").commit();
        // Set on the package info Robolectric keeps for this app, so version checks compare
        // against 1.2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed.game";
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    /**
     * Uses the action PSService.<package> with every extra a push carries, fixing text, icon and
     * news fields, and calls onReceive directly on the test thread; returns what was posted under
     * pushid, or null if nothing was.
     */
    private Notification push(int pushid, String muid, int flag, String title, String url, String version, String group) {
        Intent intent = new Intent("PSService." + app.getPackageName())
                .putExtra("pushid", pushid).putExtra("muid", muid).putExtra("flag", flag)
                .putExtra("gamepackage", app.getPackageName()).putExtra("title", title).putExtra("text", "Text")
                .putExtra("url", url).putExtra("version", version).putExtra("group", group)
                .putExtra("s_icon", "small_icon_notify").putExtra("newstitle", "News").putExtra("newsimg", "img.png");
        new PSReceiver().onReceive(app, intent);
        return shadowOf(notifications).getNotification(pushid);
    }

    @Test
    public void onReceiveRules() {
        assertNull("id not above the last shown", push(1, "device-1", 2, "Title", "", "", "0"));
        assertNull("another device's push", push(10, "device-2", 2, "Title", "", "", "0"));
        // A push titled T is shown under the saved blank_title, Velvelia.
        assertEquals("Velvelia", push(11, "device-1", 2, "T", "", "", "0").extras.getString(Notification.EXTRA_TITLE));
        // With flag 3 a version equal to the installed 1.2 is dropped, while 1.3 is shown, even
        // with an empty muid.
        assertNull("same version", push(12, "device-1", 3, "Update", "", "1.2", "0"));
        assertEquals("Update", push(13, "", 3, "Update", "", "1.3", "0").extras.getString(Notification.EXTRA_TITLE));
        // With flag 1 the package after id= is looked up: com.installed.game is installed so push
        // 14 is dropped, com.missing.game is not so push 15 is shown.
        assertNull("advertised app installed", push(14, "device-1", 1, "Try", "market://details?id=com.installed.game", "", "0"));
        assertEquals("Try", push(15, "device-1", 1, "Try", "market://details?id=com.missing.game", "", "0")
                .extras.getString(Notification.EXTRA_TITLE));
        assertEquals("url too short to name a package", "Try",
                push(16, "device-1", 1, "Try", "market://x", "", "puzzles").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushLeavesNewsUntilTheGameMarksItRead() {
        push(20, "device-1", 2, "Title", "", "", "0");
        // The first field is 1 while the news is unread; title and image come from the newstitle
        // and newsimg extras and the text from the text extra.
        assertArrayEquals(new String[] {"1", "News", "img.png", "Text", "0", app.getPackageName()}, PSInit.GetPSNews(app));
        PSInit.PSSetIsNews(app);
        // After PSSetIsNews the first field reads 0.
        assertEquals("0", PSInit.GetPSNews(app)[0]);
    }
}
