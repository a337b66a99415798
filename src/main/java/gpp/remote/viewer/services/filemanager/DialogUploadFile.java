/*
 * Shows a cancelable progress dialog while UploadFileService sends one local file to the host's
 * current path. The file path comes from arguments on first creation and from saved state after
 * recreation. Once the activity exists, the fragment starts the service if needed, binds to it,
 * registers as its upload listener and starts the send unless one is already under way. Progress
 * updates the bar. A finish shows a toast, closes the dialog and reloads the host listing. A
 * cancel closes the dialog. onDestroy unbinds and detaches the listener.
 */
package gpp.remote.viewer.services.filemanager;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.services.filemanager.services.UploadFileService;

import java.io.File;

public class DialogUploadFile extends DialogFragment implements UploadFileService.OnUploadFileListener {

    /**
     * The same key is used for the creation arguments and the saved state, so either source yields
     * the path.
     */
    private static final String SEND_FILE_PATH = "send_file_path";

    public static final String TAG = "file_upload_dialog";

    private HostSession mHostSession;
    private ServiceConnection mServiceConnection;

    private UploadFileService.UploadFileServiceBinder mUploadFileServiceBinder;
    private ProgressDialog mSendProgress;
    private String mFilePath;

    public static DialogUploadFile newInstance(String filePath) {
        DialogUploadFile dialog = new DialogUploadFile();
        Bundle args = new Bundle();
        args.putString(SEND_FILE_PATH, filePath);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHostSession = HostSession.getInstance();

        // After recreation the saved state is read instead of the arguments; both hold the same
        // path under one key.
        if(savedInstanceState == null)
            mFilePath = getArguments().getString(SEND_FILE_PATH);
        else
            mFilePath = savedInstanceState.getString(SEND_FILE_PATH);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mServiceConnection is set only by bindUploadFileService, so unbinding happens only after
        // a bind was made.
        if(mServiceConnection != null) {
            getActivity().unbindService(mServiceConnection);
        }
        if(mUploadFileServiceBinder != null) {
            // Clearing the listener keeps the service from calling back into this destroyed
            // fragment.
            mUploadFileServiceBinder.setUploadListener(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The target directory is the host's current path at this moment, not when newInstance was
        // called.
        bindUploadFileService(new File(mFilePath), mHostSession.getCurrentPath());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEND_FILE_PATH, mFilePath);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mSendProgress = new ProgressDialog(getActivity(), getTheme());
        mSendProgress.setTitle(R.string.sendFileText);
        mSendProgress.setMessage(new File(mFilePath).getName());
        // Outside touches are ignored, but the back key still cancels, which reaches onCancel and
        // stops the send.
        mSendProgress.setCanceledOnTouchOutside(false);
        mSendProgress.setCancelable(true);
        mSendProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar runs from 0 to 100, so onUploadProgress values are shown as percentages; 50
        // fills half.
        mSendProgress.setMax(100);
        return mSendProgress;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Before the service connects the binder is null, so a cancel then only closes the dialog.
        if(mUploadFileServiceBinder != null)
            mUploadFileServiceBinder.cancelSendFile();
    }

    @Override
    public void onUploadProgress(int progress) {
        if(isAdded()) {
            mSendProgress.setProgress(progress);
        }
    }

    @Override
    public void onUploadFinish() {
        if(isAdded()) {
            // Posted through runOnUiThread so the toast is shown from the main thread, whichever
            // thread delivers this callback.
            getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), R.string.uploadedText,
                    Toast.LENGTH_SHORT).show());
            mSendProgress.dismiss();
            // Reloads the current directory so the uploaded file appears in the listing.
            mHostSession.getFilesList(mHostSession.getCurrentPath());
        }
    }

    @Override
    public void onUploadCancel() {
        // A failed upload also ends here, so the dialog closes as after a finish.
        if(isAdded()) {
            mSendProgress.dismiss();
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the class name among the services the system reports; the limit of
        // Integer.MAX_VALUE asks for all of them.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void bindUploadFileService(final File sendFile, final String path) {
        Intent intent = new Intent(getContext(), UploadFileService.class);
        // bindService below lacks BIND_AUTO_CREATE, so binding alone would not create the service;
        // starting it here makes it exist and keeps it running after unbinding.
        if(!isMyServiceRunning(UploadFileService.class))
            getActivity().startService(intent);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cast assumes the service's onBind returns this binder type.
                mUploadFileServiceBinder = (UploadFileService.UploadFileServiceBinder) iBinder;
                mUploadFileServiceBinder.setUploadListener(DialogUploadFile.this);
                // Only start a new upload if the service is not already sending one
                if(!mUploadFileServiceBinder.isSendingNow())
                    mUploadFileServiceBinder.sendFile(sendFile, path);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Cleared on an unexpected disconnect so onCancel and onDestroy skip the stale
                // binder.
                mUploadFileServiceBinder = null;
            }
        };

        // BIND_IMPORTANT asks the system to rank the service as important as this client while it
        // is bound.
        getActivity().bindService(intent, mServiceConnection, Context.BIND_IMPORTANT);
    }

}
