/*
 * Collects a new account's login, password and email, checks them locally, then asks the hub
 * session to register the account and waits for its callbacks. A click on the sign-up button runs
 * validateData. If that passes, signUp shows a progress dialog and sends the request with the
 * password hashed. The fragment listens to the session only between onStart and onStop. Every
 * outcome callback closes the dialog: success hands the credentials back to the activity and
 * finishes it, while a refusal shows the error text in a toast.
 */
package gpp.remote.viewer.authenticate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.packets.protocol.ErrorCodes;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.core.sessions.Session;
import gpp.remote.viewer.main.DialogProgressFragment;
import gpp.remote.viewer.utils.Utils;

/**
 * The sign-up form, hosted by SignUpActivity. On success the activity returns the new account's
 * email and password as the extras SignUpActivity.LOGIN and SignUpActivity.PASSWORD.
 */
public class SignUpFragment extends Fragment implements HubSession.OnSignUpListener, HubSession.OnConnectionListener, Session.OnErrorsListener, View.OnClickListener {

    /**
     * Obtained from HubSession.getInstance() in onCreateView. This fragment only adds and removes
     * its own listeners on it and sends the sign-up request through it.
     */
    private HubSession mHubSession = null;

    private Button mSignUpBtn = null;
    private EditText mLoginTxt = null;
    private EditText mPassTxt = null;
    private EditText mConfirmPassTxt = null;
    private EditText mEmailTxt = null;
    private EditText mConfirmEmailTxt = null;

    /**
     * The progress dialog of a pending sign-up, or null when none is showing. Each callback that
     * ends the request dismisses it and sets it back to null, so a second callback for the same
     * request does nothing to it.
     */
    private DialogProgressFragment mSingUpDialog = null;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);

        mLoginTxt = v.findViewById(R.id.login);
        mPassTxt = v.findViewById(R.id.password);
        mConfirmPassTxt = v.findViewById(R.id.confirmPassword);
        mEmailTxt = v.findViewById(R.id.email);
        mConfirmEmailTxt = v.findViewById(R.id.confirmEmail);

        mSignUpBtn = v.findViewById(R.id.btnSignUp);
        mSignUpBtn.setOnClickListener(this);

        mHubSession = HubSession.getInstance();
        
        // After a configuration change the child fragment manager restores a dialog that was
        // showing, so it is looked up again by its tag; without this the later callbacks would
        // find the field null and leave the dialog on screen.
        if(savedInstanceState != null){
            mSingUpDialog = (DialogProgressFragment) getChildFragmentManager().findFragmentByTag(DialogProgressFragment.TAG);
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so replies that arrive while the fragment is
        // stopped are not delivered to it.
        mHubSession.addOnConnectionListener(this);
        mHubSession.addOnSignUpListener(this);
        mHubSession.addOnErrorsListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        mHubSession.removeOnConnectionListener(this);
        mHubSession.removeOnSignUpListener(this);
        mHubSession.removeOnErrorsListener(this);
    }

    /**
     * The dialog is shown under DialogProgressFragment.TAG, the tag onCreateView searches for.
     * HubSession.signUp takes the email first, then the MD5 of the password, then the login, so
     * only the hash leaves the device.
     */
    private void signUp(final String login, String password, final String email){
        mSingUpDialog = DialogProgressFragment.newInstance(getString(R.string.signUpProgressText), getString(R.string.pleaseWaitText), false);
        mSingUpDialog.show(getChildFragmentManager(), DialogProgressFragment.TAG);
        
        mHubSession.signUp(email, Utils.MD5(password), login);
    }

    /**
     * Accepts only when both strings are at least 6 characters long and equal. For example,
     * "secret1" with "secret1" passes, "abc12" with "abc12" fails on length, and "secret1" with
     * "secret2" fails on equality.
     */
    public boolean checkPass(String password, String confirm)
    {
        if (confirm.length() == 0) return false;
        if (confirm.length() < 6) return false;
        if (password.length() == 0) return false;
        if (password.length() < 6) return false;
        if (!password.equals(confirm)) return false;
        return true;
    }

    /**
     * Checks the fields in a fixed order and toasts only the first failure: blank login, empty
     * password, short or unmatched password, blank email, unmatched email. The login and email are
     * trimmed only for the blank test. The password is never trimmed, so spaces count toward its 6
     * characters. The email comparison is exact, so letter case must match.
     */
    private boolean validateData(){
        if(mLoginTxt.getText().toString().trim().length() == 0)
            Toast.makeText(getContext(), R.string.loginEmpyText, Toast.LENGTH_SHORT).show();
        else if(mPassTxt.getText().toString().length() == 0)
            Toast.makeText(getContext(), R.string.passwordEmpyText, Toast.LENGTH_SHORT).show();
        else if(!checkPass(mPassTxt.getText().toString(), mConfirmPassTxt.getText().toString()))
            Toast.makeText(getContext(), R.string.passwordNotMatchText, Toast.LENGTH_SHORT).show();
        else if(mEmailTxt.getText().toString().trim().length() == 0)
            Toast.makeText(getContext(), R.string.emailEmpyText, Toast.LENGTH_SHORT).show();
        else if(!mEmailTxt.getText().toString().equals(mConfirmEmailTxt.getText().toString()))
            Toast.makeText(getContext(), R.string.emailNotMatchText, Toast.LENGTH_SHORT).show();
        else return true;

        return false;
    }

    @Override
    public void onSignUpStarted() {
    }

    @Override
    public void onSignUpSucceeded(boolean activation) {
        if(mSingUpDialog != null) {
            mSingUpDialog.dismiss();
            mSingUpDialog = null;
        }

        // The sign-in form signs in with the email, so the email goes back as the login.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SignUpActivity.LOGIN, mEmailTxt.getText().toString());
        // validateData has already required this field to equal the password field, so the plain
        // password goes back rather than the hash that was sent.
        resultIntent.putExtra(SignUpActivity.PASSWORD, mConfirmPassTxt.getText().toString());
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button has this fragment as its click listener, set in onCreateView.
        switch(v.getId()){
            case R.id.btnSignUp:
                if(validateData()){
                    signUp(mLoginTxt.getText().toString(), mPassTxt.getText().toString(), mEmailTxt.getText().toString());
                }
        }
    }

    @Override
    public void onDisconnected() {
        // A dropped connection ends the pending request, so the dialog closes without any message.
        if(mSingUpDialog != null) {
            mSingUpDialog.dismiss();
            mSingUpDialog = null;
        }
    }

    @Override
    public void onUnableToConnect() {
        if(mSingUpDialog != null) {
            mSingUpDialog.dismiss();
            mSingUpDialog = null;
        }
    }

    /**
     * The hub refuses a sign-up with an error (for example an email already registered).
     */
    @Override
    public void onErrorCode(int code) {
        // Called only to close the dialog, before the text for the code is shown.
        onUnableToConnect();
        Toast.makeText(getContext(), ErrorCodes.getErrorText(code), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onErrorMessage(String message) {
        onUnableToConnect();
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
