package gpp.remote.viewer.services.webcams;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Message;
import gpp.remote.viewer.core.models.Service;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.core.sessions.HostSession.OnHostSessionListener;
import gpp.remote.viewer.core.sessions.HostSession.OnMessagesListener;
import gpp.remote.viewer.core.sessions.HostSession.OnWebCamFrameListener;
import gpp.remote.viewer.core.sessions.HostSession.OnWebCamsListener;
import gpp.remote.viewer.services.desktop.DialogMessagesFragment;
import gpp.remote.viewer.services.microphone.DialogMicrophonesFragment;
import gpp.remote.viewer.services.microphone.DialogMicrophonesFragment.OnDialogMicsListener;
import gpp.remote.viewer.services.webcams.DialogWebCamsFragment.OnSelectedWebCamsListener;
import gpp.remote.viewer.services.webcams.WebCamView.WebCam;
import gpp.remote.viewer.services.webcams.WebCamView.WebCamViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Full-screen viewer for the webcams of the current host session. Each shown camera keeps its own
 * frame loop: the activity asks for one frame and, when it arrives, asks for the next.
 */
public class ActivityWebCam extends AppCompatActivity implements
        OnHostSessionListener,
        OnSelectedWebCamsListener,
        OnDialogMicsListener,
        OnMessagesListener,
        OnWebCamFrameListener {
    private Handler mHandler = new Handler();
    private boolean mClose = false;
    private ImageButton mWebcamBtn = null;
    private ImageButton mMicBtn = null;
    private ImageButton mMessangerBtn = null;
    private ImageButton mSnapshotBtn = null;
    private WebCamView mWebCamView = null;
    private HostSession mHostSession = null;
    private boolean mMicIsOn = false;
    private int mCamIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_webcam);

        mHostSession = HostSession.getInstance();
        // Without a connected session there is nothing to show. Returning here means none of the
        // listeners below are registered.
        if (!mHostSession.isConnected()) {
            finish();
            return;
        }
        mHostSession.addOnHostSessionListeners(this);
        mHostSession.addOnMessagesListeners(this);
        mHostSession.addOnWebCamFrameListeners(this);

        mWebCamView = findViewById(R.id.webCamView);
        mWebCamView.setOnWebCamViewListener(new WebCamViewListener() {
            @Override
            public void onWebCamClose(int index) {
                mHostSession.stopWebCam(index);
            }

            @Override
            public void onDoubleTap(final int index) {
                // Kept for onRequestPermissionsResult, which arrives later and has no index of its
                // own.
                mCamIndex = index;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and up, the snapshot is taken only once the storage permission is
                    // granted. Older versions grant it at install, so the frame is saved at once.
                    requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, SAVE_FRAME_REQUEST_CODE);
                } else {
                    shootSound();
                    // PNG encoding and file writes stay off the UI thread. saveSnapshot posts its
                    // own toasts back to it.
                    new Thread(new Runnable() {
                        public void run() {
                            saveSnapshot(mWebCamView.getWebCams().get(index).getFrame());
                        }
                    }).start();
                }
            }
        });

        mWebcamBtn = findViewById(R.id.webcamBtn);
        mWebcamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = DialogWebCamsFragment.newInstance();
                newFragment.show(getSupportFragmentManager(), "webcams_dialog");
            }
        });

        // The microphone button is shown and wired only when the host offers Voice. Otherwise
        // mMicBtn stays null.
        if (mHostSession.getHost().getServices().contains(Service.Voice)) {
            mMicBtn = findViewById(R.id.microphoneBtn);
            mMicBtn.setVisibility(View.VISIBLE);
            mMicBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning the microphone off happens right away. Turning it on goes through
                    // device choice, and the state flips to on only in selectMic.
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
        }

        if (mHostSession.getHost().getServices().contains(Service.Messenger)) {
            mMessangerBtn = findViewById(R.id.messangerBtn);
            mMessangerBtn.setVisibility(View.VISIBLE);
            mMessangerBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment newFragment = DialogMessagesFragment.newInstance();
                    newFragment.show(getSupportFragmentManager(), "messages_dialog");
                }
            });
        }

        mSnapshotBtn = findViewById(R.id.snapshotBtn);
        mSnapshotBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(ActivityWebCam.this, "Use double tap on image for snapshot!", Toast.LENGTH_SHORT).show();
            }
        });

        mHostSession.addOnWebCamsListeners(new OnWebCamsListener() {
            @Override
            public void onWebCams(ArrayList<String> webcams) {
                // Only the first list is this screen's: later lists are the dialog's.
                mHandler.post(() -> mHostSession.removeOnWebCamsListeners(this));
                // With exactly one camera it starts at index 0 without asking. With zero or
                // several, the dialog opens, and it shows its own empty state for zero.
                if (webcams.size() == 1) {
                    mWebCamView.addWebCam(0);
                    mHostSession.startWebCam(0);
                    mHostSession.getWebCamFrame(0);
                } else {
                    DialogFragment newFragment = DialogWebCamsFragment.newInstance();
                    newFragment.show(getSupportFragmentManager(), "webcams_dialog");
                }
            }
        });
        mHostSession.getWebCamsList();
    }

    @Override
    public void onReceiveMessage(Message message) {
        // The session has already added the message to its list, which the dialog shows.
        DialogFragment newFragment = DialogMessagesFragment.newInstance();
        newFragment.show(getSupportFragmentManager(), "messages_dialog");
        Ringtone r = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        r.play();
    }

    @Override
    public void selectWebCam(int index) {
        // A camera already in the view is ignored. This keeps a repeated selection from starting a
        // second stream and a second frame loop for the same index.
        boolean contains = false;
        for (WebCam element : mWebCamView.getWebCams()) {
            if (index == element.getIndex()) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            mWebCamView.addWebCam(index);
            mHostSession.startWebCam(index);
            mHostSession.getWebCamFrame(index);
        }
    }

    @Override
    public void selectMic(int devIndex, boolean micOut) {
        mHostSession.startMicrophoneStreamIn(devIndex);
        mMicBtn.setImageResource(R.drawable.microphone_on);
        mMicIsOn = true;
    }

    public void shootSound() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // At notification volume 0 the click sound is skipped, so a silenced device stays silent.
        if (volume != 0) {
            MediaPlayer shootMP = null;

            if (shootMP == null)
                shootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

            // MediaPlayer.create returns null when the sound file cannot be loaded. In that case
            // no sound plays.
            if (shootMP != null) {
                shootMP.setOnCompletionListener(MediaPlayer::release);
                shootMP.start();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case SAVE_FRAME_REQUEST_CODE:
                // A denied or cancelled request leaves an empty grantResults or a denial, and then
                // nothing is saved. On grant, the sound and the save start 100 ms later on the
                // main handler.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            shootSound();
                            new Thread(new Runnable() {
                                public void run() {
                                    saveSnapshot(mWebCamView.getWebCams().get(mCamIndex).getFrame());
                                }
                            }).start();
                        }
                    }, 100);
                }
                break;
        }
    }

    /**
     * Runs on a worker thread and writes Pictures/GPP Remote/Snapshots/<host
     * name>/<timestamp>.png. The name has one-second resolution, so two snapshots within the same
     * second share a file and the later one overwrites it.
     */
    public void saveSnapshot(Bitmap frame) {
        try {
            File screenShotsDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_PICTURES + "/GPP Remote/Snapshots/" + mHostSession.getHost().getName());
            // The mkdirs result is not checked. If the directory still does not exist, the
            // FileOutputStream constructor throws and the catch reports failure.
            screenShotsDirectory.mkdirs();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd HH_mm_ss");
            Calendar cal = Calendar.getInstance();
            File outputFile = new File(screenShotsDirectory, dateFormat.format(cal.getTime()) + ".png");
            FileOutputStream out = new FileOutputStream(outputFile);
            try {
                // The quality argument has no effect for lossless PNG.
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // Registers the saved image with the media store so gallery apps can list it.
            MediaScannerConnection.scanFile(this, new String[] { outputFile.getAbsolutePath() }, null, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityWebCam.this, R.string.getSnapshotSavedText, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Any failure, such as missing storage, permission or an encode error, ends in the
            // "not saved" toast.
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityWebCam.this, R.string.getSnapshotNotSavedText, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mClose) {
                super.onKeyDown(keyCode, event);
            } else {
                Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
                mClose = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // The session is closed only when the activity is really finishing, not when it is
        // recreated on a configuration change.
        if (isFinishing()) {
            if (mHostSession != null) {
                mHostSession.closeSession();
            }
        }
        if (mHostSession != null) {
            mHostSession.removeOnHostSessionListeners(this);
            mHostSession.removeOnMessagesListeners(this);
            mHostSession.removeOnWebCamFrameListeners(this);
        }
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
        // Finishing here leads to onDestroy with isFinishing() true, which closes the session.
        finish();
    }

    /**
     * Matched in onRequestPermissionsResult to pick out the snapshot permission request.
     */
    private static final int SAVE_FRAME_REQUEST_CODE = 18;

    @Override
    public void onWebCamFrame(Bitmap frame, int index) {
        // Stores the frame and requests the next one for the same index. A frame whose index is no
        // longer in the view is dropped and not re-requested, and that ends its loop.
        for (WebCam element : mWebCamView.getWebCams()) {
            if (index == element.getIndex()) {
                element.setFrame(frame);
                mHostSession.getWebCamFrame(index);
            }
        }
    }
}
