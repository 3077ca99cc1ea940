package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Stand-in for Play services' sign-in (not rebuilt), named in the README: it hands out a bearer
 * token for an account that is on the phone, and refuses any other account.
 */
public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
            if (account.name.equals(accountName))
                return "stand-in." + Integer.toHexString((accountName + " " + scope).hashCode()) + "." + accountName;
        throw new GoogleAuthException("No such account on this phone: " + accountName);
    }

    /**
     * Does nothing here, whereas Play services drops the given token from its cache.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
