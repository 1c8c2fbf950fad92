/*
 * Static helpers that check runtime permissions, format timestamps with a colon inside the numeric
 * zone offset, and append timestamped lines to a log file on external storage. The permission
 * checks that take no context use the application context from MainApplication.getInstance(), so
 * the application must already exist. The file writer is a Runnable that formats its line with
 * getTimeW3C and appends to Constants.API_CALLBACK_FILE_PATH.
 */
package com.zenbelix.driveago.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zenbelix.driveago.Constants;
import com.zenbelix.driveago.MainApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    /**
     * False for a null context. Otherwise true only when the given permission is granted.
     */
    public static boolean hasPermission(String perm, Context context) {
        return (context != null && PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(context, perm));
    }

    /**
     * True only when all five permissions are granted: audio, coarse and fine location, and
     * external storage read and write. The && chain stops at the first one that is denied.
     */
    public static boolean hasAllRelevantPermissions() {
        Context context = MainApplication.getInstance().getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
        )
            return true;
        else
            return false;
    }

    public static boolean hasAudioRecordPermission() {
        Context context = MainApplication.getInstance().getApplicationContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Formats the time with the pattern, then inserts a colon before the last two characters, so
     * "12:00:00+0530" becomes "12:00:00+05:30". The colon is added whatever the pattern ends with,
     * so the pattern should end with a Z offset. An invalid pattern, or output shorter than two
     * characters, throws and leaves "---".
     */
    public synchronized static String getTimeW3C(final long timestamp,
                                                 final String pattern) {
        String timestampStr = "---";
        SimpleDateFormat format = getDateFormat();
        try {
            format.applyPattern(pattern);
            timestampStr = format.format(new Date(timestamp));
            timestampStr = timestampStr.substring(0,
                    timestampStr.length() - 2)
                    + ":"
                    + timestampStr.substring(timestampStr
                    .length() - 2);

        } catch (Exception e) {
        }
        return timestampStr;
    }

    /**
     * Creates a new formatter on every call, so none is shared between callers. It uses the
     * default locale and time zone.
     */
    private synchronized static SimpleDateFormat getDateFormat() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
        return simpleDateFormat;
    }

    /**
     * Appends one line, made of the timestamp, " :" and the given text, to the callback log file.
     */
    private static class WriteCallbackToFileRunnable implements Runnable {
        private String logCallbackData;

        public WriteCallbackToFileRunnable(String logCallback) {
            logCallbackData = logCallback;
        }

        @Override
        public void run() {
            try {
                // When external storage is not mounted, writes nothing and logs only a debug line.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Log.d("SDK", "Media not yet mounted");
                    return;
                }

                StringBuffer logCallback = new StringBuffer(Utils.getTimeW3C(
                        System.currentTimeMillis(),
                        "yyyy-MM-dd'T'HH:mm:ssZ") + " :" + logCallbackData);

                File callbackFile = new File(Constants.API_CALLBACK_FILE_PATH);

                // Creates any missing parent directories and then the file before appending to it.
                if (!callbackFile.exists()) {
                    if (!callbackFile.getParentFile().exists()) {
                        callbackFile.getParentFile().mkdirs();
                    }
                    callbackFile.createNewFile();
                }

                // The true flag opens the file in append mode, so earlier lines are kept.
                FileWriter fw = new FileWriter(Constants.API_CALLBACK_FILE_PATH, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(logCallback.toString());
                bw.newLine();
                // Closing the BufferedWriter flushes the line to the file.
                bw.close();
                fw.close();

            } catch (IOException e) {
                // On an I/O failure the stack trace is printed and the line is not written.
                e.printStackTrace();
            }
        }
    }
}
