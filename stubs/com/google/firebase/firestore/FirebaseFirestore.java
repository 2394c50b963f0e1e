// Stand-in for Cloud Firestore (not served here): the activation lookup is a licence server that always refuses.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public DocumentReference document(String path) {
        return new DocumentReference();
    }
}
