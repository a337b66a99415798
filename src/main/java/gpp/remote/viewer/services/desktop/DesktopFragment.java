package gpp.remote.viewer.services.desktop;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Message;
import gpp.remote.viewer.core.models.Service;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.main.DialogProgressFragment;
import gpp.remote.viewer.services.microphone.DialogMicrophonesFragment;
import gpp.remote.viewer.services.powermanager.DialogPowerMngFragment;
import gpp.remote.viewer.services.webcams.DialogWebCamsFragment;
import gpp.remote.viewer.utils.Log;
import gpp.remote.viewer.utils.WinKeyCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Full-screen remote desktop view. It receives frames, messages and screenshots from the shared
 * HostSession, but only between onResume and onPause, because that is when its listeners are
 * registered.
 */
public class DesktopFragment extends Fragment implements HostSession.OnMessagesListener,
        HostSession.OnScreenshotListener, HostSession.OnHostSessionListener,
        HostSession.OnScreenChangeListener, DialogScreensFragment.OnDialogScreensListener,
        DialogWebCamsFragment.OnSelectedWebCamsListener, DialogMicrophonesFragment.OnDialogMicsListener {

    public static final String TAG = "DesktopService";

    /**
     * Bundle keys for onSaveInstanceState and onCreate. Each must stay the same in both places.
     */
    private static final String REMOTE_SCREEN_INDEX = "remote_screen_index";
    private static final String FRAMES_QUALITY = "frames_quality";
    private static final String REMOTE_DESKTOP_CONTROL_MODE_ENABLED = "control_mode_enabled";
    private static final String CTRL_BUTTON_HOLD_PRESSED = "ctrl_button_hold_pressed";
    private static final String ALT_BUTTON_HOLD_PRESSED = "alt_button_hold_pressed";
    private static final String LOCK_INPUT_ENABLED = "lock_input_enabled";
    private static final String WEB_CAMERA_ENABLED = "web_camera_enabled";
    private static final String AUDIO_STREAM_IN_ENABLED = "audio_stream_in_enabled";
    private static final String AUDIO_STREAM_OUT_ENABLED = "audio_stream_out_enabled";
    private static final String WEB_CAMERA_INDEX = "web_cam_index";
    private static final String AUDIO_STREAM_IN_DEVICE_INDEX = "audion_stream_in_device_index";

    /**
     * Request codes tell the two permission results apart in onRequestPermissionsResult.
     */
    private static final int SAVE_SCREENSHOTS_REQUEST_CODE = 17;
    private static final int AUDIO_RECORD_REQUEST_CODE = 19;

    private final Handler mHandler = new Handler();

    private HostSession mHostSession = null;
    private DesktopView mDesktop = null;

    private ImageButton mWebCamButton = null;
    private ImageButton mControlMouseBtn = null;
    private ImageButton mKeyboardBtn = null;
    private ImageButton mDisplayBtn = null;
    private ImageButton mQualityBtn = null;
    private ImageButton mScreenshotBtn = null;
    private ImageButton mMicrophoneButton = null;
    private ImageButton mAltButton = null;
    private ImageButton mCtrlButton = null;
    private ImageButton mTabButton = null;
    private ImageButton mWindowsButton = null;
    private ImageButton mOtherKeysButton = null;
    private ImageButton mCADButton = null;
    private ImageButton mProcessesButton = null;
    private ImageButton mPowerManagerButton = null;
    private ImageButton mMessengerButton = null;
    private ImageButton mScrollUp = null;
    private ImageButton mScrollDown = null;
    private ImageButton mLockButton = null;
    private LinearLayout mShowTopToolbar = null;
    private LinearLayout mTopToolbar = null;
    private LinearLayout mShowLeftToolbar = null;
    private LinearLayout mLeftToolbar = null;
    private LinearLayout mShowRightToolbar = null;
    private LinearLayout mRightToolbar = null;

    private int mScreenIndex;
    private int mFramesQuality;
    private boolean mControlModeEnabled = false;
    private boolean mCtrlButtonHoldPressed;
    private boolean mAltButtonHoldPressed;
    private boolean mLockInputEnabled = false;
    private boolean mWebCamEnabled = false;
    private boolean mAudioStreamInEnabled = false;
    private boolean mAudioStreamOutEnabled = false;
    private int mCurrentAudioStreamInIndex;
    private int mCurrentWebCamIndex;
    private boolean mScrolling = false;
    private SharedPreferences mPreferences = null;

    private Animation mTopToTop = null;
    private Animation mTopToBottom = null;
    private Animation mLeftToRight = null;
    private Animation mLeftToLeft = null;
    private Animation mRightToRight = null;
    private Animation mRightToLeft = null;

    public static DesktopFragment newInstance() {
        return new DesktopFragment();
    }

    @Override
    public void onCreate(Bundle saveState) {
        super.onCreate(saveState);

        mHostSession = HostSession.getInstance();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // A fresh start takes quality and control mode from preferences. Quality is stored as a
        // string and parsed, with a default of "10". The remaining fields keep their defaults.
        if (saveState == null) {
            mFramesQuality = Integer.parseInt(mPreferences.getString("screenQuality", "10"));
            mControlModeEnabled = mPreferences.getBoolean("control", false);

        } else {
            // Restored state wins over preferences, so the toggles and device indexes survive
            // recreation. These keys must match those written in onSaveInstanceState.
            mScreenIndex = saveState.getInt(REMOTE_SCREEN_INDEX);
            mFramesQuality = saveState.getInt(FRAMES_QUALITY);
            mControlModeEnabled = saveState.getBoolean(REMOTE_DESKTOP_CONTROL_MODE_ENABLED);
            mCtrlButtonHoldPressed = saveState.getBoolean(CTRL_BUTTON_HOLD_PRESSED);
            mAltButtonHoldPressed = saveState.getBoolean(ALT_BUTTON_HOLD_PRESSED);
            mLockInputEnabled = saveState.getBoolean(LOCK_INPUT_ENABLED);
            mWebCamEnabled = saveState.getBoolean(WEB_CAMERA_ENABLED);
            mCurrentWebCamIndex = saveState.getInt(WEB_CAMERA_INDEX);
            mCurrentAudioStreamInIndex = saveState.getInt(AUDIO_STREAM_IN_DEVICE_INDEX);
            mAudioStreamInEnabled = saveState.getBoolean(AUDIO_STREAM_IN_ENABLED);
            mAudioStreamOutEnabled = saveState.getBoolean(AUDIO_STREAM_OUT_ENABLED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "onPause");

        // Polling stops and listeners are detached so no callbacks reach a paused fragment. The
        // webcam and microphone streams stop, but their enabled flags are kept so onResume can
        // restart them.
        if (mHostSession != null) {
            mHostSession.stopCheckScreenRegion();
            mHostSession.removeOnHostSessionListeners(this);
            mHostSession.removeOnScreenChangeListeners(this);
            mHostSession.removeOnMessagesListeners(this);
            mHostSession.removeOnScreenshotListeners(this);
            if (mWebCamEnabled) {
                mHostSession.stopWebCam(mCurrentWebCamIndex);
            }
            // This follows the session's own stream state, not the enabled flags, which are left
            // unchanged.
            if (mHostSession.isMicrophoneStreamIn()) {
                mHostSession.stopMicrophoneStreamIn();
            }
            if (mHostSession.isMicrophoneStreamOut()) {
                mHostSession.stopMicrophoneStreamOut();
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");

        // Without a connected session there is nothing to show, so the hosting activity closes.
        if (mHostSession == null || !mHostSession.isConnected()) {

            getActivity().finish();

        } else {

            // Listeners are registered before region polling starts, so the first frames reach
            // this fragment.
            mHostSession.addOnHostSessionListeners(this);
            mHostSession.addOnScreenChangeListeners(this);
            mHostSession.addOnMessagesListeners(this);
            mHostSession.addOnScreenshotListeners(this);
            if (mWebCamEnabled) {
                mDesktop.showWebCam(mCurrentWebCamIndex);
            }
            if (mAudioStreamInEnabled) {
                mHostSession.startMicrophoneStreamIn(mCurrentAudioStreamInIndex);
            }
            if (mAudioStreamOutEnabled) {
                mHostSession.startMicrophoneStreamOut();
            }
            // The screen index is 0 on a fresh start, because only restored state sets it.
            mHostSession.startCheckScreenRegion(mScreenIndex);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so the views exist here. Button images are rebuilt from
        // the restored flags, and buttons for services the host does not list are hidden.
        mDesktop.setControl(mControlModeEnabled);

        if (mHostSession != null && mHostSession.isConnected()){
            mHostSession.setRegionsFramesQuality(mFramesQuality);
            mCtrlButton.setImageResource(mCtrlButtonHoldPressed ? R.drawable.ctrl_pressed : R.drawable.ctrl);
            mAltButton.setImageResource(mAltButtonHoldPressed ? R.drawable.alt_button_pressed : R.drawable.alt_button);
            mLockButton.setImageResource(mLockInputEnabled ? R.drawable.keyboard_lock_on : R.drawable.keyboard_lock);
            mMicrophoneButton.setImageResource((mAudioStreamInEnabled || mAudioStreamOutEnabled) ? R.drawable.microphone_on : R.drawable.microphone);
            mWebCamButton.setImageResource(mWebCamEnabled ? R.drawable.webcam_on : R.drawable.webcam);
            mMicrophoneButton.setVisibility(mHostSession.getHost().getServices().contains(Service.Voice) ? View.VISIBLE : View.GONE);
            mProcessesButton.setVisibility(mHostSession.getHost().getServices().contains(Service.Processes) ? View.VISIBLE : View.GONE);
            mPowerManagerButton.setVisibility(mHostSession.getHost().getServices().contains(Service.Power) ? View.VISIBLE : View.GONE);
            mMessengerButton.setVisibility(mHostSession.getHost().getServices().contains(Service.Messenger) ? View.VISIBLE : View.GONE);
            mWebCamButton.setVisibility(mHostSession.getHost().getServices().contains(Service.WebCam) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        saveState.putBoolean(REMOTE_DESKTOP_CONTROL_MODE_ENABLED, mControlModeEnabled);
        saveState.putInt(FRAMES_QUALITY, mFramesQuality);
        saveState.putInt(REMOTE_SCREEN_INDEX, mScreenIndex);
        saveState.putBoolean(CTRL_BUTTON_HOLD_PRESSED, mCtrlButtonHoldPressed);
        saveState.putBoolean(ALT_BUTTON_HOLD_PRESSED, mAltButtonHoldPressed);
        saveState.putBoolean(LOCK_INPUT_ENABLED, mLockInputEnabled);
        saveState.putBoolean(WEB_CAMERA_ENABLED, mWebCamEnabled);
        saveState.putInt(WEB_CAMERA_INDEX, mCurrentWebCamIndex);
        saveState.putBoolean(AUDIO_STREAM_IN_ENABLED, mAudioStreamInEnabled);
        saveState.putInt(AUDIO_STREAM_IN_DEVICE_INDEX, mCurrentAudioStreamInIndex);
        saveState.putBoolean(AUDIO_STREAM_OUT_ENABLED, mAudioStreamOutEnabled);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View root = inflater.inflate(R.layout.fragment_desktop, container, false);
        mDesktop = root.findViewById(R.id.desktop);

        setAnimation();

        mTopToolbar = root.findViewById(R.id.top_toolbar);
        mShowTopToolbar = root.findViewById(R.id.show_top_toolbar);
        // Tapping the strip swaps it for the toolbar and slides the toolbar in, which restarts its
        // auto-hide timer.
        mShowTopToolbar.setOnClickListener(v -> {

            mShowTopToolbar.setVisibility(View.GONE);
            mTopToolbar.setVisibility(View.VISIBLE);
            mTopToolbar.startAnimation(mTopToBottom);
        });
        // Each toolbar starts visible and slides in. The end of that animation schedules its
        // auto-hide.
        mTopToolbar.startAnimation(mTopToBottom);

        mLeftToolbar = root.findViewById(R.id.left_toolbar);
        mShowLeftToolbar = root.findViewById(R.id.show_left_toolbar);
        mShowLeftToolbar.setOnClickListener(v -> {

            mShowLeftToolbar.setVisibility(View.GONE);
            mLeftToolbar.setVisibility(View.VISIBLE);
            mLeftToolbar.startAnimation(mLeftToRight);
        });
        mLeftToolbar.startAnimation(mLeftToRight);

        mRightToolbar = root.findViewById(R.id.right_toolbar);
        mShowRightToolbar = root.findViewById(R.id.show_right_toolbar);
        mShowRightToolbar.setOnClickListener(v -> {

            mShowRightToolbar.setVisibility(View.GONE);
            mRightToolbar.setVisibility(View.VISIBLE);
            mRightToolbar.startAnimation(mRightToLeft);
        });
        mRightToolbar.startAnimation(mRightToLeft);

        mKeyboardBtn = root.findViewById(R.id.keyboard_button);
        mKeyboardBtn.setOnClickListener((l) -> {

            mDesktop.showKeyBoard();
        });

        mDisplayBtn = root.findViewById(R.id.display_button);
        mDisplayBtn.setOnClickListener((l) ->
                DialogScreensFragment.newInstance().show(
                    getChildFragmentManager(), "screens_dialog"));

        mWebCamButton = root.findViewById(R.id.webcam_button);
        mWebCamButton.setOnClickListener((l) -> {

            // Turning the webcam off happens right away. Turning it on goes through the dialog,
            // and selectWebCam sets the flag.
            if (mWebCamEnabled){

                mWebCamButton.setImageResource(R.drawable.webcam);
                mDesktop.hideWebCam();
                mWebCamEnabled = false;
            } else {

                DialogWebCamsFragment.newInstance().show(
                        getChildFragmentManager(), "webcams_dialog");
            }
        });

        mMicrophoneButton = root.findViewById(R.id.microphone_button);
        mMicrophoneButton.setOnClickListener((l) -> {

            // Either active stream counts as on, so one press stops both and clears both flags.
            if (mAudioStreamInEnabled || mAudioStreamOutEnabled){

                mMicrophoneButton.setImageResource(R.drawable.microphone);
                mHostSession.stopMicrophoneStreamIn();
                mHostSession.stopMicrophoneStreamOut();
                mAudioStreamOutEnabled = false;
                mAudioStreamInEnabled = false;

            } else {

                // Without RECORD_AUDIO, only the request is made. The device dialog opens from
                // onRequestPermissionsResult once access is granted.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                            AUDIO_RECORD_REQUEST_CODE);

                } else {

                    DialogMicrophonesFragment.newInstance().show(getChildFragmentManager(), "microphones_dialog");
                }
            }
        });

        mProcessesButton = root.findViewById(R.id.processes_button);
        mProcessesButton.setOnClickListener((l) ->
                DialogProcessesFragment.newInstance().show(getChildFragmentManager(), "processes_dialog"));

        mPowerManagerButton = root.findViewById(R.id.power_manager_button);
        mPowerManagerButton.setOnClickListener((l) ->
                DialogPowerMngFragment.newInstance(false).show(getChildFragmentManager(), "power_manager_dialog"));

        mMessengerButton = root.findViewById(R.id.messanger_button);
        mMessengerButton.setOnClickListener((l) ->
                DialogMessagesFragment.newInstance().show(getChildFragmentManager(), "messages_dialog"));

        mQualityBtn = root.findViewById(R.id.quality_button);
        mQualityBtn.setOnClickListener((l) -> showQualityDialog());

        mControlMouseBtn = root.findViewById(R.id.control_mouse_button);
        // `^=` toggles the field and passes the new value in one expression.
        mControlMouseBtn.setOnClickListener(l -> mDesktop.setControl((mControlModeEnabled ^= true)));

        // Long press holds the modifier down, a short press sends a single down/up
        mCtrlButton = root.findViewById(R.id.ctrl_button);
        // Returning true consumes the long press, so the click listener below does not also fire
        // and release the held modifier.
        mCtrlButton.setOnLongClickListener(l -> {

            mCtrlButtonHoldPressed = true;
            mCtrlButton.setImageResource(R.drawable.ctrl_pressed);
            mHostSession.sendKeyModDown(WinKeyCodes.MOD_CTRL);
            return true;
        });
        // A short press clears any hold and sends a complete down/up pair, so a modifier held by a
        // long press is released here.
        mCtrlButton.setOnClickListener(l -> {

            mCtrlButtonHoldPressed = false;
            mCtrlButton.setImageResource(R.drawable.ctrl);
            mHostSession.sendKeyModDown(WinKeyCodes.MOD_CTRL);
            mHostSession.sendKeyModUp(WinKeyCodes.MOD_CTRL);
        });

        mAltButton = root.findViewById(R.id.alt_button);
        mAltButton.setOnLongClickListener(l -> {

            mAltButtonHoldPressed = true;
            mAltButton.setImageResource(R.drawable.alt_button_pressed);
            mHostSession.sendKeyModDown(WinKeyCodes.MOD_ALT);
            return true;
        });
        mAltButton.setOnClickListener(l -> {

            mAltButtonHoldPressed = false;
            mAltButton.setImageResource(R.drawable.alt_button);
            mHostSession.sendKeyModDown(WinKeyCodes.MOD_ALT);
            mHostSession.sendKeyModUp(WinKeyCodes.MOD_ALT);
        });


        mTabButton = root.findViewById(R.id.tab_button);
        mTabButton.setOnClickListener((l) -> {

            mHostSession.sendKeyDown(WinKeyCodes.VK_TAB);
            mHostSession.sendKeyUp(WinKeyCodes.VK_TAB);
        });

        mWindowsButton = root.findViewById(R.id.windows_button);
        mWindowsButton.setOnClickListener((l -> {

            mHostSession.sendKeyDown(WinKeyCodes.VK_LWIN);
            mHostSession.sendKeyUp(WinKeyCodes.VK_LWIN);
        }));

        mOtherKeysButton = root.findViewById(R.id.other_keys_button);
        mOtherKeysButton.setOnClickListener((l) ->
                DialogKeysFragment.newInstance().show(getChildFragmentManager(), "keys_dialog"));

        mCADButton = root.findViewById(R.id.cad_button);
        mCADButton.setOnClickListener((l) -> mHostSession.sendCtrlAltDel());

        mScreenshotBtn = root.findViewById(R.id.sсreenshot_button);
        mScreenshotBtn.setOnClickListener((l) -> {

            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SAVE_SCREENSHOTS_REQUEST_CODE);

            } else {

                // The progress dialog stays open until saveScreenshot dismisses it, which happens
                // on success and failure alike.
                DialogProgressFragment.newInstance(getString(R.string.getSnapshotText),
                    getString(R.string.pleaseWaitText), false).show(getChildFragmentManager(), "progress_dialog");
                mHostSession.getScreenshot();
            }
        });

        mScrollUp = root.findViewById(R.id.scroll_up);
        mScrollUp.setOnClickListener((l) -> {

            // This is read and cleared by rightToolbarAutoHide to postpone hiding.
            mScrolling = true;
            mHostSession.sendWheelMouseUp();
        });

        mScrollDown = root.findViewById(R.id.scroll_down);
        mScrollDown.setOnClickListener((l) -> {

            mScrolling = true;
            mHostSession.sendWheelMouseDown();
        });

        mLockButton = root.findViewById(R.id.lock_button);
        mLockButton.setOnClickListener((l) -> {

            if (!mLockInputEnabled) {

                mHostSession.sendBlockInput(true);
                mLockButton.setImageResource(R.drawable.keyboard_lock_on);
                Toast.makeText(getContext(), R.string.keyboardMouseBlock, Toast.LENGTH_SHORT).show();

            } else {

                mHostSession.sendBlockInput(false);
                mLockButton.setImageResource(R.drawable.keyboard_lock);
                Toast.makeText(getContext(), R.string.keyboardMouseUnBlock, Toast.LENGTH_SHORT).show();
            }
            // The flag flips only after the branch, so the branch above acts on the state from
            // before the press.
            mLockInputEnabled ^= true;
        });

        // The loading dialog is dismissed in onFullScreen when the first full frame arrives.
        DialogProgressFragment.newInstance(getString(R.string.screenLoadText),
                getString(R.string.pleaseWaitText), false).show(getChildFragmentManager(), "progress_dialog");

        return root;
    }

    private void showQualityDialog() {

        final AlertDialog.Builder qualityDialog = new AlertDialog.Builder(getContext());
        qualityDialog.setTitle(R.string.qualityText);
        qualityDialog.setItems(R.array.listArray, (dialog, which) -> {

            dialog.dismiss();
            // The clicked position indexes listValues, so listArray and listValues must keep the
            // same order and length. The chosen value must parse as an int.
            mFramesQuality = Integer.parseInt(getResources().getStringArray(R.array.listValues)[which]);
            mHostSession.setRegionsFramesQuality(mFramesQuality);
        });

        qualityDialog.show();
    }

    private void setAnimation(){

        mTopToTop = AnimationUtils.loadAnimation(getContext(), R.anim.to_top);
        // When the hide animation ends, the toolbar is replaced by its show strip.
        mTopToTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mShowTopToolbar.setVisibility(View.VISIBLE);
                mTopToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The end of a show animation starts the 3000 ms auto-hide countdown.
        mTopToBottom = AnimationUtils.loadAnimation(getContext(), R.anim.to_bottom);
        mTopToBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                topToolbarAutoHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mLeftToRight = AnimationUtils.loadAnimation(getContext(), R.anim.to_right);
        mLeftToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                leftToolbarAutoHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mLeftToLeft = AnimationUtils.loadAnimation(getContext(), R.anim.to_left);
        mLeftToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mShowLeftToolbar.setVisibility(View.VISIBLE);
                mLeftToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mRightToRight = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_right);
        mRightToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                mShowRightToolbar.setVisibility(View.VISIBLE);
                mRightToolbar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mRightToLeft = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left);
        mRightToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                rightToolbarAutoHide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void topToolbarAutoHide(){

        // 3000 ms after the toolbar finishes sliding in, it slides out.
        mHandler.postDelayed(() -> mTopToolbar.startAnimation(mTopToTop), 3000);
    }

    private void leftToolbarAutoHide(){

        mHandler.postDelayed(() -> mLeftToolbar.startAnimation(mLeftToLeft), 3000);
    }

    // Hiding is postponed for another period while the scroll buttons are in use
    private void rightToolbarAutoHide(){

        // The scroll buttons set mScrolling. Each check either hides the toolbar or clears the
        // flag and waits another 3000 ms, so hiding comes one full idle period after the last
        // scroll. For example, a scroll press at 1 s is seen by the check at 3 s, and the toolbar
        // hides at the 6 s check if nothing else was pressed.
        mHandler.postDelayed(() -> {

            if (!mScrolling) {
                mRightToolbar.startAnimation(mRightToRight);
            } else {

                mScrolling = false;
                rightToolbarAutoHide();
            }
        }, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case SAVE_SCREENSHOTS_REQUEST_CODE:

                // An interrupted request can deliver an empty grantResults, so the length is
                // checked first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // On a grant, the dialog and request run from a task posted 100 ms later, not
                    // inside this callback.
                    mHandler.postDelayed(() -> {

                        DialogProgressFragment.newInstance(getString(R.string.getSnapshotText),
                                getString(R.string.pleaseWaitText), false).show(
                                    getChildFragmentManager(), "progress_dialog");
                        mHostSession.getScreenshot();
                    }, 100);
                }
                break;

            case AUDIO_RECORD_REQUEST_CODE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mHandler.postDelayed(() -> {

                        // The fragment may have been detached during the 100 ms delay.
                        if (isAdded()) {
                            DialogMicrophonesFragment.newInstance().show(getChildFragmentManager(), "microphones_dialog");
                        }
                    }, 100);
                }
                break;
        }
    }

    /**
     * Writes the PNG bytes to Pictures/GPP Remote Viewer/Screenshots/<host name>. mkdirs also
     * succeeds in effect when the folder already exists.
     */
    private void saveScreenshot(final byte[] png){

        try {

            final File filePath = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + "/GPP Remote Viewer/Screenshots/" + mHostSession.getHost().getName());
            filePath.mkdirs();

            // Names resolve to the second, so a second shot taken in the same second writes the
            // same file and replaces the first.
            final DateFormat df = new SimpleDateFormat("MM-dd-yy HH-mm-ss");
            final Calendar calendar = Calendar.getInstance();
            final File screenshot = new File(filePath, df.format(calendar.getTime()) + ".png");
            final FileOutputStream fos = (new FileOutputStream(screenshot));
            try {
                fos.write(png);
            } finally {
                fos.close();
            }
            // Toasts go through mHandler, which runs them on the thread that created this
            // fragment.
            mHandler.post(() -> Toast.makeText(getContext(), R.string.getScreenShotSavedText, Toast.LENGTH_SHORT).show());

        } catch (Exception e) {

            e.printStackTrace();
            mHandler.post(() -> Toast.makeText(getContext(), R.string.getSnapshotNotSavedText, Toast.LENGTH_SHORT).show());
        }

        // Reached after success or failure, so the progress dialog from the screenshot button
        // always closes.
        DialogProgressFragment.dismiss(getChildFragmentManager());
    }

    @Override
    public void selectScreen(final int screenIndex) {

        // The loading dialog stays until the first full frame of the new screen. The view is reset
        // and polling restarts with the new index.
        DialogProgressFragment.newInstance(getString(R.string.screenLoadText), getString(R.string.pleaseWaitText), false).show(
            getChildFragmentManager(), "progress_dialog");
        mScreenIndex = screenIndex;
        mDesktop.resetScreen();
        mHostSession.stopCheckScreenRegion();
        mHostSession.startCheckScreenRegion(mScreenIndex);
    }

    @Override
    public void selectWebCam(int index) {

        mCurrentWebCamIndex = index;
        mDesktop.showWebCam(index);
        mWebCamButton.setImageResource(R.drawable.webcam_on);
        mWebCamEnabled = true;
    }

    @Override
    public void selectMic(int deviceInIndex, boolean micOut) {

        // The incoming stream always starts. The outgoing stream starts only when micOut is set.
        if (micOut){

            mHostSession.startMicrophoneStreamOut();
            mAudioStreamOutEnabled = true;
        }
        mCurrentAudioStreamInIndex = deviceInIndex;
        mAudioStreamInEnabled = true;
        mHostSession.startMicrophoneStreamIn(deviceInIndex);
        mMicrophoneButton.setImageResource(R.drawable.microphone_on);
    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onReceiveMessage(Message message) {

        if (isAdded()) {

            final Fragment fragment = getChildFragmentManager().findFragmentByTag("messages_dialog");
            // A new messages dialog opens only if none is showing, so a burst of messages does not
            // stack dialogs.
            if (fragment == null || !fragment.isAdded()) {
                DialogMessagesFragment.newInstance().show(getChildFragmentManager(), "messages_dialog");
            }
        }
    }

    @Override
    public void onScreenshot(final byte[] png) {

        saveScreenshot(png);
    }

    @Override
    public void onDisconnect() {

        // The activity is only available while the fragment is attached.
        if (isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public void onUnableToConnect() {

    }

    @Override
    public void onFullScreen(Bitmap screen) {

        if (isAdded()) {

            // Collection is requested before a full-screen bitmap is drawn.
            System.gc();
            Runtime.getRuntime().gc();
            DialogProgressFragment.dismiss(getChildFragmentManager());
            mDesktop.drawFullScreen(screen);
            // Quality is sent again after every full frame.
            mHostSession.setRegionsFramesQuality(mFramesQuality);
        }
    }

    @Override
    public void onScreenRegion(Bitmap region, Point point) {

        if (isAdded()) {
            mDesktop.drawRegion(region, point);
        }
    }
}
