/*
 * Drives one test over the StudySession pool. Each entry with a non-empty name and description
 * goes to one of four game activities chosen by the TestMethod extra. A RESULT_OK from the game
 * moves to the next entry, and any other result ends the test. When the cursor reaches the pool
 * limit, the session's counts and items are stored through DictionaryManager and the activity
 * finishes.
 */
package com.dorratia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valrivel.AppUtils;

import java.util.Map;

public class run_word_hdltest_activity extends Activity {
	private int testMethod = 1;

	 /**
	  * Entries whose name or description is missing or empty are skipped, and descriptions are
	  * passed through AppUtils.truncateText with limit 12.
	  */
	 private void loadNextItem() {
		int nMax = StudySession.getInstance().poolLimit();
		String name=null, desc=null;
		for(;;) {
			if(StudySession.getInstance().getCursor() >= nMax) {
				StudySession.getInstance().clearPool();
				// The value recorded in the correct-count slot is the wrong count minus the skip
				// count plus the hint count.
				int correctCount = StudySession.getInstance().wrongCount - StudySession.getInstance().skipCount + StudySession.getInstance().hintCount;
	            int elapsedMs = (int)(System.currentTimeMillis() - StudySession.getInstance().getStartTime());
	            DictionaryManager.getInstance().addRecord(getIntent().getStringExtra("TestKind"), getIntent().getStringExtra("Book"), StudySession.getInstance().getStartTime(), elapsedMs,
	                    nMax, StudySession.getInstance().wrongCount, StudySession.getInstance().skipCount, correctCount, StudySession.getInstance().exportItems(false));
	            StudySession.getInstance().clearItems();
	            finish(); return;
			}
			Map map = StudySession.getInstance().nextPoolEntry();
			if(map!=null) {
				name = (String)map.get("ItemName");
				desc = StudySession.getInstance().getItemInfo(map);
				desc = AppUtils.truncateText(desc, 12);
			}
			if(name==null || name.length()==0 || desc==null || desc.length()==0) continue;
			break;
		}
		Intent intent;
		// Method 1 is the default when the extra is absent, and any value other than 1, 2 or 3
		// selects the snake game.
		if (testMethod == 1) {
			intent = new Intent(this, run_word_test_activity.class);
	    } else if(testMethod==2) {
			intent = new Intent(this, diamond_word_test_activity.class);
		} else if(testMethod==3) {
            intent = new Intent(this, exchange_word_test_activity.class);
		} else {
			intent = new Intent(this, snake_word_test_activity.class);
		}
		intent.putExtra("TestKind", getIntent().getStringExtra("TestKind"));
		intent.putExtra("Book", getIntent().getStringExtra("Book"));
		intent.putExtra("ItemName", name);
		intent.putExtra("ItemInfo", desc);
		intent.putExtra("ItemTotalCount", nMax);
		// Request code 961 has to match the check in onActivityResult.
		startActivityForResult(intent, 961);
        overridePendingTransition(R.anim.test_pull_in_left, R.anim.test_push_out_right);
		return;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 961) {
			if (resultCode == RESULT_OK) {
				loadNextItem();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		testMethod = getIntent().getIntExtra("TestMethod", 1);
        DictionaryManager.getInstance().initialize(this);

        // A session starts only when one is pending. The m_nLearningAtleast preference, default 2,
        // goes to beginSession, and an empty pool finishes the activity at once.
        if (StudySession.getInstance().isPendingLoad()) {
            SharedPreferences prefs = AppUtils.getAppPrefs(this);
            int atLeast = 2;
            if (prefs != null) {
                atLeast = prefs.getInt("m_nLearningAtleast", 2);
            }
            StudySession.getInstance().beginSession(atLeast);
            if (StudySession.getInstance().isPoolEmpty()) {
				finish();
				return;
            }
			loadNextItem();
        }
    }

	@Override
	public void onDestroy() {
        // The score record is saved every time the activity is destroyed.
        DictionaryManager.getInstance().saveScoreRecord();
        super.onDestroy();
    }
}
