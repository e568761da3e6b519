/*
 * Robolectric tests drive the static LocalNotification API and check what Android ends up holding:
 * the AlarmManager entry that a schedule call creates, the notification that the fired alarm
 * posts, and what stays after each cancel call. Each test launches the host app first. The fire
 * helper then triggers the next scheduled alarm and runs the main looper so the app's receiver can
 * post its notification. Alarm exactness is checked with and without the notification permission
 * and the exact-alarm right.
 */
package com.obrevik.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.obrevik.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private AlarmManager alarms;

    @Before
    public void setUp() {
        Host.launch();
        // Fetched after Host.launch() so that the app context exists; the helpers below read the
        // shadow of this manager.
        alarms = Host.app().getSystemService(AlarmManager.class);
    }

    /**
     * Only the id, style and picture path vary, so every alarm is due 60000 ms after the call, and
     * every notification has the same title, text, background color 0xFF204060 and tap data
     * "chapter=4".
     */
    private static void schedule(int id, int style, String bigPicture) {
        LocalNotification.ScheduleNotification("ic_small_icon", "Lunch rush", "Come back", "ticker", id, style, 60000,
                "ic_launcher", "ic_notification_background", "ic_launcher", bigPicture, 0xFF204060, "chapter=4");
    }

    /** Android fires the next alarm and the app's receiver posts its notification. */
    private Notification fire(int id) {
        // This fires whichever alarm is due next, not the one with this id, so callers schedule
        // just before firing.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Draining the looper delivers the broadcast from the fired alarm; without it the lookup
        // below would run before any notification was posted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Host.app().getSystemService(android.app.NotificationManager.class)).getNotification(id);
    }

    private boolean nextAlarmIsExact() {
        return shadowOf(alarms).peekNextScheduledAlarm().getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT;
    }

    @Test
    public void scheduledSmallStyleFiresWithTheCustomLayoutAndTapData() {
        shadowOf(Host.app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        long now = System.currentTimeMillis();
        schedule(3, LocalNotificationPublisher.kSmallStyle, null);
        // The 1000 ms tolerance absorbs the time between reading the clock and the schedule call.
        assertEquals(now + 60000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime, 1000);
        assertEquals(true, nextAlarmIsExact());

        Notification notification = fire(3);
        assertEquals("reminder", notification.getChannelId());
        View view = Host.customView(notification);
        assertEquals("Lunch rush", Host.text(view, "title"));
        assertEquals("Come back", Host.text(view, "text"));
        assertEquals(0xFF204060, ((ColorDrawable) view.getBackground()).getColor());
        assertNotNull(view.findViewById(Host.id("bgImage", "id")).getBackground());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent carries the id as the string "3", not as an int.
        assertEquals("3", tap.getStringExtra("notification_id"));
        assertEquals("chapter=4", tap.getStringExtra("ext_dt"));
    }

    @Test
    public void alarmIsInexactWithoutThePermissionOrTheExactAlarmRight() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule(3, 0, null);
        // Here the exact-alarm right is granted but the notification permission is not, and the
        // alarm is still inexact; the next case reverses the two.
        assertEquals(false, nextAlarmIsExact());

        shadowOf(Host.app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule(3, 0, null);
        assertEquals(false, nextAlarmIsExact());
    }

    @Test
    public void plainAndBigPictureStyles() throws Exception {
        schedule(3, LocalNotificationPublisher.kDefaultStyle, null);
        Notification plain = fire(3);
        assertEquals("Lunch rush", plain.extras.getString(Notification.EXTRA_TITLE));
        assertNull(plain.contentView);

        File picture = File.createTempFile("picture", ".png");
        // A real PNG is copied to a temp file so the big-picture path is a decodable file outside
        // the app's resources.
        Files.copy(new File("src/main/res/drawable/ic_launcher.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        schedule(4, LocalNotificationPublisher.kBigPictureStyle, picture.getPath());
        Notification big = fire(4);
        assertEquals("android.app.Notification$BigPictureStyle", big.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(big.extras.get(Notification.EXTRA_PICTURE));
        picture.delete();
    }

    @Test
    public void cancelShownRemovesOneOrAll() {
        schedule(3, 0, null);
        fire(3);
        schedule(4, 0, null);
        fire(4);
        LocalNotification.CancelShownNotification(3);
        // Cancelling id 3 leaves only id 4 shown.
        assertEquals(1, Host.shown().length);
        assertEquals(4, Host.shown()[0].getId());
        LocalNotification.CancelAllShownNotification();
        assertEquals(0, Host.shown().length);
    }

    @Test
    public void cancelScheduledStopsThoseAlarms() {
        for (int id : new int[] {3, 7, 9, 11, 12}) {
            schedule(id, 0, null);
        }
        LocalNotification.CancelScheduledNotification(11);
        LocalNotification.CancelAllSheduledNotificationsJSON("[3,7]");
        LocalNotification.CancelAllSheduledNotifications(new int[] {9});
        // Five alarms were scheduled and 11, 3, 7 and 9 were cancelled, so only 12 is left; its
        // request code is the notification id.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(12, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void jsonCancelStopsAtANonIntegerElement() {
        schedule(3, 0, null);
        schedule(7, 0, null);
        LocalNotification.CancelAllSheduledNotificationsJSON("[3,\"soon\",7]");
        // Parsing stops at "soon", so 3 is cancelled but 7, which comes after it, is kept.
        assertEquals(7, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getRequestCode());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
