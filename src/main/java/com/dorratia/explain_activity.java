/*
 * Shows a list of dictionary words for one kind of study page and lets the user filter, sort,
 * mark, score, speak, test and export them. onCreate reads the serialized "HashObject" map from
 * the intent and turns its ItemName into a case number. That case sets the title, a StudySession
 * mode and scope, and the filters, then loads the candidate keys. onStart wraps those keys in a
 * WordListAdapter and wires the edit and delete callbacks, and onResume pushes saved preferences
 * into the adapter. Every later change reloads or resorts the shared StudySession list and passes
 * it back through searchWords to the adapter. StudySession and DictionaryManager are process-wide
 * singletons, and onStop saves marks and pending edits.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ChoiceDialog;
import com.valtalix.TestPickerPopup;
import com.ralrodor.myfolder_activity;
import com.ralrodor.ClassifyManager;
import com.valrivel.AppUtils;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;
import com.belrevel.BelreVelPalette;

import java.io.File;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Most handlers below follow one cycle: load candidates in StudySession, reapply the sort with
 * applySortOrder, then filter with searchWords and hand the result to adapter.setWords.
 */
public class explain_activity extends Activity {
    // -----------------------------------------
    // 主要資料
    private StudySession.LearnMode pageMode;
    /**
     * Null when the window has no action bar. The code then falls back to the in-layout TopFrame
     * views (ItemName, ItemInfo and the buttons) instead of the title, subtitle and action items.
     */
    private ActionBar actionBar = null;
    /**
     * Created once in onStart. Many callbacks still check it for null because they can be wired
     * before it exists.
     */
    private WordListAdapter adapter = null;
    private ListView listView = null;
    /**
     * Its text becomes searchKeyword only while the SearchFrame is visible.
     */
    EditText searchEdit = null;
    /**
     * Null or empty means no filtering: searchWords then returns the candidate list unchanged.
     */
    private String searchKeyword = null;
    /**
     * Holds only the starting value. onCreate and applyPreferences overwrite it from the
     * "font_size" preference.
     */
    private float fontSize = 3.0F;
    /**
     * Restored in onCreate from the app preference whose key is itemName, and written back in
     * onPause from the list's first visible row. A negative stored value is clamped to 0.
     */
    private int scrollPosition = 0;

    // -----------------------------------------
    // parameters from intents
    private String itemName = null,  szPageTitle = null;

    /**
     * Set only for user_classify pages whose map carries "filepath". It is used to reload the book
     * after the edit screen returns and as the target when the wordbook is exported.
     */
    private String szFilePath = null;
    /**
     * Starts as the intent's ItemInfo, which many cases read as a parameter (a level digit,
     * keyword or index) and then set to null. A non-null leftover is shown as the subtitle. On
     * learning-plan pages it is replaced by the progress text.
     */
    private String szItemInfo = null;
    /**
     * Holds 0, 1 or 2, matching the dispMenu choices. Menu item 9 is visible only when this is not
     * 2.
     */
    private int dispMethod = 2;
    /**
     * bModifyNumber comes from preferences and controls whether menu item 6 is visible. The other
     * three mark the star, learning-plan and wrong-record pages, and each one adds or changes menu
     * items and empty-list messages.
     */
    private boolean bModifyNumber = false, bMarkPage = false, bLearnPlan = false, bWrongRecPage = false;
    /**
     * Set and cleared inside the sort dialog's OK handler, and checked before that dialog opens.
     */
    private boolean bSorting = false;
    /**
     * When true, "user_classify" replaces itemName as the key for star masks, filter preferences
     * and currentPreferences.
     */
    private boolean bIsUserClassify = false;
    /**
     * True unless the map has "NoJumpPage". It makes the title and the home button open
     * showBackMenu instead of finishing.
     */
    private boolean bJumpPage = false;
    /**
     * Set from the map's "editable" key. It enables menu item 22 and the admin edit and delete
     * callbacks, and it makes onPause report the book count.
     */
    private boolean bEditItem = false;
    private boolean bUnfamiliarPage = false;
    /**
     * Toggled by menu item 10 and stored as "fastscroll".
     */
    private boolean bFastScroll = false;

    /**
     * Built near the end of onCreate. The btnDispMethod listener reads this field only when it is
     * clicked, and by then it is set.
     */
    private ChoiceDialog dispMenu = null;
    /**
     * 0 means no star filtering: an empty list then closes the page. 1 is the star page. 2 is
     * given to every case that sets refreshWordList. Any value above 0 adds the star button, menu
     * item 18 and a filter hint in the summary, and the value 2 is passed to showStarMenu as true.
     */
    private int m_iAllowButton = 0;
    /**
     * Kept so that a second popup is not opened while one is still showing.
     */
    private TestPickerPopup testPopup = null;

    /**
     * Offers three choices: ids 1 and 2 return RESULT_OK with "command_pos" set to that id, and id
     * 0 returns RESULT_CANCELED. The finish call sits after the switch, so every choice closes the
     * activity.
     */
    private void showBackMenu(View parentView) {
        ChoiceDialog menu = new ChoiceDialog(this, 0);
        menu.addItem(0, R.string.go_back, R.drawable.arrow_left2);
        menu.addItem(1, R.string.go_previous, R.drawable.previous_arrow);
        menu.addItem(2, R.string.go_next, R.drawable.next_arrow);
        menu.setOnItemClickListener((dialog, id) -> {
            switch(id) {
                case 1:
                case 2:
                    Intent intent = new Intent();
                    intent.putExtra("command_pos", id);
                    setResult(Activity.RESULT_OK, intent);
                    break;
                case 0:
                    setResult(Activity.RESULT_CANCELED, null);
                    break;
            }
            finish();
        });
        menu.setCheckable(false);
        menu.show(parentView);
    }

	/**
	 * Static, so showToast and showToastRes share one Toast across instances. Each new message
	 * cancels the one still showing instead of queueing behind it.
	 */
	private static Toast xToast;
    // -----------------------------------------
    // 使用者主動搜尋動作
    private void showToastRes(int id, int yOffset, final int gravity) {
        if(xToast != null) xToast.cancel();
        xToast = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
        xToast.setGravity(gravity, 0, yOffset);
        xToast.show();
    }
    /**
     * Returns the candidate keys that match searchKeyword. With no keyword it returns the very
     * list object from getCandidates, so callers then hold StudySession's own list. Plain ASCII
     * keywords are matched against the entry's HTML-stripped ItemName. Any other keyword is
     * matched against the text from StudySession.getItemInfo.
     */
    private List<String> searchWords(boolean fMessage) {
        List<String> lstKeys = StudySession.getInstance().getCandidates();
        if(searchKeyword == null || searchKeyword.length() == 0)
            return lstKeys;
        // With Android's default UTF-8 charset, the byte count equals the char count only when
        // every character is single-byte. For example "abc" gives 3 and 3, while a single CJK
        // character gives 3 bytes for 1 char.
        boolean nonUnicode = searchKeyword.getBytes().length == searchKeyword.length();
        List<String> nLst = new ArrayList<>();
        // 先做 wild card 的 pattern 比對
        Pattern pattern = null;
        // Any of ?, full-width ？, * or [ turns the keyword into a regex: each question mark
        // becomes ".", each "*" becomes ".*", and "].*" is folded back to "]*" so that a bracket
        // class can repeat. For example "a?c*" becomes "a.c.*" and "[ab]*" becomes "[ab]*". The
        // match uses find(), so it is unanchored. If the pattern does not compile, pattern stays
        // null and the keyword is matched as plain text.
        if(searchKeyword.indexOf('?') != -1 || searchKeyword.indexOf('？') != -1 || searchKeyword.indexOf('*') != -1 || searchKeyword.indexOf('[') != -1) {
            String szPattern = searchKeyword.replaceAll("[?？]", ".").replaceAll("\\*", ".*").replaceAll("]\\.\\*","]*");
            try {
                pattern = Pattern.compile(szPattern, Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException ignore) {
            }
        }
        // Locale.US keeps lowercasing independent of the device language.
        String szLowerCase = searchKeyword.toLowerCase(Locale.US);
        try {
            for (final String key : lstKeys) {
                Map<String, String> xObject = DictionaryManager.getInstance().getEntry(key);
                // An entry missing from the dictionary is skipped, not treated as a match.
                if (xObject == null) continue; // 異常狀況，略過本項目
                boolean isMatch = false;
                if (nonUnicode) {
                    String szWord = xObject.get("ItemName");
                    if(szWord != null) {
                        szWord = AppUtils.stripHtmlTags(szWord);
                        if (pattern != null)
                            isMatch = pattern.matcher(szWord).find();
                        else if (searchKeyword.length() <= szWord.length()) {
                            szWord = szWord.toLowerCase(Locale.US);
                            isMatch = szWord.contains(szLowerCase);
                        }
                    }
                }
                // Runs only for non-ASCII keywords, since isMatch is still false then. It compares
                // against the item text from getItemInfo, not against ItemName.
                if (!isMatch && !nonUnicode) { // 非單字的比對：Unicode 比對
                    String szWord = StudySession.getInstance().getItemInfo(xObject);
                    if (szWord != null) {
                        if (pattern != null)
                            isMatch = pattern.matcher(szWord).find();
                        else if (searchKeyword.length() <= szWord.length()) {
                            szWord = szWord.toLowerCase(Locale.US);
                            isMatch = szWord.contains(szLowerCase);
                        }
                    }
                }
                if (isMatch) nLst.add(key);
            }
        } catch (Exception ignore) {
        }
        // When fMessage is true, a centered toast reports the match count, as used while typing or
        // erasing.
        if(fMessage)
            showToast(getString(R.string.match_head)+String.valueOf(nLst.size())+getString(R.string.match_tail), 0, Gravity.CENTER_VERTICAL);
        return nLst;
    }
	/**
	 * Acts only on learning-plan pages. It takes the minimum review count from
	 * "m_nLearningAtleast" (default 10) and shows the progress in the action-bar subtitle, or in
	 * the ItemInfo view when there is no action bar.
	 */
	private void refreshLearningInfo(final SharedPreferences recSet) {
		// 複習方式的最少複習次數
		if (bLearnPlan) {
			szItemInfo = learningProgressText(recSet.getInt("m_nLearningAtleast", 10));
			if (actionBar != null) {
				actionBar.setSubtitle(szItemInfo);
			} else {
				TextView itemInfo = (TextView) findViewById(R.id.ItemInfo);
				if (itemInfo != null) {
					itemInfo.setVisibility(View.VISIBLE);
					itemInfo.setText(szItemInfo);
				}
			}
		}
	}
    /**
     * From API 23 the context-free setTextAppearance overload is used; older versions need the
     * overload that takes a context.
     */
    private void setMediumAppearance(TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
        }
        else {
            textView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
    }

    /** 顯示訊息前先取消前一個 Toast, 可以即時更新訊息
     * @param szInfo 自訂的 Toast 顯示訊息
     */
    private void showToast(String szInfo, int offsetY, int gravity) {
        if(xToast != null) xToast.cancel();
        xToast = Toast.makeText(getApplicationContext(), szInfo, Toast.LENGTH_SHORT);
        xToast.setGravity(gravity, 0, offsetY);
        xToast.show();
    }

    /**
     * Wraps showToastRes with vertical-center gravity.
     */
    private void showCenterToast(int id, int offsetY) {
        showToastRes(id, offsetY, Gravity.CENTER_VERTICAL);
    }

    /** 學習計畫的完成比例
     * @param nPlan 每個項目的最少複習次數
     * @return String
     */
    private String learningProgressText(int nPlan) {
        List<String> plans = StudySession.getInstance().getCandidates();
        if (plans == null || plans.size() == 0)
            return getString(R.string.no_data);
        else {
            int nRec = 0;
            for (final String key : plans) {
            	Map<String, String> xObject = DictionaryManager.getInstance().getEntry(key);
                if(xObject == null || !xObject.containsKey("So")) continue;
				nRec += Math.min(Integer.valueOf(xObject.get("So")), nPlan); // 最多複習 n 次
            }
            return String.valueOf(nRec * 100 / (nPlan * plans.size()))+ "%" + getString(R.string.plan_ratio);
        }
    }

    /** 套用偏好設定, 可重複套用
     */
    private void applyPreferences() {
        try {
            SharedPreferences prefs = AppUtils.getAppPrefs(this);
            // get parameters
            fontSize = prefs.getInt("font_size", AppUtils.fontSize);
            dispMethod = prefs.getInt("disp_method", 2);
            adapter.setDisplayMode(dispMethod, false);

            if (listView != null)
                listView.setBackgroundColor(prefs.getInt("rowcolor2", 0xFFFFFFFF));

            adapter.setWebDict(prefs.getBoolean("m_bWebDict", true)); // Web Dict
            adapter.setWordRootColor(prefs.getBoolean("m_bWordRootColor", true), false);
            // Root descriptions are forced on for the homophone page whatever the preference says.
            adapter.setDescriptionRoot(prefs.getBoolean("m_bDispDescriptionRoot", true)
            		|| StudySession.LearnMode.eHomophonic == pageMode,  false);
            adapter.setPhoneticDisplay(prefs.getInt("show_phonetic", 0x000A), false);

            // Kept in a field because onPrepareOptionsMenu uses it to show or hide the
            // change-score item.
            bModifyNumber = prefs.getBoolean("m_bModifyNumber", false);
            adapter.setModifyNumber(bModifyNumber, false);
            adapter.setShowNumber(prefs.getBoolean("m_bDispNumber", true), false);
            adapter.setShowLastDay(prefs.getBoolean("m_bDispLastday", true), false);
            adapter.setShowStar(prefs.getBoolean("m_bDispStar", true), false);

            // The four defaults match the defColor table used by menu item 19, so a reset there
            // gives the same colors as a fresh install.
            adapter.setColor(0, prefs.getInt("rowcolor0", 0xFF000000), false);
            adapter.setColor(1, prefs.getInt("rowcolor1", 0xFF1C3C1C), false);
            adapter.setColor(2, prefs.getInt("rowcolor2", 0xFFFFFFFF), false);
            adapter.setColor(3, prefs.getInt("rowcolor3", 0xE0E3F7F7), false);
            adapter.setTextSize(fontSize, true);
            refreshLearningInfo(prefs);

            // Only the in-layout speech button exists without an action bar. It is shown again and
            // re-enabled here because its click handler disables it before starting the speech
            // screen.
            if (actionBar == null) {
                Button btnPlaySpeech = (Button) findViewById(R.id.btnPlaySpeech);
                if (btnPlaySpeech != null) {
                	if(SpeechHelper.canSpeak()) {
						btnPlaySpeech.setVisibility(View.VISIBLE);
						btnPlaySpeech.setEnabled(true);
					} else {
		                btnPlaySpeech.setVisibility(View.GONE);
					}
				}
            }
			AppUtils.applyTypefaceToViews(this, false, searchEdit);
			if (actionBar == null) {
            	AppUtils.applyTypefaceToViews(this, false, (TextView) findViewById(R.id.ItemName),
						(TextView) findViewById(R.id.ItemInfo));
			}
        } catch(Exception exc) {
        }
    }
    ////////////////////////////////////

    //--------------------------------------------////////////////////////////////
    // 動作功能
    private TtsSpeaker speechController = null;

    /**
     * Sort direction and field come from the page's own preferences (see currentPreferences). Each
     * loadCandidates call in this class is followed by this call.
     */
    private void applySortOrder() {
        SharedPreferences pref = currentPreferences();
        StudySession.getInstance().resortCandidates(pref.getBoolean("sort_ascending_order", true), pref.getInt("sort_by_Id", 0));
    }

    /**
     * The chosen test activity receives the method id, the data kind and the page title as "Book".
     * StudySession is marked pending before the activity starts.
     */
    private void showTestPopup(View anchor) {
        if(testPopup != null && testPopup.isShowing()) return;
		testPopup = new TestPickerPopup(this, getString(R.string.test_method_title));
		testPopup.setListener((cls, methodId, kind) -> {
			Intent intTest = new Intent(explain_activity.this, cls);
			intTest.putExtra("TestMethod", methodId);         // test method
			intTest.putExtra("TestKind", kind);      // use primary or second data
			intTest.putExtra("Book", szPageTitle);
			StudySession.getInstance().markPending();
			startActivity(intTest);
		});
		testPopup.show(anchor);
    }

    /**
     * Handles only request 6614, which comes from the edit-group screen opened by menu item 22. On
     * RESULT_OK it reloads the book from szFilePath if that file exists, and otherwise from
     * storage by page title. The mask, filter preferences, candidates, sort and adapter words are
     * rebuilt whatever the result code is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 6614 || adapter == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if(resultCode == Activity.RESULT_OK) {
            boolean fLoaded = false;
            if(szFilePath != null) {
                File f = new File(szFilePath);
                if (f.exists()) {
                    DictionaryManager.getInstance().loadFileByName(f);
                    fLoaded = true;
                }
            }
            if (!fLoaded)
                DictionaryManager.getInstance().loadFromStorage(szPageTitle);
        }
        StudySession.getInstance().setScoreRangeIndex(0); // 全部項目
        StudySession.getInstance().setMask(AppUtils.getStarMask(this, bIsUserClassify ? "user_classify" : itemName, !bMarkPage));
        StudySession.getInstance().loadFilterPrefs(this, bIsUserClassify ? "user_classify" : itemName);
        StudySession.getInstance().loadCandidates(pageMode);
        applySortOrder(); // reapply sort order
        adapter.setWords(searchWords(false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explain_word);
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Keeps the keyboard closed when the page opens, even though the search box may be
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        DictionaryManager.getInstance().initialize(this);
		// ------------------------
		// initial Settings
		SharedPreferences recSet = AppUtils.getAppPrefs(this);
        // StudySession is a shared singleton, so filters are reset before this page sets its own
        // scope, keyword and mask.
        StudySession.getInstance().resetFilters();
		// ------------------------
		// 設定 title 字串
		HashMap<?, ?> hashOBJ = (HashMap<?, ?>) getIntent().getSerializableExtra("HashObject"); // 傳遞物件
        // Without "HashObject" no page is configured: the title stays null, the list view is never
        // looked up, and onStart creates an adapter that is not attached.
        if (hashOBJ != null) {
			szItemInfo = (String) hashOBJ.get("ItemInfo");
			itemName = (String) hashOBJ.get("ItemName");
			StudySession.getInstance().resetMask();
            boolean refreshWordList = false;
            boolean fInit = false;
		    int arrayOrder = -1;
		    // itemName must not be null here, because a string switch on null throws
		    // NullPointerException. Names not listed leave arrayOrder at -1 and fall to the
		    // default case.
		    switch(itemName) {
			    case "Mark_Only": arrayOrder = 0; break;
			    case "Unfamiliar": arrayOrder = 1; break;
			    case "WrongRec": arrayOrder = 2; break;
			    case "threeChar": arrayOrder = 3; break;
			    case "fourChar": arrayOrder = 4; break;
			    case "fiveChar": arrayOrder = 5; break;
			    case "hardChar": arrayOrder = 6; break;
			    case "ieltsChar": arrayOrder = 7; break;
			    case "levelChar": arrayOrder = 8; break;
			    case "toeic_explain": arrayOrder = 13; break;
			    case "LogicWord": arrayOrder = 12; break;
			    case "priLevelChar": arrayOrder = 9; break;
			    case "geptChar": arrayOrder = 10; break;
			    case "Homophonic": arrayOrder = 11; break;
			    case "reviewWord": arrayOrder = 14; break;
			    case "user_classify": arrayOrder = 15; break;
			    case "userdefined": arrayOrder = 16; break;
		    }
		    switch (arrayOrder) {
                // Star page. Unlike the other pages, its star mask is read with false as the third
                // argument, it gets m_iAllowButton 1, and it loads its filter preferences right
                // here.
                case 0: // star
                    szPageTitle = getString(R.string.collection_page);
                    szItemInfo = null;
                    bMarkPage = true;
                    m_iAllowButton = 1;
                    StudySession.getInstance().setMask(AppUtils.getStarMask(this, itemName, false));
                    StudySession.getInstance().loadFilterPrefs(this, itemName);
                    pageMode = StudySession.LearnMode.eMarkOnly;
                    break;
                // show_which picks both the title and a minimum level from {0,0,5,10,20,30,0}, so
                // "3" gives minLevel 10; it must be between 0 and 6. The first char of show_group
                // sets the scope. m_iAllowButton stays 0, so an empty result shows a toast and
                // closes the page.
                case 1: // Unfamiliar
                    szItemInfo = null;
                    bUnfamiliarPage = true;
                    int iScoreRangeIndex = Integer.valueOf((String) hashOBJ.get("show_which"));
                    StudySession.getInstance().setScoreRangeIndex(iScoreRangeIndex);
                    char cScope = ((String) hashOBJ.get("show_group")).charAt(0);
                    StudySession.getInstance().setScopeMode(cScope);
                    StudySession.getInstance().minLevel = (new int[]{0, 0, 5, 10, 20, 30, 0}[iScoreRangeIndex]);
                    szPageTitle = getResources().getStringArray(R.array.unfamiliar_array)[iScoreRangeIndex];
                    pageMode = StudySession.LearnMode.eUnfamiliar;
                    break;
                // Wrong-record page. Like the unfamiliar page, it keeps m_iAllowButton at 0, so an
                // empty list shows a toast and finishes.
                case 2: // "WrongRec":
                    szPageTitle = getString(R.string.lose_word);
                    szItemInfo = null;
                    bWrongRecPage = true;
                    pageMode = StudySession.LearnMode.eWrongRec;
                    break;
                // Cases 3 to 5 share one branch: the title index is arrayOrder - 3, while the
                // score range index is arrayOrder itself, so "fourChar" uses title 1 and range 4.
                case 3: // "threeChar":
                case 4: // "fourChar":
                case 5: // "fiveChar":
                    szPageTitle = getResources().getStringArray(R.array.numchar_array)[arrayOrder - 3];
                    szItemInfo = null;
                    StudySession.getInstance().setScoreRangeIndex(arrayOrder);
                    pageMode = StudySession.LearnMode.eNumber;
                    refreshWordList = true;
                    break;
                // Scope '0' is used for the hard-word page and '+' for the IELTS page. Both run in
                // eLevel mode.
                case 6: // "hardChar":
                    szPageTitle = getString(R.string.hard_page);
                    szItemInfo = null;
                    StudySession.getInstance().setScopeMode('0');
                    pageMode = StudySession.LearnMode.eLevel;
                    refreshWordList = true;
                    break;
                case 7: // "ieltsChar":
                    szPageTitle = getString(R.string.ielts_page);
                    szItemInfo = null;
                    StudySession.getInstance().setScopeMode('+');
                    pageMode = StudySession.LearnMode.eLevel;
                    refreshWordList = true;
                    break;
                // The level digit is appended to itemName, so "levelChar" with info "3" becomes
                // "levelChar3", a separate key for prefs and scroll position. The title index is
                // 3-1=2, and values past the array end use its last entry. The scope is the info's
                // first char, '3'.
                case 8: // "levelChar":
                    itemName += szItemInfo;
                    int znLevel = 0, iList = Integer.valueOf(szItemInfo) - 1;
                    String[] strArray = getResources().getStringArray(R.array.highscholl_array);
                    if (iList < strArray.length)
                        znLevel = iList;
                    else
                        znLevel = strArray.length - 1;
                    szPageTitle = strArray[znLevel];
                    cScope = szItemInfo.charAt(0);
                    StudySession.getInstance().setScopeMode(cScope);
                    pageMode = StudySession.LearnMode.eLevel;
                    szItemInfo = null;
                    refreshWordList = true;
                    break;
                // The scope char chooses the title: '$' gives 0, '%' gives 1 and anything else
                // gives 2. The char itself also becomes the scope mode.
                case 9: // "priLevelChar":
                    itemName += szItemInfo;
                    znLevel = 2;
                    cScope = szItemInfo.charAt(0);
                    if (cScope == '%') znLevel = 1;
                    else if (cScope == '$') znLevel = 0;
                    szPageTitle = getResources().getStringArray(R.array.primhigh_array)[znLevel];
                    szItemInfo = null;
                    StudySession.getInstance().setScopeMode(cScope);
                    pageMode = StudySession.LearnMode.eLevel;
                    refreshWordList = true;
                    break;
                // The title index is the info value minus 7, so "8" selects entry 1. The info must
                // be at least 7 and within the array.
                case 10: // "geptChar":
                    itemName += szItemInfo;
                    String[] stringArray = getResources().getStringArray(R.array.gept_array);
                    int znSelGEPT = Integer.valueOf(szItemInfo) - 7;
                    szPageTitle = stringArray[znSelGEPT];
                    StudySession.getInstance().setScopeMode(szItemInfo.charAt(0));
                    pageMode = StudySession.LearnMode.eLevel;
                    szItemInfo = null;
                    refreshWordList = true;
                    break;
                case 11: // "Homophonic":
                    szPageTitle = getString(R.string.homophonic_page);
                    szItemInfo = null;
                    pageMode = StudySession.LearnMode.eHomophonic;
                    refreshWordList = true;
                    break;
                // The keyword is taken from ItemInfo, which is not cleared, so it still appears as
                // the subtitle.
                case 12: // "LogicWord":
                    szPageTitle = getString(R.string.logicchar_page);
                    StudySession.getInstance().setKeyword(szItemInfo);
                    pageMode = StudySession.LearnMode.eKeyWord;
                    refreshWordList = true;
                    break;
                // itemName is replaced by the info text, so preferences and scroll position are
                // keyed by that keyword. The title comes from "ShowTitle".
                case 13: // "toeic_explain":
                    itemName = szItemInfo;
                    szPageTitle = (String) hashOBJ.get("ShowTitle");
                    szItemInfo = null;
                    StudySession.getInstance().setKeyword(itemName);
                    pageMode = StudySession.LearnMode.eToeic;
                    refreshWordList = true;
                    break;
                // The scope starts at '0' and becomes 'R' when "ItemDateBy" starts with 'W'. When
                // both ItemDate1 and ItemDate2 are present it becomes 'P' instead, and the
                // "from~to" text is used as both title and keyword. cBy is an int only so the char
                // constants can be assigned, and it is cast back for setScopeMode.
                case 14: // "reviewWord":
                    itemName = "reviewWord" + szItemInfo;
                    szPageTitle = (String) hashOBJ.get("ShowTitle");
                    StudySession.getInstance().setScoreRangeIndex(Integer.valueOf(szItemInfo));
                    int cBy = '0';
                    if (hashOBJ.containsKey("ItemDateBy") && ((String) hashOBJ.get("ItemDateBy")).charAt(0) == 'W') {
                        cBy = 'R';
                    }
                    if (hashOBJ.containsKey("ItemDate1") && hashOBJ.containsKey("ItemDate2")) {
                        String szFrom = (String) hashOBJ.get("ItemDate1");
                        String szEnd = (String) hashOBJ.get("ItemDate2");
                        szPageTitle = szFrom + '~' + szEnd;
                        StudySession.getInstance().setKeyword(szPageTitle);
                        cBy = 'P';
                    }
                    StudySession.getInstance().setScopeMode((char) cBy);
                    szItemInfo = null;
                    pageMode = StudySession.LearnMode.eReviewWord;
                    refreshWordList = true;
                    break;
                // Every user book shares "user_classify" as its preference key through
                // bIsUserClassify. Candidates are reloaded only when "LoadWord" is present;
                // otherwise the list already held by StudySession is shown.
                case 15: // "user_classify":
                    itemName = szItemInfo;
                    szPageTitle = itemName;
                    szItemInfo = null;
                    bIsUserClassify = true;
                    bJumpPage = !hashOBJ.containsKey("NoJumpPage");
                    bEditItem = hashOBJ.containsKey("editable");
                    if(hashOBJ.containsKey("filepath"))
                    	szFilePath = (String) hashOBJ.get("filepath");
                    fInit = hashOBJ.containsKey("LoadWord");
                    if(fInit) StudySession.getInstance().setScoreRangeIndex(0);
                    pageMode = StudySession.LearnMode.eUserClassify;
                    refreshWordList = true;
                    break;
                // Learning-plan page. Index 0 titles the page with today's M/d. Otherwise the unit
                // is 1, 7 or 30 days depending on "m_nLearningUnit", and the start is the
                // beginning date plus unit × (index - 1) days. With a weekly unit and index 3 that
                // is beginning + 14 days, and the title spans start to start + 6 days.
                // ",ShowTitle" is then appended.
                case 16:
                    final int[] carryDate = {1, 7, 30}; // 天，週，月
                    int iScoreIndex = 0;
					if(szItemInfo != null)
                    	iScoreIndex = Integer.valueOf(szItemInfo);
					StudySession.getInstance().setScoreRangeIndex(iScoreIndex);
					if (iScoreIndex == 0) {
						Date nowDate = new Date(System.currentTimeMillis());
						SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.US);
						szPageTitle = sdf.format(nowDate);
					} else {
						int schedIdx = recSet.getInt("m_nLearningUnit", 0);
						int unitDate = carryDate[0];
						if(schedIdx == 1) unitDate = carryDate[1];
						else if(schedIdx == 2) unitDate = carryDate[2];
						long m_beginningDate = recSet.getLong("m_beginningDate", 0);
						// The long literal keeps the millisecond product in 64-bit arithmetic; in
						// int it would overflow after about 24 days.
						long curDate = m_beginningDate + unitDate * 86400000L * (iScoreIndex - 1);
						Date nowDate = new Date(curDate);
						SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.US);
						szPageTitle = sdf.format(nowDate);
						if(unitDate > 1) {
							nowDate.setTime(curDate + (unitDate - 1) * 86400000L);
							szPageTitle += "-" + sdf.format(nowDate);
						}
					}
					szPageTitle += "," + ((String) hashOBJ.get("ShowTitle"));
                    pageMode = StudySession.LearnMode.eLearnPlan;
                    bLearnPlan = true;
                    szItemInfo = null;
                    break;
                // A name not listed above is treated as a word-root keyword. itemName is cleared,
                // so no scroll position is saved and currentPreferences falls back to the app
                // preferences.
                default:
                    szPageTitle = itemName;
                    StudySession.getInstance().setKeyword(itemName);
                    pageMode = StudySession.LearnMode.eRoot;
                    itemName = null;
                    break;
            }
			// Every case that sets refreshWordList gets m_iAllowButton 2 and a mask and filter set
			// read under its own key.
			if (refreshWordList) { // 需要重新讀取單字目錄
                m_iAllowButton = 2;
				StudySession.getInstance().setMask(AppUtils.getStarMask(this, bIsUserClassify ? "user_classify" : itemName, true));
				StudySession.getInstance().loadFilterPrefs(this, bIsUserClassify ? "user_classify" : itemName);
			}
			// Learning-plan and unfamiliar pages have their own preparation routines. User books
			// load only with "LoadWord". All other pages reload by mode.
			if (pageMode == StudySession.LearnMode.eLearnPlan) {
				StudySession.getInstance().preparePlanDayCandidates(this);
				if (StudySession.getInstance().isCandidatesEmpty())
					showCenterToast(R.string.plan_finish, 0);
			} else if (pageMode == StudySession.LearnMode.eUnfamiliar)
				StudySession.getInstance().prepareCandidates(this);
			else if(pageMode != StudySession.LearnMode.eUserClassify || fInit)
				StudySession.getInstance().loadCandidates(pageMode);
            applySortOrder(); // reapply sort order
            // On an empty list the star page stays open with a hint. Pages with m_iAllowButton 0
            // close at once and skip the rest of setup. The others stay open and show a hint when
            // a star filter is active.
            if (StudySession.getInstance().isCandidatesEmpty()) {
				if(bUnfamiliarPage) showCenterToast(R.string.unfound_familiar_degree, 0);
				if(bWrongRecPage) showCenterToast(R.string.unfound_incorrect_data, 0);
				if(bMarkPage) {
	                showCenterToast(R.string.pre_select_mark, -100);
		        } else if(m_iAllowButton <= 0) {
	                finish();
	                return;
	            } else if (StudySession.getInstance().filtered) {
	                showCenterToast(R.string.pre_control_mark, -100);
	            }
			}
		}
		if(recSet != null) {
			fontSize = recSet.getInt("font_size", AppUtils.fontSize);
			dispMethod = recSet.getInt("disp_method", 2);
			bFastScroll = recSet.getBoolean("fastscroll", false);
			if (itemName != null) {
				// Read with itemName as the key in the shared app preferences. onPause writes the
				// same key.
				scrollPosition = recSet.getInt(itemName, 0);
				if (scrollPosition < 0) scrollPosition = 0;
			}
			StudySession.getInstance().useUserInfo = recSet.getBoolean("user_priority", true); // 使用者資料優先
		}
        // The engine is handed to SpeechHelper on every resume and shut down in onDestroy.
        speechController = SpeechHelper.initEngine(this);
        // With an action bar, the whole TopFrame is hidden and its actions appear as menu items 15
        // to 18 instead.
        if(actionBar != null) {
            findViewById(R.id.TopFrame).setVisibility(View.GONE);
        } else {
		    ImageView btn_BackMain = (ImageView) findViewById(R.id.ivBack2Main);
		    btn_BackMain.setOnClickListener(view -> finish());
            if (m_iAllowButton > 0) {
                Button mark_button = (Button) findViewById(R.id.btnStar);
                if (mark_button != null) {
                    mark_button.setVisibility(View.VISIBLE);
                    // Reloads the page's filter preferences before the menu opens. When a mask is
                    // chosen, it rebuilds the mask, saves the filters, reloads, resorts and
                    // re-filters the list, then reports the count, or the filter hint when the
                    // list is empty. Menu item 18 runs the same steps.
                    mark_button.setOnClickListener(view -> {
                        StudySession.getInstance().loadFilterPrefs(explain_activity.this, bIsUserClassify ? "user_classify" : itemName);
                        AppUtils.showStarMenu(explain_activity.this, currentPreferences(), view, false, -1, m_iAllowButton == 2, mask -> {
						if (adapter != null) {
                            StudySession.getInstance().setMask(AppUtils.getStarMask(explain_activity.this,
                                    bIsUserClassify ? "user_classify" : itemName, !bMarkPage));
                            StudySession.getInstance().saveFilterPrefs(explain_activity.this, bIsUserClassify
                                    ? "user_classify" : itemName);
                            StudySession.getInstance().loadCandidates(pageMode);
                            applySortOrder();
                            adapter.setWords(searchWords(false));
							DictionaryManager.getInstance().markPendingSave();
                            if (adapter.getCount() == 0) {
                                if (StudySession.getInstance().filtered)
                                    showToastRes(R.string.pre_control_mark, 200, Gravity.BOTTOM);
                            } else {
                                showToast(getString(R.string.total_head) + adapter.getCount()
                                        + getString(R.string.total_tail), 50, Gravity.BOTTOM);
                            }
                        }
					});
                    });
                }
            }
		    Button btnPlaySpeech = (Button) findViewById(R.id.btnPlaySpeech);
		    if (btnPlaySpeech != null) {
			    if(SpeechHelper.canSpeak()) {
				    btnPlaySpeech.setVisibility(View.VISIBLE);
				    btnPlaySpeech.setEnabled(true);
			    } else {
				    btnPlaySpeech.setVisibility(View.GONE);
			    }
			    // The button disables itself so it cannot start a second speech screen.
			    // applyPreferences re-enables it when the page resumes.
			    btnPlaySpeech.setOnClickListener(v -> {
				    v.setEnabled(false);
				    Intent intent = new Intent(this, speech_dictionary.class);
				    intent.putExtra("Book", szPageTitle);
				    startActivity(intent);
			    });
		    }
            Button btnTest = (Button) findViewById(R.id.btnTest);
            if (btnTest != null) {
                btnTest.setVisibility(View.VISIBLE);
                btnTest.setOnClickListener(view -> showTestPopup(view));
            }
            Button btnDispMethod = (Button) findViewById(R.id.btnDispMethod);
            if (btnDispMethod != null) {
                btnDispMethod.setOnClickListener(view -> dispMenu.show(view));
            }
            ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
            if (ivMenu != null) {
            		// The menu icon appears only when AppUtils.isBackgroundRandom is set, and it
            		// opens the options menu through the openOptionsMenu override below.
            		if (AppUtils.isBackgroundRandom) {
                		ivMenu.setVisibility(View.VISIBLE);
                    	ivMenu.setOnClickListener(view -> openOptionsMenu());
					} else {
	                    ivMenu.setVisibility(View.GONE);
					}
            }
        }
		// 單字釋意顯示方式
        dispMenu = new ChoiceDialog(this, 0);
        dispMenu.addItem(0, R.string.dispShowDict);
        dispMenu.addItem(1, R.string.dispShowExplain);
        dispMenu.addItem(2, R.string.dispShowBoth);
        dispMenu.setOnItemClickListener((dialog, id) -> {
            dispMethod = id;
            SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
            editor.putInt("disp_method", dispMethod);
            editor.apply();
            adapter.setDisplayMode(dispMethod, true);
        });
        // Toolbar
        ImageView ivHideToolbar = (ImageView) findViewById(R.id.toolbar_hide);
        if (ivHideToolbar != null) {
            ivHideToolbar.setOnClickListener(v -> {
                LinearLayout rl = (LinearLayout) findViewById(R.id.SearchFrame);
                if (rl != null) {
                    rl.setVisibility(View.GONE);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null) imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                // Toolbar OFF 記錄到 Settings
                SharedPreferences.Editor xpref = AppUtils.getPrefsEditor(explain_activity.this);
                xpref.remove("searchtoolbar");
                xpref.apply();
                searchKeyword = null;
                if (adapter != null) {
                    adapter.setWords(searchWords(false));
                    showToast(getString(R.string.off) + "\n" + getString(R.string.total_head) + adapter.getCount()
                            + getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);
                }
            });
        }
        View searchFrame = findViewById(R.id.SearchFrame);
        searchEdit = (EditText) findViewById(R.id.search_keyword5);
        // The toolbar's visibility comes from "searchtoolbar". Any text already in the box counts
        // as a keyword only when the toolbar is shown.
        if(recSet != null && recSet.getBoolean("searchtoolbar", false)) {
		    if (searchFrame != null) searchFrame.setVisibility(View.VISIBLE);
            searchKeyword = searchEdit.getText().toString();
        } else {
		    if (searchFrame != null) searchFrame.setVisibility(View.GONE);
            searchKeyword = null;
        }
        // Enter on key-down only closes the keyboard. Returning true consumes the key, so the box
        // gets no newline.
        searchEdit.setOnKeyListener((v, keyCode, event) -> {
		    if(event.getAction() == KeyEvent.ACTION_DOWN) {
		        if(keyCode == KeyEvent.KEYCODE_ENTER) {
		            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		            if(imm != null) imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		            return true;
		        }
		    }
		    return false;
	    });
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Text changes are ignored while the SearchFrame is hidden. Otherwise each keystroke
            // re-filters with a count toast, and the erase button appears only when there is text.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (findViewById(R.id.SearchFrame).getVisibility() != View.VISIBLE) return;
                searchKeyword = searchEdit.getText().toString(); // 搜尋字串記錄為 searchKeyword
                Button btnErase5 = (Button) findViewById(R.id.btnErase5);
                btnErase5.setVisibility(searchKeyword.length() != 0 ? View.VISIBLE : View.GONE);
                if (adapter != null) adapter.setWords(searchWords(true));
            }
        });
        Button btnErase5 = (Button) findViewById(R.id.btnErase5);
        // setText("") first runs onTextChanged with an empty keyword; the list is then rebuilt
        // again with a null keyword. The second count toast replaces the first through the shared
        // xToast.
        btnErase5.setOnClickListener(v -> {
            searchEdit.setText("");
            searchKeyword = null;
            if (adapter != null) {
                adapter.setWords(searchWords(true));
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(searchEdit, 0);
        });
		// ItemInfo is shown only when szItemInfo survived the page setup. With an action bar it
		// moves to the subtitle and the view is hidden.
		TextView tvItemInfo = (TextView) findViewById(R.id.ItemInfo);
		if (tvItemInfo != null) {
			if (szItemInfo != null) {
				if(actionBar == null)
					tvItemInfo.setText(szItemInfo);
				else {
					actionBar.setSubtitle(szItemInfo);
					tvItemInfo.setVisibility(View.GONE);
				}
			} else {
				tvItemInfo.setVisibility(View.GONE);
			}
		}
        // The list view is found only inside this block, so it stays null when no page title was
        // produced.
        if (szPageTitle != null) {
            if(actionBar != null) {
                actionBar.setTitle(szPageTitle);
            } else {
                TextView tvItemName = (TextView) findViewById(R.id.ItemName);
                if(bJumpPage) tvItemName.setCompoundDrawablesWithIntrinsicBounds(2131165286, 0, 0, 0);
                // On a jump page, clicking the title opens the back menu; otherwise it just closes
                // the page.
                tvItemName.setOnClickListener(v -> {
		            if (bJumpPage) {
		                showBackMenu(v);
		            } else
		                finish();
		        });
                tvItemName.setText(szPageTitle);
            }
            listView = (ListView) findViewById(R.id.list);
            listView.setFastScrollEnabled(bFastScroll); // 從設定值讀取
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView v, int arg1, int arg2, int arg3) {
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // The keyboard is closed as soon as the list starts scrolling.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (mgr != null)
                            mgr.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
                }
            });
		}
    }

    /**
     * Item ids here are the cases in onMenuItemSelected. Items 6 and 9 are added on every call, so
     * findItem in onPrepareOptionsMenu finds them. With an action bar, items 18 (only when star
     * filtering is allowed), 17, 15 and 16 are shown as icons.
     */
    @SuppressLint("InlinedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if(actionBar != null) {
            if (m_iAllowButton > 0) {
                menu.add(5, 18, 0, null).setIcon(2131165564).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            menu.add(5, 17, 0, null).setIcon(2131165312).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(5, 15, 0, null).setIcon(2131165407).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(5, 16, 0, null).setIcon(2131165534).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(0, 3, 0, getString(R.string.searchState)).setIcon(2131165502).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Save As is offered only on user-book, star, unfamiliar and wrong-record pages.
        if (bIsUserClassify || bMarkPage || bUnfamiliarPage || bWrongRecPage) {
            menu.add(0, 20, 0, getString(R.string.save_as)); // Save As ...
        }
        menu.add(0, 8, 0, getString(R.string.sorting_word));
        if (bMarkPage)
            menu.add(1, 1, 0, getString(R.string.clear_mark));
        if (bWrongRecPage) {
            menu.add(2, 4, 0, getString(R.string.clear_selwrongrec));
            menu.add(2, 5, 0, getString(R.string.clear_wrongrecs));
            menu.add(2, 21, 0, getString(R.string.auto_clear_wrongrecs));
        }
        menu.add(1, 0, 0, getString(R.string.change_selmark));
        menu.add(3, 6, 0, getString(R.string.change_wordscore)); // change learning score
        menu.add(3, 9, 0, getString(R.string.clear_dispShow)); // cover SHOW

        if(pageMode == StudySession.LearnMode.eUserClassify && bEditItem)
            menu.add(4, 22, 0, R.string.edit_user_classify);
        menu.add(4, 2, 0, getString(R.string.setting));
        menu.add(4, 11, 0, getString(R.string.priority_user_classify));
        menu.add(4, 7, 0, getString(R.string.voiceSetting1));
        menu.add(4, 10, 0, getString(R.string.speedscroll));
        menu.add(4, 19, 0, getString(R.string.setbackgroudcolor));
        return true;
    }

	/**
	 * Shared by the Change Mark palette callback and its OK button. -1 means no color was picked,
	 * and OK then changes nothing.
	 */
	private int selColor = -1;
    @Override
    public void onDestroy() {
        StudySession.getInstance().minLevel = 0;
        if(speechController != null) {
            speechController.shutdown();
            speechController = null;
        }
        super.onDestroy();
    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page directly, without a back menu even on jump pages.
        if(keyCode == KeyEvent.KEYCODE_BACK) {// 按下 BACK 鍵
			finish();
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch(item.getItemId()) {
            // On jump pages the back menu is anchored to the system home view, or to ivBack2Main
            // if that view is missing. With neither view present the page simply finishes.
            case android.R.id.home: // 此 ID 為系統內定, 非 R.id.home
                if(bJumpPage) {
                    View v = findViewById(android.R.id.home);
                    if(v == null)
                        v = findViewById(R.id.ivBack2Main);
                    if(v != null) {
                        showBackMenu(v);
                        return true;
                    }
                }
                finish();
                return true;
            // change select mark
            case 0: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Change Mark...");
                builder.setMessage(String.format(getString(R.string.confirm_change_star), adapter.getCount()));
                builder.setIcon(R.drawable.change_selstar);
                final LinearLayout tagLayout = new LinearLayout(this);
                tagLayout.setGravity(Gravity.CENTER);
                selColor = -1;
                final boolean[] tagState = new boolean[AppUtils.starColors.length];
                Arrays.fill(tagState, true);
                BelreVelPalette starPalette = new BelreVelPalette(this);
                starPalette.configure(6, true, false, index -> {
                    if (index != selColor) {
                        selColor = index;
                        starPalette.refreshSelection(tagState, selColor);
                    }
                });
                starPalette.populate(tagState, selColor);
                tagLayout.addView(starPalette);
                builder.setView(tagLayout);
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (selColor != -1) {
                        int changeMask = m_iAllowButton > 0 ?
                                AppUtils.getStarMask(explain_activity.this, bIsUserClassify ? "user_classify" : itemName, !bMarkPage)
                                : AppUtils.allStarsMask;
                        int modifyQuantity = adapter.applyMark(changeMask, selColor);
                        showToast(getString(R.string.match_head) + modifyQuantity + getString(R.string.total_tail)
                                , 200, Gravity.BOTTOM);
                        // On filtered pages a new mark can move items in or out of the list, so it
                        // is rebuilt; otherwise only the rows are redrawn.
                        if(m_iAllowButton > 0) {
                            // 變更可能影響被顯示的項目
                            StudySession.getInstance().loadCandidates(pageMode);
                            applySortOrder(); // reapply sort order
                            if (adapter != null)
                                adapter.setWords(searchWords(false));
                        } else {
                        	if(adapter != null) adapter.notifyDataSetChanged(); // 星號等變更類型
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, (dialog, id) ->
                        dialog.cancel());
                builder.show();
            }
            return true;
            // change score
            case 6: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Change...");
                builder.setMessage(String.format(getString(R.string.confirm_change_score),
                        adapter.getCount()));
                builder.setIcon(2131165313);
                LinearLayout layoutContainer = new LinearLayout(this);
                layoutContainer.setOrientation(LinearLayout.VERTICAL);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                final CheckBox box = new CheckBox(this);
                box.setText(R.string.test_score); // change score
                box.setChecked(true);
                layout.addView(box);
                final Button button = new Button(this);
                button.setText("0");
                button.setOnClickListener(v ->
                    AppUtils.showRangePicker(this, -20, 60, 0, "score",
                            pic -> {
                        try {
                            int nTimes = pic;
                            button.setText(String.valueOf(nTimes));
                        } catch (Exception ignore) {
                        }
                    }));
                layout.addView(button);
                layoutContainer.addView(layout);
				layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				CheckBox boxDate = new CheckBox(this);
                boxDate.setText(R.string.test_date); // change date
                layout.addView(boxDate);
                final Button buttonDate = new Button(this);
                buttonDate.setText("");
                buttonDate.setOnClickListener(v -> {
					try {
                        Calendar now = Calendar.getInstance();
                        int nYear = now.get(Calendar.YEAR), nMonth = now.get(Calendar.MONTH), nDay = now.get(Calendar.DAY_OF_MONTH);
                        int nMinTime = nYear * 12 + nMonth - 9;
                        DatePickerDialog.OnDateSetListener picker = (view, year, month, day) -> {
                            String szDate = year * 12 + month < nMinTime ? "\u221e"
                                    : String.format(Locale.getDefault(), "%02d/%02d", month + 1, day);
                            buttonDate.setText(szDate);
                        };
                        new DatePickerDialog(explain_activity.this, picker, nYear, nMonth, nDay).show();
					} catch(Exception ignore) {
					}
                });
                layout.addView(buttonDate);
                layoutContainer.addView(layout);
                builder.setView(layoutContainer);
                // Text that does not parse as a number counts as score 0. A score above 0 sets the
                // page's "<title>lotto" flag, and any other score removes it. The rows are redrawn
                // and a save is queued only when at least one box was checked.
                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
					dialog.dismiss();
                    try {
						if (adapter == null) return;
                        boolean fChanged = false;
                        if (box.isChecked()) { // change score
                            int nTimes = 0;
							String szTimes = button.getText().toString().trim();
                            try {
                                nTimes = Integer.valueOf(szTimes);
                            } catch (Exception ignore) {
                            }
							adapter.setScore(String.valueOf(nTimes), false);
							SharedPreferences recSet = AppUtils.getAppPrefs(this);
							refreshLearningInfo(recSet);
	                        SharedPreferences.Editor editor = recSet.edit();
	                        if (nTimes > 0) {
	                            editor.putBoolean(szPageTitle + "lotto", true);
	                        } else {
	                            editor.remove(szPageTitle + "lotto");
	                        }
	                        editor.apply();
							fChanged = true;
                        }
                        if (boxDate.isChecked()) { // change date
                            String szDate = buttonDate.getText().toString().trim();
                            adapter.setDate(szDate, false);
                            fChanged = true;
                        }
                        if(fChanged) {
							adapter.notifyDataSetChanged();
							DictionaryManager.getInstance().markPendingSave();
						}
                    } catch (Exception ignore) {
                    }
                });
                builder.setNegativeButton(R.string.cancel, (dialog, id) ->
                        dialog.cancel());
                builder.show();
            }
            return true;
            // clear mark data
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Delete...");
                builder.setMessage(R.string.confirm_delete_2);
                builder.setIcon(R.drawable.clear_allstars);
                builder.setPositiveButton(R.string.ok, (dialog, id) -> {
					int cmpMask = (1 << (AppUtils.starColors.length - 1)) - 1;
		            DictionaryManager.getInstance().setMarkForMask(cmpMask, 0);
		            finish();
				});
                builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
                builder.show();
            }
            return true;
            case 2:
                // 自訂設定
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            // toggle search toolbar
            case 3: {
                SharedPreferences recSet = AppUtils.getAppPrefs(this);
                boolean fChecked = !recSet.getBoolean("searchtoolbar", false);
                SharedPreferences.Editor editor = recSet.edit();
                String szMessage = getString(fChecked ? R.string.on : R.string.off);
				LinearLayout linearLayout = (LinearLayout) findViewById(R.id.SearchFrame);
                if(linearLayout != null) {
                    if (fChecked) {
                        linearLayout.setVisibility(View.VISIBLE);
                        editor.putBoolean("searchtoolbar", true);
                        if (searchEdit != null) searchKeyword = searchEdit.getText().toString();
                    } else {
                        linearLayout.setVisibility(View.GONE);
                        editor.remove("searchtoolbar");
                        searchKeyword = null;
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if(imm != null) imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
                    if (adapter != null) {
                        adapter.setWords(searchWords(false));
                    }
                    showToast(szMessage + "\n" + getString(R.string.total_head) + adapter.getCount()
                            + getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);
                }
                editor.apply();
            }
            return true;
            // edit incorrect records
            case 4: {
                Intent intent = new Intent(this, edit_history_activity.class);
                intent.putExtra("mode", "EditWrongRec");
                startActivity(intent);
            }
            return true;
            // clear incorrect info
            case 5: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Confirm Delete...");
                builder.setMessage(getString(R.string.confirm_delete_item1)
                        + getString(R.string.lose_word) + "\"?");
                builder.setIcon(2131165356);
                builder.setPositiveButton(R.string.ok, (dialog2, id) -> {
                    DictionaryManager.getInstance().clearNewFlags();
					DictionaryManager.getInstance().saveScoreRecord();
                    finish();
                });
                builder.setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());
                builder.show();
            }
            return true;
            // The anchor is looked up by the menu item id, matching the action-bar icon added in
            // onCreateOptionsMenu.
            case 17:
                dispMenu.show(findViewById(item.getItemId()));
                return true;
            // Flips fast scrolling on the list and stores the new state as "fastscroll".
            case 10: {
                bFastScroll = !bFastScroll;
                showCenterToast(bFastScroll ? R.string.on : R.string.off, 0);
                if(listView != null) listView.setFastScrollEnabled(bFastScroll);
                SharedPreferences.Editor editor = AppUtils.getPrefsEditor(this);
                editor.putBoolean("fastscroll", bFastScroll);
                editor.apply();
            }
            return true;
            // Opens the system sound settings in a new task. A failure is printed and otherwise
            // ignored.
            case 7:        // 開啟聲音設定
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                return true;
            // Chooses whether user entries take priority: 1 means user first. The choice is saved
            // as "user_priority". With no search text the rows are just redrawn; with search text
            // the list is filtered again.
            case 11:        // 資料來源優先
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.priority_user_classify); // 分類優先
                alertDialogBuilder.setSingleChoiceItems(R.array.priority_classify_array,
                        StudySession.getInstance().useUserInfo ? 1 : 0, (dialog, which) -> {
                    StudySession.getInstance().useUserInfo = (which == 1);
                    SharedPreferences.Editor editor = AppUtils.getPrefsEditor(explain_activity.this);
                    editor.putBoolean("user_priority", (which == 1));
                    editor.apply();

                    if (adapter != null) {
						String szTitle = null;
						if (searchEdit != null) szTitle = searchEdit.getText().toString();
						if (szTitle == null || szTitle.length() == 0)
                            adapter.notifyDataSetChanged();
                        else
                            adapter.setWords(searchWords(false));
                    }
                    dialog.dismiss();
                });
                alertDialogBuilder.show();
            }
            return true;
            // sort word again
            case 8: {
                if(!StudySession.getInstance().isCandidatesEmpty() && !bSorting) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(R.string.sorting_word);
                    alertDialogBuilder.setIcon(R.drawable.sorting);
                    LinearLayout orderGroup = new LinearLayout(this);
                    orderGroup.setOrientation(LinearLayout.HORIZONTAL);
                    orderGroup.setBackgroundColor(0xFFCCCCCC);

                    // Make an "option 1" radio button
                    final RadioButton option1 = new RadioButton(this);
                    option1.setText(R.string.ascending_order);
                    setMediumAppearance(option1);
                    orderGroup.addView(option1);

                    // Make an "option 2" radio button
                    final RadioButton option2 = new RadioButton(this);
                    option2.setText(R.string.descending_order);
                    setMediumAppearance(option2);
                    SharedPreferences pref = currentPreferences();
                    if (pref.getBoolean("sort_ascending_order", true))
                        option1.setChecked(true);
                    else
                        option2.setChecked(true);
                    option1.setOnClickListener(v -> option2.setChecked(false));
                    option2.setOnClickListener(v -> option1.setChecked(false));
                    orderGroup.addView(option2);

                    // Then set up the list of radio buttons
                    alertDialogBuilder.setView(orderGroup)
                            .setSingleChoiceItems(R.array.sorting_array
                            , pref.getInt("sort_by_Id", 0)
                            , (dialog, which) -> {
                        // The sort field is saved as soon as it is tapped, while the direction is
                        // saved only on OK. Cancelling therefore still keeps a new field choice.
                        SharedPreferences.Editor editor1 = currentPreferences().edit();
                        editor1.putInt("sort_by_Id", which);
                        editor1.apply();
                    }).setPositiveButton(R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        if (!bSorting) {
                            // Set and cleared within the same OK handler, so it only blocks the
                            // dialog from opening again while this handler runs.
                            bSorting = true; // 異動作業, 勿相互影響
                            SharedPreferences sortPref = currentPreferences();
                            int sSortBy = sortPref.getInt("sort_by_Id", 0);
                            SharedPreferences.Editor editor2 = sortPref.edit();
                            boolean nAscendingOrder = option1.isChecked();
                            editor2.putBoolean("sort_ascending_order", nAscendingOrder);
                            editor2.apply();
                            StudySession.getInstance().resortCandidates(nAscendingOrder, sSortBy);

                            if (adapter != null) adapter.setWords(searchWords(false));
                            DictionaryManager.getInstance().markPendingSave();
                        }
                        bSorting = false;
                    }).create().show();
                }
            }
            return true;
            // clear cover flags
			case 9: {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Confirm Cover...");
                alertDialogBuilder.setMessage(R.string.confirm_clear_cover);
                alertDialogBuilder.setIcon(2131165312);
                alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
					if(adapter != null) adapter.clearDisplayFlags(true);
				});
                alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                alertDialogBuilder.show();
            }
            return true;
			// Action-bar test icon: opens the same popup as the layout's test button.
			case 16: // Action Bar function : test
		        showTestPopup(findViewById(item.getItemId()));
			return true;
	        // Action-bar speech icon: opens the speech screen only when speech is available, and
	        // otherwise shows the speech error toast.
	        case 15: // Action Bar function : speech
                if(SpeechHelper.canSpeak()) {
                    Intent intent = new Intent(this, speech_dictionary.class);
                    intent.putExtra("Book", szPageTitle);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.speak_err, Toast.LENGTH_SHORT).show();
                }
            return true;
            // Action-bar star icon: runs the same filter cycle as the in-layout star button.
            case 18: // star
                if(m_iAllowButton > 0) {
                    StudySession.getInstance().loadFilterPrefs(this, bIsUserClassify ? "user_classify" : itemName);
					AppUtils.showStarMenu(this, currentPreferences(), findViewById(item.getItemId()), false,
                                            -1, m_iAllowButton == 2, newMask -> {
                        if (adapter != null) {
                            StudySession.getInstance().setMask(AppUtils.getStarMask(explain_activity.this,
                                    bIsUserClassify ? "user_classify" : itemName, !bMarkPage));
                            StudySession.getInstance().saveFilterPrefs(explain_activity.this, bIsUserClassify
                                    ? "user_classify" : itemName);
                            StudySession.getInstance().loadCandidates(pageMode);
                            applySortOrder();
                            adapter.setWords(searchWords(false));
                            DictionaryManager.getInstance().markPendingSave();
                            if (adapter.getCount() == 0) {
                                if (StudySession.getInstance().filtered)
                                    showToastRes(R.string.pre_control_mark, 200, Gravity.BOTTOM);
                            } else {
                                showToast(getString(R.string.total_head) + adapter.getCount()
                                                + getString(R.string.total_tail), 50, Gravity.BOTTOM);
                            }
                        }
                    });
                }
                return true;
            // The edit-group screen returns with request code 6614, and onActivityResult then
            // reloads the book.
            case 22: {
                Intent intent = new Intent(this, editUserGroup_activity.class);
                intent.putExtra("inActiveList", true); // active
                intent.putExtra("title", szPageTitle);
                startActivityForResult(intent, 6614);
            }
            return true;
            // Save As: the name box suggests existing book names. The message still uses the
            // adapter field, because the local ArrayAdapter with the same name is declared after
            // it. An empty name does nothing.
            case 20: { // 另存新檔
                if (StudySession.getInstance().isCandidatesEmpty()) {
                    showCenterToast(R.string.unfound_data, 0);
                    return true;
                }
                AlertDialog.Builder saveAsDialog = new AlertDialog.Builder(this);
                saveAsDialog.setTitle(R.string.save_as);
                saveAsDialog.setIcon(R.drawable.filesave);
                saveAsDialog.setMessage(String.format(getString(R.string.save_as_message),
                        adapter.getCount()));
				final ClassifyManager xBook = new ClassifyManager();
				ArrayList<String> lst = xBook.getBookNames();
                // Set up the input
				ArrayAdapter<String> adapter = new ArrayAdapter<> (this
						, android.R.layout.select_dialog_item, lst);
				AutoCompleteTextView input = new AutoCompleteTextView(this);
				input.setThreshold(1);
				input.setAdapter(adapter);
				input.setTextColor(Color.RED);
                saveAsDialog.setView(input);
                saveAsDialog.setPositiveButton(R.string.ok, (dialog, id) -> {
					String szBookName = input.getText().toString().trim();
					if(szBookName.length() == 0) return;
					// An existing book gets the current candidates written into its file, with a
					// toast on failure. For a new name, each candidate is flagged with Pk "1",
					// exported under that name and registered as a book in the user folder when
					// one is found.
					File xFile = xBook.getFile(szBookName);
					if(xFile != null) {
						// 依據實際檔案名, 加入現有收藏內容
						if(!DictionaryManager.getInstance().writeWordsToFile(StudySession.getInstance().getCandidates(), xFile)) {
							AppUtils.showToastResource(this, R.string.copy_failure); // 另存檔失敗
						}
					} else {
						for(final String key : StudySession.getInstance().getCandidates()) {
							Map<String, String> entry = DictionaryManager.getInstance().getEntry(key);
							if(entry != null)
								entry.put("Pk", "1");
						}
						DictionaryManager.getInstance().exportWordbook(StudySession.getInstance().getCandidates(), szBookName, false, null);
						String szFolder = AppUtils.getUserClassifyDir(this, true);
						if(szFolder != null) {
							xBook.addBook(szBookName, new File(szFolder, szBookName));
						}
					}
                });
                saveAsDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
                saveAsDialog.show();
            }
            return true;
            // Sets the automatic clearing threshold for wrong records, between 1 and 30 (default
            // 5). It is stored in DictionaryManager.negThreshold and in "threshold_neg_val".
            case 21: { // 自動清除值 > n 時
                AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);
				clearDialog.setTitle(R.string.auto_clear_wrongrecs);
                clearDialog.setIcon(2131165355);
				LinearLayout rowLayout = new LinearLayout(this);
				rowLayout.setOrientation(LinearLayout.HORIZONTAL);
				TextView tvHint = new TextView(this);
				tvHint.setText(R.string.review_day_min);
				rowLayout.addView(tvHint);
				final Button btnSet = new Button(this);
				int nTip = AppUtils.getAppPrefs(this).getInt("threshold_neg_val", 5);
				btnSet.setText(String.valueOf(nTip));
				btnSet.setOnClickListener(view ->
							AppUtils.showRangePicker(this, 1, 30, AppUtils.getAppPrefs(this).getInt("threshold_neg_val", 5),
										"times", pic -> btnSet.setText(String.valueOf(pic)))
				);
				rowLayout.addView(btnSet);
				clearDialog.setView(rowLayout);
				clearDialog.setPositiveButton(R.string.ok, (dialog, id) -> {
					String szTimes = btnSet.getText().toString().trim();
					DictionaryManager.getInstance().negThreshold = Integer.valueOf(szTimes);
					SharedPreferences.Editor editor1 = AppUtils.getPrefsEditor(this);
					editor1.putInt("threshold_neg_val", DictionaryManager.getInstance().negThreshold);
					editor1.apply();
				});
				clearDialog.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
				clearDialog.show();
            }
            return true;
	        // Choices 0 to 3 edit row colors rowcolor0 to rowcolor3 through a color picker. Choice
	        // 4 removes all four keys and restores defColor; only the last setColor call gets
	        // true.
	        case 19: { // 單字列的背景色
                AlertDialog.Builder builder_bg = new AlertDialog.Builder(this);
                builder_bg.setTitle(R.string.setbackgroudcolor);
                builder_bg.setIcon(R.drawable.rowcolor);
                builder_bg.setItems(R.array.bgcolor_ary, (dialog, which) -> {
					dialog.dismiss();
					SharedPreferences recSet = AppUtils.getAppPrefs(this);
					int defColor[] = {0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0E3F7F7};
					if (which == 4) {
						SharedPreferences.Editor editor1 = recSet.edit();
						editor1.remove("rowcolor0");
						editor1.remove("rowcolor1");
						editor1.remove("rowcolor2");
						editor1.remove("rowcolor3");
						editor1.apply();
						adapter.setColor(0, defColor[0], false);
						adapter.setColor(1, defColor[1], false);
						adapter.setColor(2, defColor[2], false);
						adapter.setColor(3, defColor[3], true);
					} else {
						AppUtils.showColorPicker(this, recSet.getInt("rowcolor" + which, defColor[which]), newColor -> {
                            SharedPreferences.Editor editor2 = AppUtils.getPrefsEditor(this);
                            editor2.putInt("rowcolor" + which, newColor);
                            editor2.apply();
                            adapter.setColor(which, newColor, true);
                        });
					}
		        });
                builder_bg.show();
            }
            return true;
			default:
			break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Gives the per-page preference file: "user_classify" for user books, or itemName when it is
     * set. Pages with a null itemName, such as root keyword pages, share the app preferences
     * instead.
     */
    private SharedPreferences currentPreferences() {
        String itemID = bIsUserClassify ? "user_classify" : (itemName != null ? itemName : null);
        if (itemID != null) {
            return this.getSharedPreferences(itemID, 0);
        }
        return AppUtils.getAppPrefs(this);
    }

    @Override
    public void onPause() {
        // Saves the first visible row under itemName, the key onCreate reads into scrollPosition.
        if (itemName != null) {
            SharedPreferences.Editor edit = AppUtils.getPrefsEditor(this);
            edit.putInt(itemName, listView.getFirstVisiblePosition());
            edit.apply();
        }
		// Editable user books report the dictionary's id counter to myfolder_activity as the
		// current book count.
		if(bEditItem) {
			myfolder_activity.updateCurrentBookCount(DictionaryManager.getInstance().getIdCounter());
		}
        super.onPause();
    }

	/**
	 * Menu items 6 and 9 are re-checked each time the menu is prepared, because bModifyNumber and
	 * dispMethod can change while the page is open.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(6).setVisible(bModifyNumber);
		menu.findItem(9).setVisible(dispMethod != 2); // undo visible
		return true;
	}

	@Override
    public void onResume() {
        super.onResume();
		DictionaryManager.getInstance().setContext(this);
		if (bWrongRecPage) adapter.removeFiltered(2, false);
		applyPreferences();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AppUtils.maxImageWidth = dm.heightPixels;
		// The engine created in onCreate is handed to SpeechHelper on every resume.
		SpeechHelper.setEngine(speechController);
	}

    @Override
    public void onStart() { // 當畫面開始時
        super.onStart();
        DictionaryManager.getInstance().initialize(this);
        if (adapter == null) {
            adapter = new WordListAdapter(this, StudySession.getInstance().getCandidates(), fontSize); // 取得目前page內容放入listview
            if(listView != null) {
                adapter.setDisplayMode(dispMethod, false);
                listView.setAdapter(adapter);
                AppUtils.ensureItemVisible(listView, scrollPosition);
                adapter.setChangeListener(() -> refreshLearningInfo(AppUtils.getAppPrefs(explain_activity.this)));
                if (pageMode == StudySession.LearnMode.eRoot) {
                    adapter.setHighlight(szPageTitle);
                }
                // Shows a summary 500 ms after the list appears: the title, a filter hint when
                // star filtering hides part of the list, and the item count. A user book is not
                // partial when the id counter equals the adapter count.
                Handler handler = new Handler();
                handler.postDelayed(() -> {
					String szTitle = szPageTitle + "\n";
	            	if (m_iAllowButton > 0) {
		                boolean fPartial = true;
		                if (bIsUserClassify && adapter != null) {
		                    int idCounter = DictionaryManager.getInstance().getIdCounter();
		                    if (idCounter == adapter.getCount())
		                        fPartial = false;
		                }
		                if (fPartial && StudySession.getInstance().filtered) {
		                    szTitle += getString(R.string.close_control_mark) + "\n"; // show "控制－關"
		                }
					}
					final String szSummary = adapter != null
							? szTitle + getString(R.string.total_head) + adapter.getCount()
								+ getString(R.string.total_tail)
							: szTitle;
                    // For user books, each unmatched line longer than one char is numbered for the
                    // translation service. For example "foo\nx\nbar" gives "1= foo\n2= bar\n", and
                    // nNext becomes 3. Answers come back in Properties format keyed by the same
                    // numbers.
                    if (bIsUserClassify) {
	                    String szLostCounter = DictionaryManager.getInstance().getUnmatchedLines();
	                    if (szLostCounter != null) {
		                    int ix = 0;
		                    StringBuilder sb = new StringBuilder();
		                    Properties properties = new Properties();
		                    for (final String line : szLostCounter.split("\n")) {
		                        if(line != null && line.length() > 1) {
		                            properties.setProperty(String.valueOf(ix+1), line);
		                            sb.append(++ix).append("= ").append(line).append('\n');
		                        }
		                    }
		                    final int nNext = ix + 1;
		                    TranslationService.lookup(getApplicationContext(), TranslationService.TranslationEngine.eGoogle, sb.toString(), (success, errMessage, myAnswer) -> {
		                        try {
									int iRepair = 0; // user dictionary
		                            StringBuilder hint = new StringBuilder();
		                            if (success) {
		                                Properties answers = new Properties();
		                                if(myAnswer != null) answers.load(new StringReader(myAnswer));
										Map<String, Map<String, String>> pUsers = DictionaryManager.getInstance().getDictionary();
		                                for (int ix2 = 1; ix2 < nNext; ix2++) {
		                                    String szKey = properties.getProperty(String.valueOf(ix2));
		                                    hint.append(szKey);
		                                    if (answers.containsKey(String.valueOf(ix2))) {
		                                        String szAnswer = answers.getProperty(String.valueOf(ix2));
		                                        // An answer that differs from the word, ignoring
		                                        // case, becomes a new user entry keyed by the
		                                        // HTML-stripped word, with Id set to the dictionary
		                                        // size plus one. The list is rebuilt afterwards.
		                                        if (!szKey.equalsIgnoreCase(szAnswer)) {
		                                            hint.append('=').append(szAnswer);
		                                            iRepair++;
		                                            Map<String, String> xMap = new HashMap<>();
		                                            xMap.put("ItemName", szKey);
		                                            xMap.put("ItemInfo", szAnswer);
		                                            xMap.put("Pk", "1");
		                                            xMap.put("USER", "1");
		                                            xMap.put("Id", String.valueOf(pUsers.size()+1));
													pUsers.put(AppUtils.stripHtmlTags(szKey), xMap);
		                                        }
		                                    }
		                                    hint.append('\n');
		                                }
		                            }
		                            String szMessage = szSummary + "\n" + getString(R.string.word_no_explain);
		                            if(iRepair > 0) {
										szMessage += "\n" + String.format(getString(R.string.word_no_explain_autotrans), iRepair)
                                                    + "\n" + hint.toString();
                                        if (adapter != null) {
                                            StudySession.getInstance().loadCandidates(pageMode);
                                            applySortOrder(); // reapply sort order
                                            adapter.setWords(searchWords(false));
                                        }
                                    } else
				                        szMessage += szLostCounter;
		                            new AlertDialog.Builder(this).setMessage(szMessage)
				                        .setNegativeButton(R.string.ok, null)
										.show();
		                        } catch(Exception ignore) {
			                    }
		                    });
		                    // Returning here skips the plain summary toast, since the dialog
		                    // already shows the summary.
		                    return;
	                    }
	                }
					Toast xToast = Toast.makeText(this, szSummary, Toast.LENGTH_SHORT);
					xToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					xToast.show();
		        }, 500);
                final boolean fUserAdmin = pageMode == StudySession.LearnMode.eUserClassify && bEditItem;
                if (getIntent().getBooleanExtra("ForceItemModify", true)) {
                    // Bit 4 with a new record swaps the old key for the new one in the candidate
                    // list, without adding a duplicate name. Otherwise, bit 2 on a non-user entry
                    // copies it into the user dictionary. For editable user books, bits 1 or 4
                    // (mask 5) also re-export the wordbook to szFilePath.
                    adapter.setPanelCallback(true, fUserAdmin, (result, origRec, newObject) -> {
                        if (newObject != null && (result & 4) != 0) {
                            String key = AppUtils.stripHtmlTags(origRec.get("ItemName"));
                            StudySession.getInstance().getCandidates().remove(key);
                            String akey = AppUtils.stripHtmlTags(newObject.get("ItemName")); // 新記錄
                            if (!StudySession.getInstance().getCandidates().contains(akey)) // 同名時, 不重複加入
                                StudySession.getInstance().getCandidates().add(akey);
                        } else if (!origRec.containsKey("USER") && (result & 2) != 0) {
                            DictionaryManager.getInstance().updateUserDictionaryEntry(origRec);
                        }
                        if (pageMode == StudySession.LearnMode.eUserClassify && bEditItem && (result & 5) != 0) {
                            DictionaryManager.getInstance().exportWordbook(null, szFilePath, true, null);
                        }
                        adapter.setWords(searchWords(false));
                    });
                }
                if (getIntent().getBooleanExtra("ForceItemDelete", false) || fUserAdmin) {
                    // Delete: an entry flagged Pk "1" is set to "0", its key is removed from the
                    // candidates, and the wordbook at szFilePath is exported again before the list
                    // is filtered again.
                    adapter.setPanelListener(true, origRec -> {
                        if (origRec.containsKey("Pk") && origRec.get("Pk").charAt(0) == '1') {
                            origRec.put("Pk", "0");
                        }
                        String key = AppUtils.stripHtmlTags(origRec.get("ItemName"));
                        StudySession.getInstance().getCandidates().remove(key);
                        DictionaryManager.getInstance().exportWordbook(null, szFilePath, true, null);
                        adapter.setWords(searchWords(false));
                    });
                }
            }
        }
    }

    @Override
    public void onStop() { // 當畫面結束時
        DictionaryManager.getInstance().saveMarks(bIsUserClassify);
        DictionaryManager.getInstance().saveIfPending();
        super.onStop();
    }

    @Override
    public void openOptionsMenu()
    {
        // On screens larger than LARGE, the layout size is set to LARGE only while the framework
        // opens the menu, then restored. The menu then opens as it would on a large screen.
        Configuration config = getResources().getConfiguration();
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        }
        else {
            super.openOptionsMenu();
        }
    }
}
