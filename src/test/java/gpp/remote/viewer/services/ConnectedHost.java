package gpp.remote.viewer.services;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import gpp.remote.viewer.R;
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
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

/**
 * Base of the service screen tests: the stand-in hub and hosts, and HostSession connected to a host
 * the way HostServicesFragment connects it before it starts a service screen.
 */
public abstract class ConnectedHost {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    protected StubServer mServer;
    protected final HostSession mSession = HostSession.getInstance();
    private ActivityController<? extends Activity> mScreen;

    @Before
    public void startStandIn() throws Exception {
        mServer = StandIn.start(mTemp.newFolder("served"));
    }

    /** Starts the service screen as HostServicesFragment does once the host is connected. */
    protected <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        mScreen = controller;
        return controller.get();
    }

    /** Ends the screen's life; its listeners leave the HostSession singleton, which outlives the test. */
    protected void destroyScreen() {
        if (mScreen != null && !mScreen.get().isDestroyed()) mScreen.pause().stop().destroy();
    }

    @After
    public void closeSessions() {
        destroyScreen();
        mSession.closeSession();
        HubSession.getInstance().closeSession();
        mServer.stop();
    }

    /** Signs in as the demo account, then gets the named host's connect key and connects to it. */
    protected void connect(String hostName) {
        HubSession hub = HubSession.getInstance();
        AtomicReference<Host> host = new AtomicReference<>();
        AtomicReference<String> key = new AtomicReference<>();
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
            StandIn.await(() -> host.get() != null);
        } finally {
            hub.removeOnSignInListener(signIn);
            hub.removeOnHostListListener(hostList);
        }
        hub.getHostConnectKey(host.get().getHostId(), hub.getSessionId(), key::set);
        StandIn.await(() -> key.get() != null);
        mSession.connectToHost(host.get(), key.get());
        StandIn.await(mSession::isConnected);
    }

    /** The dialog the screen shows under tag, once it is showing. */
    protected static Dialog dialog(FragmentActivity activity, String tag) {
        AtomicReference<Dialog> dialog = new AtomicReference<>();
        StandIn.await(() -> {
            DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            dialog.set(fragment == null ? null : fragment.getDialog());
            return dialog.get() != null && dialog.get().isShowing();
        });
        return dialog.get();
    }

    /** Taps row position of a webcams or microphones dialog once the host's count rows are listed. */
    protected static void pickItem(FragmentActivity activity, String tag, int count, int position) {
        ListView list = dialog(activity, tag).findViewById(R.id.itemsList);
        StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Answers the screen's last permission request (which must ask for permission) as the user would. */
    protected static void answerPermission(Activity activity, String permission, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {
                grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The screens act on the answer 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
