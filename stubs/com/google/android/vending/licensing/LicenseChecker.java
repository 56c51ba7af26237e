package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play licensing library's LicenseChecker. There is no licence server here, so
 * every check is refused: checkAccess always answers dontAllow(Policy.NOT_LICENSED), posted to the
 * main thread as the real checker answers later and not from within the call. Nothing makes it
 * allow.
 */
public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }
}
