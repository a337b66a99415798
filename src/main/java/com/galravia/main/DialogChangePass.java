/*
 * Lets the user set a new password, typed twice, and sends it through the application's shared hub
 * session. onCreate fetches the session before onCreateDialog builds the form, so the click
 * handler can rely on it. A click checks the pair with checkPass and, if it passes, calls
 * changePassword while the dialog stays open. Cancelling the dialog ends the whole session with
 * killSession.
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

public class DialogChangePass extends DialogFragment implements View.OnClickListener {

	private HubSession mHubSession = null;

	static DialogChangePass newInstance() {
		return new DialogChangePass();
	}
	private EditText passwordTxt = null;
	private EditText confirmPasswordTxt = null;
	private Button changePassBtn = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Pass null as the parent view because its going in the dialog layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_change_pass, null);

		passwordTxt = (EditText) v.findViewById(R.id.password);
		confirmPasswordTxt = (EditText) v.findViewById(R.id.confirmPassword);

		changePassBtn = (Button) v.findViewById(R.id.changePassBtn);
		changePassBtn.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v)
				.setTitle(R.string.changePasswodText).setInverseBackgroundForced(true);

		return builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		mHubSession = ((ThisApplication) getActivity().getApplication()).getCurrentHubSession();
	}

	/**
	 * Check for valid password: both at least 6 characters long and equal
	 */
	public boolean checkPass(String password, String confirm) {
		// Both strings must have at least 6 characters and be equal; "secret1" with "secret2"
		// passes the length checks but fails equality.
		if (confirm.length() == 0 || confirm.length() < 6)
			return false;
		if (password.length() == 0 || password.length() < 6)
			return false;
		if (!password.equals(confirm))
			return false;
		return true;
	}

	private boolean validateData() {
		boolean valid = false;
		// Every failure, too short or mismatched, shows the same mismatch toast.
		if (!checkPass(passwordTxt.getText().toString(), confirmPasswordTxt.getText().toString()))
			Toast.makeText(getActivity(), R.string.passwordNotMatchText, Toast.LENGTH_SHORT).show();
		else
			valid = true;
		return valid;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Runs only when the dialog is cancelled, by back key or a touch outside as setCancelable
		// allows, and not on dismiss, so leaving this way drops the session.
		mHubSession.killSession();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changePassBtn:
			if (validateData())
				mHubSession.changePassword(passwordTxt.getText().toString());
			break;
		}
	}

}
