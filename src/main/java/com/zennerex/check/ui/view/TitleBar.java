/*
 * Custom title bar that inflates its layout into itself, makes the bar taller to fit the status
 * bar, and hides all four slots until a caller fills them. Each setter shows one slot and sets its
 * text, click listener and optional icon. The getters hand out the right button and the title view
 * for direct changes. Slots start INVISIBLE, so they keep their space even while hidden; only
 * setRbLeftGone frees a slot's space.
 */
package com.zennerex.check.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennerex.check.R;
import com.zennerex.check.app.App;
import com.zennerex.check.utils.DisplayUtils;

/**
 * 标题栏
 */
public class TitleBar extends LinearLayout {

    private final RadioButton rbLeft;
    private final TextView tvTitle;
    private final RadioButton rbRight;
    private RadioButton rbRightTwo;

    private boolean inFragment = false;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view (true) makes the layout's children descendants of this bar, so
        // the findViewById calls below can search on this.
        inflater.inflate(R.layout.titlebar, this, true);

        //标题栏高度适配
        LinearLayout titleBarHeight = findViewById(R.id.titleBar_height);
        ViewGroup.LayoutParams layout = titleBarHeight.getLayoutParams();
        // Looks up the platform's status bar height resource so the bar can include it below.
        int resourceId = App.getApplication().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int dimensionPixelSize = App.getApplication().getResources().getDimensionPixelSize(resourceId);
        // From Lollipop on, the bar grows by the status bar height; e.g. if dp2px returns 90 and
        // the status bar is 48 px, the height becomes 138 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.height = DisplayUtils.dp2px(context, 45) + dimensionPixelSize;
        } else {
            layout.height = DisplayUtils.dp2px(context, 45);
        }
        titleBarHeight.setLayoutParams(layout);

        rbLeft = findViewById(R.id.rb_left_titleBar);
        tvTitle = findViewById(R.id.tv_title_titleBar);
        rbRight = findViewById(R.id.rb_right_titleBar);
        rbRightTwo = findViewById(R.id.rb_right_two_titleBar);

        // All slots start hidden, so a screen shows only the slots it sets.
        rbLeft.setVisibility(INVISIBLE);
        tvTitle.setVisibility(INVISIBLE);
        rbRight.setVisibility(INVISIBLE);
        rbRightTwo.setVisibility(INVISIBLE);
    }

    /**
     * Shows the left button; an img of 0 leaves its current drawable, otherwise the icon is placed
     * left of the text.
     */
    public void setRbLeft(int img, OnClickListener listener, String title) {
        rbLeft.setVisibility(VISIBLE);
        rbLeft.setOnClickListener(listener);
        rbLeft.setText(title);

        if (img != 0) {
            Drawable imgDrawable = ContextCompat.getDrawable(App.getApplication(), img);
            // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
            // minimum size first; with empty bounds the icon would not appear.
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
            rbLeft.setCompoundDrawables(imgDrawable, null, null, null);
        }
    }

    public void setTvTitle(String title, OnClickListener listener) {
        tvTitle.setVisibility(VISIBLE);
        tvTitle.setOnClickListener(listener);
        tvTitle.setText(title);
    }

    /**
     * iconSide 0 puts the icon right of the text and any other value puts it on the left; only a
     * positive img loads an icon.
     */
    public void setRbRight(int img, OnClickListener listener, String title, int iconSide) {
        rbRight.setVisibility(VISIBLE);
        rbRight.setOnClickListener(listener);
        rbRight.setText(title);

        if (img > 0) {
            Drawable imgDrawable = ContextCompat.getDrawable(App.getApplication(), img);
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
            if (iconSide == 0) {
                rbRight.setCompoundDrawables(null, null, imgDrawable, null);
            } else {
                rbRight.setCompoundDrawables(imgDrawable, null, null, null);
            }
        }
    }

    public void setRbRightTwo(int img, OnClickListener listener, String title) {
        rbRightTwo.setVisibility(VISIBLE);
        rbRightTwo.setOnClickListener(listener);
        rbRightTwo.setText(title);

        if (img > 0) {
            Drawable imgDrawable = ContextCompat.getDrawable(App.getApplication(), img);
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
            rbRightTwo.setCompoundDrawables(imgDrawable, null, null, null);
        }
    }

    /**
     * Changes only the right icon, always on the right side, and leaves the text and listener as
     * they were.
     */
    public void setRbRightImg(int img) {
        rbRight.setVisibility(VISIBLE);
        if (img > 0) {
            Drawable imgDrawable = ContextCompat.getDrawable(App.getApplication(), img);
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
            rbRight.setCompoundDrawables(null, null, imgDrawable, null);
        }
    }

    /**
     * Keeps the listener and icon already set, and makes the button visible in case setRbRight was
     * never called.
     */
    public void setRbRightText(String title) {
        rbRight.setVisibility(VISIBLE);
        rbRight.setText(title);
    }

    /**
     * Callers can use the returned button to re-enable it after setRbRightUnEnble or to change it
     * further.
     */
    public RadioButton getRbRight() {
        return rbRight;
    }

    public TextView getTvTitleView() {
        return tvTitle;
    }

    /**
     * GONE, unlike the initial INVISIBLE, removes the button's space from the layout.
     */
    public void setRbLeftGone() {
        rbLeft.setVisibility(GONE);
    }

    public void setRbRightUnEnble() {
        rbRight.setEnabled(false);
    }
}
