/*
 * Wraps one PopupWindow for subclasses that supply a content view and then call showNear. The
 * constructor installs a touch interceptor that closes the window on outside touches, and it looks
 * up the WindowManager that later supplies screen metrics. showNear first runs show2, which
 * requires setContentView to have been called, runs the onPrepare hook, and applies background,
 * wrap-content size and focus settings. showNear then measures the content, places it next to the
 * anchor and picks an animation style before showing it.
 */
package com.valtalix;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dorratia.R;

public class BasePopup {
	protected Context context;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager ;
	protected View contentView;
	/**
	 * Optional background for show2. When it is left null, show2 uses a ColorDrawable with a fixed
	 * color instead, so the window always gets a background drawable.
	 */
	protected Drawable background=null;

	public BasePopup(Context cxt) {
		this.context = cxt;
		popupWindow = new PopupWindow(cxt);
		// ACTION_OUTSIDE events dismiss the window and are consumed. Every other event returns
		// false, so the content view still handles it. Outside events reach this listener because
		// show2 enables outside touches.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		windowManager = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(contentView);
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
	/**
	 * Hook that show2 runs after the content-view check and before the window is configured, so a
	 * subclass can still change background or contentView here.
	 */
	protected void onPrepare() {
	}

	protected  void show2() {
		if(null == contentView) {
			  throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onPrepare();
		if(null == background) {
		    popupWindow.setBackgroundDrawable(new ColorDrawable(0x009999FF));
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Applies contentView again so that a view assigned to the field in onPrepare reaches the
		// window.
		popupWindow.setContentView(contentView);
	}

	/**
	 * Shows the popup below the anchor, or above it when only that side has room, centered on the
	 * anchor and kept on the screen. The popup is capped at 75% of the screen height. position
	 * picks the animation side like TestPickerPopup: 1 left, 2 right, 3 center, 4 from where the
	 * anchor sits across the screen; any other value shows it without animation.
	 */
	protected void showNear(View anchor, int position) {
		show2();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// AT_MOST specs let the content take its natural size, but no more than the screen. That
		// size is then used for placement.
		contentView.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
		int width = contentView.getMeasuredWidth();
		int height = contentView.getMeasuredHeight();
		if (height > screenHeight * 3 / 4) {
			height = screenHeight * 3 / 4;
			// A height is set here only when it is capped; otherwise the WRAP_CONTENT from show2
			// stays. With a 1920-pixel screen the cap is 1440.
			popupWindow.setHeight(height);
		}
		// Centers the popup on the anchor, then clamps it into 0..screenWidth - width. Example:
		// with screen 1080, width 400 and anchor center 1000 the centered value is 800, which is
		// clamped to 680.
		int offsetX = Math.max(0, Math.min(anchorRect.centerX() - width / 2, screenWidth - width));
		// Below the anchor when it fits there or does not fit above either.
		boolean below = anchorRect.bottom + height <= screenHeight || anchorRect.top < height;
		// When below, the top sits at the anchor's bottom, pulled up so the popup still ends on
		// screen. When above, the popup ends at the anchor's top. Example: screen 1920, height
		// 600, anchor bottom 1500 and top 1400 give below = false and offsetY 800.
		int offsetY = below ? Math.min(anchorRect.bottom, screenHeight - height) : anchorRect.top - height;

		if (position == 4) {
			int quarter = screenWidth / 4;
			// Example: a 1080-pixel screen gives quarter 270. Centers up to 270 pick 1, centers
			// below 810 pick 3, and the rest pick 2.
			position = (anchorRect.centerX() <= quarter) ? 1 : (anchorRect.centerX() < quarter * 3) ? 3 : 2;
		}
		// below selects the PopDown styles and otherwise the PopUp styles, so the animation
		// matches the side the popup opens on.
		switch (position) {
		case 1:
			popupWindow.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
			break;
		case 2:
			popupWindow.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
			break;
		case 3:
			popupWindow.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
			break;
		default:
			popupWindow.setAnimationStyle(0);
			break;
		}
		// With NO_GRAVITY the offsets act as screen coordinates; the anchor only supplies the
		// window token.
		popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, offsetX, offsetY);
	}

}
