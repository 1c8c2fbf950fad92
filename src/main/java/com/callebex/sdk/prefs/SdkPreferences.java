/*
 * Stores the SDK's identity and settings in a private SharedPreferences file: app, SDK-instance
 * and device identifiers, API and device tokens, an authenticated flag, network timeouts and an
 * NFC flag. Construction, from an explicit context or from CalleBexService's, generates any
 * identifier still unset, so later reads see generated values. Each setter writes through apply(),
 * which updates the in-memory values at once and persists them in the background.
 */
package com.callebex.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.callebex.sdk.core.tool.HashingTool;
import com.callebex.sdk.service.CalleBexService;

import java.util.UUID;

public final class SdkPreferences {

    /**
     * Shared by every accessor; the file name passed at construction decides which stored values
     * this instance sees.
     */
    private SharedPreferences prefs;
    private PrefsLock lock;

    /**
     * Needs CalleBexService to already hold a context; the constructor reads it twice.
     */
    public SdkPreferences() {

        lock = new PrefsLock();

        prefs = CalleBexService.getContext().getSharedPreferences("HCECardlet", Context.MODE_PRIVATE);
        initialize(CalleBexService.getContext());
    }

    public SdkPreferences(Context context) {

        lock = new PrefsLock();
        prefs = context.getSharedPreferences("HCECardlet", Context.MODE_PRIVATE);
        initialize(context);
    }

    /**
     * Each ensure step writes only when its key still reads as the placeholder, so repeated
     * construction keeps existing identifiers.
     */
    private void initialize(Context context) {

        ensureAppUuid();
        ensureDeviceUuid(context);
        ensureInstanceUuid();
    }

    private void ensureInstanceUuid() {

        // generates new guid
        if (prefs.getString("SDK_INSTANCE_UUID", "00000000000000000000000000000000").equals("00000000000000000000000000000000")) {

            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("SDK_INSTANCE_UUID", uuid);
            edit.apply();
        }
    }

    private void ensureDeviceUuid(Context context) {

        // Without a context no device identifier is created, though the app identifier has already
        // been ensured.
        if (context == null) {
            return;
        }

        // generates new guid, stored as its MD5 hash
        if (prefs.getString("DEVICE_UUID", "00000000000000000000000000000000").equals("00000000000000000000000000000000")) {

            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("DEVICE_UUID", HashingTool.toMd5(uuid));
            edit.apply();
        }
    }

    private void ensureAppUuid() {

        // generates new guid
        if (prefs.getString("APP_UUID", "00000000000000000000000000000000").equals("00000000000000000000000000000000")) {

            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("APP_UUID", uuid);
            edit.apply();
        }
    }

    public String getTokenApi() {

        // Until setTokenApi is called this returns the placeholder, so an unset token reads the
        // same as one stored with that value.
        return prefs.getString("TOKEN_API", "00000000000000000000000000000000");
    }

    public void setTokenApi(String tokenApi) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("TOKEN_API", tokenApi);
        edit.apply();
    }

    public boolean isAuthenticated() {

        return prefs.getBoolean("AUTHENTICATED", false);
    }

    public void setAuthenticated(boolean authenticated) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("AUTHENTICATED", authenticated);
        edit.apply();
    }

    public String getTokenDevice() {

        return prefs.getString("TOKEN_DEVICE", "00000000000000000000000000000000");
    }

    public void setTokenDevice(String tokenDevice) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("TOKEN_DEVICE", tokenDevice);
        edit.apply();
    }

    public String getAppUuid() {

        return prefs.getString("APP_UUID", "00000000000000000000000000000000");
    }

    public String getEncodedUuids() {

        // App UUID and SDK instance UUID, separated by ';'
        String uuid = prefs.getString("APP_UUID", "00000000000000000000000000000000") +
                ";" + prefs.getString("SDK_INSTANCE_UUID", "00000000000000000000000000000000");

        // NO_WRAP keeps the Base64 output on one line; getBytes uses the platform default charset,
        // which for hex digits and ';' gives one byte per character.
        return Base64.encodeToString(uuid.getBytes(), Base64.NO_WRAP);
    }

    public String getSdkInstanceUuid() {

        return prefs.getString("SDK_INSTANCE_UUID", "00000000000000000000000000000000");
    }

    public void setUuids(String appUuid, String instanceUuid) {

        SharedPreferences.Editor edit = prefs.edit();
        // Null or empty arguments leave that identifier as it is, so one can be replaced alone;
        // both edits go out in a single apply.
        if (appUuid != null && !appUuid.equalsIgnoreCase("")) {
            edit.putString("APP_UUID", appUuid);
        }
        if (instanceUuid != null && !instanceUuid.equalsIgnoreCase("")) {
            edit.putString("SDK_INSTANCE_UUID", instanceUuid);
        }
        edit.apply();
    }

    /**
     * With resetAuth false nothing changes and the current pair is returned; with true the flag is
     * cleared and both app and instance identifiers are replaced, while DEVICE_UUID and the tokens
     * stay.
     */
    public String resetIdentity(boolean resetAuth) {

        if (resetAuth) {

            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("AUTHENTICATED", false);
            edit.putString("SDK_INSTANCE_UUID", UUID.randomUUID().toString().replaceAll("-", ""));
            edit.putString("APP_UUID", UUID.randomUUID().toString().replaceAll("-", ""));
            edit.apply();
        }
        // apply has already updated the in-memory values, so the encoding reflects the new
        // identifiers.
        return getEncodedUuids();
    }

    public long getReadTimeout(long defaultValue) {

        // The caller's default is returned until setReadTimeout stores a value; no unit is
        // enforced here.
        return prefs.getLong("READ_TIMEOUT", defaultValue);
    }

    public long getConnectTimeout(long defaultValue) {

        return prefs.getLong("CONNECT_TIMEOUT", defaultValue);
    }

    public void setReadTimeout(long readTimeout) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("READ_TIMEOUT", readTimeout);
        edit.apply();
    }

    public void setConnectTimeout(long connectTimeout) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("CONNECT_TIMEOUT", connectTimeout);
        edit.apply();
    }

    public boolean isNfcEnabled() {

        return prefs.getBoolean("NFC_ENABLED", false);
    }

    public void setNfcEnabled(boolean enabled) {

        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("NFC_ENABLED", enabled);
        edit.apply();
    }
}
