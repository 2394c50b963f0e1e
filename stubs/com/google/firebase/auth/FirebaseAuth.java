// Stand-in for Firebase Authentication (not served here): the accounts and the signed-in user are kept on this device.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Each account is its e-mail with its password, and its creation time under e-mail + "/created".
 */
public class FirebaseAuth {
    private static final String CURRENT = "currentUser";
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    private static SharedPreferences accounts() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    /**
     * The returned Task is already complete, unlike Firebase, whose task completes only after a
     * server call.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        SharedPreferences accounts = accounts();
        if (!accounts.contains(email)) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record for " + email));
        }
        if (!accounts.getString(email, "").equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid"));
        }
        accounts.edit().putString(CURRENT, email).apply();
        return Tasks.forResult(null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        SharedPreferences accounts = accounts();
        if (accounts.contains(email)) {
            // A plain Exception, where Firebase fails with FirebaseAuthUserCollisionException.
            return Tasks.forException(new Exception("The email address is already in use by another account"));
        }
        accounts.edit().putString(email, password).putLong(email + "/created", System.currentTimeMillis()).putString(CURRENT, email).apply();
        return Tasks.forResult(null);
    }

    public FirebaseUser getCurrentUser() {
        String email = accounts().getString(CURRENT, null);
        return email == null ? null : new FirebaseUser(accounts().getLong(email + "/created", 0L));
    }
}
