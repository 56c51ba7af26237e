package d.a.a.a.a;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Replacement for the floating-head library's manager (obfuscated as c_2) used by ClipboardService.
 * a(View, a_2) puts the head view in the WindowManager as an overlay at the right side. A drag moves
 * it; on release it settles against the nearer side and the listener hears a(isAtLeft, x, y). A
 * tap without a drag goes to the view's click listener. While dragging, the trash icon set with
 * d(int) shows at the bottom centre, and turns to the icon set with c(int) while the head is over
 * it; dropping the head there takes the views away and calls the listener's a(). b() takes every
 * view away. The safe-area Rect holds the insets (left/top/right/bottom) the head keeps clear of.
 */
public class c_2 {
    /** Options for a head: b is how many pixels of the head may sit past the screen's side. */
    public static class a_2 {
        public int b;
    }

    private final Context context;
    private final WindowManager windowManager;
    private final b_2 listener;
    private final Rect safeInsets = new Rect();
    private int trashIconId;
    private int trashActionIconId;
    private View headView;
    private ImageView trashView;
    private WindowManager.LayoutParams trashParams;

    public c_2(Context context, b_2 listener) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.listener = listener;
    }

    /** Trash icon shown while a head is dragged. */
    public void d(int resId) {
        trashIconId = resId;
    }

    /** Trash icon shown while the dragged head is over the trash. */
    public void c(int resId) {
        trashActionIconId = resId;
    }

    /** Insets to keep clear of, such as a display cutout; null means none. */
    public void a(Rect safeInsetRect) {
        if (safeInsetRect == null)
            safeInsets.setEmpty();
        else
            safeInsets.set(safeInsetRect);
    }

    public void a(View view, a_2 options) {
        headView = view;
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        WindowManager.LayoutParams params = overlayParams(0);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        params.x = dm.widthPixels - view.getMeasuredWidth() + options.b - safeInsets.right;
        params.y = dm.heightPixels / 2;
        windowManager.addView(view, params);
        view.setOnTouchListener(new DragListener(params, options.b));
    }

    public void b() {
        if (headView != null) {
            windowManager.removeViewImmediate(headView);
            headView = null;
        }
        if (trashView != null) {
            windowManager.removeViewImmediate(trashView);
            trashView = null;
        }
    }

    private static WindowManager.LayoutParams overlayParams(int extraFlags) {
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | extraFlags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    private void showTrash() {
        if (trashView == null) {
            trashView = new ImageView(context);
            trashView.setImageResource(trashIconId);
            trashView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            trashParams = overlayParams(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            trashParams.x = (dm.widthPixels - trashView.getMeasuredWidth()) / 2;
            trashParams.y = dm.heightPixels - safeInsets.bottom - trashView.getMeasuredHeight() * 3 / 2;
            windowManager.addView(trashView, trashParams);
        }
        trashView.setVisibility(View.VISIBLE);
    }

    private boolean isOverTrash(WindowManager.LayoutParams head) {
        if (trashView == null)
            return false;
        int cx = head.x + headView.getWidth() / 2;
        int cy = head.y + headView.getHeight() / 2;
        return cx >= trashParams.x && cx < trashParams.x + trashView.getMeasuredWidth()
                && cy >= trashParams.y && cy < trashParams.y + trashView.getMeasuredHeight();
    }

    private class DragListener implements View.OnTouchListener {
        private final WindowManager.LayoutParams params;
        private final int overMargin;
        private final int touchSlop;
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        DragListener(WindowManager.LayoutParams params, int overMargin) {
            this.params = params;
            this.overMargin = overMargin;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (headView != v)
                return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        showTrash();
                    }
                    if (dragging) {
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        windowManager.updateViewLayout(v, params);
                        trashView.setImageResource(isOverTrash(params) ? trashActionIconId : trashIconId);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    if (!dragging) {
                        v.performClick();
                        return true;
                    }
                    dragging = false;
                    if (isOverTrash(params)) {
                        b();
                        listener.a();
                        return true;
                    }
                    trashView.setVisibility(View.GONE);
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    boolean isAtLeft = params.x + v.getWidth() / 2 < dm.widthPixels / 2;
                    params.x = isAtLeft ? safeInsets.left - overMargin
                            : dm.widthPixels - safeInsets.right - v.getWidth() + overMargin;
                    params.y = Math.max(safeInsets.top, Math.min(params.y, dm.heightPixels - safeInsets.bottom - v.getHeight()));
                    windowManager.updateViewLayout(v, params);
                    listener.a(isAtLeft, params.x, params.y);
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    if (trashView != null)
                        trashView.setVisibility(View.GONE);
                    return true;
            }
            return false;
        }
    }
}
