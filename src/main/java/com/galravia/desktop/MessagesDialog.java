package com.galravia.desktop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.galravia.core.HostSession;
import com.galravia.main.GalraViaApplication;
import com.galravia.messenger.Message;
import com.galravia.messenger.MessagesAdapter;

import gpp.remote.control.R;

/**
 * While shown, this dialog receives the session's incoming messages instead of the hosting
 * activity, and hands them back when destroyed.
 */
public class MessagesDialog extends DialogFragment implements
		HostSession.OnMessagesListener {

	private HostSession mHostSession = null;
	private ListView mMessagesList = null;
	private Button mSendMesage = null;
	private EditText mMessageText = null;
	private MessagesAdapter mAdapter = null;

	public static MessagesDialog newInstance() {
		return new MessagesDialog();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The hosting activity must implement HostSession.OnMessagesListener, or this cast throws
		// ClassCastException.
		mHostSession.setOnMessagesListener((HostSession.OnMessagesListener) getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		mHostSession.setOnMessagesListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mHostSession = ((GalraViaApplication) getActivity().getApplication())
				.getCurrentHostSession();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View v = getActivity().getLayoutInflater().inflate(
				R.layout.activity_messenger, null);
		mMessageText = (EditText) v.findViewById(R.id.messageText);
		mSendMesage = (Button) v.findViewById(R.id.sendMessage);
		mSendMesage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The text is read twice before it is cleared below. Clearing it first would send
				// and list an empty message.
				mHostSession
						.sendMessage(mMessageText.getText().toString());
				mAdapter.getItems().add(
						new Message(mMessageText.getText().toString(), "You",
								Message.Type.Outbox));
				mMessageText.setText("");
				mAdapter.notifyDataSetChanged();
			}
		});

		mMessagesList = (ListView) v.findViewById(R.id.messagesList);
		mAdapter = new MessagesAdapter(getActivity(), mHostSession.getMessages());
		mMessagesList.setAdapter(mAdapter);

		return new AlertDialog.Builder(getActivity()).setView(v)
				.setTitle(R.string.messengerText)
				.setInverseBackgroundForced(true).create();
	}
	
	@Override
	public void onMessage(String message) {

		mHostSession
		.getMessages().add(
				new Message(message, mHostSession.getHost()
						.getDescription() == null ? mHostSession
						.getHost().getName() : mHostSession
						.getHost().getDescription(), Message.Type.Inbox));
		// The adapter exists only after onCreateDialog has run. Until then the message is still
		// kept in the session list.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		RingtoneManager.getRingtone(getActivity(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.play();
		
	}

	@Override
	public void onTyping() {


	}
}
