/*
 * Uploads one local file to the connected host on a background thread over the HostSession and
 * reports progress, finish or cancel to a listener set through the binder. A client binds, sets
 * the listener, then calls sendFile. The task sends a header packet with the target path and
 * length, then the file in FileData chunks of up to 4096 bytes, and ends with either a finish or a
 * CancelSending packet. The volatile cancel flag is written by the binder and onDestroy and read
 * by the worker before each chunk; every path of the task ends with stopSelf.
 */
package gpp.remote.viewer.services.filemanager.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import gpp.remote.viewer.core.packets.protocol.Packets;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadFileService extends Service {

    private final static String DEBUG_TAG = "UploadFileService";

    private HostSession mHostSession = null;
    private OnUploadFileListener mOnUploadFileListener = null;

    /**
     * Volatile so the upload thread sees a write made on another thread at its next loop check;
     * nothing in this class sets it back to false.
     */
    private volatile boolean mCancelUploadingFlag = false;

    private Thread mUploadThread = null;

    private class SendFileTask implements Runnable {
        private File mFile = null;
        private String mToPath = null;

        public SendFileTask(File file, String toPath) {
            mFile = file;
            mToPath = toPath;
        }

        /**
         * Returns a new array of exactly realSize bytes holding the leading bytes of array, for
         * example bytes 0 to 999 when 1000 of 4096 were read; if realSize is larger, the extra
         * bytes stay zero.
         */
        private byte[] resizeArray(byte[] array, int realSize) {
            byte[] tempArray = new byte[realSize];

            if (realSize >= array.length)
                System.arraycopy(array, 0, tempArray, 0, array.length);
            else
                System.arraycopy(array, 0, tempArray, 0, realSize);

            return tempArray;
        }

        @Override
        public void run() {
            String sendingFileName = mToPath + "/" + mFile.getName();

            // The header with the full length goes first; if it cannot be sent, no data is sent
            // and the listener hears of a cancel.
            if (mHostSession.sendPacket(new Packets.SendingFile(sendingFileName, mFile.length()))) {
                FileInputStream fileInput = null;
                try {
                    byte[] fileBuffer = new byte[4096];
                    long finishLoaded = 0;

                    fileInput = new FileInputStream(mFile);

                    // An empty file skips the loop entirely, and because 0 equals its length, it
                    // reports finish without sending any FileData packet.
                    while ((finishLoaded != mFile.length()) && (!mCancelUploadingFlag)) {
                        long lastRead = fileInput.read(fileBuffer, 0, fileBuffer.length);

                        // Trims the buffer so the packet carries only bytes read; since fileBuffer
                        // is reassigned, any later read uses the shorter array.
                        if (lastRead < fileBuffer.length)
                            fileBuffer = resizeArray(fileBuffer, (int)lastRead);

                        // finishLoaded counts only bytes whose packet was accepted, so a failed
                        // send leaves it short of the length, which the code after the loop treats
                        // as a cancel.
                        if (mHostSession.sendPacket(new Packets.FileData(fileBuffer)))
                            finishLoaded += lastRead;
                        else {
                            Log.i(DEBUG_TAG, "Interrupt loading by error send packet!");
                            break;
                        }

                        // Read once, as the dialog may clear it meanwhile on the main thread.
                        OnUploadFileListener listener = mOnUploadFileListener;
                        // Whole percent computed in long: 10000 of 40960 bytes gives 1000000 /
                        // 40960 = 24.
                        if (listener != null)
                            listener.onUploadProgress((int)((finishLoaded * 100) / mFile.length()));
                    }

                    // On cancel, or when a send failed before the end, the host is told to drop the
                    // transfer before the listener hears of it.
                    OnUploadFileListener listener = mOnUploadFileListener;
                    if (mCancelUploadingFlag || finishLoaded != mFile.length()) {
                        mHostSession.sendPacket(new Packets.CancelSending());

                        if (listener != null)
                            listener.onUploadCancel();
                    }
                    else {
                        if (listener != null)
                            listener.onUploadFinish();
                    }

                    fileInput.close();
                    stopSelf();
                } catch (Exception exception) {
                    // Any exception, including failing to open or read the file, ends as a cancel;
                    // no CancelSending packet is sent on this path.
                    Log.i(DEBUG_TAG, "Interrupt loading by error send packet!");
                    exception.printStackTrace();
                    try {
                        if (fileInput != null)
                            fileInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    endCancelled();
                }
            } else {
                endCancelled();
            }
        }

        /** Tells the listener, if one is set, that the upload ended unfinished; the service stops. */
        private void endCancelled() {
            // Read once, as the dialog may clear it meanwhile on the main thread.
            OnUploadFileListener listener = mOnUploadFileListener;
            if (listener != null)
                listener.onUploadCancel();
            stopSelf();
        }
    }

    public interface OnUploadFileListener {
        void onUploadProgress(int progress);
        void onUploadFinish();
        void onUploadCancel();
    }

    public class UploadFileServiceBinder extends Binder {
        public void setUploadListener(OnUploadFileListener listener) {
            mOnUploadFileListener = listener;
        }

        public void sendFile(File file, String toPath) {
            // Each call starts a new thread, and mUploadThread keeps only the latest one, which is
            // what isSendingNow checks.
            mUploadThread = new Thread(new SendFileTask(file, toPath));
            mUploadThread.setPriority(Thread.NORM_PRIORITY);
            mUploadThread.start();
        }

        public boolean isSendingNow() {
            return (mUploadThread != null && mUploadThread.isAlive());
        }

        public void cancelSendFile() {
            // Only sets the flag; the worker notices it at its next loop check, after the chunk in
            // flight has been sent.
            mCancelUploadingFlag = true;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(DEBUG_TAG, "onStartCommand:" + flags);

        // Asks the system to recreate the service and redeliver the last intent if its process is
        // killed; the intent is not read here.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(DEBUG_TAG, "onCreate");

        mHostSession = HostSession.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(DEBUG_TAG, "onDestroy");

        // The upload thread is neither interrupted nor joined; it stops at its next loop check.
        mCancelUploadingFlag = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UploadFileServiceBinder();
    }
}
