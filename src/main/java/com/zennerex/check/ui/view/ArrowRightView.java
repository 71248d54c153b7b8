/*
 * Text view that draws a filled, right-pointing triangle flush with its right edge, sized by the
 * arrowWidth attribute and coloured by bgColor, which defaults to blue. The constructor widens the
 * end padding by the arrow width so the text stays clear of it, and onDraw paints the triangle
 * before the text.
 */
package com.zennerex.check.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zennerex.check.R;

public class ArrowRightView extends AppCompatTextView {

    private Paint paint;
    private float arrowWidth;
    private int backgroundColor;
    private float radius;

    public ArrowRightView(Context context) {
        this(context, null);
    }

    public ArrowRightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowRightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArrowView);
        arrowWidth = typedArray.getDimension(R.styleable.ArrowView_arrowWidth, 0f);
        backgroundColor = typedArray.getColor(R.styleable.ArrowView_bgColor,
                Color.BLUE);
        typedArray.recycle();
        // With no positive width, no padding is added and paint stays null. The sum is truncated:
        // end padding 10 plus width 12.5 gives 22.
        if (arrowWidth > 0) {
            setPadding(getPaddingStart(), getPaddingTop(),
                    (int)(getPaddingEnd() + arrowWidth), getPaddingBottom());
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            paint.setAntiAlias(true);

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        float middleY = getHeight() / 2;
        // Example: width 200, height 40 and arrowWidth 20 give a tip at (200, 20) and a base at x
        // 180 from y 10 to 30.
        float baseX = getWidth() - arrowWidth;
        float topY = middleY - arrowWidth / 2;
        float bottomY = middleY + arrowWidth / 2;
        path.moveTo(getWidth(), middleY);
        path.lineTo(baseX, topY);
        path.lineTo(baseX, bottomY);
        path.close();
        // paint only exists when an arrow width was set
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }
}
