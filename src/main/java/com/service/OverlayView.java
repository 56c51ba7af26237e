package com.service;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * View that a service floats over other apps. The constructor inflates the layout, lets the
 * subclass bind its views in initViews and adds the view to the window manager. A touch outside
 * the visible view calls onHide.
 */
public abstract class OverlayView extends FrameLayout {
    private final Service service;
    private final WindowManager windowManager;
    private boolean addedToWindow = false;

    /**
     * initViews runs inside this constructor, before the subclass's field initializers.
     */
    protected OverlayView(Service service, int layoutResId, int id) {
        super(service);
        this.service = service;
        setId(id);
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(service).inflate(layoutResId, this, true);
        initViews();
        addToWindow();
    }

    public Service getService() {
        return service;
    }

    protected abstract void initViews();

    /** Gravity of the window on the screen. */
    public abstract int getLayoutGravity();

    /** Refills the views; subclasses with changing content override it. */
    protected void refreshContent() {
    }

    /** Called for a touch outside the visible view; hides it by default. */
    protected void onHide() {
        setVisibility(GONE);
    }

    /** Adds this view to the window manager unless it is there already. */
    protected void addToWindow() {
        if (addedToWindow)
            return;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = getLayoutGravity();
        windowManager.addView(this, params);
        addedToWindow = true;
    }

    /** Removes this view from the window manager. */
    public void release() {
        if (!addedToWindow)
            return;
        windowManager.removeView(this);
        addedToWindow = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (getVisibility() == VISIBLE)
                onHide();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
