/*
 * Loads the learn list off the main thread, then closes the activity's loading dialog and opens
 * learningProgress. Both steps run even if loading throws.
 */
package com.dorratia;

import android.content.Intent;

class LearningLoaderThread extends Thread {

    private final studyplan_activity activity;

    LearningLoaderThread(studyplan_activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        try {
            StudySession.getInstance().loadLearnList(activity);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            activity.m_dlgLoading.dismiss();
            Intent i = new Intent(activity, learningProgress.class);
            activity.startActivity(i);
        }
    }

}
