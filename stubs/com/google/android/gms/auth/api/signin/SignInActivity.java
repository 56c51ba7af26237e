package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Play services' sign-in screen. There is no account server, so it signs the local
 * account of this device in at once with the scopes asked for, and returns RESULT_OK with the
 * scopes the account now holds (read by GoogleSignIn.getSignedInAccountFromIntent and
 * c.c.a.a.b.a.a_2). It shows nothing.
 */
public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] requested = getIntent().getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES);
        String[] granted = GoogleSignIn.grant(this, requested != null ? requested : new String[0]);
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_SCOPES, granted));
        finish();
    }
}
