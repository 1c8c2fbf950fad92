// Stand-in for Google Cloud Messaging (play-services-gcm is not served; GCM is retired): the base
// of a service that is handed the data messages sent to the app. Nothing here receives messages;
// a caller (or a test) delivers one by calling onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * @param from sender id of the message
     * @param data the message's key/value pairs
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
