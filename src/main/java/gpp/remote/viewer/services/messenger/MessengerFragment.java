/*
 * Chat screen over the HostSession: shows the session's message list, sends typed text, and on
 * each incoming message refreshes the list, scrolls down when near the end and plays the
 * notification sound. Listeners are added once the activity exists and removed only in onDestroy,
 * so messages keep arriving while the fragment is paused. The activity is closed when the session
 * is not connected or drops.
 */
package gpp.remote.viewer.services.messenger;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Message;
import gpp.remote.viewer.core.sessions.HostSession;

public class MessengerFragment extends Fragment implements HostSession.OnMessagesListener, HostSession.OnHostSessionListener {

    public static final String TAG = "messenger_fragment";

    private HostSession mHostSession = null;
    private ListView mMessagesList = null;
    private ImageButton mSendMessage = null;
    private EditText mMessageText = null;

    private MessagesAdapter mMessagesAdapter = null;

    public static MessengerFragment newInstance() {
        return new MessengerFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mHostSession != null) {
            mHostSession.removeOnMessagesListeners(this);
            mHostSession.removeOnHostSessionListeners(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHostSession = HostSession.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCreateView has run by now, so mMessagesList exists; the adapter wraps the session's
        // own list, so each notify call redraws whatever the session holds.
        if(mHostSession.isConnected()) {
            mHostSession.addOnHostSessionListeners(this);
            mHostSession.addOnMessagesListeners(this);

            mMessagesAdapter = new MessagesAdapter(getActivity(), mHostSession.getMessages());
            mMessagesList.setAdapter(mMessagesAdapter);
        } else
            getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_messenger, container, false);

        mMessagesList = root.findViewById(R.id.messagesList);
        mMessageText = root.findViewById(R.id.messageText);
        mSendMessage = root.findViewById(R.id.sendMessage);

        mSendMessage.setOnClickListener(v -> {
            // Blank or whitespace-only text is not sent, while non-blank text is sent untrimmed.
            if(!mMessageText.getText().toString().trim().isEmpty()) {
                mHostSession.sendMessage(mMessageText.getText().toString());

                mMessageText.setText("");

                // Refreshes from the session's own list, so the sent message shows as soon as the
                // session has stored it.
                mMessagesAdapter.notifyDataSetChanged();
            }
        });

        return root;
    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onUnableToConnect() {

    }

    @Override
    public void onDisconnect() {
        if (isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public void onReceiveMessage(Message message) {
        // Guards against callbacks after detach, when getActivity would return null.
        if (isAdded()) {
            mMessagesAdapter.notifyDataSetChanged();

            // Scrolls only when the last visible row is within 13 of the end: 40 messages with row
            // 30 visible gives 10, so the list jumps to the end, while row 20 visible gives 20 and
            // leaves the user's scroll alone.
            if (mMessagesAdapter.getCount() - mMessagesList.getLastVisiblePosition() < 13) {
                mMessagesList.setSelection(mMessagesAdapter.getCount());
            }

            Ringtone notificationSound = RingtoneManager.
                    getRingtone(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationSound.play();
        }
    }
}
