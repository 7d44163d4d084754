// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase:firebase-auth), written from the app's calls.
// Anonymous sign-in makes a user on this device with a random UUID as uid; nothing leaves the device.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's sign-in state.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;

    /**
     * Told when the signed-in user changes, and once when added.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * @return the signed-in user, or null
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in as a new anonymous user unless a user is already signed in, and tells the listeners.
     */
    public void signInAnonymously() {
        // Sign-in finishes at once, and the method returns nothing, whereas Firebase Auth signs in
        // asynchronously and returns a Task.
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        }
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            listener.onAuthStateChanged(this);
        }
    }

    /**
     * Adds listener and tells it the current state.
     */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }
}
