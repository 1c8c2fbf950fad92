/*
 * Sends messages to android.util.Log at a chosen priority, and keeps a process-wide debug flag
 * that callers can read and set.
 */
package com.callebex.sdk.core.tool;

import android.util.Log;

public class OtaLogger
{
    /**
     * Static, so one flag is shared by every caller in the process; it starts off.
     */
    private static boolean DEBUG = false;

    public static boolean isInDebugMode()
    {
        return DEBUG;
    }

    public static void setDebugMode(boolean enableDebug)
    {
        OtaLogger.DEBUG = enableDebug;
    }

    public static void log(int priority, String tag, String msg)
    {

        // Clamps into VERBOSE..ASSERT so logClassic's switch always finds a case; e.g. 0 becomes
        // VERBOSE and 9 becomes ASSERT, which logs through wtf.
        priority = Math.max(priority, Log.VERBOSE);
        priority = Math.min(priority, Log.ASSERT);
        if (OtaLogger.DEBUG)
        {
            logClassic(priority, tag, msg);
        } else
        {
            logClassic(priority, tag, msg);
        }
    }

    private static void logClassic(int priority, String tag, String msg)
    {
        // A priority outside VERBOSE..ASSERT matches no case and logs nothing.
        switch (priority)
        {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            case Log.ASSERT:
                Log.wtf(tag, msg);
                break;
        }
    }

    /**
     * Always logs at DEBUG, so no clamping is needed.
     */
    public static void log(String tag, String msg)
    {
        logClassic(Log.DEBUG, tag, msg);
    }
}
