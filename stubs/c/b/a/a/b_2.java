package c.b.a.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import local.files.PickFileActivity;

/**
 * Stand-in for the Dropbox chooser (obfuscated as b_2). There is no Dropbox here: a(Activity, int)
 * starts local.files.PickFileActivity for that request code, so the user picks a file on this
 * device, and b_3 reads the answer: a() is a file:// link to a copy of the file, b() its name.
 */
public class b_2 {
    /** Kinds of result; the stand-in always hands back the file's content. */
    public enum c_2 {
        FILE_CONTENT
    }

    public b_2(String appKey) {
    }

    public b_2 a(c_2 resultType) {
        return this;
    }

    public void a(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PickFileActivity.class), requestCode);
    }

    /** The chooser's answer. */
    public static class b_3 {
        private final Intent data;

        public b_3(Intent data) {
            this.data = data;
        }

        public Uri a() {
            return data.getData();
        }

        public String b() {
            return data.getStringExtra(PickFileActivity.EXTRA_NAME);
        }
    }
}
