package com.callebex.sdk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.callebex.sdk.core.tool.OtaLogger;

/**
 * KeycoreApplication is the base class for Application.
 *
 */
public class KeycoreApplication extends Application {

	/**
	 * Same value as OtaNotificationInterface.NOTIFICATION_ID; the two constants are separate, so
	 * changing one does not change the other.
	 */
	public final static int NOTIFICATION_ID = 5198913;

	/**
	 * Channel of the foreground notification from Android 8 on, named after the host app.
	 */
	public final static String NOTIFICATION_CHANNEL_ID = "callebex_sdk";

	public static boolean isInDebugMode(){
        return OtaLogger.isInDebugMode();
    }

	public static void setDebugMode(boolean enable) {
        OtaLogger.setDebugMode(enable);
    }

	private Notification notification;

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification.Builder.build() exists only above Jelly Bean, so older devices set the icon
		// field on a bare Notification instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			notification = notificationBuilder(this).setSmallIcon(R.drawable.ic_launcher).build();
		} else {
			notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
		}
	}

	public Notification getNotification() { return notification; }

	/**
	 * Builder of a default notification; from Android 8 on it posts on the SDK's channel, created
	 * here, as a foreground service's notification needs a channel.
	 */
	@SuppressWarnings("deprecation")
	public static Notification.Builder notificationBuilder(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return new Notification.Builder(context);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_LOW));
		return new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
	}

	public void setNotification(Notification notification) {
		// getNotification must never return null once onCreate has run, so a null replacement is
		// rejected here.
		if (notification == null) throw new NullPointerException("Notification object cannot be null");
		this.notification = notification;
	}

}
