/*
 * Shows one folder of the connected host at a time, driven by HostSession callbacks. getFilesList
 * shows the loading view and asks the host for a folder, and onFilesList later fills the path
 * label, the Up link, the adapter and the flipper from the session's current path. onDrives keeps
 * the drive names that getParentPath uses to tell a drive's root from an ordinary folder.
 * Selection flags live on the FileSystemObject items themselves, which downloadSelected reads and
 * clears. Listeners are added in onCreate and removed in onDestroy, which also closes the session
 * when the activity is finishing.
 */
package gpp.remote.viewer.services.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Drive;
import gpp.remote.viewer.core.models.FileSystemObject;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.utils.DownloadItem;
import gpp.remote.viewer.core.utils.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * File browser of the connected host. The host's drives (DrivesManagerFragment) are in the left
 * sliding menu and the downloads (DownloadManagerFragment) in the right one. The list shows the
 * folder HostSession listed last, whoever asked for it: a tap opens a folder, and the boxes
 * select files and folders for download. Back closes an open menu, then goes up to the parent
 * folder, and at a drive's root leaves on the second press. A dropped connection closes the screen.
 */
public class ActivityFileManager extends SlidingFragmentActivity implements HostSession.OnHostSessionListener,
        HostSession.OnDrivesListener, HostSession.OnFilesListListener, HostSession.OnFileThumbnailListener {

    /**
     * Indices of the ViewFlipper children in activity_file_manager.
     */
    private static final int LOAD_LIST_LAYOUT = 0;
    private static final int LIST_LAYOUT = 1;
    private static final int LIST_EMPTY_LAYOUT = 2;

    /**
     * The shared session, read once in onCreate and used by every callback and menu action.
     */
    private HostSession mHostSession;
    /**
     * Drive names from the last onDrives call. Until they arrive, roots are found only by the
     * separators in the path.
     */
    private final ArrayList<String> mDrives = new ArrayList<>();
    private FilesAdapter mAdapter;
    private ViewFlipper mFlipper;
    private TextView mCurrentPath;
    private TextView mUpFolder;
    /**
     * Set by the first Back press at a drive's root and never cleared, so after one hint any later
     * Back there leaves.
     */
    private boolean mClose = false;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires. The uri is null when the user cancels the picker.
     */
    private final ActivityResultLauncher<String> mPickFileLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null)
                    uploadFile(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_manager);
        setBehindContentView(R.layout.sliding_menu_drives);

        SlidingMenu slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        slidingMenu.setSecondaryMenu(R.layout.sliding_menu_downloads);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        slidingMenu.setShadowDrawable(R.drawable.sliding_shadow_to_right);
        slidingMenu.setShadowWidth(15);

        getSupportActionBar().setTitle(R.string.fmTitleText);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mHostSession = HostSession.getInstance();

        mCurrentPath = findViewById(R.id.current_path);
        mUpFolder = findViewById(R.id.up_folder);
        mUpFolder.setOnClickListener(v -> goUp());
        mFlipper = findViewById(R.id.files_flipper);
        ListView filesList = findViewById(R.id.files_list);
        mAdapter = new FilesAdapter(this);
        filesList.setAdapter(mAdapter);
        // A folder row lists that folder. A file row toggles its own flag, and the notify makes
        // the recycled row redraw its checkbox.
        filesList.setOnItemClickListener((parent, view, position, id) -> {
            FileSystemObject item = mAdapter.getItem(position);
            if (item.getObjectType() == FileSystemObject.FileType.Folder) {
                getFilesList(item.getFullName());
            } else {
                item.setSelected(!item.isSelected());
                mAdapter.notifyDataSetChanged();
            }
        });

        // All four listeners go on before the connection check below, so a finish() there still
        // passes through onDestroy, which removes them.
        mHostSession.addOnHostSessionListeners(this);
        mHostSession.addOnDrivesListeners(this);
        mHostSession.addOnFilesListListeners(this);
        mHostSession.addOnFileThumbnailListeners(this);

        // The drives fragment asks for the drives, then lists the first one. After recreation the
        // fragment manager restores both fragments.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.drives_menu, DrivesManagerFragment.newInstance())
                    .replace(R.id.downloads_menu, DownloadManagerFragment.newInstance())
                    .commitAllowingStateLoss();

        // A session that is no longer connected ends the screen at once. Because the activity is
        // finishing, onDestroy also calls closeSession.
        if (!mHostSession.isConnected())
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mHostSession.removeOnHostSessionListeners(this);
        mHostSession.removeOnDrivesListeners(this);
        mHostSession.removeOnFilesListListeners(this);
        mHostSession.removeOnFileThumbnailListeners(this);

        // Only a real exit closes the session, not a recreation such as rotation.
        if (isFinishing())
            mHostSession.closeSession();
    }

    /**
     * Shows the loading view and asks the host for the folder's contents.
     */
    public void getFilesList(String path) {
        // The loading view stays until onFilesList switches to the list or to the empty view.
        mFlipper.setDisplayedChild(LOAD_LIST_LAYOUT);
        mHostSession.getFilesList(path);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_manager_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.fm_drives:
                toggle();
                break;
            case R.id.fm_downloads:
                if (getSlidingMenu().isSecondaryMenuShowing())
                    showContent();
                else
                    showSecondaryMenu();
                break;
            case R.id.fm_download_selected:
                downloadSelected();
                break;
            case R.id.fm_refresh:
                // Until a first listing has arrived there is no current path, so Refresh does
                // nothing.
                if (mHostSession.getCurrentPath() != null)
                    getFilesList(mHostSession.getCurrentPath());
                break;
            case R.id.fm_create_folder:
                DialogCreateDirectory.newInstance().show(getSupportFragmentManager(), DialogCreateDirectory.TAG);
                break;
            case R.id.fm_upload_file:
                mPickFileLauncher.launch("*/*");
                break;
            case R.id.fm_add_bookmark:
                DialogCreateBookmark.newInstance().show(getSupportFragmentManager(), DialogCreateBookmark.TAG);
                break;
            case R.id.fm_bookmarks:
                DialogBookmarksList.newInstance().show(getSupportFragmentManager(), DialogBookmarksList.TAG);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first, then goes up a folder, and only at a root counts toward
        // leaving.
        if (getSlidingMenu().isMenuShowing()) {
            showContent();
        } else if (getParentPath(mHostSession.getCurrentPath()) != null) {
            goUp();
        } else if (mClose) {
            super.onBackPressed();
        } else {
            // At a drive's root the first press only shows a hint; the next one leaves.
            Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
            mClose = true;
        }
    }

    private void goUp() {
        // A null parent, as at a drive's root, leaves the list as it is.
        String parent = getParentPath(mHostSession.getCurrentPath());
        if (parent != null)
            getFilesList(parent);
    }

    /**
     * The folder above path, or null at a drive's root. Both "/" and "\" separate folders; a
     * parent that is a drive is given as the drive's own name.
     */
    private String getParentPath(String path) {
        // With drive "C:\", the path "C:\Users\Docs\" trims to "C:\Users\Docs" and gives
        // "C:\Users". The path "C:\Users" gives the parent "C:", which matches the trimmed drive,
        // so "C:\" is returned.
        if (path == null || isDrive(path))
            return null;
        String trimmed = trimSeparators(path);
        // Whichever separator comes last wins, so paths that mix "/" and "\" still split at the
        // deepest folder.
        int i = Math.max(trimmed.lastIndexOf('/'), trimmed.lastIndexOf('\\'));
        if (i < 0)
            return null;
        String parent = trimmed.substring(0, i);
        for (String drive : mDrives) {
            if (trimSeparators(drive).equals(parent))
                return drive;
        }
        // An empty parent means the only separator is at index 0, as in "/home". That separator
        // alone, "/", is then the parent.
        return parent.isEmpty() ? trimmed.substring(0, 1) : parent;
    }

    private boolean isDrive(String path) {
        for (String drive : mDrives) {
            // Both sides are trimmed, so "C:" and "C:\" count as the same drive.
            if (trimSeparators(drive).equals(trimSeparators(path)))
                return true;
        }
        return false;
    }

    /**
     * Strips every trailing "/" and "\". "C:\\" becomes "C:", and "/" becomes the empty string.
     */
    private static String trimSeparators(String path) {
        int end = path.length();
        while (end > 0 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\'))
            end--;
        return path.substring(0, end);
    }

    /**
     * Queues every selected file and folder in the host session's download manager, then shows
     * the downloads menu.
     */
    private void downloadSelected() {
        DownloadManager downloadManager = mHostSession.getDownloadManager();
        int count = 0;
        // Only items of the folder now shown are queued. Each flag is cleared as its item is
        // queued, so a second press does not queue it again.
        for (FileSystemObject item : mAdapter.getItems()) {
            if (item.isSelected()) {
                item.setSelected(false);
                downloadManager.addToDownload(new DownloadItem(item));
                count++;
            }
        }
        if (count == 0) {
            Toast.makeText(this, R.string.fmNothingSelectedText, Toast.LENGTH_SHORT).show();
        } else {
            // The notify clears the checkboxes on screen. The downloads menu then opens to show
            // the new entries.
            mAdapter.notifyDataSetChanged();
            showSecondaryMenu();
        }
    }

    /**
     * UploadFileService sends a file of this device by its path, so the picked document is copied
     * into the cache under its own name first (off the main thread), then DialogUploadFile sends it
     * into the current folder.
     */
    private void uploadFile(Uri uri) {
        // Copying may be slow, so it runs on its own thread. Only the result is handed back to the
        // UI thread.
        new Thread(() -> {
            File file = copyToCache(uri);
            runOnUiThread(() -> {
                // A dialog shown after the state has been saved would throw IllegalStateException,
                // so in that case the copied file is kept but no dialog appears.
                if (file == null)
                    Toast.makeText(this, R.string.fmUploadFailedText, Toast.LENGTH_SHORT).show();
                else if (!isFinishing() && !getSupportFragmentManager().isStateSaved())
                    DialogUploadFile.newInstance(file.getAbsolutePath())
                            .show(getSupportFragmentManager(), DialogUploadFile.TAG);
            });
        }).start();
    }

    private File copyToCache(Uri uri) {
        String name = null;
        // A null cursor is allowed here: try-with-resources skips closing a null resource, and the
        // name then falls back below.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        }
        // Without a display name, the last path segment of the uri is used, and failing that the
        // fixed name "upload".
        if (TextUtils.isEmpty(name))
            name = uri.getLastPathSegment();
        // Only the last segment, so the copy stays inside the upload folder.
        name = TextUtils.isEmpty(name) ? "upload" : new File(name).getName();

        // If mkdirs fails, the FileOutputStream below throws an IOException, and that case ends as
        // a null result.
        File directory = new File(getCacheDir(), "upload");
        directory.mkdirs();
        // A later pick with the same name overwrites the earlier copy.
        File file = new File(directory, name);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                throw new IOException("No data at " + uri);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream. Each pass writes just the bytes it
            // read.
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        } catch (IOException e) {
            // A partly written copy is removed, so no truncated file is left for a later upload.
            file.delete();
            return null;
        }
        return file;
    }

    @Override
    public void onFilesList(ArrayList<FileSystemObject> files) {
        // The path comes from the session and not from the request, so a listing asked for by the
        // drives menu or a bookmark is labelled correctly too.
        String path = mHostSession.getCurrentPath();
        mCurrentPath.setText(path);
        // The Up link shows only where getParentPath finds a parent, and it is hidden at a drive's
        // root.
        mUpFolder.setVisibility(getParentPath(path) != null ? View.VISIBLE : View.GONE);
        mAdapter.setItems(files);
        mFlipper.setDisplayedChild(files.isEmpty() ? LIST_EMPTY_LAYOUT : LIST_LAYOUT);
    }

    @Override
    public void onDrives(ArrayList<Drive> drives) {
        // Only the names are kept, and they replace any earlier list of drives.
        mDrives.clear();
        for (Drive drive : drives)
            mDrives.add(drive.getName());
    }

    @Override
    public void onFileThumbnail(String fullName, Bitmap thumbnail) {
        // Any thumbnail that arrives redraws every visible row, and getView picks the bitmap up
        // from the session's cache.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnect() {
    }

    @Override
    public void onDisconnect() {
        // A dropped connection ends the screen, and onDestroy then closes the session.
        finish();
    }

    @Override
    public void onUnableToConnect() {
    }

    /**
     * Rows of the current folder. Images show the host's thumbnail once it has come, from the host
     * session's cache, which asks the host for each once.
     */
    class FilesAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private ArrayList<FileSystemObject> mItems = new ArrayList<>();

        FilesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        void setItems(ArrayList<FileSystemObject> items) {
            // The list is kept as given, so the selection flags that rows and downloadSelected
            // change are on the same objects.
            mItems = items;
            notifyDataSetChanged();
        }

        ArrayList<FileSystemObject> getItems() {
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public FileSystemObject getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewItem holder;
            // New rows keep their child views in a tag, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_file_system_object, parent, false);
                holder = new ViewItem();
                holder.icon = convertView.findViewById(R.id.file_icon);
                holder.name = convertView.findViewById(R.id.file_name);
                holder.size = convertView.findViewById(R.id.file_size);
                holder.selected = convertView.findViewById(R.id.file_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewItem) convertView.getTag();
            }

            FileSystemObject item = getItem(position);
            holder.name.setText(item.getFileName());
            // Set on every bind, because rows are recycled.
            holder.selected.setChecked(item.isSelected());
            // The listener is bound again on every bind so that it points at this row's current
            // item. A box click changes only the flag and does not notify.
            holder.selected.setOnClickListener(v -> item.setSelected(((CheckBox) v).isChecked()));

            if (item.getObjectType() == FileSystemObject.FileType.Folder) {
                holder.icon.setImageResource(R.drawable.fm_folder);
                holder.size.setVisibility(View.GONE);
            } else {
                holder.size.setVisibility(View.VISIBLE);
                // Sizes are shown in short units, for example 1536 bytes as about 1.5 kB.
                holder.size.setText(Formatter.formatShortFileSize(parent.getContext(), item.getSize()));
                if (isImage(item)) {
                    Bitmap thumbnail = mHostSession.getFileThumbnailFromCache(item);
                    if (thumbnail != null) {
                        holder.icon.setImageBitmap(thumbnail);
                    } else {
                        holder.icon.setImageResource(R.drawable.fm_image);
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.fm_file);
                }
            }
            return convertView;
        }

        private boolean isImage(FileSystemObject item) {
            // The extension is compared with its dot and in lower case, so ".JPG" counts as an
            // image. A null extension counts as no extension.
            String extension = item.getExtension() == null ? "" : item.getExtension().toLowerCase();
            return extension.equals(".jpg") || extension.equals(".jpeg") || extension.equals(".png")
                    || extension.equals(".bmp") || extension.equals(".gif");
        }

        class ViewItem {
            ImageView icon;
            TextView name;
            TextView size;
            CheckBox selected;
        }
    }
}
