/*
 * Turns incoming Firebase Cloud Messaging data messages into either an in-app callback or a system
 * notification. onMessageReceived first checks whether this app's process is in the foreground. If
 * it is, the method copies the message data and passes it, with the message ID, to a statically
 * registered LNPushNotificationCallback. Otherwise it reads display fields from the data map,
 * resolves icon, background and sound names to resources, and posts a notification whose tap
 * relaunches the app with the push type and target ID as extras. setSmallStyleNotification depends
 * on onMessageReceived having set m_Res and m_PackageName first.
 */
package com.obrevik.pushnotification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.safedk.android.internal.partials.FirebaseCloudMessagingNetworkBridge;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LNFirebaseMessagingService extends FirebaseMessagingService implements LNPushNotificationCallback {
    private static final String TAG = "LN_PUSH";

    /**
     * The same channel ID goes to the channel and to the builder on API 26 and later, so all
     * notifications share one channel.
     */
    private static final String kChannelId = "push";
    /**
     * These resource names are used when the data map lacks icn_small, icn or bg.
     */
    private static final String kSmallIcon = "ic_small_icon";
    private static final String kBGImage = "ic_notification_background";
    private static final String kLauncherIcon = "ic_launcher";
    /**
     * Shared by all instances and read only on the foreground path; while it is null, a foreground
     * message produces neither a callback nor a notification.
     */
    private static LNPushNotificationCallback m_NotificationCallback;

    /**
     * Set at the start of each onMessageReceived call; setSmallStyleNotification reads it, so it
     * must not run before that.
     */
    private Resources m_Res;

    /**
     * Assigned only on the background path, just before the launch intent and the custom layout
     * need it.
     */
    private String m_PackageName;
    private Intent m_Intent;

    /**
     * Replaces any earlier callback; passing null turns off foreground delivery.
     */
    public static void SetPushNotificationCallback(LNPushNotificationCallback callback)
    {
        Log.d(TAG, "SetPushNotificationCallback : callback = " + callback);
        m_NotificationCallback = callback;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.e(TAG, "FCM Service started");
    }

    /**
     * A malformed URL is an IOException too, so it also leads to the logged null result;
     * decodeStream likewise returns null for data it cannot decode, and try-with-resources closes
     * the stream either way.
     */
    private Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        try {
            URL url = new URL(src);
            try (InputStream input = FirebaseCloudMessagingNetworkBridge.urlConnectionGetInputStream(url.openConnection())) {
                myBitmap = BitmapFactory.decodeStream(input);
            }
        } catch (IOException e) {
            Log.d(TAG,e.getMessage());
        }
        Log.d(TAG,"BitMap image " + myBitmap + "for URL " + src);
        return  myBitmap;
    }

    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInForeground = false;

        // Above API 20, the result is true if any process with foreground importance lists this
        // package; at API 20 and below, only the top activity of the most recent task is compared.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            for(ActivityManager.RunningAppProcessInfo appInfo : activityManager.getRunningAppProcesses()) {
                if(appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : appInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInForeground = true;
                        }
                    }
                }
            }
        } else {
            // For API 20 and below
            ComponentName componentInfo = activityManager.getRunningTasks(1).get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInForeground = true;
            }
        }
        return isInForeground;
    }


    @Override
    public  void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG,"OnMessageReceived");

        try
        {
            // Cached here because setSmallStyleNotification takes no Resources parameter.
            m_Res = this.getResources();

            boolean bFG = isAppInForeground(this);

            if (bFG)
            {
                Log.d(TAG, "onMessageReceived : FG = " + bFG);

                if (m_NotificationCallback != null)
                {
                    Map<String, String> dataPack = remoteMessage.getData();

                    // The callback receives a new HashMap holding the same entries, not the
                    // message's own map.
                    Map<String, String> notificationData = new HashMap<>();
                    for (Map.Entry<String, String> e : dataPack.entrySet())
                    {
                        notificationData.put(e.getKey(), e.getValue());
                    }

                    m_NotificationCallback.onMessageReceived(remoteMessage.getMessageId(), notificationData);
                }
            }
            else
            {
                Log.d(TAG, "onMessageReceived : FG = " + bFG);

                m_PackageName = this.getPackageName();

                Map<String, String> dataPacket = remoteMessage.getData();
                String origin = dataPacket.get("origin");

                String title = dataPacket.get("title");
                String message = dataPacket.get("body");
                String sound = dataPacket.get("sound");

                String pushType = dataPacket.get("typ");
                String subType = "0";
                String targetId = dataPacket.get("tid");

                // For the origin value checked here, the title, text, sound, type and target come
                // from fixed values and the alert key, and subType keeps its default "0";
                // otherwise subType is s_typ, which may be null.
                if (origin != null && origin.equals("helpshift")) {
                    title = "Star Chef 2";
                    message = dataPacket.get("alert");
                    sound = "touch";
                    pushType = "9";
                    targetId = "0";
                } else {
                    subType = dataPacket.get("s_typ");
                }

                String smallIcon = dataPacket.get("icn_small");
                String largeIcon = dataPacket.get("icn");
                String bgImage = dataPacket.get("bg");

                if(smallIcon == null)
                    smallIcon = kSmallIcon;

                if(largeIcon == null)
                    largeIcon = kLauncherIcon;

                if(bgImage == null)
                    bgImage = kBGImage;

                // The cast keeps only the low 32 bits of the clock, so the ID can be negative. It
                // is also the PendingIntent request code, so FLAG_UPDATE_CURRENT does not
                // overwrite the extras of an earlier notification's intent.
                int notificationID = (int) System.currentTimeMillis();

                // The launching activity receives the push type, subtype, target ID and
                // notification ID as string extras.
                m_Intent = this.getPackageManager().getLaunchIntentForPackage(m_PackageName);
                m_Intent.putExtra("notif_type", "push");
                m_Intent.putExtra("typ", pushType);
                m_Intent.putExtra("subType",subType);
                m_Intent.putExtra("tid",targetId);
                m_Intent.putExtra("notification_id",String.valueOf(notificationID));

                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, m_Intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The default notification sound stays in use unless the data names a sound.
                Uri soundSrc = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // Waits 250 ms and then vibrates for 350 ms.
                long[] vibPattern =new long[]{250,350};

                int smallIconID = 0;
                int largeIconID = 0;
                int bgID = 0;

                // If a lookup throws, the IDs not yet set stay 0 and the notification is still
                // built.
                try {
                    smallIconID = m_Res.getIdentifier(smallIcon, "drawable", this.getPackageName());

                    if (sound != null && !sound.isEmpty()) {
                        int soundSrcId = m_Res.getIdentifier(sound, "raw", m_PackageName);
                        soundSrc = Uri.parse("android.resource://" + m_PackageName + "/" + soundSrcId);
                    }

                    bgID = m_Res.getIdentifier(bgImage, "drawable", m_PackageName);
                    largeIconID = m_Res.getIdentifier(largeIcon, "drawable", m_PackageName);
                } catch(Exception e) {
                    Log.e(TAG, e.getMessage());
                }
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // The current title becomes the channel name; creating a channel whose ID
                    // already exists updates its name instead of adding a second channel.
                    NotificationChannel channel = new NotificationChannel(kChannelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableLights(true);
                    channel.setLightColor(Color.BLUE);
                    channel.setShowBadge(true);
                    manager.createNotificationChannel(channel);
                    builder = new Notification.Builder(this, kChannelId);
                }
                else
                {
                    builder = new Notification.Builder(this);
                }

                builder.setContentTitle(title);
                builder.setContentText(message);
                builder.setSmallIcon(smallIconID);
                builder.setAutoCancel(true);
                builder.setSound(soundSrc);
                builder.setVibrate(vibPattern);
                builder.setContentIntent(pendingIntent);

                // Any exception thrown in this block ends in the outer catch, which only logs it,
                // so no notification is posted in that case.
                Notification notification = setSmallStyleNotification(builder, this, title, message, bgID, largeIconID).build();
                manager.notify(notificationID, notification);
            }
        }
        catch ( Exception e)
        {
            Log.d(TAG,"ERROR while triggering push notification");
            Log.d(TAG,e.toString() + "\n" + e.getStackTrace());
        }
        // Runs after both paths, including after a caught exception.
        super.onMessageReceived(remoteMessage);
    }

    private Notification.Builder setSmallStyleNotification(Notification.Builder builder, Context context, String title, String message, int bgImage, int iconImage) {

        Log.d(TAG, "setSmallStyleNotification");

        try
        {
            // The custom layout and its views are found by resource name at run time, not through
            // generated R constants.
            int resID = m_Res.getIdentifier("customnotification",
                    "layout", m_PackageName);

            RemoteViews contentViews = new RemoteViews(m_PackageName, resID);

            if (bgImage != -1)
            {
                // The layout's views are looked up by the ID names bgImage, image, title and text.
                int bgId = m_Res.getIdentifier("bgImage", "id", context.getPackageName());
                contentViews.setInt(bgId, "setBackgroundResource", bgImage);
            }

            int imageId = m_Res.getIdentifier("image", "id", context.getPackageName());
            contentViews.setImageViewResource(imageId, iconImage);

            int titleId = m_Res.getIdentifier("title", "id", context.getPackageName());
            contentViews.setTextViewText(titleId, title);
            int textId = m_Res.getIdentifier("text", "id", context.getPackageName());
            contentViews.setTextViewText(textId, message);

            // API 24 and later use setCustomContentView; older versions use the deprecated
            // setContent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                builder.setCustomContentView(contentViews);
            }
            else
            {
                builder.setContent(contentViews);
            }

            return builder;
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG, e.toString() + "\n" + e.getStackTrace());
        }

        // Returns null only when a step above throws; the stack trace is printed and logged first.
        return null;
    }

    /**
     * The service's own implementation does nothing; foreground messages go to the static
     * registered callback instead.
     */
    @Override
    public void onMessageReceived(String messageId, Map<String, String> data) {}
}
