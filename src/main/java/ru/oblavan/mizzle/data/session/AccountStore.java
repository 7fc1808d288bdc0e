/*
 * Persists an OpenVK session per user and instance as an Android account of ACCOUNT_TYPE, with the
 * instance and user id in the account's user data and the access token as its auth token. A
 * private SharedPreferences file keeps the name of the active account. saveSession creates or
 * updates the account and marks it active, getActiveSession rebuilds a Session from it, and
 * signOut clears the marker and removes the account.
 */
package ru.oblavan.mizzle.data.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;

public final class AccountStore {
    /**
     * Changing this value leaves existing accounts unmatched by getAccountsByType, so they are no
     * longer found or reused.
     */
    public static final String ACCOUNT_TYPE = "ru.oblavan.mizzle.account";
    public static final String AUTH_TOKEN_TYPE = "openvk_access_token";

    /**
     * Immutable values with a private constructor; in this class only getActiveSession builds one,
     * and only after every stored field is present.
     */
    public static final class Session {
        private final Account account;
        private final String instance;
        private final String accessToken;
        private final long userId;

        private Session(Account account, String instance, String accessToken, long userId) {
            this.account = account;
            this.instance = instance;
            this.accessToken = accessToken;
            this.userId = userId;
        }

        public Account getAccount() { return account; }
        public String getInstance() { return instance; }
        public String getAccessToken() { return accessToken; }
        public long getUserId() { return userId; }
    }

    private static final String PREFERENCES = "mizzle_session";
    private static final String ACTIVE_ACCOUNT = "active_account";
    private static final String USER_DATA_INSTANCE = "instance";
    private static final String USER_DATA_USER_ID = "user_id";

    private final AccountManager accountManager;
    private final SharedPreferences preferences;

    public AccountStore(Context context) {
        Context appContext = context.getApplicationContext();
        accountManager = AccountManager.get(appContext);
        preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Saves the session and makes its account active. */
    public void saveSession(long userId, String instance, String accessToken) {
        if (userId <= 0L || TextUtils.isEmpty(instance) || TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("A complete OpenVK session is required");
        }
        // Looks up by the derived name, so saving again for the same user and host updates that
        // account instead of adding a second one.
        Account account = findAccount(accountName(userId, instance));
        if (account == null) {
            account = new Account(accountName(userId, instance), ACCOUNT_TYPE);
            Bundle userData = new Bundle();
            userData.putString(USER_DATA_INSTANCE, instance);
            userData.putString(USER_DATA_USER_ID, String.valueOf(userId));
            // The account is created with no password; a false result from addAccountExplicitly
            // becomes an exception.
            if (!accountManager.addAccountExplicitly(account, null, userData)) {
                throw new IllegalStateException("Unable to add the Mizzle account");
            }
        } else {
            accountManager.setUserData(account, USER_DATA_INSTANCE, instance);
            accountManager.setUserData(account, USER_DATA_USER_ID, String.valueOf(userId));
        }
        accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, accessToken);
        // apply writes to disk asynchronously, while the in-memory value is visible to
        // getActiveSession at once.
        preferences.edit().putString(ACTIVE_ACCOUNT, account.name).apply();
    }

    public Session getActiveSession() {
        // A missing or stale active name falls back to the first account of this type, which then
        // becomes the active one.
        Account account = findAccount(preferences.getString(ACTIVE_ACCOUNT, null));
        if (account == null) {
            Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length == 0) {
                return null;
            }
            account = accounts[0];
            preferences.edit().putString(ACTIVE_ACCOUNT, account.name).apply();
        }
        String accessToken = accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE);
        String instance = accountManager.getUserData(account, USER_DATA_INSTANCE);
        String userId = accountManager.getUserData(account, USER_DATA_USER_ID);
        // Any missing piece yields null rather than a partial session.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(instance)
                || TextUtils.isEmpty(userId)) {
            return null;
        }
        try {
            return new Session(account, instance, accessToken, Long.parseLong(userId));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /** Removes local Mizzle credentials for the current account. */
    public void signOut() {
        Account account = findAccount(preferences.getString(ACTIVE_ACCOUNT, null));
        // The active marker is cleared even when no account matches it.
        preferences.edit().remove(ACTIVE_ACCOUNT).apply();
        if (account == null) {
            return;
        }
        accountManager.invalidateAuthToken(ACCOUNT_TYPE,
                accountManager.peekAuthToken(account, AUTH_TOKEN_TYPE));
        // removeAccountExplicitly exists from API 22; older releases use removeAccount, here with
        // no callback or handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccountExplicitly(account);
        } else {
            accountManager.removeAccount(account, null, null);
        }
    }

    /**
     * Linear scan of this type's accounts by exact name; returns null for an empty name or when
     * nothing matches.
     */
    private Account findAccount(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (name.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Uses the host when the instance parses as a URI that has one, otherwise the whole string:
     * for user 42, an instance with a scheme and host yields 42@ plus the host, while a bare
     * string with no scheme is put after the @ unchanged.
     */
    private static String accountName(long userId, String instance) {
        Uri uri = Uri.parse(instance);
        String host = uri.getHost();
        return String.format(Locale.US, "%d@%s", userId, host == null ? instance : host);
    }
}
