package local.files;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local file picker shared by the stand-ins for the Dropbox chooser (c.b.a.a.b_2) and the OneDrive
 * picker (c.d.a.b.a_2). The user picks a file on this device with the system document picker; it
 * is copied into the app's cache, and the answer is RESULT_OK with the copy's file:// Uri as data
 * and the file's name under EXTRA_NAME, so callers can fetch it like a downloaded link.
 */
public class PickFileActivity extends Activity {
    public static final String EXTRA_NAME = "name";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        setResult(RESULT_CANCELED);
        if (resultCode == RESULT_OK && uri != null) {
            try {
                String name = displayName(uri);
                File dir = new File(getCacheDir(), "picked");
                dir.mkdirs();
                File copy = new File(dir, name);
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1)
                        out.write(buffer, 0, len);
                }
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(copy)).putExtra(EXTRA_NAME, name));
            } catch (Exception ignored) {
            }
        }
        finish();
    }

    /** The document's display name, else the last segment of its Uri. */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return new File(cursor.getString(0)).getName();
        }
        return new File(uri.getPath()).getName();
    }
}
