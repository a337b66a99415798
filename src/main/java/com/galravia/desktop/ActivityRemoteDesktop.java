/*
 * Runs a full-screen remote desktop view over the HostSession that the application holds as
 * current, and closes the activity at once if there is none. Toolbar buttons turn taps into key,
 * wheel, quality, lock and screenshot requests on the session, and dialogs report back through the
 * listener methods here. Buttons for webcam, microphone, processes, power and messenger are shown
 * only when the host's service list names that service. The session delivers frames to onScreen
 * and onScreenRegion, and the single mScreenLoad dialog is shared by the first screen load, screen
 * switching and screenshots. On Android M and later, microphone and screenshot actions wait for a
 * runtime permission result before they go on.
 */
package com.galravia.desktop;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galravia.core.HostSession;
import com.galravia.core.Service;
import com.galravia.core.WinKeyCodes;
import com.galravia.main.GalraViaApplication;
import com.galravia.messenger.Message;
import com.galravia.microphone.MicrophonesDialog;
import com.galravia.powermanager.DialogPowerManager;
import com.galravia.webcam.DialogWebCams;

import gpp.remote.control.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Registered with the session for disconnects, frames and messages, and with the screen, webcam
 * and microphone dialogs so that their choices come back through selectScreen, selectWebCam and
 * selectMic.
 */
public class ActivityRemoteDesktop extends AppCompatActivity implements HostSession.OnDisconnectListener, HostSession.OnScreenListener, 
		   DialogScreens.OnDialogScreensListener,
		   DialogWebCams.OnDialogWebCamsListener,
		   MicrophonesDialog.OnDialogMicsListener,
		   HostSession.OnMessagesListener{
	
	/**
	 * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
	 * each only has to differ from the other.
	 */
	private static final int SAVE_SCREENSHOTS_REQUEST_CODE = 17;

    private static final int AUDIO_RECORD_REQUEST_CODE = 19;

    /**
     * Created while the activity is being constructed, so the auto-hide and post-permission tasks
     * it posts run on the UI thread.
     */
    private Handler mHandler = new Handler();

	/**
	 * Left null when the application has no current session; onCreate then finishes, and onDestroy
	 * checks for null because of this.
	 */
	private HostSession mHostSession = null;
	
	private RemoteScreen mScreen = null;
	/**
	 * One progress dialog slot shared by showProgressDlg and both screenshot paths; each of them
	 * replaces the reference, and onScreen and saveScreenshot dismiss whichever dialog it points
	 * to at that moment.
	 */
	private ProgressDialog mScreenLoad = null;
	private ImageButton mWebcamBtn = null;
	private ImageButton controlMouseBtn = null;
	private ImageButton keyboardBtn = null;
	private ImageButton displayBtn = null;
	private ImageButton qualityBtn = null;
	private ImageButton mSnapshotBtn = null;
	private ImageButton microphoneBtn = null;
	private ImageButton mAltButton = null;
	private ImageButton mCtrlButton = null;
	private ImageButton mTabButton = null;
	private ImageButton mWindowsButton = null;
	private ImageButton mOtherKeysButton = null;
	private ImageButton mCADButton = null;
	private ImageButton mProcessesBtn = null;
	private ImageButton mPowerMngBtn = null;
	private ImageButton mMessangerBtn = null;

	private ImageButton mScrollUp = null;
	private ImageButton mScrollDown = null;
	private ImageButton mLockBtn = null;
	
	private LinearLayout mShowTopToolbar = null;
	private LinearLayout mTopToolbar = null;
	private LinearLayout mShowLeftToolbar = null;
	private LinearLayout mLeftToolbar = null;
	private LinearLayout mShowRightToolbar = null;
	private LinearLayout mRightToolbar = null;
	
	/**
	 * Toggle flags that choose between the "on" and "off" branch of their buttons; the mic and
	 * webcam flags become true only when a dialog calls selectMic or selectWebCam.
	 */
	private boolean mMicIsOn = false;
	private boolean mWebCamIsOn = false;
	/**
	 * Flipped after each lock tap, so odd taps block the host's input and even taps unblock it.
	 */
	private boolean mLock = false;
	/**
	 * Set by the first Back press and never cleared in this class, so every later Back press
	 * leaves the screen.
	 */
	private boolean mClose = false;
	/**
	 * Seeded from the "control" preference and then flipped by the mouse-control button; the new
	 * value is not written back to preferences.
	 */
	private boolean mControl = false;
	/**
	 * Set by the scroll buttons and read by rightAutoHide, which keeps the right toolbar up for
	 * one more 3000 ms period while it is true.
	 */
	private boolean mScrolling = false;
	private SharedPreferences mPreferences = null;
	
	/**
	 * Slide animations: the ...ToBottom, LeftToRight and RightToLeft ones bring a toolbar in and
	 * start its auto-hide timer when they end, and the others move it out and swap it for its
	 * small "show" strip.
	 */
	private Animation mTopToTop = null;
	private Animation mTopToBottom = null;
	private Animation mLeftToRight = null;
	private Animation mLeftToLeft = null;
	private Animation mRightToRight = null;
	private Animation mRightToLeft = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The title and full-screen flags are set before setContentView, because window features
        // cannot be requested once the content is in place.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_desktop);
        
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mHostSession = ((GalraViaApplication) getApplication()).getCurrentHostSession();
        
        // Without a session none of the views or listeners below are set up, so the early return
        // leaves every field null except the preferences.
        if (mHostSession == null) {
        	finish();
        	return;
        }     
        
        mControl = mPreferences.getBoolean("control",false);
		
		// The remote screen is its own context-menu source, which is why the quality button can
		// open the menu with openContextMenu(mScreen).
		mScreen = (RemoteScreen) findViewById(R.id.remoteScreen);
		mScreen.setOnCreateContextMenuListener(this);
        mScreen.setControl(mControl);
        
        // Has to run before the toolbars start animating; otherwise the startAnimation calls below
        // would get null animations.
        setAnimation();
        
        //top toolbar
        mTopToolbar = (LinearLayout) findViewById(R.id.topToolbar);
        mShowTopToolbar = (LinearLayout) findViewById(R.id.showTopToolbar);
        // Tapping the thin strip hides it, shows the full toolbar and slides it in again, which
        // restarts the 3000 ms auto-hide cycle.
        mShowTopToolbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				mShowTopToolbar.setVisibility(View.GONE);
				mTopToolbar.setVisibility(View.VISIBLE);
				
				mTopToolbar.startAnimation(mTopToBottom);
			}
		});   
        
        // Each toolbar slides in once at start and then hides itself after the delay that its
        // slide-in listener schedules.
        mTopToolbar.startAnimation(mTopToBottom);
        
        //left toolbar
        mLeftToolbar = (LinearLayout) findViewById(R.id.leftToolbar);
        mShowLeftToolbar = (LinearLayout) findViewById(R.id.showLeftToolbar);
        mShowLeftToolbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mShowLeftToolbar.setVisibility(View.GONE);
				mLeftToolbar.setVisibility(View.VISIBLE);
				
				mLeftToolbar.startAnimation(mLeftToRight);
			}
		});
        
        mLeftToolbar.startAnimation(mLeftToRight);
        
        //right toolbar
        mRightToolbar = (LinearLayout) findViewById(R.id.rightToolbar);
        mShowRightToolbar = (LinearLayout) findViewById(R.id.showRightToolbar);
        mShowRightToolbar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				mShowRightToolbar.setVisibility(View.GONE);
				mRightToolbar.setVisibility(View.VISIBLE);
				
				mRightToolbar.startAnimation(mRightToLeft);
			}
		});
        
        mRightToolbar.startAnimation(mRightToLeft);

		keyboardBtn = (ImageButton) findViewById(R.id.keyboardBtn);
		keyboardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mScreen.showKeyBoard();
			}
		});
		
		displayBtn = (ImageButton) findViewById(R.id.displayBtn);
		displayBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				DialogFragment newFragment = DialogScreens.newInstance();
            	newFragment.show(getSupportFragmentManager(), "screens_dialog");
			}
		});
		
		// Optional buttons stay hidden, as the layout defines them, unless the host lists the
		// matching service; when a service is absent the field stays null.
		if (this.mHostSession.getHost().getServices().contains(Service.WebCam))
		{	
			this.mWebcamBtn = (ImageButton) findViewById(R.id.webcamBtn);
			this.mWebcamBtn.setVisibility(View.VISIBLE);
			
			this.mWebcamBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {		
					// Tapping while the webcam is on hides it directly; tapping while it is off
					// only opens the chooser, and the state flips to on later in selectWebCam.
					if (mWebCamIsOn)
			        {
						mWebcamBtn.setImageResource(R.drawable.webcam);
                        mScreen.hideWebCam();
						mWebCamIsOn = false;
			        }  else {
                        DialogFragment newFragment = DialogWebCams.newInstance();
                        newFragment.show(getSupportFragmentManager(), "webcams_dialog");
                    }
				}
			});
		}
		
		if (this.mHostSession.getHost().getServices().contains(Service.Voice))
		{			
			this.microphoneBtn = (ImageButton) findViewById(R.id.microphoneBtn);
			this.microphoneBtn.setVisibility(View.VISIBLE);
			
			this.microphoneBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// Turning the mic off stops it at once, while turning it on goes through the
					// RECORD_AUDIO request on M and later; the mic dialog then opens only if the
					// first result is granted.
					if (mMicIsOn)
			        {
						microphoneBtn.setImageResource(R.drawable.microphone);
						mHostSession.stopMic();
						mMicIsOn = false;
			        }   
					else 
					{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                                AUDIO_RECORD_REQUEST_CODE);
                        } else {
                            MicrophonesDialog.newInstance().show(getSupportFragmentManager(), "mics_dialog");
                        }
                    }
				}
			});
		}
		
		if (this.mHostSession.getHost().getServices().contains(Service.Processes))
		{			
			mProcessesBtn = (ImageButton) findViewById(R.id.processesBtn);
			mProcessesBtn.setVisibility(View.VISIBLE);
			
			mProcessesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					DialogProcesses dlgProcesses = DialogProcesses.newInstance();
					dlgProcesses.show(getSupportFragmentManager(), "processes");
				}
			});
		}
		
		if (this.mHostSession.getHost().getServices().contains(Service.Power))
		{					
			mPowerMngBtn = (ImageButton) findViewById(R.id.powerMngBtn);
			mPowerMngBtn.setVisibility(View.VISIBLE);

            mPowerMngBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogPowerManager.newInstance(false).show(getSupportFragmentManager(), "power_manager_dialog");
                }
            });
		}
		
		if (this.mHostSession.getHost().getServices().contains(Service.Messenger))
		{						
			mMessangerBtn = (ImageButton) findViewById(R.id.messangerBtn);
			mMessangerBtn.setVisibility(View.VISIBLE);
			
			mMessangerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MessagesDialog.newInstance().show(getSupportFragmentManager(), "messages_dialog");
				}
			});
		}	
		
		qualityBtn = (ImageButton) findViewById(R.id.qualityBtn);
		qualityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                openContextMenu(mScreen);
			}
		});
		
		controlMouseBtn = (ImageButton) findViewById(R.id.controlMouseBtn);
		controlMouseBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // The assignment inside the call flips mControl and hands the new value to the
                // screen in one step.
                mScreen.setControl(mControl=!mControl);
			}
		});
		
		mCtrlButton = (ImageButton) findViewById(R.id.ctrlButton);
		// A long press only sends Ctrl down and shows the pressed image, so Ctrl stays held on the
		// host for later keys.
		mCtrlButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				mCtrlButton.setImageResource(R.drawable.ctrl_pressed);
				mHostSession.sendKeyModDown(WinKeyCodes.MOD_CTRL);
				return true;
			}
		});
		// A short tap sends a full down and up, so after a long press it also releases the held
		// Ctrl and restores the normal image; the Alt button below works the same way.
		mCtrlButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mCtrlButton.setImageResource(R.drawable.ctrl);
				mHostSession.sendKeyModDown(WinKeyCodes.MOD_CTRL);
				mHostSession.sendKeyModUp(WinKeyCodes.MOD_CTRL);
			}
		});
		
		mAltButton = (ImageButton) findViewById(R.id.altButton);
		mAltButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				mAltButton.setImageResource(R.drawable.alt_button_pressed);
				mHostSession.sendKeyModDown(WinKeyCodes.MOD_ALT);
				return true;
			}
		});
		
		mAltButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mAltButton.setImageResource(R.drawable.alt_button);
				mHostSession.sendKeyModDown(WinKeyCodes.MOD_ALT);
				mHostSession.sendKeyModUp(WinKeyCodes.MOD_ALT);
			}
		});
		
		// Tab and the Windows key are sent as an immediate down and up pair, with no held state.
		mTabButton = (ImageButton) findViewById(R.id.tabButton);
		mTabButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHostSession.sendKeyDown(WinKeyCodes.VK_TAB);
				mHostSession.sendKeyUp(WinKeyCodes.VK_TAB);
			}
		});
		
		mWindowsButton = (ImageButton) findViewById(R.id.windowsButton);
		mWindowsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHostSession.sendKeyDown(WinKeyCodes.VK_LWIN);
				mHostSession.sendKeyUp(WinKeyCodes.VK_LWIN);
			}
		});
		
		mOtherKeysButton = (ImageButton) findViewById(R.id.otherKeysButton);
		mOtherKeysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogKeys dlgKeys = DialogKeys.newInstance();
				dlgKeys.show(getSupportFragmentManager(), "dialog_keys");
			}
		});
		
		mCADButton = (ImageButton) findViewById(R.id.cadBtn);
		mCADButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mHostSession.sendCtrlAltDel();				
			}
		});
		
		mSnapshotBtn = (ImageButton) findViewById(R.id.snapshotBtn);
		mSnapshotBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // On M and later, the screenshot is requested only after WRITE_EXTERNAL_STORAGE is
                // granted; older versions show the wait dialog and ask the host right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         SAVE_SCREENSHOTS_REQUEST_CODE);
                } else {     
                    mScreenLoad = new ProgressDialog(ActivityRemoteDesktop.this);
                    mScreenLoad.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mScreenLoad.setTitle(R.string.pleaseWaitText);
                    mScreenLoad.setCancelable(false);
                    mScreenLoad.setMessage(getString(R.string.getSnapshotText));
                    mScreenLoad.show(); 

                    // The reply goes to saveScreenshot, which writes the file and dismisses the
                    // non-cancelable wait dialog shown just above.
                    mHostSession.getScreenshot(new HostSession.OnScreenshotListener() {
                        @Override
                        public void onScreenshot(byte[] data) {
                            saveScreenshot(data);
                        }
                    });
                }
			}
		});
		
		// Each wheel tap also marks scrolling, so the right toolbar does not slide away while it
		// is in use.
		mScrollUp = (ImageButton) findViewById(R.id.scrollup);
		mScrollUp.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				mScrolling = true;
				mHostSession.sendWheelMouseUp();
			}
		});
		
		mScrollDown = (ImageButton) findViewById(R.id.scrolldown);
		mScrollDown.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				mScrolling = true;
				mHostSession.sendWheelMouseDown();
			}
		});
		
		mLockBtn = (ImageButton) findViewById(R.id.lockBtn);
		mLockBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				if (!mLock)
				{
					mHostSession.setBlockInput(true);
					mLockBtn.setImageResource(R.drawable.keyboard_lock_on);
					Toast.makeText(ActivityRemoteDesktop.this, R.string.keyboardMouseBlock, Toast.LENGTH_SHORT).show();
				}
				else
				{
					mHostSession.setBlockInput(false);
					mLockBtn.setImageResource(R.drawable.keyboard_lock);
					Toast.makeText(ActivityRemoteDesktop.this, R.string.keyboardMouseUnBlock, Toast.LENGTH_SHORT).show();
				}
				
				// The flag is flipped only after the branch has run, so the branch always acts on
				// the state from before the tap.
				mLock = mLock ? false : true;
			}
		});
		
		// The cancelable wait dialog stays up until the first full frame reaches onScreen;
		// cancelling it with Back finishes the activity.
		showProgressDlg();
		// The listeners are registered before frame polling starts, so a message or disconnect
		// that arrives during the first load is still handled.
		mHostSession.setOnMessagesListener(this);
		mHostSession.setOnDisconnectListener(this);
		// The first frames use the "screenQuality" preference, or 10 when it is unset; onScreen
		// applies the preference again with a default of 60. With no preference stored, the first
		// load runs at 10 and later frames at 60. The stored value must parse as a decimal
		// integer.
		mHostSession.setFramesQuality(Integer.parseInt(mPreferences.getString("screenQuality", "10")));
		// Starts polling screen 0 with this activity as the frame listener; selectScreen restarts
		// it with another index.
		mHostSession.startCheckScreenRegion(0, this);

    }

    /**
     * Called from the session's screenshot callback, so the toasts are posted through
     * runOnUiThread; the wait dialog is dismissed whether the write succeeds or fails.
     */
    public void saveScreenshot(byte[] data)
    {
        try
        {
            // Shots are grouped in one directory per host name under Pictures/GPP
            // Remote/Screenshots on external storage; mkdirs creates any missing parent
            // directories.
            File screenShotsDirectory = new File(Environment.getExternalStorageDirectory()
                .toString()+"/Pictures/GPP Remote/Screenshots/"+mHostSession.getHost().getName());
            screenShotsDirectory.mkdirs();
            
            // The name is month-day-year plus hour-minute-second on a 12-hour clock, with a .png
            // suffix; the received bytes are written unchanged.
            DateFormat df = new SimpleDateFormat("MM-dd-yy hh-mm-ss");
            Calendar cal = Calendar.getInstance();
            File outputFile = new File(screenShotsDirectory, df.format(cal.getTime())+".png");
  
            // The stream is closed in finally, so a failed write does not leave the file open; the
            // exception still reaches the catch below.
            FileOutputStream out = new FileOutputStream(outputFile);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }

            runOnUiThread(new Runnable() {                    
                public void run() {
                    Toast.makeText(ActivityRemoteDesktop.this, R.string.getScreenShotSavedText, 
                    Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch(Exception e)
        {
            // Any failure, from creating the directory to writing the file, ends here with a "not
            // saved" toast and a printed stack trace.
            runOnUiThread(new Runnable() {                    
                public void run() {
                    Toast.makeText(ActivityRemoteDesktop.this, R.string.getSnapshotNotSavedText, 
                    Toast.LENGTH_SHORT).show();
                }
            });
		    e.printStackTrace();		    
	    }

        mScreenLoad.dismiss();
    }
	
	/**
	 * Loads all six toolbar animations and attaches the end listeners that chain each toolbar
	 * between its slide-in, its auto-hide timer and its slide-out.
	 */
	private void setAnimation()
	{
        //top
        mTopToTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_top);
        // When the slide-up ends, the full toolbar is removed from layout and its thin show strip
        // comes back, so one tap can bring it back.
        mTopToTop.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				mShowTopToolbar.setVisibility(View.VISIBLE);
        		mTopToolbar.setVisibility(View.GONE);
			}
		});
        // When the slide-in ends, the 3000 ms hide timer starts.
        mTopToBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_bottom);
        mTopToBottom.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				topAutoHide();
			}
		});
        
        //left
        mLeftToRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_right);
        mLeftToRight.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				leftAutoHide();
			}
		});
        
        mLeftToLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.to_left);
        mLeftToLeft.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mShowLeftToolbar.setVisibility(View.VISIBLE);
				mLeftToolbar.setVisibility(View.GONE);
			}
		});
		
		//right
        mRightToRight = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_to_right);
        mRightToRight.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				mShowRightToolbar.setVisibility(View.VISIBLE);
        		mRightToolbar.setVisibility(View.GONE);
			}
		});
		
        mRightToLeft = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_to_left);
        mRightToLeft.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				rightAutoHide();
			}
		});
	}

    /**
     * Only the first entry of grantResults is checked, because each request asks for one
     * permission; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull  String[] permissions,@NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         
        switch (requestCode) {
            case SAVE_SCREENSHOTS_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The granted screenshot flow is posted 100 ms later on mHandler rather than
                    // run inside this callback; after that it matches the pre-M branch in
                    // onCreate.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScreenLoad = new ProgressDialog(ActivityRemoteDesktop.this);
                            mScreenLoad.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mScreenLoad.setTitle(R.string.pleaseWaitText);
                            mScreenLoad.setCancelable(false);
                            mScreenLoad.setMessage(getString(R.string.getSnapshotText));
                            mScreenLoad.show();                                
                            mHostSession.getScreenshot(new HostSession.OnScreenshotListener() {               
                                @Override
                                public void onScreenshot(byte[] data) {
                                    saveScreenshot(data);
                                }
                            });
                        }
                    }, 100);                       
                }           
                break;
            case AUDIO_RECORD_REQUEST_CODE:             
                // A granted RECORD_AUDIO opens the microphone chooser, again after a 100 ms delay;
                // the mic is only marked on once selectMic runs.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MicrophonesDialog.newInstance().show(getSupportFragmentManager(), "mics_dialog");
                        }
                    }, 100);   
                }           
                break;
        }
    }
	
	/**
	 * Each call posts a task on mHandler that runs once after 3000 ms on the UI thread, so no
	 * timer thread is left behind; runOnUiThread then starts the animation at once.
	 */
	private void topAutoHide()
	{
	    mHandler.postDelayed(new Runnable() {          
	        @Override
	        public void run() {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	mTopToolbar.startAnimation(mTopToTop);
	                }
	            });
	        }
	    }, 3000); 
	}
	
	/**
	 * Same single delayed task as topAutoHide, here sliding the left toolbar out.
	 */
	private void leftAutoHide()
	{
	    mHandler.postDelayed(new Runnable() {          
	        @Override
	        public void run() {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	mLeftToolbar.startAnimation(mLeftToLeft);
	                }
	            });
	        }
	    }, 3000); 
	}
	
	/**
	 * Before hiding, checks whether a scroll button was pressed since the last check. For example,
	 * if a scroll tap lands one second after the slide-in, the check at three seconds clears the
	 * flag and waits again, and the toolbar hides at six seconds if no further scroll tap came.
	 */
	private void rightAutoHide()
	{
	    mHandler.postDelayed(new Runnable() {          
	        @Override
	        public void run() {
	            runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	if (!mScrolling)
	                		mRightToolbar.startAnimation(mRightToRight);
	                	else
	                	{
	                		mScrolling = false;
	                		rightAutoHide();
	                	}
	                }
	            });
	        }
	    }, 3000); 
	}
    
    @Override
    public void onMessage(String message) {

    	// The inbox entry shows the host's description as the sender, or its name when the
    	// description is null.
    	mHostSession.getMessages().add(
    			new Message(message, mHostSession.getHost().getDescription()==null?mHostSession.getHost().getName():mHostSession.getHost().getDescription(),
    					Message.Type.Inbox));
    	
    	// Every incoming message stores it and then opens the messages dialog, followed by the
    	// default notification sound. The dialog is committed allowing state loss, so a message that
    	// arrives after the state was saved still opens it and does not throw.
    	getSupportFragmentManager().beginTransaction().add(MessagesDialog.newInstance(), "messages_dialog").commitAllowingStateLoss();

        // The default notification sound is looked up and played for every incoming message.
        Uri notoficationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(this, notoficationUri);
        ringtone.play();
    }
    
    /**
     * Typing notices from the host are accepted and ignored.
     */
    @Override
    public void onTyping() {
    }
	
	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
    	// Built each time the menu opens on mScreen, either from a long press or from the quality
    	// button.
    	getMenuInflater().inflate(R.menu.quality_context_menu, menu);	
	};
	
	/**
	 * Maps each quality item to the session's frame quality: 60, 40, 30 or 10. The choice is not
	 * saved, so the next onScreen, for example after selectScreen, resets it to the
	 * "screenQuality" preference.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
		    case R.id.ID_QUALITY_MAX:
		    	mHostSession.setFramesQuality(60);
		    	break;
	    	case R.id.ID_QUALITY_MEDIUM:
	    		mHostSession.setFramesQuality(40);
	    		break;
		    case R.id.ID_QUALITY_NORMAL:
	    		mHostSession.setFramesQuality(30);
		    	break;
	    	case R.id.ID_QUALITY_LOW:
	    		mHostSession.setFramesQuality(10);
		    	break;	    	
		    // Items that are not quality choices go to the default handling, and its result is
		    // returned.
		    default:
		    	return super.onContextItemSelected(item);
	    }
	    return true;
	}

	/**
	 * Replaces mScreenLoad with a new load dialog; touches outside it do not close it, but Back
	 * cancels it, and cancelling finishes the activity.
	 */
	public void showProgressDlg() {
		mScreenLoad = new ProgressDialog(this);
		mScreenLoad.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mScreenLoad.setTitle(R.string.pleaseWaitText);
		mScreenLoad.setCanceledOnTouchOutside(false);
		mScreenLoad.setMessage(getString(R.string.screenLoadText));
		mScreenLoad.setOnCancelListener(new DialogInterface.OnCancelListener() {	
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		mScreenLoad.show();
	}

	/**
	 * A dropped session ends the activity; onDestroy then calls closeSession because the activity
	 * is finishing.
	 */
	@Override
	public void onDisconnect() {
		finish();
	}

    /**
     * Called for each full frame: clears the load dialog, draws the whole image and reapplies the
     * quality preference with a default of 60.
     */
    @Override
    public void onScreen(Bitmap fullScr) {
        // Both calls only ask the runtime to collect garbage before a large bitmap is drawn;
        // neither guarantees that memory is freed.
        System.gc();
        Runtime.getRuntime().gc();

        mScreenLoad.dismiss();
        mScreen.drawFullScreen(fullScr);
        mHostSession.setFramesQuality(Integer.parseInt(mPreferences.getString("screenQuality", "60")));
    }

    /**
     * Partial updates are drawn at the given point, and the waiting dialog is left alone.
     */
    @Override
    public void onScreenRegion(Bitmap region, Point point) {
        mScreen.drawRegion(region, point);        
    }

	/**
	 * Called after a webcam is picked in DialogWebCams; only here does the button show its "on"
	 * image and the flag become true.
	 */
	@Override
	public void selectWebCam(int index) {
        mScreen.showWebCam(index);
        mWebcamBtn.setImageResource(R.drawable.webcam_on);
        mWebCamIsOn = true;
	}

	/**
	 * Switching screens shows the load dialog again, stops polling the old screen, clears the view
	 * and restarts polling with the chosen index; the next onScreen closes the dialog.
	 */
	@Override
	public void selectScreen(int index) {
		showProgressDlg();	
		
		mHostSession.stopCheckScreenRegion();
		mScreen.resetScreen();
		mHostSession.startCheckScreenRegion(index, this);	
	}
	
	@Override
	protected void onDestroy()
	{
        // The session is closed only when the activity is really finishing, not when it is
        // destroyed to be recreated, for example on rotation.
        if (isFinishing() && mHostSession!=null)
			mHostSession.closeSession();

		super.onDestroy();
	}

    /**
     * Called from the microphone dialog with the chosen device; starts sending from it and marks
     * the mic as on, so the next button tap stops it.
     */
    @Override
    public void selectMic(int devIndex) {
        mHostSession.startMic(devIndex);
        microphoneBtn.setImageResource(R.drawable.microphone_on);
        mMicIsOn = true;
    }
    
    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
	    // Starts as true, so every key except Back and volume is consumed here and never reaches
	    // default handling.
	    boolean result = true;
	    switch(keyCode) {
	   
	    case KeyEvent.KEYCODE_BACK:
	        // The first Back press only shows a hint and sets mClose; later presses go to the
	        // default key handling, which leaves the activity.
	        if (mClose)
                super.onKeyDown(keyCode, event);
	        else
	        {
	            Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
	            mClose = true;
	        }	        
	    break;	    
	    // Volume keys go to default handling so that they still change the device volume.
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    case KeyEvent.KEYCODE_VOLUME_UP:
	        result = super.onKeyDown(keyCode, event);
	    break;
	    default:
	    break;
	    }
	    return result;
	 }
}
