package c.c.a.a.b.a;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' sign-in API entry (obfuscated as a_2 with field f): a(Intent) reads
 * the result of the sign-in screen into a GoogleSignInResult.
 */
public class a_2 {
    public static final a_2 f = new a_2();

    public GoogleSignInResult a(Intent data) {
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult();
        return new GoogleSignInResult(account, new Status(account != null ? null : "Sign-in was cancelled."));
    }
}
