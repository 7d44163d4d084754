// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase:firebase-auth), written from the app's calls.
package com.google.firebase.auth;

/**
 * A signed-in user.
 */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
