package gpp.remote.viewer.core.utils;

import android.os.Environment;

import gpp.remote.viewer.core.models.FileSystemObject;
import gpp.remote.viewer.core.packets.protocol.Packets;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Queues downloads and runs one at a time. Received bytes are written into the public Downloads
 * folder.
 */
public class DownloadManager implements HostSession.OnFileDownloadListener, HostSession.OnFolderDownloadListener {
    private static final String DEBUG_TAG = "GPPRV_FILES_DOWNLOADER";

    private ArrayList<DownloadItem> mDownloadItems = new ArrayList<>();
    private DownloadItem mCurrentDownload;

    private File mFile = null;
    private FileOutputStream mFileStream = null;
    private long mReceivedBytes = 0;
    private long mDownloadSize = 0;
    private String mDownloadPath;

    private final ArrayList<OnDownloadManagerListener> mOnDownloadManagerListeners = new ArrayList<>();

    public interface OnDownloadManagerListener {
        void onDownload(DownloadItem downloadItem);
    }

    public DownloadManager() {
        mDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public void addOnDownloadManagerListener(OnDownloadManagerListener listener) {
        // Registering the same listener twice throws.
        if (mOnDownloadManagerListeners.contains(listener))
            throw new IllegalStateException("OnDownloadManagerListener " + listener + " is already registered.");
        else synchronized (mOnDownloadManagerListeners) {
            Log.i(DEBUG_TAG, String.format("Add OnDownloadManagerListener: %s", listener));
            mOnDownloadManagerListeners.add(listener);
        }
    }

    public void removeOnDownloadManagerListener(OnDownloadManagerListener listener) {
        synchronized (mOnDownloadManagerListeners) {
            if (mOnDownloadManagerListeners.remove(listener)) {
                Log.i(DEBUG_TAG, String.format("Remove OnDownloadManagerListener: %s", listener));
            }
        }
    }

    public ArrayList<DownloadItem> getDownloadItems() {
        return mDownloadItems;
    }

    public void addToDownload(DownloadItem downloadItem) {
        // Items are dropped without notice while external storage is removed.
        if (Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState()))
            return;

        mDownloadItems.add(downloadItem);
        // A new request starts only when nothing is running. Otherwise the item waits until the
        // current one finishes or is cancelled.
        if (mCurrentDownload == null ||
                mCurrentDownload.isDownloaded() || mCurrentDownload.isCanceled())
            downloadNext();
    }

    public void cancel() {
        HostSession.getInstance().sendPacketAsync(new Packets.CancelDownload());
    }

    private void downloadNext() {
        // Starts the first item, in list order, that is neither downloaded nor cancelled. At most
        // one request is sent per call.
        for (DownloadItem item : mDownloadItems) {
            if (!item.isDownloaded() && !item.isCanceled()) {
                FileSystemObject fileSystemObject = item.getDownloadObject();
                mCurrentDownload = item;
                mCurrentDownload.setInProgress(true);
                // For a folder, mDownloadSize is set later by onDownloadFolderSize.
                mReceivedBytes = 0;
                switch (fileSystemObject.getObjectType()) {
                    case File:
                        Log.i("GPPRV", String.format("Downloading file %s is started.", fileSystemObject.getFullName()));
                        // The file is opened before the request is sent, so the stream exists when
                        // the first bytes arrive.
                        onCreateFile(fileSystemObject.getFileName());
                        mDownloadSize = fileSystemObject.getSize();

                        // A file that could not be created is not asked for: its cancel moves the
                        // queue on. An empty file gets no bytes, so it completes here.
                        if (mFileStream == null)
                            break;
                        if (mDownloadSize == 0)
                            onReceive(new byte[0]);
                        else
                            HostSession.getInstance().downloadFile(fileSystemObject);
                        break;
                    case Folder:
                        Log.i("GPPRV", String.format("Download folder %s is started.", fileSystemObject.getFullName()));
                        HostSession.getInstance().downloadFolder(fileSystemObject);
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onReceive(byte[] bytes) {
        // Bytes still arriving for a file that could not be created or written are dropped until
        // the cancel.
        if (mFileStream == null)
            return;
        try {
            mFileStream.write(bytes);
            mReceivedBytes += bytes.length;
            // Multiplying before dividing keeps integer precision: 512 of 2048 bytes gives 25,
            // where 512/2048 first would give 0. An empty file is complete at once.
            mCurrentDownload.setProgress(mDownloadSize == 0 ? 100 : (int) ((mReceivedBytes * 100) / mDownloadSize));
            synchronized (mOnDownloadManagerListeners) {
                for (OnDownloadManagerListener listener : mOnDownloadManagerListeners)
                    listener.onDownload(mCurrentDownload);
            }
            // Completion needs an exact match between the bytes received and the announced size.
            if (mDownloadSize == mReceivedBytes) {
                mFileStream.close();
                mReceivedBytes = 0;
                // Folders advance only in onDownloadFinish, not here.
                if (mCurrentDownload.getDownloadObject().getObjectType() == FileSystemObject.FileType.File) {
                    mCurrentDownload.setInProgress(false);
                    Log.i("GPPRV", String.format("Скачивание файла %s завершено", mCurrentDownload.getDownloadObject().getFullName()));
                    downloadNext();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be written ends like one that cannot be created: no more bytes
            // are taken, and the host is asked to stop.
            mFileStream = null;
            cancel();
        }
    }

    @Override
    public void onCreateFile(String fileName) {
        Log.i("GPPRV", String.format("Создание файла %s", fileName));
        File file = new File(mDownloadPath, fileName);
        // Names come from the host. Any name resolving outside the download folder, such as
        // "../x", is refused.
        if (!isInsideDownloadPath(file)) {
            Log.w(DEBUG_TAG, String.format("File %s is outside of the download folder", fileName));
            return;
        }
        mFile = file;
        mCurrentDownload.setFile(mFile);
        // Creates the parent folders. Any entry already at the path, including one mkdirs just
        // made, is deleted so createNewFile starts empty.
        mFile.mkdirs();
        if (mFile.exists())
            mFile.delete();
        try {
            // A folder sends its files one after another: the previous file's stream is closed.
            if (mFileStream != null)
                mFileStream.close();
            mFile.createNewFile();
            mFileStream = new FileOutputStream(mFile);
        } catch (IOException e) {
            e.printStackTrace();
            // Without its file the download cannot go on: the host is asked to stop, and its
            // answer (onDownloadCancel) marks the item cancelled and moves the queue on.
            mFileStream = null;
            cancel();
        }
    }

    @Override
    public void onCreateDirectory(String directoryName) {
        Log.i("GPPRV", String.format("Создание каталога %s", directoryName));
        File directory = new File(mDownloadPath, directoryName);
        if (!isInsideDownloadPath(directory)) {
            Log.w(DEBUG_TAG, String.format("Directory %s is outside of the download folder", directoryName));
            return;
        }
        directory.mkdir();
    }

    private boolean isInsideDownloadPath(File file) {
        try {
            String basePath = new File(mDownloadPath).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as "Download2" from passing as inside
            // "Download".
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onDownloadFolderSize(long folderSize) {
        // The folder's total replaces a per-file size, so progress and completion cover the whole
        // folder.
        mDownloadSize = folderSize;
    }

    @Override
    public void onDownloadFinish() {
        Log.i("GPPRV", String.format("Скачивание каталога %s завершено!", mCurrentDownload.getDownloadObject().getFileName()));
        // The folder's end marks it done even when it held no bytes (an empty folder), which
        // onReceive never sees; otherwise downloadNext would ask for it again.
        mCurrentDownload.setProgress(100);
        mCurrentDownload.setInProgress(false);
        downloadNext();
    }

    @Override
    public void onDownloadCancel() {
        try {
            Log.i("GPPRV", "Скачивание отменено!");
            // A folder cancelled before its first file has no stream yet.
            if (mFileStream != null)
                mFileStream.close();
            mCurrentDownload.setInProgress(false);
            // Cancelled items are skipped by downloadNext, so the queue moves on.
            mCurrentDownload.setCanceled(true);
            downloadNext();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
