package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games' entry point: a(Activity, account) (obfuscated name) gives the
 * leaderboards of the local account.
 */
public class Games {
    public static LeaderboardsClient a(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(activity);
    }
}
