package com.zennerex.check.ui.view.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Just for adapter of swipeMenuListView
 * Add a method {@link #getSwipEnableByPosition(int)}
 * means the item is swipEnabled or not.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {
    public boolean getSwipEnableByPosition(int position) {
        return true;
    }
}
