// Stand-in for Cloud Firestore (not served here): where a read is answered from.
package com.google.firebase.firestore;

public enum Source {
    SERVER
}
