package com.valtalix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Small chooser shown next to an anchor view, one row per choice in the order added. A click
 * dismisses it and passes the choice id to the listener. While checkable, the last chosen row is
 * marked the next time the same dialog is shown.
 */
public class ChoiceDialog extends BasePopup {
	public interface OnItemClickListener {
		void onItemClick(ChoiceDialog dialog, int id);
	}

	private final boolean vertical;
	private final LinearLayout list;
	private final SparseArray<View> itemViews = new SparseArray<>();
	private OnItemClickListener listener;
	private boolean checkable = true;
	private int checkedId = -1;
	private boolean animated = true;
	// Animation side passed to showNear; 4 picks it from where the anchor sits.
	private int position = 4;

	/**
	 * @param orientation 0 lists the choices side by side, 1 one under another.
	 */
	public ChoiceDialog(Context context, int orientation) {
		super(context);
		vertical = orientation != 0;
		list = new LinearLayout(context);
		list.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		FrameLayout scroller = vertical ? new ScrollView(context) : new HorizontalScrollView(context);
		scroller.addView(list);
		GradientDrawable frame = new GradientDrawable();
		frame.setColor(Color.WHITE);
		frame.setStroke(1, Color.GRAY);
		frame.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
		scroller.setBackground(frame);
		scroller.setPadding(1, 1, 1, 1);
		setContentView(scroller);
	}

	public void addItem(int id, int titleRes) {
		addItem(id, titleRes, 0);
	}

	/** iconRes 0 adds a text-only choice. */
	public void addItem(final int id, int titleRes, int iconRes) {
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		TextView tv = new TextView(context);
		tv.setText(titleRes);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(vertical ? Gravity.CENTER_VERTICAL : Gravity.CENTER);
		tv.setPadding(pad * 2, pad, pad * 2, pad);
		if (iconRes != 0) {
			tv.setCompoundDrawablePadding(pad);
			if (vertical)
				tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
			else
				tv.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
		}
		tv.setOnClickListener(v -> {
			dismiss();
			checkedId = id;
			if (listener != null)
				listener.onItemClick(this, id);
		});
		list.addView(tv, vertical ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		itemViews.put(id, tv);
	}

	/** The row added for id, or null if there is none. */
	public View getItemView(int id) {
		return itemViews.get(id);
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		listener = l;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void show(View anchor) {
		for (int i = 0; i < itemViews.size(); i++) {
			View v = itemViews.valueAt(i);
			if (checkable && itemViews.keyAt(i) == checkedId)
				v.setBackgroundColor(0xFFCCE5FF);
			else
				v.setBackgroundResource(android.R.drawable.list_selector_background);
		}
		showNear(anchor, animated ? position : 0);
	}
}
