package com.galravia.processes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galravia.core.HostSession;
import com.galravia.main.GalraViaApplication;

import gpp.remote.control.R;

import java.util.ArrayList;

/**
 * Lists the processes running on the remote host and lets the user terminate one. The screen
 * closes when there is no current host session or when it disconnects.
 */
public class ActivityProcesses extends AppCompatActivity implements HostSession.OnDisconnectListener,  HostSession.OnProcessesListener, SwipeRefreshLayout.OnRefreshListener {
    private boolean mClose = false;
    private HostSession mHostSession = null;
    private ProcessesAdapter mAdapter = null;
    private ListView mProcessList = null;
    private ViewFlipper mFlipper = null;
    private SwipeRefreshLayout mSwipeRefresh;
    private String mTerminateName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processes);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(R.string.processControlText);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mProcessList = (ListView) findViewById(R.id.processList);
        mProcessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,final View view,final int position,long id) {
                // The name is kept in a field because the confirm button's handler runs later. If
                // the user taps another row first, the last tapped name is the one terminated.
                mTerminateName = mAdapter.getItem(position).getName();

                AlertDialog.Builder questionDialog = new AlertDialog.Builder(ActivityProcesses.this);
                questionDialog.setTitle(R.string.attentionText);
                questionDialog.setMessage(R.string.doYouWantTermProcessText);
                questionDialog.setPositiveButton(R.string.yesText,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int whichButton) {
                        mHostSession.terminateProcess(mTerminateName);
                        // Flips away from the list until onProcesses sets child 1 again. The fresh
                        // list is requested right after the terminate call.
                        mFlipper.showNext();
                        mHostSession.getProcessList(ActivityProcesses.this,true);
                    }
                });
                questionDialog.setNegativeButton(R.string.noText,null);
                questionDialog.show();
            }
        });

        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        mSwipeRefresh.setOnRefreshListener(this);

        mHostSession = ((GalraViaApplication)getApplication()).getCurrentHostSession();
        // With no current session there is nothing to show or control, so the activity closes at
        // once and no listener is registered.
        if (mHostSession == null) {
            finish();
        } else {
            mHostSession.setOnDisconnectListener(this);
            mHostSession.getProcessList(ActivityProcesses.this,false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.processes_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.ID_ACTION_REFRESH:
                mFlipper.showNext();
                mHostSession.getProcessList(this,true);
                break;
        }
        return true;
    }

    @Override
    public void onProcesses(ArrayList<com.galravia.core.Process> processes) {
        // This covers every refresh path, swipe, menu or terminate, so the swipe spinner always
        // stops when a list arrives.
        mSwipeRefresh.setRefreshing(false);

        // Each reply gets a new adapter over the received list, replacing the old list completely.
        mAdapter = new ProcessesAdapter(this, processes);
        mFlipper.setDisplayedChild(1);
        mProcessList.setAdapter(mAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        // mClose is never reset, so once Back has been pressed a single time, every later Back
        // leaves.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back has to be pressed twice to leave
            if (mClose) {
                super.onKeyDown(keyCode, event);
            } else {
                Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
                mClose = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    protected void onDestroy() {
        // The session is closed only when the activity is really ending, not when it is destroyed
        // to be recreated.
        if (isFinishing() && mHostSession != null) {
            mHostSession.closeSession();
        }
        super.onDestroy();
    }

    @Override
    public void onDisconnect() {
        // Finishing here also leads to onDestroy, which closes the session.
        this.finish();
    }

    @Override
    public void onRefresh() {
        mSwipeRefresh.setRefreshing(true);
        mHostSession.getProcessList(this, true);
    }
}
