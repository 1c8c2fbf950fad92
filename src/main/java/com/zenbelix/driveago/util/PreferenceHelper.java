/*
 * Reads, writes and removes single values in the app's default SharedPreferences, choosing the
 * typed getter or setter from the runtime type of the value or default. Every method returns early
 * on a null context or key and catches exceptions, so a failure shows only as a missing write or a
 * null or fallback read. Methods are static synchronized, so they serialize on the class lock.
 * Writes use commit, which waits until the change is stored.
 */
package com.zenbelix.driveago.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    /**
     * Types other than Boolean, Float, Long, Integer and String are stored as
     * String.valueOf(value). For example, 2.5d is saved as "2.5" and a null value as the text
     * "null".
     */
    public synchronized static void putToPreference(final Context context, final String key, final Object value) {
        if (context == null || key == null)
            return;

        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            //handle all the special case scenarios
            if (value instanceof Boolean)
                editor.putBoolean(key, ((Boolean) value).booleanValue());
            else if (value instanceof Float)
                editor.putFloat(key, ((Float) value).floatValue());
            else if (value instanceof Long)
                editor.putLong(key, ((Long) value).longValue());
            else if (value instanceof Integer)
                editor.putInt(key, ((Integer) value).intValue());
            else if (value instanceof String)
                editor.putString(key, ((String) value));
            else
                editor.putString(key, String.valueOf(value));
            editor.commit();
        } catch (Exception e) {
        }
    }


    /**
     * The default's runtime type picks the getter, so it must match how the key was stored.
     * Reading a key written as Long with an Integer default throws ClassCastException, which is
     * caught and yields null. A null default takes the string branch with "null" as its fallback
     * text.
     */
    @SuppressWarnings("unchecked")
    public synchronized static <T> T getFromPreference(final Context context, final String key, T defaultValue) {
        if (context == null || key == null)
            return null;

        try {
            //handle all the special case scenarios
            if (defaultValue instanceof Boolean)
                return (T) Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, ((Boolean) defaultValue).booleanValue()));
            else if (defaultValue instanceof Float)
                return (T) Float.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, ((Float) defaultValue).floatValue()));
            else if (defaultValue instanceof Long)
                return (T) Long.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getLong(key, ((Long) defaultValue).longValue()));
            else if (defaultValue instanceof Integer)
                return (T) Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getInt(key, ((Integer) defaultValue).intValue()));
            else
                return (T) PreferenceManager.getDefaultSharedPreferences(context).getString(key, String.valueOf(defaultValue));
        } catch (Exception e) {
        }
        // Reached only when the read threw.
        return null;
    }


    /**
     * Removes the key and commits synchronously. A missing key just leaves the preferences
     * unchanged.
     */
    public synchronized static void removeFromPreference(final Context context, final String key) {
        if (context == null || key == null)
            return;

        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
        }
    }


    /**
     * Returns null only for a null context or key. If the read throws, for example because the key
     * holds a non-String value, the result is an empty string, not defaultValue.
     */
    public synchronized static String getStringFromPreference(final Context context, final String key, final String defaultValue) {
        if (context == null || key == null)
            return null;

        String value = "";
        try {
            value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
        } catch (Exception e) {
        }
        return value;
    }

}
