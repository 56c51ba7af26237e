/*
 * Shows a fixed list of category rows. Tapping a row's text or its button opens explain_activity
 * with the category key and a shortened title. The inner adapter reads the outer fields fontSize
 * and typeface each time it binds a row, so onCreate and onResume must set them before rows are
 * drawn. Row colors are loaded in onResume and changed through an options-menu dialog. Both places
 * store colors under the preference keys rowcolor0 to rowcolor3. The first visible position is
 * saved under toeic_list in onPause and scrolled back to in onCreate.
 */
package com.dorratia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import com.valrivel.ChineseConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class toeic_activity extends Activity {
	/**
	 * Binds a list of maps with keys ItemName and MapName to the row layout, one row per map, in
	 * list order.
	 */
	public class CategoryAdapter extends BaseAdapter {
		/**
		 * Shared by all rows and reassigned on every getView call, so it only describes the row
		 * currently being bound.
		 */
		private ViewHolder holder;
		private LayoutInflater inflater;
		private List<Map<String, String>> items;

		/**
		 * Index 0 is the title text color; indices 2 and 3 are the backgrounds for even and odd
		 * positions. These indices match the rowcolor0 to rowcolor3 preference keys and the dialog
		 * choices 0 to 3.
		 */
		private int[] rowColors = { 0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF,
				0xE0E3F7F7 };

		private class ViewHolder {
			TextView titleView;
			TextView infoView;
			Button button;
		}

		CategoryAdapter(Context p_Context, List<Map<String, String>> p_Items) {
			inflater = LayoutInflater.from(p_Context);
			items = p_Items;
		}

		/**
		 * Uses the two-argument fromHtml with legacy mode on Android N and later, and the
		 * one-argument form below that, so HTML tags in a title render as styled text.
		 */
		private Spanned toSpanned(String txt) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				return Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY);
			else
				return Html.fromHtml(txt);
		}

		@Override
		public int getCount() {
			// A null list is reported as empty, so the ListView draws no rows.
			return (items == null) ? 0 : items.size();
		}

		// 取出对应的资料
		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null rather than throwing; onClick checks for that null.
			if (items == null || position < 0 || position >= items.size())
				return null;

			return items.get(position);
		}

		/**
		 * The cast holds for lists from buildCategories, which only adds HashMap instances.
		 * Another Map type would throw ClassCastException here.
		 */
		@SuppressWarnings("unchecked")
		HashMap<String, String> getItemMap(int position) {
			return (HashMap<String, String>) getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id, since the category list never changes after it is built.
			return position;
		}

		/**
		 * Remembers the position it was bound with. getView sets a fresh listener every time a row
		 * is bound, so a recycled row never keeps a stale position.
		 */
		class ItemClickListener implements View.OnClickListener {
			private int position;

			ItemClickListener(int pos) {
				position = pos;
			}

			@Override
			public void onClick(View v) {
				int index = 0;
				HashMap<String, String> hashMap = null;
				HashMap<String, String> map = null;

				hashMap = getItemMap(position);
				if (hashMap == null)
					return;

				// The extra map always names toeic_explain as ItemName and passes the category
				// key, e.g. "Business", as ItemInfo.
				Intent intent = new Intent(toeic_activity.this,
						explain_activity.class);
				String title, showTitle;

				map = new HashMap<String, String>();
				map.put("ItemName", "toeic_explain");
				map.put("ItemInfo", hashMap.get("MapName"));
				// 只显示标题的前面部分
				title = hashMap.get("ItemName");
				// Cuts the title at its first space, e.g. "Travel Guide" becomes "Travel". A title
				// with no space is passed whole.
				index = title.indexOf(' ');
				if (index != -1)
					showTitle = title.substring(0, index);
				else
					showTitle = title;
				map.put("ShowTitle", showTitle);

				// HashMap is Serializable, so the map travels in the intent as a Serializable
				// extra under the key HashObject.
				intent.putExtra("HashObject", map);
				startActivity(intent);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> map;

			// Inflates and looks up the child views only for a new row; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.ItemName);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.ItemInfo);
				holder.button = (Button) convertView
						.findViewById(R.id.ItemButton);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			if (items == null)
				return convertView;

			// There is no range check here, so this relies on the ListView only asking for
			// positions below getCount.
			map = (HashMap<String, String>) items.get(position);
			if (map != null) {
				String text;
				text = map.get("ItemName");

				// 显示行的文字
				holder.titleView.setTextColor(rowColors[0]);
				holder.titleView.setText(toSpanned(text));
				// The title is drawn two units larger than the stored font size, e.g. 16 gives 18
				// scaled pixels.
				holder.titleView.setTextSize(fontSize + 2);

				if (typeface != null)
					holder.titleView.setTypeface(typeface);

				// 隐藏行的次标题
				holder.infoView.setVisibility(View.GONE);

				holder.button
						.setOnClickListener(new ItemClickListener(position));

				// The button and the text area open the same screen for this position.
				convertView.findViewById(R.id.ItemTexts).setOnClickListener(
						new ItemClickListener(position));

			}

			// 设置行的背景色
			convertView.setBackgroundColor(rowColors[(position % 2) + 2]);
			return convertView;
		}

		// 设置特定行的背景色
		void setRowColor(int nIndex, int color, boolean bNotifyUpdate) {
			rowColors[nIndex] = color;

			if (bNotifyUpdate)
				this.notifyDataSetChanged();
		}

	}

	/**
	 * Builds fourteen categories in a fixed order. ItemName is the localized text shown in the
	 * row; MapName is the key sent to explain_activity. The saved list position is an index into
	 * this order, so reordering entries shifts where a returning user lands.
	 */
	private List<Map<String, String>> buildCategories() {
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		Map<String, String> map;

		// 挂载每条记录：商业
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Business_disp));
		map.put("MapName", "Business");
		items.add(map);

		// 挂载每条记录：管理
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Management_disp));
		map.put("MapName", "Management");
		items.add(map);

		// 挂载每条记录：资金
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Finance_disp));
		map.put("MapName", "Finance");
		items.add(map);

		// 挂载每条记录：贸易
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Commerce_disp));
		map.put("MapName", "Commerce");
		items.add(map);

		// 挂载每条记录：坐班
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Office_disp));
		map.put("MapName", "Office");
		items.add(map);

		// 挂载每条记录：广告
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Advertisement_disp));
		map.put("MapName", "Advertisement");
		items.add(map);

		// 挂载每条记录：购物
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Shopping_disp));
		map.put("MapName", "Shopping");
		items.add(map);

		// 挂载每条记录：科技
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Technology_disp));
		map.put("MapName", "Technology");
		items.add(map);

		// 挂载每条记录：居所
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Housing_disp));
		map.put("MapName", "Housing");
		items.add(map);

		// 挂载每条记录：旅行
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Travel_disp));
		map.put("MapName", "Travel");
		items.add(map);

		// 挂载每条记录：饭店
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Dinning_disp));
		map.put("MapName", "Dinning");
		items.add(map);

		// 挂载每条记录：休闲
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Recreational_disp));
		map.put("MapName", "Recreational");
		items.add(map);

		// 挂载每条记录：保健
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Medicine_disp));
		map.put("MapName", "Medicine");
		items.add(map);

		// 挂载每条记录：其他
		map = new HashMap<String, String>();
		map.put("ItemName", getString(R.string.toeic_Other_disp));
		map.put("MapName", "Other");
		items.add(map);

		return items;
	}

	private CategoryAdapter adapter = null;

	private ListView listView = null;

	/**
	 * Stays at 3 only while no preferences are available; otherwise font_size replaces it.
	 */
	private float fontSize = 3; // Default font size

	private int listPosition = 0; // Place on list

	private Typeface typeface = null; // Font for app

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, which is why this comes first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // API 11 : Android 3.0 (Honeycomb)
			requestWindowFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.explain_word);

		// Below Honeycomb, the layout's own header stands in for an action bar. From Honeycomb on,
		// the action bar is used and TopFrame is hidden.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Set the left icon
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.mipmap.ic_launcher);
		}

		// 初始化成绩单
		DictionaryManager.getInstance().initialize(this);

		// If preferences are unavailable, the default font size, a null typeface and position 0
		// are kept.
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		if (prefs != null) {
			fontSize = prefs.getInt("font_size", AppUtils.fontSize);
			typeface = AppUtils.getAppTypeface(this.getApplicationContext());

			// Get previous place
			listPosition = prefs.getInt("toeic_list", 0);
			// A negative stored position is treated as the top of the list.
			if (listPosition < 0)
				listPosition = 0;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// define action bar here
			ActionBar actionBar = this.getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.toeic_title);
				actionBar.setSubtitle(R.string.app_name);

				// Show back icon to return to parent activity (to main)
				actionBar.setDisplayHomeAsUpEnabled(true);
			}

			View topFrame = findViewById(R.id.TopFrame);
			topFrame.setVisibility(View.GONE);
		} else {
			// Click on this image to return to parent activity (to main)
			ImageView imageView = findViewById(R.id.ivBack2Main);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			TextView itemName = findViewById(R.id.ItemName);
			itemName.setText(getString(R.string.toeic_title));
			AppUtils.applyTypefaceToViews(this, false, itemName);

			TextView itemInfo = findViewById(R.id.ItemInfo);
			if (itemInfo != null)
				itemInfo.setVisibility(View.GONE);
		}

		ImageView iv = findViewById(R.id.ivMenu);
		if (iv != null) {
			// Show icon only if background is setting to be random
			if (AppUtils.isBackgroundRandom) {
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openOptionsMenu();
					}
				});
			} else
				iv.setVisibility(View.GONE);
		}

		// Hide speech button
		Button button = findViewById(R.id.btnPlaySpeech);
		if (button != null)
			button.setVisibility(View.GONE);

		// Hide method button
		button = findViewById(R.id.btnDispMethod);
		if (button != null)
			button.setVisibility(View.GONE);

		// Hide test button
		button = findViewById(R.id.btnTest);
		if (button != null)
			button.setVisibility(View.GONE);

		// Hide star button
		button = findViewById(R.id.btnStar);
		if (button != null)
			button.setVisibility(View.GONE);

		listView = findViewById(R.id.list);
		listView.setFastScrollEnabled(false); // 不需要快速滚动

		// Initial adapter with categories data
		adapter = new CategoryAdapter(this, buildCategories());

		if (listView != null) {
			listView.setAdapter(adapter);

			// Scrolls back to the first visible row saved by onPause.
			AppUtils.ensureItemVisible(listView, listPosition);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The ids 0, 2 and 20 are the cases handled in onMenuItemSelected.
		menu.add(0, 0, 0, R.string.setting);
		menu.add(0, 2, 0, R.string.setbackgroudcolor);
		menu.add(0, 20, 0, R.string.readme);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Return to parent activity (to main) when user presses back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handled cases fall through to return true; unknown ids go to the superclass.
		switch (item.getItemId()) {
		case 0:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setbackgroudcolor);
			builder.setIcon(R.drawable.rowcolor);
			builder.setItems(R.array.bgcolor_ary,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// which is copied to a final local so the color callback can use it
							// after this method returns. Choices 0 to 3 are color slots; 4
							// restores the defaults.
							final int nIndex = which;
							// These defaults match both the adapter's initial rowColors and the
							// fallbacks in onResume.
							final int defaultColor[] = { 0xff000000,
									0xff1c3c1c, 0xffffffff, 0xE0E3F7F7 };
							SharedPreferences prefs = AppUtils
									.getAppPrefs(toeic_activity.this);

							if (nIndex == 4) // AUTO (Restore default colors)
							{
								SharedPreferences.Editor editor = AppUtils
										.getPrefsEditor(toeic_activity.this);
								editor.remove("rowcolor0");
								editor.remove("rowcolor1");
								editor.remove("rowcolor2");
								editor.remove("rowcolor3");
								editor.apply();

								adapter.setRowColor(0, defaultColor[0], false);
								adapter.setRowColor(1, defaultColor[1], false);
								adapter.setRowColor(2, defaultColor[2], false);
								adapter.setRowColor(3, defaultColor[3], true);
							} else // Not auto, the user set color manually
							{
								// The picker starts at the stored color for this slot, or at its
								// default if none is stored.
								int selectColor = prefs.getInt("rowcolor"
										+ nIndex, defaultColor[nIndex]);

								// Display the color picker to choose a color
								AppUtils.showColorPicker(
										toeic_activity.this,
										selectColor,
										new AppUtils.ColorCallback() {
											@Override
											public void onColorPicked(int nPickColor) {
												// Store the color selected by
												// the user
												SharedPreferences.Editor editor = AppUtils
														.getPrefsEditor(toeic_activity.this);
												// The chosen color is saved under the same rowcolorN
												// key that onResume reads, so it survives a restart.
												editor.putInt("rowcolor"
														+ nIndex, nPickColor);
												editor.apply();

												adapter.setRowColor(nIndex,
														nPickColor, true);
											}
										});
							}
						}
					});

			builder.show();
			break;

		case 20:
			String info = getString(R.string.toeic_info);

			// Convert to simple Chinese
			if (Locale.getDefault().getISO3Country().equalsIgnoreCase("CHN")) {
				ChineseConverter converter = ChineseConverter
						.create(toeic_activity.this);
				info = converter.convert(info, false);
			}

			new AlertDialog.Builder(this).setTitle(R.string.readme)
					.setMessage(info)
					.setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
			break;

		// This is the action bar's up arrow, enabled in onCreate.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}

	@Override
	public void onPause() {
		// 保存当前位置，下次直接进入
		SharedPreferences.Editor editor = AppUtils
				.getPrefsEditor(toeic_activity.this);

		// listView is assumed non-null here. The position stored is the one onCreate reads back as
		// toeic_list.
		editor.putInt("toeic_list", listView.getFirstVisiblePosition());

		editor.apply();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Settings are read again here so that changes made in SettingActivity apply on return.
		// The last setRowColor call notifies the adapter, which rebinds the rows with the new font
		// size, typeface and colors.
		SharedPreferences prefs = AppUtils.getAppPrefs(this);
		fontSize = prefs.getInt("font_size", AppUtils.fontSize);
		typeface = AppUtils.getAppTypeface(this.getApplicationContext());

		if (adapter != null) {
			adapter.setRowColor(0, prefs.getInt("rowcolor0", 0xff000000),
					false);

			adapter.setRowColor(1, prefs.getInt("rowcolor1", 0xff1c3c1c),
					false);

			adapter.setRowColor(2, prefs.getInt("rowcolor2", 0xffffffff),
					false);

			adapter.setRowColor(3, prefs.getInt("rowcolor3", 0xE0E3F7F7), true);
		}
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens whose size class is above LARGE, screenLayout is briefly replaced by
		// SCREENLAYOUT_SIZE_LARGE, so the menu opens as it would on a large screen. The full
		// original value is restored right after.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)> Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else
			super.openOptionsMenu();
	}
}
