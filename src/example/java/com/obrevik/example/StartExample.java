/*
 * Drives the plug-in end to end inside one Robolectric test and prints each result. A local
 * HttpServer serves a PNG for push images and records every request in pings. The installed
 * package gets an APK path and a signing certificate, and the launcher activity is started. FCM
 * messages then go to the manifest's messaging service, first in the foreground and then with the
 * process marked cached. The test taps the resulting button, schedules, fires and cancels local
 * notifications, and runs the integrity checks. Order matters: the background steps rely on the
 * process list set before them, and the tap uses the notification found in the background pass.
 */
package com.obrevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obrevik.firebasehelper.PushNotificationHelper;
import com.obrevik.localnotification.LocalNotification;
import com.obrevik.platformutils.hackdetection.HackDetectionUtility;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The start: launches the app under Robolectric, then does what Android and the game engine do,
 * printing what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Every shadow lookup and system service below goes through this Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A StringBuffer, because the server's handler thread appends while the test thread reads;
     * each request adds one "METHOD uri" line.
     */
    private final StringBuffer pings = new StringBuffer();

    @Test
    public void start() throws Exception {
        // A small server on this machine: the push image and the action button's end point.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
        // Port 0 lets the system choose a free port, which base reads back afterwards; the second
        // 0 keeps the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same 200 answer with the PNG bytes, so "/picture.png" and "/collect"
        // are both served by this one handler.
        server.createContext("/", exchange -> {
            // The request is recorded before the response is sent, so the wait loop below sees the
            // hit as soon as it arrives.
            pings.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Android: the installed package has its APK file and a signing certificate.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The checksum step near the end reads this path, so the file has to exist when step 10
        // runs.
        installed.applicationInfo.publicSourceDir = new File("target/app.ap_").getAbsolutePath();
        // The same signature is stored in signatures and in signingInfo, so the hash code in step
        // 10 and the SHA-1 in step 11 both read one certificate.
        installed.signatures = new Signature[] {new Signature("3082010a0282010100c0ffee")};
        installed.signingInfo = new SigningInfo();
        // The signers are set through the shadow because SigningInfo has no public setter.
        shadowOf(installed.signingInfo).setSignatures(installed.signatures);

        // Android: the user opens the app from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launch intent. setup() takes it through
        // create, start and resume, so the plug-in sees an app in front.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup();

        // Engine: a callback for pushes while the game is in front.
        PushNotificationHelper.SetPushNotificationCallback((from, data) ->
                System.out.println("1. push in front -> callback(" + from + ", " + data + ")"));

        // Android: FCM hands messages to the service that the manifest registers for it.
        String serviceName = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0)
                .get(0).serviceInfo.name;
        // Takes the first service this package registers for the MESSAGING_EVENT action; get(0)
        // throws if the manifest registers none.
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
                .buildService(Class.forName(serviceName).asSubclass(android.app.Service.class)).create().get();
        // typ, s_typ and cmp_id end up as launch extras. image points at the local server, and
        // actns is a JSON array with one button holding its label, end point, app URL and fallback
        // URL.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Fresh orders");
        data.put("body", "Your kitchen is waiting");
        data.put("typ", "2");
        data.put("s_typ", "5");
        data.put("cmp_id", "c-9");
        data.put("image", base + "/picture.png");
        data.put("actns", "[{\"d_nm\":\"Collect\",\"end\":\"" + base + "/collect\",\"a_url\":\"game://collect\",\"d_url\":\"https://example.org/collect\"}]");
        // The activity is still in front, so the helper passes the data to the callback set above
        // and posts nothing; the count printed next is expected to be 0.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setMessageId("m-1").setData(data).build());
        System.out.println("   notifications posted in front: " + notifications().length);

        // One process entry for this package at IMPORTANCE_CACHED makes every later push count as
        // arriving in the background.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[] {app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        Map<String, String> helpshift = new HashMap<>();
        helpshift.put("origin", "helpshift");
        helpshift.put("alert", "An agent replied");
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setMessageId("m-2").setData(helpshift).build());
        // Index 0 assumes this push's notification is the only one shown at this point.
        print("2. push in background (helpshift) ->", notifications()[0].getNotification());
        // The same data is sent again, now in the background, so the image is fetched from the
        // local server and the button is added.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setMessageId("m-3").setData(data).build());
        StatusBarNotification push = null;
        // Keeps the last shown notification that has actions, since the earlier one has none. push
        // stays null if none has actions, and the lines below would then throw.
        for (StatusBarNotification shown : notifications()) {
            push = shown.getNotification().actions != null ? shown : push;
        }
        print("   push in background (image, button) ->", push.getNotification());
        // If the image was fetched, pings holds a single "GET /picture.png" here.
        System.out.println("   image fetched: " + pings.toString().trim());

        // Android: the user taps the action button.
        push.getNotification().actions[0].actionIntent.send();
        // Sending the PendingIntent only records a started activity; this reads that intent and
        // runs its activity with setup().
        Intent tap = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(android.app.Activity.class), tap).setup();
        // The ping to the end point happens off the test thread. This polls pings up to 50 times
        // at 100 ms, about five seconds, and carries on either way.
        for (int i = 0; i < 50 && !pings.toString().contains("/collect"); i++) {
            Thread.sleep(100);
        }
        // Runs the work posted to the main looper, so the opened link, the notification list and
        // the broadcasts are settled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The next started activity is the view intent the tap opened. The last broadcast's action
        // shows whether the shade was closed: ACTION_CLOSE_SYSTEM_DIALOGS.
        System.out.println("3. tap '" + push.getNotification().actions[0].title + "' -> pinged: "
                + pings.toString().trim().replace("\n", ", ") + "; opened: " + shadowOf(app).getNextStartedActivity().getData()
                + "; notification " + push.getId() + " still shown: " + shown(push.getId()) + "; shade closed: "
                + shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        // Engine: the game has read the launch data and clears it.
        Intent pushLaunch = shadowOf(push.getNotification().contentIntent).getSavedIntent();
        // Gives the saved launch intent a data URI, as after a link launch, so ClearIntentData has
        // something to remove; its extras are printed to show they survive.
        pushLaunch.setData(android.net.Uri.parse("game://offer"));
        System.out.print("4. launch data " + pushLaunch.getData());
        PushNotificationHelper.ClearIntentData();
        System.out.println(", after ClearIntentData -> data " + pushLaunch.getData() + ", extras kept: " + new TreeSet<>(pushLaunch.getExtras().keySet()));

        // Engine: local notifications; Android fires the alarm when it is due.
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // With the notification permission granted and exact alarms allowed, the scheduling path
        // is the one whose exactness the next print checks.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Taken just before scheduling, so with the 60000 ms delay (triggerAtTime - before) / 1000
        // prints about 60.
        long before = System.currentTimeMillis();
        // 3 is the id that steps 5 and 6 look up, and 60000 is the delay in milliseconds.
        LocalNotification.ScheduleNotification("ic_small_icon", "Lunch rush", "Come back and cook", "ticker", 3,
                1, 60000, "ic_launcher", "ic_notification_background", "ic_launcher", null, 0xFF204060, "chapter=4");
        // Peeks at the earliest pending alarm, here the only one.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        System.out.println("5. ScheduleNotification(3, small style, 60000 ms) -> alarm in about "
                + (alarm.triggerAtTime - before) / 1000 + " s, exact: " + (alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT));
        // Firing delivers the alarm's intent, and idling the looper runs its receiver, so
        // notification 3 is posted before getNotification(3) reads it.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        print("   alarm fired ->", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3));

        // The first call targets notification 3 alone; the second clears every shown notification,
        // so the final count is read after both.
        LocalNotification.CancelShownNotification(3);
        System.out.print("6. CancelShownNotification(3) -> 3 still shown: " + shown(3));
        LocalNotification.CancelAllShownNotification();
        System.out.println("; CancelAllShownNotification -> shown: " + notifications().length);

        // Schedules a second notification, id 7 with a 5000 ms delay. The JSON array text names
        // both ids, and the printed size is the alarms still pending afterwards.
        LocalNotification.ScheduleNotification("ic_small_icon", "Tips", "Try the oven", "ticker", 7,
                0, 5000, null, null, null, null, 0, "");
        LocalNotification.CancelAllSheduledNotificationsJSON("[3,7]");
        System.out.println("7. CancelAllSheduledNotificationsJSON(\"[3,7]\") -> alarms left: " + shadowOf(alarms).getScheduledAlarms().size());

        // Engine: device-integrity checks.
        HackDetectionUtility checks = HackDetectionUtility.getInstance();
        // The root result arrives asynchronously as a log line tagged "Unity". The loop waits
        // about ten seconds at most, idling the main looper each round, and get(0) throws if
        // nothing came.
        checks.CheckIfAndroidDeviceRooted();
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("8. CheckIfAndroidDeviceRooted -> UnitySendMessage " + ShadowLog.getLogsForTag("Unity").get(0).msg);

        // With developer options switched on in Global, step 9 reads true.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        System.out.println("9. IsDevModeEnabled -> " + checks.IsDevModeEnabled());

        // The checksum runs on its own thread and GetCheckSumThreadStatus turns true when it ends.
        // This loop has no limit, so it only returns once that flag is set.
        checks.GenerateAPKChecksum();
        while (!checks.GetCheckSumThreadStatus()) {
            Thread.sleep(10);
        }
        System.out.println("10. GetApkCheckSum -> " + checks.GetApkCheckSum() + ", GetAppSignatureHashCode -> " + checks.GetAppSignatureHashCode());
        System.out.println("11. GetAppSignatureSHA1 -> " + checks.GetAppSignatureSHA1());
        // Stops the server without a grace delay.
        server.stop(0);
    }

    /**
     * Reads the active list on every call, so each result reflects all posts and cancels up to
     * that moment.
     */
    private StatusBarNotification[] notifications() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /**
     * Compares every active notification's id with id and returns false when none match, including
     * when nothing is shown.
     */
    private boolean shown(int id) {
        for (StatusBarNotification shown : notifications()) {
            if (shown.getId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints the title, text, style template, whether a custom contentView is set and the action
     * titles, followed by the launch intent's extras. A null actions array is allowed, but
     * contentIntent must be set, because its saved intent is read.
     */
    private static void print(String heading, Notification n) {
        StringBuilder actions = new StringBuilder();
        for (int i = 0; n.actions != null && i < n.actions.length; i++) {
            actions.append(' ').append(n.actions[i].title);
        }
        Intent launch = shadowOf(n.contentIntent).getSavedIntent();
        System.out.println(heading + " title '" + n.extras.getString(Notification.EXTRA_TITLE) + "', text '"
                + n.extras.getString(Notification.EXTRA_TEXT) + "', style " + n.extras.getString(Notification.EXTRA_TEMPLATE)
                + ", custom layout " + (n.contentView != null) + ", actions [" + actions.toString().trim() + "]");
        StringBuilder extras = new StringBuilder();
        // Each extra is printed as key=value, in the bundle's own key order.
        for (String key : launch.getExtras().keySet()) {
            extras.append(' ').append(key).append('=').append(launch.getExtras().get(key));
        }
        System.out.println("   launch extras:" + extras);
    }
}
