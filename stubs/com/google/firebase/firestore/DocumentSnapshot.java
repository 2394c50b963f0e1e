// Stand-in for Cloud Firestore (not served here): an absent document, which has no fields.
package com.google.firebase.firestore;

public class DocumentSnapshot {
    DocumentSnapshot() {
    }

    public Boolean getBoolean(String field) {
        return null;
    }
}
