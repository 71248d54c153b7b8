/*
 * Shrinks the first child of the activity's content frame so it ends where the visible window
 * ends, and restores it when that area grows back. assistActivity hooks a global-layout listener
 * on that child. Each layout pass reads the visible display frame and compares its bottom with the
 * last one seen. Only a changed bottom sets a new height and requests layout. It must run after
 * setContentView, since it reads child 0 of the content frame.
 */
package com.zennerex.check.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 软键盘弹出时把页面内容缩到键盘上方，收起时恢复(沉浸式状态栏下 adjustResize 不生效时使用)
 */
public class SoftHideKeyBoardUtil {

    private final View mChildOfContent;
    private final FrameLayout content;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        // No reference is returned; the instance lives on through the listener it registers.
        new SoftHideKeyBoardUtil(activity);
    }

    private SoftHideKeyBoardUtil(Activity activity) {
        content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom;
        // Returning on an unchanged bottom also stops the loop in which our own requestLayout
        // triggers another global layout pass.
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        usableHeightPrevious = usableHeightNow;
        int rootHeight = mChildOfContent.getRootView().getHeight();
        ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
        // A gap over a quarter of the root counts as a keyboard. Example: with root 1920 and
        // visible bottom 1100, the gap is 820, which exceeds 480. Smaller gaps, such as system
        // bars, restore full height.
        if (rootHeight - usableHeightNow > rootHeight / 4) {
            // keyboard shown: end the content where the visible area ends
            int[] location = new int[2];
            content.getLocationOnScreen(location);
            // Example: if the content frame starts at screen y 72 and the visible bottom is 1100,
            // the child gets height 1028.
            params.height = usableHeightNow - location[1];
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        mChildOfContent.requestLayout();
    }
}
