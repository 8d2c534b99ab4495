/*
 * Works out a per-device identifier once, in the constructor, and exposes only hashes of it. The
 * id is the system ANDROID_ID or, where that is missing or empty, a UUID stored in a private
 * SharedPreferences file. Each getDeviceUuid call hashes the same string, so separate instances
 * and app restarts give the same hex MD5 and SHA-1 for as long as that source is unchanged.
 */
package com.renvizo.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;

public class DeviceUuidFactory
{
    private static final String PREFS_FILE = "device_id";
    private static final String PREFS_DEVICE_ID = "device_id";

    private final String deviceId;

    /**
     * The device's ANDROID_ID; where the device gives none, a random UUID made once and kept in the
     * app's SharedPreferences, so that the id stays the same.
     */
    public DeviceUuidFactory(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty ANDROID_ID is handled like a missing one and sends the code to the stored
        // fallback.
        if (androidId == null || androidId.equals(""))
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            androidId = prefs.getString(PREFS_DEVICE_ID, null);
            if (androidId == null)
            {
                androidId = UUID.randomUUID().toString();
                // commit writes synchronously, so a factory built right after this one reads the
                // same UUID back.
                prefs.edit().putString(PREFS_DEVICE_ID, androidId).commit();
            }
        }
        deviceId = androidId;
    }

    /**
     * The hex MD5 and SHA-1 of the device id, under "md5" and "sha1".
     */
    public HashMap<String, String> getDeviceUuid()
    {
        HashMap<String, String> ids = new HashMap<String, String>();
        ids.put("md5", hexDigest("MD5"));
        ids.put("sha1", hexDigest("SHA-1"));
        return ids;
    }

    private String hexDigest(String algorithm)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(deviceId.getBytes()))
            {
                // %02x turns each signed byte into two lowercase hex digits, so MD5's 16 bytes
                // give 32 characters and SHA-1's 20 give 40.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5 and SHA-1, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
