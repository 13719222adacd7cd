/*
 * Stand-in for Firebase Authentication's UserInfo: the provider an account signs in with.
 */
package com.google.firebase.auth;

public class UserInfo {
    private final String providerId;

    UserInfo(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }
}
