/*
 * Reports the result of creating an account after sign-in failed, using the listener and email
 * held by the SignInListener that started it. Success passes the new user's creation timestamp to
 * onProgress, or 0 when there is no metadata. Failure passes the task's exception to onError.
 */
package com.priribex.internetradio;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

class ResendListener implements OnCompleteListener {
    private final SignInListener signInListener;

    ResendListener(SignInListener signInListener) {
        this.signInListener = signInListener;
    }

    @Override
    public void onComplete(Task task) {
        if (task.isSuccessful()) {
            if (signInListener.listener != null) {
                // Runs only after a successful account creation, which leaves the new user signed
                // in, so getCurrentUser is relied on to be non-null.
                long val = FirebaseAuth.getInstance().getCurrentUser().getMetadata() == null ? 0L : FirebaseAuth.getInstance().getCurrentUser().getMetadata().getCreationTimestamp();
                signInListener.listener.onProgress(signInListener.email, val);
            }
        }else {
            if (signInListener.listener != null) {
                signInListener.listener.onError(signInListener.email, task.getException());
            }
        }
    }
}
