package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for the Drive API's entry point: gives a DriveClient whose file picker picks a file on
 * this device.
 */
public class Drive {
    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return new DriveClient(context);
    }
}
