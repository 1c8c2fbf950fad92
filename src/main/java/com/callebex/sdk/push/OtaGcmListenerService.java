package com.callebex.sdk.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.callebex.sdk.service.CalleBexService;

/**
 * Forwards push payloads whose identifier matches NOTIFICATION_ID to CalleBexService; all other
 * messages are ignored.
 */
public class OtaGcmListenerService extends GcmListenerService {

    public static final String KEY_ENCRYPTED = "isEncrypted";
    public static final String KEY_MESSAGE = "message";
    private static final String TAG = "OtaGcmListenerService";
    private static final String NOTIFICATION_ID = "CALLEBEX_KEYRAMISU";
    private static final String KEY_ID = "messageIdentifier";
    private static final String KEY_ACTION = "messageAction";
    private static final String KEY_COUNTER = "auth-counter";
    private static final String KEY_SIGNATURE = "auth-signature";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "From: " + from);
        // Both the action and the message must be present; isEncrypted, counter and signature are
        // not used here.
        if (data.containsKey(KEY_ACTION) && data.containsKey(KEY_MESSAGE)) {
            String action = data.getString(KEY_ACTION);
            String message = data.getString(KEY_MESSAGE);
            String isEncrypted = data.getString(KEY_ENCRYPTED);
            String decodedId = data.getString(KEY_ID);
            // The identifier is compared without regard to case.
            if (decodedId != null && decodedId.equalsIgnoreCase(NOTIFICATION_ID) && message != null) {
                // strip escape characters and the surrounding quotes
                String cleanData = message.replace("\\", "");
                // This assumes the payload is a quoted string with at least two characters left
                // after removing backslashes; a shorter value throws.
                cleanData = cleanData.substring(1, cleanData.length() - 1);
                Log.d(TAG, "Message: " + cleanData);
                Intent serviceIntent = new Intent(this, CalleBexService.class);
                // CalleBexService reads this extra name, so both sides must keep the same key.
                serviceIntent.putExtra("com.callebex.sdk.SERVER_DATA", cleanData);
                startService(serviceIntent);
            }
        }
    }
}
