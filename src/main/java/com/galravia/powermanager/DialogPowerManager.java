package com.galravia.powermanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.galravia.core.HostSession;
import com.galravia.main.GalraViaApplication;

import gpp.remote.control.R;

/**
 * Confirms, then sends a power command to the host. With listenDisconnect set, it also dismisses
 * itself when the session drops and closes the session when cancelled.
 */
public class DialogPowerManager extends DialogFragment implements HostSession.OnDisconnectListener, View.OnClickListener {

	private boolean mListenDisconnect = false;
	private HostSession mHostSession = null;
	
	public static DialogPowerManager newInstance(boolean listenDisconnect) {
		DialogPowerManager f = new DialogPowerManager();
		// Supply listenDisconnect as an argument.
		Bundle args = new Bundle();
		// This key must match the one read in onCreate.
		args.putBoolean("mListenDisconnect", listenDisconnect);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {				
		// Power manager options layout
	    View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_power_manager, null);
	    
	    v.findViewById(R.id.shutdownBtn).setOnClickListener(this);
	    v.findViewById(R.id.rebootBtn).setOnClickListener(this);
	    v.findViewById(R.id.suspendBtn).setOnClickListener(this);	    
	    v.findViewById(R.id.hibernateBtn).setOnClickListener(this);
	    v.findViewById(R.id.lockBtn).setOnClickListener(this);
	    v.findViewById(R.id.logOffBtn).setOnClickListener(this);
	    
	    return new AlertDialog.Builder(getActivity())
        	.setView(v)
	    	.setTitle(R.string.powerManagerText)
	    	.setInverseBackgroundForced(true)   
	    	.create();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling closes the whole session only in listening mode. Otherwise it just hides the
		// dialog.
		if (mHostSession != null && mListenDisconnect) mHostSession.closeSession();
	}
	
	private AlertDialog.Builder showQuestion(int title, int message) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(title);
		dlg.setMessage(message);
		
		return dlg;
	}
	
	@Override
	public void onClick(final View v) {
		showQuestion(R.string.attentionText, R.string.doYouWantText)
			.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (v.getId()) {
					case R.id.lockBtn:
						mHostSession.lockHost();
						break;
					case R.id.shutdownBtn:
						mHostSession.shutdownHost();
						break;
					case R.id.rebootBtn:
						mHostSession.rebootHost();
						break;
					case R.id.suspendBtn:
						mHostSession.suspendHost();
						break;
					case R.id.hibernateBtn:
						mHostSession.hibernateHost();
						break;
					case R.id.logOffBtn:
						mHostSession.logoffHost();
						break;
					}					
				}})
			.setNegativeButton(R.string.noText, null)
			.show();								
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Listening mode registered this dialog for disconnects; it stops listening once destroyed.
		if (mListenDisconnect && mHostSession != null) mHostSession.setOnDisconnectListener(null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mListenDisconnect = getArguments().getBoolean("mListenDisconnect");

	    // Current host session
		mHostSession = ((GalraViaApplication)getActivity().getApplication()).getCurrentHostSession();
		// With no current session there is nothing to command, so the dialog closes. Otherwise the
		// disconnect listener is registered only in listening mode.
		if (mHostSession == null) dismiss();
		else if (mListenDisconnect) mHostSession.setOnDisconnectListener(this);				
	}

	@Override
	public void onDisconnect() {
		// The callback may come after the fragment was removed, so dismiss runs only while it is
		// still added.
		if (isAdded()) dismiss();
	}
}
