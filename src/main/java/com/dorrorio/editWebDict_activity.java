/*
 * Lets the user edit the web dictionary list read from web_dictionary.xml: filter it, add, edit,
 * delete and sort entries, then save on exit. The master list is `entries`, and the adapter shows
 * a fresh list built from it by filterItems. Edits to an existing entry change the object both
 * lists share, while adds and deletes are applied to both lists. Every change sets
 * adapter.modified, and exitEditor uses that flag to decide whether to offer saving. Manual sort
 * mode hides the toolbars and turns on dragging through the TouchListView drop listener; OK then
 * copies the adapter's order into entries.
 */
package com.dorrorio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalix.ChoiceDialog;
import com.valtalix.MenuPopup;
import com.valrivel.AppUtils;
import com.valrivel.ChineseConverter;
import com.valrivel.TouchListView;
import com.dorratia.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class editWebDict_activity extends ListActivity {

	/**
	 * Holds the filtered copy built by filterItems, never `entries` itself; its modified flag
	 * drives the save prompt in exitEditor.
	 */
	private WebDictAdapter adapter = null;
	private TouchListView listView = null;
	/**
	 * The one dialog shared by the edit and delete flows; while it is showing, a second edit or
	 * delete dialog is refused.
	 */
	private AlertDialog dialog = null;
	/**
	 * Static, so a new message cancels the toast still on screen, even one shown by an earlier
	 * instance of this activity.
	 */
	private static Toast toast = null;
	private boolean showExplain = true;
	/**
	 * Master list in file order; sorting, adding, deleting and saving all work on this list.
	 */
	private List<WebDictEntry> entries = null;
	EditText searchBox = null;
	/**
	 * Null or empty means no filtering; otherwise it holds the trimmed text of the search box.
	 */
	private String searchKeyword = null; //keyword for filtering when doing search
	private MenuPopup popupMenu = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_webdict_activity);
		
		//set up header bar
		ImageView ivBack2Main = findViewById(R.id.ivBack2Main);
		ivBack2Main.setOnClickListener((v) -> { exitEditor(); });
		
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		View view = findViewById(R.id.SearchFrame);
		searchBox = (EditText) findViewById(R.id.search_keyword5);
		// The toolbar pref is removed rather than set to false when hidden, so a missing key reads
		// as hidden.
		if ( prefs.getBoolean("search_web_dict_toolbar", false) ) {
			if ( view != null )view.setVisibility(View.VISIBLE);
			searchKeyword = searchBox.getText().toString().trim();
		} else {
			if ( view != null )view.setVisibility(View.GONE);
			searchKeyword = null;
		}
		searchBox.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down events count, so the matching key-up of Enter is not consumed
				// twice.
				if ( event.getAction() != KeyEvent.ACTION_DOWN )
					return false;

				if ( keyCode == KeyEvent.KEYCODE_ENTER ) {
					//hide keyboard/IME
					InputMethodManager imm = (InputMethodManager) editWebDict_activity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters only while the search frame is visible, so text changes made while it is
				// hidden leave the list alone.
				if ( editWebDict_activity.this.findViewById(R.id.SearchFrame).getVisibility() == View.VISIBLE ) {
					searchKeyword = searchBox.getText().toString().trim();
					((Button) findViewById(R.id.btnErase5)).setVisibility(searchKeyword.length()==0 ? View.GONE : View.VISIBLE);
					if ( editWebDict_activity.this.adapter != null ) {
						editWebDict_activity.this.adapter.setItems( filterItems(true) );
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) { }
		});
		((Button) findViewById(R.id.btnErase5)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// setText("") already fires the text watcher; the next lines then set a null
				// keyword and refilter, so the adapter ends up holding every entry.
				searchBox.setText("");
				searchKeyword = null;
				if ( adapter != null ) adapter.setItems( filterItems(true) );
				
				//show keyboard/IME
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(searchBox, 0);
			}
		});
		//End of set up header bar
		
		File file = new File(AppUtils.getWebDictDir(this,false), "web_dictionary.xml");
		// Reads from the directory returned for false, while saving and reset in this class use
		// the one returned for true.
		entries = new WebDictConfig().load(this, file);
		// The first filter shows no toast; at this point the keyword is whatever the search box
		// holds before the user types.
		adapter = new WebDictAdapter(this, filterItems(false));
		setListAdapter(adapter);
		// onStart reads the same pref, but only after the adapter took its first value here.
		showExplain = prefs.getBoolean("web_dict_show_explain", true);
		adapter.setShowExplain(showExplain, false);
		adapter.setOnItemClickListener(itemClickListener);
		// Kept as a TouchListView so that manual sort can give it an item height and a drop
		// listener.
		listView = (TouchListView) getListView();
		
		//setup drivers for buttons
		ImageView imageView = (ImageView) findViewById(R.id.ivMenu);
		if ( imageView != null ) {
			imageView.setOnClickListener((View view2)->{
				showPopupMenu(view2);
			});
		}
		imageView = (ImageView)findViewById(R.id.ivNewItem);
		if ( imageView != null ) {
			imageView.setOnClickListener((View view2)->{
				// A new entry is made with a null argument and filled in by the dialog; it joins
				// the lists only when OK finds a changed field.
				try { showEditDialog(false, new WebDictEntry(null)); } catch (Exception e){}
			});
		}
		imageView = (ImageView)findViewById(R.id.toolbar_hide);
		if ( imageView != null ) {
			imageView.setOnClickListener((View view2)->{
				//hide the toolbar
				LinearLayout topframe = (LinearLayout) findViewById(R.id.SearchFrame);
				if ( topframe != null ) {
					topframe.setVisibility(View.GONE);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

				SharedPreferences.Editor editor = AppUtils.getPrefsEditor(editWebDict_activity.this);
				editor.remove("search_web_dict_toolbar");
				editor.apply();
				searchKeyword = null;
				if ( adapter != null ) {
					adapter.setItems( filterItems(false) );
					showToast( getString(R.string.off)+ '\n'+
							getString(R.string.total_head) + String.valueOf(adapter.getCount())+getString(R.string.total_tail),
							0, Gravity.CENTER_VERTICAL);
				}
			});
		}
		Button button = (Button)findViewById(R.id.btnOK);
		if ( button != null ) {
			button.setOnClickListener((View view2)->{
				findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
				findViewById(R.id.llManSort).setVisibility(View.GONE);
				// Commits the dragged order: the adapter's list becomes the master list, so a
				// later save writes that order.
				entries = adapter.getItems(); //keep the data sorted by manual
				adapter.setSortMode(false);
				listView.setDropListener(null);
				if ( AppUtils.getAppPrefs(editWebDict_activity.this).getBoolean("search_web_dict_toolbar", false) ) {
					findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
					searchKeyword = searchBox.getText().toString().trim();
					adapter.setItems(filterItems(false));//force re-drawing the list
				} else {
					adapter.notifyDataSetChanged(); //force re-drawing the list
				}
			});
		}
		// Cancel leaves `entries` untouched and rebuilds the adapter from it, so the dragged order
		// is dropped from the view.
		button = (Button)findViewById(R.id.btnCancel);
		if ( button != null ) {
			button.setOnClickListener((View view2)->{
				findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
				findViewById(R.id.llManSort).setVisibility(View.GONE);
				adapter.setSortMode(false);
				listView.setDropListener(null);
				if ( AppUtils.getAppPrefs(editWebDict_activity.this).getBoolean("search_web_dict_toolbar", false) ) {
					findViewById(R.id.SearchFrame).setVisibility(View.VISIBLE);
					searchKeyword = searchBox.getText().toString().trim();
				}
				adapter.setItems(filterItems(false));//force re-drawing the list
			});
		}
	}//end of onCreate
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// The hardware menu key opens the same popup as the menu icon.
		if( keyCode==KeyEvent.KEYCODE_MENU ) {
			View view = findViewById(R.id.ivMenu);
			if ( view != null ) 
				view.callOnClick();
			return true;
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			//exit the activity
			exitEditor();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * The ids added here (2, 4, 10, 15, 20) are the cases handled in handleMenuAction; if the
	 * popup is already showing, nothing new is built.
	 */
	private boolean showPopupMenu(View view) {
		if( popupMenu!=null && popupMenu.isShowing() )
			return true;
		popupMenu = new MenuPopup(this, 1);
		popupMenu.setOnItemClickListener( (menuPopup, id)-> handleMenuAction(id) );
		popupMenu.addItem(0, 2, 0, R.string.searchState);
		// The label shows the current explanation setting, so it is rebuilt each time the menu
		// opens.
		popupMenu.addItem(2, 4, 0, 
				getString(R.string.explain_name)+":"+ getString(showExplain?R.string.on:R.string.off)
				);
		popupMenu.addItem(3, 10, 0, R.string.ugp_sort);
		// Reset is offered only when a web_dictionary.xml exists in the directory returned for
		// true, which is the file reset deletes.
		if ( (new File(AppUtils.getWebDictDir(this,true), "web_dictionary.xml")).exists() )
			popupMenu.addItem(3, 15, 0, R.string.reset_default);
		popupMenu.addItem(3, 20, 0, R.string.readme);
		popupMenu.show(view);
		popupMenu.setPosition(4);
		return true;
	}
	
	private boolean handleMenuAction(int iMada) {
		switch (iMada) {
		case 2: //search bar
			SharedPreferences prefs = AppUtils.getAppPrefs(this);
			// Flips the stored toolbar state; showing stores true, hiding removes the key.
			boolean bShow = !prefs.getBoolean("search_web_dict_toolbar", false);//打開或取消關鍵字搜尋字串欄
			SharedPreferences.Editor editor = prefs.edit();
			String strOnOff = getString(bShow?R.string.on:R.string.off);
			LinearLayout topframe = (LinearLayout) findViewById(R.id.SearchFrame);
			// When the frame is missing, nothing is put into the editor, so the apply below writes
			// no change.
			if ( topframe != null ) {
				if ( bShow ) {
					topframe.setVisibility(View.VISIBLE);
					editor.putBoolean("search_web_dict_toolbar", true);
					if ( searchBox != null ) 
						searchKeyword = searchBox.getText().toString().trim();
				} else {
					topframe.setVisibility(View.GONE);
					editor.remove("search_web_dict_toolbar");
					searchKeyword = null;
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
				if ( adapter != null )
					adapter.setItems( filterItems(false) );
				// Reports the new state and the number of rows left after refiltering, with the
				// keyword restored from the box or cleared.
				showToast( strOnOff +'\n'+ 
						getString(R.string.total_head) + String.valueOf(adapter.getCount())+getString(R.string.total_tail),
						0, Gravity.CENTER_VERTICAL);
			}
			editor.apply();
			return true;
			
		case 4: //show explanation
			// Toggles whether explanations are shown, then redraws the list and stores the new
			// value for onStart and onCreate.
			showExplain = !showExplain;
			showCenteredToast(showExplain?R.string.on:R.string.off, 0);
			if ( adapter != null ) 
				adapter.setShowExplain(showExplain, true);
			
			editor = AppUtils.getPrefsEditor(this);
			editor.putBoolean("web_dict_show_explain", showExplain);
			editor.apply();
			return true;
			
		case 10: //sort
			new AlertDialog.Builder(editWebDict_activity.this)
						.setItems(R.array.sort_classify, (DialogInterface dialogInterface, int which)->{
				dialogInterface.dismiss();
				if ( adapter==null )return;
				// The choice index selects the mode: 0 sorts by name ascending, 1 descending, 2
				// starts manual drag sorting.
				if ( which == 2 ) {
					if ( !adapter.isSortMode() ) {
						// Manual sort clears the filter so the adapter holds every entry and drag
						// positions are positions in the full list.
						findViewById(R.id.SearchFrame).setVisibility(View.GONE);
						findViewById(R.id.TopFrame).setVisibility(View.GONE);
						findViewById(R.id.llManSort).setVisibility(View.VISIBLE);
						searchKeyword = null;
						
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						adapter.setSortMode(true);
						if ( listView != null ) {
							// Needs at least one row: position 0 is measured to tell TouchListView
							// how tall each row is.
							View item = adapter.getView(0, null, listView); //measure one row to give TouchListView the item height
							item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
									View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
							listView.setItemHeight(item.getMeasuredHeight());
							listView.setDropListener(moveListener);
						}
						adapter.setItems( filterItems(false) );
					}
				} else {
					// Sorts the master list itself, ignoring case, and descending just negates the
					// comparison; e.g. "b" against "A" gives a positive result, which becomes
					// negative when descending.
					final boolean bDesc = ( which == 1 );
					Collections.sort(entries, (WebDictEntry lhs, WebDictEntry rhs)->{
						int iResult = lhs.name.compareToIgnoreCase(rhs.name);
						return bDesc ? iResult*-1 : iResult;
					});
					// The adapter gets a new filtered copy in the new order, and the list is
					// marked changed so exit offers to save.
					adapter.setItems( filterItems(false) );
					adapter.modified = true;//标记数据被修改过
				}
			}).show();
			return true;
			
		case 15: //reset to default
			new AlertDialog.Builder(editWebDict_activity.this)
				.setTitle(R.string.reset_default)
				.setPositiveButton(R.string.ok, (DialogInterface dialog, int which)-> {
					//special: need to delete web_dictionary.xml first.
					dialog.dismiss();
					File file = new File(AppUtils.getWebDictDir(this,true), "web_dictionary.xml");
					// Only acts if the file is still there; after deleting it the list is loaded
					// again from the same path and the change flag is cleared.
					if ( file.exists() ) {
						file.delete();
						entries = new WebDictConfig().load(this, file);
						adapter.setItems( filterItems(false) );
						adapter.modified = false; //数据被重置，cancel all modification before
						// Clears the shared WebDictConfig cache after the reload.
						WebDictConfig.clearCache();
					}
				})
				.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which)->dialog.cancel() )
				.show();
			return true;
			
		case 20: //readme
			String content = getString(R.string.edit_web_dictionary_info);
			// When the default locale's three-letter country code is CHN, the text is passed
			// through ChineseConverter before it is shown.
			if ( Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN") )
				content = ChineseConverter.create(this).convert(content, false);
			new AlertDialog.Builder(editWebDict_activity.this)
				.setTitle(R.string.readme)
				.setMessage(content)
				.setNeutralButton(R.string.quit, (dialog, which) -> dialog.cancel() )
				.show();
			return true;
			
		default:
			return false;
			
		}
	}//end of handleMenuAction
	
	
	/**
	 * Moves the dragged row from its old position to the drop position in the adapter's own list;
	 * `entries` only picks up this order when OK is pressed.
	 */
	private TouchListView.DropListener moveListener = (int iFromFloor, int iToTagId)->{
		WebDictEntry ta = adapter.getItem(iFromFloor);
		adapter.remove(ta);
		adapter.insert(ta, iToTagId);
		adapter.modified = true; //数据被修改过
	};
	
	public void exitEditor() {
		// With unsaved changes the user can save, abandon or stay; otherwise the activity finishes
		// at once.
		if ( adapter!=null && adapter.modified ) {//数据被修改过 
			AlertDialog.Builder builder = new AlertDialog.Builder(editWebDict_activity.this);
			builder.setTitle(R.string.edit_website_list)
				.setIcon(2131165534)
				.setMessage(R.string.settingDataChanged)
				.setPositiveButton(R.string.save, (DialogInterface dialog, int which) ->{
					dialog.dismiss();
					// Saves `entries`, not the adapter list, so the saved order is whatever the
					// master list holds.
					File file = new File(AppUtils.getWebDictDir(editWebDict_activity.this,true), "web_dictionary.xml");
					new WebDictConfig().save(file, entries);
					adapter.modified = false;
					WebDictConfig.clearCache();
					setResult(RESULT_OK, null);
					finish(); //到此結束本activity
				} )
				.setNeutralButton(R.string.abandon, (DialogInterface dialog, int which) ->{
					dialog.dismiss();
					// Abandon and the plain exit both return RESULT_OK only when
					// WebDictConfig.cache is null, and RESULT_CANCELED otherwise.
					setResult(WebDictConfig.cache==null ? RESULT_OK : RESULT_CANCELED, null);
					finish(); //到此結束本activity
				} )
				.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) ->dialog.cancel() )
				.show();
		} else {
			setResult(WebDictConfig.cache==null ? RESULT_OK : RESULT_CANCELED, null);
			finish(); //到此結束本activity
		}
	}//end of exitEditor
	
	
	private View.OnClickListener itemClickListener = (View view)->{
		// Each row view carries its entry under the tag_show_content key, which is how the
		// listener finds what was tapped.
		final WebDictEntry entry = (WebDictEntry)view.getTag(R.id.tag_show_content);
		ChoiceDialog chooser = new ChoiceDialog(this, 0);
		chooser.addItem(0, R.string.properties_name);
		chooser.addItem(1, R.string.delete_name);
		chooser.setOnItemClickListener( (ChoiceDialog choiceDialog, int index)->{
			switch(index){
			case 0://properties
				showEditDialog(true, entry);
				break;
			
			case 1://delete
				// Refuses to open a delete confirmation while another dialog is showing.
				if ( dialog != null && dialog.isShowing() )return;
				AlertDialog.Builder builder = 
						new AlertDialog.Builder(editWebDict_activity.this)
						.setTitle("Confirm Delete...")
						.setMessage(getString(R.string.confirm_delete_item1)+entry.name+getString(R.string.confirm_delete_item3))
						.setIcon(2131165356)
						.setNegativeButton(R.string.cancel, (DialogInterface dialog2, int which2)->dialog2.cancel() )
						.setPositiveButton(R.string.ok, (DialogInterface dialog2, int which2)->{
							// The adapter holds its own list, so the entry is removed from both
							// the adapter and the master list.
							adapter.remove(entry);
							adapter.modified = true; //数据被修改过
							entries.remove(entry); //same as adapter data
						});
				dialog = builder.create();
				dialog.show();
				break;
			}
		});
		chooser.show(view);
		chooser.setPosition(4);
	};//end of itemClickListener
	
		
	/**
	 * Each overload first cancels the previous toast so that only the latest message is visible.
	 */
	private void showToast( int id, int offsetY, int gravity )
	{
		if ( toast != null )toast.cancel();
		toast = Toast.makeText(getApplicationContext(), id, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, offsetY);
		toast.show();
	}
	
	private void showToast( String strText, int offsetY, int gravity )
	{
		if ( toast != null )toast.cancel();
		toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, offsetY);
		toast.show();
	}
	
	/**
	 * Centers the toast vertically; offsetY shifts it from that position.
	 */
	private void showCenteredToast( int id, int offsetY )
	{
		showToast( id, offsetY, Gravity.CENTER_VERTICAL );
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//还原adapter模式
		if ( adapter != null ) {
			adapter.setSortMode(false);
			listView.setDropListener(null);
			adapter.notifyDataSetChanged(); //for redrawing list view
		}
	}
	
	@Override
	public void openOptionsMenu() {
		// On screens larger than LARGE, the shared configuration is reported as LARGE only while
		// super.openOptionsMenu runs, then the original value is put back.
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				> Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		//偏好值存储工具，配置文件
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		showExplain = prefs.getBoolean("web_dict_show_explain", true);
	}

	/**
	 * Builds a new list, so the caller may hand it to the adapter without sharing storage with
	 * `entries`; with no keyword it copies every entry.
	 */
	private List<WebDictEntry> filterItems( boolean bIncludeToast ) {
		List<WebDictEntry> list = new ArrayList<>();
		
		if ( searchKeyword == null || searchKeyword.length() == 0 ) {
			if ( entries != null && entries.size() > 0 )
				list.addAll(entries);
			return list;
		}
		
		if ( entries == null ) {
			return list;
		}
		
		Pattern searchPattern = null;
		// Any of '?', the full-width '？', '*' or '[' makes the keyword a case-insensitive regex;
		// otherwise a plain substring test is used.
		if ( searchKeyword.indexOf('?') != -1 || searchKeyword.indexOf('\uff1f') != -1
			|| searchKeyword.indexOf('*') != -1 || searchKeyword.indexOf('[') != -1 ) {
			//處理萬用字元
			String stringToMatch = searchKeyword.replaceAll("[\\?\uff1f]", "\\.").replaceAll("\\*", "\\.\\*").replaceAll("\\]\\.\\*", "]*");
			try {
				searchPattern = Pattern.compile(stringToMatch, Pattern.CASE_INSENSITIVE);
			} catch (PatternSyntaxException e1) {
				// If the rewritten text is not a valid regex, it falls back to the plain substring
				// test on the raw keyword.
				searchPattern = null;
			}
		}
		
		int j = searchKeyword.length();
		String key = searchKeyword.toLowerCase(Locale.US);
		try {
			for(WebDictEntry probe : entries) {
				boolean bFound = false;
				if ( probe.name != null ) {
					if ( searchPattern != null ) {
						Matcher matcher = searchPattern.matcher(probe.name);
						bFound = matcher.find();
					} else {
						// A keyword longer than the name cannot occur in it, so the length check
						// skips the lowercase copy; the keyword was lowercased with Locale.US
						// once, above.
						bFound = ( j<=probe.name.length() && probe.name.toLowerCase(Locale.US).contains(key) );
					}
				}
				// The explanation is searched only when the name did not match, so an entry is
				// added at most once.
				if ( !bFound && probe.explain != null ) {
					if ( searchPattern != null ) {
						Matcher matcher = searchPattern.matcher(probe.explain);
						bFound = matcher.find();
					} else {
						bFound = ( j<=probe.explain.length() && probe.explain.toLowerCase(Locale.US).contains(key) );
					}
				}
				
				if ( bFound ) { //match
					list.add(probe);
				}
			}
		} catch(Exception e){}
		// Only calls made while typing ask for the match-count toast.
		if ( bIncludeToast )
			showToast( getString(R.string.match_head) + String.valueOf(list.size())+getString(R.string.match_tail), 0, Gravity.CENTER_VERTICAL );
		return list;
	}
	
	
	/**
	 * Used both for editing an existing entry (isOldItem true, fields prefilled) and for a new
	 * one; the enabled box is only offered for existing entries.
	 */
	private void showEditDialog( boolean isOldItem, final WebDictEntry websiteItem )
	{
		if( dialog != null && dialog.isShowing() )
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(isOldItem ? R.string.properties_name : R.string.new_item);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(R.string.major_name);
		layout.addView(title);
		final EditText majorNameEditText = new EditText(this);
		if ( isOldItem && websiteItem.name != null )
			majorNameEditText.setText(websiteItem.name);
		layout.addView(majorNameEditText);
		
		title = new TextView(this);
		title.setText(R.string.explain_name);
		layout.addView(title);
		final EditText explainEditText = new EditText(this);
		if ( isOldItem && websiteItem.explain != null )
			explainEditText.setText(websiteItem.explain);
		layout.addView(explainEditText);
		
		title = new TextView(this);
		title.setText(R.string.edit_web_dict_spot);
		layout.addView(title);
		final EditText spotEditText = new EditText(this);
		if ( isOldItem && websiteItem.getUrl() != null )
			spotEditText.setText(websiteItem.getUrl());
		layout.addView(spotEditText);
		
		LinearLayout line = new LinearLayout(this);
		line.setOrientation(LinearLayout.HORIZONTAL);
		title = new TextView(this);
		title.setText(R.string.edit_web_shift_pos);
		line.addView(title);
		final Button shiftPosTextView = new Button(this);
		// Shows shiftPos, which is picked through a 0–5000 pixel range picker rather than typed
		// in.
		shiftPosTextView.setText(String.valueOf(websiteItem.shiftPos));
		shiftPosTextView.setOnClickListener((View v)->{
			int currValue = 0;
			// Text that does not parse starts the picker at 0.
			try { currValue = Integer.valueOf(shiftPosTextView.getText().toString().trim());
			} catch(Exception e){}
			AppUtils.showRangePicker(this, 0, 5000, currValue, "pixel", (int newValue)-> {
				try { shiftPosTextView.setText(String.valueOf(newValue)); } catch(Exception e){}
			});
		});
		line.addView(shiftPosTextView);
		layout.addView(line);
		
		final CheckBox checkBox = new CheckBox(this);
		checkBox.setText(R.string.edit_web_enable);
		checkBox.setChecked(websiteItem.enabled);
		if ( isOldItem )
			layout.addView(checkBox);
		
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		
		//placeholder listeners; the real ones are set after show() so that the dialog is not dismissed automatically
		builder.setView(scrollView)
				.setPositiveButton(R.string.ok, (DialogInterface dialog, int id)->{})
				.setNegativeButton(R.string.cancel, (DialogInterface dialog, int id)->dialog.cancel() )
				.setNeutralButton(R.string.test, (DialogInterface dialog, int id)->{} );
		dialog = builder.create();
		dialog.show();
		//need to call .show() first before set up listeners
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((View v)->{
			int iNumber;
			String buffer = majorNameEditText.getText().toString().trim();
			if ( buffer.length() == 0 ) {
				showCenteredToast(R.string.empty_major_name, 0);
				return;
			}
			boolean bModified = false; //true 為有修改過
			final String newName = buffer;
			buffer = spotEditText.getText().toString().trim();
			if ( buffer.length() == 0 ) {
				showCenteredToast(R.string.not_text_data, 0);
				return;
			}
			if ( buffer.contains("%s") == false ) {
				showCenteredToast(R.string.edit_web_dict_spot_info, 0);
				return;
			}
			// Each field is compared with the entry and copied only if different, so bModified
			// stays false when nothing changed.
			if ( !newName.equals(websiteItem.name) ) {
				websiteItem.name = newName;
				bModified = true;
			}
			if ( !buffer.equals(websiteItem.getUrl()) ) {
				websiteItem.setUrl(buffer);
				bModified = true;
			}
			
			buffer = explainEditText.getText().toString().trim();
			if ( !buffer.equals(websiteItem.explain) ) {
				websiteItem.explain = buffer;
				bModified = true;
			}
			
			iNumber = 0;
			try {
				// Button text that does not parse counts as 0, which changes shiftPos whenever it
				// was not already 0.
				iNumber = Integer.valueOf(shiftPosTextView.getText().toString().trim());
			} catch (Exception e1) {}
			if ( iNumber != websiteItem.shiftPos ) {
				websiteItem.shiftPos = iNumber;
				bModified = true;
			}
						
			if ( checkBox.isChecked() != websiteItem.enabled ) {
				websiteItem.enabled = checkBox.isChecked();
				bModified = true;
			}
			
			if ( bModified && adapter != null ) {
				// New entries are added to both lists and scrolled into view at the end; for an
				// existing entry the change was made in place on the shared object.
				if ( !isOldItem ) {
					entries.add(websiteItem); //same as adapter data
					adapter.add( websiteItem ); //for new item
					AppUtils.ensureItemVisible(listView, adapter.getCount()-1);
				} //else adapter data will be automatically updated
				adapter.modified = true; //数据被修改过
				adapter.notifyDataSetChanged(); //for redrawing list view
			}
			
			// Closes the dialog even when nothing was changed.
			dialog.dismiss();
		});
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener((View v)->{
			String url = spotEditText.getText().toString().trim();
			if ( url.length() == 0 ) {
				showCenteredToast(R.string.not_text_data, 0);
				return;
			}
			if ( url.contains("%s") == false ) {
				showCenteredToast(R.string.edit_web_dict_spot_info, 0);
				return;
			}
			// The URL must contain "://" before the test goes on to launch it.
			if ( !url.contains("://") ) {
				Toast.makeText(this, "Not a URL. Ex. it should be http://...", Toast.LENGTH_SHORT).show();
				return;
			}
			String errMsg = "The URL incorrect.";
			try {
				Intent intent = new Intent();
				Uri uri = Uri.parse(String.format(url, "test"));
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    intent.setData(uri);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(intent);
			    return;
			} catch (ActivityNotFoundException e){
				// With no app able to take the VIEW intent, this message replaces the default one.
				errMsg = "No application found which can open the file";
			} catch (Exception e){}
			Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
		});
	}//end of showEditDialog

}
