/*
 * Stand-in for Firebase Authentication's FirebaseUser: one in-memory account of FirebaseAuth.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final String email;
    final String password;
    private final UserInfo provider;
    boolean verified;

    FirebaseUser(String email, String password, String providerId) {
        this.email = email;
        this.password = password;
        this.provider = new UserInfo(providerId);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public List<UserInfo> getProviderData() {
        return Collections.singletonList(provider);
    }

    /**
     * Reflects verify() at once, while Firebase's value changes only after reload().
     */
    public boolean isEmailVerified() {
        return verified;
    }

    public Task<Void> sendEmailVerification() {
        FirebaseAuth.mail(email, "Verify your email address");
        return Tasks.forResult(null);
    }

    /** The account is the server's own record here, so there is nothing to fetch. */
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }
}
