/*
 * Sends one local file to the current host and shows its progress as a cancellable 0–100
 * horizontal dialog. onCreate takes the path from the arguments, or from saved state when
 * restoring, and starts the send with this fragment as listener. The session then reports through
 * onProgress, onFinish and onCancel. Cancelling the dialog calls cancelSendFile. When the send
 * finishes, the dialog closes, a toast appears and the host's current folder is reloaded.
 */
package com.galravia.filemanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.galravia.core.HostSession;
import com.galravia.main.GalraViaApplication;
import com.galravia.main.Log;

import gpp.remote.control.R;

import java.io.File;

public class SendFileProgressDialog extends DialogFragment implements HostSession.OnFileSendListener {
	/**
	 * Key for the file path in both the arguments bundle and the saved state.
	 */
	public static final String SEND_FILE_PATH = "send_file_path";
	private GalraViaApplication mApplication;
	private HostSession mHostSession;
	private ProgressDialog mSendProgress;
	private String mFilePath;

	public static SendFileProgressDialog newInstance(String fileSendPath) {
		SendFileProgressDialog dialog = new SendFileProgressDialog();
		Bundle args = new Bundle();
		args.putString(SEND_FILE_PATH, fileSendPath);
		dialog.setArguments(args);
		return dialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment is not recreated when the activity is, so onCreate and the send do
		// not run again on rotation.
		setRetainInstance(true);
		
		mApplication =  (GalraViaApplication) getActivity().getApplication();
		mHostSession = mApplication.getCurrentHostSession();
		
		if (savedInstanceState == null) mFilePath = getArguments().getString(SEND_FILE_PATH);
		else mFilePath = savedInstanceState.getString(SEND_FILE_PATH);
		
		// The send starts here, before any dialog exists. The session's callbacks drive
		// mSendProgress once onCreateDialog has built it.
		mHostSession.sendFile(mFilePath, this);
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
		mSendProgress.setCanceledOnTouchOutside(false);
		// The back key cancels, which reaches onCancel and stops the transfer. Outside touches are
		// ignored so a stray tap cannot abort it.
		mSendProgress.setCancelable(true);
		mSendProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Values passed to onProgress are shown against this maximum of 100.
		mSendProgress.setMax(100);
		return mSendProgress;
	} 
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mHostSession.cancelSendFile();
	}
	
	@Override
	public void onDestroyView() {
		// For a retained fragment, the dismiss message is cleared before the view is torn down.
		// Otherwise destroying the view dismisses the dialog and, through that message, removes
		// the fragment and its running send.
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public void onProgress(int progress) {
		mSendProgress.setProgress(progress);
	}
	
	@Override
	public void onFinish() {
		// The toast is posted through runOnUiThread. The listing refresh shows the uploaded file
		// in the host's current folder.
		mSendProgress.dismiss();
		
		if(getActivity() != null) {
    		getActivity().runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(getActivity(), R.string.uploadedText, Toast.LENGTH_SHORT).show();
    			}
    		});
    		
    		mHostSession.getFilesList(mHostSession.getCurrentPath());
    		Log.i("GPP", "Отправка файла завершена");
		}
	}

	@Override
	public void onCancel() {
		Log.i("GPP", "Отправка файла отменена");
	}
}
