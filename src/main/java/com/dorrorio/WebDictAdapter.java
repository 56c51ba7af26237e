package com.dorrorio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorratia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of editWebDict_activity: name, explanation and URL template, greyed when disabled, with
 * the drag handle R.id.icon in sort mode. The row carries its entry under R.id.tag_show_content.
 */
public class WebDictAdapter extends ArrayAdapter<WebDictEntry> {
	public boolean modified = false;
	private boolean showExplain = true;
	private boolean sortMode = false;
	private View.OnClickListener itemClickListener = null;

	private static class RowViews {
		ImageView icon;
		TextView name;
		ColorStateList nameColors;
		TextView explain;
		TextView url;
		ImageView handle;
	}

	public WebDictAdapter(Context context, List<WebDictEntry> items) {
		super(context, 0, new ArrayList<WebDictEntry>(items));
	}

	public void setItems(List<WebDictEntry> items) {
		setNotifyOnChange(false);
		clear();
		addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * The rows in their shown order, as a new list.
	 */
	public List<WebDictEntry> getItems() {
		List<WebDictEntry> list = new ArrayList<>(getCount());
		for (int i = 0; i < getCount(); i++)
			list.add(getItem(i));
		return list;
	}

	public void setShowExplain(boolean show, boolean refresh) {
		showExplain = show;
		if (refresh) notifyDataSetChanged();
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	public void setSortMode(boolean mode) {
		sortMode = mode;
		notifyDataSetChanged();
	}

	public boolean isSortMode() {
		return sortMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = buildRow(getContext());
		RowViews rv = (RowViews) convertView.getTag();
		WebDictEntry item = getItem(position);

		rv.name.setText(item.name);
		if (item.enabled)
			rv.name.setTextColor(rv.nameColors);
		else
			rv.name.setTextColor(Color.GRAY);
		if (showExplain && item.explain != null && item.explain.length() > 0) {
			rv.explain.setText(item.explain);
			rv.explain.setVisibility(View.VISIBLE);
		} else
			rv.explain.setVisibility(View.GONE);
		rv.url.setText(item.getUrl());
		rv.handle.setVisibility(sortMode ? View.VISIBLE : View.GONE);

		convertView.setTag(R.id.tag_show_content, item);
		convertView.setOnClickListener(sortMode ? null : itemClickListener);
		convertView.setClickable(!sortMode);
		return convertView;
	}

	private View buildRow(Context context) {
		RowViews rv = new RowViews();
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (6 * density);
		int size = (int) (32 * density);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);

		rv.icon = new ImageView(context);
		rv.icon.setImageResource(R.drawable.webitem);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.setMargins(0, 0, pad, 0);
		row.addView(rv.icon, lp);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		rv.name = new TextView(context);
		rv.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		rv.nameColors = rv.name.getTextColors();
		texts.addView(rv.name);
		rv.explain = new TextView(context);
		rv.explain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		rv.explain.setTextColor(Color.GRAY);
		texts.addView(rv.explain);
		rv.url = new TextView(context);
		rv.url.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		rv.url.setTextColor(Color.GRAY);
		rv.url.setSingleLine();
		texts.addView(rv.url);
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		rv.handle = new ImageView(context);
		rv.handle.setId(R.id.icon);
		rv.handle.setImageResource(R.drawable.sorting);
		row.addView(rv.handle, new LinearLayout.LayoutParams(size, size));

		row.setTag(rv);
		return row;
	}
}
