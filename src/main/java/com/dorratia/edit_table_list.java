/*
 * Lets the user choose which page buttons to show, in what order, and set the table's channel
 * counts and font size. The caller passes the full list of button keys, which are string resource
 * ids, as "buttonKey". The saved selection is rebuilt from "show_list_index", a comma-separated
 * list of indices into that list. Rows can be dragged with TouchListView, whose drop listener
 * calls the adapter's moveItem, and checkboxes add keys to or remove them from selectedKeys.
 * Channel counts and font size are written to preferences at once. The selection and order are
 * saved only when leaving through back or home, which also returns RESULT_OK if anything changed.
 */
package com.dorratia;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrivel.TouchListView;
import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class edit_table_list extends ListActivity 
{
    /**
     * Holds the display order of keys; both selection and background color are looked up from the
     * activity's sets.
     */
    public class TableListAdapter extends BaseAdapter
    {
		private LayoutInflater inflater;
		private TableRowHolder holder;
        /**
         * A copy of the list passed in, so drag reordering never changes the caller's list.
         */
        private ArrayList<Integer> keys;
        private int[] defaultRowColors = { Color.WHITE, 0xe0e3f7f7};
        /**
         * Rows whose key is not in defaultKeys use this second color pair, which marks them apart
         * from the default buttons.
         */
        private int[] otherRowColors = { 0xe0f5d3d3, 0xe0f7e3e3};

		public TableListAdapter(Context context, ArrayList<Integer> keys)
		{
			// Cache the LayoutInflater to avoid asking for a new one each time.
			inflater = LayoutInflater.from(context);
			this.keys = new ArrayList<Integer>(keys);
		}

		/**
		 * Walks keys in display order and emits the buttonKeys index of each selected key. For
		 * example, buttonKeys [A,B,C], display order [C,A,B] and selection {C,A} give "2,0". With
		 * nothing selected it returns an empty string.
		 */
		public String getSelectedIndexList()
		{
			boolean bFirst = true;
			String selIndex = "";
			for( Integer key:keys)
			{
				if( selectedKeys.contains(key) )
				{
					if( !bFirst )
						selIndex += ",";
					bFirst = false;
					selIndex += buttonKeys.indexOf(key);
				}
			}
			return selIndex;
		}
		
		/**
		 * Only fromPos is range-checked. Because the removal shrinks the list before the insert,
		 * [A,B,C] moved from 0 to 2 becomes [B,C] and then [B,C,A].
		 */
		public void moveItem(int fromPos, int toPos)
		{
			if(keys != null && fromPos >= 0 && fromPos < keys.size())
			{
				Integer key = keys.remove(fromPos);		// old pos
				keys.add(toPos, key);
				// orderChanged lets saveSelectedIndices write the new order; settingsChanged makes
				// the activity return RESULT_OK.
				orderChanged = true;
				settingsChanged = true;
				notifyDataSetChanged();
			}
		}
		
		@Override
		public int getCount() 
		{
			if(keys == null)
				return 0;
			return keys.size();
		}

		@Override
		public Object getItem(int position) 
		{
			if( keys == null || position < 0 || position >= keys.size())
				return null;
			return keys.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if( convertView == null )
			{
				convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
				holder = new TableRowHolder();
				holder.name = (TextView)convertView.findViewById(R.id.ItemName);
				holder.info = (TextView)convertView.findViewById(R.id.ItemInfo);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.ItemCheckBox);
				holder.icon = (ImageView)convertView.findViewById((R.id.icon));
				convertView.setTag(holder);
			}
			else
			{
				holder = (TableRowHolder)convertView.getTag();
			}

			if( keys == null )
				return convertView;

			Integer key = keys.get(position);
			
			{
				// The Integer unboxes to int, so TextView treats it as a string resource id and
				// shows that string.
				holder.name.setText(key);
				holder.info.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);
				
				// change font size
				holder.name.setTextSize(fontSize+2);
				
				if(typeface != null)
				{
					holder.name.setTypeface(typeface);
				}
				
				if( holder.checkBox != null )
				{
					// The listener is detached before setting the state, so binding a recycled row
					// does not change selectedKeys.
					holder.checkBox.setOnCheckedChangeListener(null);
					boolean bChecked;
					bChecked = (selectedKeys.contains(key));
					holder.checkBox.setChecked(bChecked);
				}
				
				// The key is read again from keys by position when the box is toggled. A toggle
				// that would not change the set returns early, leaving the change flags alone.
				holder.checkBox.setOnCheckedChangeListener( (buttonView, bIsChecked) -> {
						Integer key2 = keys.get(position);
						if( bIsChecked )
						{
							if( selectedKeys.contains(key2))
								return;
							selectedKeys.add(key2);
						}
						else
						{
							if( !selectedKeys.contains(key2))
								return;
							selectedKeys.remove(key2);
						}

						// A selection change counts as an order change too, because the saved
						// index list holds only selected keys.
						orderChanged = true;
						settingsChanged = true;
					}
				);
			}
			
			int rowBkColor;
			// Default keys alternate through the default colors and all other keys through the
			// other pair, both by position parity.
			if( defaultKeys.contains(key))
				rowBkColor = defaultRowColors[position%defaultRowColors.length];
			else
				rowBkColor = otherRowColors[position%otherRowColors.length];
			
			convertView.setBackgroundColor(rowBkColor);
			
			return convertView;
		}
		
		private class TableRowHolder
		{
			TextView name;
			TextView info;
			CheckBox checkBox;
			ImageView icon;
		}
    }

	private float fontSize = 3.0f;
	/**
	 * The channel pickers below limit these to 1 to 4 vertical and 1 to 10 horizontal.
	 */
	private int verticalChannels=2, horizontalChannels=3;	// number of plane and space channels
	
	/**
	 * selectedKeys are the checked rows. defaultKeys are the keys from the saved selection, or the
	 * built-in list when nothing valid is saved, and they only choose row colors.
	 */
	private Set<Integer> selectedKeys;
	private Set<Integer> defaultKeys;
    /**
     * Positions in this list are what gets persisted, so changing its order between launches
     * changes which buttons a saved index list means.
     */
    private ArrayList<Integer> buttonKeys;
	
	private TableListAdapter adapter = null;
	private boolean orderChanged = false;
	private boolean settingsChanged = false;
	 // view for change order
	private TouchListView listView = null;
	// font size
	private TextView fontSizeLabel = null;
	/**
	 * Kept in the range 3 to 84 by the seek bar, where 3 stands for automatic.
	 */
	private int tableFontSize = 18;
	
	private Typeface typeface = null;
	
    /**
     * Called by TouchListView when a dragged row is dropped.
     */
    private TouchListView.DropListener dropListener =
        (fromPos, toPos) -> {
        	if(adapter != null)
        		adapter.moveItem(fromPos, toPos);
        };

    /**
     * Does nothing unless order or selection changed. An empty selection removes the preference,
     * so the next launch falls back to the built-in default list.
     */
    public void saveSelectedIndices()
    {
    	if(!orderChanged)
    		return;
    	
    	if( adapter != null )
    	{
    		String selIndex = adapter.getSelectedIndexList();
    		
    		SharedPreferences.Editor editor = AppUtils.getAppPrefs(this).edit();
			if( selIndex.length() > 0 )
    			editor.putString("show_list_index", selIndex);
    		else
    			editor.remove("show_list_index");    		
    	    editor.apply();
    	}
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.edit_table_list);
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
		
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    // for action bar
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			ActionBar ab = getActionBar();
			if( ab != null )
			{
				ab.setTitle(R.string.table_list);
				ab.setSubtitle(R.string.app_name);
				ab.setDisplayHomeAsUpEnabled(true);
			}
		}
		
		// get all button keys from the intent
		buttonKeys = getIntent().getIntegerArrayListExtra("buttonKey");
		// Without the key list there is nothing to edit, so the activity returns cancelled at
		// once.
		if( buttonKeys == null )
		{
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}
		
		ArrayList<Integer> viewButtons = null;

		selectedKeys = new HashSet<>();
		defaultKeys = new HashSet<>();
		
        SharedPreferences prefs = AppUtils.getAppPrefs(this);
		if(prefs != null)
		{
	    	fontSize = prefs.getInt("font_size", AppUtils.fontSize);
	    	typeface = AppUtils.getAppTypeface(this.getApplicationContext());
	    	// Uses the stored table size if there is one. Otherwise it uses the intent's float
	    	// "fontSize" truncated to int, and without that extra the text_size_info dimension in
	    	// pixels.
	    	tableFontSize = prefs.getInt("table_font_size", (int)getIntent().getFloatExtra("fontSize", getResources().getDimensionPixelSize(R.dimen.text_size_info)));

			// get selected view items
			String selIndex = prefs.getString("show_list_index", null);	// indices into the button keys
			if( selIndex != null)
			{
				viewButtons = new ArrayList<>();	// candidate
				// Each token is turned into a buttonKeys entry. Tokens that are not numbers or are
				// out of range throw and are skipped, so "2,x,0" keeps only the keys at positions
				// 2 and 0.
				for(String index:selIndex.split(","))
				{
					try
					{
						Integer index2 = buttonKeys.get(Integer.valueOf(index));
						selectedKeys.add(index2);
						defaultKeys.add(index2);
						viewButtons.add(index2);
					}
					catch(Exception e) {}					
				}
				
				// the rest of items
				if(selectedKeys.size() > 0)
				{
					// Unselected keys follow the saved ones in buttonKeys order, so every button
					// still appears in the list.
					for(Integer buttonName:buttonKeys)
					{
						if(!selectedKeys.contains(buttonName))
							viewButtons.add(buttonName);
					}
				}
				else	// no item is selected
				{
					// If no saved index was valid, the list is dropped and rebuilt below from the
					// built-in defaults.
					viewButtons = null;
				}
			}
			
			// get default text channels
	        verticalChannels = prefs.getInt("vertical_channel_cnt", 2);
	        horizontalChannels = prefs.getInt("horizon_channel_cnt", 3);
		}

		// prepare the default keys
		if( defaultKeys.size() == 0 )
		{
	        Integer[] defaultButtons = {
	        	 R.string.root_page, R.string.dictionary_page, 
	        	 R.string.logicchar_page, R.string.myclassify,
	        	 R.string.homophonic_page, R.string.my_drive,
	        	 R.string.threefivechar_page, R.string.collection_page,
	        	 R.string.prihigh_page, R.string.bookplan_page, 
	        	 R.string.high_school_cat_page, R.string.testing, R.string.vocation_high_page,
	        	 R.string.lose_word, R.string.toeic_page, R.string.translateEC,
	        	 R.string.gept_page, R.string.table_list
	        };
				
			defaultKeys = new HashSet<Integer>(Arrays.asList(defaultButtons));
    		selectedKeys = new HashSet<Integer>(defaultKeys);
	        
	        if( viewButtons == null )
	        {
	        	viewButtons = new ArrayList<Integer>();
	        	for(Integer key:buttonKeys)
	        	{
	        		if( selectedKeys.contains(key) )
	        			viewButtons.add(key);
	        	}
	        	for(Integer key:buttonKeys)
	        	{
	    			if( !selectedKeys.contains(key) )
	    				viewButtons.add(key);	        		
	        	}
	        }
		}
		
		DictionaryManager.getInstance().initialize(this);
		adapter = new TableListAdapter(this, viewButtons );
		
		// The layout's list must be a TouchListView, or this cast throws.
		listView = (TouchListView) getListView();
		setListAdapter(adapter);
		listView.setDropListener(dropListener);

		listView.setFastScrollEnabled(false);
		
		// vertical channels
		Button btnVertical = (Button)findViewById(R.id.btnVerticalValue);
		if( btnVertical != null )
		{
			btnVertical.setText(String.valueOf(verticalChannels));
			// The picker limits the value to 1 to 4. The new value is saved and shown on the
			// button straight away, not when leaving.
			btnVertical.setOnClickListener(view -> AppUtils.showRangePicker(this, 1, 4, verticalChannels, null, (value) -> {
        		verticalChannels = value;
        		((Button)view).setText(String.valueOf(value));
        		settingsChanged = true;
        		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(edit_table_list.this);
				editor.putInt("vertical_channel_cnt", value);
				editor.apply();
			}));
		}
		// horizontal channels
		Button btnHorizon = (Button)findViewById(R.id.btnHorizonValue);
		if( btnHorizon != null )
		{
			btnHorizon.setText(String.valueOf(horizontalChannels));
			// Same as the vertical picker, but with a range of 1 to 10.
			btnHorizon.setOnClickListener(view -> AppUtils.showRangePicker(this, 1, 10, horizontalChannels, null, (value) -> {
        		horizontalChannels = value;
        		((Button)view).setText(String.valueOf(value));
        		settingsChanged = true;
        		SharedPreferences.Editor editor = AppUtils.getPrefsEditor(edit_table_list.this);
				editor.putInt("horizon_channel_cnt", value);
				editor.apply();
			}));
		}
	    // bar for font size
	    SeekBar sbFontBar = (SeekBar)findViewById(R.id.seekBarFont);
	    fontSizeLabel = (TextView)findViewById(R.id.textFontSize);
	    fontSizeLabel.setText( getString(R.string.fontsize) + " (" + tableFontSize + "dp)");
	    if(typeface != null)
        {
	    	fontSizeLabel.setTypeface(typeface);
        }
	    
	    sbFontBar.incrementProgressBy(1);
	    // Progress 0 to 81 maps to sizes 3 to 84 through size = progress + 3; for example, 18 dp
	    // sits at progress 15.
	    sbFontBar.setMax(79+2);
	    sbFontBar.setProgress(this.tableFontSize-3);
	    sbFontBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()	 {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
            {
            	tableFontSize = progress+3;
            	// Progress 0 means a size of 3, which is labelled automatic.
            	if( progress == 0 )
            		fontSizeLabel.setText(getString(R.string.fontsize)+" (auto dp)");
            	else
            		fontSizeLabel.setText(getString(R.string.fontsize)+" (" + tableFontSize + "dp)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) 
            {                   
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) 
	            {                   
	            	// The secondary progress marks the last value written to preferences.
	            	seekBar.setSecondaryProgress(seekBar.getProgress());
	            	settingsChanged = true;
	            	SharedPreferences.Editor editor = AppUtils.getPrefsEditor(getApplicationContext());
            		// A size of 3 removes the preference, so the next launch falls back to the
            		// intent value or the dimension default.
            		if( tableFontSize > 3 )
            			editor.putInt("table_font_size", tableFontSize);
	            	else
	            		editor.remove("table_font_size");
	    	        editor.apply();
            	}
            });
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back saves the selection first and then returns RESULT_OK only if some setting
				// changed.
				saveSelectedIndices();
				setResult(settingsChanged ? RESULT_OK : RESULT_CANCELED, null);
				finish();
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
	        	// The action-bar home button follows the same save-and-return path as back.
	        	saveSelectedIndices();
	        	setResult(settingsChanged ? RESULT_OK : RESULT_CANCELED, null);
	        	finish();
	        	return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		DictionaryManager.getInstance().setContext(this);
		
        SharedPreferences prefs = AppUtils.getAppPrefs(edit_table_list.this);
		// Picks up a font size changed elsewhere; invalidateViews below redraws the rows with it.
		this.fontSize = prefs.getInt("font_size", AppUtils.fontSize);
		
		if(adapter != null && listView != null )
		{
			// measure the first row to get the item height for dragging
			View view0 = adapter.getView(0, null, listView);
			if( view0 != null )
			{
				view0.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
	                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				listView.setItemHeight(view0.getMeasuredHeight());
			}
			listView.invalidateViews();
		}
	}

	// open the menu with a large screen layout on screens bigger than large
	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		int orgLayout = config.screenLayout;
		
		// On screens larger than LARGE, the configuration briefly reports LARGE so the options
		// menu opens in that layout, and the original value is restored right after.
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
