package com.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.dorratia.R;

// Stops the clipboard service when opened from its notification
public class ClipboardStopActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClipboardService.stopClipboardService();
        Toast msg = Toast.makeText(getApplicationContext(), R.string.stop_dict_service, Toast.LENGTH_SHORT);
        msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        msg.show();
        // Has no UI of its own: it finishes right after stopping the service and showing the
        // toast.
        finish();
    }
}
