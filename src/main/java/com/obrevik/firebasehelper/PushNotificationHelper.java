/*
 * Receives Firebase Cloud Messaging data messages and either hands them to app code or posts a
 * system notification. When this app has a foreground process, the data goes to the static
 * callback set through SetPushNotificationCallback and nothing is shown. Otherwise
 * onMessageReceived builds a notification from the data keys: a launch intent carrying campaign
 * extras, resource-based icons and sound, up to three action buttons parsed into ActionData, and
 * either a downloaded big picture or a custom small layout. Button taps go to
 * NotificationTrampolineActivity on S and later and to PushActionReceiver before that. The latest
 * launch intent stays in a static field so ClearIntentData can reset it.
 */
package com.obrevik.firebasehelper;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushNotificationHelper extends FirebaseMessagingService implements PushNotificationCallback {
    private static final String TAG = "PUSH";
    /**
     * Every notification posted here uses this one channel id; on O and later the channel is
     * registered under it before each notify.
     */
    private static final String kChannelId = "push";
    /**
     * Default drawable names, resolved by name at runtime when a message omits icn_small, icn or
     * bg respectively.
     */
    private static final String kSmallIcon = "ic_small_icon";
    private static final String kLauncherIcon = "ic_launcher";
    private static final String kBGImage = "ic_notification_background";
    /**
     * Launch intent of the most recent background message, replaced by each one; static so
     * ClearIntentData can reach it without a service instance.
     */
    private static Intent m_Intent;
    /**
     * Static so it outlives service instances; while it is null, messages that arrive in the
     * foreground are dropped without a notification.
     */
    private static PushNotificationCallback m_NotificationCallback = null;
    /**
     * Both fields are set inside onMessageReceived before the style helpers read them, so those
     * helpers are only valid during that call.
     */
    private String m_PackageName;
    private Resources m_Res;

    public static void SetPushNotificationCallback(PushNotificationCallback notificationCallback)
    {
        Log.d("PUSH", "FCM Java : SetPushNotificationCallback : callback = " + notificationCallback);
        // Passing null turns foreground delivery off again.
        m_NotificationCallback = notificationCallback;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "FCM Java :  Service started");
    }

    /**
     * Returns true when any running process at IMPORTANCE_FOREGROUND lists this package; a process
     * that is only visible or in the background counts as not foreground.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        boolean isInForeground = false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : appProcess.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInForeground = true;
                    }
                }
            }
        }
        return isInForeground;
    }

    /**
     * Clears only the data URI of the stored launch intent, leaving its extras in place; before
     * the first background message there is nothing to clear.
     */
    public static void ClearIntentData() {
        if(m_Intent != null){
            m_Intent.setData(null);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            m_Res = getResources();
            boolean isForeground = isAppInForeground(this);
            Log.d(TAG, "FCM Java : onMessageReceived : FG = " + isForeground);

            if(isForeground) {
                if (m_NotificationCallback != null) {
                    // The data is copied into a new HashMap, so the callback holds a map separate
                    // from the message's own.
                    Map<String, String> data = new HashMap<>(remoteMessage.getData());
                    // The message ID is what arrives as the callback's from argument.
                    m_NotificationCallback.onMessageReceived(remoteMessage.getMessageId(), data);
                }
            } else {
                m_PackageName = getPackageName();
                Map<String, String> data = remoteMessage.getData();
                // Use system name as title for HS notifications
                String title = data.get("title");
                String body = data.get("body");
                String origin = data.get("origin");
                String sound = data.get("sound");
                String type = data.get("typ");
                String sub_type = data.get("s_typ");
                String cmp = data.get("cmp_id");
                String pld = data.get("pyld_id");
                String rwd = data.get("rwd");
                String actions = data.get("actns");
                String ui_data = data.get("ui_data");

                // When origin matches, the title becomes the app's label and the body is replaced
                // by alert only if that key is present.
                if(origin != null && origin.equals("helpshift")) {
                    title = getApplicationName(this);
                    String alert = data.get("alert");
                    if (alert != null) {
                        body = alert;
                    }
                }

                String smallIcon = data.get("icn_small");
                String largeIcon = data.get("icn");
                String image = data.get("bg");

                // A name given here that matches no drawable still resolves to ID 0 in the lookups
                // below rather than failing.
                if(smallIcon == null) smallIcon = kSmallIcon;
                if(largeIcon == null) largeIcon = kLauncherIcon;
                if(image == null) image = kBGImage;

                // The cast keeps the low 32 bits of the millisecond clock, so the ID can be
                // negative; it serves as the notify ID, every PendingIntent request code and the
                // n_id extra, and two messages in the same millisecond share it.
                int notificationId = (int) System.currentTimeMillis();

                // The launch intent of this app's own package; the extras below reach the launched
                // activity when the notification body is tapped.
                m_Intent = getPackageManager().getLaunchIntentForPackage(m_PackageName);
                // pass the notification type here
                m_Intent.putExtra("notif_type", "push");
                m_Intent.putExtra("typ", type);
                m_Intent.putExtra("subType", sub_type);
                // Stored as a string, the same form as the n_id extra the action handlers parse
                // back.
                m_Intent.putExtra("notification_id", String.valueOf(notificationId));

                // Optional keys are added only when present, so the launched activity finds them
                // absent rather than holding null.
                if (cmp != null) {
                    m_Intent.putExtra("cmp_id", cmp);
                }
                if (pld != null) {
                    m_Intent.putExtra("pyld_id", pld);
                }
                if (rwd != null) {
                    m_Intent.putExtra("rwd", rwd);
                }
                if (actions != null) {
                    m_Intent.putExtra("actns", actions);
                }
                if (ui_data != null) {
                    m_Intent.putExtra("ui_data", ui_data);
                }

                // Using the notification ID as request code gives each message its own
                // PendingIntent, so a later message does not reuse an earlier one's extras;
                // FLAG_IMMUTABLE stops the sender from filling anything in.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, m_Intent, PendingIntent.FLAG_IMMUTABLE);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Pattern in milliseconds: wait 250, then vibrate for 350.
                long[] defaultVibPattern = {250, 350};

                // IDs start at 0, which is also what getIdentifier returns for an unknown name, so
                // a lookup failure leaves 0 instead of stopping the notification.
                int smallIconID = 0;
                int bgImageID = 0;
                int largeIconID = 0;
                try {
                    smallIconID = m_Res.getIdentifier(smallIcon, "drawable", getPackageName());
                    if (sound != null && !sound.isEmpty()) {
                        int sound_id = m_Res.getIdentifier(sound, "raw", m_PackageName);
                        soundUri = Uri.parse("android.resource://" + m_PackageName + "/" + sound_id);
                    }
                    bgImageID = m_Res.getIdentifier(image, "drawable", m_PackageName);
                    largeIconID = m_Res.getIdentifier(largeIcon, "drawable", m_PackageName);
                }
                catch(Exception ex) {
                    Log.e(TAG, "FCM Java : Icon error : " + ex.getMessage());
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The channel name is the current message's title; registering the same id
                    // again does not create a second channel.
                    notificationChannel = new NotificationChannel(kChannelId, title, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setShowBadge(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                //Setting notification properties
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, kChannelId)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(smallIconID)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setVibrate(defaultVibPattern)
                        .setContentIntent(pendingIntent)
                        .setShowWhen(true);
                if(actions != null) {
                    // actns must be a JSON array of objects keyed by ActionData's serialized
                    // names; a malformed string throws and the outer catch drops the whole
                    // notification.
                    Type listType = new TypeToken<List<ActionData>>(){}.getType();
                    List<ActionData> actionData = new Gson().fromJson(actions, listType);
                    if (actionData != null) {
                        int numActions = actionData.size();
                        if(numActions > 3) {
                            // Limit max number of custom action buttons to 3
                            numActions = 3;
                        }
                        for(int i = 0; i < numActions; i++) {
                            // Pending intent for simple Receiver
                            Intent receiverIntent = new Intent(this, PushActionReceiver.class);
							// Intent equality ignores extras, so the per-button action keeps each
							// button's PendingIntent distinct, and the notification ID as request
							// code keeps one push's buttons from taking another's extras.
							receiverIntent.setAction("action" + i);
                            // Each button carries the notification ID and its own endpoint and
                            // URLs, which the receiver and the trampoline read back under the same
                            // keys.
                            receiverIntent.putExtra("n_id", String.valueOf(notificationId));
                            receiverIntent.putExtra("end", actionData.get(i).EndPoint);
                            receiverIntent.putExtra("a_url", actionData.get(i).AppURL);
                            receiverIntent.putExtra("d_url", actionData.get(i).DefaultURL);

                            // From S on, a PendingIntent must declare its mutability, so
                            // FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT replaces the
                            // extras of any matching earlier PendingIntent.
                            int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA :
                                PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_DATA;

                            // Built on every version, though only used as the button's target
                            // before S.
                            PendingIntent pi = PendingIntent.getBroadcast(this, notificationId, receiverIntent, flag);

                            // Pending intent for trampoline activity
                            Intent nextIntent = new Intent(this, NotificationTrampolineActivity.class);
                            // NO_HISTORY keeps the trampoline out of the back stack once it
                            // finishes.
                            nextIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            nextIntent.setAction("action" + i);
                            nextIntent.putExtra("n_id", String.valueOf(notificationId));
                            nextIntent.putExtra("end", actionData.get(i).EndPoint);
                            nextIntent.putExtra("a_url", actionData.get(i).AppURL);
                            nextIntent.putExtra("d_url", actionData.get(i).DefaultURL);

                            TaskStackBuilder stack = TaskStackBuilder.create(this);
                            // Adds any parent activities declared for the trampoline ahead of it,
                            // so the built stack starts from them.
                            stack.addNextIntentWithParentStack(nextIntent);

                            PendingIntent nextIntentPI = stack.getPendingIntent(notificationId, flag);

                            // On S and later the button opens the trampoline activity directly,
                            // since the platform blocks activity starts from a receiver reached
                            // through a notification; earlier versions use the broadcast instead.
                            notificationBuilder.addAction(0, actionData.get(i).DisplayName,
                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? nextIntentPI : pi);
                        }
                    }
                }

                Log.v(TAG, "FCM Java : remoteMessage.getData : " + remoteMessage.getData());

                // A non-empty image value other than the literal string null selects the
                // downloaded big picture; otherwise the custom small layout is used with the
                // resolved background and large icon.
                String imageUrl = data.get("image");

                if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null"))
                    notificationBuilder = setBigPictureStyleNotification(notificationBuilder, this, imageUrl);
                else
                    notificationBuilder = setSmallStyleNotification(notificationBuilder, this, title, body, bgImageID, largeIconID);

                // The same ID was given to each button as n_id, which is how a button tap cancels
                // this notification.
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        }
        catch(Exception ex) {
            Log.d(TAG, "FCM Java : ERROR while triggering push notification: \n" + ex);
            ex.printStackTrace();
        }

        // The superclass handler runs after every message, whether it was shown, handed to the
        // callback or failed.
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onMessageReceived(String from, Map<String, String> data) {
        // This is a dummy implementation
    }

    /**
     * Uses the label resource when labelRes is set; when it is 0, the label is a literal stored in
     * nonLocalizedLabel.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /* Small Notification -->> used to show only customised title, message and image here */
    private NotificationCompat.Builder setSmallStyleNotification(NotificationCompat.Builder builder,
            Context context, String inTitle, String inMessage, int bgImage, int appImage) {

        Log.d(TAG, "FCM Java : setSmallStyleNotification");

        try {
            // The layout and the view IDs bgImage, image, title and text are all looked up by name
            // in the app's resources; any exception makes this method return null.
            int notificationLayout = m_Res.getIdentifier("customnotification", "layout", m_PackageName);

            RemoteViews remoteViews = new RemoteViews(m_PackageName, notificationLayout);

            //add background image
            if(bgImage != -1) {
                int bgImage_custom = m_Res.getIdentifier("bgImage", "id", context.getPackageName());
                // RemoteViews records a call to setBackgroundResource with bgImage on that view,
                // applied when the notification's view is built.
                remoteViews.setInt(bgImage_custom, "setBackgroundResource", bgImage);
            }

            //add app icon
            int image = m_Res.getIdentifier("image", "id", context.getPackageName());
            remoteViews.setImageViewResource(image, appImage);

            //add title
            int title = m_Res.getIdentifier("title", "id", context.getPackageName());
            remoteViews.setTextViewText(title, inTitle);

            //add message
            int text = m_Res.getIdentifier("text", "id", context.getPackageName());
            remoteViews.setTextViewText(text, inMessage);

            // The filled layout becomes the collapsed content view; the builder is returned so the
            // caller keeps chaining on it.
            builder.setCustomContentView(remoteViews);
            return builder;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e + "FCM Java Error setSmallStyleNotification : \n" + e);
            return null;
        }
    }

    /* Big Notification -->> Big picture will be shown here with the app icon as large icon */
    private NotificationCompat.Builder setBigPictureStyleNotification(NotificationCompat.Builder builder, Context context, String inBigPictureURL) {
        Log.d(TAG, "FCM Java : setBigPictureStyleNotification");
        try {
            Log.d(TAG, "FCM Java : setBigImageStyleNotification inBigPictureURL: " + inBigPictureURL);
            // The download runs on the calling thread; a failed download gives a null bitmap from
            // getBitmapFromUrl rather than an exception here.
            Bitmap bigPicture = getBitmapFromUrl(inBigPictureURL);
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bigPicture);
            Resources resources = context.getResources();
            // The large icon is always the ic_launcher drawable, independent of the icn key
            // resolved in onMessageReceived.
            int imageID = resources.getIdentifier("ic_launcher", "drawable", m_PackageName);
            Bitmap largeImage = BitmapFactory.decodeResource(resources, imageID);
            return builder.setStyle(style)
                    .setLargeIcon(largeImage);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e + "FCM Java Error setBigPictureStyleNotification : \n" + e);
            return null;
        }
    }

    // Gets Bitmap for the passed URL
    public Bitmap getBitmapFromUrl(String imageUrl) {
        try {
            Log.d(TAG, "FCM Java : getBitmapFromUrl : ImageURL = " + imageUrl);
            // The cast to HttpURLConnection fails for non-HTTP schemes and lands in the catch,
            // like any other I/O error, returning null.
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        } catch (Exception e) {
            Log.e(TAG, "FCM Java : Error in getting notification image: " + e.getLocalizedMessage());
            return null;
        }
    }
}
