/*
 * Signs in through SignInActivity's form against a StubServer rooted in a per-test folder, then
 * builds HostListActivity from the intent that sign-in started and works the HostServicesFragment
 * held under the tag "host_services". The tests tap a host or call setHost, lay out the service
 * list so its rows exist, pick the first row and follow the connecting dialog to a started
 * DesktopActivity, a failure toast, or nothing at all after a recreate. HostSession and HubSession
 * are singletons shared by every test, so tearDown destroys both activities, closes both sessions
 * and stops the server, which keeps one test's connection from reaching the next.
 */
package gpp.remote.viewer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.authenticate.SignInActivity;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.services.desktop.DesktopActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The services panel in the host list's sliding menu, against the stand-in hub and hosts. */
@RunWith(RobolectricTestRunner.class)
public class HostServicesFragmentTest {
    /**
     * Each test gets a fresh root for the server's files, and the rule deletes it after the test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private StubServer mServer;
    private ActivityController<SignInActivity> mSignIn;
    private ActivityController<HostListActivity> mHostListController;
    private HostListActivity mHostList;
    private HostServicesFragment mPanel;
    private ListView mServices;

    /** Signs in as a user does and opens the host list. */
    @Before
    public void setUp() throws Exception {
        // The server keeps its files under the temporary root, so nothing from an earlier test is
        // left in it.
        mServer = StandIn.start(mTemp.getRoot());
        mSignIn = Robolectric.buildActivity(SignInActivity.class).setup();
        SignInActivity signIn = mSignIn.get();
        ((TextView) signIn.findViewById(R.id.login)).setText(StubServer.DEMO_EMAIL);
        ((TextView) signIn.findViewById(R.id.password)).setText(StubServer.DEMO_PASSWORD);
        // Signing in runs off the main thread; the click only starts it.
        signIn.findViewById(R.id.sign_in_button).performClick();
        // peek leaves the started intent queued, so polling it has no side effect.
        StandIn.await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue and hands its extras to the host
        // list, as the system would.
        mHostListController = Robolectric.buildActivity(HostListActivity.class, shadowOf(signIn).getNextStartedActivity()).setup();
        mHostList = mHostListController.get();
        // The cast fails here if the activity holds a different fragment under that tag.
        mPanel = (HostServicesFragment) mHostList.getSupportFragmentManager().findFragmentByTag("host_services");
        mServices = mHostList.findViewById(R.id.serviceList);
    }

    @After
    public void tearDown() {
        // Both activities are destroyed before the sessions close, so neither activity is still
        // running when its session ends.
        mSignIn.pause().stop().destroy();
        mHostListController.pause().stop().destroy();
        HostSession.getInstance().closeSession();
        HubSession.getInstance().closeSession();
        mServer.stop();
    }

    /**
     * Reads the names of the rows the list has built; a ListView builds no child views until it is
     * measured and laid out, and Robolectric does not lay it out by itself.
     */
    private List<String> rows() {
        mServices.measure(0, 0);
        // The box is 3000 pixels high so the list can build child views for a long run of rows;
        // only rows that got a child view are returned.
        mServices.layout(0, 0, 600, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < mServices.getChildCount(); i++) {
            rows.add(((TextView) mServices.getChildAt(i).findViewById(R.id.serviceName)).getText().toString());
        }
        return rows;
    }

    @Test
    public void tappedHostListsItsServicesAndDesktopConnectsThenLeavingCloses() {
        RecyclerView hosts = mHostList.findViewById(R.id.hosts_list);
        // The host list is fetched from the hub in the background; the test waits for an adapter
        // holding exactly 3 hosts.
        StandIn.await(() -> hosts.getAdapter() != null && hosts.getAdapter().getItemCount() == 3);
        hosts.measure(0, 0);
        hosts.layout(0, 0, 1000, 3000);
        assertEquals("OFFICE-PC", ((TextView) hosts.getChildAt(0).findViewById(R.id.host_name)).getText().toString());
        // Tapping the first host opens the sliding menu and fills the service list for that host.
        hosts.getChildAt(0).performClick();
        assertTrue(mHostList.getSlidingMenu().isMenuShowing());
        assertEquals(List.of("Remote desktop", "File manager", "Webcam", "Processes", "Microphone",
                "Media player control", "Messenger", "Power management", "Command line"), rows());

        // Position 0 is "Remote desktop", the first row asserted above.
        mServices.performItemClick(mServices.getChildAt(0), 0, 0);
        // The connecting dialog is taken straight after the tap, while the connection is still
        // being made.
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // The dialog is checked closed only once DesktopActivity has been started.
        StandIn.await(() -> shadowOf(mHostList).peekNextStartedActivity() != null);
        assertFalse(connecting.isShowing());
        assertEquals(DesktopActivity.class.getName(),
                shadowOf(mHostList).getNextStartedActivity().getComponent().getClassName());
        assertTrue(HostSession.getInstance().isConnected());

        // Back once shows a hint, twice leaves; the connection ends with the screen.
        ActivityController<DesktopActivity> desktop = Robolectric.buildActivity(DesktopActivity.class).setup();
        back(desktop.get());
        assertEquals(desktop.get().getString(R.string.toExitPressText), ShadowToast.getTextOfLatestToast());
        assertFalse(desktop.get().isFinishing());
        back(desktop.get());
        assertTrue(desktop.get().isFinishing());
        desktop.pause().stop().destroy();
        // Closing the connection as the screen is destroyed finishes in the background, so the
        // test polls for it.
        StandIn.await(() -> !HostSession.getInstance().isConnected());
    }

    /**
     * Sends a full press, down then up, as a hardware back key does.
     */
    private static void back(DesktopActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void unreachableHostShowsUnableToConnect() {
        // setHost needs the hub to know host 3 first, and the host list loads in the background.
        StandIn.await(() -> HubSession.getInstance().getHostById(3) != null);
        // Picks the host directly, without the sliding menu.
        mPanel.setHost(3);
        // Called only to lay out the list, so getChildAt(0) returns a row.
        rows();
        assertEquals("old-server", HubSession.getInstance().getHostById(3).getName());
        mServices.performItemClick(mServices.getChildAt(0), 0, 0);
        Dialog connecting = ShadowDialog.getLatestDialog();
        // The dialog closes once the attempt fails; the toast is checked after that.
        StandIn.await(() -> !connecting.isShowing());
        assertEquals(mHostList.getString(R.string.unableToConnText), ShadowToast.getTextOfLatestToast());
        assertFalse(HostSession.getInstance().isConnected());
    }

    @Test
    public void turningTheScreenWhileConnectingStartsNothing() {
        StandIn.await(() -> HubSession.getInstance().getHostById(1) != null);
        mPanel.setHost(1);
        rows();
        mServices.performItemClick(mServices.getChildAt(0), 0, 0);
        // Destroys the activity and builds a new one while the connection is still being made.
        mHostListController.recreate();
        StandIn.await(HostSession.getInstance()::isConnected);
        // Runs every callback posted to the main thread, so anything the finished connection would
        // start has had its chance.
        shadowOf(Looper.getMainLooper()).idle();
        // The new activity instance must not have started the desktop.
        assertNull(shadowOf(mHostListController.get()).getNextStartedActivity());
    }
}
