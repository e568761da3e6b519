/*
 * Builds and posts a local notification when an alarm set by LocalNotification fires. It reads the
 * settings back from the Intent extras and creates a click intent that relaunches the app's
 * launcher activity, carrying the notification ID and extra data. The style extra then picks the
 * look: a custom RemoteViews layout for kSmallStyle, a big picture with a large icon for
 * kBigPictureStyle, and plain title and text otherwise. All the work sits inside one try block, so
 * any failure is logged and nothing is posted.
 */
package com.obrevik.localnotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

public class LocalNotificationPublisher extends BroadcastReceiver {
	/**
	 * Style codes arrive in the "_type" extra and must equal the nStyle values passed when
	 * scheduling.
	 */
	public static final int kDefaultStyle = 0;
	public static final int kSmallStyle = 1;
	public static final int kBigPictureStyle = 2;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		TriggerNotification(context,intent);
	}

	private void TriggerNotification(Context context, Intent intent)
	{
		try
		{
			int smallIconID = -1;
			int largeIconID = -1;
			int bgImageID = -1;
			int launcherIconID = -1;
			int bgColor = -1;
			String small_icon = intent.getStringExtra("_icon");
			String title = intent.getStringExtra("_title");
			String content = intent.getStringExtra("_content");
			String ticker = intent.getStringExtra("_ticker");
			// A missing ID falls back to 99 and a missing style to -1, which matches no case below
			// and gives the plain notification.
			int notificationID = intent.getIntExtra("_id", 99);
			int nStyle = intent.getIntExtra("_type", -1);
			String largeIconName = intent.getStringExtra("_large_icon");
			String bigImageName = intent.getStringExtra("_big_pic");
			String bgImageName = intent.getStringExtra("_bg_image");
			String launcherIconName = intent.getStringExtra("_launcher_icon");
			bgColor = intent.getIntExtra("_bg_color",0);
			String lExtData = intent.getStringExtra("_ext_dt");

			long delay = intent.getLongExtra("_delay", 0);

			Resources res = context.getResources();
			String package_name = context.getPackageName();

			// Intent to invoke app when click on notification.
			Intent intentToFire = context.getPackageManager().getLaunchIntentForPackage(package_name);

			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// Vibration pattern: wait 250 ms, then vibrate for 350 ms.
			long[] vibrate = new long[]{250, 350};

			smallIconID = res.getIdentifier(small_icon, "drawable", package_name);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(intentToFire);

			// The ID travels as a string, so the launched activity has to read it with
			// getStringExtra.
			intentToFire.putExtra("notification_id", Integer.toString(notificationID));
			intentToFire.putExtra("ext_dt", lExtData);
			int iFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

			// Using the notification ID as request code keeps a separate click intent for each
			// notification; with one shared code, FLAG_UPDATE_CURRENT would overwrite the extras
			// of the earlier one.
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, notificationID, intentToFire, iFlag);


			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


			Notification.Builder builder = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				// Every notification uses the fixed channel ID "reminder", with the current title
				// as the channel name; creating an existing channel again does not change its
				// importance.
				NotificationChannel notificationChannel = new NotificationChannel("reminder", title, NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);
				builder = new Notification.Builder(context, "reminder");
			}
			else
			{
				// Before Android O there are no channels, so the builder takes only the context.
				builder = new Notification.Builder(context);
			}
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setSmallIcon(smallIconID);
			builder.setAutoCancel(true);
			builder.setSound(alarmSound);
			builder.setVibrate(vibrate);
			builder.setContentIntent(pendingNotificationIntent);
			builder.setShowWhen(true);

			switch (nStyle)
			{
				case LocalNotificationPublisher.kSmallStyle:


						try{
							// Only an exception leaves -1 here, which setSmallStyleNotification
							// treats as no background image.
							bgImageID = res.getIdentifier(bgImageName, "drawable", package_name);

						}
						catch(Exception ex)
						{
							bgImageID= -1;
							Log.d("LocalNotification","Provide image names, placed in " +
									"/Assets/Plugins/Android/LocalNotificationPlugin/res folder");
							Log.e("LocalNotification",ex.getMessage());
						}


						try{
							launcherIconID = res.getIdentifier(launcherIconName, "drawable", package_name);

						}
						catch(Exception ex)
						{
							launcherIconID= -1;
							Log.d("LocalNotification","Provide image names, placed in " +
									"/Assets/Plugins/Android/LocalNotificationPlugin/res folder");
							Log.e("LocalNotification",ex.getMessage());
						}


						builder = setSmallStyleNotification(builder, context, title, content, bgImageID,launcherIconID,bgColor);

					break;
				case LocalNotificationPublisher.kBigPictureStyle:
					try{
						largeIconID = res.getIdentifier(largeIconName, "drawable", package_name);

					}
					catch(Exception ex)
					{
						largeIconID= -1;
						Log.d("LocalNotification","Provide large icon name, placed in " +
								"/Assets/Plugins/Android/LocalNotificationPlugin/res/drawable folder");
						Log.e("LocalNotification",ex.getMessage());
					}
					builder = setBigPictureStyleNotification(builder, context, largeIconID, bigImageName);
					break;
			}

			Notification notification = builder.build();
			// Posting again with an ID that is already showing replaces that notification.
			notificationManager.notify(notificationID, notification);

		}
		catch(Exception ex)
		{
			Log.d("LocalNotification","ERROR while triggering local notification");
			Log.d("LocalNotification",ex.toString());
		}
	}
	/**
	 * Fills the app's "customnotification" layout by looking up each view id by name at run time
	 * (bgImage, image, title, text, background), so the layout must define those names. The color
	 * is applied as a raw ARGB int, e.g. 0xFF000000 for opaque black.
	 */
	private Notification.Builder setSmallStyleNotification(Notification.Builder builder, Context context,
														   String title, String text, int backgroundImage,int iLogo,int bgColor)
	{
		String package_name = context.getPackageName();
		Resources res = context.getResources();

		RemoteViews notificationView;
		int notification_layout_id = res.getIdentifier("customnotification", "layout", package_name);

		notificationView = new RemoteViews(package_name, notification_layout_id);

		if( backgroundImage!=-1)
		{
			int nbgID = res.getIdentifier("bgImage", "id", context.getPackageName());
			notificationView.setInt(nbgID, "setBackgroundResource", backgroundImage);
		}
		int nimageID = res.getIdentifier("image", "id", context.getPackageName());
		notificationView.setImageViewResource(nimageID, iLogo);

		int ntitleID = res.getIdentifier("title", "id", context.getPackageName());
		notificationView.setTextViewText(ntitleID, title);

		int ntextID = res.getIdentifier("text", "id", context.getPackageName());
		notificationView.setTextViewText(ntextID, text);

		int nbackgroundID = res.getIdentifier("background", "id", context.getPackageName());
		notificationView.setInt(nbackgroundID, "setBackgroundColor",bgColor);

		// setCustomContentView exists only from Android N; older versions take the view through
		// setContent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			builder.setCustomContentView(notificationView);
		else
			builder.setContent(notificationView);

		return builder;
	}
	/**
	 * imagePath is a file path, not a drawable name: the big picture is read from disk, while the
	 * large icon comes from resources. decodeFile returns null when the file cannot be decoded.
	 */
	private Notification.Builder setBigPictureStyleNotification(Notification.Builder builder, Context context,
																int largeIconID, String imagePath)
	{
		Resources res = context.getResources();
		Bitmap imgSrc = BitmapFactory.decodeFile(imagePath);

		builder.setLargeIcon(BitmapFactory.decodeResource(res, largeIconID));
		builder.setStyle(new Notification.BigPictureStyle(builder).bigPicture(imgSrc)).build();

		return builder;
	}
}
