package gpp.remote.viewer.core;

/**
 * Addresses the app uses. Each comes from a system property, so a run can point it at a stand-in
 * on this machine, and falls back to the default the app was built with.
 */
public class Settings {

    /**
     * Where PCSoftwareDownloader fetches the PC software from: system property software.url.
     */
    public static String getSoftwareUrl() {
        return System.getProperty("software.url", "http://hub.example/download/pc-software.exe");
    }
}
