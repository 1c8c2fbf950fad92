// Stand-in for Google Instance ID (play-services-iid is not served): the base of a service told
// when the instance's tokens must be fetched again. Nothing here rotates tokens; a caller (or a
// test) calls onTokenRefresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
