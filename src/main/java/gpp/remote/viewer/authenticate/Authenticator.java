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

    public Authenticator(Context paramContext) {
        super(paramContext);
        this.mContext = paramContext;
        this.mAccountManager = AccountManager.get(paramContext);
    }

    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String tokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle bundle = new Bundle();
        if (this.mAccountManager.getAccountsByType(accountType).length == 0) {
            Intent intent = new Intent(this.mContext, SignInActivity.class);
            intent.putExtra("accountType", accountType);
            intent.putExtra("create_account_from_system_menu", true);
            intent.putExtra("com.galravia.account.AUTH_TOKEN_TYPE", tokenType);
            intent.putExtra("accountAuthenticatorResponse", response);
            bundle.putParcelable("intent", intent);
        }
        return bundle;
    }

    public Bundle confirmCredentials(AccountAuthenticatorResponse paramAccountAuthenticatorResponse, Account paramAccount, Bundle paramBundle) throws NetworkErrorException {
        return null;
    }

    public Bundle editProperties(AccountAuthenticatorResponse paramAccountAuthenticatorResponse, String paramString) {
        return null;
    }

    public Bundle getAuthToken(AccountAuthenticatorResponse paramAccountAuthenticatorResponse, Account paramAccount, String paramString, Bundle paramBundle) throws NetworkErrorException {
        return null;
    }

    public String getAuthTokenLabel(String paramString) {
        return null;
    }

    public Bundle hasFeatures(AccountAuthenticatorResponse paramAccountAuthenticatorResponse, Account paramAccount, String[] paramArrayOfString) throws NetworkErrorException {
        return null;
    }

    public Bundle updateCredentials(AccountAuthenticatorResponse paramAccountAuthenticatorResponse, Account paramAccount, String paramString, Bundle paramBundle) throws NetworkErrorException {
        return null;
    }
}
