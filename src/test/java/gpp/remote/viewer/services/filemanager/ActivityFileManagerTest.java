/*
 * Drives ActivityFileManager under Robolectric against a connected host that serves a real
 * temporary folder (mServed). Most tests create files there, open the screen with start(), wait
 * for the first listing, then act through list clicks, menu items, touch swipes and dialog
 * buttons, and check both the views and the files on disk. The helpers share mController and
 * mActivity, so start() must run before any of them. Listings, downloads and uploads finish off
 * the main thread, so results are polled with StandIn.await, and the main looper is idled wherever
 * a click only posts work or a layout pass must run before rows can be read.
 */
package gpp.remote.viewer.services.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.services.ConnectedHost;
import gpp.remote.viewer.core.models.FileSystemObject;
import gpp.remote.viewer.core.utils.DownloadItem;
import gpp.remote.viewer.core.utils.DownloadManager;
import gpp.remote.viewer.services.filemanager.services.UploadFileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;


/** The file manager's jobs through its own screens, against the stand-in host serving a real folder. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFileManagerTest extends ConnectedHost {
    /**
     * Set by start() and null until then, so every view helper below depends on start() having
     * run.
     */
    private ActivityController<ActivityFileManager> mController;
    private ActivityFileManager mActivity;

    /** Opens the file manager as HostServicesFragment does once connected and waits for its first listing. */
    private void start() {
        mController = start(ActivityFileManager.class);
        mActivity = mController.get();
        // Waiting here means the adapter already holds the served folder's entries before a test
        // reads shownNames().
        awaitListing(mServed.getPath());
    }

    /** Waits until the screen shows the listing of path. */
    private void awaitListing(String path) {
        TextView current = mActivity.findViewById(R.id.current_path);
        ViewFlipper flipper = mActivity.findViewById(R.id.files_flipper);
        // Both conditions are needed: the path label can match before the content shows, so the
        // flipper must also have left child 0 before a listing counts as shown.
        StandIn.await(() -> current.getText().toString().equals(path) && flipper.getDisplayedChild() != 0);
    }

    private ListView filesList() {
        return mActivity.findViewById(R.id.files_list);
    }

    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        // Reads adapter items rather than visible rows, so entries scrolled off screen are
        // included, in the adapter's order, which the tests compare as whole lists.
        for (int i = 0; i < filesList().getCount(); i++)
            names.add(((FileSystemObject) filesList().getItemAtPosition(i)).getFileName());
        return names;
    }

    private void tap(String name) {
        // indexOf takes the first match, which is enough because names in one folder are distinct;
        // a missing name fails with a readable message instead of clicking position -1.
        int position = shownNames().indexOf(name);
        assertTrue(name + " is not listed", position >= 0);
        shadowOf(filesList()).performItemClick(position);
    }

    /** The row at position once a frame has laid the list out. */
    private View row(ListView list, int position) {
        // Idling 50 ms of looper time lets a pending layout pass run; without it getChildAt can
        // return null for a list that was just filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Child views exist only for visible rows, so the adapter position is offset by the first
        // visible one; for example, position 5 with first visible 3 is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("No row " + position, row);
        return row;
    }

    /** Drags the row at position across the list, as a finger swipes it away. */
    private void swipe(ListView list, int position) {
        View row = row(list, position);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // Screen coordinates: the list's on-screen origin plus the row's offsets, starting 10 px
        // inside the row's left edge at its vertical middle.
        float x = at[0] + row.getLeft() + 10, y = at[1] + row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, each a tenth of the row width and 10 ms apart, give a steady rightward drag
        // rather than a jump; for a 400 px row each step adds 40 px.
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * row.getWidth() / 10f, y, 0));
        // Lifts one full row width to the right of the start, 110 ms after touching down,
        // completing the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + row.getWidth(), y, 0));
        // Two seconds of looper time let the work the swipe posted, such as the row's removal,
        // finish before the test counts rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private AlertDialog dialog(String tag) {
        // Showing a DialogFragment is committed through the fragment manager asynchronously, so
        // the looper is idled before looking the fragment up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** Types text into the dialog's field and presses its positive button. */
    private void enter(AlertDialog dialog, String text) {
        // Finds the field by walking the view tree rather than by id, so one helper serves every
        // name dialog.
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button's handler posted before the test checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText, or null if the tree has none; a view
     * that is not a ViewGroup skips the loop because the instanceof check fails.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void drivesMenuListsTheFirstDriveAtStartAndATapListsADrive() throws Exception {
        // Canonical form, so the expected drive name and path label are the resolved path.
        File second = mTemp.newFolder("second").getCanonicalFile();
        new File(second, "other.txt").createNewFile();
        new File(mServed, "first.txt").createNewFile();
        // Root order sets drive order: mServed is drive 0, the one listed at start, and second is
        // drive 1.
        mServer.setRoots(mServed, second);
        start();
        assertEquals(List.of("first.txt"), shownNames());

        shadowOf(mActivity).clickMenuItem(R.id.fm_drives);
        assertTrue(mActivity.getSlidingMenu().isMenuShowing());
        ListView drives = mActivity.findViewById(R.id.drivesList);
        assertEquals(2, drives.getCount());
        View row = row(drives, 1);
        assertEquals(second.getPath(), ((TextView) row.findViewById(R.id.driveName)).getText().toString());
        // A progress above zero means the host reported a capacity for the drive.
        assertTrue(((ProgressBar) row.findViewById(R.id.freeSpace)).getProgress() > 0);
        assertEquals(R.drawable.hdd, shadowOf(((ImageView) row.findViewById(R.id.driveIcon)).getDrawable()).getCreatedFromResId());
        shadowOf(drives).performItemClick(1);
        // Picking a drive closes the sliding menu before the new listing loads.
        assertFalse(mActivity.getSlidingMenu().isMenuShowing());
        awaitListing(second.getPath());
        assertEquals(List.of("other.txt"), shownNames());
    }

    /**
     * Native graphics mode makes bitmaps real, so the thumbnail's width can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void foldersOpenBackAndUpGoToTheParentImagesShowThumbnails() throws Exception {
        new File(mServed, "dir/sub").mkdirs();
        // A real 300 by 200 PNG, so the host has actual pixels to thumbnail.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(mServed, "dir/pic.png"));
        start();
        View up = mActivity.findViewById(R.id.up_folder);
        // Up stays hidden at a drive's root and appears once inside a folder.
        assertEquals(View.GONE, up.getVisibility());
        tap("dir");
        awaitListing(mServed.getPath() + "/dir");
        // The folder sub is listed ahead of the file pic.png.
        assertEquals(List.of("sub", "pic.png"), shownNames());
        assertEquals(View.VISIBLE, up.getVisibility());
        // The host's thumbnail (128 wide) replaces the 48-pixel image icon.
        StandIn.await(() -> ((BitmapDrawable) ((ImageView) row(filesList(), 1).findViewById(R.id.file_icon))
                .getDrawable()).getBitmap().getWidth() == 128);

        tap("sub");
        awaitListing(mServed.getPath() + "/dir/sub");
        // Back inside a folder opens the parent listing instead of leaving the screen.
        mActivity.onBackPressed();
        awaitListing(mServed.getPath() + "/dir");
        up.performClick();
        awaitListing(mServed.getPath());
        // At the drive's root the first Back only warns; the second leaves.
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.toExitPressText), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void selectedFilesAndFoldersDownloadOneAtATimeAndAFinishedFileOpensThroughTheProvider() throws Exception {
        // StandIn.write returns the bytes it wrote, kept to compare with the downloaded copy.
        byte[] file = StandIn.write(new File(mServed, "a.txt"), 300000);
        byte[] nested = StandIn.write(new File(mServed, "dir/sub/b.bin"), 70000);
        new File(mServed, "empty").mkdirs();
        File downloads = StandIn.mountedDownloads();
        start();
        // Folders are selected through their check boxes, because tapping a folder opens it,
        // whereas tapping a file (a.txt below) selects it.
        row(filesList(), shownNames().indexOf("dir")).findViewById(R.id.file_selected).performClick();
        row(filesList(), shownNames().indexOf("empty")).findViewById(R.id.file_selected).performClick();
        tap("a.txt");
        shadowOf(mActivity).clickMenuItem(R.id.fm_download_selected);
        assertTrue(mActivity.getSlidingMenu().isSecondaryMenuShowing());
        List<DownloadItem> items = mSession.getDownloadManager().getDownloadItems();
        assertEquals(3, items.size());
        // Only the first queued item runs; the others wait, so downloads are serial.
        assertTrue(items.get(0).isInProgress());
        assertFalse(items.get(1).isInProgress() || items.get(2).isInProgress());

        ListView list = mActivity.findViewById(R.id.downList);
        StandIn.await(() -> items.stream().allMatch(DownloadItem::isDownloaded));
        // A folder download rebuilds its nested path under the downloads folder.
        assertArrayEquals(nested, Files.readAllBytes(new File(downloads, "dir/sub/b.bin").toPath()));
        // An empty folder still comes down as a directory.
        assertTrue(new File(downloads, "empty").isDirectory());
        assertArrayEquals(file, Files.readAllBytes(new File(downloads, "a.txt").toPath()));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.downloadCmpl).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.progressBar).getVisibility());

        // Clicking row 1 starts no activity; only row 2, the finished a.txt, opens a viewer.
        shadowOf(list).performItemClick(1);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        shadowOf(list).performItemClick(2);
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        // The file is handed out through the app's own content provider with a read grant, so the
        // receiving app can open it, and querying that URI returns the file's name and size.
        assertEquals("gpp.remote.viewer.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor served = mActivity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(served.moveToFirst());
            assertEquals("a.txt", served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length, served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void swipingAnItemAwayCancelsItWhileItDownloadsAndRemovesIt() throws Exception {
        try (RandomAccessFile big = new RandomAccessFile(new File(mServed, "big.bin"), "rw")) {
            // setLength makes a 1 GiB (1,073,741,824-byte) file without writing data, large enough
            // that it is still downloading when it is swiped.
            big.setLength(1L << 30);
        }
        StandIn.write(new File(mServed, "small.bin"), 1000);
        StandIn.mountedDownloads();
        start();
        tap("big.bin");
        tap("small.bin");
        shadowOf(mActivity).clickMenuItem(R.id.fm_download_selected);
        ListView list = mActivity.findViewById(R.id.downList);
        // Copied so the test keeps both items after the swipe removes them from the manager's
        // list.
        List<DownloadItem> items = new ArrayList<>(mSession.getDownloadManager().getDownloadItems());
        // Waits until bytes have arrived, so the swipe hits a running download.
        StandIn.await(() -> items.get(0).getProgress() > 0);
        assertTrue(((ProgressBar) row(list, 0).findViewById(R.id.progressBar)).getProgress() > 0);
        swipe(list, 0);
        // The swiped item leaves the list at once, and the queue moves on to small.bin.
        assertEquals(1, list.getCount());
        StandIn.await(() -> items.get(1).isDownloaded());
        assertTrue(items.get(0).isCanceled());
        assertFalse(items.get(0).isDownloaded());

        // Swiping a finished item only removes it; the check below shows the drag did not also
        // open the sliding menu.
        swipe(list, 0);
        assertEquals(0, list.getCount());
        assertFalse(mActivity.getSlidingMenu().isMenuShowing());
    }

    /** Makes the upload service the one the app binds, as the system would start it. */
    private static UploadFileService.UploadFileServiceBinder bindUploadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UploadFileService.class);
        // Robolectric creates the service, and onBind supplies the binder the app will receive.
        UploadFileService service = Robolectric.buildService(UploadFileService.class, intent).create().get();
        UploadFileService.UploadFileServiceBinder binder = (UploadFileService.UploadFileServiceBinder) service.onBind(intent);
        // Makes the app's bindService for this intent connect to this service and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, UploadFileService.class), binder);
        return binder;
    }

    @Test
    public void aPickedFileUploadsWithProgressAndRefreshesTheListingBackCancels() throws Exception {
        byte[] bytes = new byte[100000];
        // A fixed seed gives the same 100000 bytes on every run.
        new Random(2).nextBytes(bytes);
        UploadFileService.UploadFileServiceBinder binder = bindUploadService();
        start();

        Uri photo = Uri.parse("content://documents/document/photo.jpg");
        // Opening this content URI now yields these bytes, standing in for a picked document.
        shadowOf(mActivity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(bytes));
        shadowOf(mActivity).clickMenuItem(R.id.fm_upload_file);
        ShadowActivity.IntentForResult pick = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returns the picked URI to the activity as the system picker would, which starts the
        // upload.
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The listing refreshes after the upload, so the new name appears.
        StandIn.await(() -> shownNames().contains("photo.jpg"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(mServed, "photo.jpg").toPath()));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        // The progress dialog reached 100 and was closed when the upload finished.
        assertFalse(progress.isShowing());
        assertEquals(mActivity.getString(R.string.uploadedText), ShadowToast.getTextOfLatestToast());

        Uri big = Uri.parse("content://documents/document/big.bin");
        // 64 << 20 is 67,108,864 bytes, large enough to still be sending when Back is pressed.
        shadowOf(mActivity.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[64 << 20]));
        shadowOf(mActivity).clickMenuItem(R.id.fm_upload_file);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(big));
        // Waits for a new dialog, not the finished one, that has shown some progress.
        StandIn.await(() -> ShadowDialog.getLatestDialog() != progress && ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 0);
        ProgressDialog cancelled = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Back on the progress dialog cancels the running upload.
        cancelled.onBackPressed();
        StandIn.await(() -> !binder.isSendingNow());
        assertTrue(cancelled.getProgress() < 100);
        // Cancelling also removes the upload dialog fragment.
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(DialogUploadFile.TAG));
        // The host was told to drop the part it received.
        shadowOf(mActivity).clickMenuItem(R.id.fm_refresh);
        awaitListing(mServed.getPath());
        // Only photo.jpg is listed, so nothing of the cancelled big.bin is left on the host.
        assertEquals(List.of("photo.jpg"), shownNames());
    }

    @Test
    public void anUploadCutOffByALostConnectionIsNotReportedAsUploaded() throws Exception {
        UploadFileService.UploadFileServiceBinder binder = bindUploadService();
        start();
        Uri big = Uri.parse("content://documents/document/big.bin");
        shadowOf(mActivity.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[64 << 20]));
        shadowOf(mActivity).clickMenuItem(R.id.fm_upload_file);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(big));
        // The server is stopped only once sending has begun, so the connection drops mid-upload.
        StandIn.await(binder::isSendingNow);
        mServer.stop();
        StandIn.await(() -> !binder.isSendingNow());
        // No toast at all, in particular not the uploaded message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFolderAndBookmarksAddOpenAndDeleteAfterConfirmation() throws Exception {
        start();
        shadowOf(mActivity).clickMenuItem(R.id.fm_create_folder);
        // Creates the folder through the create-directory dialog.
        enter(dialog(DialogCreateDirectory.TAG), "made");
        StandIn.await(() -> shownNames().contains("made"));
        assertTrue(new File(mServed, "made").isDirectory());

        tap("made");
        awaitListing(mServed.getPath() + "/made");
        shadowOf(mActivity).clickMenuItem(R.id.fm_add_bookmark);
        enter(dialog(DialogCreateBookmark.TAG), "My folder");
        mActivity.onBackPressed();
        awaitListing(mServed.getPath());

        shadowOf(mActivity).clickMenuItem(R.id.fm_bookmarks);
        ListView bookmarks = dialog(DialogBookmarksList.TAG).findViewById(R.id.bookmarksList);
        // Bookmarks load asynchronously, so the count is polled.
        StandIn.await(() -> bookmarks.getCount() == 1);
        assertEquals("My folder", ((TextView) row(bookmarks, 0).findViewById(R.id.bookmarkName)).getText().toString());
        // Opening a bookmark lists its folder and closes the bookmarks dialog.
        shadowOf(bookmarks).performItemClick(0);
        awaitListing(mServed.getPath() + "/made");
        assertNull(mActivity.getSupportFragmentManager().findFragmentByTag(DialogBookmarksList.TAG));

        shadowOf(mActivity).clickMenuItem(R.id.fm_bookmarks);
        AlertDialog list = dialog(DialogBookmarksList.TAG);
        ListView shown = list.findViewById(R.id.bookmarksList);
        StandIn.await(() -> shown.getCount() == 1);
        row(shown, 0).findViewById(R.id.deleteBookmark).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown.getCount());
        // Child 2 is shown once no bookmarks remain, both right after deleting and again on
        // reopening, so the deletion persisted.
        assertEquals(2, ((ViewFlipper) list.findViewById(R.id.flipper)).getDisplayedChild());
        list.dismiss();
        shadowOf(mActivity).clickMenuItem(R.id.fm_bookmarks);
        ViewFlipper flipper = dialog(DialogBookmarksList.TAG).findViewById(R.id.flipper);
        StandIn.await(() -> flipper.getDisplayedChild() == 2);
    }

    @Test
    public void aFileThatCannotBeCreatedAndAnEmptyFileDoNotHoldUpTheQueue() throws Exception {
        StandIn.write(new File(mServed, "a.txt"), 1000);
        new File(mServed, "b.txt").createNewFile();
        byte[] last = StandIn.write(new File(mServed, "c.txt"), 1000);
        File downloads = StandIn.mountedDownloads();
        // A directory named a.txt with a file inside already sits in the downloads folder, so the
        // file a.txt cannot be created there.
        StandIn.write(new File(downloads, "a.txt/kept"), 10);
        start();
        tap("a.txt");
        tap("b.txt");
        tap("c.txt");
        shadowOf(mActivity).clickMenuItem(R.id.fm_download_selected);
        List<DownloadItem> items = mSession.getDownloadManager().getDownloadItems();
        StandIn.await(() -> items.get(2).isDownloaded());
        // The blocked download ends cancelled instead of stalling the queue, and the empty b.txt
        // still completes as a zero-length file.
        assertTrue(items.get(0).isCanceled());
        assertTrue(items.get(1).isDownloaded());
        assertEquals(0, new File(downloads, "b.txt").length());
        assertArrayEquals(last, Files.readAllBytes(new File(downloads, "c.txt").toPath()));
    }

    @Test
    public void aDroppedConnectionClosesTheScreen() {
        start();
        // Stopping the server drops the session, which finishes the activity.
        mServer.stop();
        StandIn.await(mActivity::isFinishing);
    }

    @Test
    public void aCancelAnsweredBeforeAFolderSentAFileMovesTheQueueOn() {
        StandIn.mountedDownloads();
        DownloadManager manager = new DownloadManager();
        // A folder object built from JSON with only its type, name and full path, so no host
        // listing is needed.
        FileSystemObject folder = new com.google.gson.Gson().fromJson(
                "{type:'Folder',fileName:'dir',fullName:'/dir'}", FileSystemObject.class);
        DownloadItem first = new DownloadItem(folder), second = new DownloadItem(folder);
        manager.addToDownload(first);
        manager.addToDownload(second);
        // A cancel arriving before the first folder has sent any file cancels that item and starts
        // the next.
        manager.onDownloadCancel();
        assertTrue(first.isCanceled());
        assertTrue(second.isInProgress());
    }
}
