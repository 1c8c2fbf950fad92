package com.callebex.sdk;

import android.app.Application;
import android.app.Notification;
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
			notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).build();
		} else {
			notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
		}
	}

	public Notification getNotification() { return notification; }

	public void setNotification(Notification notification) {
		// getNotification must never return null once onCreate has run, so a null replacement is
		// rejected here.
		if (notification == null) throw new NullPointerException("Notification object cannot be null");
		this.notification = notification;
	}

}
