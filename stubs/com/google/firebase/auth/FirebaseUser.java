// Stand-in for Firebase Authentication (not served here): the signed-in account.
package com.google.firebase.auth;

public class FirebaseUser {
    private final FirebaseUserMetadata metadata;

    FirebaseUser(long creationTimestamp) {
        metadata = new FirebaseUserMetadata(creationTimestamp);
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }
}
