package com.zennerex.check.ui.view.pickaddress.wheel.widget.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.zennerex.check.ui.view.pickaddress.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel showing the items of a {@link WheelViewAdapter}, the current one in the middle
 * between two lines. It is dragged and flung by touch, always settles on an item, and tells its
 * changing, scrolling and clicking listeners.
 * The item views live in a LinearLayout that is not attached; it is measured, laid out and drawn here,
 * moved down by {@link #scrollingOffset} pixels.
 */
public class WheelView extends View {

    private static final int SCROLL_DURATION = 300;
    private static final int VISIBLE_ITEMS = 5;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private int itemHeight = 0;
    // how far the items are moved down from their rest place, always less than one item
    private int scrollingOffset = 0;

    private final LinearLayout itemsLayout;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private int lastScrollY;
    private boolean justifying;
    private boolean isScrollingPerformed;
    private final Paint linePaint;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xFF149F75);
        linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
            // keep the current item inside the new range
            int last = viewAdapter.getItemsCount() - 1;
            if (currentItem > last && last >= 0) {
                int old = currentItem;
                currentItem = last;
                notifyChangingListeners(old, currentItem);
            }
        }
        rebuild();
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        scrollingOffset = 0;
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            notifyChangingListeners(old, currentItem);
        }
        rebuild();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    private void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    /** Builds the item views around the current item: the visible ones and one more above and below. */
    private void buildItems() {
        itemsLayout.removeAllViews();
        if (viewAdapter == null) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        int half = VISIBLE_ITEMS / 2;
        for (int i = currentItem - half - 1; i <= currentItem + half + 1; i++) {
            View view = i >= 0 && i < count ? viewAdapter.getItem(i, null, itemsLayout)
                    : viewAdapter.getEmptyItem(null, itemsLayout);
            itemsLayout.addView(view);
        }
    }

    private void layoutItems() {
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, getWidth(), itemsLayout.getMeasuredHeight());
    }

    private void rebuild() {
        buildItems();
        if (getWidth() > 0) {
            layoutItems();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        buildItems();
        int widthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? widthMeasureSpec
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        itemsLayout.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemHeight = itemsLayout.getChildCount() > 0 ? itemsLayout.getChildAt(0).getMeasuredHeight() : 0;
        setMeasuredDimension(resolveSize(itemsLayout.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewAdapter == null || itemHeight == 0) {
            return;
        }
        // the first built item sits one item above the top edge
        canvas.save();
        canvas.translate(0, -itemHeight + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
        int top = (VISIBLE_ITEMS / 2) * itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null || itemHeight == 0) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (!gestureDetector.onTouchEvent(event) && event.getActionMasked() == MotionEvent.ACTION_UP) {
            justify();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // a touch stops the wheel where it is
            scroller.forceFinished(true);
            removeCallbacks(animationStep);
            justifying = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            int max = itemHeight * viewAdapter.getItemsCount();
            lastScrollY = 0;
            justifying = false;
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -max, max);
            postOnAnimation(animationStep);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int index = currentItem + (int) Math.floor((e.getY() - (VISIBLE_ITEMS / 2) * itemHeight
                    - scrollingOffset) / itemHeight);
            if (index >= 0 && index < viewAdapter.getItemsCount()) {
                for (OnWheelClickedListener listener : new ArrayList<>(clickingListeners)) {
                    listener.onItemClicked(WheelView.this, index);
                }
                // the tapped item comes to the middle
                startScrolling();
                scrollBy((currentItem - index) * itemHeight - scrollingOffset);
            } else {
                justify();
            }
            return true;
        }
    };

    /** Moves the items down by delta pixels, changing the current item as whole items pass. */
    private void doScroll(int delta) {
        int count = viewAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        scrollingOffset += delta;
        int pos = currentItem - scrollingOffset / itemHeight;
        int fixPos = Math.max(0, Math.min(pos, count - 1));
        int offset = scrollingOffset - (currentItem - fixPos) * itemHeight;
        // the wheel stops at its first and last items
        if ((fixPos == 0 && offset > 0) || (fixPos == count - 1 && offset < 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        if (fixPos != currentItem) {
            int old = currentItem;
            currentItem = fixPos;
            notifyChangingListeners(old, currentItem);
            rebuild();
        }
        scrollingOffset = offset;
        invalidate();
    }

    /** Scrolls smoothly by delta pixels (items move down for a positive delta). */
    private void scrollBy(int delta) {
        scroller.forceFinished(true);
        removeCallbacks(animationStep);
        lastScrollY = 0;
        justifying = true;
        scroller.startScroll(0, 0, 0, delta, SCROLL_DURATION);
        postOnAnimation(animationStep);
    }

    /** Settles on the item nearest to the middle. */
    private void justify() {
        int offset = scrollingOffset;
        if (Math.abs(offset) > itemHeight / 2) {
            offset += offset < 0 ? itemHeight : -itemHeight;
        }
        if (offset != 0) {
            scrollBy(-offset);
        } else {
            finishScrolling();
        }
    }

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            boolean more = scroller.computeScrollOffset();
            int currY = scroller.getCurrY();
            int delta = currY - lastScrollY;
            lastScrollY = currY;
            if (delta != 0) {
                doScroll(delta);
            }
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else if (!justifying) {
                justify();
            } else {
                finishScrolling();
            }
        }
    };

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        justifying = false;
        scrollingOffset = 0;
        invalidate();
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
