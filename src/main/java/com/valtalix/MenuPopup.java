package com.valtalix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Options menu shown next to an anchor view. Items are listed by group id, then by order, then
 * in the order they were added, with a line between groups. A click dismisses the popup (unless
 * the item keeps it open) and passes the item id to the listener.
 */
public class MenuPopup extends BasePopup {
	public interface OnItemClickListener {
		void onItemClick(MenuPopup popup, int itemId);
	}

	private static class Row {
		Item item;
		int groupId;
		int order;
		boolean keepOpen;
	}

	// 0 lists the items side by side, 1 one under another.
	private final int orientation;
	private final ArrayList<Row> rows = new ArrayList<>();
	private OnItemClickListener listener;
	// Animation side passed to showNear; 4 picks it from where the anchor sits.
	private int position = 4;

	public MenuPopup(Context context, int orientation) {
		super(context);
		this.orientation = orientation;
	}

	public void addItem(int groupId, int itemId, int order, String title) {
		addRow(groupId, itemId, order, title, null, false);
	}

	public void addItem(int groupId, int itemId, int order, int titleRes) {
		addRow(groupId, itemId, order, context.getString(titleRes), null, false);
	}

	public void addItem(int itemId, int titleRes) {
		addRow(0, itemId, 0, context.getString(titleRes), null, false);
	}

	/**
	 * An item with an icon. With keepOpen the popup stays open after a click, e.g. for zoom steps.
	 */
	public void addItem(int itemId, int titleRes, int iconRes, boolean keepOpen) {
		addRow(0, itemId, 0, context.getString(titleRes), context.getDrawable(iconRes), keepOpen);
	}

	private void addRow(int groupId, int itemId, int order, String title, Drawable icon, boolean keepOpen) {
		Row row = new Row();
		row.item = new Item(itemId, title, icon, false);
		row.groupId = groupId;
		row.order = order;
		row.keepOpen = keepOpen;
		int i = rows.size();
		while (i > 0 && (rows.get(i - 1).groupId > groupId
				|| (rows.get(i - 1).groupId == groupId && rows.get(i - 1).order > order))) {
			i--;
		}
		rows.add(i, row);
	}

	/** The item at index in display order. */
	public Item getItem(int index) {
		return rows.get(index).item;
	}

	public int getItemCount() {
		return rows.size();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		listener = l;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void show(View anchor) {
		boolean vertical = orientation != 0;
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (10 * density);

		LinearLayout list = new LinearLayout(context);
		list.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		for (int i = 0; i < rows.size(); i++) {
			final Row row = rows.get(i);
			if (i > 0 && rows.get(i - 1).groupId != row.groupId) {
				View line = new View(context);
				line.setBackgroundColor(Color.LTGRAY);
				list.addView(line, vertical ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
						: new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			TextView tv = new TextView(context);
			tv.setText(row.item.getTitle());
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setGravity(vertical ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
			tv.setPadding(pad * 2, pad, pad * 2, pad);
			Drawable icon = row.item.getIcon();
			if (icon != null) {
				tv.setCompoundDrawablePadding(pad);
				if (vertical)
					tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				else
					tv.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
			}
			tv.setBackgroundResource(android.R.drawable.list_selector_background);
			tv.setOnClickListener(v -> {
				if (!row.keepOpen)
					dismiss();
				if (listener != null)
					listener.onItemClick(this, row.item.getId());
			});
			list.addView(tv, vertical ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		FrameLayout scroller = vertical ? new ScrollView(context) : new HorizontalScrollView(context);
		scroller.addView(list);
		GradientDrawable frame = new GradientDrawable();
		frame.setColor(Color.WHITE);
		frame.setStroke(1, Color.GRAY);
		frame.setCornerRadius(4 * density);
		scroller.setBackground(frame);
		scroller.setPadding(1, 1, 1, 1);
		setContentView(scroller);
		showNear(anchor, position);
	}
}
