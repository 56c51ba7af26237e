package com.dorratia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.games.Games;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ranking screen (leaderboard) with the sign-in and leaderboard stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DictionaryManager.getInstance().initialize(app);
    }

    /** The ranking screen as the (licence-gated) home button starts it. */
    private leaderboard openBoard(int localScore) {
        DictionaryManager.getInstance().setScoreTotal(localScore);
        leaderboard board = Robolectric.buildActivity(leaderboard.class, new Intent(app, leaderboard.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return board;
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Signs in through the sign-in screen, as a first sign-in goes. */
    private static void signIn(leaderboard board) {
        board.findViewById(R.id.btnSignIn).performClick();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(board).getNextStartedActivity();
        assertEquals(9013, shadowOf(board).getNextStartedActivityForResult().requestCode);
        assertEquals(SignInActivity.class.getName(), request.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        shadowOf(board).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    @Test
    public void signInSubmitAndShowTheRanking() {
        leaderboard board = openBoard(300);
        assertEquals(View.VISIBLE, visibility(board, R.id.btnSignIn));
        assertEquals(View.GONE, visibility(board, R.id.btnSignOut));
        assertEquals("300", ((TextView) shadowOf(board).getOptionsMenu().findItem(1).getActionView()).getText().toString());

        // the ranking needs a signed-in player
        board.findViewById(R.id.btnRanking).performClick();
        assertEquals(board.getString(R.string.signin_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(board).getNextStartedActivity());

        signIn(board);
        assertEquals("Sign-in success.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(board, R.id.btnSignIn));
        assertEquals(View.VISIBLE, visibility(board, R.id.btnSignOut));

        // the score is submitted, read back, and the leaderboard screen opens
        board.findViewById(R.id.btnRanking).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(300, DictionaryManager.getInstance().recordedCount);
        assertEquals(board.getString(R.string.leaderboard_score) + 300, board.getActionBar().getSubtitle().toString());
        Intent ranking = shadowOf(board).getNextStartedActivity();
        assertEquals(com.google.android.gms.games.LeaderboardActivity.class.getName(), ranking.getComponent().getClassName());
        assertEquals(9003, shadowOf(board).getNextStartedActivityForResult().requestCode);

        // signed in again on the next visit, without the sign-in screen; signing out is remembered
        board = openBoard(300);
        assertEquals(View.VISIBLE, visibility(board, R.id.btnSignOut));
        board.findViewById(R.id.btnSignOut).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(board, R.id.btnSignIn));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));

        // the menu's readme
        shadowOf(board).clickMenuItem(2);
        Intent readme = shadowOf(board).getNextStartedActivity();
        assertEquals(com.dorrorio.to_web_activity.class.getName(), readme.getComponent().getClassName());
        assertEquals("read_me", readme.getStringExtra("searchkey"));
    }

    @Test
    public void syncBringsBackTheOnlineScore() {
        leaderboard board = openBoard(500);
        signIn(board);
        // the player's best online score is 1500, from an earlier phone
        Games.a(board, GoogleSignIn.getLastSignedInAccount(app)).a(board.getString(R.string.leaderboard_learning_score), 1500);
        assertEquals(View.GONE, visibility(board, R.id.btnSyncScore));

        board.findViewById(R.id.btnRanking).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1500, board.getStoredScore());
        assertEquals(View.VISIBLE, visibility(board, R.id.btnSyncScore));
        board.findViewById(R.id.btnSyncScore).performClick();
        assertEquals(1500, DictionaryManager.getInstance().getScoreValue());
        assertEquals("1500", ((TextView) shadowOf(board).getOptionsMenu().findItem(1).getActionView()).getText().toString());
        assertEquals(View.GONE, visibility(board, R.id.btnSyncScore));

        // a local score above 800 is never replaced
        board = openBoard(900);
        board.findViewById(R.id.btnRanking).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, visibility(board, R.id.btnSyncScore));
        board.findViewById(R.id.btnSyncScore).performClick();
        assertEquals(900, DictionaryManager.getInstance().getScoreValue());
    }
}
