/*
 * Loads the learn list on a background thread, then dismisses the activity's loading dialog and
 * opens explain_activity. The HashMap extra it passes marks the item as user-defined and uses the
 * current learn-button text as the title.
 */
package com.dorratia;

import android.content.Intent;

import java.util.HashMap;

class ExplainLoaderThread extends Thread {

    private final studyplan_activity activity;

    ExplainLoaderThread(studyplan_activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        try {
            StudySession.getInstance().loadLearnList(activity);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Because these steps run in finally, a failed load still closes the dialog and opens
            // the next screen.
            activity.m_dlgLoading.dismiss();
            Intent i = new Intent(activity, explain_activity.class);
            HashMap<String, String> hash = new HashMap<>();
            hash.put("ItemName", "userdefined");
            hash.put("ItemInfo", "0");
            hash.put("ShowTitle", activity.m_sCurLearnButtonText);
            i.putExtra("HashObject", hash);
            activity.startActivity(i);
        }
    }

}
