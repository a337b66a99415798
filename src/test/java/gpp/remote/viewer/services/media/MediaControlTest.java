/*
 * Checks MediaControlActivity against a connected host: each button click becomes key events that
 * the host records, in click order, and ending the session from the app side closes the screen.
 */
package gpp.remote.viewer.services.media;

import static org.junit.Assert.assertEquals;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.services.ConnectedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaControlTest extends ConnectedHost {

    /** Each button sends its media key (Windows VK codes); full screen sends Alt+Enter. */
    @Test
    public void buttonsSendTheirKeys() {
        MediaControlActivity activity = start(MediaControlActivity.class).get();
        int[] buttons = {R.id.playNowBtn, R.id.pauseBtn, R.id.stopBtn, R.id.nextPlayBtn, R.id.previousPlayBtn,
                R.id.volumeDownBtn, R.id.volumeUpBtn, R.id.muteBtn, R.id.fullScreenBtn};
        // Clicked in array order, so the recorded events follow the expected list; play and pause
        // both send 179.
        for (int button : buttons) activity.findViewById(button).performClick();
        List<String> expected = List.of("KeyPress 179", "KeyPress 179", "KeyPress 178", "KeyPress 176",
                "KeyPress 177", "KeyPress 174", "KeyPress 175", "KeyPress 173", "ModDown 1", "KeyPress 13", "ModUp 1");
        // Waits for the full count, then compares the exact list, so extra or out-of-order events
        // fail the test.
        StandIn.await(() -> mHost.getInputEvents().size() >= expected.size());
        assertEquals(expected, mHost.getInputEvents());
    }

    /** The screen closes when the host connection ends. */
    @Test
    public void closesWhenTheConnectionEnds() {
        MediaControlActivity activity = start(MediaControlActivity.class).get();
        mSession.closeSession();
        StandIn.await(activity::isFinishing);
    }
}
