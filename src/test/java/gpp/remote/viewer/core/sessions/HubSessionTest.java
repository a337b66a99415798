/*
 * Drives HubSession's asynchronous hub jobs against the StubServer that StandIn.start runs, with
 * the test itself registered as every listener. Each callback either appends a short event string
 * to mEvents or stores the list it was handed. The tests issue a request and then block in await,
 * or in StandIn.await on a stored list, until the matching callback has run. setUp registers the
 * listeners and tearDown removes each one and closes the session before stopping the server, so
 * callbacks from one test cannot reach the next. Each account is created fresh from a random
 * email, so tests never share hub state.
 */
package gpp.remote.viewer.core.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import gpp.remote.viewer.core.models.Bookmark;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.models.TerminalCommand;
import gpp.remote.viewer.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import gpp.remote.viewer.StandIn;
import stubs.server.StubServer;

/** The hub jobs through HubSession, as the sign-in and host-list screens call it, against the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class HubSessionTest implements HubSession.OnSignInListener, HubSession.OnSignUpListener,
        HubSession.OnRestorePasswordListener, Session.OnErrorsListener, Session.OnInformsListener,
        HubSession.OnHostListListener, HubSession.OnBookmarksListener, HubSession.OnTerminalCommandsListener {
    private StubServer mServer;
    private HubSession mHub;
    /**
     * Event names as the callbacks record them; duplicates are kept, and await removes one
     * occurrence per call.
     */
    private final List<String> mEvents = new ArrayList<>();
    /**
     * Set only by the callbacks and null until the first delivery; the bookmark and command checks
     * reset them to null so that only a later delivery can satisfy the next wait.
     */
    private ArrayList<Host> mHosts;
    private ArrayList<Bookmark> mBookmarks;
    private ArrayList<TerminalCommand> mCommands;

    @Before
    public void setUp() throws Exception {
        mServer = StandIn.start(new File("."));
        mHub = HubSession.getInstance();
        mHub.addOnSignInListener(this);
        mHub.addOnSignUpListener(this);
        mHub.addOnRestorePasswordListener(this);
        mHub.addOnErrorsListener(this);
        mHub.addOnInformsListeners(this);
        mHub.addOnHostListListener(this);
        mHub.addOnBookmarksListener(this);
        mHub.addOnTerminalCommandsListener(this);
    }

    @After
    public void tearDown() {
        mHub.removeOnSignInListener(this);
        mHub.removeOnSignUpListener(this);
        mHub.removeOnRestorePasswordListener(this);
        mHub.removeOnErrorsListener(this);
        mHub.removeOnInformsListeners(this);
        mHub.removeOnHostListListener(this);
        mHub.removeOnBookmarksListener(this);
        mHub.removeOnTerminalCommandsListener(this);
        mHub.closeSession();
        mServer.stop();
    }

    /**
     * Waits until the event is recorded, then removes one copy, so waiting twice for the same name
     * needs two callbacks, as the two hostChanged waits in addEditNotifyAndRemoveHost do.
     */
    private void await(String event) {
        StandIn.await(() -> mEvents.contains(event));
        mEvents.remove(event);
    }


    private String signUpAndIn() {
        // A random UUID makes a new address each call, so every test signs up an account no other
        // test has used.
        String email = UUID.randomUUID() + "@example.com";
        // The nickname comes from the email's hash, so it differs with each random email; sign-up
        // takes the MD5 of the password while signIn below takes it in plain text.
        mHub.signUp(email, Utils.MD5("secret"), "user" + email.hashCode()); // as SignUpFragment sends it
        await("signedUp");
        mHub.signIn(email, "secret", "device", 1);
        await("signedIn");
        return email;
    }

    @Test
    public void signUpThenSignIn() {
        signUpAndIn();
        assertTrue(mHub.isOnline());
        // A successful sign-in leaves the session online with a positive session id.
        assertTrue(mHub.getSessionId() > 0);
    }

    @Test
    public void wrongPasswordIsRefusedWithItsCode() {
        String email = signUpAndIn();
        mHub.signIn(email, "wrong", "device", 1);
        // The refusal arrives through onErrorCode as code 1; the earlier signedIn was already
        // consumed by await, so any signedIn now would come from the wrong password.
        await("error 1");
        assertFalse(mEvents.contains("signedIn"));
    }

    @Test
    public void restoredAccessSignsInWithTheNewPassword() {
        String email = signUpAndIn();
        // The restore request is answered by onEnterNewPassword, sending the new password by
        // inform code 2, and only then does the new password sign in.
        mHub.requestRestoreAccountAccess(email);
        await("newPassword");
        mHub.sendNewPassword("renewed");
        await("inform 2");
        mHub.signIn(email, "renewed", "device", 1);
        await("signedIn");
    }

    private Host addOfficeHost() {
        signUpAndIn();
        // The list is fetched first so mHosts holds a list object; findHost searches that object
        // after hostAdded without a new fetch, so it finds the host only if the session adds it to
        // that same list.
        mHub.getHostList(true);
        await("hostList");
        mHub.addHost("office-pc", "office", "office");
        await("hostAdded");
        return findHost("office-pc");
    }

    @Test
    public void addEditNotifyAndRemoveHost() {
        Host host = addOfficeHost();
        assertNotNull(host);
        // A wrong host password is refused with error code 20.
        mHub.addHost("home-laptop", "wrong", "");
        await("error 20");

        // Editing changes only the description; the next assertions check that the name stays
        // "office-pc".
        mHub.editHost(host.getHostId(), "Front desk");
        await("hostChanged");
        assertEquals("Front desk", mHub.getHostById(host.getHostId()).getDescription());
        assertEquals("office-pc", mHub.getHostById(host.getHostId()).getName());

        // The current flag is read first, so the toggle is checked whatever the default is.
        boolean notify = mHub.getHostById(host.getHostId()).isNotify();
        mHub.setHostOnlineNotify(host.getHostId());
        await("hostChanged");
        assertEquals(!notify, mHub.getHostById(host.getHostId()).isNotify());

        mHub.removeHost(host.getHostId());
        await("hostRemoved");
        assertNull(mHub.getHostById(host.getHostId()));
    }

    @Test
    public void aHostAddedBeforeAnyHostListIsFetchedIsListedOnceItIs() {
        // A separate session that has never fetched a host list; only the listeners used here are
        // added to it.
        HubSession hub = new HubSession(); // as getInstance makes it: no host list fetched yet
        hub.addOnSignUpListener(this);
        hub.addOnSignInListener(this);
        hub.addOnErrorsListener(this);
        hub.addOnHostListListener(this);
        try {
            String email = UUID.randomUUID() + "@example.com";
            hub.signUp(email, Utils.MD5("secret"), "user" + email.hashCode());
            await("signedUp");
            hub.signIn(email, "secret", "device", 1);
            await("signedIn");
            // The add is not awaited; the fetch that follows must still include the host.
            hub.addHost("office-pc", "office", "");
            hub.getHostList(true);
            await("hostList");
            assertNotNull(findHost("office-pc"));
        } finally {
            hub.removeOnSignUpListener(this);
            hub.removeOnSignInListener(this);
            hub.removeOnErrorsListener(this);
            hub.removeOnHostListListener(this);
            hub.closeSession();
        }
    }

    @Test
    public void bookmarksAndSavedCommandsRoundTrip() {
        int hostId = addOfficeHost().getHostId();
        mHub.addPathBookmark(hostId, "/home/docs", "Documents");
        mHub.getPathBookmarks(hostId);
        // Bookmarks and commands raise no event strings, so the waits poll the stored lists
        // instead.
        StandIn.await(() -> mBookmarks != null && mBookmarks.size() == 1);
        assertEquals("/home/docs", mBookmarks.get(0).getPath());
        mHub.removePathBookmark(mBookmarks.get(0).getId());
        // Cleared so the empty-list wait passes only on a new delivery, not on the old list
        // object.
        mBookmarks = null;
        mHub.getPathBookmarks(hostId);
        StandIn.await(() -> mBookmarks != null && mBookmarks.isEmpty());

        mHub.addTerminalCommand("List", "ls -l");
        mHub.getTerminalCommandsList();
        StandIn.await(() -> mCommands != null && mCommands.size() == 1);
        assertEquals("ls -l", mCommands.get(0).getCommand());
        mHub.removeTerminalCommand(mCommands.get(0));
        mCommands = null;
        mHub.getTerminalCommandsList();
        StandIn.await(() -> mCommands != null && mCommands.isEmpty());
    }

    /**
     * Linear search by exact name returning the first match, or null; mHosts must already have
     * been set by onHostList.
     */
    private Host findHost(String name) {
        for (Host host : mHosts) {
            if (name.equals(host.getName())) return host;
        }
        return null;
    }

    @Override public void onSignInStarted() { }
    @Override public void onSignInSucceeded() { mEvents.add("signedIn"); }
    @Override public void onSignUpStarted() { }
    @Override public void onSignUpSucceeded(boolean activation) { mEvents.add("signedUp"); }
    @Override public void onEnterNewPassword() { mEvents.add("newPassword"); }
    /**
     * Codes and messages share the "error " prefix, so a test waits for "error 20" just as it
     * would for a message text.
     */
    @Override public void onErrorCode(int code) { mEvents.add("error " + code); }
    @Override public void onErrorMessage(String message) { mEvents.add("error " + message); }
    @Override public void onInformCode(int code) { mEvents.add("inform " + code); }
    @Override public void onInformMessage(String message) { mEvents.add("inform " + message); }
    @Override public void onHostList(ArrayList<Host> hostList) {
        mHosts = hostList;
        mEvents.add("hostList");
    }
    @Override public void onHostAdded(int index) { mEvents.add("hostAdded"); }
    @Override public void onHostRemoved(int index) { mEvents.add("hostRemoved"); }
    @Override public void onHostChanged(int index) { mEvents.add("hostChanged"); }
    @Override public void onBookmarksList(ArrayList<Bookmark> bookmarkList) { mBookmarks = bookmarkList; }
    @Override public void onCommandsList(ArrayList<TerminalCommand> commandList) { mCommands = commandList; }
}
