package gpp.remote.viewer.core;

/**
 * Connection settings. The hub's address and port come from the system properties hub.host and
 * hub.port, so a run can point the app at another hub (a stand-in on this machine).
 */
public class Settings {
    /**
     * RC4 key of a hub or host connection until the session switches to its own key.
     */
    public static final byte[] INIT_ENCRYPTION_KEY = "q7Rv2LmX9pKd4Wz".getBytes();

    public static String getHubHost() {
        return System.getProperty("hub.host", "hub.example");
    }

    public static int getHubPort() {
        return Integer.parseInt(System.getProperty("hub.port", "5434"));
    }
}
