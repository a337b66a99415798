package gpp.remote.viewer.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import gpp.remote.viewer.core.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the PC software over HTTP from Settings.getSoftwareUrl() into the device's public
 * Downloads folder, under the last segment of the address. One instance lives across the
 * recreation of DialogSoftwareDownload; the listener hears, on the main thread, progress from 0 to
 * 100, then onFinish, or onCancel when the download is cancelled or fails (the partial file is
 * deleted then).
 */
public class PCSoftwareDownloader {

    private static final String DEBUG_TAG = "GPPRV_PC_SOFTWARE";

    private static PCSoftwareDownloader mInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnDownloadListener mOnDownloadListener;
    private Thread mDownloadThread;
    private volatile boolean mCanceled;

    public interface OnDownloadListener {
        void onProgress(int value);

        void onFinish();

        void onCancel();
    }

    /**
     * newStart gives a fresh downloader, cancelling a download the previous one still runs; false
     * keeps the current one, so a recreated dialog follows the download already running.
     */
    public static synchronized PCSoftwareDownloader getInstance(boolean newStart) {
        if (mInstance == null || newStart) {
            if (mInstance != null) {
                mInstance.mOnDownloadListener = null;
                mInstance.cancelDownload();
            }
            mInstance = new PCSoftwareDownloader();
        }
        return mInstance;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        mOnDownloadListener = listener;
    }

    /**
     * Starts the download on its own thread, unless one is already running.
     */
    public synchronized void startDownload() {
        if (mDownloadThread != null && mDownloadThread.isAlive())
            return;
        mCanceled = false;
        mDownloadThread = new Thread(this::download, "PCSoftwareDownloader");
        mDownloadThread.start();
    }

    /**
     * The running download stops at its next block and reports onCancel.
     */
    public void cancelDownload() {
        mCanceled = true;
    }

    private void download() {
        String address = Settings.getSoftwareUrl();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                getFileName(address));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);

            long total = connection.getContentLengthLong();
            long received = 0;
            int progress = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (mCanceled)
                        break;
                    out.write(buffer, 0, read);
                    received += read;
                    // Without a length from the server, progress shows only at the end.
                    if (total > 0 && (int) (received * 100 / total) != progress) {
                        progress = (int) (received * 100 / total);
                        postProgress(progress);
                    }
                }
            }
            if (mCanceled) {
                file.delete();
                Log.i(DEBUG_TAG, "Download is canceled.");
                post(OnDownloadListener::onCancel);
            } else {
                Log.i(DEBUG_TAG, String.format("%s saved to %s", address, file));
                postProgress(100);
                post(OnDownloadListener::onFinish);
            }
        } catch (IOException e) {
            Log.e(DEBUG_TAG, String.format("Download of %s failed: %s", address, e));
            file.delete();
            post(OnDownloadListener::onCancel);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void postProgress(int progress) {
        post(listener -> listener.onProgress(progress));
    }

    /**
     * Runs on the main thread with the listener set at that time, if any.
     */
    private void post(ListenerCall call) {
        mHandler.post(() -> {
            OnDownloadListener listener = mOnDownloadListener;
            if (listener != null)
                call.on(listener);
        });
    }

    private interface ListenerCall {
        void on(OnDownloadListener listener);
    }

    private static String getFileName(String address) {
        String path = address.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() ? "pc-software" : name;
    }
}
