// Stand-in for Firebase Authentication (not served here): signing in an e-mail that has no account.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends Exception {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
