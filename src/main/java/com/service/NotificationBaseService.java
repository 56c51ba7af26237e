package com.service;

import android.app.NotificationManager;
import android.app.Service;

// Base service that cancels its notification when destroyed
public abstract class NotificationBaseService extends Service {
    /**
     * Stays 0 unless a subclass sets it; cancel uses whatever value it holds.
     */
    protected int notificationId = 0;

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
        super.onDestroy();
    }
}
