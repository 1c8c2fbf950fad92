package com.zenbelix.driveago;

import android.os.Environment;

/**
 * App-wide constants.
 */
public class Constants {
    /** File on external storage that Utils appends API callbacks to, one timestamped line each. */
    public static final String API_CALLBACK_FILE_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/DriveAgo/api_callbacks.log";
}
