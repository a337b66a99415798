/*
 * Forwards tagged messages to android.util.Log at five priority levels, but only while the LOG
 * switch is on, so all logging can be silenced in one place.
 */
package gpp.remote.viewer.utils;

public class Log {
    /**
     * Compile-time constant: while false, every method here drops its message.
     */
    final static boolean LOG = false;

    public static void v(String TAG, String message) {
        // Callers still build the message string before this check, even while logging is off.
        if (LOG)
            android.util.Log.v(TAG, message);
    }

    public static void d(String TAG, String message) {
        if (LOG)
            android.util.Log.d(TAG, message);
    }

    public static void i(String TAG, String message) {
        if (LOG)
            android.util.Log.i(TAG, message);
    }

    public static void w(String TAG, String message) {
        if (LOG)
            android.util.Log.w(TAG, message);
    }

    public static void e(String TAG, String message) {
        if (LOG)
            android.util.Log.e(TAG, message);
    }
}
