/*
 * Shows a list of the dictionary entries that carry an "Lg" key, and each row opens the
 * explanation screen for its word. onCreate reads the app preferences and sets up the window
 * chrome. onStart builds the adapter once from loadItems and scrolls to the saved row. onResume
 * reapplies the font size and row colors, and onPause saves the first visible row. The inner
 * adapter reads the activity's fontSize and typeface fields directly, and the color menu writes
 * both the preferences and the adapter's color array, so the two stay in step.
 */
package com.dorratia;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrivel.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class logical_list_activity  extends Activity {

	/**
	 * Built only once, in onStart, and kept across stop and start, so the list is not rebuilt on
	 * every return to this screen. It stays null before onStart runs.
	 */
	private ItemAdapter adapter = null;
	private ListView listView = null;
	/**
	 * Overwritten from the "font_size" preference. Row names are drawn at this size plus 2 and row
	 * descriptions at this size.
	 */
	private float fontSize = 3.0f;
	/**
	 * First visible row index read from the "logical_list" preference, used once when the adapter
	 * is first attached.
	 */
	private int listPosition = 0;
	/**
	 * When null, rows keep the typeface given by the row layout.
	 */
	private Typeface typeface = null;

	// 設置表格內容
	private List<Map<String, String>> loadItems() {
		// 取出字典中含有 "Lg" 項目的單字
		Map<String, Map<String, String>> dictionary = DictionaryManager.getInstance().getDictionary();
		// A null result reaches the adapter, whose getCount then reports 0, so the list shows
		// empty instead of failing.
		if (dictionary == null) return null;

		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		// Rows appear in whatever order the dictionary map iterates. No sorting is done here.
		Iterator<Map.Entry<String, Map<String, String>>> it = dictionary.entrySet().iterator();
		while(it.hasNext()) {
		    Map.Entry<String, Map<String, String>> pair = it.next();
		    Map<String, String> word = pair.getValue();
			if (word == null) continue;

			// Only the presence of the "Lg" key is tested. Its value is never read.
			if (!word.containsKey("Lg")) continue;
		    items.add(word);
		}
		return items;
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Before Honeycomb there is no action bar, so a left title icon is requested instead.
		// Window features must be requested before setContentView.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}

		// 設置顯示畫面的內容
		setContentView(R.layout.explain_word);

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// The icon drawable can only be set once the content view exists, which is why this
			// second version check comes after setContentView.
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
		}

		// Loads the dictionary before anything reads it. onStart calls initialize again on each
		// start.
		DictionaryManager.getInstance().initialize(this);
		SharedPreferences sp = AppUtils.getAppPrefs(logical_list_activity.this);
		if (sp != null) {
			fontSize = sp.getInt("font_size", AppUtils.fontSize);
			typeface = AppUtils.getAppTypeface(getApplicationContext());
			listPosition = sp.getInt("logical_list", 0);
			// A stored negative position is clamped to 0 so that the later scroll targets a real
			// row.
			if (listPosition < 0) listPosition = 0;
		}

		//--------------------------------------------------------------------------
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = this.getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.logicchar_title);
				actionBar.setSubtitle(R.string.logicchar_info);
				actionBar.setDisplayHomeAsUpEnabled(true);				//轉向上一頁
			}

			// The action bar already shows the title and subtitle, so the layout's own title frame
			// is hidden.
			findViewById(R.id.TopFrame).setVisibility(View.GONE);
		} else {
			TextView tv = (TextView) findViewById(R.id.ItemName);
			tv.setText(getString(R.string.logicchar_title));
			if (typeface != null) tv.setTypeface(typeface);

			tv = (TextView) findViewById(R.id.ItemInfo);
			if (tv != null) {
				tv.setText(getString(R.string.logicchar_info));
				if (typeface != null) tv.setTypeface(typeface);
			}
		}

		ImageView iv = (ImageView) findViewById(R.id.ivMenu);
		if (iv != null) {
			// The in-layout menu icon is shown only when AppUtils.isBackgroundRandom is set. It
			// opens the options menu through the override below.
			if (AppUtils.isBackgroundRandom) {
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new ImageView.OnClickListener() {
					@Override
					public void onClick(View v) {
						//透過 openOptionsMenu() 開啟 Option 選單
						openOptionsMenu();
					}
				});
			} else {
				iv.setVisibility(View.GONE);
			}
		}

		// There is no null check here, so the layout must contain ivBack2Main.
		iv = (ImageView) findViewById(R.id.ivBack2Main);
		iv.setOnClickListener(new ImageView.OnClickListener () {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The shared explain_word layout carries word-view buttons that this list does not use, so
		// each one found is hidden.
		Button button = (Button)findViewById(R.id.btnPlaySpeech);
		if (button != null) button.setVisibility(View.GONE);

		button = (Button)findViewById(R.id.btnDispMethod);
		if (button != null) button.setVisibility(View.GONE);

		button = (Button)findViewById(R.id.btnTest);
		if (button != null) button.setVisibility(View.GONE);

		button = (Button)findViewById(R.id.btnStar);
		if (button != null) button.setVisibility(View.GONE);

		//--------------------------------------------------------------------------
		// 顯示單字列表
		listView = (ListView)findViewById(R.id.list);
		// Restores the fast-scroll state that menu item 2 toggles and stores.
		if (sp != null) listView.setFastScrollEnabled(sp.getBoolean("fastscroll", false));
	}

	// onCreateOptionsMenu 只會在 Menu 元件第一次建立時被呼叫
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Ids 0, 2 and 3 are matched in onMenuItemSelected. No item uses id 1.
		menu.add(0, 0, 0, this.getString(R.string.setting));
		menu.add(0, 2, 0, this.getString(R.string.speedscroll));
		menu.add(0,3, 0, this.getString(R.string.setbackgroudcolor));

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** 按下後退，關閉此 Activity */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed: the activity finishes and true is returned, so super never
		// sees that key.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:{                                                     //按下後退鍵
				finish();   //結束此 Activity
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 出現選單: 選項被點選時觸發 (此方法會在任何選項選單項目被點選時觸發)
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// 依據itemId來判斷使用者點選哪一個item
		switch (item.getItemId()) {
			case 0: {                                                               // 1st Menu Item (系統設定)
				startActivity(new Intent(logical_list_activity.this, SettingActivity.class));                   //轉入系統設定頁
			}
			return true;

			case 3: {
				// 設定列表背景顏色： 建立選擇功能
				android.app.AlertDialog.Builder alb = new android.app.AlertDialog.Builder(logical_list_activity.this);
				alb.setTitle(R.string.setbackgroudcolor);
				alb.setIcon(R.drawable.rowcolor);
				alb.setItems(R.array.bgcolor_ary, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int position) {
						dlg.dismiss();
						SharedPreferences sp = AppUtils.getAppPrefs(logical_list_activity.this);
						// Defaults indexed as in the adapter's rowColors: 0 is name text, 1 is
						// info text, 2 is the even-row background, 3 is the odd-row background.
						// Positions 0 to 3 pick the color to edit, and position 4 resets all four.
						int newcolors[] = {Color.BLACK, 0xFF1C3C1C, Color.WHITE, 0xE0E3F7F7};
						if (position == 4) { // reset to default
							SharedPreferences.Editor PE = AppUtils.getPrefsEditor(logical_list_activity.this);
							PE.remove("rowcolor0");
							PE.remove("rowcolor1");
							PE.remove("rowcolor2");
							PE.remove("rowcolor3");
							PE.apply();

							// Only the last call passes true, so the list is redrawn once instead
							// of four times.
							adapter.setRowColor(0, newcolors[0], false);
							adapter.setRowColor(1, newcolors[1], false);
							adapter.setRowColor(2, newcolors[2], false);
							adapter.setRowColor(3, newcolors[3], true);
						} else {
							// The picker starts from the stored color, or from the default when
							// none is stored. For example, position 2 reads "rowcolor2" and falls
							// back to Color.WHITE.
							int rc = sp.getInt("rowcolor" + Integer.toString(position), newcolors[position]);
							// The chosen color is saved under the same key before it is pushed to
							// the adapter, so onResume reapplies it later.
							AppUtils.showColorPicker(logical_list_activity.this, rc, color -> {
								SharedPreferences.Editor PE = AppUtils.getPrefsEditor(logical_list_activity.this);
								PE.putInt("rowcolor" + Integer.toString(position), color);
								PE.apply();

								adapter.setRowColor(position, color, true);
							});
						}
					}
				});
				alb.show();
			}
			return true;

			case 2: {
				SharedPreferences sp = AppUtils.getAppPrefs(logical_list_activity.this);
				if (listView != null && sp != null) {
					// Toggles the setting: the stored flag is read, inverted, applied to the list
					// and written back. A missing flag counts as false, so the first toggle turns
					// fast scroll on.
					boolean marked = sp.getBoolean("fastscroll", false);
					listView.setFastScrollEnabled(!marked);
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("fastscroll", !marked);
					editor.apply();
				}
			}
			return true;

			// Sent by the action bar's up arrow, which was enabled in onCreate.
			case android.R.id.home: {
				finish();                                                   //結束此 Activity
			}
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onPause() {
		// 記錄列表目前的位置
		SharedPreferences.Editor PE = AppUtils.getPrefsEditor(logical_list_activity.this);
		// Saves the top visible row so that the next onCreate can restore it through listPosition.
		PE.putInt("logical_list", listView.getFirstVisiblePosition());
		PE.apply();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Points the dictionary manager at this activity each time it returns to the front.
		DictionaryManager.getInstance().setContext(this);							//設定 Context
		SharedPreferences sp = AppUtils.getAppPrefs(logical_list_activity.this);
		// A changed font size shows up on screen because the setRowColor call for index 3 below
		// passes true and redraws the rows. Without an adapter, the new size is only stored.
		fontSize = sp.getInt("font_size", AppUtils.fontSize);
		if (adapter != null) {
			adapter.setRowColor(0, sp.getInt("rowcolor0", Color.BLACK), false);
			adapter.setRowColor(1, sp.getInt("rowcolor1", 0xFF1C3C1C), false);
			adapter.setRowColor(2, sp.getInt("rowcolor2", Color.WHITE), false);
			adapter.setRowColor(3, sp.getInt("rowcolor3", 0xE0E3F7F7), true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		DictionaryManager.getInstance().initialize(this);
		// 尚未建立 Adapter 時才建立
		if (adapter == null) {
			// 設定 ListView's adapter 來啟始化內容 (ItemAdapter object 的 getView() 方法來被呼叫, 用來建立 作捲動取得 item 資料的顯示 view)
			adapter = new ItemAdapter(this, loadItems());
			// Scrolls to the saved row only when the adapter is first built, so a restart keeps
			// the current scroll instead of jumping back.
			if (listView != null) {
				listView.setAdapter(adapter);
				AppUtils.ensureItemVisible(listView, listPosition);
			}
		}
	}

	// 在超大螢幕上暫時以大螢幕設定開啟選單
	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// Only the extra-large size bucket passes this test. For it, the configuration is set to
		// the large size while the menu opens and then restored, so later readers of the
		// configuration see the real value.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		// 宣告 ItemAdapter 中使用到的變數
		private ViewHolder holder = null;
		private List<Map<String, String>> items = null;
		/**
		 * Index 0 colors the name text, 1 the info text, and 2 and 3 the backgrounds of
		 * alternating rows.
		 */
		private int[] rowColors = {Color.BLACK, 0xFF1C3C1C, Color.WHITE, 0xE0E3F7F7};

		// Class Constructor
		public ItemAdapter(Context context, List<Map<String, String>> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;                                                     // 引用外部的字串內容
		}

		@SuppressWarnings("deprecation")
		private Spanned toSpanned(String htmlInfo) {
			// From Android N on, the two-argument fromHtml is used with legacy mode. Older
			// versions only have the one-argument form.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				return Html.fromHtml(htmlInfo, Html.FROM_HTML_MODE_LEGACY);
			} else{
				return Html.fromHtml(htmlInfo);
			}
		}

		protected HashMap<String, String> getItemMap(int position) {
			// The cast assumes that every stored item is a HashMap.
			return (HashMap<String, String>)getItem(position);
		}

		public void setRowColor(int idx, int color, boolean refresh_list) {
			// idx must be 0 to 3, the size of rowColors. Pass false for all calls but the last in
			// a batch to avoid repeated redraws.
			rowColors[idx] = color;
			if (refresh_list) notifyDataSetChanged();
		}

		// 設定表格內容大小 (內容之 Array List 中的元素數目)
		@Override
		public int getCount() {
			return (items == null ? 0 : items.size());
		}

		// 根據 ListView 中設定的位置取得對應的元素
		@Override
		public Object getItem(int position) {
			// Out-of-range positions or a missing list give null instead of throwing.
			if (items == null || position < 0 || position >= items.size()) return null;

			return items.get(position);
		}

		// 取得表格內容左方編號 (這裡直接給定為第幾個item)
		// 使用位置當作 id, 這樣便能在傳遞每個 item 時, 即能依照 id 取出對應的 item 資訊
		@Override
		public long getItemId(int position) {
			return position;
		}

		// 取得該 row 內容 (View 的內容主要是從設定的 XML layout 取得)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated only when there is none to recycle. Its child views are
			// then cached in a ViewHolder on the view's tag so that recycled rows skip
			// findViewById.
			if (convertView == null) {
				// 指定 row layout XML 檔
				convertView = inflater.inflate(R.layout.row, parent, false);    // 之後再使用 inflater object 建立 row view

				// 新建一個 holder 來存放選項所需的變數與 GUI 元件
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.ItemName);
				holder.infoView = (TextView) convertView.findViewById(R.id.ItemInfo);
				holder.button = (Button) convertView.findViewById(R.id.ItemButton);
				convertView.setTag(holder);                                                 // 將 holder 物件儲存入選項的 tag 標籤中
			} else {
				// 搜尋 convertView 的 tag 來取出 holder 物件
				holder = (ViewHolder) convertView.getTag();                         		// 直接由 convertView 找回 holder 物件來顯示內容
			}

			// With no list, the row is returned without filling in any content.
			if (items == null) return convertView;

			// The cast assumes each entry is a HashMap.
			HashMap<String, String> item = (HashMap<String, String>) items.get(position);
			if(item != null) {
				// 選項名稱
				String name = item.get("ItemName");                                     // 取出字串陣列中對應位置的字串
				// 選項說明
				String info = item.get("ItemInfo");                                     // 取出字串陣列中對應位置的字串

				holder.nameView.setTextColor(rowColors[0]);
				// 透過 holder 元件來做內容顯示變更
				holder.nameView.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(name)));
				holder.infoView.setTextColor(rowColors[1]);
				holder.infoView.setText(toSpanned(DictionaryManager.getInstance().htmlTagsToFont(info)));

				// The name is drawn two units larger than the info text. For example, a fontSize
				// of 18 gives 20 and 18.
				holder.nameView.setTextSize(fontSize + 2);
				holder.infoView.setTextSize(fontSize);
				if (typeface != null) {
					holder.nameView.setTypeface(typeface);
					holder.infoView.setTypeface(typeface);
				}
				// A new listener is made on every bind, so a recycled row always carries the
				// position of the item it now shows.
				holder.button.setOnClickListener(new ItemClickListener(position));
				// 將點擊監聽器綁定到 item
				convertView.findViewById(R.id.ItemTexts).setOnClickListener(new ItemClickListener(position));
			}
			// Backgrounds alternate by position: row 0 uses rowColors[2], row 1 uses rowColors[3],
			// row 2 uses rowColors[2] again, and so on.
			convertView.setBackgroundColor(rowColors[2+position%2]);

			return convertView;
		}

		// ViewHolder 存放 object 所包含的項目:
		// 選項名稱 (GUI 中文字顯示元件)
		// 選項說明 (GUI 中文字顯示元件)
		// 選項按鈕
		private class ViewHolder {
			TextView nameView;
			TextView infoView;
			Button button;
		}

		// ItemClickListener: 當使用者點選選項時要進行的動作
		class ItemClickListener implements View.OnClickListener {
			/**
			 * Position in the adapter captured when the row was bound.
			 */
			private int position;

			ItemClickListener(int pos) {
				position = pos;
			}

			// 開啟說明畫面
			@Override
			public void onClick(View v) {
				// The word's HTML tags are stripped before it is sent. The receiver gets
				// "LogicWord" as ItemName and the plain word as ItemInfo.
				String item = getItemMap(position).get("ItemName");
				item = AppUtils.stripHtmlTags(item);
				Intent explainWinIntent = new Intent(logical_list_activity.this, explain_activity.class);

				HashMap<String, String> bundleObject = new HashMap<String, String>();
				bundleObject.put("ItemName", "LogicWord");
				bundleObject.put("ItemInfo", item);

				// HashMap is Serializable, so the map travels as a serializable extra under
				// "HashObject".
				explainWinIntent.putExtra("HashObject", bundleObject);	// 傳遞字串資料到 explanation Activity
				startActivity(explainWinIntent);
			}
		}
	}
}
