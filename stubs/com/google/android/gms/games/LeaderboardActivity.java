package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Play Games' leaderboard screen: shows the leaderboard named in the intent and the
 * best score submitted to it on this device.
 */
public class LeaderboardActivity extends Activity {
    static final String EXTRA_ID = "leaderboard_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String leaderboardId = getIntent().getStringExtra(EXTRA_ID);
        Long best = LeaderboardsClient.best(this, leaderboardId);
        setTitle(leaderboardId);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(24);
        view.setText(best != null ? "Best score: " + best : "No score yet");
        setContentView(view);
    }
}
