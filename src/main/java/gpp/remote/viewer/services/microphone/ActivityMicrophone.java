package com.galravia.microphone;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galravia.core.HostSession;
import com.galravia.main.GalraViaApplication;

import gpp.remote.control.R;

/**
 * Screen for using a host microphone. It finishes itself when the session disconnects and closes
 * the session when it finishes for good.
 */
public class ActivityMicrophone extends AppCompatActivity implements HostSession.OnDisconnectListener, MicrophonesDialog.OnDialogMicsListener {
	
	private boolean mClose = false;
	private HostSession mHostSession = null;
	private ImageButton mMicBtn = null;
	private boolean mMicIsOn = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_microphone);

		getSupportActionBar().setTitle(R.string.microphoneText);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Current host session
		mHostSession = ((GalraViaApplication)getApplication()).getCurrentHostSession();
		// Without a current session there is nothing to control, so the activity closes before any
		// view is wired up.
		if (mHostSession == null) { finish(); return; }
		mHostSession.setOnDisconnectListener(this);
		
		mMicBtn = (ImageButton)findViewById(R.id.microphoneBtn);
		mMicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Turning off happens at once. Turning on goes through the dialog, and the button
				// only shows "on" once selectMic is called back.
				if (mMicIsOn) {
					mMicBtn.setImageResource(R.drawable.microphone);
					mHostSession.stopMic();
					mMicIsOn = false;
				} else {
					DialogFragment newFragment = MicrophonesDialog.newInstance();
				    newFragment.show(getSupportFragmentManager(), "mics_dialog");
				}				
			}
		});
		
		// Only on first creation. After a rotation the fragment manager restores a dialog that was
		// showing, so showing it again would stack a second copy.
		if (savedInstanceState == null)
			MicrophonesDialog.newInstance().show(getSupportFragmentManager(), "mic_dialog");
	}
	
	@Override
	public void selectMic(int devIndex) {
        mHostSession.startMic(devIndex);
        mMicBtn.setImageResource(R.drawable.microphone_on);
        mMicIsOn = true;		
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	            finish();
	            break;
	        default:
	        	break;
	    }
	    return true;
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mClose) super.onKeyDown(keyCode, event);
		    else {
		        Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();	    
		        mClose = true;
		    }
	    } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))) {
	    	handled = super.onKeyDown(keyCode, event);
	    }
	    
	    return handled; 
	}
	
	@Override
	protected void onDestroy() {
		if (isFinishing()) // Close host session if activity is not rotating screen
			if (mHostSession != null) mHostSession.closeSession();

		super.onDestroy();
	}

	@Override
	public void onDisconnect() {
		finish();		
	}
	
}
