/*
 * Stand-in for Cloud Functions (com.google.firebase.functions), a server that cannot be had here:
 * a callable runs the app's backend function of that name (Backend) in memory.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static FirebaseFunctions instance;

    public static FirebaseFunctions getInstance() {
        if (instance == null) instance = new FirebaseFunctions();
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
