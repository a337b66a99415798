/*
 * Sign-in screen that sends the entered credentials through the shared HubSession and reacts to
 * its callbacks. It shows a progress dialog while signing in, snackbars for errors and inform
 * messages, and a new-password dialog when the server asks for one. Listeners are registered in
 * onResume and removed in onPause, so callbacks reach it only while it is resumed. On success it
 * updates the matching account's password, replaces an account with a different name, or creates
 * the first one through SignInActivity. A saved auto-sign-in flag plus a stored password lets
 * onResume sign in with no input.
 */
package gpp.remote.viewer.authenticate;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.packets.protocol.ErrorCodes;
import gpp.remote.viewer.core.packets.protocol.InformCodes;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.core.sessions.Session;
import gpp.remote.viewer.main.DialogProgressFragment;
import gpp.remote.viewer.main.HostListActivity;
import gpp.remote.viewer.main.ThisApp;
import gpp.remote.viewer.utils.Log;
import gpp.remote.viewer.utils.Utils;

import java.io.IOException;

public class SignInFragment extends Fragment implements Session.OnErrorsListener, Session.OnInformsListener, HubSession.OnSignInListener, HubSession.OnConnectionListener, HubSession.OnRestorePasswordListener {
    private static final String TAG = "SignInFragment";

    private AccountManager mAccountManager;

    private CheckBox mAutoSignIn;

    private TextView mForgotPassword;

    private HubSession mHubSession;

    private EditText mLogin;

    private EditText mPassword;

    /**
     * Holds the "autoSignIn" flag. It is written after each successful sign-in and read in
     * onResume.
     */
    private SharedPreferences mPreferences = null;

    private Button mSignInButton;

    private Button mSignUpButton;

    /**
     * The view every snackbar is anchored to.
     */
    private View rootView;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are fetched here because onCreateView and onResume, which both use them, run after
        // onCreate.
        this.mAccountManager = AccountManager.get(getContext());
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        this.mHubSession = HubSession.getInstance();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onResume() {
        super.onResume();
        Log.i("SignInFragment", "onResume");
        // Each registration here is paired with a removal in onPause. The singleton session
        // therefore drops this fragment whenever it leaves the foreground.
        this.mHubSession.addOnErrorsListener(this);
        this.mHubSession.addOnInformsListeners(this);
        this.mHubSession.addOnSignInListener(this);
        this.mHubSession.addOnConnectionListener(this);
        this.mHubSession.addOnRestorePasswordListener(this);
        if (ThisApp.isAccountExists()) {
            Account account = ThisApp.getCurrentAccount();
            // The login field is pre-filled with the existing account's name whether or not auto
            // sign-in follows.
            this.mLogin.setText(account.name);
            // A sign-in already under way (its progress dialog is restored after a rotation) is not started twice.
            if (this.mPreferences.getBoolean("autoSignIn", false) && !TextUtils.isEmpty(this.mAccountManager.getPassword(account))
                    && getChildFragmentManager().findFragmentByTag(DialogProgressFragment.TAG) == null) {
                // The box is ticked only when auto sign-in actually starts; otherwise it is left
                // as it is.
                this.mAutoSignIn.setChecked(true);
                // The password is also written into the field because onSignInSucceeded reads the
                // login and password back from the fields, not from the account.
                this.mPassword.setText(this.mAccountManager.getPassword(account));
                this.mHubSession.signIn(account.name, this.mAccountManager.getPassword(account), Utils.getUID(getContext()), Utils.getAppVersion(getContext()));
            }
        }
    }

    public void onPause() {
        super.onPause();
        Log.i("SignInFragment", "onPause");
        if (this.mHubSession != null) {
            this.mHubSession.removeOnSignInListener(this);
            this.mHubSession.removeOnConnectionListener(this);
            this.mHubSession.removeOnRestorePasswordListener(this);
            this.mHubSession.removeOnErrorsListener(this);
            this.mHubSession.removeOnInformsListeners(this);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_sign_in, container, false);
        this.mLogin = this.rootView.findViewById(R.id.login);
        this.mPassword = this.rootView.findViewById(R.id.password);
        this.mAutoSignIn = this.rootView.findViewById(R.id.autoSignIn);
        this.mSignInButton = this.rootView.findViewById(R.id.sign_in_button);
        // The request is sent only after local validation passes. The progress dialog comes later,
        // from onSignInStarted.
        this.mSignInButton.setOnClickListener(v -> {
            if (validateLoginAndPassword())
                this.mHubSession.signIn(this.mLogin.getText().toString(), this.mPassword.getText().toString(), Utils.getUID(getContext()), Utils.getAppVersion(getContext()));
        });
        this.mSignUpButton = this.rootView.findViewById(R.id.sign_up_button);
        // The result returns to onActivityResult carrying the new login and password.
        this.mSignUpButton.setOnClickListener(v -> startActivityForResult(new Intent(getContext(), SignUpActivity.class), SignUpActivity.REQUEST_CODE));
        this.mForgotPassword = this.rootView.findViewById(R.id.forgotPassword);
        // The literal tag must match DialogRestoreAccessFragment.TAG so its static dismiss can
        // find the dialog.
        this.mForgotPassword.setOnClickListener(v -> DialogRestoreAccessFragment.newInstance().show(getChildFragmentManager(), "restore_access_dialog"));
        return this.rootView;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful sign-up fills the fields; the user still has to press sign in. The
        // extras must use the keys named by SignUpActivity.LOGIN and PASSWORD.
        if (resultCode == Activity.RESULT_OK && requestCode == SignUpActivity.REQUEST_CODE) {
            this.mLogin.setText(data.getStringExtra("login"));
            this.mPassword.setText(data.getStringExtra("password"));
        }
    }

    /**
     * The login is checked after trimming but the password is not, so a password made only of
     * spaces passes. The login is checked first, so at most one field shows an error at a time.
     */
    private boolean validateLoginAndPassword() {
        String login = this.mLogin.getText().toString();
        String password = this.mPassword.getText().toString();
        if (TextUtils.isEmpty(login.trim())) {
            this.mLogin.setError(getContext().getText(R.string.loginEmpyText));
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            this.mPassword.setError(getContext().getText(R.string.passwordEmpyText));
            return false;
        }
        return true;
    }

    public void onErrorCode(int errorCode) {
        // Each callback repeats this check and skips all UI work while the fragment is not
        // attached to an activity.
        if (isAdded()) {
            // Any error ends the wait, so the progress dialog is closed before the message is
            // shown.
            DialogProgressFragment.dismiss(getChildFragmentManager());
            Snackbar.make(this.rootView, ErrorCodes.getErrorText(errorCode), Snackbar.LENGTH_SHORT).setActionTextColor(Color.WHITE).show();
        }
    }

    public void onErrorMessage(String message) {
        if (isAdded()) {
            DialogProgressFragment.dismiss(getChildFragmentManager());
            Snackbar.make(this.rootView, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    public void onDisconnected() {
        Log.i("SignInFragment", "onDisconnected");
        if (isAdded()) {
            // Both dialogs that need a live connection are closed. Unlike onUnableToConnect, no
            // message is shown.
            DialogProgressFragment.dismiss(getChildFragmentManager());
            DialogNewPasswordFragment.dismiss(getChildFragmentManager());
        }
    }

    public void onUnableToConnect() {
        if (isAdded()) {
            DialogProgressFragment.dismiss(getChildFragmentManager());
            DialogNewPasswordFragment.dismiss(getChildFragmentManager());
            Snackbar.make(this.rootView, getString(R.string.unableToConnText), Snackbar.LENGTH_SHORT).show();
        }
    }

    public void onEnterNewPassword() {
        if (isAdded()) {
            DialogProgressFragment.dismiss(getChildFragmentManager());
            // The progress dialog gives way to the password dialog. Its literal tag must match
            // DialogNewPasswordFragment.TAG for the dismiss calls above to find it.
            DialogNewPasswordFragment.newInstance().show(getChildFragmentManager(), "new_password_dialog");
        }
    }

    /**
     * The dialog is shown as a child of this fragment, which is what lets onResume find it after a
     * rotation.
     */
    public void onSignInStarted() {
        if (isAdded())
            DialogProgressFragment.newInstance(getContext().getString(R.string.signInProgressText), getContext().getString(R.string.pleaseWaitText), false).show(getChildFragmentManager(), "progress_dialog");
    }

    public void onSignInSucceeded() {
        if (isAdded()) {
            DialogProgressFragment.dismiss(getChildFragmentManager());
            // There are three outcomes. If the existing account has the entered login, only its
            // password is updated and the host list opens. If its login differs, it is removed and
            // a new account is created. If no account exists, one is created.
            if (ThisApp.isAccountExists()) {
                // Only the first account of the type is compared with the entered login.
                Account account = this.mAccountManager.getAccountsByType("com.galravia.account")[0];
                if (account.name.equals(this.mLogin.getText().toString())) {
                    // Storing the entered password keeps auto sign-in working after the password
                    // changes, for example after the new-password dialog.
                    this.mAccountManager.setPassword(account, this.mPassword.getText().toString());
                    startActivity(new Intent(getContext(), HostListActivity.class));
                    getActivity().finish();
                } else {
                    // Removal runs asynchronously through AccountManager, while signInSuccess adds
                    // the new account right away.
                    removeAccount(account);
                    ((SignInActivity) getActivity()).signInSuccess(this.mLogin.getText().toString(), this.mPassword.getText().toString());
                }
            } else {
                ((SignInActivity) getActivity()).signInSuccess(this.mLogin.getText().toString(), this.mPassword.getText().toString());
            }
            // The flag is saved only after a successful sign-in, so ticking the box has no effect
            // until one succeeds. commit writes the value synchronously.
            this.mPreferences.edit().putBoolean("autoSignIn", this.mAutoSignIn.isChecked()).commit();
        }
    }

    public void removeAccount(Account account) {
        // API 22 (Lollipop MR1) added the overload that takes an Activity and yields a Bundle.
        // Older versions use the form that yields a Boolean, which is deprecated from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // new Handler() binds to the calling thread's looper, here the main thread, so the
            // callback runs there.
            this.mAccountManager.removeAccount(account, getActivity(), future -> {
                try {
                    // Reading the result surfaces a cancelled or failed removal as a printed stack
                    // trace; nothing else reacts to it.
                    Bundle result = future.getResult();
                } catch (OperationCanceledException operationCanceledException) {
                    operationCanceledException.printStackTrace();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                } catch (AuthenticatorException authenticatorException) {
                    authenticatorException.printStackTrace();
                }
            }, new Handler());
        } else {
            this.mAccountManager.removeAccount(account, future -> {
                try {
                    boolean removed = future.getResult().booleanValue();
                } catch (OperationCanceledException operationCanceledException) {
                    operationCanceledException.printStackTrace();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                } catch (AuthenticatorException authenticatorException) {
                    authenticatorException.printStackTrace();
                }
            }, new Handler());
        }
    }

    public void onInformCode(int informCode) {
        // Unlike errors, informs leave the progress dialog open, because they do not end the
        // sign-in.
        if (isAdded())
            Snackbar.make(this.rootView, InformCodes.getInformText(informCode), Snackbar.LENGTH_SHORT).setActionTextColor(Color.WHITE).show();
    }

    public void onInformMessage(String message) {
        if (isAdded())
            Snackbar.make(this.rootView, message, Snackbar.LENGTH_SHORT).setActionTextColor(Color.WHITE).show();
    }
}
