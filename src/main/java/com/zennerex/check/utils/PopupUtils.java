/*
 * Holds one focusable PopupWindow around the caller's content view, initially full width and as
 * tall as its content. Build it once, then call show with a layout mode and dismiss when done;
 * both act on that same window.
 */
package com.zennerex.check.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 弹窗工具类
 */
public class PopupUtils {

    private PopupWindow popupWindow;

    public PopupUtils(Context context, View contentView) {
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // a background lets a touch outside, or Back, close the popup
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * 显示弹窗
     *
     * @param view 2: 根布局，弹窗在屏幕底部; 3: 锚点控件，弹窗在它下方
     * @param type 显示方式
     */
    public void show(View view, int type) {
        // Any type other than 2 or 3 falls through and shows nothing.
        switch (type) {
            case 2:
                // Each mode sets its width before showing, because setWidth persists on the shared
                // window and the other mode may have changed it.
                popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case 3:
                // Content width lets the dropdown stay the size of its content instead of spanning
                // the screen under the anchor.
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.showAsDropDown(view);
                break;
        }
    }

    public void dismiss() {
        // The guard makes dismiss a no-op when the popup was never shown or is already closed.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
