/*
 * Gives a media-player remote screen: each button tap becomes one or more Windows virtual-key
 * events sent through the application's current HostSession. The activity takes that session in
 * onCreate and closes it only when the activity finishes for good. A disconnect reported by the
 * session finishes the screen. Leaving with the back key takes two presses: the first shows a hint
 * and sets mClose, and any later button tap clears it again.
 */
package com.galravia.media;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galravia.core.HostSession;
import com.galravia.core.WinKeyCodes;
import com.galravia.main.GalraViaApplication;

import gpp.remote.control.R;

public class ActivityMedia extends AppCompatActivity implements HostSession.OnDisconnectListener, View.OnClickListener {

    /**
     * True once a back press has shown the exit hint, so the next back press is passed on to the
     * default handling; cleared by every button tap in onClick.
     */
    private boolean mClose = false;
    private HostSession mHostSession = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);

        getSupportActionBar().setTitle(R.string.wmpControlText);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mHostSession = ((GalraViaApplication) getApplication()).getCurrentHostSession();
        // Without a session there is nothing to control, so the screen closes at once; the return
        // skips the listener and button setup below, which would call into a null session.
        if(mHostSession == null){
            finish();
            return;
        }

        mHostSession.setOnDisconnectListener(this);

        // All nine buttons share this activity as listener, and onClick tells them apart by view
        // id.
        ImageButton playNow = (ImageButton) findViewById(R.id.playNowBtn);
        playNow.setOnClickListener(this);
        ImageButton nextPlayBtn = (ImageButton) findViewById(R.id.nextPlayBtn);
        nextPlayBtn.setOnClickListener(this);
        ImageButton previousPlayBtn = (ImageButton) findViewById(R.id.previousPlayBtn);
        previousPlayBtn.setOnClickListener(this);
        ImageButton stopBtn = (ImageButton) findViewById(R.id.stopBtn);
        stopBtn.setOnClickListener(this);
        ImageButton pauseBtn = (ImageButton) findViewById(R.id.pauseBtn);
        pauseBtn.setOnClickListener(this);
        ImageButton volumeDownBtn = (ImageButton) findViewById(R.id.volumeDownBtn);
        volumeDownBtn.setOnClickListener(this);
        ImageButton volumeUpBtn = (ImageButton) findViewById(R.id.volumeUpBtn);
        volumeUpBtn.setOnClickListener(this);
        ImageButton muteBtn = (ImageButton) findViewById(R.id.muteBtn);
        muteBtn.setOnClickListener(this);
        ImageButton fullScreenBtn = (ImageButton) findViewById(R.id.fullScreenBtn);
        fullScreenBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.volumeUpBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_VOLUME_UP);
                break;
            case R.id.stopBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_STOP);
                break;
            // Alt+Enter: Alt goes down before Enter is pressed and comes up only after it, so the
            // host sees the combination and not a bare Enter.
            case R.id.fullScreenBtn:
                mHostSession.sendKeyModDown(WinKeyCodes.MOD_ALT);
                mHostSession.sendKeyPress(WinKeyCodes.VK_RETURN);
                mHostSession.sendKeyModUp(WinKeyCodes.MOD_ALT);
                break;
            case R.id.previousPlayBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_PREV_TRACK);
                break;
            // Play and pause both send the same play/pause toggle key, so either button flips
            // whatever state the host player is in.
            case R.id.playNowBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_PLAY_PAUSE);
                break;
            case R.id.nextPlayBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_NEXT_TRACK);
                break;
            case R.id.volumeDownBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_VOLUME_DOWN);
                break;
            case R.id.pauseBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_MEDIA_PLAY_PAUSE);
                break;
            case R.id.muteBtn:
                mHostSession.sendKeyPress(WinKeyCodes.VK_VOLUME_MUTE);
                break;
        }
        // A tap disarms a pending back-to-exit, so the hint must be shown again before back takes
        // effect.
        mClose = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        // Every item is reported as handled; only the home arrow acts, and it finishes the screen.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // The first back press only shows the hint and arms mClose, and the second is passed to
        // the default back handling. Volume keys go to the default handler so the phone's own
        // volume still changes. Every other key returns true and is consumed here.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mClose)
                super.onKeyDown(keyCode, event);
            else{
                Toast.makeText(this, R.string.toExitPressText, Toast.LENGTH_SHORT).show();
                mClose = true;
            }
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is only being recreated, for example on rotation,
        // so the session survives that and is closed only when the screen really ends.
        if(isFinishing() && mHostSession != null)
            mHostSession.closeSession();

        super.onDestroy();
    }

    @Override
    public void onDisconnect() {
        // Finishing here leads to onDestroy with isFinishing true, which then closes the session.
        finish();
    }
}
