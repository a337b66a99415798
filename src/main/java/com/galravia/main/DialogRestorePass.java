/*
 * Asks for a login and an email and requests a password reset through the application's shared hub
 * session. onCreate fetches the session before onCreateDialog builds the form. The restore button
 * checks that both fields are non-blank, sends the request and dismisses at once without waiting
 * for a reply. Cancelling the dialog instead ends the session with killSession.
 */
package com.galravia.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galravia.core.HubSession;

import gpp.remote.control.R;

public class DialogRestorePass extends DialogFragment implements View.OnClickListener {

	private HubSession mHubSession = null;

	static DialogRestorePass newInstance() {
		return new DialogRestorePass();
	}
	private EditText loginTxt = null;
	private EditText emailTxt = null;
	private Button restoreBtn = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Pass null as the parent view because its going in the dialog layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_restore_pass, null);

		loginTxt = (EditText) v.findViewById(R.id.login);
		emailTxt = (EditText) v.findViewById(R.id.email);

		restoreBtn = (Button) v.findViewById(R.id.restoreBtn);
		restoreBtn.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v)
				.setTitle(R.string.restorePassText).setInverseBackgroundForced(true);

		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NORMAL, theme = 0;
		setStyle(style, theme);
		setCancelable(true);
		mHubSession = ((ThisApplication) getActivity().getApplication()).getCurrentHubSession();
	}

	private boolean validateData() {
		boolean valid = false;
		// Login is checked first, so with both fields blank only the login toast appears;
		// whitespace-only input counts as blank, but the untrimmed text is what gets sent.
		if (loginTxt.getText().toString().trim().length() == 0)
			Toast.makeText(getActivity(), R.string.loginEmpyText, Toast.LENGTH_SHORT).show();
		else if (emailTxt.getText().toString().trim().length() == 0)
			Toast.makeText(getActivity(), R.string.emailEmpyText, Toast.LENGTH_SHORT).show();
		else
			valid = true;
		return valid;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The dismiss that follows a reset request does not reach this method, so only a user
		// cancel drops the session.
		mHubSession.killSession();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.restoreBtn:
			if (validateData()) {
				mHubSession.resetPassword(loginTxt.getText().toString(), emailTxt.getText().toString());
				// Closes right after sending and leaves the outcome to the session.
				dismiss();
			}
			break;
		}
	}

}
