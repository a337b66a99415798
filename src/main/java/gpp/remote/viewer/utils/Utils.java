package gpp.remote.viewer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utils {
    private static final String UID_KEY = "uid";

    /**
     * MD5 of the string's UTF-8 bytes as 32 lowercase hex digits.
     */
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The device's ANDROID_ID; where the system has none, a random id made once and kept in the
     * app's preferences.
     */
    public static String getUID(Context context) {
        String uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (uid == null || uid.isEmpty()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            uid = preferences.getString(UID_KEY, null);
            if (uid == null) {
                uid = UUID.randomUUID().toString();
                preferences.edit().putString(UID_KEY, uid).apply();
            }
        }
        return uid;
    }

    /**
     * The app's versionCode, or 0 when the package manager does not know it.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
