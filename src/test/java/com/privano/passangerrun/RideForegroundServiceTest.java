/*
 * Drives RideForegroundService under Robolectric against a real socket.io dispatch server on a
 * free local port, and checks the notifications, sounds and wake locks that its api_service events
 * produce. setUp starts the server, writes server_url and uid into the "app" preferences the
 * service reads, and records every MediaPlayer shadow as it is created. Each test starts the
 * service, waits until it joins the room named by its uid, and pushes JSON events with
 * DispatchServer.send. Socket events arrive on other threads, so results are polled with await
 * rather than read at once. tearDown destroys any running service before stopping the server.
 */
package com.privano.passangerrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.corundumstudio.socketio.SocketIOServer;
import com.privano.dispatch.DispatchServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class RideForegroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Players are added by whatever thread creates them while the test thread reads the list,
     * hence the synchronized wrapper.
     */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private int port;
    private SocketIOServer server;
    private ServiceController<RideForegroundService> service;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the OS pick a free port; the probe socket is closed again before the
        // dispatch server binds that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = DispatchServer.start(port);
        prefs("7");
        // Every source gets a 100 ms duration and no preparation delay, so any raw resource can be
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.stop();
    }

    private void prefs(String uid) {
        // commit writes synchronously, so the values are in place before the service is created
        // and reads them.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + port)
                .putString("uid", uid)
                .commit();
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 15 seconds pass without the condition
     * holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Counts only entries whose message matches exactly, so a test can assert how many times a
     * line was logged.
     */
    private static long logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
    }

    /**
     * Gives the class name of the component the PendingIntent would launch.
     */
    private static String opens(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent().getComponent().getClassName();
    }

    private boolean joined(String room) {
        return !server.getRoomOperations(room).getClients().isEmpty();
    }

    /**
     * Uses start id 1 and blocks until room "7", the uid written in setUp, has a client.
     */
    private void startJoined() throws Exception {
        service = Robolectric.buildService(RideForegroundService.class).create().startCommand(0, 1);
        await(() -> joined("7"));
    }

    private Notification notification() {
        // Alerts are posted under id 9999; this is null until one has been shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9999);
    }

    private int sound(int index) {
        // Players are indexed in creation order, so index 0 is the first sound played.
        return players.get(index).getSourceResId();
    }

    /** Sends the event, waits for notification 9999 with this text, and checks sound and wake-up. */
    private void assertAlert(String event, int sound, String title, String text) throws Exception {
        DispatchServer.send(server, event);
        // Waiting on the text, not just a non-null notification, matters when a second alert
        // reuses id 9999 and the first would already satisfy the check.
        await(() -> notification() != null && text.equals(notification().extras.getString(Notification.EXTRA_TEXT)));
        Notification n = notification();
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        // The last player is checked, so sounds from earlier alerts in the same test don't
        // interfere.
        assertEquals(sound, sound(players.size() - 1));
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // This wake-up lock is separate from the "taxiapp:wakelock" lock the service holds while
        // running.
        assertEquals("taxiapp:WAKEUP", shadowOf(wake).getTag());
        assertTrue(wake.isHeld());
        assertEquals(MainActivity.class.getName(), opens(n.fullScreenIntent));
    }

    @Test
    public void launcherStartsServiceInForegroundUntilDestroyed() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric only records the start request, so the service is built from that intent by
        // hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RideForegroundService.class.getName(), started.getComponent().getClassName());

        service = Robolectric.buildService(RideForegroundService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("taxi_driver_channel", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), opens(n.contentIntent));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("taxiapp:wakelock", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        await(() -> joined("7"));

        // After destroy, the service's lock must be released and its socket disconnected; setting
        // service to null keeps tearDown from destroying it a second time.
        service.destroy();
        service = null;
        assertFalse(lock.isHeld());
        await(() -> server.getAllClients().isEmpty());
    }

    @Test
    public void joinsOwnRoomAgainWhenRestartedAfterDisconnect() throws Exception {
        startJoined();
        server.stop();
        await(() -> logged("TAXI_SERVICE", "DISCONNECTED") > 0);
        server = DispatchServer.start(port);
        // A second start command after the disconnect must attempt another connection, which makes
        // two "TRY SOCKET CONNECT" lines in total.
        service.startCommand(0, 2);
        assertEquals(2, logged("TEST_APP", "TRY SOCKET CONNECT"));
        await(() -> joined("7"));
        Thread.sleep(6000); // longer than the old socket's reconnect delay
        // Exactly one client shows that the old socket did not reconnect beside the new one.
        assertEquals(1, server.getAllClients().size());
    }

    @Test
    public void nonNumericUidJoinsNoRoomAndKeepsRunning() throws Exception {
        prefs("abc");
        service = Robolectric.buildService(RideForegroundService.class).create().startCommand(0, 1);
        await(() -> logged("TEST_APP", "SOCKET CONNECTED") > 0);
        // The event names room "abc", and the notification that follows shows the service still
        // handles events.
        DispatchServer.send(server, "{\"action\":\"new_message\",\"room\":\"abc\",\"data\":{\"content\":\"hi\"}}");
        await(() -> notification() != null);
        // The client is only in the default "" room, so the non-numeric uid joined no room of its
        // own.
        assertEquals(Collections.singleton(""), server.getAllClients().iterator().next().getAllRooms());
    }

    @Test
    public void messagesPlayMessageSoundAndNotify() throws Exception {
        startJoined();
        assertAlert("{\"action\":\"new_message\",\"room\":7,\"data\":{\"content\":\"salam\"}}",
                R.raw.message, "پیام جدید", "salam");
        assertAlert("{\"action\":\"chat_service\",\"room\":7,\"data\":{\"content\":\"kojayid\"}}",
                R.raw.message, "پیام جدید", "kojayid");
    }

    @Test
    public void acceptedRideNotifiesOnlyItsOwnPassenger() throws Exception {
        startJoined();
        // Events go to every client, so the service must ignore this one for room 8; the single
        // player counted below proves it played no sound.
        DispatchServer.send(server, "{\"action\":\"driver_accepted_service\",\"room\":8,\"driver_name\":\"Other\"}");
        String text = "راننده : Reza\nبا پلاک : 12B345\nبا خودرو : Pride\nبه رنگ : white\nسرویس شما را پذیرفت";
        assertAlert("{\"action\":\"driver_accepted_service\",\"room\":7,\"driver_name\":\"Reza\",\"plaque\":\"12B345\","
                + "\"car_name\":\"Pride\",\"car_color\":\"white\"}", R.raw.success, "پذیرش سرویس توسط سفیر", text);
        assertEquals(1, players.size());
    }

    @Test
    public void rideProgressPlaysItsSounds() throws Exception {
        startJoined();
        // None of these three actions posts a notification, so the test waits for three sounds and
        // checks them in send order.
        for (String action : new String[]{"driver_arrived", "start_service", "service_completed"}) {
            DispatchServer.send(server, "{\"action\":\"" + action + "\",\"room\":7}");
        }
        await(() -> players.size() == 3);
        assertEquals(R.raw.message, sound(0));
        assertEquals(R.raw.success, sound(1));
        assertEquals(R.raw.success, sound(2));
        assertNull(notification());
    }

    @Test
    public void cancelsNotifyOnlyWithData() throws Exception {
        startJoined();
        // A cancel without data must neither notify nor play a sound; the player count of 1 after
        // the next alert proves it.
        DispatchServer.send(server, "{\"action\":\"cancel_service\",\"room\":7}");
        assertAlert("{\"action\":\"cancel_service\",\"room\":7,\"data\":{}}",
                R.raw.cancel, "انصراف از سرویس", "سرویس شما توسط اپراتور کنسل گردید");
        assertEquals(1, players.size());
        assertAlert("{\"action\":\"service_canceled_by_driver\",\"room\":7,\"data\":{}}",
                R.raw.cancel, "انصراف از سرویس", "سرویس شما توسط راننده کنسل گردید");
    }

    @Test
    public void unknownActionIsLoggedOnly() throws Exception {
        startJoined();
        // An action the service doesn't handle should only leave an "UNKNOWN ACTION" log line,
        // with no notification and no sound.
        DispatchServer.send(server, "{\"action\":\"surge_pricing\",\"room\":7}");
        await(() -> logged("TAXI_SERVICE", "UNKNOWN ACTION => surge_pricing") > 0);
        assertNull(notification());
        assertTrue(players.isEmpty());
    }
}
