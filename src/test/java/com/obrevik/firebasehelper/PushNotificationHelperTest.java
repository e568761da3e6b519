/*
 * Tests how PushNotificationHelper handles FCM data messages. setUp launches the app, so a push
 * counts as in the foreground and goes only to the callback. After Host.background() the push is
 * posted, and its custom layout, buttons, picture and launch extras are checked. message builds a
 * RemoteMessage from alternating keys and values; onlyNotification asserts that exactly one
 * notification is shown. The last test repeats the foreground and background cases through the
 * older LNFirebaseMessagingService.
 */
package com.obrevik.firebasehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.obrevik.Host;
import com.obrevik.pushnotification.LNFirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationHelperTest {
    /**
     * Each test gets a fresh service, already created by setupService.
     */
    private PushNotificationHelper service;

    @Before
    public void setUp() {
        Host.launch();
        service = Robolectric.setupService(PushNotificationHelper.class);
    }

    /**
     * Takes keys and values in turn, so an odd count throws at the last key. For example,
     * message("title", "Sale", "typ", "2") gives data {title=Sale, typ=2} with message id "m-1".
     */
    static RemoteMessage message(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender").setMessageId("m-1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    /**
     * The count is asserted before reading, so index 0 is the only notification.
     */
    static Notification onlyNotification() {
        assertEquals(1, Host.shown().length);
        return Host.shown()[0].getNotification();
    }

    @Test
    public void foregroundPushGoesToTheCallbackAsACopyAndPostsNothing() {
        Map<String, String> got = new HashMap<>();
        List<String> ids = new ArrayList<>();
        // The callback clears the map it receives. The message's own data still holds "Sale"
        // afterwards, which shows the callback was given a copy.
        PushNotificationHelper.SetPushNotificationCallback((id, data) -> {
            ids.add(id);
            got.putAll(data);
            data.clear();
        });
        RemoteMessage message = message("title", "Sale", "typ", "2");
        service.onMessageReceived(message);

        // The id passed to the callback is the message id, not the sender.
        assertEquals(Collections.singletonList("m-1"), ids);
        assertEquals(message.getData(), got);
        assertEquals("Sale", message.getData().get("title"));
        assertEquals(0, Host.shown().length);
    }

    @Test
    public void foregroundPushWithoutCallbackIsDropped() {
        // A null callback with the app in front means the push is neither delivered nor posted.
        PushNotificationHelper.SetPushNotificationCallback(null);
        service.onMessageReceived(message("title", "Sale"));
        assertEquals(0, Host.shown().length);
    }

    @Test
    public void backgroundPushPostsTheCustomLayoutWithTheLaunchData() {
        Host.background();
        // s_typ is expected back as the extra "subType"; the other keys keep their names.
        service.onMessageReceived(message("title", "Sale", "body", "Half price", "typ", "2", "s_typ", "5",
                "cmp_id", "c", "pyld_id", "p", "rwd", "r", "ui_data", "u", "actns", "[{\"d_nm\":\"Go\"}]"));

        Notification notification = onlyNotification();
        // Inflates contentView into a FrameLayout so the title and text views can be looked up by
        // their resource ids.
        View view = Host.customView(notification);
        assertEquals("Sale", Host.text(view, "title"));
        assertEquals("Half price", Host.text(view, "text"));
        assertNotNull(view.findViewById(Host.id("bgImage", "id")).getBackground());
        assertEquals("Go", notification.actions[0].title);
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens the engine's activity, and the notification_id extra is the posted id
        // written as a string.
        assertEquals("com.unity3d.player.UnityPlayerActivity", launch.getComponent().getClassName());
        assertEquals(String.valueOf(Host.shown()[0].getId()), launch.getStringExtra("notification_id"));
        // Pairs of extra name and expected value; the name also serves as the assertion message.
        String[][] extras = {{"notif_type", "push"}, {"typ", "2"}, {"subType", "5"}, {"cmp_id", "c"},
                {"pyld_id", "p"}, {"rwd", "r"}, {"actns", "[{\"d_nm\":\"Go\"}]"}, {"ui_data", "u"}};
        for (String[] extra : extras) {
            assertEquals(extra[0], extra[1], launch.getStringExtra(extra[0]));
        }
    }

    @Test
    public void helpshiftPushTakesTheAppLabelAndTheAlert() {
        Host.background();
        service.onMessageReceived(message("origin", "helpshift", "title", "Agent", "body", "raw", "alert", "We replied"));
        Notification notification = onlyNotification();
        // The title is the app label, "Game", instead of the data's title, and alert replaces body
        // as the text.
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We replied", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void moreThanThreeActionsGiveThreeButtons() {
        Host.background();
        // Four actions are sent but only three buttons are expected.
        service.onMessageReceived(message("actns", "[{\"d_nm\":\"A\"},{\"d_nm\":\"B\"},{\"d_nm\":\"C\"},{\"d_nm\":\"D\"}]"));
        assertEquals(3, onlyNotification().actions.length);
    }

    @Test
    public void twoPushesShownTogetherKeepTheirOwnButtons() {
        Host.background();
        service.onMessageReceived(message("actns", "[{\"d_nm\":\"A\",\"end\":\"https://example.org/first\"}]"));
        // Moves the clock one second forward between the pushes. The test then expects two
        // notifications, each with its button's n_id equal to that notification's id.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 1000);
        service.onMessageReceived(message("actns", "[{\"d_nm\":\"A\",\"end\":\"https://example.org/second\"}]"));
        assertEquals(2, Host.shown().length);
        for (StatusBarNotification shown : Host.shown()) {
            Intent button = shadowOf(shown.getNotification().actions[0].actionIntent).getSavedIntent();
            assertEquals(String.valueOf(shown.getId()), button.getStringExtra("n_id"));
        }
    }

    @Test
    public void imageUrlGivesTheFetchedBigPictureAndNullKeepsTheCustomLayout() throws Exception {
        Host.background();
        // The text "null" as the image means no fetch, and the custom layout stays.
        service.onMessageReceived(message("title", "Sale", "image", "null"));
        assertNotNull(onlyNotification().contentView);
        // Clears the first notification so onlyNotification sees only the second push.
        Host.app().getSystemService(NotificationManager.class).cancelAll();

        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = Host.server(hits, Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath()));
        try {
            // The server is stopped right after this call yet hits still holds the GET, so the
            // picture is fetched within onMessageReceived.
            service.onMessageReceived(message("title", "Sale", "image", Host.url(server, "/sale.png")));
        } finally {
            server.stop(0);
        }
        Notification notification = onlyNotification();
        assertEquals(Collections.singletonList("GET /sale.png"), hits);
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void clearIntentDataClearsTheLaunchDataAndKeepsTheExtras() {
        Host.background();
        service.onMessageReceived(message("typ", "2"));
        Intent launch = shadowOf(onlyNotification().contentIntent).getSavedIntent();
        // Stands in for a link launch; ClearIntentData must set the data to null but keep the typ
        // extra.
        launch.setData(Uri.parse("game://offer"));

        PushNotificationHelper.ClearIntentData();
        assertNull(launch.getData());
        assertEquals("2", launch.getStringExtra("typ"));
    }

    @Test
    public void olderServiceHandsForegroundPushesOnAndPostsBackgroundOnes() {
        // The older service has its own static callback, set separately from
        // PushNotificationHelper's.
        LNFirebaseMessagingService older = Robolectric.setupService(LNFirebaseMessagingService.class);
        Map<String, String> got = new HashMap<>();
        LNFirebaseMessagingService.SetPushNotificationCallback((id, data) -> got.putAll(data));
        older.onMessageReceived(message("title", "Sale"));
        assertEquals("Sale", got.get("title"));
        assertEquals(0, Host.shown().length);

        Host.background();
        older.onMessageReceived(message("title", "Sale", "body", "Half price", "typ", "2"));
        Notification notification = onlyNotification();
        assertEquals("Half price", Host.text(Host.customView(notification), "text"));
        assertEquals("2", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("typ"));
    }
}
