/*
 * Screen that lists the study session's candidate words through a WordListAdapter, with actions to
 * edit the review record, clear it, open settings and toggle fast scrolling. Before Honeycomb it
 * wires custom top-frame views (back, menu and edit/clear buttons). From Honeycomb on it uses the
 * action bar and hides that frame. The edit and clear listeners are shared between those buttons
 * and options-menu items 3 and 4. A text-to-speech engine is created in onCreate, re-registered
 * with SpeechHelper in each onResume, and shut down in onDestroy. The fast-scroll choice is
 * persisted in app preferences under "fastscroll".
 */
package com.dorratia;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.valrivel.AppUtils;
import com.valrivel.TtsSpeaker;
import com.valrivel.SpeechHelper;

public class review_history extends Activity {

	private WordListAdapter adapter=null;
	private ListView listView=null;

	/**
	 * Default text size, replaced by the "font_size" preference, with AppUtils.fontSize as the
	 * fallback.
	 */
	private float fontSize=3f;

	private TtsSpeaker helper=null;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pre-Honeycomb devices request the left icon feature before the layout is set.
        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB )
        	requestWindowFeature( Window.FEATURE_LEFT_ICON  );

        setContentView(R.layout.review_history);

        if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB )
        	getWindow().setFeatureDrawableResource( Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher );

        DictionaryManager.getInstance().initialize( this );

        SharedPreferences sp=AppUtils.getAppPrefs(this);
        if( sp!=null )
            fontSize=sp.getInt( "font_size", AppUtils.fontSize );

        helper =SpeechHelper.initEngine(this );

        // Null below Honeycomb, which routes setup into the else branch that uses the custom
        // layout views.
        ActionBar actionBar=( android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB )?null : getActionBar();

        if( actionBar!=null ){
        	actionBar.setTitle( R.string.reviewHistory );
        	actionBar.setSubtitle( R.string.app_name );
			actionBar.setDisplayHomeAsUpEnabled( true );

			// hide custom menu layout
			View topFrame=findViewById(R.id.TopFrame);
			topFrame.setVisibility(View.GONE);
		} else{
        	// Handle back button click.
        	ImageView back=(ImageView)findViewById( R.id.ivBack2Main );
        	back.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			} );

        	ImageView menu=(ImageView)findViewById(R.id.ivMenu);
        	if( menu!=null ){
        		// The menu icon is shown only when AppUtils.isBackgroundRandom is set; otherwise
        		// it is hidden.
        		if(AppUtils.isBackgroundRandom) {
					menu.setVisibility(View.VISIBLE);
					menu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openOptionsMenu();
						}
					});
				} else
					menu.setVisibility(View.GONE);
			}

			Button button =(Button)findViewById(R.id.btnEditRecord);
			if( button !=null)
				button.setOnClickListener(onEditClick);

			button =(Button)findViewById(R.id.btnClearRecord);
			if( button !=null)
				button.setOnClickListener(onClearClick);
		}

        listView=(ListView)findViewById( R.id.list );
		if( sp!=null )
			listView.setFastScrollEnabled( sp.getBoolean( "fastscroll", false ) );

		// finish() only schedules closing, so the adapter below is still built even when there are
		// no candidates.
		if( StudySession.getInstance().isCandidatesEmpty() )
			finish();
		
		adapter=new WordListAdapter(this, StudySession.getInstance().getCandidates(), fontSize );
		if(listView !=null)
			listView.setAdapter( adapter );
	}

	/**
	 * Opens the edit screen in "EditReviewRec" mode; menu item 3 also triggers it.
	 */
	View.OnClickListener onEditClick =new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent( review_history.this, edit_history_activity.class);
			i.putExtra( "mode", "EditReviewRec" );
			startActivity(i);
		}
	};

	View.OnClickListener onClearClick =new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Asks for confirmation first. OK deletes the current dictionary file and closes the
			// screen, and Cancel only dismisses the dialog.
			AlertDialog.Builder d=new AlertDialog.Builder( review_history.this );
			d.setTitle("Confirm Delete...");
			d.setMessage(getString(R.string.confirm_delete_item1) + getString(R.string.reviewHistory) + "\"?");
			d.setIcon( R.drawable.ic_eraser );
			d.setPositiveButton( R.string.ok, (dialog, i) -> {
				DictionaryManager.getInstance().deleteCurrentFile();
				finish();
			} );
			d.setNegativeButton( R.string.cancel, (dialog, i) -> dialog.cancel() );
			d.show();
		}
	};

	@SuppressLint("InlinedApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Item ids must match the cases in onMenuItemSelected: 3 edit, 4 clear, 0 settings, 2
		// fast-scroll toggle.
		MenuItem item3=menu.add( Menu.NONE, 3, Menu.NONE, getString( R.string.edit_name ) ).setIcon( R.drawable.ic_edit );
		MenuItem item4=menu.add( Menu.NONE, 4, Menu.NONE, getString( R.string.clear_record_title ) ).setIcon( R.drawable.ic_eraser );

		if( android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB ){
			item3.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.setting) );
		menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.speedscroll) );

		return true;
    }

	@Override
	public void onDestroy(){
		// Shuts the speech engine down and nulls the field so it is released once, before the
		// activity goes away.
		if(helper !=null){
			helper.shutdown();
			helper =null;
        }

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
	    }

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected( int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case 0:
				startActivity(new Intent(review_history.this, SettingActivity.class));
				return true;
			case 2:
				SharedPreferences sp=AppUtils.getAppPrefs( this );
				if( listView !=null && sp!=null ){
					// Inverts the stored flag, applies it to the list, then saves it. For example,
					// a stored false turns fast scroll on and stores true.
					boolean boo=!sp.getBoolean( "fastscroll", false );
					listView.setFastScrollEnabled( boo );
					SharedPreferences.Editor editor=sp.edit();
					editor.putBoolean( "fastscroll", boo );
					editor.apply();
				}
				return true;
			case 3:
				// The view passed in may be null, because neither listener reads its argument.
				onEditClick.onClick(findViewById(item.getItemId()));
				return true;
            case 4:
				onClearClick.onClick(findViewById(item.getItemId() ));
				return true;
            default:
				return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// Re-reads the font size in case it was changed in settings while this screen was paused.
		fontSize=AppUtils.getAppPrefs( this ).getInt( "font_size", AppUtils.fontSize );
		adapter.removeFiltered(1, true);

		// Makes this activity's engine the current one again after returning from another screen.
		SpeechHelper.setEngine(helper);
	}

	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    // On screens larger than LARGE, the shared configuration temporarily reports LARGE while
	    // the menu opens. The original layout value is then restored so the rest of the app still
	    // sees the real size.
	    if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}
}
