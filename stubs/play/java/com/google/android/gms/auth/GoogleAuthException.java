package com.google.android.gms.auth;

/**
 * Stand-in for Play services' sign-in (not rebuilt): the exception type GoogleAccountCredential
 * catches.
 */
public class GoogleAuthException extends Exception {
    /**
     * Only the message constructor is given here, while the Play services class also takes a
     * cause.
     */
    public GoogleAuthException(String message) {
        super(message);
    }
}
