package gpp.remote.viewer.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.time.Duration;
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
    protected File mServed;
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
        mServed = mTemp.newFolder("served").getCanonicalFile();
        mServer = StandIn.start(mServed);
        connect("office-pc");
    }

    /** Signs in as the demo account and connects to the named host as the services panel does. */
    protected void connect(String hostName) {
        mHost = mServer.getHost(hostName);
        Host host = StandIn.signIn(hostName);
        mSession.connectToHost(host, StandIn.connectKey(host));
        StandIn.await(mSession::isConnected);
        assertTrue(mSession.isConnected());
    }

    @After
    public void close() {
        for (ActivityController<?> screen : mScreens) {
            if (!screen.get().isDestroyed()) screen.close();
        }
        mSession.closeSession();
        mHub.closeSession();
        mServer.stop();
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
