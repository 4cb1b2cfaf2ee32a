/*
 * Keeps a Socket.IO connection open from a foreground service and turns server pushes into sounds,
 * brief screen wake-ups and notifications. onCreate creates the notification channel, takes a
 * partial wake lock, enters the foreground and calls connectSocket. connectSocket builds the
 * socket, registers its handlers and connects, and onStartCommand calls it again whenever the
 * socket is missing or disconnected. On connect the handler joins a room named by the uid stored
 * in the "app" preferences. Each "api_service" event is dispatched by its action, and several
 * actions only take effect when the event's room equals that uid.
 */
package com.privano.passangerrun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class RideForegroundService extends Service {

    private static final String TAG       = "TAXI_SERVICE";
    /**
     * Both the persistent foreground notification and the ride notifications post to this channel;
     * on Android O and later it must exist before startForeground runs.
     */
    private static final String CHANNEL_ID = "taxi_driver_channel";
    /**
     * Identifies the persistent notification; ride notifications use the separate fixed id 9999,
     * so they never replace this one.
     */
    private static final int FOREGROUND_ID = 5001;

    /**
     * Replaced on every successful connectSocket call; null until the first call and after a bad
     * server URL.
     */
    private Socket      socket       = null;
    /**
     * Partial wake lock taken in onCreate with no timeout, so the CPU stays awake until onDestroy
     * releases it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * The sound currently playing, if any; playSound and the completion listener both release it
     * and reset it to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set while a socket is being set up so overlapping connectSocket calls return early; it is
     * cleared only by the disconnect handler or a bad URL.
     */
    private boolean     isConnecting = false;

    /**
     * Plays at most one sound at a time by releasing any previous player first, then picks a raw
     * resource from the action name. For example, "new_message" maps to R.raw.message and
     * "cancel_service" maps to R.raw.cancel. Any unlisted action leaves sound at 0 and returns
     * without playing anything. Errors are only printed, so a failing sound never interrupts event
     * handling.
     */
    private void playSound(String action) {
        try {
            // Stopping and releasing the old player before creating a new one keeps two sounds
            // from overlapping and avoids holding on to native player resources.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // 0 means no resource was chosen; the switch only assigns real resource ids.
            int sound = 0;
            switch (action) {
                case "driver_accepted_service":
                    sound = R.raw.success;
                    break;
                case "driver_arrived":
                    sound = R.raw.success;
                    break;
                case "start_service":
                    sound = R.raw.success;
                    break;
                case "cancel_service":
                    sound = R.raw.cancel;
                    break;
                case "new_message":
                    sound = R.raw.message;
                    break;
                case "completed":
                    sound = R.raw.success;
                    break;
            }

            if (sound == 0) {
                return;
            }

            mediaPlayer = MediaPlayer.create(this, sound);
            mediaPlayer.setLooping(false);
            // Releases the player once playback ends, so the field does not keep a finished player
            // until the next sound or onDestroy.
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                mediaPlayer = null;
            });
            mediaPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Forces the display on for a moment so an incoming notification is visible on a sleeping
     * device. The lock is acquired with a timeout and never released explicitly.
     */
    private void wakeUpScreen() {

        try {

            PowerManager powerManager =
                    (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (powerManager == null) return;

            // Turns the screen on briefly so the incoming notification is seen
            PowerManager.WakeLock screenWakeLock =
                    powerManager.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE,

                            "taxiapp:WAKEUP"
                    );

            // The 5000 ms timeout releases the lock automatically. ON_AFTER_RELEASE keeps the
            // screen on a little longer after that, instead of cutting it off at once.
            screenWakeLock.acquire(5000);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }
    /**
     * Sends the "connected" event with the stored uid as a string room, unlike the connect
     * handler, which sends it as an integer. Called only when the newly built socket already
     * reports being connected.
     */
    private void joinRoom() {

        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);

        String uid = prefs.getString("uid", "");

        Log.e("TEST_APP", "JOIN ROOM => " + uid);

        try {

            JSONObject json = new JSONObject();

            json.put("room", uid);

            socket.emit("connected", json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null, so the service cannot be bound; it is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * The order matters: the channel must exist before the foreground notification is posted on
     * it, and startForeground must run promptly after a foreground-service start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        acquireWakeLock();
        startForeground(FOREGROUND_ID, createForegroundNotification());
        connectSocket();
    }


    /**
     * Runs on every start request, including repeats while the service is alive, and reconnects if
     * the socket was dropped. START_STICKY asks the system to recreate the service after it kills
     * it, which runs onCreate again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);

        if (socket == null || !socket.connected()) {

            connectSocket();

        }

        Log.e("TEST_APP", "SERVICE onStartCommand");

        String savedUid = prefs.getString("uid", "");

        Log.e("TEST_APP", "SERVICE UID => " + savedUid);

        return START_STICKY;
    }

    /**
     * Tears down the resources in a fixed order inside one try block. If an earlier release
     * throws, the later ones are skipped.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        try {

            if (socket != null) {

                // Removing every listener before disconnecting means no handler, including the
                // disconnect one, runs during teardown.
                socket.off();
                socket.disconnect();
                socket.close();
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Synchronized, together with the isConnecting and connected checks, so repeated calls from
     * onCreate and onStartCommand do not build parallel sockets. Reads the server URL from
     * preferences, with a built-in default when none is stored. It configures automatic
     * reconnection: up to Integer.MAX_VALUE attempts, 3000 ms apart, each with a 20000 ms timeout.
     */
    private synchronized void connectSocket() {

        if (isConnecting) return;

        if (socket != null && socket.connected()) return;

        try {

            isConnecting = true;

            IO.Options options = new IO.Options();

            options.reconnection = true;
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 3000;
            options.timeout = 20000;

            String serverUrl = getSharedPreferences("app", MODE_PRIVATE)
                    .getString("server_url", "http://203.0.113.10:8080");

            // An old socket is detached and closed before it is replaced, so its handlers cannot
            // fire alongside the new ones.
            if (socket != null) {
                socket.off();
                socket.close();
            }

            socket = IO.socket(serverUrl, options);

            // Rejoins the room on every connect, including automatic reconnects, because the
            // server side may forget the room when the connection drops.
            socket.on(Socket.EVENT_CONNECT, args -> {
                Log.e("TEST_APP", "SOCKET CONNECTED");

                SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);

                String uid = prefs.getString("uid", "");

                Log.e("TEST_APP", "JOIN UID => " + uid);

                try {

                    JSONObject json = new JSONObject();

                    // The uid must parse as an integer. For example, "42" is sent as {"room":42},
                    // while an empty or non-numeric uid throws NumberFormatException, which is
                    // caught, so no join is sent.
                    json.put("room", Integer.parseInt(uid));

                    socket.emit("connected", json);

                    Log.e("TEST_APP", "JOIN ROOM => " + uid);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                Log.e("TEST_APP", "CONNECT ERROR");
            });

            socket.on("error", args -> {
                Log.e("TEST_APP", "SOCKET ERROR");
            });

            socket.on(Socket.EVENT_DISCONNECT, args -> {

                Log.e(TAG, "DISCONNECTED");

                // Clearing the flag here lets a later onStartCommand call build a new socket after
                // a drop.
                isConnecting = false;

            });

            if (socket.connected()) {

                Log.e("TEST_APP", "ALREADY CONNECTED -> JOIN ROOM");

                joinRoom();
            }
            // Expects a JSONObject with "action", "room" and an optional "data" object. The first
            // try block only logs these fields; the second dispatches on the action. A non-object
            // payload throws ClassCastException in each block, which is caught and printed.
            socket.on("api_service", args -> {

                try {

                    if (args.length > 0) {

                        Log.e("TEST_APP", "RAW DATA => " + args[0].toString());
                        JSONObject data = (JSONObject) args[0];

                        String room = String.valueOf(data.opt("room"));
                        String action = data.optString("action", "");

                        Log.e("TEST_APP", "ROOM => " + room);
                        Log.e("TEST_APP", "ACTION => " + action);
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

                try {

                    if (args.length == 0) return;

                    JSONObject data = (JSONObject) args[0];

                    String action = data.optString("action", "");
                    // String.valueOf turns a numeric room such as 42 into "42", and a missing room
                    // into "null". That value is then compared, after trimming, with the stored
                    // uid: a saved "42 " still matches room 42.
                    String uid = String.valueOf(data.opt("room"));
                    JSONObject eventData = data.optJSONObject("data");
                    Log.e(TAG, "ACTION => " + action);
                    Log.e(TAG, "ROOM => " + uid);
                    Log.e(TAG, "DATA => " + eventData);

                    switch (action) {


                        // Unlike most cases, this one notifies without checking the room, and it
                        // reads the text from data.content.
                        case "new_message": {
                            playSound("new_message");
                            wakeUpScreen();

                            String content = "";

                            if (eventData != null) {
                                content = eventData.optString("content", "");
                            }
                            showRideNotification(
                                    "پیام جدید",
                                    content,
                                    "0"
                            );

                            break;
                        }


                        // The driver fields are read from the top-level payload, not from "data".
                        // The notification is shown only when the room matches the stored uid, and
                        // it lists one field per line.
                        case "driver_accepted_service": {

                            String driverName =
                                    data.optString("driver_name", "");

                            String plaque =
                                    data.optString("plaque", "");

                            String carColor =
                                    data.optString("car_color", "");

                            String avatar =
                                    data.optString("avatar", "");

                            String carName =
                                    data.optString("car_name", "");

                            SharedPreferences prefs =
                                    getSharedPreferences("app", MODE_PRIVATE);

                            String savedUid = prefs.getString("uid", "");
                            Log.e("TEST_APP", "UID => " + savedUid);
                            Log.e("TEST_APP", "ROOM => " + uid);

                            if (uid.trim().equals(savedUid.trim())) {

                                Log.e("TEST_APP", "PRIVATE SERVICE MATCHED");

                                playSound("driver_accepted_service");
                                wakeUpScreen();

                                String text =
                                        "راننده : " + driverName + "\n" +
                                                "با پلاک : " + plaque + "\n" +
                                                "با خودرو : " + carName + "\n" +
                                                "به رنگ : " + carColor + "\n" +
                                                "سرویس شما را پذیرفت";

                                showRideNotification(
                                        "پذیرش سرویس توسط سفیر",
                                        text,
                                        "0"
                                );
                            }

                            break;
                        }
                        // These three actions only play a sound; they check no room and post no
                        // notification.
                        case "driver_arrived": {

                            playSound("new_message");

                            break;
                        }
                        case "start_service": {

                            playSound("completed");

                            break;
                        }

                        case "service_completed": {

                            playSound("completed");

                            break;
                        }

                        // Needs both a non-null "data" object and a matching room before it
                        // alerts; the operator and driver cancellations differ only in their
                        // message text.
                        case "cancel_service": {

                            if (eventData != null) {


                                SharedPreferences prefs =
                                        getSharedPreferences("app", MODE_PRIVATE);

                                String savedUid = prefs.getString("uid", "");

                                if (uid.trim().equals(savedUid.trim())) {

                                    playSound("cancel_service");
                                    wakeUpScreen();

                                    showRideNotification(
                                            "انصراف از سرویس",
                                            "سرویس شما توسط اپراتور کنسل گردید",
                                            "0"
                                    );
                                }
                            }

                            break;
                        }

                        case "service_canceled_by_driver": {

                            if (eventData != null) {


                                SharedPreferences prefs =
                                        getSharedPreferences("app", MODE_PRIVATE);

                                String savedUid = prefs.getString("uid", "");

                                if (uid.trim().equals(savedUid.trim())) {

                                    playSound("cancel_service");
                                    wakeUpScreen();

                                    showRideNotification(
                                            "انصراف از سرویس",
                                            "سرویس شما توسط راننده کنسل گردید",
                                            "0"
                                    );
                                }
                            }

                            break;
                        }

                        // Shows data.content as the message body, and only for a matching room.
                        case "chat_service": {

                            if (eventData != null) {

                                String text = eventData.optString("content", "");
                                SharedPreferences prefs =
                                        getSharedPreferences("app", MODE_PRIVATE);

                                String savedUid = prefs.getString("uid", "");

                                if (uid.trim().equals(savedUid.trim())) {

                                    playSound("new_message");
                                    wakeUpScreen();

                                    showRideNotification(
                                            "پیام جدید",
                                            text,
                                            "0"
                                    );
                                }
                            }

                            break;
                        }

                        // Unlisted actions are logged and otherwise ignored.
                        default:

                            Log.e(TAG, "UNKNOWN ACTION => " + action);

                            break;
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            });
            Log.e("TEST_APP", "TRY SOCKET CONNECT");
            // Connecting happens only after every handler is registered, so no connect or
            // api_service event can be missed.
            socket.connect();

        } catch (URISyntaxException e) {

            // A malformed server URL is the only error caught here, and clearing the flag lets a
            // later call retry.
            isConnecting = false;

            e.printStackTrace();
        }
    }

    /**
     * Needed only on Android O and later, where notifications require a channel. Sound, vibration
     * and importance are fixed when the channel is first created, so later changes to these
     * settings do not apply to an existing channel.
     */
    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;

            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Taxi Driver Service",
                    NotificationManager.IMPORTANCE_HIGH
            );

            ch.setDescription("Driver background service");
            ch.enableVibration(true);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            ch.setSound(soundUri, attrs);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground. Tapping it opens
     * the app's launcher activity, or MainActivity if the package has no launcher intent.
     */
    private Notification createForegroundNotification() {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if (launchIntent == null) {
            launchIntent = new Intent(this, MainActivity.class);
        }

        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP reuses an
        // existing instance instead of stacking a new one.
        launchIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later; request code 100
        // keeps this intent separate from the ride notification's codes 1 and 2.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                100,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("تاکسی اینترنتی")
                .setContentText("برای درخواست سرویس انتخاب کنید")
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setFullScreenIntent(pi, true)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    /**
     * Posts a high-priority, auto-cancelling notification with the full text in BigTextStyle, with
     * a full-screen intent that opens MainActivity carrying action "accept" and the given ride id.
     * Every call reuses id 9999, so each new ride notification replaces the previous one.
     */
    private void showRideNotification(String title, String text, String rideId) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent acceptIntent = new Intent(this, MainActivity.class);
        acceptIntent.putExtra("action", "accept");
        acceptIntent.putExtra("ride_id", rideId);

        // The two intents differ only in their extras, which PendingIntent matching ignores, so
        // the distinct request codes 1 and 2 are what keep them from collapsing into one.
        PendingIntent acceptPi = PendingIntent.getActivity(
                this,
                1,
                acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent rejectIntent = new Intent(this, MainActivity.class);
        rejectIntent.putExtra("action", "reject");
        rejectIntent.putExtra("ride_id", rideId);

        PendingIntent rejectPi = PendingIntent.getActivity(
                this,
                2,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)

                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(text)
                                .setBigContentTitle(title)
                )
                .setPriority(NotificationCompat.PRIORITY_MAX)

                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                .setSound(soundUri)
                .setFullScreenIntent(acceptPi, true)

                .setAutoCancel(true)
                .setOngoing(false)

                .build();

        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            nm.notify(9999, notification);
        }
    }

    /**
     * Holds the CPU awake without a timeout so socket events are still received with the screen
     * off; only onDestroy releases the lock.
     */
    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taxiapp:wakelock");
        wakeLock.acquire();
    }
}
