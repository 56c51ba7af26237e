package com.valtalix;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Wraps a PopupWindow. show2 only configures it; the caller places and shows it.
 */
public class BasePopup {
	protected Context context;
	protected PopupWindow popupWindow;
	protected WindowManager windowManager ;
	protected View contentView;
	protected Drawable background=null;

	public BasePopup(Context cxt) {
		this.context = cxt;
		popupWindow = new PopupWindow(cxt);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside closes the popup and is consumed.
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
	 * Runs before configuration so subclasses can set background or content.
	 */
	protected void onPrepare() {
	}

	protected  void show2() {
		// Calling show2 before setContentView throws.
		if(null == contentView) {
			  throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		onPrepare();
		// Alpha 00 makes this fully transparent. A background is still set because older
		// PopupWindow versions only handle outside touches and Back when one exists.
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
		// Applied again in case onPrepare changed contentView.
		popupWindow.setContentView(contentView);
	}

}
