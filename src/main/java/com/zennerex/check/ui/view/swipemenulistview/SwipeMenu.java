package com.zennerex.check.ui.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu of one row of a SwipeMenuListView: its items, left to right.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
