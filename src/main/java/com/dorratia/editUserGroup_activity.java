/*
 * Edits a word collection: it lists dictionary entries, lets the user check or uncheck them, edit
 * names and explanations, add or delete user entries, import checked sets from other books or by
 * star level, reorder them, and save. onStart loads the dictionary into the DictionaryManager
 * singleton according to the launching intent's extras, asks the StudySession singleton for a list
 * of candidate keys, and hands that list to UserGroupAdapter. Rows read and mutate the shared
 * entry maps in place, so every edit sets mModified and the list is rebuilt by repeating the
 * StudySession sequence setScoreRangeIndex, resetMask, resetFilters, loadCandidates, then
 * resortCandidates in filter mode 0. confirmSaveAndExit exports the mode-0 candidate list through
 * DictionaryManager when there are unsaved changes.
 */
package com.dorratia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ChoiceDialog;
import com.valtalix.MenuPopup;
import com.ralrodor.myfolder_activity;
import com.ralrodor.ClassifyManager;
import com.valrivel.TouchListView;
import com.valrivel.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 마이폴더에 있는 파일이나 data 폴더에 있는 file 을 수정하는 편집기 */
public class editUserGroup_activity extends ListActivity
{
	/**
	 * Text size for the explanation line; word names are drawn 2 larger. It is re-read from the
	 * "font_size" preference in onCreate and again in every onResume.
	 */
	private float   mFontSize = 3.0f;
	/**
	 * Filter index 0 to 2, taken from the first three display-menu entries and passed to
	 * setScoreRangeIndex; only mode 0 resorts candidates, enables drag reordering and shows the
	 * row icon.
	 */
	private int     mFilterMode = 2;
	/**
	 * 0 shows the word only, 1 the explanation only, 2 both; stored under the "usrgrp_disp_method"
	 * preference.
	 */
	private int     mDisplayMethod = 2;
	EditText mSearchInput = null;
	private UserGroupAdapter mAdapter = null;
	/**
	 * Set by every change to the shared entries; it decides whether confirmSaveAndExit asks to
	 * save and whether onStart reloads the data.
	 */
	private boolean mModified = false;
	private TouchListView mListView = null;
	private MenuPopup mDispMenu = null;
	private Typeface mTypeface = null;
	/**
	 * Count taken when the data was loaded in onStart; shown as the original count in the save
	 * dialog and compared with mNewWordCount in onResume.
	 */
	private int mOriginalCount = 0;
	/**
	 * Running count of checked entries; checkbox and row taps adjust it by one, while imports,
	 * star picks, clearChecked and onResume re-read it with countPicked.
	 */
	private int mNewWordCount = 0;
	/**
	 * True only after loading through the "a_file" extra; a successful save then also calls
	 * clearCurrentFile.
	 */
	private boolean mImportedFromFile = false;
	
	/** 사전에 있는 단어 중 검색하는 과정이다.
	@param input 찾고자 하는 문자열 
	@param toast 토스트 메시지를 내보낸다.
	@return 일치하는 단어 목록 */
    private List<String> search(String input, boolean toast)
    {
		// The dictionary maps each entry key to that entry's field map; a null input or dictionary
		// yields null rather than an empty list.
		Map<String,Map<String,String>> dic = DictionaryManager.getInstance().getDictionary();
		if (input == null || dic == null)
			return null;		
			
		// True when the default charset, UTF-8 on Android, gives one byte per character, i.e. the
		// input is pure ASCII. For "cat" (3 bytes, 3 chars) keys are searched case-insensitively;
		// for a Korean word of 3 chars (9 bytes) only ItemInfo is searched, case-sensitively.
		boolean AscIIstr = input.getBytes().length == input.length();
		List<String> candi = new ArrayList<>();
		int inputLen = input.length();
		String input2 = input.toLowerCase(Locale.US);

		/* 입력된 단어가 일치하는 목록을 찾는다. */
		for(Map.Entry<String,Map<String,String>> item: dic.entrySet())
		{
			Map<String,String> value = item.getValue();
			if(value != null)
			{
				boolean included = false;
				
				if(AscIIstr)
				{
					String ItemName = item.getKey();
					// Keys shorter than the input cannot contain it, so the lowercase conversion
					// is skipped for them.
					if(ItemName != null && inputLen <= ItemName.length())
						included = ItemName.toLowerCase(Locale.US).contains(input2);
				}
				
				// The two tests never both run: ASCII input only matches keys, other input only
				// matches ItemInfo.
				if(! included && ! AscIIstr)
				{
					String ItemInfo = value.get("ItemInfo");
					if (ItemInfo != null && inputLen <= ItemInfo.length())
						included = ItemInfo.contains(input);
				}

				// Results follow the dictionary's iteration order; no sorting is done here.
				if(included)
					candi.add(item.getKey());
			}
		}
		
		// The text watcher calls with toast false, so typing updates the list without a message
		// per keystroke.
		if (toast)
			showToast(getString(R.string.match_head) + String.valueOf(candi.size())+
				getString(R.string.match_tail), Toast.LENGTH_SHORT, 0);
		
		// An empty list, not null, comes back when nothing matches.
		return candi;
    }
    
    /**
     * Static, so it is shared by every instance of this screen; each new toast cancels the
     * previous one instead of queuing behind it.
     */
    private static Toast lastToast;

    /** 풍선 메시지를 보여준다.
    @param StringResource 메시지 문자열 id 
    @param y Y 좌표 
    @param gravity 메시지 위치 */
    private void showToastRes(int StringResource, int y, int gravity)
   	{	
   		if(lastToast != null)
    		lastToast.cancel();
    	lastToast = Toast.makeText(getApplicationContext(), StringResource, Toast.LENGTH_SHORT);
	    lastToast.setGravity(gravity, 0, y);
 		lastToast.show();
   	}
    
    /** 풍선 메시지를 보여준다.
    @param message 메시지 내용 
    @param y Y 좌표 
    @param gravity 메시지 위치 */
    private void showToast(String message, int y, int gravity)
   	{	
   		if(lastToast != null)
    		lastToast.cancel();
    	lastToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
	    lastToast.setGravity(gravity, 0, y);
 		lastToast.show();
   	}
    
    /** Toast 를 화면 세로 중앙에서 보여준다. */
    private void showToastCentered(int message, int y)
   	{	
    	showToastRes(message, y, Gravity.CENTER_VERTICAL);
   	}
    
    /** 화일을 임포트 시킬 때 보여주는 대화상자 */
    protected void showImportDialog()
	{
		// Names of the books that can be imported; their order fixes the index used by the
		// checkbox array and the OK handler.
		final ArrayList <String> bookNames = new ClassifyManager().getBookNames();
    	
    	final CharSequence[] checkList = bookNames.toArray(new CharSequence[bookNames.size()]);
    	// One flag per book, parallel to checkList, all starting unchecked.
    	final boolean[] bCheck = new boolean[bookNames.size()];
    	Arrays.fill(bCheck, Boolean.FALSE);
    	
    	// The dialog does not return its selections, so this listener copies each toggle into
    	// bCheck for the OK handler to read.
    	final DialogInterface.OnMultiChoiceClickListener checkOnClick = (dialog, which, isChecked) ->
    	{
    		bCheck[which] = isChecked;
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(editUserGroup_activity.this);
        builder.setTitle(R.string.ugp_imports).setIcon(R.drawable.import_file)
	    .setCancelable(false)
	    .setMultiChoiceItems(checkList, bCheck, checkOnClick)
	    .setPositiveButton(R.string.ok, (dialog, which) ->
	    {
	        dialog.dismiss();
	        
	        boolean changed = false;
	        
	        for (int i=0; i<bCheck.length; i++)
	        	if (bCheck[i])
	        	{
	        		// Each checked book is loaded into DictionaryManager in list order, with false
	        		// as the second argument; the loop continues through every flag even after a
	        		// load.
	        		DictionaryManager.getInstance().loadStorageFile(bookNames.get(i), false);
	        		changed = true;
	        	}

			if(changed)
			{
				mModified = true;

				// In filter mode 0 the candidate list is rebuilt and resorted so newly loaded
				// entries appear; other modes only redraw the current list.
				if (mFilterMode == 0)
				{
					StudySession.getInstance().setScoreRangeIndex(mFilterMode);
					StudySession.getInstance().resetMask();
					StudySession.getInstance().resetFilters();
					StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
					if (mFilterMode == 0)
						StudySession.getInstance().resortCandidates(true, 0);
					mAdapter.setItems(StudySession.getInstance().getCandidates());
				}
				else
					mAdapter.notifyDataSetChanged();
				
				// Recounted from the dictionary rather than adjusted, since one import may check
				// many entries.
				mNewWordCount = DictionaryManager.getInstance().countPicked();
				showToast(String.format(getString(R.string.new_add_words), mNewWordCount), 0, 0);
			}
	    })
	    .setNegativeButton(R.string.cancel, (dialog, which) ->
	    {
	        dialog.cancel();
	    });
             
     	builder.show();
	}
    /** Home 이나 BACK 버튼을 눌렀을 때 호출
    @param retAct true 이면 저장하거나 버린 뒤 이 화면을 종료한다. */
    public void confirmSaveAndExit(boolean retAct)
    {
    	// With nothing changed no dialog appears; the screen closes with RESULT_OK only when
    	// retAct is true, otherwise the call does nothing.
    	if (mModified)
		{
			// Recount so the dialog message shows the current total next to the original count.
			mNewWordCount = DictionaryManager.getInstance().countPicked();
			String msg = String.format(getString(R.string.original_words), mOriginalCount)+
				"\n" + String.format(getString(R.string.new_add_words), mNewWordCount);

			AlertDialog.Builder builder = new AlertDialog.Builder(editUserGroup_activity.this);	        
			builder.setTitle(R.string.edit_user_classify).setIcon(R.drawable.save_all)
		       .setMessage(msg)
		       .setPositiveButton(R.string.save, (dialog, which) ->
		       {
				   dialog.dismiss();

					// Export always works on the mode-0 candidate list (the checked entries,
					// resorted); when the screen is already in mode 0 the current candidates are
					// used as they are.
					if(mFilterMode != 0)
					{
						StudySession.getInstance().setScoreRangeIndex(0);
						StudySession.getInstance().resetMask();
						StudySession.getInstance().resetFilters();
						StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
						StudySession.getInstance().resortCandidates(true, 0);
					}
					
					// The progress marker stays visible until exportList runs the callback below,
					// which hides it.
					findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);

					// Everything after export happens inside this callback: clearing an imported
					// file, updating the folder's count, clearing mModified, and finishing when
					// exiting.
					DictionaryManager.getInstance().exportList(StudySession.getInstance().getCandidates(),
						() ->
					{
						findViewById(R.id.marker_progress).setVisibility(View.GONE);
						
						if(mImportedFromFile)
							DictionaryManager.getInstance().clearCurrentFile();
						
						myfolder_activity.updateCurrentBookCount(mNewWordCount);
						mModified = false;
						
						// A successful save that exits returns RESULT_CANCELED, while the abandon
						// path and the no-change path return RESULT_OK.
						if (retAct)
						{
							setResult(Activity.RESULT_CANCELED, null);
							finish();
						}
					});
				});
		    
			// The abandon choice exists only when leaving; it clears the current file without
			// exporting and finishes.
			if (retAct)
			{
				builder.setNeutralButton(R.string.abandon, (dialog, which) ->
				{
					dialog.dismiss();
					DictionaryManager.getInstance().clearCurrentFile();
					
					setResult(Activity.RESULT_OK, null);
					finish();
				});
			}
		    
		    // Cancel keeps the screen and all unsaved changes; mModified stays set.
		    builder.setNegativeButton(R.string.cancel, (dialog, which) ->
	        {
	            dialog.cancel();
	        });
		             
	       	builder.show();
		}		
		else if (retAct)
		{
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	}

	/** 액티비티 생성 */ 
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which is why this check comes
        // before the layout is set and the icon is assigned after it.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
	        requestWindowFeature(Window.FEATURE_LEFT_ICON);
	        
        setContentView(R.layout.edit_user_group);
        
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
	        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
	        	R.mipmap.ic_launcher);
            
		// The search field must not pop up the keyboard when the screen opens.
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
		DictionaryManager.getInstance().initialize(this);

        Intent intent = getIntent();
        
        // The screen is only built when started with one of the three extras; any other start ends
        // at once with RESULT_CANCELED.
        if (intent != null &&
        	(intent.hasExtra("key") || intent.hasExtra("a_file") ||
        	intent.hasExtra("inActiveList")) )
        {
    		SharedPreferences spref = AppUtils.getAppPrefs(this);

    		if (spref != null)
    		{
    			mFontSize = spref.getInt("font_size", AppUtils.fontSize);
				mDisplayMethod = spref.getInt("usrgrp_disp_method", 2);
			}

			Button VSDisp = (Button) findViewById(R.id.btnDispMethod);
			Button btnImportStar = (Button) findViewById(R.id.btnImportStar);
			Button btnImportClassify = (Button) findViewById(R.id.btnImportClassify);

   			// On Honeycomb and later the action bar carries the title and menu items 5 to 7
   			// replace the in-layout buttons, so the custom title frame and those buttons are
   			// hidden.
   			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
   			{
    			final ActionBar actionBar = getActionBar();
    			
    			if(actionBar != null)
    			{
       				actionBar.setTitle(R.string.edit_user_classify);
       				
       				actionBar.setSubtitle(getString(R.string.edit_name) +
       					intent.getStringExtra("title"));
       				
       				actionBar.setDisplayHomeAsUpEnabled(true);
       			}
       			
       			findViewById(R.id.TopFrame1).setVisibility(View.GONE);

				if (VSDisp != null)
					VSDisp.setVisibility(View.GONE);

				if (btnImportStar != null)
					btnImportStar.setVisibility(View.GONE);

				if (btnImportClassify != null)
					btnImportClassify.setVisibility(View.GONE);
   			}
   			else
   			{
	            // Older versions use the layout's own title, back icon and buttons instead of an
	            // action bar.
	            TextView titleView = (TextView) findViewById(R.id.ItemTitle);
	            titleView.setText(getString(R.string.edit_name) + intent.getStringExtra("title"));
                titleView.setTextSize(mFontSize+2.0f);
                AppUtils.applyTypefaceToViews(this, false,  titleView);

				ImageView iv = (ImageView) findViewById(R.id.ivBack2Main);
				
                // The back icon follows the same save-or-discard path as the Back key.
                iv.setOnClickListener(v ->
	            {
	                confirmSaveAndExit(true);
	            });

				iv = (ImageView) findViewById(R.id.ivMenu);

				if (iv != null)
				{
					// The menu icon is shown only when AppUtils.isBackgroundRandom is set;
					// otherwise it is hidden.
					if(AppUtils.isBackgroundRandom)
					{
						iv.setVisibility(View.VISIBLE);
						iv.setOnClickListener(v -> openOptionsMenu());
					}
					else
						iv.setVisibility(View.GONE);
				}

				// mDispMenu is created further down in onCreate; a click can only arrive after
				// onCreate returns, by which time it exists.
				if (VSDisp != null)
					VSDisp.setOnClickListener(v -> mDispMenu.show(v));

				// The chosen star count is passed to flagMarkLevel on the dictionary; the refresh
				// and recount that follow match the import dialog's OK handler.
				btnImportStar.setOnClickListener(v ->
					AppUtils.showStarMenu(editUserGroup_activity.this,
						null, v, true, -1, false, new com.belrevel.BelreVelSwatch.SwatchListener()
					{
						public void onPick(int stars)
						{
							DictionaryManager.getInstance().flagMarkLevel(stars);
							mModified = true;

							if (mFilterMode == 0)
							{
								StudySession.getInstance().setScoreRangeIndex(mFilterMode);
								StudySession.getInstance().resetMask();
								StudySession.getInstance().resetFilters();
								StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
								if (mFilterMode == 0)
									StudySession.getInstance().resortCandidates(true, 0);
								mAdapter.setItems(StudySession.getInstance().getCandidates());
							}
							else
								mAdapter.notifyDataSetChanged();

							mNewWordCount = DictionaryManager.getInstance().countPicked();
							showToast(String.format(getString(R.string.new_add_words), mNewWordCount), 0, 0);
						}
					}));

				btnImportClassify.setOnClickListener(v ->
					showImportDialog());
   			}

            mSearchInput = (EditText) findViewById(R.id.search_keyword5);
            mSearchInput.clearFocus();
            
            // Enter either reports how many entries match, or, when nothing matches, treats the
            // text as "word=explanation" to add or check a word. Only ACTION_DOWN of Enter is
            // handled; every other key event is left to the field.
            mSearchInput.setOnKeyListener((view, i, keyEvent) ->
            {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER)
                {
                    InputMethodManager im = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                        
                    // The keyboard is hidden before any dialog opens so it does not cover it.
                    im.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0); 

                    // The adapter shows search results while text is present, so a count of 0
                    // means the typed text matched nothing.
                    if(mAdapter.getCount() == 0)
                    {
                    	String searchStr = mSearchInput.getText().toString();
						// The ASCII '=' is tried first and the full-width one only if it is
						// absent; for "apple=fruit" the word is "apple" and the explanation
						// "fruit".
						int userInfoIndex = searchStr.indexOf('=');
						
						if (userInfoIndex == -1)
							userInfoIndex = searchStr.indexOf('\uFF1D'); // ＝
						
						if (userInfoIndex != -1)
						{
							String word = searchStr.substring(0, userInfoIndex);							
							String explain = searchStr.substring(userInfoIndex+1);
							String wordKey = AppUtils.stripHtmlTags(word);
							Map<String,Map<String,String>> dict = DictionaryManager.getInstance().getDictionary();

							// Entries are looked up by the tag-stripped word, the same form used
							// as the key when adding.
							if (dict.containsKey(wordKey))
							{
				            	Map<String,String> entry = dict.get(wordKey);
				            	// The counter rises only when the entry was not already checked,
				            	// so entering a checked word twice counts once.
				            	if (! entry.containsKey("Pk") || entry.get("Pk").charAt(0) != '1')
									mNewWordCount++;
				            	entry.put("Pk", "1");

				            	// An empty explanation leaves any existing "UsI" value untouched.
				            	if (explain.length() > 0)
					            	entry.put("UsI", explain);

					            mModified = true;
							}
							else
							{
					            // An unknown word opens a dialog prefilled with the parsed word
					            // and explanation, so both can be corrected before adding.
					            AlertDialog.Builder insertBuilder = new AlertDialog.Builder(this);
            					insertBuilder.setTitle(R.string.new_item);
            					insertBuilder.setIcon(R.drawable.properties);

            					LinearLayout lesson = new LinearLayout(this);
					            lesson.setOrientation(LinearLayout.VERTICAL);

								TextView newItemName = new TextView(this);
					            newItemName.setText(R.string.aword);			
					            lesson.addView(newItemName);					           
					            final EditText editName = new EditText(this);
					            editName.setText(word);
					            lesson.addView(editName);
												
			            		TextView newItemInfo = new TextView(this);
					            newItemInfo.setText(R.string.user_explain);			
					            lesson.addView(newItemInfo);
					            final EditText editInfo = new EditText(this);
					            editInfo.setText(explain);
					            lesson.addView(editInfo);           
								
					            insertBuilder.setView(lesson);
					           
					            DialogInterface.OnClickListener okListener =
						            (dialog, whichButton) ->
					        {
								Map<String,String> entry2 = new HashMap<>();

								String newItem = editName.getText().toString().trim();
								// An empty name, or one whose tag-stripped key already exists, is
								// refused with an error toast; the dialog still closes, since the
								// OK button dismisses it.
								if(newItem.length() == 0 || DictionaryManager.getInstance().getDictionary().containsKey(AppUtils.stripHtmlTags(newItem)))
								{
									showToastCentered(R.string.err, 0);
									return;
								}
									entry2.put("ItemName", newItem);

								String newExplain = editInfo.getText().toString().trim();
								if(newExplain.length() != 0)
									entry2.put("ItemInfo", AppUtils.formatForHtml(newExplain));

								entry2.put("Pk", "1");
								mNewWordCount++;
								entry2.put("Mk", "0");
								entry2.put("USER", "1");

								Map<String,Map<String,String>> data =
									DictionaryManager.getInstance().getDictionary();

								// The new Id is the dictionary size before insertion plus one:
								// with 120 entries it becomes "121".
								int userItemCount = data.size();
								entry2.put("Id", String.valueOf(userItemCount + 1));
								// Stored under the tag-stripped name, while ItemName keeps the
								// text as typed.
								data.put(AppUtils.stripHtmlTags(newItem), entry2);
								mModified = true;

								if(mAdapter != null) // 리프레쉬 하기 위해서
								{
									StudySession.getInstance().setScoreRangeIndex(mFilterMode);
									StudySession.getInstance().resetMask();
									StudySession.getInstance().resetFilters();
									StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
									if (mFilterMode == 0)
										StudySession.getInstance().resortCandidates(true, 0);
									mAdapter.setItems(StudySession.getInstance().getCandidates());		
								}
					        };
					           
					        insertBuilder.setPositiveButton(R.string.ok, okListener);
					           
					        insertBuilder.setNegativeButton(R.string.cancel,
					        	(dialog, whichButton) ->
				            {
				                dialog.cancel();
				            });
				               
					        insertBuilder.show();
							}

					        // The field is cleared right away, while the add dialog may still be
					        // open; clearing also fires the text watcher, which rebuilds the full
					        // list.
					        mSearchInput.setText("");
					           
				            if(mAdapter != null) // 리프레쉬 하기 위해서
							{
								StudySession.getInstance().setScoreRangeIndex(mFilterMode);
								StudySession.getInstance().resetMask();
								StudySession.getInstance().resetFilters();
								StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
								if (mFilterMode == 0)
									StudySession.getInstance().resortCandidates(true, 0);
								mAdapter.setItems(StudySession.getInstance().getCandidates());		
							}
                    	}
                    	else
                    	{
                    		// Text without '=' cannot be turned into a new word, so only an
                    		// explanation is shown.
                    		AlertDialog.Builder warning =
                    			new AlertDialog.Builder(editUserGroup_activity.this);
                    		         
			        		warning.setIcon(R.drawable.descript);
			        		warning.setTitle("Add New Word");
			        		warning.setMessage(R.string.alert_newword_item);
			        		warning.setNeutralButton(R.string.ok, (dialogInterface, i1) ->
		                    {
		                        dialogInterface.cancel();
		                    });               
			        		warning.show();
				        }
                    }
                    else
					{
							showToast(getString(R.string.match_head) +
								String.valueOf(mAdapter.getCount()) +
								getString(R.string.match_tail), Toast.LENGTH_SHORT, 0);
					}                   
                    
	                // Returning true consumes Enter so the field does not act on it further.
	                return true;
                }
                
                return false;
            });
            
            mSearchInput.addTextChangedListener(new TextWatcher()
            {
				public void afterTextChanged(Editable s) {}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				// Non-empty text swaps the list for search results and shows the erase button;
				// empty text hides the button and restores the filtered candidates.
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					String keyword = mSearchInput.getText().toString();
					
					if(keyword.length() != 0)
					{
						if(mAdapter != null)
						{
							// search may return null when no dictionary is loaded; getCount treats
							// a null list as empty.
							mAdapter.setItems(search(keyword, false));
							findViewById(R.id.btnErase5).setVisibility(View.VISIBLE);
						}
					}
					else
					{
						findViewById(R.id.btnErase5).setVisibility(View.GONE);
						
						if(mAdapter != null)
						{
							StudySession.getInstance().setScoreRangeIndex(mFilterMode);
							StudySession.getInstance().resetMask();
							StudySession.getInstance().resetFilters();
							StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
							if (mFilterMode == 0)
								StudySession.getInstance().resortCandidates(true, 0);
							mAdapter.setItems(StudySession.getInstance().getCandidates());
						}
					}
				}            	
            });
           
            AppUtils.applyTypefaceToViews(this, false, mSearchInput);
               
			Button clearButton = (Button)findViewById(R.id.btnErase5);
        
			clearButton.setOnClickListener(v ->
            {
                // Setting empty text also triggers the text watcher; the explicit rebuild below
                // still runs afterwards.
                mSearchInput.setText("");
                
				if(mAdapter != null)
				{
					StudySession.getInstance().setScoreRangeIndex(mFilterMode);
					StudySession.getInstance().resetMask();
					StudySession.getInstance().resetFilters();
					StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
					if (mFilterMode == 0)
						StudySession.getInstance().resortCandidates(true, 0);
					mAdapter.setItems(StudySession.getInstance().getCandidates());
				}
				
                InputMethodManager im = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);

                // The keyboard is raised so the user can type a new search straight away.
                im.showSoftInput(mSearchInput, 0);
            });

			ImageView iv = (ImageView) findViewById(R.id.ivCBCheck);

			if (iv != null)
			{
				// The check-all and uncheck-all icons replace each other, so only the action that
				// is not yet done is offered. Both affect only the entries currently in the list,
				// including search results.
				iv.setOnClickListener(v ->
				{
					mAdapter.setAllChecked(true, true);
					v.setVisibility(View.GONE);
					findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
				});
			}

			iv = (ImageView) findViewById(R.id.ivCBUncheck);

			if (iv != null)
			{
				iv.setOnClickListener(v ->
				{
					mAdapter.setAllChecked(false, true);
					v.setVisibility(View.GONE);
					findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
				});
			}

			// Entries 0 to 2 pick the filter mode and 3 to 5 pick the display method, as split in
			// the click handler below.
			mDispMenu = new MenuPopup(this, 1);
			mDispMenu.addItem(0, R.string.dispShowChecklist);
			mDispMenu.addItem(1, R.string.dispShowUnchecklist);
			mDispMenu.addItem(2, R.string.dispShowAlllist);
			mDispMenu.addItem(3, R.string.dispShowDict);
			mDispMenu.addItem(4, R.string.dispShowExplain);
			mDispMenu.addItem(5, R.string.dispShowBoth);

			mDispMenu.setOnItemClickListener((view, idx) ->
			{
				SharedPreferences.Editor spe = AppUtils.getPrefsEditor(editUserGroup_activity.this);

				// Drag reordering is attached only in mode 0, since moveItem rewrites every Id in
				// list order and other filters show a different subset.
				if (idx < 3)
				{
					mFilterMode = idx; // 0: 체크된 것(Picked)만 , 1: 체크 안된 것
					StudySession.getInstance().setScoreRangeIndex(mFilterMode);
					StudySession.getInstance().resetMask();
					StudySession.getInstance().resetFilters();
					StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);

					if (idx == 0)
					{
						StudySession.getInstance().resortCandidates(true, 0);

						if (mListView != null)
							mListView.setDropListener(mDropListener);
					}
					else
					{
						if (mListView != null)
							mListView.setDropListener(null);
					}

					mAdapter.setItems(StudySession.getInstance().getCandidates());
				}
				else
				{
					// Menu index 3 becomes method 0, 4 becomes 1 and 5 becomes 2; the list is only
					// redrawn because visibility is set per row.
					mDisplayMethod = idx - 3;
					spe.putInt("usrgrp_disp_method", mDisplayMethod);
					mAdapter.notifyDataSetChanged();
				}

				// Only the display method is written to preferences; the filter mode is not saved.
				spe.apply();
			});
        } // intent
        else
        {
        	setResult(Activity.RESULT_CANCELED, null);
        	finish();
        }
     }

	/** 옵션 메뉴를 생성한다. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// Ids 6, 7 and 5 match the display, import and star-import cases in onMenuItemSelected;
		// they appear only where an action bar exists.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
   			menu.add(3, 6, 0, null)
				.setIcon(R.drawable.displays)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(3, 7, 0, null)
				.setIcon(R.drawable.import_file)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			menu.add(3, 5, 0, R.string.ugp_import_collect)
   			  	.setIcon(R.drawable.import_star)
   			    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
    			MenuItem.SHOW_AS_ACTION_WITH_TEXT);
   		}

   		// Clear-checked (2), sort (3) and settings (0) are added for every version.
   		menu.add(1, 2, 0, getString(R.string.clear_checked));
   		menu.add(1, 3, 0, getString(R.string.ugp_sort));
   		menu.add(2, 0, 0, getString(R.string.setting));
   
   		return true;
	}

	@Override
   	public void onDestroy()
   	{
		super.onDestroy();
	}

    /**
     * Attached to the list only while the filter mode is 0; it forwards the drag's start and end
     * positions to the adapter.
     */
    private TouchListView.DropListener mDropListener =
    	(from, to) ->
        {
			if (mAdapter != null)
				mAdapter.moveItem(from, to);
        };


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and routed through the save prompt instead of closing the screen
		// directly.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			confirmSaveAndExit(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** 메뉴를 선택했을 때 */
	@Override
   	public boolean onMenuItemSelected(int featureId, MenuItem item)
   	{
		Intent intent;
		
		switch (item.getItemId())
		{
			case 0: // Setting
				intent = new Intent(this, SettingActivity.class);
				// Started with FLAG_ACTIVITY_NO_USER_ACTION; onResume picks up any font change on
				// return.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);			
				startActivity(intent);
				return true; 
			case 2: // clear checked
				AlertDialog.Builder builder = new AlertDialog.Builder(editUserGroup_activity.this);

				builder.setTitle("Confirm Uncheck...")
					.setMessage(R.string.confirm_clear_uncheck);

				builder.setIcon(R.drawable.trash);

				// Only entries in the current list are unchecked, after confirmation.
				builder.setPositiveButton(R.string.ok, (dialog, id) ->
				{
					if (mAdapter != null)
						mAdapter.clearChecked(true);
				});

				builder.setNegativeButton(R.string.cancel, (dialog, id) -> {dialog.cancel();});
				builder.show();
				return true; 
			case 3:  // sort
				// Sorting means switching to filter mode 0, where candidates are resorted and drag
				// is enabled; it does nothing when mode 0 is already active.
				if(mFilterMode != 0 && mAdapter != null)
				{
					mFilterMode = 0;

					if(mListView != null)
						mListView.setDropListener(mDropListener);

					StudySession.getInstance().setScoreRangeIndex(mFilterMode);
					StudySession.getInstance().resetMask();
					StudySession.getInstance().resetFilters();
					StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
					StudySession.getInstance().resortCandidates(true, 0);
					mAdapter.setItems(StudySession.getInstance().getCandidates());
				}

   				return true;
   			case 5: // import star
				// Uses the same star-pick handling as the older-version button: flag by level,
				// mark modified, refresh, recount, toast.
				AppUtils.showStarMenu(editUserGroup_activity.this,
					null, findViewById(item.getItemId()), true, -1, false, new com.belrevel.BelreVelSwatch.SwatchListener()
				{
					public void onPick(int stars)
					{
						DictionaryManager.getInstance().flagMarkLevel(stars);
						mModified = true;

						if (mFilterMode == 0)
						{
							StudySession.getInstance().setScoreRangeIndex(mFilterMode);
							StudySession.getInstance().resetMask();
							StudySession.getInstance().resetFilters();
							StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
							if (mFilterMode == 0)
								StudySession.getInstance().resortCandidates(true, 0);
							mAdapter.setItems(StudySession.getInstance().getCandidates());
						}
						else
							mAdapter.notifyDataSetChanged();

						mNewWordCount = DictionaryManager.getInstance().countPicked();
						showToast(String.format(getString(R.string.new_add_words), mNewWordCount), 0, 0);
					}
				});
   				return true; 
   			case 6: // displ. options
   				mDispMenu.show(findViewById(item.getItemId()));
   				return true;
   			case 7: // import
   				showImportDialog();
   				return true;    			
   			case android.R.id.home:
   				confirmSaveAndExit(true);
      			return true;
   		}
   			
		return super.onMenuItemSelected(featureId, item);
   	}
   	
    @Override
    public void onResume()
    {
       	super.onResume();
       	// DictionaryManager is pointed back at this screen each time it comes to the foreground.
       	DictionaryManager.getInstance().setContext(this);
       	SharedPreferences spref = AppUtils.getAppPrefs(this);
   		// Font size and typeface are re-read so changes made in the settings screen apply on
   		// return.
   		mFontSize = spref.getInt("font_size", AppUtils.fontSize);
   		mTypeface = AppUtils.getAppTypeface(getApplicationContext());

		if (mAdapter != null)
		{
			if (mListView != null)
			{
				// Row 0 is built and measured with unspecified size limits so TouchListView knows
				// the row height for dragging; with an empty list the row is still built, but
				// bound with the plain background only.
				View listItem = mAdapter.getView(0, null, mListView);

				if (listItem != null)
				{
					listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					mListView.setItemHeight(listItem.getMeasuredHeight());
				}

				mListView.invalidateViews();
			}

			// Recounted in case entries were changed while this screen was in the background.
			mNewWordCount = DictionaryManager.getInstance().countPicked();
		}

		// The toast appears only when the count differs from the count at load time.
		if(mNewWordCount != mOriginalCount)
   		   showToast(String.format(getString(R.string.new_add_words), mNewWordCount), 0, 0);
    }
    
 
    @Override
	public void onStart()
    {
       	super.onStart();
	   	// Initialized on every start, before any load below reads from DictionaryManager.
	   	DictionaryManager.getInstance().initialize(this);
	   	Intent intent = getIntent();

		if(intent != null && ! mModified)
    	{
            // The data is reloaded on each start unless there are unsaved changes, and the
            // adapter and list are rebuilt below.
            // With key or a_file the starting count is the recorder's id counter; otherwise it is
            // the number of picked entries.
            if(intent.hasExtra("key"))
   			{
   				DictionaryManager.getInstance().loadFromStorage(intent.getStringExtra("key"));
   				// After a "key" or "a_file" load the id counter becomes the starting count.
   				mOriginalCount = DictionaryManager.getInstance().getIdCounter();
   			}
   			else if(intent.hasExtra("a_file"))
   			{
	            File file = new File(intent.getStringExtra("a_file"));
   				DictionaryManager.getInstance().loadFileByName(file);
   				mOriginalCount = DictionaryManager.getInstance().getIdCounter();
   				mImportedFromFile = true;
   			}
   			else
   				mOriginalCount = DictionaryManager.getInstance().countPicked(); 
    	}

		// The running count restarts from the original count on every start.
		mNewWordCount = mOriginalCount;	
		showToast(String.format(getString(R.string.original_words), mNewWordCount), 0, 0);

		// Candidates are rebuilt with the current filter mode before a new adapter is made over
		// them.
		StudySession.getInstance().setScoreRangeIndex(mFilterMode);
		StudySession.getInstance().resetMask();
		StudySession.getInstance().resetFilters();
		StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
		if (mFilterMode == 0)
			StudySession.getInstance().resortCandidates(true, 0);			

        // A new adapter is made on every start, replacing any earlier one; getListView must return
        // a TouchListView, as the cast requires.
        mAdapter = new UserGroupAdapter(this, StudySession.getInstance().getCandidates());
		mListView = (TouchListView) getListView();
		
        setListAdapter(mAdapter);
   		mListView.setFastScrollEnabled(true);
   		 
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
			{
			}

			// 스크롤 상태 바뀔 때 발생
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// 스크롤이 시작되면 키보드를 숨긴다.
				if(scrollState != SCROLL_STATE_IDLE)
				{
					InputMethodManager im = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				        
					im.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
				}
			}
		});
	}
    
    /** 큰 화면에서도 옵션 메뉴가 열리도록 화면 크기 설정을 잠시 LARGE 로 바꾼다. */
    @Override
    public void openOptionsMenu()
    {
        Configuration config = getResources().getConfiguration();
        // Only sizes above LARGE are changed; the layout value is restored right after
        // super.openOptionsMenu returns.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        }
        else
            super.openOptionsMenu();
    }

   	/**
   	 * Lists entry keys and reads each key's field map from DictionaryManager on every bind, so
   	 * edits to the maps show after notifyDataSetChanged. It also writes the activity's mModified
   	 * and mNewWordCount.
   	 */
   	public class UserGroupAdapter extends BaseAdapter
   	{
       	private LayoutInflater mInflater;
       	private List<String> mItems;
		/**
		 * Holder of the row last bound; it is reassigned on every getView call.
		 */
		private RowHolder holder;
		/**
		 * Two backgrounds alternate by position % 2; the second pair is for rows whose entry has a
		 * "USER" field.
		 */
		private int [] plainRowColors = { 0xFFFFFFFF, 0xE0E3F7F7 };
		private int [] userRowColors = { 0xE0F5D3D3, 0xE0F7E3E3 };

		private class RowHolder
		{
       		TableLayout table;
       		TextView nameView;
       		TextView infoView;
       		CheckBox checkBox;
       		ImageView icon;
		}
   		
       	public UserGroupAdapter(Context context, List<String> items)
       	{
           	mInflater  = LayoutInflater.from(context);
           	mItems = items;
       	}
		
		/**
		 * From API 24 the flags overload is used; earlier versions only have the one-argument
		 * form.
		 */
		private Spanned toSpanned(String text)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
			else
				return Html.fromHtml(text);
		}
       
		/** 해당 위치에 있는 단어의 정보를 얻는다.
		@param position 리스트 중의 인덱스
		@return 단어 정보, 없으면 null */
		protected HashMap<String,String> getWordMap(int position)
		{
			// getItem gives null outside the list, which yields null here; the cast requires the
			// dictionary to hold its entries as HashMap instances.
			String entryName = (String) getItem(position);
       		return entryName == null ? null :
       			(HashMap<String,String>) DictionaryManager.getInstance().getEntry(entryName);
		}
		
		/** 마이폴더 리스트의 표현 순서를 이동시키는 과정이다. 효과를 반영하려면 List 를 저장해야 한다.
		@param from 리스트 중에서 이동할 인덱스
		@param to 리스트 중에서 이동하여 변화될 대상 인덱스 */
		 void moveItem(int from, int to)
	   	{
        	// A start position outside the list is ignored; the target position is not checked.
        	// For [a,b,c], moving 0 to 2 removes a to give [b,c] and then inserts at 2, giving
        	// [b,c,a].
        	if (mItems != null && from >= 0 && from < mItems.size())
        	{
        		String temp = mItems.remove(from);           		
        		mItems.add(to, temp);
        		
		    	mModified = true;
		    	// The Id counter advances even for keys with no entry, so each Id stays equal to
		    	// list position plus one: b=1, c=2, a=3 in the example above.
		    	int id = 1;
		    	
		    	for (String key : mItems)
		    	{
		    		Map<String,String> word = DictionaryManager.getInstance().getEntry(key);
		    		
					if (word != null)
						word.put("Id", String.valueOf(id));  // 리스트를 재 배치
					id++;
		    	}
		    	
				notifyDataSetChanged();
        	}
	   	}
	   	
	   	public void setItems(List<String> items)
	   	{
	   		// The list is kept as given, and moveItem later reorders it in place.
	   		mItems = items;
	   		notifyDataSetChanged();
	   	}
	   	
	   	/** 리스트에 있는 단어의 체크를 모두 해제한다.
	   	@param refresh 리스트를 다시 그린다. */
	   	void clearChecked(boolean refresh)
	   	{
		   	// Only entries whose "Pk" value starts with '1' are changed to "0"; others are left as
		   	// they are.
		   	for(String key : mItems)
		   	{
				Map<String,String> word = DictionaryManager.getInstance().getEntry(key);

				if(word != null)
				{
					boolean has_Pk = word.containsKey("Pk");
        		
					if(has_Pk && word.get("Pk").charAt(0) == '1')
					{
						word.put("Pk", "0");
						mModified = true;
					}
				}
		   	}
		   	
		   	// The counter is re-read from the recorder, and the list is redrawn only when
		   	// mModified is set.
		   	mNewWordCount = DictionaryManager.getInstance().countPicked();
		   	
	   		if(refresh && mModified)
	   			notifyDataSetChanged();
	   	}
	   	
	   	/** 필터를 체크한다.
	   	@param refresh 리스트를 다시 그린다. 
	   	@param picked false: 제거한다. true: 필터링 한다. */
	   	void setAllChecked(boolean picked, boolean refresh)
	   	{
		   	// The counter moves by one only for entries whose state actually changes: with 5
		   	// listed entries of which 2 are checked, checking all adds 3.
		   	for(String key : mItems)
		   	{
				Map<String,String> word = DictionaryManager.getInstance().getEntry(key);
				
				if(word != null)
				{
					boolean has_Pk = word.containsKey("Pk");
        		
					if(picked)
					{
						if(! has_Pk || word.get("Pk").charAt(0) != '1')
						{
							word.put("Pk", "1");
							mModified = true;
							mNewWordCount++;
						}
					}
					else if(has_Pk && word.get("Pk").charAt(0) == '1')
					{
						word.put("Pk", "0");
						mModified = true;
						mNewWordCount--;
					}
				}
		   	}
		   	
		   	// The redraw and toast depend on mModified, which may already be true from earlier
		   	// edits even if nothing changed here.
		   	if(refresh && mModified)
		   	{
		   		notifyDataSetChanged();
		   		showToast(String.format(getString(R.string.new_add_words), mNewWordCount), 0, 0);
		   	}
	   	}
	   	
       	public int getCount()
       	{
           	// A null list reports 0 rows, which also covers a null search result.
           	return mItems == null ? 0 : mItems.size();
       	}

       	public Object getItem(int position)
       	{
       		return (mItems == null || position < 0 || position >= mItems.size()) ?
       			null : mItems.get(position);
       	}

       	public long getItemId(int position)
       	{
           	// Ids are list positions, so they change whenever the list is reordered.
           	return position;
       	}
       	
		public View getView(final int position, View row, ViewGroup parent)
		{
			// New rows are inflated once and their views cached in the tag; recycled rows reuse
			// that holder.
			if(row == null)
			{
				row = mInflater.inflate(R.layout.edit_usergp_row, parent, false);
				
               	holder = new RowHolder();
               	holder.table = (TableLayout)row.findViewById(R.id.ItemTexts);
               	holder.nameView = (TextView)row.findViewById(R.id.ItemName); // 단어
               	holder.infoView = (TextView)row.findViewById(R.id.ItemInfo); // 설명

				holder.checkBox = (CheckBox)row.findViewById(R.id.ItemCheckBox);
           		holder.icon = (ImageView)row.findViewById(R.id.icon);
           	
           		row.setTag(holder);
			}
			else
				holder = (RowHolder)row.getTag();

			// With no list the row is returned without binding any data.
			if(mItems == null)
				return row;
			
			int color = 0;
			
			HashMap<String,String> mapItem = getWordMap(position);
        	
			if(mapItem != null)
			{
				String strItem = mapItem.get("ItemName");
				AppUtils.stripHtmlTags(strItem);
				// The user's explanation "UsI" takes precedence over the entry's ItemInfo when
				// present.
				String strMean = mapItem.get(mapItem.containsKey("UsI") ? "UsI" : "ItemInfo");
				holder.nameView.setText(toSpanned(DictionaryManager.getInstance().
					htmlTagsToFont(strItem)));
					
				holder.infoView.setText(toSpanned(DictionaryManager.getInstance().
					htmlTagsToFont(strMean)));

				if (mTypeface != null)
				{
					holder.nameView.setTypeface(mTypeface);
					holder.infoView.setTypeface(mTypeface);
				}

				// Method 2 shows both lines; 0 and 1 hide the other line.
				if (mDisplayMethod == 0 || mDisplayMethod == 2)
					holder.nameView.setVisibility(View.VISIBLE);
				else
					holder.nameView.setVisibility(View.GONE);

				if (mDisplayMethod == 1 || mDisplayMethod == 2)
					holder.infoView.setVisibility(View.VISIBLE);
				else
					holder.infoView.setVisibility(View.GONE);

				holder.icon.setVisibility(mFilterMode == 0 ?
					View.VISIBLE : View.GONE);
               
				holder.nameView.setTextSize(mFontSize+2.0f);  // 글자 크기 적용
				holder.infoView.setTextSize(mFontSize);
               
				// A new listener per bind captures this row's position, so a recycled row never
				// acts on its old position.
				holder.table.setOnClickListener(new RowClickListener(position));            
				
				CheckBox cb = holder.checkBox;
           	
				if(cb != null)
				{
					// The old listener is removed first so that setting the recycled checkbox to
					// this entry's state does not fire the previous row's handler and change
					// counts.
					cb.setOnCheckedChangeListener(null);
					boolean itemPicked = (mapItem.containsKey("Pk") &&
	                		mapItem.get("Pk").charAt(0) == '1');
					holder.checkBox.setChecked(itemPicked);
				}
				
				// A user toggle updates "Pk", adjusts the count by one and marks the data
				// modified; the row is not redrawn.
				holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
				{
					HashMap<String,String> word = getWordMap(position);
						
					if(word != null)
					{
						if(isChecked)
						{
							word.put("Pk", "1");
							mNewWordCount++;
						}
						else
						{
							word.put("Pk", "0");
							mNewWordCount--;
						}
						
						mModified = true;
					}
				});
				
				// Entries with a "USER" field take the second colour pair, alternating by even and
				// odd position.
				if (mapItem.containsKey("USER"))
					color = userRowColors[position % userRowColors.length];
				else
					color = plainRowColors[position % plainRowColors.length];
				
			}
			else
				color = plainRowColors[position % plainRowColors.length];
			
			row.setBackgroundColor(color);
			return row;
       	}
       	
   	   	class RowClickListener implements View.OnClickListener
   	   	{
   	   		private int position;
   	   		
   	   		RowClickListener(int pos)
   	   		{
   	   			position = pos;
   	   		}
   	   		
   	   		/**
   	   		 * Flips the "Pk" value between "1" and "0", adjusts the count by one and redraws the
   	   		 * list.
   	   		 */
   	   		private void toggleChecked(HashMap<String,String> mapItem)
   	   		{
				boolean itemPicked = (mapItem.containsKey("Pk") &&
                	mapItem.get("Pk").charAt(0) == '1');
                	
                if(!itemPicked)
                {
                	mapItem.put("Pk", "1");
					mNewWordCount++;
                }
               	else
               	{
               		mapItem.put("Pk", "0");
					mNewWordCount--;
               	}

				mModified = true;
		   		notifyDataSetChanged();
		   	}
   	   		
			public void onClick(View v)
   		    {
   		  		HashMap<String,String> mapItem = getWordMap(position);

				if(mapItem == null)
					return;

				boolean itemPicked = mapItem.containsKey("Pk") &&
					mapItem.get("Pk").charAt(0) == '1';
					
				// Tapping an unchecked entry without "USER" just checks it; checked or user-added
				// entries open a choice dialog instead.
				if(!itemPicked && ! mapItem.containsKey("USER"))
				{
					toggleChecked(mapItem);
					return;
				}
				
   		  		final ChoiceDialog c = new ChoiceDialog(mInflater.getContext(), 0);

        		c.addItem(0, R.string.select_name);
				c.addItem(1, R.string.edit_name);
				
				// Deletion is offered only for entries with a "USER" field.
				if(mapItem.containsKey("USER")) // 사용자가 수동으로 넣은 항목
					c.addItem(2, R.string.delete_name);

				c.setOnItemClickListener((id, idx) ->
				{
					switch(idx)
					{
						case 0:
							toggleChecked(mapItem);
							break;
						case 1:	
							AlertDialog.Builder editBuilder =
								new AlertDialog.Builder(mInflater.getContext());
						
							editBuilder.setTitle(R.string.edit_name);
							editBuilder.setIcon(R.drawable.properties);
			
							LinearLayout lesson=new LinearLayout(mInflater.getContext()); 
				            lesson.setOrientation(LinearLayout.VERTICAL);
				            TextView newItemName = new TextView(mInflater.getContext());
				            newItemName.setText(R.string.aword);			
				            lesson.addView(newItemName);
				            
				            final EditText editName = new EditText(mInflater.getContext());
				            // User-added entries show their stored name as is; other entries show
				            // it with tags stripped.
				            editName.setText(mapItem.containsKey("USER") ? // 사용자가 수동으로 넣은 항목
				            	mapItem.get("ItemName") :
								AppUtils.stripHtmlTags(mapItem.get("ItemName")));
				            
				            lesson.addView(editName);
				            TextView newItemInfo = new TextView(mInflater.getContext());
				            newItemInfo.setText(R.string.user_explain);
							lesson.addView(newItemInfo);
				           
				            final EditText editInfo = new EditText(mInflater.getContext());
				            
				            editInfo.setText(mapItem.containsKey("UsI") ?
				            	mapItem.get("UsI") : mapItem.get("ItemInfo"));
				            
				            lesson.addView(editInfo);
							editBuilder.setView(lesson);
							
							// Focus goes to the explanation field, which is the usual thing to
							// edit.
							editInfo.requestFocus();
				            editBuilder.setPositiveButton(R.string.ok, (dialog, whichButton) ->
				            {
								String newInfo = editInfo.getText().toString().trim();
				            	
				            	// The explanation is applied first: a user entry keeps it in
				            	// ItemInfo; another entry stores it as "UsI" only when it differs
				            	// from ItemInfo, and an equal or empty text removes "UsI".
				            	// Comparison uses the formatForHtml result.
				            	if(newInfo.length() != 0)
				            	{
				            		newInfo = AppUtils.formatForHtml(newInfo);

									if (mapItem.containsKey("USER")) // 사용자가 수동으로 넣은 항목
										mapItem.put("ItemInfo", newInfo);
									else if (! newInfo.equals(mapItem.get("ItemInfo")))
										mapItem.put("UsI", newInfo);
									else if (mapItem.containsKey("UsI"))
										mapItem.remove("UsI");

									mModified = true;
				            	}
				            	else if (mapItem.containsKey("UsI"))
								{
									mapItem.remove("UsI");
							 		mModified = true;
								}

		                     	    // The name is handled next; an empty name shows an error
		                     	    // toast, but the explanation change above has already been
		                     	    // applied.
		                     	    newInfo = editName.getText().toString().trim();
				                    if(newInfo.length() != 0)
				                    {
										String origWord = mapItem.get("ItemName");
										
										if (! mapItem.containsKey("USER"))
											origWord = AppUtils.stripHtmlTags(origWord);
										
				                    	// An unchanged name needs only a redraw.
				                    	if(newInfo.equals(origWord))
                     	   		     		notifyDataSetChanged();
                     	   		     	else
                     	   		     	{
											Map<String,Map<String,String>> dict =
												DictionaryManager.getInstance().getDictionary();

											// Only user-added entries lose their old key on
											// rename; other entries stay stored under their
											// original key.
											if (mapItem.containsKey("USER")) // 사용자가 수동으로 넣은 항목
												dict.remove(AppUtils.stripHtmlTags(origWord));

											String newKey = AppUtils.stripHtmlTags(newInfo);
                     	   		     		// If the new name already exists, that entry is
                     	   		     		// checked and receives this entry's "UsI", and this
                     	   		     		// entry is unchecked. Otherwise this map gets the new
                     	   		     		// name and is put under the tag-stripped new key.
                     	   		     		if(dict.containsKey(newKey))
					                     	{
                     	   		     			Map<String,String> dic = dict.get(newKey);
					                     	    dic.put("Pk", "1");

					                     	    if (mapItem.containsKey("UsI"))
                     	        		    	dic.put("UsI", mapItem.get("UsI"));
                     	        		    	
					                     	    mapItem.put("Pk", "0");  // 이 항목은 Reset 한다.
                     	        		    }
					                     	else
					                     	{
					                     		mapItem.put("ItemName", newInfo);
					                     		dict.put(newKey, mapItem);
					                     	}

											mModified = true;

											// Keys changed, so the candidate list is rebuilt
											// rather than just redrawn.
											StudySession.getInstance().setScoreRangeIndex(mFilterMode);
											StudySession.getInstance().resetMask();
											StudySession.getInstance().resetFilters();
											StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
											if (mFilterMode == 0)
												StudySession.getInstance().resortCandidates(true, 0);												
											UserGroupAdapter.this.setItems(
												StudySession.getInstance().getCandidates());
                     	   		     	}
				                    }
				                    else
				                     	showToastCentered(R.string.err, 0);
                     	        
                     	        dialog.dismiss();
							});
							
							editBuilder.setNegativeButton(R.string.cancel, (dialog, whichButton) ->
				            {
				                dialog.cancel();
				            });
				        
							editBuilder.show();
							break;
						case 2:
							// Entries are stored under the tag-stripped name, so the key is stripped
							// the same way.
							DictionaryManager.getInstance().getDictionary().remove(AppUtils.stripHtmlTags(mapItem.get("ItemName")));
							mModified = true;

							StudySession.getInstance().setScoreRangeIndex(mFilterMode);
							StudySession.getInstance().resetMask();
							StudySession.getInstance().resetFilters();
							StudySession.getInstance().loadCandidates(StudySession.LearnMode.eUserClassify);
							if (mFilterMode == 0)
								StudySession.getInstance().resortCandidates(true, 0);
							// The list is rebuilt so the deleted key drops out of the candidates.
							mAdapter.setItems(StudySession.getInstance().getCandidates());
							break;
					}});
					
				// The choice dialog is shown anchored on the tapped row's view.
				c.show(v);
   		    }
   	   	};
	};
}
