package gpp.remote.viewer.services.microphone;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;

/**
 * Screen for using a host microphone. It finishes itself when the session disconnects and closes
 * the session when it finishes for good.
 */
public class ActivityMicrophone extends AppCompatActivity implements HostSession.OnHostSessionListener, DialogMicrophonesFragment.OnDialogMicsListener {
	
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
		mHostSession = HostSession.getInstance();
		// Without a connected session there is nothing to control, so the activity closes before
		// any view is wired up.
		if (!mHostSession.isConnected()) { finish(); return; }
		mHostSession.addOnHostSessionListeners(this);
		
		mMicBtn = findViewById(R.id.microphoneBtn);
		mMicBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Turning off happens at once. Turning on goes through the dialog, and the button
				// only shows "on" once selectMic is called back.
				if (mMicIsOn) {
					mMicBtn.setImageResource(R.drawable.microphone);
					mHostSession.stopMicrophoneStreamIn();
					mMicIsOn = false;
				} else {
					DialogFragment newFragment = DialogMicrophonesFragment.newInstance();
				    newFragment.show(getSupportFragmentManager(), "mics_dialog");
				}				
			}
		});
		
		// Only on first creation. After a rotation the fragment manager restores a dialog that was
		// showing, so showing it again would stack a second copy.
		if (savedInstanceState == null)
			DialogMicrophonesFragment.newInstance().show(getSupportFragmentManager(), "mic_dialog");
	}
	
	@Override
	public void selectMic(int devIndex, boolean micOut) {
        mHostSession.startMicrophoneStreamIn(devIndex);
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
		if (mHostSession != null) mHostSession.removeOnHostSessionListeners(this);

		super.onDestroy();
	}

	@Override
	public void onConnect() {
	}

	@Override
	public void onUnableToConnect() {
	}

	@Override
	public void onDisconnect() {
		finish();		
	}
	
}
