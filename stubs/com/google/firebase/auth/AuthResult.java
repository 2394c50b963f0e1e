// Stand-in for Firebase Authentication (not served here): the result type of a sign-in task, which the app does not read.
package com.google.firebase.auth;

public interface AuthResult {
}
