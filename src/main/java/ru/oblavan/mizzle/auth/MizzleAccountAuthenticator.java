/*
 * Plugs the app's account type into the Android AccountManager framework without collecting
 * credentials itself. Adding an account and asking for a token both return a Bundle whose
 * KEY_INTENT opens MainActivity, so the framework shows the app's own login screen. Feature
 * queries answer false, the token label is the token type string itself, and confirming or
 * updating credentials returns null. Only the Context passed to the constructor is kept, and it is
 * used to build that intent.
 */
package ru.oblavan.mizzle.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.oblavan.mizzle.ui.MainActivity;

/**
 * Registers the account type that data/session/AccountStore adds and removes. Sessions are made
 * by the app's own login screen, so adding an account from the system settings opens it.
 */
public final class MizzleAccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public MizzleAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle result = new Bundle();
        // AccountManager starts the Intent stored under KEY_INTENT for the caller, so this result
        // carries no account name or token.
        result.putParcelable(AccountManager.KEY_INTENT, new Intent(context, MainActivity.class));
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // Tokens are stored with setAuthToken and read with peekAuthToken; a missing one means
        // signing in again.
        return addAccount(response, account.type, authTokenType, null, options);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        Bundle result = new Bundle();
        // Every requested feature is reported as missing, whatever the features array holds.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
