/*
 * A ListView whose rows can be dragged by a handle view and dropped at a new position. A drag
 * starts in onInterceptTouchEvent when ACTION_DOWN lands inside a row's handle, and the row's
 * snapshot is shown in a separate window overlay. While dragImage is set, onTouchEvent moves that
 * overlay, picks the target row, opens a gap there and scrolls near the edges. ACTION_UP or
 * ACTION_CANCEL removes the overlay, reports the drop and restores row heights.
 */
package com.valrivel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorratia.R;

public class TouchListView extends ListView {

    private final int touchSlop;

    /**
     * Only rows containing a view with handleViewId can start a drag or be resized; other rows are
     * left untouched by both relayouts.
     */
    protected boolean hasHandle(View view) {
        return view.findViewById(handleViewId) != null;
    }

    private ImageView dragImage;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragParams;
    private Bitmap dragBitmap;
    /**
     * startPosition is the row being dragged and currentPosition the row it would land on now;
     * itemHeight is the normal height in pixels given to handle rows.
     */
    private int startPosition, currentPosition, itemHeight, handleViewId;
    /**
     * touchOffsetY is the finger's distance from the top of the grabbed row; rawYOffset converts
     * list-local y to screen y for the overlay window.
     */
    private int touchOffsetY, rawYOffset;
    /**
     * Shared scratch rectangle reused by hit tests, the handle check and the drop, so its contents
     * are valid only right after being filled.
     */
    private Rect hitRect = new Rect();
    private int listHeight, upperScrollBound, lowerScrollBound;
    private DragListener dragListener;
    private DropListener dropListener;

    public TouchListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchListView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);

        // Without attributes both stay -1 until set; inflated from layout, rows are 64 px high and
        // R.id.icon is the handle.
        itemHeight = -1;
        handleViewId = -1;

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        if (attrs != null) {
            itemHeight = 64;
            handleViewId = R.id.icon;
        }
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setItemHeight(int value) {
        itemHeight = value;
    }

    /**
     * The dragged row is hidden while it is over its own slot and shrunk to 1 px once it leaves.
     * The row at index itemsBeyond is doubled with bottom gravity, so space opens above its
     * content. Example: first visible 3, start 5 and target 8 give itemsBeyond 8-3+1 = 6, so
     * position 9 doubles and position 5 collapses. The last row is never doubled.
     */
    private void updateItemHeights() {
        int firstVis = getFirstVisiblePosition();
        int itemsBeyond = (currentPosition - firstVis) + ((currentPosition > startPosition) ? 1 : 0);

        View tmpView = getChildAt(startPosition - firstVis);

        for (int zz = 0; ; zz += 1) {

            View view = getChildAt(zz);

            if (view == null) {
                break;
            }

            int height = itemHeight;
            int visibility = View.VISIBLE;
            int gravity = Gravity.CENTER_VERTICAL;

            if (view.equals(tmpView)) {
                if (currentPosition == startPosition) {
                    visibility = View.INVISIBLE;
                } else {
                    height = 1;
                }

            } else if (zz == itemsBeyond) {
                if (currentPosition < getCount() - 1) {
                    height *= 2;
                    gravity = Gravity.BOTTOM;

                }
            }

            if (hasHandle(view)) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = height;

                if (view instanceof LinearLayout) {
                    ((LinearLayout) view).setGravity(gravity);

                } else if (view instanceof RelativeLayout) {
                    ((RelativeLayout) view).setGravity(gravity);
                }

                view.setLayoutParams(layoutParams);
                view.setVisibility(visibility);
            }
        }

        layoutChildren();
    }

    /**
     * At ACTION_DOWN the bounds are narrowed around the touch so the grab itself does not scroll;
     * once the finger reaches the middle third they return to the plain thirds. Example: height
     * 900, down at y 200, slop 16 gives upper 184, which becomes 300 once y reaches 300.
     */
    private void updateScrollBounds(int y) {
        if (y >= listHeight / 3) {
            upperScrollBound = listHeight / 3;
        }

        if (y <= (listHeight * 2) / 3) {
            lowerScrollBound = (listHeight * 2) / 3;
        }
    }

    private void moveDragView(int x, int y) {
        dragParams.y = (y - touchOffsetY) + rawYOffset;
        windowManager.updateViewLayout(dragImage, dragParams);
    }

    /**
     * Runs stopDrag first so an earlier overlay and bitmap are released before new ones are made.
     */
    private void startDrag(Bitmap bitmap, int x, int y) {
        stopDrag();

        // - - -

        dragParams = new WindowManager.LayoutParams();
        dragParams.gravity = Gravity.TOP | Gravity.LEFT;
        dragParams.x = x;
        dragParams.y = y - touchOffsetY + rawYOffset;

        dragParams.height = LayoutParams.WRAP_CONTENT;
        dragParams.width = LayoutParams.WRAP_CONTENT;

        // Not focusable and not touchable, so touches keep reaching the list underneath while the
        // overlay follows them.
        dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragParams.format = PixelFormat.TRANSLUCENT;
        dragParams.windowAnimations = 0;

        // - - -

        ImageView src = new ImageView(getContext());
        src.setBackgroundColor(0);
        src.setImageBitmap(bitmap);

        // - - -

        dragBitmap = bitmap;
        windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(src, dragParams);

        // - - -

        dragImage = src;
    }

    /**
     * Resets every handle row to itemHeight, centered and visible. When the children run out, it
     * calls layoutChildren and checks the same index again, stopping only when that still finds no
     * view. With layoutJustOnce, the adapter is set again and the first visible row and its top
     * offset are restored, which needs at least one child.
     */
    private void relayoutChildren(boolean layoutJustOnce) {
        for (int zz = 0; ; zz += 1) {
            View view = getChildAt(zz);

            if (view == null) {
                if (layoutJustOnce) {
                    int item = getFirstVisiblePosition();
                    int top = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(item, top);
                }

                layoutChildren();

                view = getChildAt(zz);

                if (view == null) {
                    break;
                }
            }

            if (hasHandle(view)) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = itemHeight;

                if (view instanceof LinearLayout) {
                    ((LinearLayout) view).setGravity(Gravity.CENTER_VERTICAL);

                } else if (view instanceof RelativeLayout) {
                    ((RelativeLayout) view).setGravity(Gravity.CENTER_VERTICAL);
                }

                view.setLayoutParams(layoutParams);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Probes half a row above the overlay's top edge: with itemHeight 64 and touchOffsetY 20, a
     * finger at y 300 probes y 248. Hits at or above the start row move one down. A probe above
     * the list gives 0, and any other miss gives -1, which callers ignore.
     */
    private int getDropPosition(int x, int y) {
        y = y - touchOffsetY - (itemHeight / 2);
        int position = getPositionAt(x, y);

        if (position >= 0) {
            if (position <= startPosition) {
                ++position;
            }

        } else if (y < 0) {
            position = 0;
        }

        return position;
    }

    /**
     * The image view drops its drawable before the bitmap is recycled; both fields are nulled, so
     * a second call does nothing.
     */
    private void stopDrag() {
        if (dragImage != null) {
            ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragImage);
            dragImage.setImageDrawable(null);
            dragImage = null;
        }

        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    /**
     * Scans children from last to first and returns the adapter position of the first whose hit
     * rectangle holds the point, or -1.
     */
    private int getPositionAt(int x, int y) {
        Rect rect = hitRect;

        for (int zz = getChildCount() - 1; zz >= 0; zz -= 1) {
            getChildAt(zz).getHitRect(rect);

            if (rect.contains(x, y)) {
                return getFirstVisiblePosition() + zz;
            }
        }

        return -1;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if ((dragListener != null) || (dropListener != null)) {
            switch (ev.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    int position = pointToPosition(x, y);

                    if (position != AdapterView.INVALID_POSITION) {
                        View child = getChildAt(position - getFirstVisiblePosition());

                        if (hasHandle(child)) {
                            touchOffsetY = y - child.getTop();
                            rawYOffset = (int) ev.getRawY() - y;

                            View dragHandle = child.findViewById(handleViewId);
                            Rect hitRect = this.hitRect;

                            // The handle's bounds are relative to its row, so the check below
                            // shifts them by the row's left edge and left padding. Only the
                            // horizontal span is tested.
                            hitRect.left = dragHandle.getLeft();
                            hitRect.right = dragHandle.getRight();
                            hitRect.top = dragHandle.getTop();
                            hitRect.bottom = dragHandle.getBottom();

                            if ((hitRect.left + child.getPaddingLeft() + child.getLeft() < x) &&
                                            (x < hitRect.right + child.getPaddingLeft() + child.getLeft())) {
                                child.setDrawingCacheEnabled(true);
                                Bitmap bitmap = Bitmap.createBitmap(child.getDrawingCache());
                                child.setDrawingCacheEnabled(false);
                                Rect rect = new Rect();
                                getGlobalVisibleRect(rect, null);

                                startDrag(bitmap, rect.left + child.getLeft(), y);

                                currentPosition = position;
                                startPosition = currentPosition;

                                listHeight = getHeight();
                                // Bounds start at the thirds of the list height, but are pushed
                                // one touch slop past the touch point when it is already inside an
                                // edge zone.
                                upperScrollBound = Math.min(y - touchSlop, listHeight / 3);
                                lowerScrollBound = Math.max(y + touchSlop, (listHeight * 2) / 3);

                                return false;
                            }

                            // A touch on the row but outside the handle leaves no drag active.
                            dragImage = null;
                        }
                    }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if ((dragListener != null) || (dropListener != null)) {
            if (dragImage != null) {
                int itemNum;

                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        int x = (int)ev.getX();
                        int y = (int)ev.getY();

                        moveDragView(x, y);
                        itemNum = getDropPosition(x, y);

                        if (itemNum >= 0) {
                            // The drag listener hears of the first target on ACTION_DOWN and
                            // afterwards only of changes, as (old target, new target).
                            if ((ev.getAction() == MotionEvent.ACTION_DOWN) || (itemNum != currentPosition)) {
                                if (dragListener != null) {
                                    dragListener.onDrag(currentPosition, itemNum);
                                }

                                currentPosition = itemNum;
                                updateItemHeights();
                            }

                            updateScrollBounds(y);

                            final int upScroll = upperScrollBound;
                            final int downScroll = lowerScrollBound;
                            boolean inUpperScrollArea = (y < upScroll);
                            boolean inLowerScrollArea = (y > downScroll);
                            // Near an edge the list scrolls 4 px per event, or 16 px in the outer
                            // half of the zone. Example with height 900 and bounds 300 and 600: y
                            // 100 gives -16, y 200 gives -4, y 700 gives 4 and y 800 gives 16,
                            // since the lower fast zone starts at (900+600)/2 = 750.
                            int scrollBy = (inUpperScrollArea ? (y < upScroll / 2 ? -16 : -4) :
                                (inLowerScrollArea ? ((y > (listHeight + downScroll) / 2) ? 16 : 4) : 0));

                            if (scrollBy != 0) {
                                // Scrolling re-selects the row at mid-height with its top moved by
                                // scrollBy. If mid-height falls on a divider, the probe moves 64
                                // px plus the divider height lower.
                                int selectPos = pointToPosition(0, listHeight / 2);

                                if (selectPos == -1) {
                                    selectPos = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
                                }

                                View child = getChildAt(selectPos - getFirstVisiblePosition());

                                if (child != null) {
                                    setSelectionFromTop(selectPos, child.getTop() - scrollBy);
                                }
                            }
                        }

                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Rect r = hitRect;

                        dragImage.getDrawingRect(r);
                        stopDrag();

                        if (dropListener != null) {
                            int endPos = currentPosition;

                            // The drop is reported as (start, end) only for a target inside the
                            // adapter range; rows are reset either way.
                            if (endPos >= 0 && endPos < getCount()) {
                                dropListener.onDrop(startPosition, endPos);
                            }
                        }

                        relayoutChildren(false);

                        return true;
                }

                return true;
            }
        }

        return super.onTouchEvent(ev);
    }

    public interface DragListener {
        void onDrag(int i, int j);
    }

    public interface DropListener {
        void onDrop(int i, int j);
    }
}
