/*
 * Shows the study session's candidate entries as a checkable list and lets the user set or clear
 * one flag on each entry. An intent extra "mode" of "EditWrongRec" picks between two modes. In
 * review mode, taps and checkboxes write "Pk" as "1" or "0". Otherwise they add or remove "Ne".
 * The flags are written straight into the DictionaryManager entry maps, and prefsChanged or
 * wrongRecChanged records which kind of edit happened. onStop reads those flags to run either
 * exportWordList or saveScoreRecord, then clears them. Select-all comes from an action-bar
 * checkbox on API 11 and later, or from a checkbox in the layout on older devices.
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valrivel.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns the mode and dirty flags that the inner adapter reads and sets, so the adapter can only
 * exist inside an instance of this activity.
 */
public class edit_history_activity extends Activity 
{
    /**
     * Row state lives in the DictionaryManager entry maps, not in the adapter, so each redraw reads it
     * back from those maps.
     */
    public class HistoryAdapter extends BaseAdapter
    {
        /**
         * The list reference is kept exactly as passed in, with no copy made, so the adapter sees
         * whatever the caller's list holds at each redraw.
         */
        private List<String> items;
		private LayoutInflater inflater;
		/**
		 * One field shared by all rows, and every getView call reassigns it before using it, so
		 * its value only means something during that call.
		 */
		private RowHolder holder;
		/**
		 * Rows alternate between these two backgrounds, picked by position modulo the array
		 * length.
		 */
		private int[] rowColors = { Color.WHITE, 0xe0e3f7f7};

		
		public HistoryAdapter(Context context, List<String> items)
		{
			// Cache the LayoutInflater to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		// convert the HTML text into styled text for a TextView
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
		private Spanned toSpanned(String string) 
        {
        	// From Android N, fromHtml takes a flags argument; older releases only have the
        	// single-argument form, which is deprecated on newer ones.
        	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        		return Html.fromHtml(string, Html.FROM_HTML_MODE_LEGACY);
        	else
        		return Html.fromHtml(string);
        }
		
		/**
		 * Returns null for an out-of-range position or when DictionaryManager has no entry for the key.
		 */
		protected HashMap<String,String> getItemMap(int position)
		{
			// getItem returns null when the position is out of range, which skips the dictionary
			// lookup.
			String key = (String)getItem(position);
			HashMap<String,String> map = null;
			if(key != null)
			{
				// The entry is cast to HashMap, so an entry stored as any other Map type would
				// throw ClassCastException here.
				map = (HashMap<String,String>)DictionaryManager.getInstance().getEntry(key);
			}
			
			return map;
		}
		
		/**
		 * Applies the current mode's flag to every key in the list. Keys with no dictionary entry
		 * are skipped, but the dirty flag is still set, even when the list is empty.
		 */
		public void setAllChecked(boolean bChecked) 
		{
			for(String key : items)
			{
				Map<String,String> map = DictionaryManager.getInstance().getEntry(key);
			if(map != null)
			{
				if( reviewMode )
				{
					map.put("Pk", (bChecked ? "1" : "0"));
				}
				else if(!bChecked)
				{
					map.remove("Ne");
				}
				else
				{
					map.put("Ne", "1");
				}
			}
			}
			// Each mode sets only its own dirty flag, which decides which save onStop performs.
			if( reviewMode )
			{
				prefsChanged = true;
			}
			else
			{
				wrongRecChanged = true;
			}
			
			// Needed so the visible checkboxes pick up the new values from the maps.
			notifyDataSetChanged();
		}		
		
		@Override
		public int getCount() 
		{
			if(items == null)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			if( items == null || position < 0 || position >= items.size())
				return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// The mode is copied when the row is bound, so the checkbox listener below acts on
			// that mode rather than reading the field later.
			final boolean bReviewHistory = reviewMode;			
			
			// A new row gets its child views found once and stored in the tag; a recycled row
			// reads them back from the tag.
			if( convertView == null )
			{
				convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
				holder = new RowHolder();
				holder.table = (TableLayout)convertView.findViewById(R.id.ItemTexts);
				holder.name = (TextView)convertView.findViewById(R.id.ItemName);
				holder.info = (TextView)convertView.findViewById(R.id.ItemInfo);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.ItemCheckBox);
				convertView.setTag(holder);
			}
			else
			{
				holder = (RowHolder)convertView.getTag();
			}

			if( items == null )
				return convertView;

			HashMap<String,String> map = getItemMap(position);
			if(map != null)
			{
				String nameString = map.get("ItemName");
				AppUtils.stripHtmlTags(nameString);
				String infoString = map.get("ItemInfo");
				// htmlTagsToFont rewrites the stored markup before it is converted to styled text.
				holder.name.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(nameString)));
				holder.info.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(infoString)));
				holder.name.setVisibility( View.VISIBLE );
				holder.info.setVisibility( View.VISIBLE );
				
				// change font size
				holder.name.setTextSize(fontSize+2);
				holder.info.setTextSize(fontSize);
				
				if(typeface != null)
				{
					holder.name.setTypeface(typeface);
					holder.info.setTypeface(typeface);
				}
				// A new listener is bound to the current position each time, because a recycled
				// row may have shown a different position before.
				holder.table.setOnClickListener(new RowClickListener(position));
				
				if( holder.checkBox != null )
				{
					// The old listener is removed first so that setChecked below does not fire a
					// recycled row's listener and write this state into some other entry.
					holder.checkBox.setOnCheckedChangeListener(null);
					boolean bChecked;
					if( bReviewHistory )
						bChecked = (map.containsKey("Pk") && map.get("Pk").charAt(0)=='1');
					else
						bChecked = map.containsKey("Ne");
					holder.checkBox.setChecked(bChecked);
				}
				
				// The entry map is looked up again by position when the box is toggled, not
				// captured at bind time.
				holder.checkBox.setOnCheckedChangeListener( (buttonView, bIsChecked) -> {
						HashMap<String,String> map2 = getItemMap(position);
						if(map2 != null)
						{
							// for prior record, just set 1/0; for wrong record, set and remove
							if( bReviewHistory )
							{
								if( bIsChecked )
									map2.put("Pk", "1");
								else
									map2.put("Pk", "0");
								
								prefsChanged = true;
							}
							else if(bIsChecked)
							{
								map2.put("Ne", "1");
							}
							else
							{
								map2.remove("Ne");
							}

							// Review mode already set prefsChanged above, so only the other mode
							// needs its flag set here.
							if( !bReviewHistory )
								wrongRecChanged = true;
						}
					}
				);
				
			}
			
			// For example, position 3 gives 3 % 2 = 1, the second color.
			convertView.setBackgroundColor(rowColors[position%rowColors.length]);
			
			return convertView;
		}
		
		/**
		 * Tapping a row's text area toggles the same flag as its checkbox. Unlike the checkbox
		 * path, it must redraw afterwards, because the checkbox has not changed by itself.
		 */
		class RowClickListener implements View.OnClickListener
		{
			private int position;
			
			RowClickListener(int pos)
			{
				this.position = pos;
			}
			
			@Override
			public void onClick(View src)
			{
				HashMap<String,String> map = getItemMap(position);
				if(map != null)
				{
					// for prior record, just set 1/0; for wrong record, set and remove
					if( reviewMode )
					{
						// Flips the stored value: "1" becomes "0", and "0" or a missing key
						// becomes "1".
						boolean bChecked = (map.containsKey("Pk") && map.get("Pk").charAt(0)=='1');
						map.put("Pk", (bChecked ? "0" : "1"));
						prefsChanged = true;
					}
					else if( map.containsKey("Ne") )
					{
						map.remove("Ne");
					}
					else
					{
						map.put("Ne", "1");
					}
					
					if( !reviewMode )
						wrongRecChanged = true;
					
					notifyDataSetChanged();	// to redraw selection in ListView
				}
			}
		}
		
		private class RowHolder
		{
			TableLayout table;
			TextView name;
			TextView info;
			CheckBox checkBox;
		}
    }

	/**
	 * Only a starting value; onCreate and onResume replace it with the "font_size" preference.
	 */
	private float fontSize = 3.0f;
	private Typeface typeface = null;
	private HistoryAdapter adapter = null;
	
	/**
	 * Set to false in onCreate when launched with mode "EditWrongRec"; the adapter reads it on
	 * every bind and click.
	 */
	private boolean reviewMode = true;		// review records or wrong records 
	/**
	 * Set by the adapter and consumed by onStop, which saves and then clears both flags.
	 */
	private boolean prefsChanged = false;
	private boolean wrongRecChanged = false;
	
	/**
	 * Used by both the legacy layout checkbox and the action-bar checkbox, so both select-all
	 * controls behave the same.
	 */
	CompoundButton.OnCheckedChangeListener selectAllListener =( (buttonView, isChecked) -> {
		if(adapter != null)
			adapter.setAllChecked(isChecked);
		});
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Cancelled is the default result, returned with the launching intent.
		setResult(RESULT_CANCELED, getIntent());
		
		// Android requires a window feature to be requested before setContentView, so the
		// left-icon request comes before it and the icon drawable is set after.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.edit_history);
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
		
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
		// The dictionary must be ready before onStart builds the adapter, which reads entries from
		// it.
		DictionaryManager.getInstance().initialize(this);
		
		String mode = getIntent().getStringExtra("mode");
		if(mode != null && mode.equals("EditWrongRec"))
			reviewMode = false;
		
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		if(prefs != null)
		{
			// Falls back to AppUtils.fontSize when no "font_size" preference is stored.
			fontSize = prefs.getInt("font_size", AppUtils.fontSize);
			typeface = AppUtils.getAppTypeface(getApplicationContext());
		}
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			ActionBar ab = getActionBar();
			if( ab != null )
			{
				if( reviewMode )
				{
					ab.setTitle(R.string.edit_name);
					ab.setSubtitle(R.string.reviewHistory);
				}
				else
				{
					ab.setTitle(R.string.clear_selwrongrec);
					ab.setSubtitle(R.string.lose_word);
				}
				ab.setDisplayHomeAsUpEnabled(true);
			}
			// With an action bar, the title and select-all live there, so the layout's own title
			// frame is hidden.
			findViewById(R.id.TopFrame1).setVisibility(View.GONE);
		}
		else
		{
			// compatible implementation - main title bar and select all 
			TextView tv = (TextView) findViewById(R.id.ItemTitle);
			if( !reviewMode )
			{
				tv.setText(R.string.clear_selwrongrec);
			}
			ImageView iv = (ImageView)findViewById(R.id.ivBack2Main);
			// The back image in the legacy title bar just finishes the activity; onStop still
			// saves any pending changes.
			iv.setOnClickListener(view -> finish());		
			CheckBox checkbox = (CheckBox) findViewById(R.id.btnSelectAll);
			checkbox.setOnCheckedChangeListener(selectAllListener);
		}
	}
	
	// select all check box and setting item
	@Override
	@SuppressLint("InlinedApi")
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		// On API 11 and later, select-all is a checkbox placed as the action view of menu item 2.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			CheckBox checkboxAll = new CheckBox(this);
			checkboxAll.setOnCheckedChangeListener(selectAllListener);
			checkboxAll.setGravity(Gravity.CENTER);
			checkboxAll.setText(R.string.selectall);
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
			{
				checkboxAll.setTextColor(Color.WHITE);
			}
			MenuItem menuItemAll = menu.add(0, 2, 0, R.string.selectall);
		   	menuItemAll.setActionView(checkboxAll).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT );		// require API 11
		}
		// Item id 0 is the one onMenuItemSelected routes to SettingActivity.
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.setting));
		return true;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Runs again on every start; the adapter, though, is built only on the first start, so
		// later starts keep the same candidate list reference.
		DictionaryManager.getInstance().initialize(this);
		
		if(adapter == null )
		{
			ListView listView = (ListView) findViewById(R.id.list6);
			listView.setFastScrollEnabled(false);
			adapter = new HistoryAdapter(this, StudySession.getInstance().getCandidates() );
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back only finishes the activity; the result stays cancelled, and saving happens
				// in onStop.
				this.finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) 
		{
	        case android.R.id.home:		// for action bar
	        	finish();
	        	return true;
			case 0:		// go to Setting
				Intent preferencesActivity = new Intent(this, SettingActivity.class);
				startActivity(preferencesActivity);
				return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		super.onResume();
		// Gives the shared DictionaryManager this activity as its current context on each resume.
		DictionaryManager.getInstance().setContext(this);
		
        SharedPreferences prefs = AppUtils.getAppPrefs(this);
    	// Reloads the font size so a change made in SettingActivity shows up when returning; the
    	// redraw below applies it.
    	fontSize = prefs.getInt("font_size", AppUtils.fontSize);
		
		if(adapter != null)
			adapter.notifyDataSetChanged();
	
		// set background gradient again
		try
		{
			// Any exception, for example a layout without this container, is printed and the
			// gradient is skipped.
			View drivecontainer = findViewById(R.id.drivecontainer);
			GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xffffdb9d, 0xff38c3fe});
			grad.setCornerRadius(0f);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				drivecontainer.setBackground(grad);
			else
				drivecontainer.setBackgroundDrawable(grad);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() 
	{
		// Writes back only what changed: review edits export the candidate list in the current
		// mode, and the other mode's edits save the score record.
		if(prefsChanged)
			DictionaryManager.getInstance().exportWordList(StudySession.getInstance().getCandidates(), reviewMode);
		if(wrongRecChanged)
			DictionaryManager.getInstance().saveScoreRecord();
		
		// Clearing the flags stops a later stop from saving again unless new edits happen.
		wrongRecChanged = false;
		prefsChanged = false;
		super.onStop();
	}
	
	// open the menu with a large screen layout on screens bigger than large
	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		int orgLayout = config.screenLayout;
		
		// On screens larger than LARGE, the configuration briefly reports LARGE so the menu opens
		// in the large layout, and the original value is restored right after.
		if( (orgLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE )
        { 
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
			config.screenLayout = orgLayout;	
        }
		else
		{
			super.openOptionsMenu();
		}
	}	
}
