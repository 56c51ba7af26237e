/*
 * An Android activity where the player signs in with Google, compares the local dictionary score
 * with a Google Play Games leaderboard, and can adopt a higher score kept from the leaderboard.
 * The shared DictionaryManager singleton holds the live score and recorded count; onStart
 * initializes it and onResume binds it to this activity before the views are refreshed.
 * Leaderboard results arrive asynchronously and are kept in two scaled integer fields. When the
 * stored score is above a fixed limit and the local score is not, a sync button appears. The
 * action bar carries the level and score views that are built with the options menu.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import c.c.a.a.d.e_2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.valrivel.AppUtils;
import com.dorrorio.to_web_activity;

import java.util.Iterator;

public class leaderboard extends Activity {
	private ActionBar actionBar = null;
    private TextView scoreView = null, levelView = null;

    /**
     * Two scaled copies of the stored score, read and written only through getStoredScore and
     * setStoredScore; both start at 0, so the stored score starts at 0.
     */
    private int scoreKeyA = 0, scoreKeyB = 0;
    /**
     * Starts at -1, so the first onResume applies a background unless the saved preference is
     * itself -1.
     */
    private int backgroundStyle = -1;

	/**
	 * Lists each level name with the score it needs, taking one threshold per entry of
	 * level_name_array; the dialog's icon is star1 only when the current score is above 10000.
	 */
	private View.OnClickListener levelInfoClickListener = view -> {
            // Build the alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(leaderboard.this);
            builder.setTitle(R.string.level_name_title);

            boolean isFulVer = DictionaryManager.getInstance().getScoreValue() > 10000;
            builder.setIcon( (isFulVer)? R.drawable.star1 :R.drawable.star);

            StringBuilder strMsg = new StringBuilder();
            String[] arrLevel = getResources().getStringArray(R.array.level_name_array);
            int threshold = 0;
            for(int i = 0; i < arrLevel.length; ++i) {
                threshold = AppUtils.getLevelThreshold(i);
                strMsg.append(arrLevel[i]).append(getString(R.string.score_beyond)).append(threshold).append("\n");
            }

            builder.setMessage(strMsg.toString());
            builder.setNeutralButton(R.string.ok, (dialog, which) -> dialog.cancel());

            // Display the dialog
            builder.show();
        };

    // [START signIn]
    private void signIn() {
        // A nonzero result ends the attempt with a toast and puts the sign-in button back.
        int result = e_2.a().b(this);
        if (result != 0) {
            Toast.makeText(this, "Google play services not available.", Toast.LENGTH_LONG).show();
            showSignInButton();
        }
        else {
            GoogleSignIn
                    .getClient(this, GoogleSignInOptions.q)
                    .k()
                    .a(this, task -> {
                        // When task.isSuccessful() is false, the interactive flow starts, and its result
                        // arrives in onActivityResult under RC_SIGN_IN.
                        if (task.isSuccessful()) {
                            Toast.makeText(this, "Sign-in success.", Toast.LENGTH_LONG).show();
                            showSignOutButton();
                        }
                        else {
                            // Start the UI flow for sign-in.
                            startActivityForResult(GoogleSignIn.getClient(this, GoogleSignInOptions.q).getSignInIntent(), RC_SIGN_IN);
                        }
                    });
        }
    }
    // [END signIn]

    // [START signOut]
    private void signOut() {
        // The sign-out task's callback is empty; the sign-out button's handler switches the
        // buttons itself without waiting for it.
        GoogleSignInOptions informReg = GoogleSignInOptions.q;
        GoogleSignIn.getClient(this, informReg)
                .j()
                .a(this, task -> {
                });
    }
    // [END signOut]

    private void refreshScoreViews() {
    	// The sync button shows only when the stored score is above 800 and the local score is at
    	// most 800; for example, stored 1200 with local 500 shows it, and stored 1200 with local
    	// 900 hides it.
    	boolean hasStoredScore = (getStoredScore() > mLimitedLocalScore) && (DictionaryManager.getInstance().getScoreValue() <= mLimitedLocalScore);
    	findViewById(R.id.btnSyncScore).setVisibility( (hasStoredScore)? View.VISIBLE : View.GONE);

    	// The subtitle shows recordedCount, not the score; syncLeaderboardScores may overwrite
    	// that count with the stored score.
    	String strSubTitle = getString(R.string.leaderboard_score) + DictionaryManager.getInstance().recordedCount;
    	if(actionBar != null) {
	    	actionBar.setSubtitle(strSubTitle);
    	}
        // Both views are created in onCreateOptionsMenu, so a refresh before the menu exists only
        // updates the action bar and the sync button.
        if(scoreView != null) {
	    	scoreView.setText(String.valueOf( DictionaryManager.getInstance().getScoreValue() ));
        }
    	if(levelView != null) {
    		levelView.setText( AppUtils.getLevelName(this, DictionaryManager.getInstance().getScoreValue()) );
    	}
    }

    // The score is kept twice, scaled by 3 and by 7; if the two copies disagree, 0 is returned.
    public int getStoredScore() {
            // For example, setStoredScore(250) gives 750 and 1750, both of which divide back to
            // 250, so 250 is returned.
            int backup = scoreKeyA / 3;
            if( backup == (scoreKeyB / 7) ) {
        	return backup;
            }
    	return 0;
    }

    public void setStoredScore(int newScoreValue) {
    	scoreKeyA = newScoreValue * 3;
    	scoreKeyB = newScoreValue * 7;
    }

    void showSignInButton() {
        findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSignOut).setVisibility(View.GONE);
    }

    void showSignOutButton() {
        findViewById(R.id.btnSignIn).setVisibility(View.GONE);
        findViewById(R.id.btnSignOut).setVisibility(View.VISIBLE);
    }
    
    void showLeaderboard() {
    	// Nothing happens with no signed-in account; the intent is started under
    	// RC_LEADERBOARD_UI, which onActivityResult does not act on.
    	GoogleSignInAccount lastSignIn = GoogleSignIn.getLastSignedInAccount(this);
        if (lastSignIn != null) {
	    	Games
                    .a(this, lastSignIn)
                    .getLeaderboardIntent(getString(R.string.leaderboard_learning_score))
                    .a((c.c.a.a.i.e_2<Intent>) intent -> startActivityForResult(intent, RC_LEADERBOARD_UI));
        }
    }

    void syncLeaderboardScores() {
		// The count is allowed 100 above the score limit; past either bound the method returns
		// before any leaderboard call.
		final int MAX_SCORE_LIMIT = 1000000;
		if(DictionaryManager.getInstance().recordedCount > (MAX_SCORE_LIMIT + 100)) return;
		if(DictionaryManager.getInstance().getScoreValue() > MAX_SCORE_LIMIT) return;

        GoogleSignInAccount lastSignIn = GoogleSignIn.getLastSignedInAccount(this);
        if (lastSignIn == null) {
        	return;
        }
        LeaderboardsClient leaderBoard = Games.a(this, lastSignIn);

        // The first call passes the leaderboard id and the current local score; the second passes
        // the same id with 2, 1 and 1 and reads its result in a callback.
        leaderBoard.a(getResources().getString(R.string.leaderboard_learning_score), DictionaryManager.getInstance().getScoreValue());

        // Get scores
        leaderBoard.a(getResources().getString(R.string.leaderboard_learning_score),
        		2, 1, 1).a((c.c.a.a.i.e_2<AnnotatedData<LeaderboardsClient.LeaderboardScores>>) task -> {
                    // A null result skips the whole update, including the count write-back below.
                    final LeaderboardsClient.LeaderboardScores appScores = task.a();
                    if( appScores != null ) {
                        Iterator<com.google.android.gms.games.q.e_2> iterator = appScores.h0().iterator();
                        for( ; iterator.hasNext(); ) {
                            // Keeps the largest score seen across the returned entries in the
                            // stored copies; for example, entries 300 and 900 with a stored 500
                            // leave 900.
                            int score = (int)iterator.next().g0();
                            if( score > getStoredScore() )
                                setStoredScore( score );
                        }
                        appScores.a();

                        // The count is set from the stored score only when the two differ, so the
                        // views are redrawn just once per change.
                        if(DictionaryManager.getInstance().recordedCount != getStoredScore()) {
                            DictionaryManager.getInstance().recordedCount = getStoredScore();
                            refreshScoreViews();
                        }
                    }
                });

		// This check uses the local score as it stands when the requests are issued and does not
		// wait for the callback.
		if( DictionaryManager.getInstance().getScoreValue() < 50 ) {
            Toast.makeText( getApplicationContext(), R.string.board_encourage_test, Toast.LENGTH_LONG).show();
		}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result= c.c.a.a.b.a.a_2.f.a(data);
            // On failure, the message from the result is shown, or "Sign-in failed." when it is
            // null or empty, and the sign-in button is restored.
            if( result.b() ) {
                Toast.makeText(this, "Sign-in success.", Toast.LENGTH_LONG).show();
                showSignOutButton();
            }
            else {
                String message = result.f0().n0();
                if (message == null || message.isEmpty()) {
                    message = "Sign-in failed.";
                }
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setNeutralButton(android.R.string.ok, null)
                        .show();

                showSignInButton();
            }
        }
    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        
        {
            // With an action bar, the score is shown in the menu views, so the in-layout summary
            // is hidden.
            this.actionBar = getActionBar();
            if( this.actionBar != null ) {
            	actionBar.setTitle(R.string.rank_str);
                actionBar.setSubtitle(R.string.app_name);
                actionBar.setDisplayHomeAsUpEnabled(true);

            	findViewById(R.id.SummaryScore).setVisibility(View.GONE);
            }
        }

        GoogleSignInOptions informReg = GoogleSignInOptions.q;
        // The first button state comes from the last signed-in account and the permissions of the
        // same options that signIn uses.
        boolean prior = GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), informReg.o0());
        if (prior) {
            showSignOutButton();
        } else {
            showSignInButton();
        }

        // Set up the UI listeners for the sign-in and sign-out buttons
        View buttonSignIn = findViewById(R.id.btnSignIn);
        if (buttonSignIn != null) {
            buttonSignIn.setOnClickListener(v -> {
                if( AppUtils.isNetworkAvailable(getApplicationContext()) ) {
                    signIn();
                }
                else {
                    Toast tToast = Toast.makeText( getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
                    tToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    tToast.show();
                }
            });
        }
            
        // Set up the UI listeners for the sign-in and sign-out buttons
        View buttonSignOut = findViewById(R.id.btnSignOut);
        if (buttonSignOut != null) {
            buttonSignOut.setOnClickListener(v -> {
                signOut();

                findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
                findViewById(R.id.btnSignOut).setVisibility(View.GONE);
            });
        }
        
        // Set up the UI listener for the ranking button
        View buttonShowLeaderboard = findViewById(R.id.btnRanking);
        if (buttonShowLeaderboard != null) {
            // Scores are synced before the leaderboard is opened, but the sync runs in the
            // background and may finish after the leaderboard UI appears.
            buttonShowLeaderboard.setOnClickListener(v -> {
                if( AppUtils.isNetworkAvailable(getApplicationContext()) ) {
                    if( GoogleSignIn.getLastSignedInAccount(leaderboard.this) != null ) {
                        syncLeaderboardScores();
                        showLeaderboard();
                    }
                    else {
                        Toast tToast = Toast.makeText( getApplicationContext(), getString(R.string.signin_message), Toast.LENGTH_LONG);
                        tToast.show();
                    }
                }
                else {
                    Toast tToast = Toast.makeText( getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
                    tToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    tToast.show();
                }
            });
        }
        
        // Set up the UI listener for the sync score button
        View buttonSyncScore = findViewById(R.id.btnSyncScore);
        if (buttonSyncScore != null) {
            buttonSyncScore.setOnClickListener(v -> {
                int prevScore = DictionaryManager.getInstance().getScoreValue();

                // This is the same condition that makes the button visible; it is checked again
                // because the score may have changed since the last refresh.
                if( (getStoredScore() > mLimitedLocalScore) && (prevScore <= mLimitedLocalScore) ) {
                    DictionaryManager.getInstance().setScoreTotal( getStoredScore() );
                    refreshScoreViews();

                    // The record is saved only when setScoreTotal actually changed the value; for
                    // example, 500 becomes 1200 and is saved.
                    if(prevScore != DictionaryManager.getInstance().getScoreValue()) {
                        DictionaryManager.getInstance().saveScoreRecord();
                    }
                }
            });
        }

        // Set up the UI listener for the back button
        View buttonBack2Main = findViewById(R.id.btnBack2Main);
        if (buttonBack2Main != null) {
            buttonBack2Main.setOnClickListener(v -> finish());
        }
    }

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		{
			levelView = new TextView(this);
			// The same star1 and star rule as the level dialog: above 10000 shows star1.
			levelView.setCompoundDrawablesWithIntrinsicBounds(((DictionaryManager.getInstance().getScoreValue() > 10000)? R.drawable.star1 : R.drawable.star), 0, 0, 0);
			levelView.setText(AppUtils.getLevelName(this, DictionaryManager.getInstance().getScoreValue()));
			levelView.setTextColor(Color.WHITE);
			levelView.setOnClickListener(levelInfoClickListener);
			levelView.setGravity(Gravity.CENTER_VERTICAL);
			levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.star_button_size));
	    	// Item ids 0 and 1 carry only action views; id 2 is the readme entry handled in
	    	// onMenuItemSelected.
	    	MenuItem itemLevel = menu.add(0, 0, 0, null);
	    	itemLevel.setActionView(levelView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		{
			scoreView = new TextView(this);
			scoreView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.iconscoresummary, 0, 0, 0);
			scoreView.setText( String.valueOf(DictionaryManager.getInstance().getScoreValue()) );
			scoreView.setTextColor(Color.WHITE);
			scoreView.setPadding(3, 0, 3, 0);
			scoreView.setGravity(Gravity.CENTER_VERTICAL);
			scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.star_button_size));
	    	MenuItem itemScore = menu.add(0, 1, 0, null);
	    	itemScore.setActionView(scoreView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

    	MenuItem menuItem = menu.add(0, 2, 0, getString(R.string.readme));
    	menuItem.setIcon( R.drawable.descript );

		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch( item.getItemId() ) {
			case android.R.id.home: {
				finish();
		        return true;
			}
			// Opens the web activity with the key read_me in its extras bundle under searchkey.
			case 2: {
				Intent showIntent = new Intent( this, to_web_activity.class);
 
            	Bundle pData = new Bundle();
            	pData.putString("searchkey", "read_me");
            	showIntent.putExtras(pData);
            	startActivity(showIntent);
	    	}
	    	return true;
		}// switch
		
		return super.onMenuItemSelected(featureId, item);
    }

    @SuppressLint("NewApi")
	@Override
    public void onResume() {
	    super.onResume();
	    
	    // This rebinds the shared manager to this activity each time it resumes; onStart has
	    // already initialized it.
	    DictionaryManager.getInstance().setContext(this);

    	try {
                // The background is redrawn only when the saved style differs from the last one
                // applied, so an ordinary resume keeps the current background.
                int nSeedNumber = AppUtils.getAppPrefs(this).getInt("background_style", 0);
                if( backgroundStyle != nSeedNumber ) {
                    backgroundStyle = nSeedNumber;

                    View backgroundView = findViewById(R.id.leadcontainer);
                    // Read bitmap size
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    int[] drawableIdList = new int[]{
                            R.drawable.default_background1, R.drawable.default_background2, R.drawable.default_background3, R.drawable.default_background4
                    };

                    AppUtils.applyRandomBackground(this, backgroundView, drawableIdList, metrics.widthPixels, metrics.heightPixels);
                }

                int[] textViewIdArray = new int[]{
                        R.id.SummaryScore,
                        R.id.btnSignIn, R.id.btnRanking,
                        R.id.btnSyncScore, R.id.btnSignOut, R.id.btnBack2Main
                };
                AppUtils.applyTypefaceToIds(this, true, textViewIdArray);
                refreshScoreViews();
	    	}
	        catch(Exception ex) {
                    ex.printStackTrace();
                }
    }

    @Override
    public void onStart() {
	    super.onStart();
	    // This runs before every onResume, so the manager is initialized again on each return to
	    // this activity.
	    DictionaryManager.getInstance().initialize(this);
    }

	/**
	 * The request codes separate the results that come back through onActivityResult; only
	 * RC_SIGN_IN is handled there.
	 */
	private static final int RC_SIGN_IN = 9013;
	private static final int RC_LEADERBOARD_UI = 9003;

    /**
     * The limit that both refreshScoreViews and the sync button use: it applies to the stored
     * score from above and to the local score from below.
     */
    private static final int mLimitedLocalScore = 800;
    
    // On extra-large screens, report a large screen while the options menu opens.
    @Override
    public void openOptionsMenu() {
    	Configuration config = getResources().getConfiguration();
    	// The size class is compared as a number, so only values above LARGE, such as XLARGE, take
    	// this path.
    	if( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
    		int originalScreenLayout = config.screenLayout;
    		// The whole screenLayout field is replaced, not just its size bits, so any other
    		// layout flags are absent until the saved value is restored after the menu opens.
    		config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
    		super.openOptionsMenu();
    		config.screenLayout = originalScreenLayout;
    	}
    	else {
    		super.openOptionsMenu();
    	}
    }
}
