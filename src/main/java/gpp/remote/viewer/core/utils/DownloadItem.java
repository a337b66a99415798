/*
 * Holds the state of one queued download: the object to fetch, a percentage of progress, the local
 * file, and flags for in-progress and cancelled.
 */
package gpp.remote.viewer.core.utils;

import gpp.remote.viewer.core.models.FileSystemObject;

import java.io.File;

public class DownloadItem {
    private FileSystemObject mDownloadObject;
    /**
     * Stores any int as given, with no range check.
     */
    private int mProgress = 0;
    private File mFile;
    private boolean mInProgress;
    private boolean mCanceled;

    public DownloadItem(FileSystemObject downloadObject) {
        mDownloadObject = downloadObject;
    }

    public FileSystemObject getDownloadObject() {
        return mDownloadObject;
    }

    public boolean isDownloaded() {
        // Only an exact 100 counts as downloaded, so a value above 100 does not.
        return mProgress == 100;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public void setFile(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public void setInProgress(boolean inProgress) {
        mInProgress = inProgress;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }
}
