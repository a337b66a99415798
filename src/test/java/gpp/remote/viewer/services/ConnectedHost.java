package gpp.remote.viewer.services;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HubSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubHost;
import stubs.server.StubServer;

/** Service screen tests: signed in on the stand-in hub and connected to office-pc as the services panel connects. */
public abstract class ConnectedHost {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    protected StubServer mServer;
    protected StubHost mHost;
    protected final HubSession mHub = HubSession.getInstance();
    protected final HostSession mSession = HostSession.getInstance();
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    /** Starts a screen as the services panel does once connected; it is closed after the test, with its listeners. */
    protected <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        mScreens.add(controller);
        return controller;
    }

    @Before
    public void connect() throws Exception {
        mServer = StandIn.start(mTemp.newFolder("served").getCanonicalFile());
        mHost = mServer.getHost("office-pc");
        AtomicReference<ArrayList<Host>> hosts = new AtomicReference<>();
        AtomicReference<String> key = new AtomicReference<>();
        HubSession.OnSignInListener signIn = new HubSession.OnSignInListener() {
            public void onSignInStarted() {
            }

            public void onSignInSucceeded() {
                mHub.getHostList(true);
            }
        };
        HubSession.OnHostListListener hostList = new HubSession.OnHostListListener() {
            public void onHostList(ArrayList<Host> list) {
                hosts.set(list);
            }

            public void onHostAdded(int index) {
            }

            public void onHostRemoved(int index) {
            }

            public void onHostChanged(int index) {
            }
        };
        mHub.addOnSignInListener(signIn);
        mHub.addOnHostListListener(hostList);
        mHub.signIn(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD, "device", 1);
        StandIn.await(() -> hosts.get() != null);
        mHub.removeOnSignInListener(signIn);
        mHub.removeOnHostListListener(hostList);
        Host host = hosts.get().stream().filter(h -> h.getName().equals("office-pc")).findFirst().get();
        mHub.getHostConnectKey(host.getHostId(), mHub.getSessionId(), key::set);
        StandIn.await(() -> key.get() != null);
        mSession.connectToHost(host, key.get());
        StandIn.await(mSession::isConnected);
        assertTrue(mSession.isConnected());
    }

    @After
    public void close() {
        for (ActivityController<?> screen : mScreens) screen.close();
        mSession.closeSession();
        mHub.closeSession();
        mServer.stop();
    }
}
