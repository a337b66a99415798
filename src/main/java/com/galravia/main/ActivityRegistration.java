/*
 * Collects a login, a password, its confirmation and an email for a new account, checks them
 * locally, and asks the application's shared hub session to register the user. onCreate sets this
 * activity as the session's sign-up and connection listener. A click on the sign-up button runs
 * validateData and, if it passes, signUp shows a blocking spinner and sends the request. onSignUp
 * closes the spinner, hands the login and password back to the caller with RESULT_OK and finishes;
 * onDisconnected and onError only close the spinner and leave the form open for another try.
 */
package com.galravia.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galravia.core.HubSession;

import gpp.remote.control.R;

public class ActivityRegistration extends FragmentActivity implements HubSession.OnSignUpListener,
		HubSession.OnHubConnectionListener, View.OnClickListener {

	private HubSession mHubSession = null;

	private Button mSignUpBtn = null;
	private EditText mLoginTxt = null;
	private EditText mPassTxt = null;
	private EditText mConfirmPassTxt = null;
	private EditText mEmailTxt = null;

	private ProgressDialog mSingUpDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		// The session comes from the application object, so the listeners set next are registered
		// on state that other screens share.
		mHubSession = ((ThisApplication) getApplication()).getCurrentHubSession();
		mHubSession.setHubConnectionListener(this);
		mHubSession.setSignUpListener(this);

		mLoginTxt = (EditText) findViewById(R.id.login);
		mPassTxt = (EditText) findViewById(R.id.password);
		mConfirmPassTxt = (EditText) findViewById(R.id.confirmPassword);
		mEmailTxt = (EditText) findViewById(R.id.email);

		mSignUpBtn = (Button) findViewById(R.id.btnSignUp);
		mSignUpBtn.setOnClickListener(this);
	}

	private void signUp(String login, String password, String email) {
		// The dialog cannot be cancelled, so it stays up until a session callback dismisses it.
		mSingUpDialog = new ProgressDialog(this);
		mSingUpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSingUpDialog.setTitle(R.string.pleaseWaitText);
		mSingUpDialog.setCancelable(false);
		mSingUpDialog.setMessage(getString(R.string.signUpProgressText));
		mSingUpDialog.show();
		// The password goes through HubSession.MD5Pass before it is sent, while the raw text stays
		// in the fields and is what onSignUp hands back.
		mHubSession.signUp(login, HubSession.MD5Pass(password), email);
	}

	/**
	 * Check for valid password: both at least 6 characters long and equal
	 */
	public boolean checkPass(String password, String confirm) {
		// Example: "abc12" has 5 characters and fails here, while "abc123" with an equal
		// confirmation passes all three checks.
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
		// Checks run in order and stop at the first failure, so each click shows at most one
		// toast; login and email are trimmed only for the emptiness test.
		if (mLoginTxt.getText().toString().trim().length() == 0)
			Toast.makeText(this, R.string.loginEmpyText, Toast.LENGTH_SHORT).show();
		else if (mPassTxt.getText().toString().length() == 0)
			Toast.makeText(this, R.string.passwordEmpyText, Toast.LENGTH_SHORT).show();
		else if (!checkPass(mPassTxt.getText().toString(), mConfirmPassTxt.getText().toString()))
			Toast.makeText(this, R.string.passwordNotMatchText, Toast.LENGTH_SHORT).show();
		else if (mEmailTxt.getText().toString().trim().length() == 0)
			Toast.makeText(this, R.string.emailEmpyText, Toast.LENGTH_SHORT).show();
		else
			valid = true;
		return valid;
	}

	// =================================================
	// Implementing OnSignUpListener interface
	@Override
	public void onSignUp() {
		// The null check and reset stop a later callback from dismissing a dialog that is already
		// gone.
		if (mSingUpDialog != null) {
			mSingUpDialog.dismiss();
			mSingUpDialog = null;
		}
		Intent resultIntent = new Intent();
		// The confirmation text is returned as the password; it equals the password field because
		// validateData required the two to match.
		resultIntent.putExtra("LOGIN_DATA", new String[] { mLoginTxt.getText().toString(),
				mConfirmPassTxt.getText().toString() });
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	// =================================================
	// Implementing OnClickListener
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSignUp:
			if (validateData()) {
				signUp(mLoginTxt.getText().toString(), mPassTxt.getText().toString(), mEmailTxt.getText().toString());
			}
			break;
		}
	}

	// =================================================
	// Implementing OnHubConnectionListener interface
	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
		if (mSingUpDialog != null) {
			mSingUpDialog.dismiss();
			mSingUpDialog = null;
		}
	}

	@Override
	public void onError() {
		if (mSingUpDialog != null) {
			mSingUpDialog.dismiss();
			mSingUpDialog = null;
		}
	}

}
