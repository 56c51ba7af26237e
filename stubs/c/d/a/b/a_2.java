package c.d.a.b;

import android.app.Activity;
import android.content.Intent;

import local.files.PickFileActivity;

/**
 * Stand-in for the OneDrive picker (obfuscated as a_2). There is no OneDrive here: a(Activity,
 * c_2) starts local.files.PickFileActivity under the request code set with a(int), so the user
 * picks a file on this device, and a(int, int, Intent) turns that answer into a b_2 whose link is
 * a file:// link to a copy of the file, or null when nothing was picked.
 */
public class a_2 {
    private int requestCode;

    a_2() {
    }

    public void a(int requestCode) {
        this.requestCode = requestCode;
    }

    public void a(Activity activity, c_2 linkType) {
        activity.startActivityForResult(new Intent(activity, PickFileActivity.class), requestCode);
    }

    public b_2 a(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return null;
        return new b_2(data.getStringExtra(PickFileActivity.EXTRA_NAME), data.getData());
    }
}
