package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Play services' GoogleSignIn. Signing in hands back a local account of this device;
 * the scopes it has been granted are kept in a small preferences file, and signing out forgets
 * them. SignInActivity does the interactive sign-in.
 */
public class GoogleSignIn {
    private static final String PREFS = "gms_signin_stand_in";
    private static final String KEY_SCOPES = "granted_scopes";
    static final String EXTRA_SCOPES = "scopes";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Null while nobody has signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Set<String> uris = prefs(context).getStringSet(KEY_SCOPES, null);
        return uris == null ? null : account(uris.toArray(new String[0]));
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
    }

    /** Reads the result SignInActivity gave; it fails when sign-in was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String[] uris = data == null ? null : data.getStringArrayExtra(EXTRA_SCOPES);
        return new Task<>(uris != null, uris == null ? null : account(uris));
    }

    /** The local account is granted what it is asked for, added to what it had. */
    static String[] grant(Context context, String[] requested) {
        Set<String> uris = new HashSet<>(prefs(context).getStringSet(KEY_SCOPES, new HashSet<>()));
        uris.addAll(Arrays.asList(requested));
        prefs(context).edit().putStringSet(KEY_SCOPES, uris).apply();
        return uris.toArray(new String[0]);
    }

    static void signOut(Context context) {
        prefs(context).edit().remove(KEY_SCOPES).apply();
    }

    private static GoogleSignInAccount account(String[] uris) {
        Set<Scope> scopes = new HashSet<>();
        for (String uri : uris)
            scopes.add(new Scope(uri));
        return new GoogleSignInAccount(scopes);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
