/*
 * Not part of Firebase: the one reset hook of the stand-ins in stubs/ (Firebase and the Facebook
 * SDK). It clears all their state, for tests.
 */
package com.google.firebase;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;

public class StandIns {
    public static void reset() {
        FirebaseAuth.reset();
        FirebaseFirestore.reset();
        FirebaseStorage.reset();
        FirebaseMessaging.reset();
        LoginManager.setAccount(null);
        LoginManager.getInstance().logOut();
    }
}
