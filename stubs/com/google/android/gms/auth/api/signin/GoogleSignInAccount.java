package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

/**
 * Stand-in for Play services' GoogleSignInAccount: the local account of this device, with the
 * scopes it has been granted.
 */
public class GoogleSignInAccount {
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(Set<Scope> grantedScopes) {
        this.grantedScopes = grantedScopes;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
