/*
 * Tests the remote desktop screen on top of ConnectedHost, so each test begins connected to
 * office-pc; open reconnects when another host is named, builds DesktopActivity, reports a surface
 * size to the view's callbacks and waits for the loading dialog to leave. Tests then drive the
 * screen with clicks, synthetic touch events and the view's InputConnection, and check what the
 * StubHost records (input events, the check rect, the cursor, quality, power actions, messages) or
 * read DesktopView's private fields through reflection. Native graphics mode gives Bitmaps real
 * pixels, which typedLine compares. mPlayed counts the audio bytes written to AudioTracks through
 * a static ShadowAudioTrack listener that setUp adds and tearDown removes.
 */
package gpp.remote.viewer.services.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.services.ConnectedHost;
import gpp.remote.viewer.main.DialogProgressFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;


/**
 * The remote desktop (DesktopActivity, DesktopFragment, DesktopView) against the stand-in host,
 * which records what it receives and draws it on the frames it sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopFragmentTest extends ConnectedHost {
    /**
     * << binds tighter than |, so this is ACTION_POINTER_DOWN (5) with pointer index 1 in the bits
     * above ACTION_POINTER_INDEX_SHIFT (8): 5 | 256 = 261, the second finger going down; SECOND_UP
     * is 6 | 256 = 262.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
            SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    private ActivityController<DesktopActivity> mController;
    private DesktopActivity mActivity;
    private DesktopFragment mFragment;
    private DesktopView mView;
    /**
     * A running total of the audio bytes the app has written, summed over every AudioTrack.
     */
    private final AtomicInteger mPlayed = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudio = (track, data, format) -> mPlayed.addAndGet(data.length);

    @Before
    public void setUp() {
        // The listener list is static on ShadowAudioTrack, so it must be removed in tearDown or it
        // would keep counting in later tests.
        ShadowAudioTrack.addAudioDataListener(mAudio);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(mAudio);
        // mController is still null when a test fails before open gets that far.
        if (mController != null) mController.pause().stop().destroy();
    }

    /**
     * Opens the desktop: the loading dialog shows until the first full frame is drawn. The
     * view's surface is given a 1000x700 size (1000 by viewHeight in the second form), as the
     * system does.
     */
    private void open(String hostName) {
        // The default height of 700 leaves the view taller than the host's 600-row screen.
        open(hostName, 700);
    }

    private void open(String hostName, int viewHeight) {
        // ConnectedHost already connected to office-pc; only another host name signs in and
        // connects again.
        if (mHost != mServer.getHost(hostName)) connect(hostName);
        // The activity is created and started but not resumed, so the loading dialog and the empty
        // screen can be checked before any frame is drawn.
        mController = Robolectric.buildActivity(DesktopActivity.class).create().start();
        mActivity = mController.get();
        mFragment = (DesktopFragment) mActivity.getSupportFragmentManager().findFragmentByTag(DesktopFragment.TAG);
        mView = mActivity.findViewById(R.id.desktop);
        assertNotNull(child(DialogProgressFragment.TAG));
        // screen is the Bitmap the draw thread paints; it stays null until a frame arrives.
        assertNull(screen());
        // Robolectric's fake surface holder never reports a size itself, so every registered
        // callback is told of a 1000 by viewHeight RGBA surface.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) shadowOf(mView)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(mView.getHolder(), PixelFormat.RGBA_8888, 1000, viewHeight);
        }
        mController.resume().visible();
        StandIn.await(() -> child(DialogProgressFragment.TAG) == null);
        // The bitmap is as wide as the host's screen (800), not the 1000-pixel view.
        assertEquals(800, screen().getWidth());
    }

    /**
     * Moves the main looper's clock on by millis and runs each task that falls due in that time,
     * such as toolbar timers.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Fragment child(String tag) {
        // Idles first so pending child fragment transactions are committed before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return mFragment.getChildFragmentManager().findFragmentByTag(tag);
    }

    private View dialogView(String tag, int id) {
        return ((DialogFragment) child(tag)).getDialog().findViewById(id);
    }

    private static <T extends View> T laidOut(T view) {
        view.measure(0, 0);
        // A fixed 500x2000 box so that lists build child views for their rows.
        view.layout(0, 0, 500, 2000);
        return view;
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button that does nothing
        // fails the test.
        assertTrue(mActivity.findViewById(id).performClick());
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A field of DesktopView: what its draw thread paints on the surface. */
    private Object drawn(String name) {
        try {
            Field field = DesktopView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(mView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Bitmap screen() {
        return (Bitmap) drawn("screen");
    }

    private int[] typedLine() {
        // A strip 300 pixels wide and 16 high, starting 32 rows down the screen bitmap; the stride
        // of 300 packs its rows one after another.
        int[] pixels = new int[300 * 16];
        screen().getPixels(pixels, 0, 300, 0, 32, 300, 16);
        return pixels;
    }

    /** Answers the app's pending permission request with a grant, as the system does. */
    private void grantRequested() {
        // The permission request is started as an activity for result; its intent lists the
        // permissions asked for.
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(mActivity.getApplication()).grantPermissions(permissions);
        // The results array holds one 0 (PERMISSION_GRANTED), so this answers a request for a
        // single permission.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {0}));
        // Gives the app 200 ms of main-thread time to act on the grant.
        idleFor(200);
    }

    /** One touch event with one or two fingers (x0, y0[, x1, y1]). */
    private void touch(int action, float... xy) {
        // Each pair of values is one pointer, so 4 values give 2 fingers; an odd last value is
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids match their index, so the second finger is pointer 1, as SECOND_DOWN and
            // SECOND_UP expect.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state, button state, device, edge flags,
        // source and flags are 0, and both precisions are 1.
        mView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void awaitInput(String... events) {
        // containsAll ignores order and any other events, so this only waits for the named ones to
        // arrive.
        StandIn.await(() -> mHost.getInputEvents().containsAll(Arrays.asList(events)));
    }

    @Test
    public void framesAreDrawnAndUpdatedAndSoftKeyboardTextReachesHost() {
        open("office-pc");
        // The keyboard button must bring up the soft keyboard before text is typed.
        click(R.id.keyboard_button);
        assertTrue(shadowOf((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        // Pixels taken before typing, to be compared once the host's next region arrives.
        int[] typedLine = typedLine();

        // The same connection a soft keyboard would get from the view.
        InputConnection input = mView.onCreateInputConnection(new EditorInfo());
        input.commitText("Hi 2\n", 1);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Deleting one character before the cursor reaches the host as a key press; the test
        // expects KeyDown and KeyUp 8 for it and 101 for the 5 key.
        input.deleteSurroundingText(1, 0);
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        awaitInput("KeyDown 8", "KeyUp 8", "KeyDown 101", "KeyUp 101");
        // Committed text reaches the host as typed text, newline included.
        assertEquals("Hi 2\n", mHost.getTypedText());
        // The next region carries the typed line to the drawn screen.
        StandIn.await(() -> !Arrays.equals(typedLine, typedLine()));
    }

    @Test
    public void specialKeysModifiersButtonsAndQualityReachHost() {
        open("office-pc");
        click(R.id.other_keys_button);
        // F5 and Esc in the keys dialog are expected as KeyPress 116 and KeyPress 27.
        dialogView("keys_dialog", R.id.f5).performClick();
        dialogView("keys_dialog", R.id.esc).performClick();
        // Ctrl and Alt: a press goes down and up; a long press holds the key until the next press.
        click(R.id.ctrl_button);
        // After the plain press (ModDown 2, ModUp 2) the long press leaves Ctrl down; no ModUp 2
        // follows in the expected list.
        assertTrue(mActivity.findViewById(R.id.ctrl_button).performLongClick());
        assertTrue(mActivity.findViewById(R.id.alt_button).performLongClick());
        for (int id : new int[] {R.id.alt_button, R.id.tab_button, R.id.windows_button, R.id.cad_button, R.id.scroll_up,
                R.id.scroll_down, R.id.lock_button}) {
            // Alt was held by its long press; its plain press sends ModDown 1 and ModUp 1, then
            // Tab, Windows, Ctrl+Alt+Del, both wheel buttons and the lock each send their events.
            click(id);
        }
        // The first lock press blocks the host's input, and the second unblocks it.
        assertEquals(mActivity.getString(R.string.keyboardMouseBlock), ShadowToast.getTextOfLatestToast());
        click(R.id.lock_button);
        assertEquals(mActivity.getString(R.string.keyboardMouseUnBlock), ShadowToast.getTextOfLatestToast());
        // Waits for all 17 events before comparing, so the order check does not catch a list that
        // is only part way filled.
        StandIn.await(() -> mHost.getInputEvents().size() == 17);
        assertEquals(List.of("KeyPress 116", "KeyPress 27", "ModDown 2", "ModUp 2", "ModDown 2", "ModDown 1", "ModDown 1",
                "ModUp 1", "KeyDown 9", "KeyUp 9", "KeyDown 91", "KeyUp 91", "CtrlAltDel", "WheelUp 400,300",
                "WheelDown 400,300", "BlockInput true", "BlockInput false"), mHost.getInputEvents());

        // The quality list offers listArray; the pick sends the listValues entry at its place.
        click(R.id.quality_button);
        ListView qualities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Medium", qualities.getAdapter().getItem(1));
        // A null view is enough here; the listener uses only the position.
        qualities.performItemClick(null, 1, 1);
        // The host's quality becomes 40 once position 1, "Medium", is picked.
        StandIn.await(() -> mHost.getQuality() == 40);
    }

    @Test
    public void panAndZoomSetTheRectAndControlModeDrivesTheMouse() {
        // The view is as high as the host's 800x600 screen: the rect keeps to the rows in view.
        open("office-pc", 600);
        // With a 1000x600 view and an 800x600 screen the scale is 1, so the whole screen is in
        // view.
        StandIn.await(() -> new Rectangle(0, 0, 800, 600).equals(mHost.getCheckRect()));
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 250);
        touch(MotionEvent.ACTION_UP, 200, 250);
        // The drag moves the finger by (-100, -50), which moves the rect by (+100, +50); it is
        // clipped at the screen's edge, giving 800-100 = 700 wide and 600-50 = 550 high.
        StandIn.await(() -> new Rectangle(100, 50, 700, 550).equals(mHost.getCheckRect()));
        // Two fingers spread to twice their distance: twice the size around their middle.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Finger 0 stays at (100, 100) while finger 1 goes down at (300, 300) and then moves to
        // (500, 500).
        touch(SECOND_DOWN, 100, 100, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 500, 500);
        touch(SECOND_UP, 100, 100, 500, 500);
        touch(MotionEvent.ACTION_UP, 100, 100);
        // At twice the scale the 1000x600 view shows 500x300 of the host's pixels, starting at
        // (200, 150).
        StandIn.await(() -> new Rectangle(200, 150, 500, 300).equals(mHost.getCheckRect()));

        // With control off the handle is hidden: two fingers from the view's centre press no button.
        touch(MotionEvent.ACTION_DOWN, 550, 350);
        touch(SECOND_DOWN, 550, 350, 650, 350);
        touch(SECOND_UP, 550, 350, 650, 350);
        // Any button events from these touches would break the last three events checked at the
        // end.
        touch(MotionEvent.ACTION_UP, 550, 350);

        // Control mode: the handle (100 dp at the view's centre) is dragged; the cursor follows it.
        click(R.id.control_mouse_button);
        touch(MotionEvent.ACTION_DOWN, 550, 350);
        touch(MotionEvent.ACTION_MOVE, 560, 360);
        touch(MotionEvent.ACTION_UP, 560, 360);
        // The view's centre (500, 300) at scale 2 from (200, 150) is host (450, 300); a 10-pixel
        // drag is 5 host pixels, giving (455, 305).
        StandIn.await(() -> new Point(455, 305).equals(mHost.getCursor()));
        touch(MotionEvent.ACTION_DOWN, 560, 360);
        touch(MotionEvent.ACTION_UP, 560, 360);
        // A short tap on the handle clicks the left button where the cursor is.
        awaitInput("LeftDown 455,305", "LeftUp 455,305");
        touch(MotionEvent.ACTION_DOWN, 560, 360);
        // Holding the finger for 1000 ms turns the tap into a right click.
        idleFor(1000);
        touch(MotionEvent.ACTION_UP, 560, 360);
        awaitInput("RightDown 455,305", "RightUp 455,305");
        // A second finger holds the left button while the first drags the handle.
        touch(MotionEvent.ACTION_DOWN, 560, 360);
        // The second finger lands outside the handle, at (100, 550).
        touch(SECOND_DOWN, 560, 360, 100, 550);
        touch(MotionEvent.ACTION_MOVE, 580, 380, 100, 550);
        touch(SECOND_UP, 580, 380, 100, 550);
        touch(MotionEvent.ACTION_UP, 580, 380);
        // A 20-pixel drag is 10 host pixels, so the cursor moves from (455, 305) to (465, 315)
        // with the left button held.
        awaitInput("LeftUp 465,315");
        List<String> events = mHost.getInputEvents();
        // The events start with a move, and the last three must be exactly press, move and
        // release.
        assertTrue(events.get(0).startsWith("Move "));
        assertEquals(List.of("LeftDown 455,305", "Move 465,315", "LeftUp 465,315"), events.subList(events.size() - 3, events.size()));
    }

    @Test
    public void screensDialogSwitchesScreenAndScreenshotIsSavedAsPng() throws IOException {
        open("office-pc");
        click(R.id.display_button);
        ListView screens = (ListView) dialogView("screens_dialog", R.id.screenList);
        // The screens dialog fills in the background; the host has 2 screens.
        StandIn.await(() -> screens.getAdapter() != null && screens.getAdapter().getCount() == 2);
        laidOut(screens);
        DialogScreensFragment.ScreenItem second = (DialogScreensFragment.ScreenItem) screens.getAdapter().getItem(1);
        assertEquals("Screen 2 (640x480)", second.deviceName);
        // Previews load one by one after the list arrives.
        StandIn.await(() -> second.preview != null);
        // Back from the background, a long press drops the preview and loads it again; it is
        // consumed, so it does not also pick the screen.
        mController.pause().stop();
        mController.start().resume();
        // Returning true means the long press was consumed, so no item click follows it.
        assertTrue(screens.getOnItemLongClickListener().onItemLongClick(screens, screens.getChildAt(1), 1, 1));
        // The preview is dropped at once and loaded again in the background.
        assertNull(second.preview);
        StandIn.await(() -> second.preview != null);
        // Picking the second screen closes the dialog and shows the loading dialog until the new
        // screen's first frame.
        screens.performItemClick(screens.getChildAt(1), 1, 1);
        // A drag before the new screen's first frame moves nothing.
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 250);
        touch(MotionEvent.ACTION_UP, 200, 250);
        // Commits the dialog's pending dismissal so the lookups below see it.
        mFragment.getChildFragmentManager().executePendingTransactions();
        assertNull(mFragment.getChildFragmentManager().findFragmentByTag("screens_dialog"));
        assertNotNull(mFragment.getChildFragmentManager().findFragmentByTag(DialogProgressFragment.TAG));
        StandIn.await(() -> child(DialogProgressFragment.TAG) == null);
        // The new bitmap has the second screen's width of 640.
        assertEquals(640, screen().getWidth());

        // The screenshot asks for the storage permission first.
        click(R.id.sсreenshot_button);
        // Runs the click's posted work so the permission request is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        // Nothing is saved, and no loading dialog shows, until the permission is answered.
        assertNull(child(DialogProgressFragment.TAG));
        grantRequested();
        StandIn.await(() -> child(DialogProgressFragment.TAG) == null);
        assertEquals(mActivity.getString(R.string.getScreenShotSavedText), ShadowToast.getTextOfLatestToast());
        // Screenshots go under the public Pictures folder, in a folder named after the host.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "GPP Remote Viewer/Screenshots/office-pc").listFiles();
        assertEquals(1, saved.length);
        // A PNG file starts with the bytes 0x89 'P' 'N' 'G'.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4));
    }

    @Test
    public void webcamOverlayAndMicrophones() {
        open("office-pc");
        click(R.id.webcam_button);
        ListView cams = (ListView) dialogView("webcams_dialog", R.id.itemsList);
        // The host has 2 webcams; the second one is picked.
        StandIn.await(() -> cams.getAdapter() != null && cams.getAdapter().getCount() == 2);
        laidOut(cams);
        cams.performItemClick(cams.getChildAt(1), 1, 1);
        // mCamFrame is set once the first webcam frame arrives.
        StandIn.await(() -> drawn("mCamFrame") != null);
        // The overlay (240x180 dp at the top left) follows a finger dragging it.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_MOVE, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        // A 100-pixel drag leaves the overlay 240 wide and 180 high, with its left, top, right and
        // bottom at 30, 60, 270 and 240.
        assertEquals(new Rect(30, 60, 270, 240), drawn("mCamRect"));
        click(R.id.webcam_button);
        // The field is a boolean, so false is boxed and compared with equals.
        assertEquals(false, drawn("mShowCam"));

        // The microphone asks for the recording permission, then lists the host's microphones.
        click(R.id.microphone_button);
        // Runs the click's posted work so the permission request is made.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(mActivity).getLastRequestedPermission().requestedPermissions);
        // The microphones dialog opens only after the permission is granted.
        assertNull(child("microphones_dialog"));
        grantRequested();
        ListView mics = (ListView) dialogView("microphones_dialog", R.id.itemsList);
        StandIn.await(() -> mics.getAdapter() != null && mics.getAdapter().getCount() == 1);
        ((CheckBox) dialogView("microphones_dialog", R.id.transmitVoice)).setChecked(true);
        idleFor(200);
        assertTrue(mSession.isMicrophoneStreamOut());
        laidOut(mics);
        // Picking the host's only microphone starts its audio coming in; the AudioTrack bytes
        // counted by mPlayed show it is played.
        mics.performItemClick(mics.getChildAt(0), 0, 0);
        StandIn.await(() -> mPlayed.get() > 0 && mHost.getReceivedAudioFrames() > 0);
        // A second press on the button stops both streams.
        click(R.id.microphone_button);
        assertFalse(mSession.isMicrophoneStreamIn());
        assertFalse(mSession.isMicrophoneStreamOut());
    }

    @Test
    public void processesPowerAndMessagesDialogs() {
        open("office-pc");
        click(R.id.processes_button);
        RecyclerView processes = (RecyclerView) dialogView("processes_dialog", R.id.processesList);
        ViewFlipper flipper = (ViewFlipper) dialogView("processes_dialog", R.id.flipper);
        StandIn.await(() -> processes.getAdapter() != null && processes.getAdapter().getItemCount() == 2);
        // Kept so the test can tell when a refreshed list replaces the adapter.
        RecyclerView.Adapter<?> listed = processes.getAdapter();
        // A row tapped before a refreshed list arrives: Yes still ends that row's process.
        laidOut(processes);
        // The confirmation follows a tap on the first row.
        processes.getChildAt(0).performClick();
        ((AlertDialog) ((DialogFragment) child("processes_dialog")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The flipper still shows child 0 right after the answer.
        assertEquals(0, flipper.getDisplayedChild());
        // The refreshed list comes as a new adapter instance, with the flipper on child 1.
        StandIn.await(() -> processes.getAdapter() != listed && flipper.getDisplayedChild() == 1);
        // Confirms the ending of the tapped row's process.
        yes();
        // Both of the host's processes are named "sleep"; ending one name ends both.
        StandIn.await(() -> processes.getAdapter().getItemCount() == 0);
        ((DialogFragment) child("processes_dialog")).dismiss();

        click(R.id.power_manager_button);
        // Locking asks for confirmation before anything reaches the host.
        dialogView("power_manager_dialog", R.id.lock_button).performClick();
        yes();
        StandIn.await(() -> mHost.getPowerActions().equals(List.of("Lock")));
        // The power dialog closes after the action is sent.
        assertNull(child("power_manager_dialog"));

        // A message sent from the dialog; the host's answer opens the dialog again once closed,
        // with the notification sound of a device that has one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        click(R.id.messanger_button);
        DialogFragment chat = (DialogFragment) child("messages_dialog");
        ((EditText) chat.getDialog().findViewById(R.id.messageText)).setText("Hello host");
        chat.getDialog().findViewById(R.id.sendMessage).performClick();
        // The chat is dismissed so the host's answer has to open it again.
        chat.dismiss();
        // Commits the dismissal so isAdded reflects it.
        mFragment.getChildFragmentManager().executePendingTransactions();
        assertFalse(chat.isAdded());
        StandIn.await(() -> child("messages_dialog") != null);
        assertEquals(List.of("Hello host"), mHost.getReceivedMessages());
        ListView messages = (ListView) dialogView("messages_dialog", R.id.messagesList);
        // Two rows: the message sent and the host's answer.
        assertEquals(2, messages.getAdapter().getCount());
        // The open dialog stays through the app going to the background and back.
        mController.pause().stop();
        mController.start().resume();
        // The dialog is still there once the activity is back in the foreground.
        assertNotNull(child("messages_dialog"));
    }

    private void assertShown(int visible, int... ids) {
        // Compares each view's visibility with one of View.VISIBLE, INVISIBLE or GONE.
        for (int id : ids) assertEquals(visible, mActivity.findViewById(id).getVisibility());
    }

    @Test
    public void toolbarsHideAfterTheirTimeAndReturnOnTapAndMissingServicesHaveNoButtons() {
        open("home-laptop");
        // home-laptop has no processes service, so its button is gone while the others stay.
        assertShown(View.GONE, R.id.processes_button);
        assertShown(View.VISIBLE, R.id.webcam_button, R.id.microphone_button, R.id.messanger_button, R.id.power_manager_button);

        assertShown(View.VISIBLE, R.id.top_toolbar, R.id.left_toolbar, R.id.right_toolbar);
        // Tapping scroll up restarts the right toolbar's timer but not the others'.
        click(R.id.scroll_up);
        // After 4000 ms the top and left toolbars are hidden and their show buttons take their
        // place.
        idleFor(4000);
        // Scrolling keeps the wheel toolbar for one more period.
        assertShown(View.GONE, R.id.top_toolbar, R.id.left_toolbar);
        assertShown(View.VISIBLE, R.id.show_top_toolbar, R.id.show_left_toolbar, R.id.right_toolbar);
        // 3000 ms more lets the right toolbar's restarted period run out too.
        idleFor(3000);
        assertShown(View.GONE, R.id.right_toolbar);
        assertShown(View.VISIBLE, R.id.show_right_toolbar);
        // The show button brings back its toolbar and hides itself.
        click(R.id.show_top_toolbar);
        assertShown(View.VISIBLE, R.id.top_toolbar);
        assertShown(View.GONE, R.id.show_top_toolbar);
        // The returned toolbar hides again after another 4000 ms.
        idleFor(4000);
        assertShown(View.GONE, R.id.top_toolbar);
    }
}
