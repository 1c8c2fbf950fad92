package com.callebex.sdk;

import android.app.Notification;

public interface OtaNotificationInterface {

    /**
     * Must stay equal to KeycoreApplication.NOTIFICATION_ID; the two constants are not linked.
     */
    int NOTIFICATION_ID = 5198913;

    /**
     * Gets notification.
     *
     * @return the current notification
     */
    Notification getNotification();

    /**
     * Sets notification.
     *
     * @param notification the notification
     */
    void setNotification(Notification notification);
}
