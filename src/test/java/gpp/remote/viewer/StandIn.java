package gpp.remote.viewer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.sessions.HubSession;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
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

    /** Signs in on the hub as the stand-in's demo account and returns its host of that name. */
    public static Host signIn(String hostName) {
        HubSession hub = HubSession.getInstance();
        AtomicReference<Host> host = new AtomicReference<>();
        HubSession.OnSignInListener signIn = new HubSession.OnSignInListener() {
            public void onSignInStarted() {
            }

            public void onSignInSucceeded() {
                hub.getHostList(true);
            }
        };
        HubSession.OnHostListListener hostList = new HubSession.OnHostListListener() {
            public void onHostList(ArrayList<Host> list) {
                for (Host item : list) if (item.getName().equals(hostName)) host.set(item);
            }

            public void onHostAdded(int index) {
            }

            public void onHostRemoved(int index) {
            }

            public void onHostChanged(int index) {
            }
        };
        hub.addOnSignInListener(signIn);
        hub.addOnHostListListener(hostList);
        try {
            hub.signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD, "device", 1);
            await(() -> host.get() != null);
        } finally {
            hub.removeOnSignInListener(signIn);
            hub.removeOnHostListListener(hostList);
        }
        return host.get();
    }

    /** The host's connect key, asked from the hub as the services panel asks it. */
    public static String connectKey(Host host) {
        HubSession hub = HubSession.getInstance();
        AtomicReference<String> key = new AtomicReference<>();
        hub.getHostConnectKey(host.getHostId(), hub.getSessionId(), key::set);
        await(() -> key.get() != null);
        return key.get();
    }

    /** The Downloads folder of a device with its storage mounted, inside the external storage as on a device. */
    public static File mountedDownloads() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        return downloads;
    }

    /** Writes size random bytes to file and returns them. */
    public static byte[] write(File file, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return bytes;
    }
}
