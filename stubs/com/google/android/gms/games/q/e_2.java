package com.google.android.gms.games.q;

/**
 * Stand-in for Play Games' leaderboard score entry (obfuscated as e_2): g0() is the raw score.
 */
public class e_2 {
    private final long rawScore;

    public e_2(long rawScore) {
        this.rawScore = rawScore;
    }

    public long g0() {
        return rawScore;
    }
}
