/*
 * Stand-in for Cloud Firestore's SetOptions; merge is the only option the app uses.
 */
package com.google.firebase.firestore;

public class SetOptions {
    public static SetOptions merge() {
        return new SetOptions();
    }
}
