package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for the Drive API's DriveClient: the picker it hands out is OpenFileActivity.
 */
public class DriveClient {
    private final Context context;

    DriveClient(Context context) {
        this.context = context;
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        Intent intent = new Intent(context, OpenFileActivity.class).putExtra(OpenFileActivity.EXTRA_TITLE, options.activityTitle);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new Task<>(true, PendingIntent.getActivity(context, 0, intent, flags).getIntentSender());
    }
}
