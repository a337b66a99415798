/*
 * A dialog for adding a host to the hub account, or for editing one when mHost is non-null.
 * onCreateDialog picks the mode from mHost. Add mode takes a login, password and comment, and
 * disables Remove. Edit mode shows the host's name and description, locks login and password, and
 * offers the online-notify box only for an offline host. onClick sends both buttons to HubSession
 * calls and dismisses the dialog once the request is sent.
 */
package gpp.remote.viewer.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.models.Host;
import gpp.remote.viewer.core.sessions.HubSession;

public class DialogAddHostFragment extends DialogFragment implements View.OnClickListener {

	private Button accountNewBtn = null;
	private Button accountRemoveBtn = null;

	private EditText accountLoginTxt = null;
	private EditText accountPasswordTxt = null;
	private EditText accountCommentTxt = null;

	private CheckBox notifyOnline = null;

	private HubSession mHubSession = HubSession.getInstance();
	private Host mHost = null;

	public static DialogAddHostFragment newInstance() {
		return new DialogAddHostFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Pass null as the parent view because its going in the dialog layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_connection, null);

		accountNewBtn = v.findViewById(R.id.accountNewBtn);
		accountNewBtn.setOnClickListener(this);
		accountRemoveBtn = v.findViewById(R.id.accountRemoveBtn);
		accountRemoveBtn.setOnClickListener(this);

		accountLoginTxt = v.findViewById(R.id.accountLoginTxt);
		accountPasswordTxt = v.findViewById(R.id.accountPasswordTxt);
		accountCommentTxt = v.findViewById(R.id.accountCommentTxt);

		notifyOnline = v.findViewById(R.id.notifyOnline);

		// In edit mode the password field shows a fixed mask rather than a stored password, and it
		// is disabled, so only the description can change.
		if (mHost != null) {
			accountNewBtn.setText(R.string.editText);
			accountRemoveBtn.setEnabled(true);
			accountLoginTxt.setText(mHost.getName());
			accountLoginTxt.setEnabled(false);
			accountPasswordTxt.setText("******");
			accountPasswordTxt.setEnabled(false);
			accountCommentTxt.setText(mHost.getDescription());
			if (!mHost.isOnline()) {
				notifyOnline.setVisibility(View.VISIBLE);
				notifyOnline.setChecked(mHost.isNotify());
				// The checked value itself is not sent: each change of the box makes one
				// setHostOnlineNotify request for the host.
				notifyOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mHubSession.setHostOnlineNotify(mHost.getHostId());
					}
				});

			}
		} else {
			accountNewBtn.setText(R.string.addText);
			accountRemoveBtn.setEnabled(false);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(v);
		if (mHost == null)
			builder.setTitle(R.string.newConnText);
		else
			builder.setTitle(R.string.editAccTitleText);
		builder.setInverseBackgroundForced(true);

		return builder.create();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Remove is enabled only when mHost is non-null, so mHost is set by the time this branch
		// runs.
		case R.id.accountRemoveBtn:
			mHubSession.removeHost(mHost.getHostId());
			dismiss();
			break;
		case R.id.accountNewBtn:
			if (mHost == null) {
				// An empty login or password shows a toast and breaks before dismiss, so the
				// dialog stays open for correction. The comment may be empty.
				if (accountLoginTxt.length() == 0 || accountPasswordTxt.length() == 0) {
					Toast.makeText(getActivity(), R.string.wrongDataText, Toast.LENGTH_SHORT).show();
					break;
				}
				mHubSession.addHost(accountLoginTxt.getText().toString(), accountPasswordTxt.getText().toString(),
						accountCommentTxt.getText().toString());
				dismiss();
			} else {
				// In edit mode only the comment text is sent, as the host's new description.
				mHubSession.editHost(mHost.getHostId(), accountCommentTxt.getText().toString());
				dismiss();
			}
			break;
		}
	}
}
