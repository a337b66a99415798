package gpp.remote.viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** Test helpers: the stand-in hub and hosts on a free port, and waiting for work of other threads. */
public final class StandIn {
    private StandIn() {
    }

    /** Starts the stand-in serving root as the hosts' drive and points the app's settings at it. */
    public static StubServer start(File root) throws IOException {
        StubServer server = new StubServer(0);
        server.setRoots(root);
        server.start();
        System.setProperty("hub.host", "127.0.0.1");
        System.setProperty("hub.port", String.valueOf(server.getPort()));
        System.setProperty("software.url", server.getSoftwareUrl());
        return server;
    }

    /** Runs the main looper until condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
