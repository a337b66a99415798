/*
 * Hosts SignInFragment. When Authenticator started it on the system's behalf, it reports the
 * outcome through the AccountAuthenticatorResponse found in its intent. signInSuccess stores the
 * new account, then either hands a result bundle to that response or opens the host list. finish
 * delivers the stored result, or a cancel error if none was set.
 */
package gpp.remote.viewer.authenticate;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import gpp.remote.viewer.R;
import gpp.remote.viewer.core.sessions.HubSession;
import gpp.remote.viewer.main.HostListActivity;

public class SignInActivity extends AppCompatActivity {
    public static final String CREATE_ACCOUNT_FROM_SYSTEM_MENU = "create_account_from_system_menu";

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;

    private AccountManager mAccountManager;

    private Bundle mResultBundle = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        this.mAccountManager = AccountManager.get(this);
        this.mAccountAuthenticatorResponse = getIntent().getParcelableExtra("accountAuthenticatorResponse");
        // onRequestContinued tells AccountManager that this activity is still handling the
        // request, so it waits for a later onResult or onError.
        if (this.mAccountAuthenticatorResponse != null)
            this.mAccountAuthenticatorResponse.onRequestContinued();
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding another would stack a second sign-in screen.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, SignInFragment.newInstance()).commitAllowingStateLoss();
    }

    public final void setAccountAuthenticatorResult(Bundle result) {
        this.mResultBundle = result;
    }

    /**
     * The system caller is answered once: the response is cleared after use, so a repeated finish
     * does not report again. Leaving before signInSuccess has set a result counts as cancellation.
     */
    public void finish() {
        if (this.mAccountAuthenticatorResponse != null) {
            if (this.mResultBundle != null) {
                this.mAccountAuthenticatorResponse.onResult(this.mResultBundle);
            } else {
                this.mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            this.mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }

    public void signInSuccess(String login, String password) {
        Account account = new Account(login, "com.galravia.account");
        // The password is saved with the account so SignInFragment can read it back in onResume
        // for automatic sign-in.
        this.mAccountManager.addAccountExplicitly(account, password, null);
        if (getIntent().getBooleanExtra("create_account_from_system_menu", false)) {
            Bundle bundle = new Bundle();
            // AccountManager expects "authAccount" and "accountType" as the keys of an add-account
            // result.
            bundle.putString("authAccount", account.name);
            bundle.putString("accountType", account.type);
            setAccountAuthenticatorResult(bundle);
            setResult(RESULT_OK);
            // The session is closed because this path only registers the account for the system
            // caller; it does not continue into the host list.
            HubSession.getInstance().closeSession();
            finish();
        } else {
            startActivity(new Intent(this, HostListActivity.class));
            finish();
        }
    }
}
