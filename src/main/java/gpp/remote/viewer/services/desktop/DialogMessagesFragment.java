/*
 * Shows the host session's chat as a dialog. The message list comes from the session singleton,
 * and the text box sends through it. The fragment is a messages listener, so each incoming message
 * refreshes the list, may scroll it and plays the notification sound. onCreateDialog must have
 * created the views before onActivityCreated attaches the adapter.
 */
package gpp.remote.viewer.services.desktop;

import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Message;
import gpp.remote.viewer.core.sessions.HostSession;
import gpp.remote.viewer.services.messenger.MessagesAdapter;

public class DialogMessagesFragment extends DialogFragment implements HostSession.OnMessagesListener {

    public static final String TAG = "messages_dialog";

    private HostSession mHostSession = null;
    private ListView mMessagesList = null;
    private ImageButton mSendMessage = null;
    private EditText mMessageText = null;
    private MessagesAdapter mMessagesAdapter = null;

    public static DialogMessagesFragment newInstance() {
        return new DialogMessagesFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mHostSession != null)
            mHostSession.removeOnMessagesListeners(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHostSession = HostSession.getInstance();
        // Added once here and removed in onDestroy: onStart runs again each time the app returns.
        mHostSession.addOnMessagesListeners(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateDialog having run first, since mMessagesList is only set there; the
        // adapter reads the session's message list directly.
        mMessagesAdapter = new MessagesAdapter(getActivity(), mHostSession.getMessages());
        mMessagesList.setAdapter(mMessagesAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_messenger, null);
        mMessagesList = view.findViewById(R.id.messagesList);
        mMessageText = view.findViewById(R.id.messageText);
        mSendMessage = view.findViewById(R.id.sendMessage);

        mSendMessage.setOnClickListener(v -> {
            // Blank or whitespace-only input is ignored, but the untrimmed text is what gets sent.
            if(!mMessageText.getText().toString().trim().isEmpty()) {
                mHostSession.sendMessage(mMessageText.getText().toString());
                mMessageText.setText("");
                mMessagesAdapter.notifyDataSetChanged();
            }
        });

        builder.setView(view)
                .setTitle(R.string.messengerText);

        return builder.create();
    }

    @Override
    public void onReceiveMessage(Message message) {
        // Messages can arrive after the dialog is gone; isAdded skips the view and sound work
        // then.
        if (isAdded()) {
            // The refresh comes first so getCount includes the new message. For example, with 50
            // messages and row 40 last visible, 50 - 40 = 10 is under 13 and the list jumps to the
            // end; with row 30 last visible the gap is 20 and the position is kept.
            mMessagesAdapter.notifyDataSetChanged();

            // Scroll to the newest message only when the list is already near its end
            if (mMessagesAdapter.getCount() - mMessagesList.getLastVisiblePosition() < 13)
                mMessagesList.setSelection(mMessagesAdapter.getCount());

            // The default notification sound plays for every received message, whether or not the
            // list scrolled.
            RingtoneManager.getRingtone(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
        }
    }

    public static void dismiss(FragmentManager fragmentManager){
        // Does nothing when the given manager holds no fragment under TAG.
        DialogMessagesFragment prev = (DialogMessagesFragment) fragmentManager.findFragmentByTag(TAG);
        if (prev != null)
            prev.dismiss();
    }

}
