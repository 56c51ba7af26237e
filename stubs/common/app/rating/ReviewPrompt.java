package common.app.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for a rate-this-app library's prompt. start() shows a dialog asking the user to rate
 * the app; its positive button opens the app's page in the store app (the app shows the prompt only
 * when a store app is there).
 */
public class ReviewPrompt {
    private final Activity activity;

    public ReviewPrompt(Activity activity) {
        this.activity = activity;
    }

    /** The stand-in has one kind of prompt, so the mode changes nothing. */
    public void setMode(int mode) {
    }

    public void start() {
        final String packageName = activity.getPackageName();
        new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage("Enjoying the app? Please rate it in the store.")
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
