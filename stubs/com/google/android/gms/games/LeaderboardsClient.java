package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.q.e_2;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Games' LeaderboardsClient (a(...) and the LeaderboardScores members are
 * obfuscated names). There is no games server: the leaderboards live in a small preferences file
 * on this device, where each leaderboard keeps the best score submitted to it, the one entry of
 * the local player. Loads answer from that entry.
 */
public class LeaderboardsClient {
    private static final String PREFS = "gms_leaderboards_stand_in";
    private final Context context;

    LeaderboardsClient(Context context) {
        this.context = context;
    }

    /** Opens LeaderboardActivity, which shows the leaderboard's entry. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return new Task<>(true, new Intent(context, LeaderboardActivity.class).putExtra(LeaderboardActivity.EXTRA_ID, leaderboardId));
    }

    /** Submits a score; the leaderboard keeps it when it beats the best one. */
    public void a(String leaderboardId, long score) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(leaderboardId) || score > prefs.getLong(leaderboardId, 0))
            prefs.edit().putLong(leaderboardId, score).apply();
    }

    /**
     * Loads up to maxResults entries. With one local player the top and the player-centred scores
     * are the same single entry, for any time span and collection.
     */
    public Task<AnnotatedData<LeaderboardScores>> a(String leaderboardId, int timeSpan, int collection, int maxResults) {
        List<e_2> scores = new ArrayList<>();
        Long best = best(context, leaderboardId);
        if (best != null && maxResults > 0)
            scores.add(new e_2(best));
        return new Task<>(true, new AnnotatedData<>(new LeaderboardScores(scores)));
    }

    /** The best score submitted to the leaderboard, or null when none was. */
    static Long best(Context context, String leaderboardId) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(leaderboardId) ? prefs.getLong(leaderboardId, 0) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class LeaderboardScores {
        private final List<e_2> scores;

        LeaderboardScores(List<e_2> scores) {
            this.scores = scores;
        }

        /** The score entries. */
        public Iterable<e_2> h0() {
            return scores;
        }

        /** Release; the stand-in holds nothing to free. */
        public void a() {
        }
    }
}
