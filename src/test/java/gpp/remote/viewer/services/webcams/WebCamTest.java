package gpp.remote.viewer.services.webcams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.services.ConnectedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The webcam screen against the stand-in host office-pc (two cameras, a microphone, messages). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WebCamTest extends ConnectedHost {
    private WebCamView mView;

    @Test
    public void showsAddsAndClosesCamerasSavesASnapshotAndOffersMicrophoneAndMessenger() throws Exception {
        // A device with a notification and a shutter sound, which the screen plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ActivityWebCam activity = start(ActivityWebCam.class).get();
        mView = activity.findViewById(R.id.webCamView);

        // With two cameras the screen asks which one; the first one's frames keep coming.
        pickItem(activity, "webcams_dialog", 2, 0);
        StandIn.await(() -> frame(0) != null);
        Bitmap first = frame(0);
        StandIn.await(() -> frame(0) != first);
        Bitmap shown = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        mView.getWebCams().get(0).draw(new Canvas(shown), new Paint());
        assertColor(0x603020, shown.getPixel(5, 200));

        activity.findViewById(R.id.webcamBtn).performClick();
        // A long press only refreshes the row's preview: the dialog stays and no camera is added.
        longPress(dialog(activity, "webcams_dialog").findViewById(R.id.itemsList), 1);
        assertEquals(1, mView.getWebCams().size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("webcams_dialog"));
        pickItem(activity, "webcams_dialog", 2, 1);
        StandIn.await(() -> frame(1) != null);
        // The close box at the top right of the first camera's tile.
        touch(MotionEvent.ACTION_DOWN, 310, 10);
        assertEquals(1, mView.getWebCams().size());
        assertEquals(1, mView.getWebCams().get(0).getIndex());

        // Double tap: nothing is saved until storage may be written.
        doubleTap();
        answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertNull(ShadowToast.getTextOfLatestToast());
        doubleTap();
        answerPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.getSnapshotSavedText), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + "/GPP Remote/Snapshots/office-pc").listFiles();
        assertEquals(1, saved.length);
        assertColor(0x402060, snapshot(saved[0]).getPixel(5, 200));

        // office-pc offers Voice and Messenger, so both buttons show and work.
        View micBtn = activity.findViewById(R.id.microphoneBtn);
        assertEquals(View.VISIBLE, micBtn.getVisibility());
        micBtn.performClick();
        pickItem(activity, "mics_dialog", 1, 0);
        assertTrue(mSession.isMicrophoneStreamIn());
        activity.findViewById(R.id.messangerBtn).performClick();
        Dialog messages = dialog(activity, "messages_dialog");
        ((EditText) messages.findViewById(R.id.messageText)).setText("hello camera");
        messages.findViewById(R.id.sendMessage).performClick();
        StandIn.await(() -> mSession.getMessages().size() == 2);
        assertEquals(List.of("hello camera"), mServer.getHost("office-pc").getReceivedMessages());
        assertEquals("Received: hello camera", mSession.getMessages().get(1).getMessage());
    }

    private static Bitmap snapshot(File file) throws IOException {
        byte[] png = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private Bitmap frame(int cam) {
        for (WebCamView.WebCam webCam : mView.getWebCams()) if (webCam.getIndex() == cam) return webCam.getFrame();
        return null;
    }

    private void doubleTap() {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP}) touch(action, 100, 100);
    }

    private static void longPress(ListView list, int position) {
        StandIn.await(() -> list.getChildCount() > position);
        View row = list.getChildAt(position);
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The stand-in paints each camera one colour; JPEG keeps it within a few levels. */
    private static void assertColor(int expected, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            int diff = Math.abs(((expected >> shift) & 0xff) - ((pixel >> shift) & 0xff));
            assertTrue(Integer.toHexString(pixel), diff < 12);
        }
    }
}
