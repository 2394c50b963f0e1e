/*
 * Handles the result of the email sign-in started by AppMain.executeWithCallback. On success it
 * reports the signed-in user's creation timestamp through onProgress, or 0 when metadata is
 * missing. A failure with an invalid user or invalid credentials starts account creation with the
 * same fixed password, and ResendListener reports that result through this object's listener and
 * email. Any other failure goes straight to onError.
 */
package com.priribex.internetradio;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.priribex.commonmobile.DownloadListener;

class SignInListener implements OnCompleteListener {
    /**
     * Package-visible so ResendListener can report through the same listener and email; when null,
     * results are dropped.
     */
    final DownloadListener listener;
    final String email;
    private final AppMain appMain;

    SignInListener(AppMain appMain, DownloadListener listener, String email) {
        this.appMain = appMain;
        this.listener = listener;
        this.email = email;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            if (listener != null) {
                long val = FirebaseAuth.getInstance().getCurrentUser().getMetadata() == null ? 0L : FirebaseAuth.getInstance().getCurrentUser().getMetadata().getCreationTimestamp();
                listener.onProgress(email, val);
            }
        }else {
            Exception ex = task.getException();
            if (ex instanceof FirebaseAuthInvalidUserException || ex instanceof FirebaseAuthInvalidCredentialsException){
                FirebaseAuth.getInstance().createUserWithEmailAndPassword(email,"AAAAAA").addOnCompleteListener(new ResendListener(this));
            }else {
                if (listener != null) {
                    listener.onError(email, ex);
                }
            }

        }
    }
}
