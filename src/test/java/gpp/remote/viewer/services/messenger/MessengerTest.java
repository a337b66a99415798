/*
 * Runs MessengerActivity against a connected host. Sending passes through the session to the host,
 * and the host's reply lands in the session's message list, which directly backs the screen's
 * adapter. An incoming message plays the default notification sound. The audio setup comes first,
 * because the sound only plays with the ring volume up and a playable source registered.
 */
package gpp.remote.viewer.services.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import gpp.remote.viewer.R;
import gpp.remote.viewer.StandIn;
import gpp.remote.viewer.core.models.Message;
import gpp.remote.viewer.services.ConnectedHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest extends ConnectedHost {

    /** Blank input is ignored; a message reaches the host, whose reply is listed with the notification sound. */
    @Test
    public void sendsAndReceivesTheSessionsConversation() {
        // A device whose default notification sound can be played, its ring volume up.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Registers a 500 ms media entry for the default notification URI so the shadow media
        // player can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, to count sound playbacks.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MessengerActivity activity = start(MessengerActivity.class).get();
        EditText text = activity.findViewById(R.id.messageText);
        ListView list = activity.findViewById(R.id.messagesList);
        // Whitespace only, which is not sent and adds no message to the session.
        text.setText("  ");
        activity.findViewById(R.id.sendMessage).performClick();
        assertTrue(mSession.getMessages().isEmpty());

        text.setText("hello host");
        activity.findViewById(R.id.sendMessage).performClick();
        // The input field is cleared once a message is sent.
        assertEquals("", text.getText().toString());
        // Two entries: the sent message and the host's reply.
        StandIn.await(() -> mSession.getMessages().size() == 2);
        assertEquals(List.of("hello host"), mHost.getReceivedMessages());
        Message reply = mSession.getMessages().get(1);
        assertEquals(Message.Type.Inbox, reply.getType());
        assertEquals("Received: hello host", reply.getMessage());
        // The list shows the session's own messages, the ones the desktop's messages dialog shows.
        assertSame(mSession.getMessages(), ((MessagesAdapter) list.getAdapter()).getItems());
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row for position 1.
        TextView shown = list.getAdapter().getView(1, null, list).findViewById(R.id.messageText);
        assertEquals("Received: hello host", shown.getText().toString());
        // Exactly one player was created, for the incoming reply, and it was started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
    }
}
