package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Play services' GoogleSignInOptions: the scopes a sign-in asks for. q (obfuscated
 * name) asks for games access; DEFAULT_SIGN_IN asks for no extra scope.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions q = new GoogleSignInOptions(new Scope[]{new Scope("https://www.googleapis.com/auth/games_lite")});
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new Scope[0]);

    private final Scope[] scopes;

    private GoogleSignInOptions(Scope[] scopes) {
        this.scopes = scopes;
    }

    /** The scopes asked for. */
    public Scope[] o0() {
        return scopes.clone();
    }

    public static class Builder {
        private final List<Scope> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(Arrays.asList(options.scopes));
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes.toArray(new Scope[0]));
        }
    }
}
