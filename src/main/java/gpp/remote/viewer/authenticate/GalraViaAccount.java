/*
 * Holds the account type and token-type key shared by the authenticator and sign-in code.
 */
package gpp.remote.viewer.authenticate;

public class GalraViaAccount {
    public static final String AUTH_TOKEN_TYPE = "com.galravia.account.AUTH_TOKEN_TYPE";
    public static final String TYPE = "com.galravia.account";
}
