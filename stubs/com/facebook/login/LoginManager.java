/*
 * Stand-in for the Facebook SDK's LoginManager, a sign-in service that cannot be had here. logIn
 * answers the registered callback on the main thread: cancel while no stand-in account is set,
 * else success with a token for that account. Hook for runs and tests: setAccount(profile).
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private static Profile account;

    private CallbackManager manager;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public static void setAccount(Profile profile) {
        account = profile;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.manager = manager;
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager manager) {
        if (this.manager == manager) callback = null;
    }

    public void logIn(Fragment fragment, Collection<String> permissions) {
        FacebookCallback<LoginResult> answer = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null) {
                answer.onCancel();
            } else {
                Profile.setCurrentProfile(account);
                answer.onSuccess(new LoginResult(new AccessToken(account.getId())));
            }
        });
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}
