package gpp.remote.viewer.core;

/**
 * Connection settings. The hub's address and port come from the system properties hub.host and
 * hub.port, and the PC software's address from software.url, so a run can point the app at a
 * stand-in on this machine.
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

    /**
     * Where PCSoftwareDownloader fetches the PC software from.
     */
    public static String getSoftwareUrl() {
        return System.getProperty("software.url", "http://hub.example/download/pc-software.exe");
    }
}
