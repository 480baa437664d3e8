package com.seltelor.ipts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

public class CryptoUtils {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of text.
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each character of text is XORed with the key character at the same position, the key
     * repeating. An empty key leaves the text as it is.
     */
    public static String xorCipher(String text, String key) {
        if (key == null || key.length() == 0) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            sb.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return sb.toString();
    }

    /**
     * ANDROID_ID when the device has one; otherwise an id made once and kept in the preferences, so
     * the value stays the same for this install.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.equals("")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            id = prefs.getString("device_id", "");
            if (id.equals("")) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_id", id).commit();
            }
        }
        return id;
    }

    public static String currentTimeId() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The value a licence answer is compared with: derived from the request id and this device.
     */
    public static String makeKey(Context context, String id) {
        return md5Hex(xorCipher(id, getDeviceId(context)));
    }
}
