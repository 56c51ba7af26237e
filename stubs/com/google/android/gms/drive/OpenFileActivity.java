package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the Drive API's file picker. There is no Drive here: it lets the user pick a file on
 * this device with the system document picker and answers RESULT_OK with a DriveId under
 * "response_drive_id", whose resource id is the picked document's last path segment.
 */
public class OpenFileActivity extends Activity {
    static final String EXTRA_TITLE = "title";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("*/*");
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (resultCode == RESULT_OK && uri != null)
            setResult(RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(Uri.encode(uri.getLastPathSegment()))));
        else
            setResult(RESULT_CANCELED);
        finish();
    }
}
