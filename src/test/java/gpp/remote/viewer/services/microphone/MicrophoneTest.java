package gpp.remote.viewer.services.microphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.CheckBox;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.services.ConnectedHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The microphone screen against the stand-in host office-pc (one microphone playing a tone). */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest extends ConnectedHost {
    private final AtomicInteger mPlayed = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> {
        for (byte b : data) if (b != 0) mPlayed.incrementAndGet();
    };

    @After
    public void releaseAudio() {
        mSession.stopMicrophoneStreamOut();
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void hearsAHostMicrophoneStopsItAndSendsThisDevicesVoice() {
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
        // This device's microphone: 20 ms reads of a constant signal.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        ActivityMicrophone activity = start(ActivityMicrophone.class).get();

        ((CheckBox) dialog(activity, "mic_dialog").findViewById(R.id.transmitVoice)).performClick();
        assertFalse(mSession.isMicrophoneStreamOut());
        answerPermission(activity, Manifest.permission.RECORD_AUDIO, true);
        assertTrue(mSession.isMicrophoneStreamOut());
        StandIn.await(() -> mServer.getHost("office-pc").getReceivedAudioFrames() >= 2);

        pickItem(activity, "mic_dialog", 1, 0);
        // The stand-in's tone (1600-byte frames) reaches the speaker.
        StandIn.await(() -> mPlayed.get() >= 3000);
        activity.findViewById(R.id.microphoneBtn).performClick();
        assertFalse(mSession.isMicrophoneStreamIn());
    }
}
