/*
 * Schedules and cancels local notifications for a Unity game. ScheduleNotification packs every
 * setting into extras on a broadcast Intent aimed at LocalNotificationPublisher and registers it
 * with AlarmManager, so that the receiver builds and posts the notification when the delay
 * elapses. The notification ID serves twice. It is the PendingIntent request code, which is how
 * the cancel methods find the same alarm again. The receiver also posts under it, which is what
 * CancelShownNotification removes.
 */
package com.obrevik.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;

public class LocalNotification {
    public static void ScheduleNotification(String small_icon_name, String title, String text, String ticker,
                                            int notificationID, int nStyle, long delayMS, final String launcherIcon, final String bgImage, final String largeIcon,
                                            final String bigPicture, final int bgColor, String extDt) {
        Activity activity = UnityPlayer.currentActivity;
        String pack_name = activity.getPackageName();
        try {
            // The receiver resolves the icon again from the "_icon" extra; a failure here is only
            // logged and scheduling carries on.
            activity.getResources().getIdentifier(small_icon_name, "drawable", pack_name);
        } catch (Exception ex) {
            Log.d("LocalNotification",
                    "Provide small icon name, placed in /Assets/Plugins/Android/LocalNotificationPlugin/res/drawable folder");
            Log.e("LocalNotification", ex.getMessage());
        }

        // These keys must match the names read in LocalNotificationPublisher.TriggerNotification;
        // a mismatched key reaches the receiver as its default value.
        Intent notificationIntent = new Intent(activity, LocalNotificationPublisher.class);
        notificationIntent.putExtra("_icon", small_icon_name);
        notificationIntent.putExtra("_title", title);
        notificationIntent.putExtra("_content", text);
        notificationIntent.putExtra("_ticker", ticker);
        notificationIntent.putExtra("_id", notificationID);
        notificationIntent.putExtra("_type", nStyle);
        notificationIntent.putExtra("_launcher_icon", launcherIcon);
        notificationIntent.putExtra("_large_icon", largeIcon);
        notificationIntent.putExtra("_big_pic", bigPicture);
        notificationIntent.putExtra("_bg_image", bgImage);
        notificationIntent.putExtra("_delay", delayMS);
        notificationIntent.putExtra("_bg_color", bgColor);
        notificationIntent.putExtra("_ext_dt", extDt);
        // FLAG_UPDATE_CURRENT makes a second schedule with the same ID reuse the pending intent
        // and replace its extras, so the newer content wins.
        int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        // The ID is the request code. Two notifications with the same ID share one PendingIntent,
        // and the later alarm replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationID, notificationIntent, iFlag);


        // Wall-clock trigger time: delayMS = 60000 fires about one minute after this call, and
        // RTC_WAKEUP wakes the device for it.
        long futureInMillis = System.currentTimeMillis() + delayMS;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // Below Android M an inexact alarm is used and from M through R an exact one. On S and
        // later an exact alarm is used only when the checked permission is granted and
        // canScheduleExactAlarms is true. Example: on API 34 with notifications allowed but exact
        // alarms denied, set is used.
        boolean useExactAlarm = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String permission;
                // From Tiramisu on, the notification permission is checked instead of the
                // exact-alarm permission; canScheduleExactAlarms still gates exact alarms on every
                // version from S.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    permission = "android.permission.POST_NOTIFICATIONS";
                else
                    permission = "android.permission.SCHEDULE_EXACT_ALARM";

                int res = activity.checkCallingOrSelfPermission(permission);
                boolean hasPermission = (res == PackageManager.PERMISSION_GRANTED);

                Log.e("alarmPermissionGranted : ", Boolean.toString(hasPermission));
                Log.e("canScheduleExactAlarms : ", Boolean.toString(alarmManager.canScheduleExactAlarms()));


                if (!hasPermission || !alarmManager.canScheduleExactAlarms())
                    useExactAlarm = false;
                else
                    useExactAlarm = true;
            } else
                useExactAlarm = true;
        }

        Log.e("useExactAlarm : ", Boolean.toString(useExactAlarm));
        if (useExactAlarm) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        } else {
            // set lets the system defer delivery, so the notification may appear later than
            // requested.
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
        }
    }

    /**
     * Removes a notification that is already showing; the ID must be the scheduling ID, which the
     * receiver passes to notify.
     */
    public static void CancelShownNotification(final int notificationId) {
        Activity _activity = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public static void CancelAllShownNotification() {
        Activity _activity = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager) _activity.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * The rebuilt Intent carries no extras and still matches the scheduled alarm, because
     * PendingIntent matching compares the target component and request code, not the extras.
     */
    public static void CancelScheduledNotification(int notificationId) {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, LocalNotificationPublisher.class);

        int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent, iFlag);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Expects a JSON array of integer IDs such as "[3,7]". Malformed JSON throws before anything
     * is cancelled. A non-integer element throws partway through, after the earlier IDs are
     * already cancelled.
     */
    public static void CancelAllSheduledNotificationsJSON(String json) {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        try {
            Intent intent = new Intent(activity, LocalNotificationPublisher.class);
            int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            JSONArray jsonArr = new JSONArray(json);

            for (int i = 0; i < jsonArr.length(); i++) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, jsonArr.getInt(i), intent, iFlag);
                alarmManager.cancel(pendingIntent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null array cancels nothing; each ID is matched the same way as in
     * CancelScheduledNotification.
     */
    public static void CancelAllSheduledNotifications(int[] notificationIds) {
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, LocalNotificationPublisher.class);
        if (notificationIds != null) {
            int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

            for (int i = 0; i < notificationIds.length; i++) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationIds[i], intent,
                        iFlag);
                alarmManager.cancel(pendingIntent);
            }
        }
    }
}
