/*
 * Runs HostListActivity under Robolectric against a StubServer, with the host list coming from
 * HubSession's session. open signs in, stores the account in AccountManager, and then reopen
 * builds the activity and waits until the fragment's flipper has left its first child. Helpers
 * reach the fragment's views, the adapter's hosts, pop-up menus through the shadow window manager,
 * child dialog fragments by tag and snackbar text. After each click they call idle, which advances
 * the main looper so that posted work and layout run. Tests cover the list's display and layout,
 * host editing, wake-on-LAN, the software download, the menu items, the rating prompt, hub errors
 * and a lost connection.
 */
package gpp.remote.viewer.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.authenticate.GalraViaAccount;
import gpp.remote.viewer.authenticate.SignInActivity;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.preferences.PreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

/** The host list's jobs through HostListActivity and HostListFragment, signed in to the stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class HostListTest implements HubSession.OnSignInListener {
    private Application mApp;
    private SharedPreferences mPreferences;
    private StubServer mServer;
    private HubSession mHub;
    private ActivityController<HostListActivity> mController;
    private HostListActivity mActivity;
    private HostListFragment mFragment;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);
        // With the flag false no help dialog opens on start; settingsHelpAboutAndExitFromTheMenu
        // removes it and sees help_dialog appear.
        mPreferences.edit().putBoolean("firsRun", false).commit();
        mServer = StandIn.start(new File("."));
        mHub = HubSession.getInstance();
        mHub.addOnSignInListener(this);
    }

    @After
    public void tearDown() {
        // Only tests that opened the activity have a controller to take down.
        if (mController != null) mController.pause().stop().destroy();
        mHub.removeOnSignInListener(this);
        mHub.closeSession();
        mServer.stop();
    }

    /** Signs in as SignInFragment does, keeps the account as SignInActivity does, then opens the host list. */
    private void open(String email, String password) {
        mHub.signIn(email, password, "device", 1);
        // The account is stored and the activity started only after the session is online.
        StandIn.await(mHub::isOnline);
        AccountManager.get(mApp).addAccountExplicitly(new Account(email, GalraViaAccount.TYPE), password, null);
        reopen();
    }

    private void open() {
        open(StubServer.DEMO_EMAIL, StubServer.DEMO_PASSWORD);
    }

    /** Starts HostListActivity as SignInActivity does and waits until the hub's host list is shown. */
    private void reopen() {
        // A second call destroys the previous activity, so layout choices must survive through
        // storage to be seen again.
        if (mController != null) mController.pause().stop().destroy();
        mController = Robolectric.buildActivity(HostListActivity.class, new Intent(mApp, HostListActivity.class)).setup();
        mActivity = mController.get();
        mFragment = (HostListFragment) mActivity.getSupportFragmentManager().findFragmentByTag(HostListFragment.TAG);
        // Child 0 is replaced by the list (child 1) or the empty view (child 2), as
        // addHostFromTheEmptyView checks.
        StandIn.await(() -> flipper().getDisplayedChild() != 0);
    }

    private View view(int id) {
        return mFragment.getView().findViewById(id);
    }

    private ViewFlipper flipper() {
        return (ViewFlipper) view(R.id.flipper);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.hosts_list);
    }

    /** Runs the main looper, frames included (the list lays its items out on the next frame). */
    private static void idle() {
        // Advancing 100 ms lets posted messages and the next frame run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The hosts the list shows: the hub session's own list. */
    private List<Host> hosts() {
        return ((HostListFragment.HostListAdapter) list().getAdapter()).getItems();
    }

    private Host host(String name) {
        for (Host host : hosts()) if (host.getName().equals(name)) return host;
        return null;
    }

    /** The item of the host with this name, scrolled into view, or null when the list has no such host. */
    private View item(String name) {
        // host returns null for an unknown name, and indexOf(null) then gives -1.
        int position = hosts().indexOf(host(name));
        if (position < 0) return null;
        // Off-screen positions have no view holder, so the item is scrolled into view and laid out
        // first.
        list().scrollToPosition(position);
        idle();
        View item = list().findViewHolderForAdapterPosition(position).itemView;
        // Names are shown upper-cased: "office-pc" appears as "OFFICE-PC".
        assertEquals(name.toUpperCase(), ((TextView) item.findViewById(R.id.host_name)).getText().toString());
        return item;
    }

    /** Opens the host's pop-up menu and returns the ids of the items it shows. */
    private List<Integer> hostMenu(String name) {
        item(name).findViewById(R.id.host_menu).performClick();
        idle();
        List<Integer> ids = new ArrayList<>();
        ListAdapter items = popupList().getAdapter();
        // The pop-up's rows are MenuItems; their ids are kept in row order, so an id's index is
        // its row position.
        for (int i = 0; i < items.getCount(); i++) ids.add(((android.view.MenuItem) items.getItem(i)).getItemId());
        return ids;
    }

    private ListView popupList() {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews();
        // The pop-up is the window added last, so the newest view in the window manager holds its
        // ListView.
        return find(windows.get(windows.size() - 1), ListView.class);
    }

    private void hostMenu(String name, int itemId) {
        int position = hostMenu(name).indexOf(itemId);
        // The position comes from the ids list; an id the menu does not show gives -1.
        popupList().performItemClick(null, position, position);
        idle();
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the snackbar shown on the host list, or null. */
    private String snackbar() {
        idle();
        // The id is the material library's snackbar text view; null means no snackbar is showing.
        TextView text = mFragment.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private Dialog childDialog(String tag) {
        idle();
        // The dialogs live in the fragment's child fragment manager; null when the fragment is not
        // there.
        DialogFragment dialog = (DialogFragment) mFragment.getChildFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void clickMenu(int id) {
        shadowOf(mActivity).clickMenuItem(id);
        idle();
    }

    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsPreviewsOfOnlineHostsAndKeepsGridOrStreamAcrossRestarts() {
        open();
        // The demo account lists three hosts.
        assertEquals(3, list().getAdapter().getItemCount());
        StandIn.await(() -> ((ImageView) item("office-pc").findViewById(R.id.host_preview)).getDrawable() != null
                && ((ImageView) item("home-laptop").findViewById(R.id.host_preview)).getDrawable() != null);
        // Native graphics mode gives decoded previews real bitmap sizes, so the width check means
        // an image was actually drawn.
        assertTrue(((BitmapDrawable) ((ImageView) item("office-pc").findViewById(R.id.host_preview)).getDrawable())
                .getBitmap().getWidth() > 0);
        // old-server gets no preview: its not-available label shows and the image view is gone.
        assertEquals(View.VISIBLE, item("old-server").findViewById(R.id.not_available).getVisibility());
        assertEquals(View.GONE, item("old-server").findViewById(R.id.host_preview).getVisibility());

        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        view(R.id.view_grid).performClick();
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        // The grid choice survives a new activity, and so does the switch back to the stream.
        reopen();
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        view(R.id.view_stream).performClick();
        reopen();
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);

        // A swipe shows the spinner and, once its animation ends (Robolectric draws no frames), calls the listener.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.refresh);
        refresh.setRefreshing(true);
        mFragment.onRefresh();
        StandIn.await(() -> !refresh.isRefreshing());
        // A refresh keeps the same three hosts.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void addHostFromTheEmptyView() {
        // A new account with no hosts opens on the empty view, child 2.
        mServer.addAccount("new@example.com", "newbie", "secret");
        mServer.addHost("lab-pc", "lab", true, "Desktop");
        open("new@example.com", "secret");
        assertEquals(2, flipper().getDisplayedChild());

        view(R.id.add_host).performClick();
        Dialog dialog = childDialog("add_host_dialog");
        // Empty fields are refused locally with a toast and the dialog stays open.
        dialog.findViewById(R.id.accountNewBtn).performClick();
        assertEquals(mApp.getString(R.string.wrongDataText), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.accountLoginTxt)).setText("lab-pc");
        ((EditText) dialog.findViewById(R.id.accountPasswordTxt)).setText("wrong");
        dialog.findViewById(R.id.accountNewBtn).performClick();
        // The hub's error code 20 for a wrong host password is shown as errorText_20 in a
        // snackbar.
        StandIn.await(() -> mApp.getString(R.string.errorText_20).equals(snackbar()));

        view(R.id.add_host).performClick();
        dialog = childDialog("add_host_dialog");
        ((EditText) dialog.findViewById(R.id.accountLoginTxt)).setText("lab-pc");
        ((EditText) dialog.findViewById(R.id.accountPasswordTxt)).setText("lab");
        ((EditText) dialog.findViewById(R.id.accountCommentTxt)).setText("Lab bench");
        dialog.findViewById(R.id.accountNewBtn).performClick();
        StandIn.await(() -> item("lab-pc") != null);
        // Once the account has a host, the flipper moves from the empty view to the list.
        assertEquals(1, flipper().getDisplayedChild());
        assertEquals("Lab bench", ((TextView) item("lab-pc").findViewById(R.id.host_description)).getText().toString());
    }

    @Test
    public void editHostDescriptionAndNotifyBox() {
        open();
        hostMenu("old-server", R.id.editItem);
        Dialog dialog = childDialog("edit_host_dialog");
        EditText description = dialog.findViewById(R.id.edit_host_description);
        // The dialog opens filled with the host's current description.
        assertEquals("Stand-in host", description.getText().toString());
        description.setText("Rack 2");
        ((CheckBox) dialog.findViewById(R.id.edit_host_notify)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Both changes come back from the hub before the list is checked.
        StandIn.await(() -> host("old-server") != null && host("old-server").isNotify()
                && "Rack 2".equals(host("old-server").getDescription()));
        assertEquals("Rack 2", ((TextView) item("old-server").findViewById(R.id.host_description)).getText().toString());
    }

    @Test
    public void removeHostOnlyAfterConfirmation() {
        open();
        hostMenu("home-laptop", R.id.removeItem);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.doWantDelText), message(confirm));
        // Showing the confirmation alone removes nothing; the count drops to 2 only after the
        // positive button.
        assertEquals(3, list().getAdapter().getItemCount());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        StandIn.await(() -> list().getAdapter().getItemCount() == 2);
        assertNull(item("home-laptop"));
    }

    @Test
    public void hostInfoShowsWhatTheHubKnows() {
        open();
        hostMenu("office-pc", R.id.host_info);
        Dialog info = childDialog("host_info_dialog");
        // The info message carries the hub's address and the host's MAC.
        assertTrue(message(info).contains("127.0.0.1"));
        assertTrue(message(info).contains(host("office-pc").getMacAddress()));
    }

    @Test
    public void wakeOnLanSendsTheMagicPacketToTheHostsAddressWhenTheSettingIsOn() throws Exception {
        open();
        // With wake-on-LAN off old-server gets no wake item; with it on, office-pc, which showed a
        // preview, still gets none.
        assertFalse(hostMenu("old-server").contains(R.id.wake_on_lan));
        mPreferences.edit().putBoolean("useWol", true).commit();
        assertFalse(hostMenu("office-pc").contains(R.id.wake_on_lan));

        Host host = host("old-server");
        // The socket is bound to the host's address on port 9 before the click so the packet can
        // be caught; the 10-second timeout makes receive fail rather than hang.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(host.getIPAddress(), 9))) {
            socket.setSoTimeout(10000);
            hostMenu("old-server", R.id.wake_on_lan);
            click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            socket.receive(packet);
            assertEquals(102, packet.getLength());
            byte[] expected = new byte[102];
            String[] mac = host.getMacAddress().split(":");
            // A magic packet is 6 bytes of 0xFF followed by the MAC 16 times: 6 + 16 × 6 = 102. At
            // i = 6 the byte is mac[0], at i = 11 mac[5], and at i = 12 mac[0] again.
            for (int i = 0; i < 102; i++) expected[i] = i < 6 ? (byte) 0xff : (byte) Integer.parseInt(mac[(i - 6) % 6], 16);
            assertArrayEquals(expected, Arrays.copyOf(packet.getData(), 102));
        }
    }

    /** The download's progress dialog (it may be closed already). */
    private static ProgressDialog downloadProgress() {
        // The first ProgressDialog among the shown dialogs; get throws if none was shown.
        return (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
    }

    @Test
    public void downloadPcSoftwareWithProgress() throws Exception {
        // Granting storage permission up front skips the permission request that
        // aCancelledPermissionRequestClosesTheDownloadDialog cancels.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        clickMenu(R.id.downloadSoftware);
        ProgressDialog progress = downloadProgress();
        StandIn.await(() -> !progress.isShowing());
        // Progress must reach 100 before the completion message is shown.
        assertEquals(100, progress.getProgress());
        assertEquals(mApp.getString(R.string.downloadServerCompleteText), message(ShadowDialog.getLatestDialog()));

        byte[] served;
        try (InputStream in = new URL(mServer.getSoftwareUrl()).openStream()) {
            served = in.readAllBytes();
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                StubServer.SOFTWARE_FILE);
        // The saved file in Downloads must match, byte for byte, what the server serves at that
        // URL.
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failedDownloadClosesTheProgressWithoutAFile() {
        // The software URL property is pointed at a file name the server does not serve.
        System.setProperty("software.url", mServer.getSoftwareUrl().replace(StubServer.SOFTWARE_FILE, "missing.zip"));
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        clickMenu(R.id.downloadSoftware);
        ProgressDialog progress = downloadProgress();
        StandIn.await(() -> !progress.isShowing());
        assertNull(childDialog(DialogSoftwareDownload.TAG));
        // No completion message follows, so the progress dialog is still the latest one.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "missing.zip").exists());
    }

    @Test
    public void aCancelledPermissionRequestClosesTheDownloadDialog() {
        open();
        clickMenu(R.id.downloadSoftware);
        // Without a granted permission the download first starts a request activity; cancelling it
        // must close the download dialog.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(childDialog(DialogSoftwareDownload.TAG));
    }

    @Test
    public void settingsHelpAboutAndExitFromTheMenu() {
        // With the first-run flag gone, opening shows the help dialog once and writes the flag
        // false.
        mPreferences.edit().remove("firsRun").commit();
        open();
        assertNotNull(mActivity.getSupportFragmentManager().findFragmentByTag("help_dialog"));
        assertFalse(mPreferences.getBoolean("firsRun", true));

        clickMenu(R.id.help);
        assertEquals(mApp.getString(R.string.helpMessageText), message(childDialog("help_dialog")));

        clickMenu(R.id.settings);
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
        ListView rows = preferences.getListView();
        // Clicking the useWol row of the settings list turns the setting on.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("useWol".equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        assertTrue(mPreferences.getBoolean("useWol", false));

        clickMenu(R.id.about);
        Intent about = shadowOf(mActivity).getNextStartedActivity();
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about screen shows version "1.0" through aboutVersionText.
        assertEquals(mApp.getString(R.string.aboutVersionText, "1.0"),
                ((TextView) aboutActivity.findViewById(R.id.about_version)).getText().toString());

        clickMenu(R.id.exit);
        // Exit asks for confirmation; the positive button finishes the activity.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backAsksForARatingUntilAnswered() {
        open();
        // Back asks for a rating; declining still finishes the activity and records sendRating.
        mActivity.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.pleaseRateMsgText), message(rate));
        click(rate, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mActivity.isFinishing());
        assertTrue(mPreferences.getBoolean("sendRating", false));
        mActivity.onBackPressed();
        // With sendRating set, a second back shows no new dialog.
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratingOnADeviceWithoutAStoreKeepsTheHostList() {
        open();
        // With activity checks on, Robolectric refuses intents that no installed activity handles,
        // so the store link fails.
        shadowOf(mApp).checkActivities(true);
        mActivity.onBackPressed();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mPreferences.getBoolean("sendRating", false));
        // The rating counts as answered, yet the host list stays open when no store is there.
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void unpaidLicenceIsReportedToTheHub() {
        open();
        // Opening the list makes the hub record the demo account's licence as not activated.
        StandIn.await(() -> Boolean.FALSE.equals(mServer.getLicenseActivated(StubServer.DEMO_EMAIL)));
    }

    @Test
    public void hubInformsAndErrorsAreShownAndRejectedCredentialsReturnToSignIn() {
        open();
        // Sending a new password while signed in brings inform code 2, shown as informText_2.
        mHub.sendNewPassword(StubServer.DEMO_PASSWORD);
        StandIn.await(() -> mApp.getString(R.string.informText_2).equals(snackbar()));
        mHub.getHostScreenPreview(9999);
        // A preview of an unknown host id brings an error message, which is shown as the text it
        // came with.
        StandIn.await(() -> "No such host in your list".equals(snackbar()));

        mHub.signIn(StubServer.DEMO_EMAIL, "wrong", "device", 1);
        // A refused sign-in finishes the list, starts SignInActivity and clears the stored account
        // password.
        StandIn.await(() -> mActivity.isFinishing());
        assertEquals(SignInActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertNull(AccountManager.get(mApp).getPassword(ThisApp.getCurrentAccount()));
    }

    @Test
    public void droppedHubConnectionReturnsToSignIn() {
        open();
        mServer.stop();
        // Stopping the server drops the hub connection, and the list returns to sign-in.
        StandIn.await(() -> mActivity.isFinishing());
        assertEquals(SignInActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAnOnlineHostOpensItsServicesInTheSlidingMenu() {
        open();
        // old-server, shown as not available, opens no service menu.
        item("old-server").performClick();
        assertFalse(mActivity.getSlidingMenu().isMenuShowing());

        item("home-laptop").performClick();
        assertTrue(mActivity.getSlidingMenu().isMenuShowing());
        ListView services = mActivity.findViewById(R.id.serviceList);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < services.getAdapter().getCount(); i++) {
            View row = services.getAdapter().getView(i, null, services);
            shown.add(((TextView) row.findViewById(R.id.serviceName)).getText().toString());
        }
        List<String> expected = new ArrayList<>();
        // An online host offers these six services, in this order.
        for (int id : new int[]{R.string.liveControlText, R.string.fileMngText, R.string.webCameraText,
                R.string.microphoneText, R.string.messengerText, R.string.powerManagerText}) {
            expected.add(mApp.getString(id));
        }
        assertEquals(expected, shown);
    }

    @Override public void onSignInStarted() { }
    @Override public void onSignInSucceeded() { }
}
