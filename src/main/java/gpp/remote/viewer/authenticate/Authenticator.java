/*
 * Connects the app to the Android account framework. When the system asks to add an account and no
 * account of that type exists yet, it answers with an intent that opens SignInActivity. The intent
 * carries the caller's response object so the activity can report the outcome later. Every other
 * authenticator operation returns null.
 */
package gpp.remote.viewer.authenticate;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Authenticator extends AbstractAccountAuthenticator {
    private Context mContext;

    private AccountManager mAccountManager;

    public Authenticator(Context context) {
        super(context);
        this.mContext = context;
        this.mAccountManager = AccountManager.get(context);
    }

    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String tokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle bundle = new Bundle();
        // If an account of this type already exists, an empty bundle is returned and no sign-in
        // screen opens. Adding a second account from system settings therefore does nothing
        // visible.
        if (this.mAccountManager.getAccountsByType(accountType).length == 0) {
            Intent intent = new Intent(this.mContext, SignInActivity.class);
            intent.putExtra("accountType", accountType);
            // This flag makes SignInActivity.signInSuccess return the new account to the system
            // caller instead of opening the host list.
            intent.putExtra("create_account_from_system_menu", true);
            intent.putExtra("com.galravia.account.AUTH_TOKEN_TYPE", tokenType);
            // The response is passed on so that SignInActivity.finish can report success or
            // cancellation back to AccountManager.
            intent.putExtra("accountAuthenticatorResponse", response);
            // AccountManager looks under the "intent" key for an activity to launch.
            bundle.putParcelable("intent", intent);
        }
        return bundle;
    }

    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        return null;
    }

    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }
}
