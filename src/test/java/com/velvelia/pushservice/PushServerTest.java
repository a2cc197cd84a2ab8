/*
 * Runs the library's network calls against a PushServerStub process started once for the class,
 * and checks them by waiting for lines in the stub's log. startStub writes a temporary data file
 * and StubServer points the JVM proxies at the process; stopStub undoes both. The start helper
 * calls PSStart, then polls Robolectric for the service start request, since that request may come
 * after PSStart returns. The stub keeps its registrations and handed-out pushes from one test to
 * the next, so the tests share its state.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1, 2 and 8 against the stand-in servers in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PushServerTest {
    /**
     * Static because one process serves every test; its log only grows, so await can also match a
     * line caused by an earlier test.
     */
    private static StubServer stub;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        File data = File.createTempFile("pushdata", ".txt");
        data.deleteOnExit();
        // Push rows read id;package;title;text;url;version;flag;icon;group, so push 5 has flag 2
        // and no group while pushes 6 and 7 have flag 1 and group puzzles; the group row lists a
        // package that is not installed and then this one, and the app row gives the name, image
        // and description served for com.velvelia.newpuzzle.
        Files.writeString(data.toPath(), String.join("\n",
                "push;5;com.velvelia.pushservice;Daily bonus;Come back today;;;2;small_icon_notify;",
                "push;6;com.velvelia.pushservice;Short link;Try it;market://x;;1;small_icon_notify;puzzles",
                "push;7;com.velvelia.pushservice;New game;Try it;market://details?id=com.velvelia.newpuzzle;;1;small_icon_notify;puzzles",
                "group;puzzles;com.not.installed;com.velvelia.pushservice",
                "app;com.velvelia.newpuzzle;Puzzle Quest;http://img.example/pq.png;Match three.<br>Play free."));
        stub = new StubServer(data);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    /**
     * Waits up to 200 rounds of 50 ms, about 10 s, checks the request names PSService, and returns
     * the UID PSStart gave back.
     */
    private String start(String lastpsuid) throws InterruptedException {
        String uid = PSInit.PSStart(app, "small_icon_notify", "Velvelia", lastpsuid);
        Intent started = null;
        for (int i = 0; started == null && i < 200; i++) {
            Thread.sleep(50);
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull("PSStart asked Android to start no service", started);
        assertEquals(PSService.class.getName(), started.getComponent().getClassName());
        return uid;
    }

    /**
     * The trailing space keeps game-uid-1 from also counting lines for, say, game-uid-10.
     */
    private long registrations(String uid) {
        return stub.log.stream().filter(line -> line.startsWith("registered uid=" + uid + " ")).count();
    }

    @Test
    public void startRegistersTheDeviceAndStartsTheService() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-start-1");
        // With an empty lastpsuid the returned UID is the ANDROID_ID set just above.
        assertEquals("device-start-1", start(""));
        // The registry address is asked over https before the registration reaches the stub.
        stub.await("request https://registry.example/PushService/psgeturl.php");
        stub.await("registered uid=device-start-1 package=com.velvelia.pushservice");
    }

    @Test
    public void aRegistrationThatFailedIsTriedAgainOnTheNextStart() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 and closing the socket at once yields a local port nothing listens on, so
        // HTTP requests through the proxy fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        try {
            start("game-uid-3");
            // Polls up to 400 rounds of 50 ms, about 20 s, for the failed registration to remove
            // the saved UID.
            for (int i = 0; prefs.contains("UID") && i < 400; i++) Thread.sleep(50);
            assertFalse("a UID that was never registered is kept", prefs.contains("UID"));
        } finally {
            // Restored in finally so later tests in this JVM send their HTTP through the stub
            // again.
            System.setProperty("http.proxyPort", port);
        }
        // With the proxy back, the same lastpsuid is now registered.
        start("game-uid-3");
        stub.await("registered uid=game-uid-3 ");
    }

    @Test
    public void onlyAUidThatDiffersFromTheSavedOneIsRegisteredAgain() throws Exception {
        // game-uid-1 is registered; an empty lastpsuid or the same one again returns the saved UID
        // without a new registration, and only game-uid-2, which differs, is sent, as the count of
        // one at the end confirms.
        assertEquals("game-uid-1", start("game-uid-1"));
        stub.await("registered uid=game-uid-1 ");
        assertEquals("game-uid-1", start(""));
        assertEquals("game-uid-1", start("game-uid-1"));
        assertEquals("game-uid-2", start("game-uid-2"));
        stub.await("registered uid=game-uid-2 ");
        assertEquals(1, registrations("game-uid-1"));
    }

    @Test
    public void servicePollsPushesAndTheReceiverPostsThem() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-poll-1");
        start("");
        stub.await("registered uid=device-poll-1 ");
        // Calling getPSData on a freshly built service makes the poll happen now rather than on
        // the started service's own schedule.
        PSService service = Robolectric.buildService(PSService.class).create().get();
        String psurl = PSInit.GetPSUrl(app);
        // Hex MD5 of psaid, locale and key joined, zero-padded to 32 digits; the stub's hashIs
        // recomputes the same value for psgetdata.php and answers 403 on a mismatch.
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest(("device-poll-1" + "en" + "PS_SECRET_KEY_PLACEHOLDER").getBytes())));
        service.getPSData("UTF-8", psurl + "psgetdata.php?psaid=device-poll-1&pslocale=en&hash=" + hash, psurl, "en");
        // Lets the work that getPSData queued on the main looper run before the notifications are
        // read.
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Daily bonus", shadowOf(manager).getNotification(5).extras.getString(Notification.EXTRA_TITLE));
        // The flag-1 push skips the group's missing package and reaches this installed one, with the app's data.
        assertEquals("New game", shadowOf(manager).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        // A flag-1 push whose url is too short to hold a package is still shown, and the later pushes too.
        assertEquals("Short link", shadowOf(manager).getNotification(6).extras.getString(Notification.EXTRA_TITLE));
        // Built from the app row for push 7's package, with the description's <br> turned into a
        // newline.
        assertArrayEquals(new String[] {"1", "Puzzle Quest", "http://img.example/pq.png", "Match three.\nPlay free.",
                "1", "com.velvelia.newpuzzle"}, PSInit.GetPSNews(app));
    }

    @Test
    public void clickReachesTheCollector() throws Exception {
        // Relies on the stub process and proxy settings from startStub; the collector logs the
        // event and action it received.
        PSInit.PSSendClick(app, "market://details?id=com.velvelia.newpuzzle");
        stub.await("collect event=PSService action=ClickURL: com.velvelia.newpuzzle");
    }
}
