/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which cannot be had here.
 * Accounts live in memory; verification and reset mails go to an outbox and are printed.
 * Hooks for runs and tests: outbox(), verify(email) (the link in a verification mail), reset().
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    /** Email accounts by address, Facebook accounts by "facebook.com:" and their Facebook id. */
    private static final Map<String, FirebaseUser> accounts = new HashMap<>();
    private static final List<String> outbox = new ArrayList<>();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<Void> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email))
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        if (password.length() < 6)
            return Tasks.forException(new Exception("The password must be 6 characters long or more."));
        currentUser = new FirebaseUser(email, password, "password");
        accounts.put(email, currentUser);
        return Tasks.forResult(null);
    }

    public Task<Void> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null || !user.password.equals(password))
            return Tasks.forException(new Exception("The password is invalid or the user does not exist."));
        currentUser = user;
        return Tasks.forResult(null);
    }

    /** The token of a Facebook credential is the Facebook id; its account is made on first use. */
    public Task<Void> signInWithCredential(AuthCredential credential) {
        String key = credential.providerId + ":" + credential.token;
        if (!accounts.containsKey(key)) accounts.put(key, new FirebaseUser(null, null, credential.providerId));
        currentUser = accounts.get(key);
        return Tasks.forResult(null);
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        return Tasks.forResult(new SignInMethodQueryResult(accounts.containsKey(email)
                ? Collections.singletonList("password") : Collections.emptyList()));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email))
            return Tasks.forException(new Exception("There is no user record corresponding to this identifier."));
        mail(email, "Reset your password");
        return Tasks.forResult(null);
    }

    static void mail(String to, String subject) {
        String mail = to + ": " + subject;
        outbox.add(mail);
        System.out.println("[auth mail] " + mail);
    }

    public static List<String> outbox() {
        return outbox;
    }

    public static void verify(String email) {
        accounts.get(email).verified = true;
    }

    public static void reset() {
        accounts.clear();
        outbox.clear();
        instance = null;
    }
}
