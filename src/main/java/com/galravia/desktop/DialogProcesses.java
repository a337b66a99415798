/*
 * Shows the current host session's processes in a dialog and lets the user reload the list or end
 * a process. onCreate takes the session from the application and asks it for the list, with this
 * fragment as listener. onProcesses builds an adapter, then on the UI thread stops the swipe
 * spinner and flips to the list. The Refresh button, a swipe and a confirmed termination each
 * request the list again. Every reload returns through that same callback.
 */
package com.galravia.desktop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.galravia.core.HostSession;
import com.galravia.main.GalraViaApplication;
import com.galravia.processes.ProcessesAdapter;

import gpp.remote.control.R;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class DialogProcesses extends DialogFragment
		implements HostSession.OnProcessesListener,
        SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mSwipeRefresh;
    private HostSession mHostSession = null;
	private ProcessesAdapter mAdapter = null;
	private ListView mProcessList = null;
	/**
	 * Child 0 is shown while a request is pending and child 1 holds the list. The button and
	 * termination paths set child 0 before requesting, and onProcesses sets child 1.
	 */
	private ViewFlipper mFlipper = null;
	/**
	 * Holds the name from the last row tap until the user answers, because the confirmation
	 * listener runs later and reads it from here.
	 */
	private String mTerminateName = null;
	
    public static DialogProcesses newInstance() {
		
		return new DialogProcesses();
	}
	
    @SuppressLint("InflateParams")
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		View rootView = getActivity().getLayoutInflater().inflate(R.layout.activity_processes, null);

		mFlipper = (ViewFlipper) rootView.findViewById(R.id.flipper);
		
		mProcessList = (ListView) rootView.findViewById(R.id.processList);
		mProcessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// mAdapter is assigned in onProcesses before it becomes the list's adapter, so any
				// row that can be tapped has an adapter to read from.
				DialogProcesses.this.mTerminateName = DialogProcesses.this.mAdapter.getItem(position).getName();
				
				AlertDialog.Builder questionDialog = new AlertDialog.Builder(getActivity());
				questionDialog.setTitle(R.string.attentionText);
				questionDialog.setMessage(R.string.doYouWantTermProcessText);
				questionDialog.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Terminates by name, then shows child 0 and asks for a fresh list, so the
						// ended process is gone once onProcesses runs.
						mHostSession.terminateProcess(DialogProcesses.this.mTerminateName);
						
						mFlipper.setDisplayedChild(0);
						mHostSession.getProcessList(DialogProcesses.this, true);
					}
				});
				questionDialog.setNegativeButton(R.string.noText, null);

                questionDialog.show();
			}
		});

        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mSwipeRefresh.setOnRefreshListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(rootView)
            .setTitle(R.string.processControlText)
            .setInverseBackgroundForced(true)
		    .setPositiveButton(R.string.refreshText, null);
		
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialogInterface) {

		        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		        	
					@Override
					public void onClick(View v) {		        		
						mFlipper.setDisplayedChild(0);
						mHostSession.getProcessList(DialogProcesses.this, true);
					}
				});
		    }
		});
		
		return dialog;	        
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);

        mHostSession = ((GalraViaApplication) getActivity().getApplication()).getCurrentHostSession();
    	mHostSession.getProcessList(this, true);
	}
	
	@Override
    public void onDestroy() {
		
		super.onDestroy();
	}

	@Override
	public void onProcesses(ArrayList<com.galravia.core.Process> lst) {

		// The dialog may be closed before the list arrives; then there is no activity to show it in.
		final Activity activity = getActivity();
		if (activity == null)
			return;
		// The adapter is built on the calling thread. The view updates below are posted to the UI
		// thread, so they run there whichever thread delivers the list.
		mAdapter = new ProcessesAdapter(activity, lst);
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        		
				mSwipeRefresh.setRefreshing(false);
				mFlipper.setDisplayedChild(1);
		        mProcessList.setAdapter(mAdapter);
			}
		});
	}

    @Override
    public void onRefresh() {
        // Keeps the spinner visible until onProcesses turns it off. Unlike the button path, this
        // leaves the flipper on the list while reloading.
        mSwipeRefresh.setRefreshing(true);
        mHostSession.getProcessList(DialogProcesses.this, true);
    }
}
