package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' GoogleSignInResult: b() tells whether sign-in gave an account, and
 * f0() is its Status (obfuscated names).
 */
public class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean b() {
        return account != null;
    }

    public Status f0() {
        return status;
    }
}
