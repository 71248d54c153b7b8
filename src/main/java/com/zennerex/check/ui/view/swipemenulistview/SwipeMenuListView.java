/*
 * Wraps each row of the caller's adapter in a row view that keeps a strip of buttons just past its
 * right edge, and turns leftward drags into horizontal scrolling of that row to reveal the strip.
 * setAdapter installs MenuAdapter, whose getView builds or recycles MenuRow objects and stamps
 * each with its position. dispatchTouchEvent finds the row under each touch-down and runs a
 * per-gesture state machine over it. touchRow and openRow are shared by the touch code, the
 * buttons' click handler and the adapter, which clears openRow when the open row is recycled.
 * Menus are built only when a new row view is created, so a recycled row keeps its menu.
 */
package com.zennerex.check.ui.view.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows open a menu of buttons when swiped to the left.
 * Each row view of the adapter is wrapped in a {@link MenuRow} that holds the row and, to its right,
 * the menu that the {@link SwipeMenuCreator} built; opening the menu scrolls the row by the menu's width.
 * An adapter extending {@link BaseSwipListAdapter} decides per row whether it swipes.
 */
public class SwipeMenuListView extends ListView {

    private static final int STATE_NONE = 0;   // gesture not decided yet
    private static final int STATE_SWIPE = 1;  // a row is being swiped
    private static final int STATE_LIST = 2;   // the list (or a child) has the gesture
    private static final int STATE_EAT = 3;    // the gesture closed an open menu and is swallowed

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private ListAdapter innerAdapter;

    /**
     * Distance in pixels a finger must travel before a gesture counts as a drag, taken from the
     * system's view configuration.
     */
    private final int touchSlop;
    /**
     * Lasts one gesture: every ACTION_DOWN resets it, and UP or CANCEL resets it when it was SWIPE
     * or EAT.
     */
    private int touchState = STATE_NONE;
    /**
     * downX is moved to the point where a swipe is recognised, so the row's scroll counts from
     * there and does not jump by the slop distance.
     */
    private float downX, downY;
    /**
     * Row under the current gesture's down point, or null for headers, footers or empty space,
     * which makes canSwipe false.
     */
    private MenuRow touchRow;
    /**
     * The row left scrolled open, or null. Any touch-down outside its menu closes it, so by the
     * time a new swipe starts this is null, and there is at most one.
     */
    private MenuRow openRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Keeps the unwrapped adapter so canSwipe can ask it per position.
        innerAdapter = adapter;
        // An open row belongs to the old adapter's views, so it is forgotten.
        openRow = null;
        // Null passes through unwrapped so the list can still be cleared.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Event coordinates are in this list's frame, the same frame pointToPosition and the rows'
        // getLeft use.
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                touchState = STATE_NONE;
                int position = pointToPosition((int) x, (int) y);
                // getChildAt takes a child index, not an adapter position, hence the subtraction
                // of the first visible position.
                View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                touchRow = child instanceof MenuRow ? (MenuRow) child : null;
                if (openRow != null) {
                    // The visible part of the menu starts at the row's right edge minus its
                    // scroll. Example: left 0, width 1080, scrollX 300 means touches at x of 780
                    // or more land on the buttons.
                    if (openRow == touchRow && x >= openRow.getLeft() + openRow.getWidth() - openRow.getScrollX()) {
                        // a touch on the open menu goes to its buttons
                        touchState = STATE_LIST;
                    } else {
                        // a touch elsewhere closes the menu
                        openRow.smoothScrollTo(0);
                        openRow = null;
                        touchState = STATE_EAT;
                        // Returning without calling super keeps the down from the list, so no item
                        // click, press or scroll can come from this gesture.
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == STATE_EAT) {
                    return true;
                }
                if (touchState == STATE_NONE) {
                    float dx = x - downX;
                    float dy = y - downY;
                    // Swipes start only on a leftward move past the slop that is more horizontal
                    // than vertical. Example with slop 16: dx -20, dy 5 swipes; dx 20 or dy 20
                    // hands the gesture to the list.
                    if (-dx > touchSlop && Math.abs(dx) > Math.abs(dy) && canSwipe(touchRow)) {
                        touchState = STATE_SWIPE;
                        downX = x;
                        // take the gesture away from the list and its parents
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (getParent() != null) {
                            // Stops scrolling parents from intercepting the rest of this gesture.
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    } else if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        touchState = STATE_LIST;
                    }
                }
                if (touchState == STATE_SWIPE) {
                    // Leftward distance from the swipe start becomes the scroll, held between 0
                    // and the menu width. Example with a 300 px menu: 400 px left gives 300, and
                    // moving back right of the start gives 0.
                    touchRow.setScrollX(clamp((int) (downX - x), touchRow.getMenuWidth()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == STATE_EAT) {
                    touchState = STATE_NONE;
                    return true;
                }
                if (touchState == STATE_SWIPE) {
                    touchState = STATE_NONE;
                    // settle open when more than half of the menu shows
                    if (touchRow.getScrollX() > touchRow.getMenuWidth() / 2) {
                        touchRow.smoothScrollTo(touchRow.getMenuWidth());
                        openRow = touchRow;
                    } else {
                        touchRow.smoothScrollTo(0);
                    }
                    return true;
                }
                break;
            default:
                // Other actions, such as a second finger going down or up, are swallowed while a
                // swipe or an eaten gesture is in progress.
                if (touchState == STATE_SWIPE || touchState == STATE_EAT) {
                    return true;
                }
                break;
        }
        // Reached in the LIST and undecided NONE states, and for the down that did not close a
        // menu.
        return super.dispatchTouchEvent(ev);
    }

    private boolean canSwipe(MenuRow row) {
        // A menu with no items has width 0, so a row without items never swipes.
        if (row == null || row.getMenuWidth() <= 0) {
            return false;
        }
        // Adapters not extending BaseSwipListAdapter let every row swipe; otherwise the row's
        // position, set at its last bind, is asked.
        return !(innerAdapter instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) innerAdapter).getSwipEnableByPosition(row.position);
    }

    private static int clamp(int value, int max) {
        // Example with max 300: -5 gives 0, 120 gives 120, 400 gives 300.
        return Math.max(0, Math.min(value, max));
    }

    /**
     * Interface definition for a callback to be invoked when a menu item is clicked.
     * Returning false closes the menu.
     */
    public interface OnMenuItemClickListener {
        /**
         * position is the adapter position the row was last bound to, index is the button's place
         * in the menu's item list; returning true keeps the menu open.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * A row: the adapter's view, and the menu laid out just right of it.
     */
    class MenuRow extends ViewGroup {
        /**
         * Adapter's view, the first child; menuView is the second child and lies outside the row's
         * bounds until scrolled into sight.
         */
        private View content;
        private final LinearLayout menuView;
        /**
         * Sum of the items' widths in pixels, fixed once the constructor has run.
         */
        private int menuWidth;
        /**
         * Rewritten by getView on every bind and read at click time, so it always names the row's
         * current item.
         */
        private int position;
        /**
         * Latest scroll animation, kept so that a new scroll or reset cancels it instead of both
         * writing scrollX.
         */
        private ObjectAnimator animator;

        MenuRow(Context context, View content, final SwipeMenu menu) {
            super(context);
            this.content = content;
            addView(content);
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            // One TextView button per menu item, placed left to right in item order.
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(context);
                button.setBackground(item.getBackground());
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                if (item.getTitleSize() > 0) {
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                button.setTextColor(item.getTitleColor());
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener, or a listener returning false, the menu closes and
                        // openRow is cleared if it was this row.
                        if (onMenuItemClickListener == null
                                || !onMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                            smoothScrollTo(0);
                            if (openRow == MenuRow.this) {
                                openRow = null;
                            }
                        }
                    }
                });
                // not focusable, so that taps on the row's content still make item clicks
                button.setFocusable(false);
                // Each button gets exactly its item's width and the row's full height.
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
                        LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(menuView);
        }

        int getMenuWidth() {
            return menuWidth;
        }

        void setContent(View view) {
            // The caller's adapter may hand back the same view it was given; only a different view
            // replaces the old one, inserted at index 0 to keep the child order the constructor
            // set up.
            if (view != content) {
                removeView(content);
                content = view;
                addView(view, 0);
            }
        }

        /** Closes the menu at once (the row is being reused). */
        void reset() {
            if (animator != null) {
                animator.cancel();
            }
            // Jumps straight to closed with no animation.
            setScrollX(0);
        }

        void smoothScrollTo(int x) {
            if (animator != null) {
                animator.cancel();
            }
            // The animator calls setScrollX through the "scrollX" property from the current offset
            // to x over 200 ms; for example 300 to 0 closes the menu.
            animator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x).setDuration(200);
            animator.start();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            LayoutParams lp = content.getLayoutParams();
            // Content keeps the row's width spec and gets a height spec from its own layout
            // params, or wrap-content when it has none.
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0,
                    lp == null ? LayoutParams.WRAP_CONTENT : lp.height);
            content.measure(widthMeasureSpec, childHeightSpec);
            int height = content.getMeasuredHeight();
            // The menu is measured at exactly menuWidth by the content's height, so the buttons
            // are as tall as the row.
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The row's size is the content's size alone; the menu is not counted, so it stays
            // beyond the right edge until scrolled in.
            setMeasuredDimension(content.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            content.layout(0, 0, width, height);
            // Example: width 1080 and a 300 px menu place the menu from 1080 to 1380.
            menuView.layout(width, 0, width + menuWidth, height);
        }
    }

    /**
     * Hands the caller's adapter on to the list, wrapping each row view in a MenuRow.
     */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            // A recycled row keeps its menu and buttons; the caller's adapter gets the old content
            // as its convertView and returns the view to show.
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.setContent(adapter.getView(position, row.content, parent));
                // The recycled row may have been open for another item, so it is closed at once
                // and stops being openRow.
                row.reset();
                if (openRow == row) {
                    openRow = null;
                }
            } else {
                // Without a creator the menu is empty, its width is 0, and the row cannot swipe.
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(getContext(), adapter.getView(position, null, parent), menu);
            }
            // Set on both paths, so the click handler and canSwipe see the current position.
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // This and the remaining methods pass straight through, so counts, ids and view types
            // are the caller's, and the list recycles rows per the caller's view types.
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
