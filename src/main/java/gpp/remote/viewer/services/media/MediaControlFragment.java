/*
 * Turns button taps into key presses sent to the remote host through the HostSession, covering
 * playback, volume, mute and full screen. It listens for session events only while resumed. It
 * closes its activity when the session is not connected on resume or drops later.
 */
package gpp.remote.viewer.services.media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.utils.WinKeyCodes;

public class MediaControlFragment extends Fragment implements HostSession.OnHostSessionListener, View.OnClickListener {

    public static final String TAG = "media_control_fragment";

    private HostSession mHostSession = null;

    public static MediaControlFragment newInstance() {
        return new MediaControlFragment();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removed while paused so disconnect callbacks reach only a fragment in front; onResume
        // adds it back.
        if(mHostSession != null)
            mHostSession.removeOnHostSessionListeners(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // mHostSession is set in onCreate, which runs before onResume; if the connection was lost
        // while paused, the activity is closed instead of listening.
        if(mHostSession.isConnected())
            mHostSession.addOnHostSessionListeners(this);
        else
            getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHostSession = HostSession.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_media_control, container, false);

        root.findViewById(R.id.playNowBtn).setOnClickListener(this);
        root.findViewById(R.id.nextPlayBtn).setOnClickListener(this);
        root.findViewById(R.id.previousPlayBtn).setOnClickListener(this);
        root.findViewById(R.id.stopBtn).setOnClickListener(this);
        root.findViewById(R.id.pauseBtn).setOnClickListener(this);

        root.findViewById(R.id.volumeDownBtn).setOnClickListener(this);
        root.findViewById(R.id.volumeUpBtn).setOnClickListener(this);
        root.findViewById(R.id.muteBtn).setOnClickListener(this);

        root.findViewById(R.id.fullScreenBtn).setOnClickListener(this);

        return root;
    }

    /**
     * Connection start and failure need no action here; only a disconnect matters.
     */
    @Override
    public void onConnect() {

    }

    @Override
    public void onUnableToConnect() {

    }

    @Override
    public void onDisconnect() {
        // The callback may arrive after the fragment is detached, when getActivity would return
        // null.
        if(isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Play and pause share one toggle key, so both buttons send the same press.
            case R.id.playNowBtn:
            case R.id.pauseBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_PLAY_PAUSE);
                break;

            case R.id.stopBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_STOP);
                break;

            case R.id.nextPlayBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_NEXT_TRACK);
                break;

            case R.id.previousPlayBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_PREV_TRACK);
                break;

            case R.id.volumeDownBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_VOLUME_DOWN);
                break;

            case R.id.volumeUpBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_VOLUME_UP);
                break;

            case R.id.fullScreenBtn:
                // Alt is held around Enter to send an Alt+Enter chord; the order down, press, up
                // matters, as releasing Alt first would send a plain Enter.
                mHostSession.sendKeyModDown(WinKeyCodes.MOD_ALT);
                mHostSession.sendKeyPress(WinKeyCodes.VK_RETURN);
                mHostSession.sendKeyModUp(WinKeyCodes.MOD_ALT);
                break;

            case R.id.muteBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_VOLUME_MUTE);
                break;
        }
    }
}
