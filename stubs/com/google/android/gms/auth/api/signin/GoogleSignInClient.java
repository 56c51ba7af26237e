package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play services' GoogleSignInClient (k() and j() are obfuscated names).
 */
public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Silent sign-in: succeeds when the local account already holds every scope asked for. */
    public Task<GoogleSignInAccount> k() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        boolean granted = GoogleSignIn.hasPermissions(account, options.o0());
        return new Task<>(granted, granted ? account : null);
    }

    /** Starts SignInActivity, which signs the local account in with the scopes asked for. */
    public Intent getSignInIntent() {
        Scope[] scopes = options.o0();
        String[] uris = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++)
            uris[i] = scopes[i].getScopeUri();
        return new Intent(activity, SignInActivity.class).putExtra(GoogleSignIn.EXTRA_SCOPES, uris);
    }

    /** Sign-out. */
    public Task<Void> j() {
        GoogleSignIn.signOut(activity);
        return new Task<>(true, null);
    }
}
